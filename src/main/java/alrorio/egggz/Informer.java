/*
 * Shows a single shared overlay that draws three things over a level: an info panel with a title
 * and description, a trophy popup, and a pulsing double-ring cursor. The text is drawn on an
 * Android canvas, uploaded as one texture through mAgc, and shown as one sprite. Both the info
 * panel and the trophy popup use that sprite and mBgSprite, so each of them moves and overwrites
 * the other's layout. Call create, then init, then updateInfo before showInfoScreen. Each frame,
 * process advances the blink, trophy and cursor timers, and draw renders whatever is active.
 */
package alrorio.egggz;

import android.graphics.Paint;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameThread;
import alrorio.engine.Gm;
import alrorio.engine.GmAgConnector;
import alrorio.engine.Gmf;
import alrorio.engine.TextAg;

/**
 * Class Informer represents window, with information about game dialogs and messages.
 * Frame is attached with the cursor.
 * 
 */

public class Informer extends BaseGameLevel {
	/**
	 * Sprite indices.
	 */
	private static final int SP_INFO_CURSOR = 0;
	/**
	 * Frames 1..4 and corners 5..8 must stay consecutive, because showInfoScreen and draw address
	 * them as SP_INFO_FRAME1 + i and SP_INFO_FRANGLE1 + i for i from 0 to 3.
	 */
	private static final int SP_INFO_FRAME1 = 1;
	private static final int SP_INFO_FRAME2 = 2;
	private static final int SP_INFO_FRAME3 = 3;
	private static final int SP_INFO_FRAME4 = 4;
	private static final int SP_INFO_FRANGLE1 = 5;
	private static final int SP_INFO_FRANGLE2 = 6;
	private static final int SP_INFO_FRANGLE3 = 7;
	private static final int SP_INFO_FRANGLE4 = 8;
	private static final int SP_TROPHY_BG = 9;

	/**
	 * Both trophy groups must keep the same order, so that each base index plus SP_ADD_OFFSET
	 * lands on its matching glow sprite.
	 */
	private static final int SP_TROPHY_AGILITY = 10;
	private static final int SP_TROPHY_CATCHER = 11;
	private static final int SP_TROPHY_COON = 12;
	private static final int SP_TROPHY_GOLDLORD = 13;
	private static final int SP_TROPHY_GREATFARMER = 14;
	private static final int SP_TROPHY_LOVESINGER = 15;

	private static final int SP_TROPHY_AGILITY_ADD = 16;
	private static final int SP_TROPHY_CATCHER_ADD = 17;
	private static final int SP_TROPHY_COON_ADD = 18;
	private static final int SP_TROPHY_GOLDLORD_ADD = 19;
	private static final int SP_TROPHY_GREATFARMER_ADD = 20;
	private static final int SP_TROPHY_LOVESINGER_ADD = 21;

	/**
	 * Equals 6, so for example SP_TROPHY_COON (12) maps to SP_TROPHY_COON_ADD (18).
	 */
	private static final int SP_ADD_OFFSET = SP_TROPHY_AGILITY_ADD
			- SP_TROPHY_AGILITY;

	/**
	 * Shared instance, assigned only by create().
	 */
	public static Informer obj = null;

	private boolean mCursorShow = false; // cursor visible
	/**
	 * process keeps this value within (0, 1] while the cursor is shown, and draw turns it into
	 * ring scale and brightness.
	 */
	private float mCurTimer = 0; // cursor animation timer
	private boolean mInfoShow = false; // info visible

	/**
	 * Counts down from 1.3 s after showInfoScreen. While it is above zero, the text blinks and
	 * hideInfoScreen(false) refuses to hide.
	 */
	private float mInfoTimer = 0; // info animation timer

	private GmAgConnector mAgc = new GmAgConnector(); // Connector to Android canvas
	private TextAg mTxtTitle = new TextAg(); // title text
	private TextAg mTxtDesc = new TextAg();

