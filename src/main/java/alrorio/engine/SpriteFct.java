/*
 * Keeps up to MAX_NUM sprites as parallel arrays indexed by sprite id. Public arrays hold
 * placement, color and flags, and private arrays hold alive flags, cached 4x4 matrices, texture
 * grid data, frame-animation state and a pooled animation queue. create and kill hand out and free
 * slots, and setTexture turns a pixel region and frame grid into UV steps and a frame size.
 * process is meant to run once per tick: it copies active Gm.dynVal values into the fields,
 * rebuilds the position matrix if anything moved, then advances frame animation. draw picks a GL
 * or Canvas path from Gm.DRAW_ENGINE, and the GL path reads the cached matrices, so fields written
 * directly need recalcMatrix or recalcUV before drawing.
 */
package alrorio.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Sprite ids are plain slot indices, so every per-sprite value lives at id, or at id times a fixed
 * stride, in the arrays below.
 */
public class SpriteFct {
	/**
	 * Bounds both the sprite slots and the size of the animation queue pool shared by all sprites.
	 */
	public static final int MAX_NUM=512;
	
	//public params
	public float posX[]   = new float[MAX_NUM];
	public float posY[]   = new float[MAX_NUM];
	public float sizeX[]  = new float[MAX_NUM];
	public float sizeY[]  = new float[MAX_NUM];
	public float pivotX[] = new float[MAX_NUM];
	public float pivotY[] = new float[MAX_NUM];
	public float scaleX[] = new float[MAX_NUM];
	public float scaleY[] = new float[MAX_NUM];
	//angle(degrees, counter-clockwise)
	public float rotZ[]   = new float[MAX_NUM];
		
	public float colorR[]      = new float[MAX_NUM];		
	public float colorG[]      = new float[MAX_NUM];
	public float colorB[]      = new float[MAX_NUM];
	public float colorA[]      = new float[MAX_NUM];
	/**
	 * Hidden sprites are skipped by both draw paths but still animate in process.
	 */
	public boolean visible[]    = new boolean[MAX_NUM];
	/**
	 * When true, recalcMatrix uses matrixSetPtRotateScaleTranslate2D and passes scale and size
	 * separately; otherwise size is folded into the scale.
	 */
	public boolean rotPriority[] = new boolean[MAX_NUM];
	/**
	 * Not reset by create. BM_ADD makes the GL paths premultiply RGB by alpha and send alpha 1,
	 * and the Canvas path turn color into paint alpha.
	 */
	public int      blendMode[] = new int[MAX_NUM];
	/**
	 * DM_SIMPLE with Gm.DRAWTEX_SUPPORT routes drawing through drawSimple and skips the matrix and
	 * GL UV recalculation.
	 */
	public int      drawMode[] = new int[MAX_NUM];	
	/**
	 * Only passed through to Gm.renderer.setBmState at draw time.
	 */
	public int      filterMode[] = new int[MAX_NUM];
		
	//obj picked (with pointer/finger)
	public boolean picked[]     = new boolean[MAX_NUM];
	public int userData[]=new int[MAX_NUM];
	
	/**
	 * Count of alive sprites, raised by create and lowered by kill.
	 */
	private int    mCnt=0;
	/**
	 * One past the highest slot create has handed out; kill lowers it by one only when the killed
	 * slot is that top slot, so holes below it leave it unchanged.
	 */
	private int    mDeadIdx=0; //"max" index of dead sprites, mCnt<=MAX_NUM (reg sprites count)

	private boolean mAlive[] = new boolean[MAX_NUM];
	/**
	 * Sixteen floats per sprite at id*16, loaded with glLoadMatrixf, so element 12 and 13 hold the
	 * translation. It maps the unit quad to screen space.
	 */
	private float mMatrixPos[] = new float[MAX_NUM*16]; //per sprite pos+scale+rot matrix
	/**
	 * Only elements 0 and 5 (frame UV size) and 12 and 13 (frame UV origin) differ from identity,
	 * as set in recalcUVGl.
	 */
	private float mMatrixTex[] = new float[MAX_NUM*16]; //per sprite texture UV matrix
	/**
	 * Absolute frame in the grid: column is index % framesPerLine and row is index /
	 * framesPerLine.
	 */
	private int    mFrameIndex[] = new int[MAX_NUM]; //animated (col/rows) texture frame
	/**
	 * Only the parent's position is added, one level deep; parent scale and rotation are not
	 * applied.
	 */
	private int    mParent[] = new int[MAX_NUM]; //parent (-1==no parent)
	
	//0=pos,1=scale,2=rotZ,3=color
	private int   mDynVals[]= new int[MAX_NUM*4];
	/**
	 * x, y, w, h per sprite in pixels relative to the sprite; x equal to -1 means no clipping.
	 */
	private int   mClipRect[] = new int[MAX_NUM*4];
	
	//texture location & rows&cols count	
	private static final int F_texLeft=0,F_texTop=1,F_texDu=2,F_texDv=3,F_texFrameW=4,F_texFrameH=5,F_texVNUM=6,I_TLcount=7;
	/**
	 * Slot 0 holds the texture id (-1 for none) and slots I_pLeft to I_framesPerLine hold the
	 * scaled pixel region and frame grid.
	 */
	private int   mTexLocation[] = new int[MAX_NUM*I_TLcount];   
	private float mAuxTexVals[] = new float[MAX_NUM*F_texVNUM]; //UV U/V coords offset,/SIZE

	GmBufferHolder mBh=null;
	
	//FPS animation params
	//forward play params
	
	private static final int   I_pLeft=1,I_pTop=2,I_pWidth=3,I_pHeight=4,I_totalFrames=5,I_framesPerLine=6;
	
	/**
	 * Active records use five ints (start, end, mode, remaining cycles, direction). Queue records
	 * reuse offset 4, which equals fpi_dir, as the link to the next queued record. fpf_ft
	 * accumulates fractional frames.
	 */
	private static final int fpi_startFrame=0,fpi_endFrame=1,fpi_playMode=2,fpi_playCount=3,fpi_dir=4,fpi_CNTQ=5,fpi_nextInQueue=fpi_CNTQ-1,fpi_CNT=fpi_CNTQ,
		fpf_fps=0,fpf_ft=1,fpf_CNT=2; 
	
	/**
	 * Currently playing animation per sprite, at id*fpi_CNT.
	 */
	private int    mFpiParams[] =new int[MAX_NUM*fpi_CNT];
	private float  mFpfParams[] =new float[MAX_NUM*fpf_CNT];
	//fps queue
	private int    mFpiQueueParams[] =new int[MAX_NUM];
	/**
	 * Pool of MAX_NUM queue records shared by all sprites and chained per sprite through
	 * fpi_nextInQueue; a record is free when its start frame is -1.
	 */
	private int    mFpiQueue[] =new int[MAX_NUM*fpi_CNTQ];
	/**
	 * fps and accumulator of each pooled queue record, indexed by the same record number as
	 * mFpiQueue.
	 */
	private float  mFpfQueue[] =new float[MAX_NUM*fpf_CNT];
	
