/*
 * Shared integer codes for input events, key modifier flags and run states. The modifier flags 1,
 * 2 and 4 are separate bits. Some codes repeat across groups, for example KEY_DOWN and
 * SHIFT_PRESSED are both 2, and STATE_RUNNING equals TOUCH_DOWN, so context must show which group
 * a value belongs to.
 */
package alrorio.engine;

public class Vals {
    public static final int NONE = 0;

    public static final int KEY_UP    = 1;
    public static final int KEY_DOWN  = 2;
    public static final int SHIFT_PRESSED = 2;
    public static final int SYM_PRESSED = 4;
    public static final int ALT_PRESSED = 1;

    public static final int TOUCH_UP  =  3;
    public static final int TOUCH_DOWN =  4;
    public static final int TOUCH_MOVE = 5;
    public static final int TOUCH_CANCEL = 6;

    public static final int QUERY_RESULT = 7;

    public static final int BUTTON_UP  =  8;
    public static final int BUTTON_DOWN =  9;

    public static final int ACCEL = 10;
    public static final int AXIS = 11;

    public static final int STATE_RUNNING   =  4;
    public static final int STATE_PAUSE     =  5;
}
