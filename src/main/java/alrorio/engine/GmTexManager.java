/*
 * Keeps a fixed table of 128 texture slots in parallel arrays indexed by slot, and hands callers
 * slot indices instead of GL names or bitmaps. A load first looks the file name up, so a file
 * already loaded only gains a reference; releaseTexture frees the slot once its count drops to
 * zero. Gm.DRAW_ENGINE picks the backend at each step: OpenGL ES textures, or Bitmaps kept for
 * Android graphics. Slot 0 holds a placeholder that initialize() creates, so initialize() must run
 * before any load, and a failed load returns slot 0. After a GL context loss, restoreTextures
 * rebuilds each named slot from a bound connector, a kept bitmap or the file.
 */
package alrorio.engine;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import alrorio.egggz.Hub;

public class GmTexManager {
	
    /**
     * Bit flags stored per slot in mStorage: bit 1 asks for a GL texture, bit 2 keeps the decoded
     * Bitmap, and STORAGE_BOTH (3) sets both.
     */
    public final static int STORAGE_BOTH 	  		= 3,
    					  	STORAGE_BITMAP	  		= 2,		
    					  	STORAGE_GLTEXTURE 		= 1;
    
    /**
     * ORed into mStorage above the storage bits, so restoreTexturesGl can rebuild a kept bitmap
     * with the same alpha handling it was loaded with.
     */
    public final static int STORAGE_UNPREMULT_FLAG = 64;
    public final static int TOTAL_NUM = 128;
    
    /**
     * File name per slot; null marks a free slot for loadTexture and findTexture, "_void_" is slot
     * 0 and names starting with '#' come from createTextureFromBitmap.
     */
    private String[] mBmpNames = new String[TOTAL_NUM];
    /**
     * Connector per slot, consulted when rebuilding '#' slots after a context loss.
     */
    private GmAgConnector[] mBindedAgc = new GmAgConnector[TOTAL_NUM];
    
    /**
     * Flat property table with TP_CNT ints per slot, read at texIndex * TP_CNT + field; for
     * example, slot 3's reference count sits at 3 * 5 + 4 = 19.
     */
    private int[] mTexProps = new int[TOTAL_NUM * TP_CNT];
    /**
     * One past the highest slot in use, which bounds the findTexture scan; it shrinks by one only
     * when the top slot is deleted.
     */
    private int mLastIndex = 0;
    private int mCnt = 0;
    
    /**
     * Storage flags per slot as given to loadTextureFromFile, plus STORAGE_UNPREMULT_FLAG.
     */
    private int[] mStorage = new int[TOTAL_NUM];
	/**
	 * GL texture name per slot, or the slot index itself under Android graphics; -1 marks a slot
	 * free for createTextureFromBitmap.
	 */
	private int[] mTexNames = new int[TOTAL_NUM];
	/**
	 * Bitmap per slot: always kept under Android graphics, kept under GL only with STORAGE_BITMAP
	 * or for slot 0.
	 */
	private Bitmap[] mAgBmps = new Bitmap[TOTAL_NUM];
	
    /**
     * TP_RESAMPLED holds resizeMult scaled by 1,000,000 as an int, so 0.5 is stored as 500000 and
     * divided back on restore.
     */
    private final static int  	TP_W 	  = 0,              // width
    							TP_H 	  = 1,  			// height
    		    				TP_PA 	  = 2,  	        // has premultiplied alpha processed
    	                        TP_RESAMPLED= 3,  	        // resample multiply value constant 
    	                        TP_REFCNT = 4,			    // reference counter
    	                        TP_CNT    = 5;			    // number of properties per texture
 
    /**
     * Marks every slot free; slot 0 stays empty until initialize() runs.
     */
    GmTexManager(){
    	for (int i = 0; i < TOTAL_NUM; ++i)
	    {
    		mTexNames[i] = -1;
    		mBindedAgc[i] = null;
    		mAgBmps[i] = null;
    		mStorage[i] = 0;
	    }
    }
    