	//temp data (avoids memory allocations when drawing)
	private float mUvCoords[] = new float[]{0,0,1,0,0,1,1,1};
	private Rect mSrcBmpRect = new Rect();
	private RectF mDstBmpRect = new RectF();
	private Matrix mAgMatrix = new Matrix();
	
	public int getSpritesNum(){return mCnt;}
	
    /**
     * Builds the GL quad only; for other engines mBh stays null, so create enters here again each
     * time and the switch does nothing.
     */
    public void createBuffers()
    {
    	int vertexCount; 
    	
    	switch (Gm.DRAW_ENGINE) {
    	case Gm.DRAWENGINE_GL:
	    	vertexCount=4;
	    	mBh=new GmBufferHolder();
	    	mBh.init(4,4,6,0,true);

	    	// The quad spans (0,0) to (1,1), and the same array serves as UVs, so the position and
	    	// texture matrices alone place the sprite and choose its frame.
	    	float F0=0,F1=1;
	    	float squareVertices[] = new float[]{ 
	    			F0,F0,
	    			F1,F0,
	    			F0,F1,
	    			F1,F1
	    	};
	    	mBh.fillVertexData(squareVertices, 0, vertexCount,0);
	    	mBh.fillUvData(squareVertices, 0, vertexCount,0);
	    	break;
    	}
    }
    
	/**
	 * Every slot starts dead with no parent, every sprite queue starts empty, and every pool
	 * record is marked free by a start frame of -1.
	 */
	SpriteFct(){		
    	for(int i=0;i<MAX_NUM;i++){
    		mAlive[i]=false;
    		mParent[i]=-1;
    	}    	
    	for(int i=0;i<MAX_NUM;i++){
    		mFpiQueueParams[i]=-1;
    		mFpiQueue[i*fpi_CNTQ+0]=-1;
    	}   
	}
	
    public int create(){
    	if(mBh==null)
    		this.createBuffers();
    	
    	// Takes the first free slot. If all MAX_NUM slots are alive, -1 is returned.
    	int i;
    	for(i=0;i<MAX_NUM;i++)
    		if(!mAlive[i])
    			break;
    	if(i==MAX_NUM)
    		return -1;
    	
    	// Slot 5 taken while mDeadIdx is 3 raises it to 6; refilling a lower hole leaves it
    	// unchanged.
    	if(i+1>mDeadIdx)
    		mDeadIdx=i+1;
    	
    	mCnt++;
    	int id=i;
    	
    	mAlive[id]=true;
    	posX[id]=0;
        posY[id]=0;
        sizeX[id]=0;
        sizeY[id]=0;
        pivotX[id]=0;
        pivotY[id]=0;
        scaleX[id]=1;
        scaleY[id]=1;
        rotZ[id]=0;
        colorR[id]=1;
        colorG[id]=1;
        colorB[id]=1;
        colorA[id]=1;   			
        mClipRect[id*4+0]=-1;//clipRect is not used by default
        visible[id]=true;
        rotPriority[id]=false;
        drawMode[id]=Gmf.DM_FULL;
        filterMode[id]=Gmf.FLT_POINT;
        
        userData[id]=0;
        mParent[id]=-1;
    	
    	//no texture yet
        mTexLocation[id*I_TLcount+0]=-1; 
    	
		// Each new sprite gets fresh dynamic-value handles, which kill releases.
		for(int j=0;j<Gmf.DV_CNT;j++)
			mDynVals[id*4+j]=Gm.dynVal.create();
    	
		// sizeX and sizeY are 0 at this point, so the matrix built here is rebuilt once setTexture
		// sets a size.
		this.recalcMatrix(id);
    	return id;
    }

    /**
     * Loads the image, then makes a one-frame sprite covering the whole texture; returns -1 if
     * loading or sprite creation fails.
     */
    public int createFromImgFile(String textureFileName, int storage, boolean unPremultAlpha, float resizeMult) {
    	int[] texSz=new int[2];
    	int texId,sprId;
    	
    	texId=Gm.texManager.loadTexture(textureFileName, false, storage, resizeMult, texSz);
    	if(texId==-1)
			return -1;
		// Created through Gm.sprite, not through this instance.
		sprId = Gm.sprite.create();
		if(sprId==-1)
			return -1;
		
		// totalFrames 1 and framesPerLine 1 make the whole texSz region a single frame, and
		// setTexture takes its own reference.
		Gm.sprite.setTexture(sprId, texId, 0, 0, texSz[0],texSz[1], 1, 1, 1.0f);
		Gm.texManager.releaseTexture(texId); //now sprite owns it
		
		return sprId;
    }
    
    /**
     * Copies placement, color, clip, modes, parent, frame and texture data into a new slot.
     * rotPriority, dynamic values and animation state keep the values create gave them. An id of
     * -1 returns -1.
     */
    public int clone(int id){
    	int newId = -1;
    	
    	if (id!=-1) {
	    	newId = this.create();
	    	
			posX[newId] = posX[id];
			posY[newId] = posY[id];
			sizeX[newId] = sizeX[id];
			sizeY[newId] = sizeY[id];
			pivotX[newId] = pivotX[id];
			pivotY[newId] = pivotY[id];
			scaleX[newId] = scaleX[id];
			scaleY[newId] = scaleY[id];
			rotZ[newId] = rotZ[id];
			colorR[newId] = colorR[id];
			colorG[newId] = colorG[id];
			colorB[newId] = colorB[id];
			colorA[newId] = colorA[id];
			int i;
			for (i=0;i<4;i++)
				mClipRect[newId*4+i] = mClipRect[id*4+i];
			visible[newId] = visible[id];

			drawMode[newId] = drawMode[id];
			blendMode[newId] = blendMode[id];
			filterMode[newId] = filterMode[id];

			userData[newId] = userData[id];

			mParent[newId] = mParent[id];
			
			mFrameIndex[newId]=mFrameIndex[id];
			for (i=0;i<I_TLcount;i++)
				mTexLocation[newId*I_TLcount+i] = mTexLocation[id*I_TLcount+i];
			// The copied texture id gets its own reference, which the clone's kill later releases.
			Gm.texManager.addRef(mTexLocation[newId*I_TLcount+0]);
			
			for (i=0;i<F_texVNUM;i++)
				mAuxTexVals[newId*F_texVNUM+i] = mAuxTexVals[id*F_texVNUM+i];
			
			// Both caches are rebuilt because the copied fields were written directly.
			this.recalcMatrix(newId);
			this.recalcUV(newId);			
    	}
		return newId;
    }
    
    /**
     * A 33-pixel-wide sprite gets pivot 16.5; centerPivotInt below rounds it to 17.
     */
    public void centerPivot(int id){
		pivotX[id]=sizeX[id]/2.0f;
		pivotY[id]=sizeY[id]/2.0f;
	}
	//center with int values (use for pixel art; looks better in most cases)
	public void centerPivotInt(int id){
		pivotX[id]=Math.round(sizeX[id]/2.0f);
		pivotY[id]=Math.round(sizeY[id]/2.0f);
	}
    