	/**
	 * Dims whatever lies behind the panel or the trophy, and both of them resize it.
	 */
	private int mBgSprite = -1; // background

	/**
	 * A value of -1 means no trophy is loaded. In that case processTrophy and drawTrophy do
	 * nothing even if the timer is running.
	 */
	private int mTrophySprite = -1;
	private int mTrophyAddSp = -1;
	private float mTrophyTimer = 0;

	private static final float TROPHY_SHOWTIME = 3.0f;

	/**
	 * Creates informer object
	 */
	public static void create() {
		obj = new Informer();
	}

	/**
	 * Check if cursor is on or off
	 * 
	 * @return cursor state
	 */
	public boolean isCursorVisible() {
		return mCursorShow;
	}

	/**
	 * Initializes the object and sets file names of title and description
	 * fonts
	 * 
	 * @param titleFont
	 *            - title font name
	 * @param descFont
	 *            - main font name
	 */
	public void init(String titleFont, String descFont) {
		// Sets up the text canvas sprite before the background sprite. A failure to load the XML
		// sprites is only printed, and init returns normally.
		initAgc(titleFont, descFont);
		// background
		int tex = Gm.texManager.loadTexture("img/common/common.png", true);
		mBgSprite = Gm.sprite.create();
		Gm.sprite.setTexture(mBgSprite, tex, 240, 64, 1, 1, 1, 1);
		Gm.sprite.blendMode[mBgSprite] = Gmf.BM_ALPHA;
		Gm.sprite.visible[mBgSprite] = true;
		Gm.sprite.colorA[mBgSprite] = 0.5f;
		Gm.sprite.posX[mBgSprite] = 0;
		Gm.sprite.posY[mBgSprite] = 0;
		Gm.sprite.sizeX[mBgSprite] = Gm.RES_X;
		Gm.sprite.sizeY[mBgSprite] = Gm.RES_Y;
		Gm.sprite.drawMode[mBgSprite] = Gmf.DM_SIMPLE;
		Gm.sprite.recalcMatrix(mBgSprite);
		try {
			/* load xml resources */
			load("xml/levels/informer.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deinitializes the object. Must be called after is not used to release
	 * resources.
	 * 
	 */
	public void deinit() {
		deinitAgc();
		Gm.sprite.kill(mBgSprite);
		mBgSprite = -1;
	}

	/**
	 * sets captions info title and description
	 * 
	 * @param titleText
	 *            - caption
	 * @param descText
	 *            - description
	 */
	public void updateInfo(String titleText, String descText) {
		mTxtTitle.setText(titleText);
		mTxtDesc.setText(descText);
		// The bitmap is cleared first so the old text does not show through, and both texts are
		// drawn before a single texture upload.
		mAgc.clearBitmap();
		mTxtTitle.draw();
		mTxtDesc.draw();
		mAgc.updateTexture();
	}

	/**
	 * show info dialog fullscreen
	 */
	public void showInfoScreen() {
		// Zero width and height are replaced with the full screen resolution by the overload
		// below.
		showInfoScreen(0.0f, 0.0f, 0.0f, 0.0f);
	}

	/**
	 * show info dialog
	 * 
	 * @param px
	 *            dialog position x
	 * @param py
	 *            dialog position y
	 * @param w
	 *            dialog width
	 * @param h
	 *            dialog height
	 */
	public void showInfoScreen(float px, float py, float w, float h) {
		mInfoShow = true;
		mTrophyTimer = 0;
		mInfoTimer = 1.3f;

		if (w == 0.0f)
			w = Gm.RES_X;
		if (h == 0.0f)
			h = Gm.RES_Y;

		Gm.sprite.colorA[mBgSprite] = 0.8f;
		Gm.sprite.colorA[mAgc.getSprite()] = 1.0f;
		Gm.sprite.posX[mBgSprite] = px;
		Gm.sprite.posY[mBgSprite] = py;
		Gm.sprite.sizeX[mBgSprite] = w;
		Gm.sprite.sizeY[mBgSprite] = h;
		Gm.sprite.recalcMatrix(mBgSprite);
		int p = mAgc.getSprite();
		// Centers the text sprite horizontally inside the panel. For example, with w = 400 and a
		// sprite 256 wide, it starts 72 to the right of px. Vertically it is centered but never
		// placed above py.
		Gm.sprite.posX[p] = px + (w - Gm.sprite.sizeX[p]) / 2f;
		Gm.sprite.posY[p] = py + Math.max(0, ((h - Gm.sprite.sizeY[p]) / 2f));
		Gm.sprite.recalcMatrix(p);
		// Frames 2 and 3 are rotated by ±90° and given length h, so they run vertically. Frames 1
		// and 4 keep length w.
		Gm.sprite.rotZ[Sprites[SP_INFO_FRAME2]] = 90f;
		Gm.sprite.rotZ[Sprites[SP_INFO_FRAME3]] = -90f;
		Gm.sprite.sizeX[Sprites[SP_INFO_FRAME1]] = Gm.sprite.sizeX[Sprites[SP_INFO_FRAME4]] = w;
		Gm.sprite.sizeX[Sprites[SP_INFO_FRAME2]] = Gm.sprite.sizeX[Sprites[SP_INFO_FRAME3]] = h;
		// i % 2 chooses the column and i / 2 chooses the row. So i = 0..3 give (px,py), (px+w,py),
		// (px,py+h) and (px+w,py+h), and each frame and corner shares the origin of its own
		// corner.
		for (int i = 0; i < 4; ++i) {
			Gm.sprite.posX[Sprites[i + SP_INFO_FRAME1]] = Gm.sprite.posX[Sprites[i + SP_INFO_FRANGLE1]] = (i % 2) * w + px;
			Gm.sprite.posY[Sprites[i + SP_INFO_FRAME1]] = Gm.sprite.posY[Sprites[i + SP_INFO_FRANGLE1]] = (i / 2) * h + py;
			Gm.sprite.recalcMatrix(Sprites[i + SP_INFO_FRAME1]);
			Gm.sprite.recalcMatrix(Sprites[i + SP_INFO_FRANGLE1]);
		}
	}

	/**
	 * Hides info. You can wait for animation done.
	 * 
	 * @param immediately
	 *            - if this flag is set to true, thin will be hided immediately.
	 * @return true if the info was hidden
	 */
	public boolean hideInfoScreen(boolean immediately) {
		// Without immediately, the hide succeeds only once the 1.3 s blink has finished. Hiding
		// also turns off the cursor.
		if (immediately || (mInfoTimer <= 0.0f)) {
			mInfoShow = false;
			mCursorShow = false;
			return true;
		}
		return false;
	}

	/**
	 * sets the cursor position
	 * 
	 * @param px
	 *            cursor position x
	 * @param py
	 *            cursor position y
	 */
	public void showCursor(float px, float py) {
		mCursorShow = true;
		// Only the position is stored here. draw sets scale and colour each frame.
		Gm.sprite.posX[Sprites[SP_INFO_CURSOR]] = px;
		Gm.sprite.posY[Sprites[SP_INFO_CURSOR]] = py;
	}

	/**
	 * draw elements about cursor
	 */
	@Override
	public void draw() {
		// The background goes first, then the frames and corners, then the text, so the text sits
		// on top.
		if (mInfoShow) {
			Gm.sprite.draw(mBgSprite);
			for (int i = 0; i < 4; ++i) {
				Gm.sprite.draw(Sprites[i + SP_INFO_FRAME1]);
				Gm.sprite.draw(Sprites[i + SP_INFO_FRANGLE1]);
			}
			Gm.sprite.draw(mAgc.getSprite());
		}
		// The trophy is drawn after the info panel and covers it.
		if (mTrophyTimer > 0) {
			drawTrophy();
		}

		if (mCursorShow) {
			// sc runs from 0 to 2 and brightness is sc·(2−sc), which peaks at scale 1. For
			// example, mCurTimer = 0.25 gives sc = 0.5 and brightness 0.75.
			float sc = mCurTimer * 2.0f;
			Gm.sprite.scaleX[Sprites[SP_INFO_CURSOR]] = Gm.sprite.scaleY[Sprites[SP_INFO_CURSOR]] = sc;
			Gm.sprite.colorA[Sprites[SP_INFO_CURSOR]] = Gm.sprite.colorR[Sprites[SP_INFO_CURSOR]] = Gm.sprite.colorG[Sprites[SP_INFO_CURSOR]] = Gm.sprite.colorB[Sprites[SP_INFO_CURSOR]] = sc * (2.0f - sc);

			Gm.sprite.recalcMatrix(Sprites[SP_INFO_CURSOR]);
			Gm.sprite.draw(Sprites[SP_INFO_CURSOR]);

			// The second ring runs half a cycle behind the first. For sc = 0.5 it uses 2.5, giving
			// scale 1.5 and brightness 1.5·0.5 = 0.75, so one ring grows as the other fades.
			if (sc < 1.0f) {
				sc += 2.0f;
			}
			Gm.sprite.scaleX[Sprites[SP_INFO_CURSOR]] = Gm.sprite.scaleY[Sprites[SP_INFO_CURSOR]] = (sc - 1.0f);
			Gm.sprite.colorA[Sprites[SP_INFO_CURSOR]] = Gm.sprite.colorR[Sprites[SP_INFO_CURSOR]] = Gm.sprite.colorG[Sprites[SP_INFO_CURSOR]] = Gm.sprite.colorB[Sprites[SP_INFO_CURSOR]] = (sc - 1.0f)
					* (3.0f - sc);
			Gm.sprite.recalcMatrix(Sprites[SP_INFO_CURSOR]);
			Gm.sprite.draw(Sprites[SP_INFO_CURSOR]);
		}
	}

	/**
	 * Check if info is currently active (animating or shown)
	 * 
	 * @return - is trophy active
	 */
	public boolean isActive() {
		// True while the panel is shown or a trophy countdown is running, whether or not a cursor
		// is visible.
		return mInfoShow || (mTrophyTimer > 0.0f);
	}

	private void initAgc(String titleFont, String descFont) {
		// A 256×256 text canvas, centered on screen until showInfoScreen or showTrophy moves it.
		int sx = 256;
		int sy = 256;
		mAgc.init(sx, sy, true);
		Gm.sprite.posX[mAgc.getSprite()] = (Gm.RES_X - sx) / 2;
		Gm.sprite.posY[mAgc.getSprite()] = (Gm.RES_Y - sy) / 2;
		Gm.sprite.recalcMatrix(mAgc.getSprite());

		mTxtTitle.setFontFromAsset(titleFont, Hub.MainContext.getAssets());
		mTxtTitle.setEffects(0xa0000000, 3, 1.0f);
		mTxtTitle.setFontColor(0xffffffff);
		mTxtTitle.setFontSize(22);
		mTxtTitle.getPaint().setTextAlign(Paint.Align.CENTER);
		mTxtTitle.bindAgConnector(mAgc);
		// Center alignment makes posX the middle of each line, here the middle of the canvas.
		mTxtTitle.posX = sx / 2;
		mTxtTitle.posY = 26;

		mTxtDesc.setFontFromAsset(descFont, Hub.MainContext.getAssets());
		mTxtDesc.setEffects(0xd0000000, 2, 0.0f);
		mTxtDesc.setFontColor(0xffffffff);
		mTxtDesc.setFontSize(15);
		mTxtDesc.getPaint().setTextAlign(Paint.Align.CENTER);
		mTxtDesc.bindAgConnector(mAgc);
		mTxtDesc.posX = 128;
		mTxtDesc.posY = 57;
	}

	private void deinitAgc() {
		mTxtTitle = null;
		mTxtDesc = null;
		mAgc.deinit();
	}

	// Basics
	@Override
	public void afterContLoad() {
	}

	@Override
	public boolean handle(GameThread.ControlMessage msg) {
		return false;
	}

	@Override
	public void process(float dt) {
		// Alpha swings between 0.6 and 1.0 while the timer runs, and then stays at 1.
		if (mInfoShow) {
			mInfoTimer -= dt;
			if (mInfoTimer > 0.0f) {
				// info text show blinking during init
				Gm.sprite.colorA[mAgc.getSprite()] = 0.8f + (float) Math.cos(mInfoTimer * 50.0) * 0.2f;
			} else {
				Gm.sprite.colorA[mAgc.getSprite()] = 1.0f;
			}
		}
		processTrophy(dt);
		if (mCursorShow) {
			// cursor animation timer, wrapped to [0, 1]
			mCurTimer += dt;
			// The loop handles frame steps longer than one second. For example, 0.9 + 1.4 = 2.3
			// wraps to 0.3.
			while (mCurTimer > 1f) {
				mCurTimer -= 1f;
			}
		}
	}

	/**
	 * Trigger trophie on screen
	 * 
	 * @param cookie
	 *            award bit flag
	 */
	public void showTrophy(int cookie) {
		int sp;
		// Any cookie other than these six clears the trophy and returns, leaving the overlay
		// unchanged.
		switch (cookie) {
		case Ggen.TROPHY_GREATFARMER:
			sp = SP_TROPHY_GREATFARMER;
			break;
		case Ggen.TROPHY_MEGACATCHER:
			sp = SP_TROPHY_CATCHER;
			break;
		case Ggen.TROPHY_GOLDLORD:
			sp = SP_TROPHY_GOLDLORD;
			break;
		case Ggen.TROPHY_AGILITY:
			sp = SP_TROPHY_AGILITY;
			break;
		case Ggen.TROPHY_ANTICOON:
			sp = SP_TROPHY_COON;
			break;
		case Ggen.TROPHY_LOVESINGER:
			sp = SP_TROPHY_LOVESINGER;
			break;
		default:
			mTrophySprite = -1;
			mTrophyTimer = 0;
			return;
		}
		mTrophySprite = Sprites[sp];
		mTrophyAddSp = Sprites[sp + SP_ADD_OFFSET];
		mTrophyTimer = TROPHY_SHOWTIME;

		// The trophy reuses the panel background and text sprite and resets them to full screen
		// and centered, which discards any layout from showInfoScreen.
		Gm.sprite.colorA[mBgSprite] = 0.8f;
		int p = mAgc.getSprite();
		Gm.sprite.colorA[p] = 1.0f;
		Gm.sprite.posX[p] = ((Gm.RES_X - Gm.sprite.sizeX[p]) / 2f);
		Gm.sprite.posY[p] = Math.max(0, ((Gm.RES_Y - Gm.sprite.sizeY[p]) / 2f));
		Gm.sprite.recalcMatrix(p);

		Gm.sprite.posX[mBgSprite] = 0;
		Gm.sprite.posY[mBgSprite] = 0;
		Gm.sprite.sizeX[mBgSprite] = Gm.RES_X;
		Gm.sprite.sizeY[mBgSprite] = Gm.RES_Y;
		Gm.sprite.recalcMatrix(mBgSprite);

		// The canvas is cleared and only the trophy title is drawn, so a description set by
		// updateInfo is lost until updateInfo is called again.
		mTxtTitle.setText(Hub.Rs.getString(ResStrings.S_MAP_INFO_TROPHY));
		mAgc.clearBitmap();
		mTxtTitle.draw();
		mAgc.updateTexture();
		Hub.Sound.playSound(R.raw.trophy);
		// Applies the start values (trophy scale 3, alpha 0) before the first draw, without
		// advancing the timer.
		processTrophy(0.0f);
	}

	private void processTrophy(float dt) {
		if ((this.mTrophySprite != -1) && (mTrophyTimer > 0)) {
			mTrophyTimer -= dt;
			if (mTrophyTimer < 0) {
				mTrophyTimer = 0;
			}
			// t grows from 0 to 1 over the 3 s show time. For example, 1.5 s left gives t = 0.5.
			float t = 1.0f - (mTrophyTimer / TROPHY_SHOWTIME);
			float sc1 = Math.min(1.0f, t * 3.0f);
			// sc1 reaches 1 at t = 1/3. Before that, the scale shrinks from 3 with a sine wobble
			// (sc1 = 0.25 gives 2.5·1.3 = 3.25), and from then on it stays at 1.
			float sc = (2.0f * (1.0f - sc1) + 1.0f) * (1.0f + 0.3f * (float) Math.sin(2.0f * Math.PI * sc1));
			// Stays at 1 until t = 0.8, then fades everything to 0 over the last 0.6 s.
			float baseAlpha = Math.min(1.0f, 5.0f * (1.0f - t));
			Gm.sprite.colorA[this.mTrophySprite] = sc1 * baseAlpha;
			Gm.sprite.scaleX[this.mTrophySprite] = Gm.sprite.scaleY[this.mTrophySprite] = sc;
			Gm.sprite.colorR[mTrophyAddSp] = Gm.sprite.colorG[mTrophyAddSp] = Gm.sprite.colorB[mTrophyAddSp] = baseAlpha * 0.1f
					* (0.8f + 0.2f * (float) Math.cos(123f * t));
			Gm.sprite.scaleX[mTrophyAddSp] = Gm.sprite.scaleY[mTrophyAddSp] = (sc * 1.3f + 0.1f * (float) Math.sin(70.0f * t));
			Gm.sprite.recalcMatrix(this.mTrophySprite);
			Gm.sprite.recalcMatrix(mTrophyAddSp);
			Gm.sprite.colorA[Sprites[SP_TROPHY_BG]] = baseAlpha * t;
			Gm.sprite.scaleX[Sprites[SP_TROPHY_BG]] = Gm.sprite.scaleY[Sprites[SP_TROPHY_BG]] = 1.0f + (1.0f - t);
			Gm.sprite.recalcMatrix(Sprites[SP_TROPHY_BG]);
			Gm.sprite.colorA[mAgc.getSprite()] = Math.min(1.0f, 1.2f * baseAlpha * t);
			// Peaks mid-show, for example t = 0.5 gives 3.5·0.25·1.0 = 0.875, and returns to 0 at
			// both ends.
			Gm.sprite.colorA[mBgSprite] = 3.5f * t * (1.0f - t) * (0.5f + t) * baseAlpha;
		}
	}

	private void drawTrophy() {
		if (mTrophySprite == -1) {
			return;
		}
		Gm.sprite.draw(this.mBgSprite);
		Gm.sprite.draw(Sprites[SP_TROPHY_BG]);
		Gm.sprite.draw(this.mTrophySprite);
		Gm.sprite.draw(mAgc.getSprite());
		// The glow sprite is drawn five times, from 1.32× down to 1.0× of its scale. The last pass
		// at 1.0 restores the value that processTrophy set.
		float sc = Gm.sprite.scaleX[mTrophyAddSp];
		for (int i = 4; i >= 0; --i) {
			Gm.sprite.scaleX[mTrophyAddSp] = Gm.sprite.scaleY[mTrophyAddSp] = sc * (1.0f + i * 0.08f);
			Gm.sprite.recalcMatrix(mTrophyAddSp);
			Gm.sprite.draw(mTrophyAddSp);
		}
	}
}