    /**
     * Must run once before any load, because it fills slot 0, sets mLastIndex to 1 and gives slot
     * 0 its name, which stops the slot search from handing it out.
     */
    public void initialize(){
		createVoidTex();
    }
    
    public int getTexCount(){
    	return mCnt;
    }
    
    /**
     * Ties a connector to a slot so restoreTexturesGl and restoreAgcTextureById can rebuild it
     * from the connector's bitmap.
     */
    public void bindAgConnector(int texId, GmAgConnector agc){
    	mBindedAgc[texId] = agc;
    }
    
    // add reference for texture index
    public int addRef(int texIndex){
    	// No range check; texIndex must be below TOTAL_NUM. The new count is returned.
    	mTexProps[texIndex * TP_CNT + TP_REFCNT]++;
    	return mTexProps[texIndex * TP_CNT + TP_REFCNT];    	
    }    
	    
    // release this texture
    public void releaseTexture(int texIndex){
    	// Ignores -1 and slots whose count is already zero, so an extra release cannot drive the
    	// count negative or delete twice.
    	if (texIndex == -1 || mTexProps[texIndex * TP_CNT + TP_REFCNT] == 0) return;      
    	mTexProps[texIndex * TP_CNT + TP_REFCNT]--;

        // At zero the backend frees its resource and clears the name, which makes the slot
        // reusable.
        if (mTexProps[texIndex * TP_CNT + TP_REFCNT] <= 0) {
                mCnt--;
                Hub.Log("GmTexManager.deleteTexture(" + texIndex + ")");

	            switch (Gm.DRAW_ENGINE) {
		            case Gm.DRAWENGINE_GL: // OpenGL ES
			            deleteTextureGl( texIndex );
			            break;
		            case Gm.DRAWENGINE_AG: // Android graphics
			            deleteTextureAg( texIndex );
			            break;
	            }
        }
    }
    
    public int loadTexture(String filename, boolean unPremultAlpha){
        return loadTexture(filename, unPremultAlpha, STORAGE_GLTEXTURE, 1.0f, null); 
    }	
    
    // load new texture
    public int loadTexture(String filename, boolean unPremultAlpha, int storage, float resizeMult, int[] outRealSize){
    	
    	// A hit on the same file name only adds a reference, whatever flags or resize factor this
    	// call passes.
    	int newTexIndex = findTexture( filename ); 
    	if (  newTexIndex == -1 ) {
    		// Takes the first slot with no name; slot 0 is skipped because initialize() names it.
    		for (newTexIndex = 0; newTexIndex < TOTAL_NUM && mBmpNames[newTexIndex] != null; ++newTexIndex );
    		       		    	      		        
    		if (  newTexIndex >= TOTAL_NUM ) {
    			Log.e("GmTexManager", "Textures array is full!" );
    			return -1;
	        }
    		    		
    		newTexIndex = loadTextureFromFile(filename, unPremultAlpha, newTexIndex, storage, resizeMult, outRealSize);
    		if (newTexIndex != -1){
    			mCnt++;    	
    			// Raises mLastIndex so findTexture scans up to this slot; e.g. filling slot 4
    			// while it is 2 makes it 5.
    			if (newTexIndex + 1 > mLastIndex) mLastIndex = newTexIndex + 1;
    			
    			addRef( newTexIndex );	      
    			mBmpNames[newTexIndex] = filename;    			
    		} else {
        		Log.e("GmTexManager", "ERROR on loadTextureFromFile(" + filename + ")" );
    			// A failed load still gives the caller a reference, to placeholder slot 0, so the
    			// caller's later release stays balanced.
    			addRef( 0 ); // addRef to void texture if failed        	
        		return 0;
    		}
    	} else { // if found, only increment reference counter   	    		
    		mTexProps[newTexIndex * TP_CNT + TP_REFCNT]++;    		
    	}
    	
    	return newTexIndex;
    }
    