    /**
     * Negative ids and dead slots are ignored. The field arrays keep their values until create
     * overwrites them.
     */
    public void kill(int id){
    	if(id>=0&&mAlive[id]){
    		mAlive[id]=false;
    		
    		if(mDeadIdx==id+1)
    			mDeadIdx--;
    		mCnt--;
			// Stopping before clearing the queue keeps fpUpdate from popping queued records into a
			// dead slot.
			mFpiParams[id*fpi_CNT+fpi_playMode]=Gmf.FP_NONE; //stop current playing (if any)
			// Returns the sprite's queued records to the shared pool.
			fpClearQueue(id);

			
			for(int j=0;j<Gmf.DV_CNT;j++)
				Gm.dynVal.kill(mDynVals[id*4+j]);
			
			// Drops the sprite's texture reference; the id is -1 when no texture was ever set.
			Gm.texManager.releaseTexture(mTexLocation[id*I_TLcount+0]);
    	}
    }     
    
    public int getFramesCount(int id){ return mTexLocation[id*I_TLcount+I_totalFrames]; }
    
    /**
     * This is one frame's size from setTexture, before scale.
     */
    public float getWidth(int id) {return sizeX[id]; } //scale is not applied
    public float getHeight(int id) {return sizeY[id]; }
    

    public void setFrameIndex(int id, int frIndex)
	{
    	// Wraps into the frame count, so index 10 with 8 frames becomes 2, then refreshes the
    	// frame UVs.
    	mFrameIndex[id]=frIndex%mTexLocation[id*I_TLcount+I_totalFrames];
    	this.recalcUV(id);
	}
	
	public int getFrameIndex(int id)
	{ return mFrameIndex[id]; }

	/**
	 * Takes effect at the next recalcMatrix; the parent's position is read from Gm.sprite.
	 */
	public void setParentSprite(int id,int parentId)
	{ mParent[id]=parentId;}
	    
    public void setTexture(int id, int texId, int pLeft, int pTop, int pWidth, int pHeight, int totalFrames, int framesPerLine){
    	this.setTexture(id, texId, pLeft, pTop, pWidth, pHeight, totalFrames, framesPerLine,1.0f);
    }
    
	/**
	 * Width or height of 0 or less selects the whole texture. Values are scaled by resizeMult and
	 * truncated. The frame index resets to 0, UV steps and frame size are derived, and the texture
	 * reference moves to the new id.
	 */
	public void setTexture(int id, int texId,
			int pLeft, int pTop, int pWidth, int pHeight,
			int totalFrames, int framesPerLine,float resizeMult){
		if(pWidth<=0)
			pWidth=Gm.texManager.getTexWidth(texId);
		if(pHeight<=0)
			pHeight=Gm.texManager.getTexHeight(texId);
		
		pLeft = (int)(pLeft*resizeMult);
		pTop = (int)(pTop*resizeMult);
		pWidth = (int)(pWidth*resizeMult);
		pHeight = (int)(pHeight*resizeMult);		
		
		mFrameIndex[id]=0;
		
		int oldTexId=mTexLocation[id*I_TLcount+0];
		
		//** assign params					
		mTexLocation[id*I_TLcount+0]=texId;			
		mTexLocation[id*I_TLcount+I_pLeft]=pLeft;
		mTexLocation[id*I_TLcount+I_pTop]=pTop;
		mTexLocation[id*I_TLcount+I_pWidth]=pWidth;
		mTexLocation[id*I_TLcount+I_pHeight]=pHeight;
		mTexLocation[id*I_TLcount+I_totalFrames]=totalFrames;
		mTexLocation[id*I_TLcount+I_framesPerLine]=framesPerLine;

		// Rows needed for the frame count rounded up: 6 frames at 4 per line gives (5/4)+1 = 2.
		int rowsCnt=((mTexLocation[id*I_TLcount+I_totalFrames]-1)/mTexLocation[id*I_TLcount+I_framesPerLine])+1;
		
		// Region size as a fraction of the texture, e.g. a 256x64 region of a 256x128 texture
		// gives 1 and 0.5.
		float locW=((float)pWidth)/Gm.texManager.getTexWidth(texId);
		float locH=((float)pHeight)/Gm.texManager.getTexHeight(texId);
		
		// One frame's UV size: 1/4 = 0.25 wide and 0.5/2 = 0.25 high in the example.
		mAuxTexVals[id*F_texVNUM+F_texDu]=locW/mTexLocation[id*I_TLcount+I_framesPerLine];
		mAuxTexVals[id*F_texVNUM+F_texDv]=locH/rowsCnt;
		mAuxTexVals[id*F_texVNUM+F_texLeft]=(float)(pLeft)/Gm.texManager.getTexWidth(texId);
		mAuxTexVals[id*F_texVNUM+F_texTop]=(float)(pTop)/Gm.texManager.getTexHeight(texId);
		recalcUV(id);
		// Frame pixel size, 256/4 = 64 by 64/2 = 32 in the example; this is the sprite's unscaled
		// size.
		sizeX[id]=(float)pWidth/framesPerLine;
		sizeY[id]=(float)pHeight/rowsCnt;
		
		mAuxTexVals[id*F_texVNUM+F_texFrameW]=sizeX[id];
		mAuxTexVals[id*F_texVNUM+F_texFrameH]=sizeY[id];
		
		// Adding before releasing keeps the count from reaching zero when texId equals the old id.
		Gm.texManager.addRef(texId);
		Gm.texManager.releaseTexture(oldTexId);

		// Needed because the sprite's size changed.
		recalcMatrix(id);
	}
	
	/**
	 * Negative ids return -1 without touching the arrays.
	 */
	public int getTexture(int id)
	{ return id<0? -1 : mTexLocation[id*I_TLcount+0]; }	
	
	/**
	 * Re-cuts the current texture with the same frame grid; does nothing when no texture is set,
	 * and the frame index goes back to 0.
	 */
	public void resetTexture(int id, int pLeft, int pTop, int pWidth, int pHeight)
	{		
		if (mTexLocation[id*I_TLcount+0]!=-1) {
			setTexture(id, mTexLocation[id*I_TLcount+0],
							pLeft,pTop,pWidth,pHeight, 
							mTexLocation[id*I_TLcount+I_totalFrames],
						   mTexLocation[id*I_TLcount+I_framesPerLine],1.0f);
			// setTexture adds the new reference before releasing the old one, so the sprite
			// keeps holding exactly one.
		}
	} 
	
	/**
	 * Enables clipping until x is set to -1 again. GL uses it as a scissor box, and the Canvas
	 * path as an offset and limit on the source rectangle.
	 */
	public void setClipRect(int id,int x,int y,int w,int h){ 
		mClipRect[id*4+0]=x;mClipRect[id*4+1]=y;
		mClipRect[id*4+2]=w;mClipRect[id*4+3]=h;
	}

