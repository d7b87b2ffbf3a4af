/*
 * Base for on-screen controls: subclasses supply geometry and drawing, and update() turns a
 * touch-down message into a hit test against that geometry.
 */
package alrorio.engine;

import android.graphics.Rect;

public abstract class GuiElement {
	
	abstract public float getX();
	abstract public float getY();
	abstract public float getPivotX();
	abstract public float getPivotY();
	abstract public float getWidth();
	abstract public float getHeight();	
	abstract public int getSprite();
	abstract public void draw();
	
	
	protected boolean mEnabled = true;
	public boolean Visible = true;
	
	private Rect rt = new Rect();
	
	/**
	 * The box starts at position minus pivot and extends by width and height, each truncated to
	 * int; for example x=100, pivotX=20, width=50 gives left 80 and right 130. Returns false when
	 * disabled or for other messages.
	 */
	public boolean update(GameThread.ControlMessage msg) {
		if (!mEnabled)
			return false;
		if (msg.message == Vals.TOUCH_DOWN) {
			rt.left = (int)getX() - (int)getPivotX();
			rt.top = (int)getY() - (int)getPivotY();
			rt.right = rt.left + (int)getWidth();
			rt.bottom = rt.top + (int)getHeight();
			return rt.contains(msg.val1, msg.val2);
		}
		return false;
	}
	
	public boolean isEnabled() {
		return mEnabled;
	}
	
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
	
	public void done()
	{	
	}

}
