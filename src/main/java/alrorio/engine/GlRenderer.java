/*
 * Renders frames with one of two drawing engines, chosen by Gm.DRAW_ENGINE: OpenGL ES 1.x (GL) or
 * an Android Canvas (AG). The surface callbacks publish the current GL context or Canvas into Gm's
 * static fields and then hand control to the Hub processing thread. A global transform of offset
 * and scale (the gt fields) is folded into an orthographic projection matrix. In GL mode the
 * renderer also keeps a registry of buffer holders, whose VBOs are rebuilt each time a new GL
 * surface is created.
 */
package alrorio.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.opengl.Matrix;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

import alrorio.egggz.Hub;

public class GlRenderer implements GLSurfaceView.Renderer {

	public Lock lock = new ReentrantLock();
	/**
	 * Becomes true after the first onSurfaceChanged with a non-zero size, and nothing here ever
	 * resets it.
	 */
	private boolean mReady = false;
	
	public boolean isReady() { return mReady; }
	
	/**
	 * Global transform, read by setProjMatrix: an offset in screen pixels and scale factors.
	 * Changing these fields has no effect until applyGt, or something that calls it, rebuilds the
	 * projection.
	 */
	public float gtPosX = 0, gtPosY = 0;
	public float gtScaleX = 1, gtScaleY = 1;
	/**
	 * Single save slot, in the order x, y, scaleX, scaleY. A second saveGt overwrites the first,
	 * so saves do not nest.
	 */
	private float mSavedGt[] = {0, 0, 1, 1};
	
	public void applyGt() {
		
		// Only the GL engine has a projection to rebuild, so in AG mode this does nothing.
		switch (Gm.DRAW_ENGINE) {
		case Gm.DRAWENGINE_GL:
			createProjMatrixHVGA(Gm.gl);
			break;
			
		}
	}
	
	public void saveGt() {
		mSavedGt[0] = gtPosX;
		mSavedGt[1] = gtPosY;
		mSavedGt[2] = gtScaleX;
		mSavedGt[3] = gtScaleY;
	}
	
	public void restoreGt() {
		gtPosX = mSavedGt[0];
		gtPosY = mSavedGt[1];
		gtScaleX = mSavedGt[2];
		gtScaleY = mSavedGt[3];
		applyGt();
	}
	
	public void resetGt() {
		gtPosX = 0;
		gtPosY = 0;
		gtScaleX = 1;
		gtScaleY = 1;
		applyGt();
	}
	
	@Override
	public void onDrawFrame(GL10 gl, Canvas ag) {
		
		
		// Publishes the active engine's surface object into Gm for the drawing code; a null object
		// skips the frame.
		switch (Gm.DRAW_ENGINE) {
		case Gm.DRAWENGINE_GL:
			Gm.gl = gl;
			if (gl == null) return;
			break;
			
		case Gm.DRAWENGINE_AG:
			Gm.canvas = ag;
			if (ag == null) return;
			break;
		}
		
		Hub.Processor.getThread().doDraw();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Only a 0x0 size is ignored, which leaves mReady and the viewport unchanged; a size with
		// just one zero side still goes through.
		if (width == 0 && height == 0) return;
		
		// get Gl object
		Gm.gl = gl;
		
		// The viewport covers the whole surface while the projection keeps mapping RES_X x RES_Y,
		// so the game area is stretched to fit the surface.
		expandViewport(width, height);
		
		Hub.Processor.getThread().onScreenChanged();
		
		mReady = true;
	}