	/**
	 * Reads ARGB bytes: 0x80FF0000 gives alpha 128/255 ≈ 0.502, red 1, green 0 and blue 0. The &
	 * 0xFF removes sign extension from the top byte.
	 */
	public void setColorInt32(int id,int col32) {    	
    	int cA = (col32 >> 24) & 0xFF;
        int cR = (col32 >> 16) & 0xFF;
        int cG = (col32 >> 8) & 0xFF;
        int cB = (col32) & 0xFF;    	
		colorA[id]=cA/255.0f;
    	colorR[id]=cR/255.0f;
    	colorG[id]=cG/255.0f;
    	colorB[id]=cB/255.0f;    	
	}
    
    /**
     * Starts a transition of one property slot toward v1..v4. Position and scale use v1 and v2,
     * rotation uses v1, and color uses all four as R, G, B, A.
     */
    public void setDynVal(int id,int valId,float transTime,int rule,float v1,float v2,float v3,float v4,boolean useCurrentAsInitial){
    	int dvid=mDynVals[id*4+valId];
    	Gm.dynVal.setRule(dvid,rule);
    	
    	// Sets the start value at time 0 from the current field, so the transition begins where
    	// the sprite is now.
    	if(useCurrentAsInitial)
    		switch(valId){
    		case Gmf.DV_POS:
    			Gm.dynVal.set(dvid, 0, posX[id],posY[id],0,0);
    			break;
    		case Gmf.DV_SCALE:
    			Gm.dynVal.set(dvid, 0, scaleX[id],scaleY[id],0,0);
    			break;
    		case Gmf.DV_ROT:
    			Gm.dynVal.set(dvid, 0, rotZ[id],0,0,0);
    			break;    			
    		case Gmf.DV_COLOR:
    			Gm.dynVal.set(dvid, 0, colorR[id],colorG[id],colorB[id],colorA[id]);
    			break;    			
    		}
    	
		Gm.dynVal.set(dvid, transTime, v1, v2, v3, v4);
		
		// A zero-length transition is applied at once by a process call with dt 0, which also
		// leaves frame animation unchanged.
		if(transTime==0){
			process(id, 0, false);
		}
    }
    public boolean isDynValActive(int id,int valId){
    	int dvid=mDynVals[id*4+valId];
    	
    	return Gm.dynVal.isActive(dvid); 
    }
    
    /**
     * Rebuilds the cached GL position matrix from the fields and the parent's position; the Canvas
     * engine and draw-texture sprites skip it because they compute placement at draw time.
     */
    public void recalcMatrix(int id){
		switch (Gm.DRAW_ENGINE) {
		case Gm.DRAWENGINE_GL:
	    	if(drawMode[id]==Gmf.DM_SIMPLE&&Gm.DRAWTEX_SUPPORT)
	    		;
	    	else {
		    	float px=posX[id];
		    	float py=posY[id];
		    	int parId=mParent[id];
		    	if(parId!=-1){ //or >=0
		    		px+=Gm.sprite.posX[parId];
		    		py+=Gm.sprite.posY[parId];
		    	}
		        		    	
		    	// Pivot is divided by size because the quad is one unit wide: pivot 32 on a
		    	// 64-pixel sprite shifts the quad by -0.5 before it is scaled to 64.
		    	if(rotPriority[id])
		    		GmMath.matrixSetPtRotateScaleTranslate2D(mMatrixPos, id*16, -pivotX[id]/sizeX[id], -pivotY[id]/sizeY[id], scaleX[id], scaleY[id], sizeX[id], sizeY[id], rotZ[id], px, py); //XY rescaled
		    	else
		    		GmMath.matrixSetPtScaleRotateTranslate2D(mMatrixPos, id*16, -pivotX[id]/sizeX[id], -pivotY[id]/sizeY[id], scaleX[id]*sizeX[id], scaleY[id]*sizeY[id], rotZ[id], px, py);
	    	}
	    	break;
		}
    }
    
    public void recalcUV(int id){
    	switch (Gm.DRAW_ENGINE) {
		case Gm.DRAWENGINE_GL:
			this.recalcUVGl(id);
			break;
		case Gm.DRAWENGINE_AG:
			this.recalcUVAg(id);
			break;
		}
    }
    
    public void process(int id,float dt){ process(id,dt,false); }
    /**
     * forceRecalcMatrix rebuilds the matrix even when no dynamic value moved, for example after
     * direct writes to posX.
     */
    public void process(int id,float dt,boolean forceRecalcMatrix) {
    	
    	int recalcFlags=0;
    	
    	for(int i=0,dvid;i<Gmf.DV_CNT;i++){
    		dvid=mDynVals[id*4+i];
    		if(Gm.dynVal.isActive(dvid)){
    			// Values are read back from Gm.dynVal.V with four floats per handle.
    			Gm.dynVal.update(dvid, dt);
    			
    			switch(i){
    			case Gmf.DV_POS:
    				posX[id]=Gm.dynVal.V[dvid*4];
    				posY[id]=Gm.dynVal.V[dvid*4+1];
    				recalcFlags|=1;
    				break;
    			case Gmf.DV_SCALE:
    				scaleX[id]=Gm.dynVal.V[dvid*4];
    				scaleY[id]=Gm.dynVal.V[dvid*4+1];
    				recalcFlags|=1;
    				break;
    			case Gmf.DV_ROT:
    				rotZ[id]=Gm.dynVal.V[dvid*4];
    				recalcFlags|=1;
    				break;
    			// Color sets no flag because it is applied at draw time and is not part of the
    			// matrix.
    			case Gmf.DV_COLOR:
    				colorR[id]=Gm.dynVal.V[dvid*4+0];
    				colorG[id]=Gm.dynVal.V[dvid*4+1];
    				colorB[id]=Gm.dynVal.V[dvid*4+2];
    				colorA[id]=Gm.dynVal.V[dvid*4+3];
    				break;
    			}
    		}
    	}
    	
    	if((recalcFlags&1)!=0||forceRecalcMatrix)    		
    		this.recalcMatrix(id);
    	   	
    	// Frame animation advances after transforms, on the same dt.
    	fpUpdate(id,dt);
    }

	/**
	 * The Canvas path always draws to Gm.canvas; drawToCanvas takes a caller's canvas.
	 */
	public void draw(int id){
		switch (Gm.DRAW_ENGINE) {
		case Gm.DRAWENGINE_GL:
			drawGl(id);
			break;
		case Gm.DRAWENGINE_AG:			
			drawAg(id, Gm.canvas);
			break;
		}
    }
    