	// create new texture from bitmap
    public int createTextureFromBitmap(Bitmap bitmap){
    	int newTexIndex = 0;
	    // Searches by GL name rather than by file name, so a slot counts as taken once it has a
	    // texture or an Android graphics index.
	    for (;newTexIndex < TOTAL_NUM && mTexNames[newTexIndex] != -1; ++newTexIndex );
	       		    	      		        
		if (  newTexIndex >= TOTAL_NUM ) {
			Log.e("GmTexManager", "Textures array is full!" );
			return -1;
        } else {
        	addRef( newTexIndex );	   
        	// The leading '#' is what restoreTexturesGl uses to rebuild this slot from its bound
        	// connector instead of from a file.
        	mBmpNames[newTexIndex] = "#bmptex_" + newTexIndex;
        	if (newTexIndex + 1 > mLastIndex) mLastIndex = newTexIndex + 1;
        	
        	switch(Gm.DRAW_ENGINE) {
        		case Gm.DRAWENGINE_GL: // OpenGL ES
        			constructTextureFromBitmap( bitmap, false, newTexIndex );
        			break;
        		case Gm.DRAWENGINE_AG: // Android graphics
        			mAgBmps[newTexIndex] = bitmap;
        			// Under Android graphics the slot index stands in for a GL name, which also
        			// marks the slot as taken.
        			mTexNames[newTexIndex] = newTexIndex;
				    break;
        	}
        	
        	mTexProps[newTexIndex * TP_CNT + TP_W] = bitmap.getWidth();
        	mTexProps[newTexIndex * TP_CNT + TP_H] = bitmap.getHeight();
        	// Always uploaded through the standard path, so the slot is flagged as not
        	// premultiplied-processed.
        	mTexProps[newTexIndex * TP_CNT + TP_PA] = 0;
        	        			
			mCnt++;
        }
    	
    	return newTexIndex;
    }
    
    
    // copy specified bitmap to existing texture
    public void copyBitmapToTexture(int texId, Bitmap bitmap){
    	
    	// Only OpenGL ES needs a copy; under Android graphics the caller's bitmap is used as is.
    	switch ( Gm.DRAW_ENGINE ) {
			case Gm.DRAWENGINE_GL: // OpenGL ES
				copyBitmapToTextureGl(texId, bitmap);
				break;
    	}
    }
    
    // restore single AGC texture contents
    public void restoreAgcTextureById(int texid){
    	
    	switch ( Gm.DRAW_ENGINE ) {
			case Gm.DRAWENGINE_GL: // OpenGL ES
				// Builds a fresh GL name from the connector's current bitmap; a connector must
				// have been bound to texid first.
				constructTextureFromBitmap(mBindedAgc[texid].getBitmap(), false, texid);
				break;
    	}
    }
    
    // restore Lost textures
    public void restoreTextures(){  
    	
        switch (Gm.DRAW_ENGINE) {
    		case Gm.DRAWENGINE_GL: // OpenGL ES
    			restoreTexturesGl();
    			break;
    	}
    }
    
	
	public int getTexWidth(int texIndex){
		return mTexProps[texIndex * TP_CNT + TP_W];
	}
	
	public int getTexHeight(int texIndex){
		return mTexProps[texIndex * TP_CNT + TP_H];
	}
	
	public boolean isPremultAlpha(int texIndex){
		// True unless the slot was loaded with unPremultAlpha from a bitmap that has alpha.
		return (mTexProps[texIndex * TP_CNT + TP_PA] == 1);
	}
	
    // select a texture layer
	public void setTexture(int texIndex) {
		switch (Gm.DRAW_ENGINE) {
			case Gm.DRAWENGINE_GL: // OpenGL ES
				setTextureGl(texIndex);
				break;
		}
    }	
	
