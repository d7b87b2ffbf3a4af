/*
 * Wraps one sprite as a tappable button: position, pivot and size are read from that sprite, so
 * the inherited hit test in update() follows the sprite's current placement. A touch inside starts
 * a 0.3-second press timer and shows frame 1. process() counts the timer down, returns the sprite
 * to frame 0 and raises a one-shot release flag that isJustUnpressed() reads and clears.
 */
package alrorio.engine;

public class GuiButton extends GuiElement {

	private boolean pressed = false;
	private float mTime = 0;
	public boolean mJustUnpressed = false;
	private int mSpriteId = -1;

	// Extra user value.
	public int userValue = 0;

	public GuiButton(int sprId) {
		super();
		mSpriteId = sprId;
	}

	public float getX() {
		return Gm.sprite.posX[mSpriteId];
	}

	public float getY() {
		return Gm.sprite.posY[mSpriteId];
	}

	public float getPivotX() {
		return Gm.sprite.pivotX[mSpriteId];
	}

	public float getPivotY() {
		return Gm.sprite.pivotY[mSpriteId];
	}

	public float getWidth() {
		return Gm.sprite.getWidth(mSpriteId);
	}

	public float getHeight() {
		return Gm.sprite.getHeight(mSpriteId);
	}

	/**
	 * Reading consumes the flag, so a single release is reported to at most one caller.
	 */
	public boolean isJustUnpressed() {
		boolean res = false;
		if (mJustUnpressed) {
			res = true;
			mJustUnpressed = false;
		}
		return res;
	}

	public int getSprite() {
		return mSpriteId;
	}

	/**
	 * Frame 2 serves as the disabled look only when the sprite has more than two frames;
	 * otherwise, and whenever enabled, frame 0 is shown.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (!mEnabled && Gm.sprite.getFramesCount(mSpriteId) > 2)
			Gm.sprite.setFrameIndex(mSpriteId, 2);
		else
			Gm.sprite.setFrameIndex(mSpriteId, 0);
	}

	/**
	 * While visible, multi-frame sprites are drawn every time; a single-frame sprite is drawn only
	 * during a press.
	 */
	public void draw() {
		if (Visible) {
			if (Gm.sprite.getFramesCount(mSpriteId) > 1)
				Gm.sprite.draw(mSpriteId);
			else if (pressed) {
				Gm.sprite.draw(mSpriteId);
			}
		}
	}

	public boolean update(GameThread.ControlMessage msg) {
		boolean res = super.update(msg);
		int cmsg = msg.message;
		if (!Visible)
			return false;
		if (!res)
			return false;
		if (cmsg == Vals.TOUCH_DOWN) {
			// A second touch while the press timer is still running is ignored and returns false.
			if (!pressed) {
				pressed = true;
				mTime = 0.3f;
				if (Gm.sprite.getFramesCount(mSpriteId) > 1)
					Gm.sprite.setFrameIndex(mSpriteId, 1);
				else
					Gm.sprite.setFrameIndex(mSpriteId, 0);
				return true;
			}
		}
		return false;
	}

	public void process(float dt) {
		Gm.sprite.process(mSpriteId, dt);
		if (mTime != 0) {
			mTime -= dt;
			if (mTime <= 0) {
				mTime = 0;
				pressed = false;
				Gm.sprite.setFrameIndex(mSpriteId, 0);
				mJustUnpressed = true;
			}
		}
	}

	public void done() {
		Gm.sprite.kill(mSpriteId);
	}
}