    //fps push (add animation to the end of the queue if 
    //sprite is currently in animation state)
    public void fpPush(int id,int fpMode,int repCount,float fps,int startFrame,int endFrame){
    	if(mFpiQueueParams[id]==-1&&mFpiParams[id*fpi_CNT+fpi_playMode]==Gmf.FP_NONE) //NONE/stop
    		fpStart(id, fpMode, repCount, fps, startFrame, endFrame);
    	else{
    		int q=fpGetFreeQueueIndex(id);
    		
    		if(q!=-1){
    		    int qi=mFpiQueueParams[id];
    			if(qi!=-1){
    				
    				// Walks the chain to its last record, whose link is -1.
    				while (mFpiQueue[qi*fpi_CNTQ+fpi_nextInQueue]!=-1)
    					qi=mFpiQueue[qi*fpi_CNTQ+fpi_nextInQueue]; //traverse
    				mFpiQueue[qi*fpi_CNTQ+fpi_nextInQueue]=q;
    			}
    			else
    				mFpiQueueParams[id]=q;    			
    			
	    		mFpiQueue[q*fpi_CNTQ+fpi_startFrame]=startFrame;
	    		mFpiQueue[q*fpi_CNTQ+fpi_endFrame]=endFrame;
	    		mFpiQueue[q*fpi_CNTQ+fpi_playMode]=fpMode;
	    		mFpiQueue[q*fpi_CNTQ+fpi_playCount]=repCount;
	    		mFpfQueue[q*fpf_CNT+fpf_fps]=fps;
	    		// Stored for completeness; fpStart resets the accumulator when the record is
	    		// popped.
	    		mFpfQueue[q*fpf_CNT+fpf_ft]=0;
	    		
	    		mFpiQueue[q*fpi_CNTQ+fpi_nextInQueue]=-1; //end of the sequence
    		}
    	}
    }
    
    /**
     * Frees each record by setting its start frame to -1. Links are left in place, so the walk can
     * still follow them.
     */
    public void fpClearQueue(int id){
		int qi=mFpiQueueParams[id];
		//clear queue
		while (qi!=-1){
			mFpiQueue[qi*fpi_CNTQ+fpi_startFrame]=-1; //mark as no-used
			qi=mFpiQueue[qi*fpi_CNTQ+fpi_nextInQueue]; //traverse
		}
		mFpiQueueParams[id]=-1;
    }
    
    /**
     * Starts the head record, moves the head to its successor, then frees the record.
     */
    private void fpPopNextFromQueue(int id){
    	int q=mFpiQueueParams[id];
    	
    	if(q!=-1&&mFpiQueue[q*fpi_CNTQ+fpi_startFrame]!=-1){
    		//pop next queued anim sequence
			fpStart(id, mFpiQueue[q*fpi_CNTQ+fpi_playMode], mFpiQueue[q*fpi_CNTQ+fpi_playCount], mFpfQueue[q*fpf_CNT+fpf_fps],
					mFpiQueue[q*fpi_CNTQ+fpi_startFrame], mFpiQueue[q*fpi_CNTQ+fpi_endFrame]);
			mFpiQueueParams[id]=mFpiQueue[q*fpi_CNTQ+fpi_nextInQueue];
			
    		mFpiQueue[q*fpi_CNTQ+fpi_startFrame]=-1; //mark as no-used
    	}
    }
    
    /**
     * Linear scan of the shared pool; returns the first record whose start frame is -1, or -1.
     */
    private int fpGetFreeQueueIndex(int id){    	
    	for(int i=0,q;i<MAX_NUM;i++){
    		q=i;
    		if(mFpiQueue[q*fpi_CNTQ+fpi_startFrame]==-1)
    			return q;
    	}    	
    	
    	return -1; //no free element
    }
    
    /**
     * A sprite with 0 frames or mode FP_NONE is stopped instead. endFrame -1 means the last frame,
     * so with 8 frames start 2 and end -1 play frames 2 to 7.
     */
    public void fpStart(int id,int fpMode,int repCount,float fps,int startFrame,int endFrame){    	
		if(mTexLocation[id*I_TLcount+I_totalFrames]==0||fpMode==Gmf.FP_NONE)	{     // can be used for partial/ custom sprite material
			mFpiParams[id*fpi_CNT+fpi_playMode]=Gmf.FP_NONE;
			return;
		}
    	
		int lastFrame=endFrame==-1?mTexLocation[id*I_TLcount+I_totalFrames]-1:endFrame;

		mFpiParams[id*fpi_CNT+fpi_playMode]=fpMode;
		mFpiParams[id*fpi_CNT+fpi_startFrame]=startFrame;
		mFpiParams[id*fpi_CNT+fpi_endFrame]=lastFrame;
		
    	mFpfParams[id*fpf_CNT+fpf_fps]=fps;
    	mFpfParams[id*fpf_CNT+fpf_ft]=0;

    	//assign initial frame and animation direction
		if(mFpiParams[id*fpi_CNT+fpi_playMode]==Gmf.FP_FORWARD||mFpiParams[id*fpi_CNT+fpi_playMode]==Gmf.FP_FORWARD_RETURN||mFpiParams[id*fpi_CNT+fpi_playMode]==Gmf.FP_WIGWAG){
			mFrameIndex[id]=mFpiParams[id*fpi_CNT+fpi_startFrame];
			mFpiParams[id*fpi_CNT+fpi_dir]=1; //forward
		}
		else{
			mFrameIndex[id]=mFpiParams[id*fpi_CNT+fpi_endFrame];
			mFpiParams[id*fpi_CNT+fpi_dir]=-1; //backward
		}
		
		//assign repetition count (cycles count for all modes)
		mFpiParams[id*fpi_CNT+fpi_playCount]=repCount;
		

		// The UVs are refreshed at once, so the first frame shows before fpUpdate runs.
		recalcUV(id);
	}
		
	//stop sprite animation
	public void fpStop(int id)
	{ mFpiParams[id*fpi_CNT+fpi_playMode]=Gmf.FP_NONE; }

	//returns true if animation is stopped
	public boolean fpIsStopped(int id)
	{ return mFpiParams[id*fpi_CNT+fpi_playMode]==Gmf.FP_NONE; }
	