	/**
	 * Under GL this is null unless the slot kept its bitmap with STORAGE_BITMAP, or is slot 0.
	 */
	public Bitmap getBitmap(int texIndex){
		return mAgBmps[texIndex];
	}
	
	// !!reconstruct bitmap with mutability for ANDROID_GRAPHICS!!
	public void makeBitmapMutable(int texIndex){
		// Swaps in a mutable copy and recycles the old bitmap, so references obtained earlier from
		// getBitmap point at a recycled bitmap.
		if (mAgBmps[texIndex] != null && !mAgBmps[texIndex].isMutable()){
			Bitmap bmp = mAgBmps[texIndex].copy(mAgBmps[texIndex].getConfig(), true);		
			mAgBmps[texIndex].recycle();
			mAgBmps[texIndex] = bmp;		
		}
	}
    
	
///////////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE METHODS
///////////////////////////////////////////////////////////////////////////////////////////////	
	
	// load Texture Bitmap from file and stores it
    private int loadTextureFromFile(String filename, boolean unPremultAlpha, 
    		                        int newTexIndex, int storage, float resizeMult, int[] outRealSize){
	    InputStream is;
        // Looks in the app's assets first and falls back to Utils.getExternalFileInputStream; -1
        // is returned only when both fail.
        AssetManager am = Hub.MainContext.getResources().getAssets();
        try {
            is = am.open( filename );
        } catch (Exception e) {
        	is = Utils.getExternalFileInputStream(filename);
        	if (is == null) {
        		Hub.LogError("Error reading file: " + filename);
        		return -1;
        	}
        }
        	
    	// Saved so restoreTexturesGl can later repeat the same storage choice for this slot.
    	mStorage[newTexIndex] = storage;
    	if (unPremultAlpha) mStorage[newTexIndex] |= STORAGE_UNPREMULT_FLAG;
    	    
    	BitmapFactory.Options bfopt = new BitmapFactory.Options();         	    

    	    
    	// detect filename extention
    	String ext = "";
    	int pos = filename.lastIndexOf('.');
    	if ( pos > -1 ) {
    		ext = filename.substring( pos + 1);
    	}
    	     	    	    	        	        	    
   	    if (ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) {
   	    	bfopt.inPreferredConfig = Bitmap.Config.RGB_565;
   	    } else {
   	    	bfopt.inPreferredConfig = Bitmap.Config.ARGB_8888;    	        	
   	    }
     	    
    	Bitmap bitmap = null;
    	    
    	// try to decode several times, collecting garbage between attempts
    	int trycnt = 0;
    	// Makes up to five attempts, with a garbage collection and a 100 ms pause after each one
    	// that yields no bitmap.
    	while ((bitmap == null) && (trycnt < 5)) {
    	    	
    	    try {
    	    	bitmap = BitmapFactory.decodeStream(is); 
    	    } catch (Exception e) {
    	    	bitmap = null;
	    		Log.w("TEXMNGR", "BitmapFactory.decodeStream exception!");
	    		// Only the fifth failure sends an exception report, so earlier retries produce
	    		// just a warning.
	    		if (trycnt == 4){
	    			Utils.sendExceptionMessageSync("TEXMNGR error:" + "\n" + Utils.getFullStackTraceString(e));
	    		}
    	    } finally { 	        
    	    	try {  
    	    		is.close();  
    	    	} catch (IOException e2) {};         
    	    }
 	            
    	    if (bitmap == null) {	        	
    	    	Runtime.getRuntime().gc(); 
    	    	try {Thread.sleep(100);} catch (InterruptedException e){};
    	    }
    	        
    	    ++trycnt;
    	}
    	    
    	    
    	// Five failed decodes stop the whole process at once with Runtime.halt, after writing a
    	// log line.
    	if ( bitmap == null ){ 
	    		Utils.addSDLog("!! Halted on decodeStream: bitmap == null");
		    	Runtime.getRuntime().halt(0);
    	}
    	    
    	
    	// Gives the scaled image size before any padding; 300 by 200 at 0.5 reports 150 by 100,
    	// while the texture size in TP_W and TP_H may be larger.
    	if ( outRealSize != null ) {
    	    outRealSize[0] = Math.round( bitmap.getWidth() * resizeMult );
    	    outRealSize[1] = Math.round( bitmap.getHeight() * resizeMult );
    	}

    	// if resizeMult isn't equal 1.0f then resize bitmap.
    	if ( (resizeMult != 1.0f) || (
    			 (Gm.DRAW_ENGINE == Gm.DRAWENGINE_GL) && (storage != STORAGE_BITMAP)
    	   	      && ((!GmMath.isPo2(bitmap.getWidth())) || 
    	    		(!GmMath.isPo2(bitmap.getHeight())))
    	     )  ) {
    		// Reached when a resize factor is given, or when a GL texture is wanted and either
    		// side fails GmMath.isPo2; only the GL case asks for the findPo2 size.
    		bitmap = resizeBitmap(bitmap, resizeMult, Gm.DRAW_ENGINE == Gm.DRAWENGINE_GL);
    	}
    	    
      	// The stored size is that of the possibly padded bitmap, not the image drawn inside it.
      	mTexProps[newTexIndex * TP_CNT + TP_W] = bitmap.getWidth();
    	mTexProps[newTexIndex * TP_CNT + TP_H] = bitmap.getHeight();
      	    
         // additional processing for unPremultiplyAlpha flag
        if (bitmap.hasAlpha() && unPremultAlpha) {
            // Zero records that the upload went through createTextureUnpremult; restoreTexturesGl
            // reads it back as the unPremultAlpha argument.
            mTexProps[newTexIndex * TP_CNT + TP_PA] = 0;
        }
        else {
            mTexProps[newTexIndex * TP_CNT + TP_PA] = 1;
         }
        mTexProps[newTexIndex * TP_CNT + TP_RESAMPLED] = (int)(resizeMult * 1000000f);

        switch (Gm.DRAW_ENGINE) {
                
            case Gm.DRAWENGINE_GL: // OpenGL ES
                            	
 	            // With STORAGE_BITMAP alone no GL texture is made, and mTexNames for the slot
 	            // keeps its earlier value.
 	            if ((storage & STORAGE_GLTEXTURE) != 0){
		       	    constructTextureFromBitmap( bitmap, unPremultAlpha, newTexIndex );
		       	    int ecode = Hub.Processor.getGlThread().eglGetError();
		       	    
		       	    if ( ecode == EGL10.EGL_SUCCESS ) {
		       	    	Utils.addSDLog("cTexBmp(" + filename + ") : " + "SUCCESS"); 
		       	    } else {
		       	    	Utils.addSDLog("cTexBmp(" + filename + ") : " + "ERR#" + GLSurfaceView.decodeGlError( ecode ));
		       	    }		           	    
		       	   
 		        }
 	            // Without STORAGE_BITMAP the decoded bitmap is recycled here, so a later restore
 	            // must decode the file again.
 	            if ((storage & STORAGE_BITMAP) != 0){
 	            	mAgBmps[newTexIndex] = bitmap;
 	            } else {
 	            	bitmap.recycle();
 	            	mAgBmps[newTexIndex] = null;
 	            }
 	            

                break;
            case Gm.DRAWENGINE_AG: // Android graphics
                mTexNames[newTexIndex] = newTexIndex;
                
                mAgBmps[newTexIndex] = bitmap;                                         	      	    

                break;
         }

    	return newTexIndex;
    }
    
    
    // resizes Bitmap to multiply of resizeMult with pow2 (if needed)
    private Bitmap resizeBitmap(Bitmap bitmap, float resizeMult, boolean do2NearestPow) {
        // The image keeps the scaled size rw by rh and is drawn at the top left of a canvas that
        // may be enlarged to rw2 by rh2.
        int rw = Math.round( bitmap.getWidth() * resizeMult);
        int rh = Math.round( bitmap.getHeight() * resizeMult);
        int rw2 = rw;
        int rh2 = rh;
        if (do2NearestPow) {
            rw2 = GmMath.findPo2( rw );
        	rh2 = GmMath.findPo2( rh );        	
        }

        
        Paint rPnt = new Paint(); 
        rPnt.setFilterBitmap(true); 
		// SRC mode copies source pixels, alpha included, without blending them with what is
		// already on the canvas.
		rPnt.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC ));
	   	Bitmap bmp = Bitmap.createBitmap( rw2, rh2, bitmap.getConfig());
		Canvas canv = new Canvas( bmp );	
		canv.drawBitmap( bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0,0, rw, rh), rPnt);
		// The input bitmap is recycled, so callers must switch to the returned one.
		bitmap.recycle();    	
		
        return bmp;
    }    
    

    // create placeholder texture in position 0
    private void createVoidTex(){
    	
        switch (Gm.DRAW_ENGINE) {
    		case Gm.DRAWENGINE_GL: // OpenGL ES
    			createVoidTexGl();
    			break;
    		case Gm.DRAWENGINE_AG: // Android graphics
    			createVoidTexAg();
    			break;
    	}
        // Set after the backend fills slot 0, so findTexture covers the placeholder.
        mLastIndex = 1;        	
    	mBmpNames[0] = "_void_";
    	// createVoidTexGl and createVoidTexAg already set slot 0's count to 1, so this addRef
    	// leaves it at 2.
    	addRef( 0 );
    }
    
   
    // returns index with the same bitmap name. If bitmap wasn't found it returns -1
    private int findTexture( String fname ){
    	int foundIndex = 0;
    	// Linear scan over slots below mLastIndex that skips free slots; -1 is returned when no
    	// name matches.
    	while ( (foundIndex < mLastIndex ) && ((mBmpNames[foundIndex] == null) || !mBmpNames[foundIndex].equals( fname )) ) {
    		++foundIndex;
    	}
    	
    	return (foundIndex < mLastIndex ) ? foundIndex : -1;
    }
    
    private void copyBitmapToTextureGl(int texId, Bitmap bitmap){
    	// Reuses the slot's existing GL name and replaces its image, with the same parameters
    	// constructTextureFromBitmap sets.
    	Gm.gl.glBindTexture( GL10.GL_TEXTURE_2D, mTexNames[texId] );
    	
        Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
        Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
        
        Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);	           

        Gm.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
               
        GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bitmap, 0 );
        checkGlError();
    }
    
    private void checkGlError(){
        int errcode = Gm.gl.glGetError();
    	
        switch (errcode) {
	    	case GL10.GL_NO_ERROR:
	    		break;	    			    		
	    	default:
	    		Log.e("GmTexManager", "Gl error occured: " + errcode);
	    		break;
    	} 
    }
    
    private void restoreTexturesGl() {
    	// Slot 0 is rebuilt first; the loop then starts at 1 and walks all TOTAL_NUM slots,
    	// skipping those with no name.
    	createVoidTexGl();

    	for (int i = 1; i < mBmpNames.length; ++i)
  	    {
        	if (mBmpNames[i] != null){
        		
		    	// A '#' slot without a bound connector falls to the else branch, where, lacking a
		    	// kept bitmap, its name is used as a file name.
		    	if ((mBmpNames[i].charAt(0) == '#') && mBindedAgc[i] != null){
		    		constructTextureFromBitmap( mBindedAgc[i].getBitmap(), false, i );
		    		mBindedAgc[i].updateTexture();	    	
		    	} else {
		    		if ((mStorage[i] & STORAGE_BITMAP) != 0 && mAgBmps[i] != null )
		    			constructTextureFromBitmap( mAgBmps[i], (mStorage[i] & STORAGE_UNPREMULT_FLAG) != 0, i );
		    		else loadTextureFromFile( mBmpNames[i], mTexProps[i * TP_CNT + TP_PA] == 0, i, mStorage[i], mTexProps[i * TP_CNT + TP_RESAMPLED] / 1000000f, null );
		    	}
        	}
  	    }
    }
    
    private int constructTextureFromBitmap( Bitmap bitmap, boolean unPremultAlpha, int newTexIndex ){
        // glGenTextures writes the new name straight into mTexNames at this slot, so the slot
        // records it before binding.
        Gm.gl.glGenTextures(1, mTexNames, newTexIndex);

        Gm.gl.glBindTexture( GL10.GL_TEXTURE_2D, mTexNames[newTexIndex] );
        
        Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
        Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
        
        Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);	           

        Gm.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);  
        
        // Alpha bitmaps that ask for unpremultiplied data go through a manual upload; all others
        // use GLUtils.
        if (bitmap.hasAlpha() && unPremultAlpha) { // if this is bitmap with premultiply alpha process it aslo
        	createTextureUnpremult( bitmap );
        } else {
        	
           createTextureStandard( bitmap );
        }
        
    	return mTexNames[newTexIndex];
    }
    
	private void createTextureStandard(Bitmap bitmap){    	

		GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bitmap, 0 );
    }

	private void createTextureUnpremult(Bitmap bitmap){
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
        int bits = 4;
        if (!bitmap.hasAlpha()) bits = 3;
        int[] bpix = new int[w * h];        
        ByteBuffer vbb = ByteBuffer.allocateDirect(w * h * bits);                                
        
        // Bitmap.getPixels returns unpremultiplied ARGB ints, which is why this path uploads
        // straight alpha instead of the premultiplied data GLUtils sends.
        bitmap.getPixels(bpix, 0, w, 0, 0, w, h);
        
        byte ttb[] = new byte[bits];
        long col;
        
        if (bits == 4) {
	        for ( int i = 0; i < w * h; ++i) {
	            col = bpix[i];
	            col &= 0xFFFFFFFF;
	            // Repacks each ARGB int into R, G, B, A bytes, the order GL_RGBA with unsigned
	            // bytes expects.
	            ttb[0] = (byte)((col >> 16) & 0xFF);
	            ttb[1] = (byte)((col >> 8) & 0xFF);
	            ttb[2] = (byte)((col) & 0xFF);
	            ttb[3] = (byte)((col >> 24) & 0xFF);
	            
	            vbb.position(i * 4);
	            vbb.put(ttb);
	        }
        } else {
	        for ( int i = 0; i < w * h; ++i) {
	            col = bpix[i];
	            col &= 0xFFFFFFFF;
	            ttb[0] = (byte)((col >> 16) & 0xFF);
	            ttb[1] = (byte)((col >> 8) & 0xFF);
	            ttb[2] = (byte)((col) & 0xFF);

	            vbb.position(i * 3);
	            vbb.put(ttb);
	        }        	
        }
        
        
        vbb.position(0);
        if (bits == 4) {
        	Gm.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL11.GL_RGBA, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, vbb);
        } else {
        	Gm.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL11.GL_RGB, w, h, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_SHORT_5_6_5, vbb);
        }        	
	}
	
    
    // Creates single checkered placeholder texture
    private void createVoidTexGl(){
    	// Create single texture
    	int newTexIndex = 0;

    	// The placeholder is marked as both a GL texture and a kept bitmap, so it has a Bitmap
    	// under GL as well.
    	mStorage[newTexIndex] = STORAGE_BOTH;
    	
        
        Gm.gl.glGenTextures(1, mTexNames, newTexIndex);
        
        Gm.gl.glBindTexture( GL10.GL_TEXTURE_2D, mTexNames[newTexIndex] );
        
        Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
        Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
        
        Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        Gm.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);	           

        Gm.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        
    	// Create some 'void' image
    	int w = 16; int h = 16;
        int bits = 4;
        int pixels[] = new int[w * h];        
        ByteBuffer vbb = ByteBuffer.allocateDirect(w * h * bits);                                
        
        int alpha = 0xFF, i;      
        long col8;
        byte[] ttb = new byte[bits];
        
        for ( i = 0; i < (w * h); ++i) {
        	
        	// Gives 2 by 2 cells: pixels 0 and 1 are black, 2 and 3 white, and the row term flips
        	// the phase every 32 pixels, i.e. every two rows of 16.
        	col8 = ((i / 2 + (i / 2 / w)) % 2) * 255;
        	
            ttb[0] = (byte)col8;
            ttb[1] = (byte)col8;
            ttb[2] = (byte)col8;
            ttb[3] = (byte)alpha; 

            vbb.position(i * 4);
            vbb.put(ttb);
        }
            
        vbb.position(0);
        
        Gm.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL11.GL_RGBA, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, vbb);
        
        vbb.clear();
        
        mTexProps[newTexIndex * TP_CNT + TP_W] = w; // void texture width
        mTexProps[newTexIndex * TP_CNT + TP_H] = h; // void texture height        
        mTexProps[newTexIndex * TP_CNT + TP_PA] = 1; // premultiplied alpha
        mTexProps[newTexIndex * TP_CNT + TP_REFCNT] = 1; // reference count

        // Also builds the Android graphics bitmap for slot 0; it sets the same properties again.
        createVoidTexAg();
    }
 	
    private void deleteTextureGl(int texIndex){
        // glDeleteTextures reads the name at mTexNames[texIndex]; it is then reset to -1 to mark
        // the slot free.
        Gm.gl.glDeleteTextures(1, mTexNames, texIndex);
        mTexNames[texIndex] = -1;
        mBmpNames[texIndex] = null;
        
        // Only the top slot lowers mLastIndex, and only by one, so free slots below it stay inside
        // the findTexture range.
        if ( texIndex == (mLastIndex - 1) ){
        	--mLastIndex;
        }
    }
    
    public void setTextureGl(int texIndex) {
    	// Binds to texture unit 0 only.
    	Gm.gl.glActiveTexture(GL10.GL_TEXTURE0);
        Gm.gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexNames[texIndex]);
    }
    
    public void restoreTexturesAg() {
    }    
    
    // for Android Graphics
    private void createVoidTexAg(){
    	// Create single texture
    	int newTexIndex = 0;
    	// Create some 'void' image
    	int w = 16; int h = 16;
        
        
        mAgBmps[0] = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mTexNames[0] = 0;
       
        
        for (int i = 0; i < w; ++i) {
            for (int j = 0; j < h; ++j) {               
            	// Rows alternate by y: an odd row gets 1 * 0xFFFFFFFF (white), an even row 0
            	// (black in RGB_565).
            	mAgBmps[0].setPixel(i, j, j % 2 * 0xFFFFFFFF);
            }
        }
             
        mTexProps[newTexIndex * TP_CNT + TP_W] = w; // void texture width
        mTexProps[newTexIndex * TP_CNT + TP_H] = h; // void texture height        
        mTexProps[newTexIndex * TP_CNT + TP_PA] = 1; // premultiplied alpha
        mTexProps[newTexIndex * TP_CNT + TP_REFCNT] = 1; // reference count
        
    }
    
    private void deleteTextureAg(int texIndex){
    	mTexNames[texIndex] = -1;
        mBmpNames[texIndex] = null;

        // Recycles the bitmap as soon as the count hits zero, so bitmaps obtained earlier from
        // getBitmap become unusable.
        mAgBmps[texIndex].recycle();
        mAgBmps[texIndex] = null;
        
        if ( texIndex == (mLastIndex - 1) ){
        	--mLastIndex;
        }
    }
}