	public void expandViewport(int width, int height) {
		switch (Gm.DRAW_ENGINE) {
		case Gm.DRAWENGINE_GL:
			Gm.gl.glViewport(0, 0, width, height);
			break;
			
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Gm.gl = gl;

		// check for gl ext support
		synchronized (this) {
			// DRAWTEX_SUPPORT is only ever set to true here and never cleared.
			if (Gm.gl instanceof GL11Ext) {
				Gm.DRAWTEX_SUPPORT = true;
				Log.w("alrorio", "gl is instanceof GL11Ext!");
			} else {
				Log.w("alrorio", "gl is NOT instanceof GL11Ext!");
			}
		}
		
		// A freshly created context has lost all earlier state. In GL mode the fixed 2D state is
		// therefore set up again, and every registered buffer holder gets new VBOs before anything
		// is drawn.
		switch (Gm.DRAW_ENGINE) {
		case Gm.DRAWENGINE_GL:
			// setup hardware
		    setupOglConfig(gl);
		    
		    // restore now invalid buffers
		    restoreBh();
			break;
			
		case Gm.DRAWENGINE_AG:
			// nothing to do here
			break;
		}

	    // start the processing thread
		Hub.Processor.startThread();
		
		// draw once on restoring, then swap
		Hub.Processor.getThread().doDrawOnRestoring();
		Hub.Processor.getGlThread().swapBuffers();
		
		// restore all textures in vram
		Gm.texManager.restoreTextures();
		
		// apply GT
		applyGt();
	}
	
	public void clearScreen(int color) {
		switch (Gm.DRAW_ENGINE) {
		case Gm.DRAWENGINE_GL:
		{
			// The alpha byte is dropped. For example, 0xFF8040 gives r = 1, g = 128/255 ≈ 0.50 and
			// b = 64/255 ≈ 0.25, and the clear uses alpha 1.
			color = color & 0xFFFFFF;
			final float r = (float)(color >> 16) / 255;
			final float g = (float)((color >> 8) & 255) / 255;
			final float b = (float)(color & 255) / 255;
			Gm.gl.glClearColor(r, g, b, 1);
			Gm.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		}
			break;
			
		case Gm.DRAWENGINE_AG:
			// AG mode keeps the full int, alpha included, and draws a RES_X x RES_Y rectangle
			// through the shared paint, so the paint's current xfermode and filtering also apply.
			mAgPaint.setColor(color);
			Gm.canvas.drawRect(0, 0, Gm.RES_X, Gm.RES_Y, mAgPaint);
			break;
		}
	}
	
	/**
	 * Sets blend mode, premultiplied-alpha flag and texture filtering for the draws that follow on
	 * the active engine; for any other engine value nothing changes.
	 */
	public void setBmState(int blmode, boolean optimizedCopy_pa, int filtering) {
		switch (Gm.DRAW_ENGINE) {
		  case Gm.DRAWENGINE_GL:
			  setBmStateGl(blmode, optimizedCopy_pa, filtering);
			  break;
			  
		  case Gm.DRAWENGINE_AG:
			  setBmStateAg(blmode, optimizedCopy_pa, filtering);
			  break;
		}
	}
	
	private int mLastBlendMode = -1;
	private int mLastFilterMode = -1;
	private boolean mLastOptCopy = false;
	
	/**
	 * Fixed state for 2D textured drawing: depth, stencil, lighting and culling off; blending and
	 * texturing on; vertex and texture-coordinate arrays enabled; color array off. The second
	 * texture-environment call wins, leaving MODULATE. The texture parameters here affect only the
	 * texture bound at this moment.
	 */
	private void setupOglConfig(GL10 gl) {
	    gl.glDisable(GL10.GL_DITHER);
	    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_FASTEST);
	    gl.glClearColor(0,0,0,0);
	    gl.glShadeModel(GL10.GL_SMOOTH);
	    gl.glDisable(GL10.GL_DEPTH_TEST);
	    gl.glDisable(GL10.GL_STENCIL_TEST);
	    gl.glDisable(GL10.GL_LIGHTING);
	    gl.glDisable(GL10.GL_CULL_FACE);
	    gl.glDisable(GL10.GL_COLOR_LOGIC_OP);
	    gl.glDisable(GL10.GL_ALPHA_TEST);
	    gl.glEnable(GL10.GL_BLEND);
	    gl.glEnable(GL10.GL_TEXTURE_2D);
	    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,   GL10.GL_NEAREST);
	    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,   GL10.GL_LINEAR); // keep linear
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	    gl.glTexEnvf(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);
	    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
	    
	    gl.glAlphaFunc(GL10.GL_GREATER, 0);
	    
	    
	    createProjMatrixHVGA(gl);
	}
	
	/**
	 * Centers the view on half the native resolution times the gt scale and maps RES_X x RES_Y
	 * pixels to clip space. It then loads the result, leaving the matrix mode set to PROJECTION
	 * afterwards.
	 */
	public void createProjMatrixHVGA(GL10 gl) {
	    // setup projection matrix for 2D drawing
		setProjMatrix(1f * Gm.NATIVERES_X * gtScaleX / 2f, 1f * Gm.NATIVERES_Y * gtScaleY / 2f, Gm.RES_X, Gm.RES_Y);
	    gl.glMatrixMode(GL10.GL_PROJECTION);
	    gl.glLoadMatrixf(projMat, 0);
	}
	
	/**
	 * Shared by all instances and overwritten by every setProjMatrix call.
	 */
	public static float[] projMat = new float[16];
	
	/**
	 * Builds a y-down orthographic matrix. At scale 1, x in 0..width maps to -1..1 and y in
	 * 0..height maps to 1..-1. Example with width 480, centerX 240, gtPosX 0, gtScaleX 1: tx = 0,
	 * so x = 0 lands at -1 and x = 480 at 1. With gtScaleX 2, centerX becomes 480, tx = -240
	 * becomes -2, and x = 240 maps to 240·4/480 - 2 = 0, the screen center.
	 */
	public void setProjMatrix(float centerX, float centerY, float width, float height) {
		Matrix.setIdentityM(projMat, 0);
		
		// orthographic 2D projection (left = 0, right = width, top = 0, bottom = height),
		// scaled by the GT; (centerX, centerY) is moved to the screen center
		
		Matrix.scaleM(projMat, 0, 2 * gtScaleX / width, -2 * gtScaleY / height, 1);
		
		
		// translate
		float tx = width / 2 - centerX + gtPosX;
		float ty = height / 2 - centerY + gtPosY;
		
		// floor for pixel exact drawing (avoid half pixel offsets)
		tx = (float) Math.floor(tx) * 2 / width - 1;
		// The translation is floored in whole pixels and converted without the scale, so gtPosX
		// moves the picture by screen pixels whatever gtScaleX is.
		ty = -(float) Math.floor(ty) * 2 / height + 1;
		
		projMat[12] = tx;
		projMat[13] = ty;
	}
	
	private void setBmStateGl(int blmode, boolean optimizedCopy_pa, int filtering) {

		mLastBlendMode = blmode;
		mLastFilterMode = filtering;
		mLastOptCopy = optimizedCopy_pa;
		
		// Texture parameters change only the texture currently bound to GL_TEXTURE_2D. Filtering
		// values other than these three leave the filters as they were.
		switch (filtering) {
			case Gmf.FLT_POINT:
			    Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,   GL10.GL_NEAREST);
			    Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,   GL10.GL_NEAREST);
			    break;
			case Gmf.FLT_LINEAR:
			case Gmf.FLT_LINEAR_FORCED:
			    Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,   GL10.GL_LINEAR);
			    Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,   GL10.GL_LINEAR);
			    break;
			}
	
		// ADD gives src + dst, and MODULATE gives src × dst. ALPHA is source-over blending, where
		// the source is taken as already premultiplied when optimizedCopy_pa is set. Any other
		// mode is an opaque copy with blending off when optimizedCopy_pa is set, and
		// straight-alpha blending otherwise.
		switch (blmode) {
		  case Gmf.BM_ADD: // additive
			  Gm.gl.glEnable(GL10.GL_BLEND);
			  Gm.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
		  	break;
		  case Gmf.BM_MODULATE: // multiply
			  Gm.gl.glEnable(GL10.GL_BLEND);
			  Gm.gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
		  	break;
		  	
		  	
		  case Gmf.BM_ALPHA: // transparent
			  Gm.gl.glEnable(GL10.GL_BLEND);
			  
			  if (optimizedCopy_pa) {
				  // premultiplied alpha
				  Gm.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			  } else {
				  // no premultiplied alpha
				  Gm.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			  }
			  break;
		    
		  default:
			  if (!optimizedCopy_pa) {
				  Gm.gl.glEnable(GL10.GL_BLEND);
				  Gm.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			  } else {
				  Gm.gl.glDisable(GL10.GL_BLEND);
				  Gm.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
			  }
		  	break;
		}
		
	    // MODULATE multiplies each texel by the current GL color, so a color set before a textured
	    // draw tints it.
	    Gm.gl.glTexEnvf(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_MODULATE);
	    
	}
	
	@Override
	public void shutdown(GL10 gl) {
	}
	
	// buffer holder registry
    private GmBufferHolder[] mBhs = new GmBufferHolder[64];
    
    /**
     * Stores the holder in the first free slot. When all 64 slots are taken the holder is not
     * registered, and its VBOs are not rebuilt on a new surface. Adding the same holder twice uses
     * two slots.
     */
    public void addBh(GmBufferHolder bh) {
    	int x;
        for (x = 0; x < mBhs.length; x++) if (mBhs[x] == null) break;
        if (x == mBhs.length) return;
        mBhs[x] = bh;
    }
    
    /**
     * Clears only the first slot that holds this exact instance; a holder that is not registered
     * is a no-op.
     */
    public void removeBh(GmBufferHolder bh) {
    	for (int x = 0; x < mBhs.length; x++) if (mBhs[x] == bh) {
    		mBhs[x] = null;
    		break;
    	}
    }
    
    /**
     * The names from the old context must be zeroed first, because generateHardwareBuffers returns
     * early while mVertBufferIndex is non-zero.
     */
    private void restoreBh() {
    	for (int x = 0; x < mBhs.length; x++) if (mBhs[x] != null) {
    		mBhs[x].forgetHardwareBuffers();
    		mBhs[x].generateHardwareBuffers();
    	}
    }
    
    
	
	//
    // AG MODE
    //
    
    // bitmap drawing
    Paint mAgPaint = new Paint();
    
    public Paint getAgPaint() { return mAgPaint; }
    
    // xfer modes, indexed by blend mode
	private static final Xfermode[] sAgXferModes = {
        new PorterDuffXfermode(PorterDuff.Mode.SRC),
        new PorterDuffXfermode(PorterDuff.Mode.SCREEN),
        new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY),
    };
    
	/**
	 * Bitmap filtering is enabled only for FLT_LINEAR_FORCED, so plain FLT_LINEAR draws unfiltered
	 * in AG mode.
	 */
	private void setBmStateAg(int blmode, boolean optimizedCopy_pa, int filtering) {
		
		if (filtering == Gmf.FLT_LINEAR_FORCED) {
			mAgPaint.setFilterBitmap(true);
		} else {
			mAgPaint.setFilterBitmap(false);
		}
    
		
		// ALPHA and COPY clear the xfermode, so the paint falls back to normal source-over
		// drawing. ADD and MODULATE use the blend-mode constant itself as the index into
		// sAgXferModes. Any other mode keeps the previous xfermode.
		switch (blmode) {
		  case Gmf.BM_ALPHA:
		  case Gmf.BM_COPY:
			  mAgPaint.setXfermode(null);
			  break;
			  
		  case Gmf.BM_ADD:
		  case Gmf.BM_MODULATE:
			  mAgPaint.setXfermode(sAgXferModes[blmode]);
			  break;
		}
		
		
	}
}