	/**
	 * Accumulates fps*dt and advances whole frames, then maps the offset back into the range by
	 * play mode. Each completed cycle lowers the repeat count, and a count of 0 never stops.
	 */
	private void fpUpdate(int id, float dt) {			 
		int frcnt=mFpiParams[id*fpi_CNT+fpi_endFrame]-mFpiParams[id*fpi_CNT+fpi_startFrame]+1;
		
		// Ranges of one frame or less never animate.
		if(mFpiParams[id*fpi_CNT+fpi_playMode]==Gmf.FP_NONE || frcnt<=1) return;
		
		// update counters - add delta time to the FPS*ct counter
		mFpfParams[id*fpf_CNT+fpf_ft]+=(mFpfParams[id*fpf_CNT+fpf_fps])*dt;
		
		if(mFpfParams[id*fpf_CNT+fpf_ft]>=1){  //change frame
	
			// update frame and add frame pass/difference if more than 1 frame passed
			int frPassed=(int)(mFpfParams[id*fpf_CNT+fpf_ft]);			
			mFrameIndex[id]+=mFpiParams[id*fpi_CNT+fpi_dir]*frPassed; //go to next/prev frame
			mFpfParams[id*fpf_CNT+fpf_ft]-=frPassed;
			
			boolean cyclePassed=false;
			
	        // update current direction, apply offsets on limits 
			int fri=mFrameIndex[id]-mFpiParams[id*fpi_CNT+fpi_startFrame];
			int pm=mFpiParams[id*fpi_CNT+fpi_playMode];
			
			//fix frame index (by mode)
			switch(pm){
			case Gmf.FP_FORWARD:
			case Gmf.FP_FORWARD_RETURN:
				// Past the end, the last repetition holds the final frame, or start for
				// forward-return; otherwise the offset wraps, e.g. 5 in a 4-frame range becomes 1.
				if(fri>=frcnt){
					if(mFpiParams[id*fpi_CNT+fpi_playCount]==1){
						fri=frcnt-1;
						if(pm==Gmf.FP_FORWARD_RETURN)
							fri=0;
					}
					else
						fri= fri%frcnt; //speedup
					cyclePassed=true;
				}
				break;
				
			case Gmf.FP_BACKWARD:  
					
				// Below the start, the last repetition holds the start frame; otherwise -1 in a
				// 4-frame range becomes 3.
				if(fri<0){
					if(mFpiParams[id*fpi_CNT+fpi_playCount]==1)
						fri=0;
					else
						fri=(fri+frcnt) % frcnt;  //speedup
					cyclePassed=true;
				}				
				break;
			
			// Bounces between the ends: a 4-frame range plays offsets 0,1,2,3,2,1,0,1, and a cycle
			// is counted only at the bounce off the bottom.
			case Gmf.FP_WIGWAG:
				if(fri<0&&mFpiParams[id*fpi_CNT+fpi_dir]<0){ 
				    fri=1;
				    mFpiParams[id*fpi_CNT+fpi_dir]=1; //reverse
				    cyclePassed=true; 
				}
				if(fri>=frcnt&&mFpiParams[id*fpi_CNT+fpi_dir]>0){
				    fri=frcnt-2; 
				    mFpiParams[id*fpi_CNT+fpi_dir]=-1;
				}
				break;
			}
			
			mFrameIndex[id]=mFpiParams[id*fpi_CNT+fpi_startFrame]+fri;	    	
	    	recalcUV(id); //recalc UV (frame index changed)
	    			
			// A repeat count of 0 means endless, so it is never decremented or stopped here.
			if(cyclePassed&&mFpiParams[id*fpi_CNT+fpi_playCount]!=0){
				mFpiParams[id*fpi_CNT+fpi_playCount]--;
				if(mFpiParams[id*fpi_CNT+fpi_playCount]==0){
					fpStop(id);
					if(mFpiQueueParams[id]!=-1)
						fpPopNextFromQueue(id); //pop next queued anim sequence;
				}
			}
		}   
	}		
	
	//calculate if event position is in area, rotation is ignored (use radius method instead)
	public boolean utIsInArea(int id,float x,float y){
		float px=posX[id];
    	float py=posY[id];
    	int parId=mParent[id];
    	if(parId!=-1){ //or >=0
    		px+=Gm.sprite.posX[parId];
    		py+=Gm.sprite.posY[parId];
    	}
		return 	
			(px - pivotX[id]*scaleX[id] <= x) &&
			((sizeX[id]-pivotX[id])*scaleX[id]+px > x) &&
			(py - pivotY[id]*scaleY[id] <= y) &&
			(sizeY[id]*scaleY[id]+py-pivotY[id]*scaleY[id] > y);		
	}
		
		//returns first obj picked (for the purpose of use in Brain check/click operations)
	public int utGetFirstPickedSprite(float px,float py,int spArray[],int first,int last){
		int count=0;
		for(count=first;count<=last;count++)
			if(utIsInArea(spArray[count],px,py))
				return count;
		return -1;
	}
	
	//returns closest obj picked within radius (for the purpose of use in Brain check/click operations)
	public int utGetClosestPickedSpriteRadial(float px,float py, int spArray[],int first,int last,float radius){
		int count=0,idx=-1,i;
		float minR2=radius*radius;		
		for(count=first;count<=last;count++){
			i=spArray[count];
			float dx=posX[i]-px;
			float dy=posY[i]-py;
			if(dx*dx+dy*dy<minR2){
				idx=count;
				minR2=dx*dx+dy*dy;
			}
		}
		
		return idx;
	}
	
	
	public void utMarkSpritesPicked(int spArray[],boolean val,int first,int last){
		for(int count=first;count<=last;count++)
			picked[spArray[count]]=val;
	}

	//checks if sprite is on screen
	//NOTE!!! warning - pivotX are taken in count!
	public boolean utIsOnScreen(int id){

		//calculate sprite bounds & check them against the screen

		boolean outScr=false;
		float px,py,sx,sy;

		px=(posX[id]-pivotX[id]*scaleX[id])*Gm.renderer.gtScaleX+Gm.renderer.gtPosX; 
		sx=sizeX[id]*scaleX[id]*Gm.renderer.gtScaleX;

		py=(posY[id]-pivotY[id]*scaleY[id])*Gm.renderer.gtScaleY+Gm.renderer.gtPosY;
		sy=sizeY[id]*scaleY[id]*Gm.renderer.gtScaleY;
		float rx1=px,rx2=px+sx,ry1=py,ry2=py+sy;

		//swap coords
		float r;
		if(rx1>rx2){
			r=rx1;
			rx1=rx2;
			rx2=r;
		}
		if(ry1>ry2){
			r=ry1;
			ry1=ry2;
			ry2=r;
		}

		if(rx2<0||rx1>Gm.RES_X||ry2<0||ry1>Gm.RES_Y)
			outScr=true;
		return !outScr;
	}

/**
 * Clones the tile into a grid that always has one extra column and row: width 100 with 32-pixel
 * tiles gives 4 columns reaching 128. The returned clone ids belong to the caller.
 */
public int[] utTileToRect(int tileId,int left,int top,int width,int height,boolean doCrop){
	int tileW=(int) sizeX[tileId];
	int tileH=(int) sizeY[tileId];
	
	int numX=width/tileW+1;
	int numY=height/tileH+1;
	
	int ret[]=new int[numX*numY];
	int si=0,sx=0,sy=0;
	
	for(int i=0;i<numY;i++)
		for(int j=0;j<numX;j++){
			ret[si]=this.clone(tileId);
			posX[ret[si]]=tileW*j+left;
			posY[ret[si]]=tileH*i+top;
			
			if(doCrop){
				// Overshoot past the right edge: the tile at left+96 gives 96+32-100 = 28, so its
				// clip width becomes 4.
				sx=(int)posX[ret[si]]+tileW-width-left;
				sy=(int)posY[ret[si]]+tileH-height-top;
				
				if(sx>0||sy>0){
					mClipRect[ret[si]*4+0]=mClipRect[ret[si]*4+1]=0;
					mClipRect[ret[si]*4+2]=sx>0?tileW-sx:tileW;
					mClipRect[ret[si]*4+3]=sy>0?tileH-sy:tileH;
				}
				else 
					mClipRect[ret[si]*4]=-1;
			}
			
			si++;
		}
	
	return ret; //return an array of created sprites
}
	
	
//GL
public void recalcUVGl(int id) {	
	if(drawMode[id]==Gmf.DM_SIMPLE&&Gm.DRAWTEX_SUPPORT)
		;
	else	{
		float fdu=mFrameIndex[id]%mTexLocation[id*I_TLcount+I_framesPerLine];
		float fdv=mFrameIndex[id]/mTexLocation[id*I_TLcount+I_framesPerLine];
		
		mUvCoords[0]=mAuxTexVals[id*F_texVNUM+F_texLeft]+mAuxTexVals[id*F_texVNUM+F_texDu]*fdu;
		mUvCoords[1]=mAuxTexVals[id*F_texVNUM+F_texTop]+mAuxTexVals[id*F_texVNUM+F_texDv]*fdv;
		
		mUvCoords[6]=mUvCoords[0]+mAuxTexVals[id*F_texVNUM+F_texDu];
		mUvCoords[7]=mUvCoords[1]+mAuxTexVals[id*F_texVNUM+F_texDv];
		
		// construct texture matrix: translate(u,v) * scale(du,dv)
		
		GmMath.matrixIdentity(mMatrixTex,id*16);
		mMatrixTex[id*16+12]=mUvCoords[0];
		mMatrixTex[id*16+13]=mUvCoords[1];
		mMatrixTex[id*16+0]=mAuxTexVals[id*F_texVNUM+F_texDu];
		mMatrixTex[id*16+5]=mAuxTexVals[id*F_texVNUM+F_texDv];
	}
}
	
