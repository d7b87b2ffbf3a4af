/*
 * Gives drawing code a software Canvas over an offscreen Bitmap whose pixels are shown through a
 * texture on a sprite. Call init first, draw through getCanvas and getPaint, then call
 * updateTexture to copy the bitmap into the texture. restoreTexture recreates the texture from the
 * kept bitmap after a GL restore, and deinit releases the sprite and the texture.
 */
package alrorio.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

// AG mode: connects a sprite with the ag Canvas drawing surface
public class GmAgConnector {

	private int mWidth = 0, mHeight = 0;
	private Bitmap mBmp = null;
	private Canvas mCanvas = null;
	private Paint mPaint = null;
	private int mTexId = 0, mSpriteId = -1;
	
	/**
	 * When alpha is set the bitmap is ARGB_8888 and the sprite blends with alpha; otherwise it is
	 * RGB_565 and the sprite is drawn as an opaque copy. Drawing color 0 in SRC mode starts the
	 * bitmap at all zeros.
	 */
	public void init(int texW, int texH, boolean alpha) {
		mWidth = texW;
		mHeight = texH;
		if (alpha) {
			mBmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		} else {
			mBmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		}
		mCanvas = new Canvas(mBmp);
		mCanvas.drawColor(0, PorterDuff.Mode.SRC);
		
		mTexId = Gm.texManager.createTextureFromBitmap(mBmp);
		Gm.texManager.bindAgConnector(mTexId, this);
		mSpriteId = Gm.sprite.create();
		Gm.sprite.setTexture(mSpriteId, mTexId, 0, 0, mWidth, mHeight, 1, 1);
		if (alpha) {
			Gm.sprite.blendMode[mSpriteId] = Gmf.BM_ALPHA; // transparent
		} else {
			Gm.sprite.blendMode[mSpriteId] = Gmf.BM_COPY; // opaque
		}
		
		mPaint = new Paint();
        mPaint.setXfermode(null);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
	}
	
	// hardware restore
	public void restoreTexture() {
		mTexId = Gm.texManager.createTextureFromBitmap(mBmp);
		Gm.texManager.bindAgConnector(mTexId, this);
	}
	
	/**
	 * The texture is unbound from this connector before it is released, and both ids are set to
	 * -1.
	 */
	public void deinit() {
		mBmp = null;
		Gm.sprite.kill(mSpriteId);
		mSpriteId = -1;
		Gm.texManager.bindAgConnector(mTexId, null);
		Gm.texManager.releaseTexture(mTexId);
		mTexId = -1;
		mPaint = null;
		mCanvas = null;
	}
	
	public int getSprite() { return mSpriteId; }
	
	public Canvas getCanvas() { return mCanvas; }
	
	public int getTexId() { return mTexId; }
	
	public Paint getPaint() { return mPaint; }
	
	public void updateTexture() {
		Gm.texManager.copyBitmapToTexture(mTexId, mBmp);
	}
	
	public void clearBitmap() {
		mCanvas.drawColor(0, PorterDuff.Mode.SRC);
	}
	
	public Bitmap getBitmap() {
		return mBmp;
	}
	
}