	/**
	 * Binds the texture and sets color and blend state for the sprite. It then either uses the
	 * draw-texture path or loads the cached texture and position matrices and draws the quad,
	 * optionally inside a scissor box.
	 */
	public void drawGl(int id) {
		if(this.visible[id]){
					
			Gm.gl.glEnable(GL10.GL_TEXTURE_2D);
			Gm.texManager.setTexture(mTexLocation[id*I_TLcount+0]);
			
			switch(blendMode[id]){
			case Gmf.BM_ADD:				
				Gm.gl.glColor4f(colorR[id]*colorA[id], colorG[id]*colorA[id], colorB[id]*colorA[id], 1);
				break;
			default:
				Gm.gl.glColor4f(colorR[id], colorG[id], colorB[id], colorA[id]);
			}			
			// Alpha above 0.995 is passed to setBmState as the opaque flag.
			Gm.renderer.setBmState(blendMode[id],colorA[id]>0.995f,filterMode[id]);
			
			if(drawMode[id]==Gmf.DM_SIMPLE&&Gm.DRAWTEX_SUPPORT)
				drawSimple(id);				
			else{
				// and needed transforms
				Gm.gl.glMatrixMode(GL10.GL_TEXTURE);
				// With Gmf.dbgUseTransforms off, identity matrices are loaded and the cached ones
				// are ignored.
				if(Gmf.dbgUseTransforms)
					Gm.gl.glLoadMatrixf(mMatrixTex,id*16);
				else 
					Gm.gl.glLoadIdentity();
				Gm.gl.glMatrixMode(GL10.GL_MODELVIEW);
				
				if(Gmf.dbgUseTransforms)
					Gm.gl.glLoadMatrixf(mMatrixPos,id*16);
				else
					Gm.gl.glLoadIdentity();
										
				if(this.mClipRect[id*4+0]!=-1){
					//warning - 'Y' drawMode is invalid (flipped)
					
					Gm.gl.glEnable(GL10.GL_SCISSOR_TEST); 
					// GL scissor counts from the bottom, so y becomes NATIVERES_Y minus the clip's
					// top, minus sprite height. It uses posX/posY and clip offsets only, with no
					// pivot, scale or parent.
					Gm.gl.glScissor((mClipRect[id*4+0]+(int)posX[id])+Gm.GB_X, 
							(Gm.NATIVERES_Y-(mClipRect[id*4+1]+(int)posY[id])-(int)sizeY[id])-Gm.GB_Y, 
							mClipRect[id*4+2], mClipRect[id*4+3]);
					mBh.draw(0, 0, 2);
					Gm.gl.glDisable(GL10.GL_SCISSOR_TEST);
				}
				else {
					mBh.draw(0, 0, 2);
				}
			}
		}
	}
	
	
	
	/**
	 * Scratch crop rectangle (u, v, width, height in texels) for GL_TEXTURE_CROP_RECT_OES.
	 */
	private int mCropVals[]=new int[4];
	/**
	 * Draws an unrotated sprite with glDrawTexfOES, mirroring through the crop rectangle when
	 * scale is negative. Any exception turns Gm.DRAWTEX_SUPPORT off for all later draws.
	 */
	private void drawSimple(int id) {
		float fdu=mFrameIndex[id]%mTexLocation[id*I_TLcount+I_framesPerLine];
		float fdv=mFrameIndex[id]/mTexLocation[id*I_TLcount+I_framesPerLine];
		float scXf=1.0f,scYf=1.0f,scBx=0,scBy=1.0f;
		// A negative scaleX starts the crop at the frame's right edge with a negative width, and
		// moves the screen x to the sprite's right side, so w stays positive.
		if(scaleX[id]<0){
			scXf=-1.0f; //draw VS X flip
			scBx=1.0f; //draw from right edge
		}
		if(scaleY[id]<0){
			scYf=-1.0f; //draw VS Y flip
			scBy=0;
		}
		//crop rect
		float szx=mAuxTexVals[id*F_texVNUM+F_texFrameW];
		float szy=mAuxTexVals[id*F_texVNUM+F_texFrameH];
		// By default the crop starts at the frame's lower edge with a negative height, so rows are
		// read upward; a negative scaleY starts at the upper edge with a positive height.
		mCropVals[0]=(int)(mTexLocation[id*I_TLcount+I_pLeft]+(fdu+scBx)*szx);
		mCropVals[1]=(int)(mTexLocation[id*I_TLcount+I_pTop]+(fdv+scBy)*szy);
		mCropVals[2]=(int)(szx*scXf);
		mCropVals[3]=(int)(-szy*scYf); //apply per draw operation
		
		switch(blendMode[id]){
		case Gmf.BM_ADD:				
			Gm.gl.glColor4f(colorR[id]*colorA[id], colorG[id]*colorA[id], colorB[id]*colorA[id], 1);
			break;
		default:
			Gm.gl.glColor4f(colorR[id], colorG[id], colorB[id], colorA[id]);
		}
		
		float px=posX[id];
		float py=posY[id];
		int parId=mParent[id];
    	if(parId!=-1){ //or >=0
    		px+=Gm.sprite.posX[parId];
    		py+=Gm.sprite.posY[parId];
    	}
		
		// With scBy 1, y lands on the sprite's lower edge in top-down coordinates, which Gm.RES_Y
		// - y turns into the bottom-left corner glDrawTexfOES takes.
		float x=px-pivotX[id]*scaleX[id]+Gm.GB_X+sizeX[id]*scBx*scaleX[id];
		float y=py-pivotY[id]*scaleY[id]+Gm.GB_Y+sizeY[id]*scBy*scaleY[id];
		float w=sizeX[id]*scaleX[id]*scXf;
		float h=sizeY[id]*scaleY[id]*scYf;
		
		x=x*Gm.renderer.gtScaleX;
		w=w*Gm.renderer.gtScaleX;
		y=y*Gm.renderer.gtScaleY;
		h=h*Gm.renderer.gtScaleY; 

		x=x+Gm.renderer.gtPosX;
		y=y+Gm.renderer.gtPosY; 
		
		try {
			((GL11)Gm.gl).glTexParameteriv(GL11.GL_TEXTURE_2D,GL11Ext.GL_TEXTURE_CROP_RECT_OES, mCropVals, 0); //apply crop rect		

			((GL11Ext)Gm.gl).glDrawTexfOES( x, Gm.RES_Y-y, 0, w, h);
		} catch (Exception e) { //workaround 
			e.printStackTrace();
			Gm.DRAWTEX_SUPPORT=false;
		}
	}		
	
//AGWT
	private void recalcUVAg(int id) {
		
	}	
	/**
	 * Draws with the Canvas path whatever Gm.DRAW_ENGINE is set to.
	 */
	public void drawToCanvas(int id,Canvas canvas){
		drawAg(id, canvas);
	}
	
	//draw to given canvas
	private void drawAg(int id,Canvas canvas) {
		if(this.visible[id]){
			
			// Nothing is drawn when the texture has no bitmap.
			Bitmap bmp=Gm.texManager.getBitmap(mTexLocation[id*I_TLcount+0]);
			if(bmp!=null){
				
				// Additive color becomes a white paint whose alpha is the average of RGB times
				// alpha: R 1, G 0.5, B 0 at alpha 1 gives 127.
				if(blendMode[id]==Gmf.BM_ADD)
					Gm.renderer.getAgPaint().setARGB((int)((colorR[id]+colorG[id]+colorB[id])*colorA[id]*255.0f/3f),255,255,255);
				else
					Gm.renderer.getAgPaint().setARGB((int)(colorA[id]*255.0f), (int)(colorR[id]*255f), (int)(colorG[id]*255f), (int)(colorB[id]*255f) );
				Gm.renderer.setBmState(blendMode[id],colorA[id]>0.995f,filterMode[id]);
				
				// Frame size from integer division of the pixel region, unlike the float sizeX.
				int w=mTexLocation[id*I_TLcount+I_pWidth] / mTexLocation[id*I_TLcount+I_framesPerLine];
				int rowsCnt=((mTexLocation[id*I_TLcount+I_totalFrames]-1)/mTexLocation[id*I_TLcount+I_framesPerLine])+1;				
				int h=mTexLocation[id*I_TLcount+I_pHeight]/rowsCnt;
				
				int fdu=mFrameIndex[id]%mTexLocation[id*I_TLcount+I_framesPerLine];
				int fdv=mFrameIndex[id]/mTexLocation[id*I_TLcount+I_framesPerLine];
				
				mSrcBmpRect.left=mTexLocation[id*I_TLcount+I_pLeft]+fdu*w;
				mSrcBmpRect.top=mTexLocation[id*I_TLcount+I_pTop]+fdv*h;
				mSrcBmpRect.right=mSrcBmpRect.left+w;
				mSrcBmpRect.bottom=mSrcBmpRect.top+h;
				// The clip offsets the source rectangle and may only shrink it, never grow it past
				// the frame.
				if(this.mClipRect[id*4+0]!=-1){
					mSrcBmpRect.left+=mClipRect[id*4+0];
					mSrcBmpRect.top+=mClipRect[id*4+1];
					mSrcBmpRect.right=Math.min(mSrcBmpRect.right,mSrcBmpRect.left+mClipRect[id*4+2]);
					mSrcBmpRect.bottom=Math.min(mSrcBmpRect.bottom,mSrcBmpRect.top+mClipRect[id*4+3]);
				}
				
				float px=posX[id];
				float py=posY[id];
				int parId=mParent[id];
		    	if(parId!=-1){ //or >=0
		    		px+=Gm.sprite.posX[parId];
		    		py+=Gm.sprite.posY[parId];
		    	}
				
				// Without rotation or mirroring, one scaled rectangle draw is enough.
				if(rotZ[id]==0&&!(scaleX[id]<0)&&!(scaleY[id]<0)){
					mDstBmpRect.left=(px-pivotX[id]*scaleX[id]+Gm.GB_X)*Gm.renderer.gtScaleX+Gm.renderer.gtPosX;
					mDstBmpRect.top=(py-pivotY[id]*scaleY[id]+Gm.GB_Y)*Gm.renderer.gtScaleY+Gm.renderer.gtPosY; //w h same as translated/scaled 
					mDstBmpRect.right=mDstBmpRect.left+sizeX[id]*scaleX[id]*Gm.renderer.gtScaleX;
					mDstBmpRect.bottom=mDstBmpRect.top+sizeY[id]*scaleY[id]*Gm.renderer.gtScaleY;
					// With a clip, the destination size follows the clipped source size times the
					// sprite scale.
					if(this.mClipRect[id*4+0]!=-1){
						mDstBmpRect.right=mDstBmpRect.left+(mSrcBmpRect.right-mSrcBmpRect.left)*scaleX[id];
						mDstBmpRect.bottom=mDstBmpRect.top+(mSrcBmpRect.bottom-mSrcBmpRect.top)*scaleY[id];
					}
					canvas.drawBitmap(bmp, mSrcBmpRect, mDstBmpRect, Gm.renderer.getAgPaint());
				}
				else{
					//A lot of slow down here !!!
					
					canvas.save();
					
					// The transforms apply in this order: pivot to origin, sprite scale, rotation,
					// position, then the renderer's global scale and its unscaled offset, as in the
					// plain path.
					mAgMatrix.setTranslate(-pivotX[id],-pivotY[id]);
					mAgMatrix.postScale(scaleX[id],scaleY[id]);
					mAgMatrix.postRotate(rotZ[id]);
					mAgMatrix.postTranslate(Gm.GB_X+px,Gm.GB_Y+py);
					mAgMatrix.postScale(Gm.renderer.gtScaleX, Gm.renderer.gtScaleY);
					mAgMatrix.postTranslate(Gm.renderer.gtPosX,Gm.renderer.gtPosY);
					canvas.setMatrix(mAgMatrix);
					// The destination is the sprite's unscaled frame at the origin; the canvas
					// matrix supplies everything else.
					mDstBmpRect.left=0;
					mDstBmpRect.top=0;
					mDstBmpRect.right=mDstBmpRect.left+sizeX[id];
					mDstBmpRect.bottom=mDstBmpRect.top+sizeY[id];					
					
					canvas.drawBitmap(bmp, mSrcBmpRect, mDstBmpRect, Gm.renderer.getAgPaint());
					
					canvas.restore(); //to remove matrix applied
				}
			}
		}
	}

		
	/**
	 * Scales pivot and position and rounds them, e.g. position 101 at 0.5 becomes 51. Size is
	 * unchanged, and no matrix is rebuilt.
	 */
	public void rescaleSrc(int id,float scaleVal){
		pivotX[id]=Math.round(pivotX[id]*scaleVal);
		pivotY[id]=Math.round(pivotY[id]*scaleVal);
		posX[id]=Math.round(posX[id]*scaleVal);
		posY[id]=Math.round(posY[id]*scaleVal);
	}
}
