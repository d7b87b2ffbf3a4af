package alrorio.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * A batch of items sharing one texture laid out as a grid of frames. Per-item arrays are indexed
 * by item; order[] gives the sequence in which visible items are packed and drawn.
 */
public class GmMassObj
{
  public boolean isVisible = true;                                          // If one is false, whole mass is invisible

  public float totScaleX = 1.0f, totScaleY = 1.0f, totRot = 0.0f;   // Total transform values
  public float totPosX = 0.0f, totPosY = 0.0f;                      // Total transform values

  public float posX[] = null, posY[] = null;                      // Offset values
  public float scaleX[] = null, scaleY[] = null;                  // Offset values
  public float rotZ[] = null;                                     // Offset values
  public float color[] = null;                                    // Four float for each
  public boolean visible[] = null;                                // True - visible, false - invisible
  public int order[] = null;

  public int frameIndex[] = null;               // Texture frame index (0 to mFramesTotal)

  protected int mFramesTotal = 1;                       // Set by SetTexture
  private int mFramesPerLine = 1;                       // Set by SetTexture
  protected float mSizeX = 0.0f, mSizeY = 0.0f;                 // Texture size on screen (need devide by texture size to get correct values) including autoscale in DrawMode 1
  protected float mPivX = 0.0f, mPivY = 0.0f;                   // Draw pivot coordinates on the texture
  protected float mMatrix[] = new float[16];                    // Transform matrix (DrawMode = 1)

  protected int mObjCnt = 0;                                    // Mass object count
  protected int mTexId = 0;                                     // Texture id
  protected int mBlendMode = Gmf.BM_ALPHA;                       // Mass object blend drawing mode
  protected int mDrawMode = Gmf.DM_FULL;                         // 0 or 1 - drawTexture (Gm.DRAWTEX_SUPPORT has priority) or vertex drawTexture mode, other modes will be skipped

  protected float mUvMulX = 1.0f, mUvMulY = 1.0f;                    // UV increment for texture pixel size = size / texture size (used for indexed drawMode)

  private float mTmpVerts[] = null;                             // Temporary vertex coordinates | 8 floats per object (4 verts, 2 coords each)
  private float mTmpColor[] = null;                              // Temporary color | 4 floats per object
  private int mVisibleObjCnt = 0;                               // Last calculated count of visible items

  private int mDynVals[] = new int[Gmf.DV_CNT];             // Position / scale / angle
  private int mParentSprite = -1;

  protected GmBufferHolder mBufHolder = new GmBufferHolder();    // Buffer holder
  private boolean mBufHolderNeedReinit = true;

  private int mMinGlBufCapacity = 8;                    // Minimum gl buffer capacity (in items) for buffer init call.
  // Buffer init call will not reinit buffers if item count is less.

  private int mCropVals[] = new int[4];                 // Crop rectangle for draw texture mode
  private Rect mSrcBmpRect = new Rect();
  private RectF mDstBmpRect = new RectF();

  /**
   * Reserves four dynVal ids. process() maps slot 0 to position, 1 to scale and 2 to rotation;
   * slot 3 is updated but feeds no field.
   */
  GmMassObj()
  {
    for (int i = 0; i < Gmf.DV_CNT; i++)
      mDynVals[i] = Gm.dynVal.create();
  }

  public void setMinGlBufferCapacity(int value)                 // Set minimum gl buffer capacity (in items) for buffer init call
  {
    mMinGlBufCapacity = value;
  }

  /**
   * Reallocates every per-item array, dropping earlier values. Java zero-fills them, so visible[]
   * starts all false and scales at 0; callers must set these before anything shows.
   */
  protected void init(int objCnt)                       // This method must be called every time from child classes before any data assignments
  {
    mObjCnt = objCnt;

    posX = new float[mObjCnt];
    posY = new float[mObjCnt];
    scaleX = new float[mObjCnt];
    scaleY = new float[mObjCnt];
    rotZ = new float[mObjCnt];
    color = new float[mObjCnt * 4];
    frameIndex = new int[mObjCnt];
    visible = new boolean[mObjCnt];
    order = new int[mObjCnt];

    // Identity order: items pack and draw in index order until order[] is rewritten. Its entries
    // must stay valid item indices.
    for (int i = 0; i < mObjCnt; i++)
      order[i] = i;

    // The scratch array is shared: vertex positions and then UVs are written into it in turn.
    mTmpVerts = new float[mObjCnt * 4 * 2];                // 4 verts per item, 2 coords per vertex, maximum
    mTmpColor = new float[mObjCnt * 4 * 4];                        // 4 verts per item, 4 floats

    createBuffers();
  }

  public int getCount()
  {
    return mObjCnt;
  }

  public void setPivot(float pivX, float pivY)          // Must be called after *.init, when texture already set
  {
    mPivX = pivX;
    mPivY = pivY;
  }

  /**
   * framesPerLine must be at least 1, or the integer row count divides by zero. A real size of 0
   * means the whole texture.
   */
  public void setTexture(int tex, int totalFrames, int framesPerLine, int realWidth, int realHeight) // Must be called after *.init - sets texture, auto calculates sizeX and sizeY values
  {
    mTexId = tex;
    mFramesTotal = totalFrames;
    mFramesPerLine = framesPerLine;

    mSizeX = Gm.texManager.getTexWidth(tex);            // Temporary, to fill field
    mSizeY = Gm.texManager.getTexHeight(tex);           // Temporary, to fill field

    if (realWidth == 0) realWidth = Gm.texManager.getTexWidth(tex);
    if (realHeight == 0) realHeight = Gm.texManager.getTexHeight(tex);

    // The fraction of the texture the image covers. Example: a 200-pixel image in a 256-pixel
    // texture gives 0.78125.
    mUvMulX = realWidth / mSizeX;
    mUvMulY = realHeight / mSizeY;
    mSizeX = realWidth / (float)(mFramesPerLine);
    // One frame's size. Rows = ceil(totalFrames / framesPerLine), e.g. 10 frames at 4 per line
    // give 3 rows.
    mSizeY = realHeight / (float)(((mFramesTotal - 1) / mFramesPerLine) + 1);
  }

  public void setBlendMode(int bm)                      // Set before any draw calls
  {
    mBlendMode = bm;
  }

  public void setDrawMode(int dm)                       // Set before any draw calls
  {
    mDrawMode = dm;
  }

  public int getDrawMode()
  {
    return mDrawMode;
  }

  private void createBuffers()
  {
    switch (Gm.DRAW_ENGINE)
    {
      case Gm.DRAWENGINE_GL:
        // Capacity is at least the minimum; each item takes 4 vertices and 6 indices.
        int capObjCnt = Math.max(mMinGlBufCapacity, mObjCnt);
        if (!mBufHolderNeedReinit && capObjCnt <= mMinGlBufCapacity)              // Reinit only when buffer holder initialized and item count more than min capacity
          break;
        mBufHolder.init(capObjCnt * 4, capObjCnt * 4, capObjCnt * 6, capObjCnt * 4, true);        // Init buffers with advanced capacity
        break;

      default:
        break;
    }
  }

  public void done()                                    // Must be called before application close and before any texture must be killed
  {
    Gm.texManager.releaseTexture(mTexId);
    // Forces the next init to rebuild the buffers.
    mBufHolderNeedReinit = true;
  }

  public void applyTransform()                          // Recalculates the total transform matrix, only in DrawMode = 1
  {
    if (mDrawMode == Gmf.DM_FULL)
    {
      float tpX = totPosX;
      float tpY = totPosY;
      // A parent sprite's position is added on top of the total position.
      if (mParentSprite != -1)
      {
        tpX += Gm.sprite.posX[mParentSprite];
        tpY += Gm.sprite.posY[mParentSprite];
      }

      // Pivot 0, so the matrix only scales, rotates (degrees) and then translates.
      GmMath.matrixSetPtScaleRotateTranslate2D(mMatrix, 0,
          0.0f, 0.0f, totScaleX, totScaleY,
          totRot, tpX, tpY);
    }
  }

  public void applyBuffers(boolean vertData, boolean colorData, boolean uvData)        // Apply buffers data, call if gl mass objects changes each frame
  {
    switch (Gm.DRAW_ENGINE)
    {
      case Gm.DRAWENGINE_GL:
        // Use full draw mode if draw texture extension not supported; buffers are not used in simple draw mode
        if (mDrawMode != Gmf.DM_SIMPLE || !Gm.DRAWTEX_SUPPORT)
        {
          // Counted first because applyColor picks its path by comparing this count with mObjCnt.
          mVisibleObjCnt = 0;                     // Count visible items count
          for (int i = 0; i < mObjCnt; i++)
            if (visible[i]) mVisibleObjCnt++;
          // Vertices go before UVs: both use mTmpVerts, so uploading positions first keeps UV data
          // from overwriting them.
          if (vertData) applyVertices();
          if (colorData) applyColor();
          if (uvData) applyFrameIndexes();
        }
        break;

      default:
        break;
    }
  }

  public void draw()                                    // Finally draw vertex buffer, make translate if Gm.DRAWTEX_SUPPORT is true and DrawMode = 0
  {
    if (isVisible)
      switch (Gm.DRAW_ENGINE)
      {
        case Gm.DRAWENGINE_GL:
          drawGl();
          break;

        case Gm.DRAWENGINE_AG:
          drawAg();
          break;

        default:
          break;
      }
  }

  private void applyVertices()  // TODO Disable calc when vertices static or handled not by MassObj
  {
    if (mDrawMode == Gmf.DM_SIMPLE && Gm.DRAWTEX_SUPPORT)                                       // In this modes vertices filled in draw call
    {
      // do nothing
    } else
    {
      int k = 0;
      for (int n = 0; n < mObjCnt; n++)
      {
        // Only visible items are packed, in order[] sequence; k is the packed slot, 8 floats each.
        int i = order[n];
        if (visible[i])
        {
          // rotZ is in degrees.
          float sa = (float) Math.sin(rotZ[i] * Math.PI / 180.0f);
          float ca = (float) Math.cos(rotZ[i] * Math.PI / 180.0f);

          float x = -mPivX * scaleX[i];
          float y = -mPivY * scaleY[i];

          // Corner slots: 0-1 = (-piv, -piv), 2-3 = (size-piv, -piv), 4-5 = (-piv, size-piv), 6-7
          // = (size-piv, size-piv). The UV pass uses the same slot layout.
          mTmpVerts[k * 8 + 0] = posX[i] + x * ca + y * sa;
          mTmpVerts[k * 8 + 1] = posY[i] - x * sa + y * ca;

          x = (mSizeX - mPivX) * scaleX[i];

          mTmpVerts[k * 8 + 2] = posX[i] + x * ca + y * sa;
          mTmpVerts[k * 8 + 3] = posY[i] - x * sa + y * ca;

          y = (mSizeY - mPivY) * scaleY[i];

          mTmpVerts[k * 8 + 6] = posX[i] + x * ca + y * sa;
          mTmpVerts[k * 8 + 7] = posY[i] - x * sa + y * ca;

          x = -mPivX * scaleX[i];

          mTmpVerts[k * 8 + 4] = posX[i] + x * ca + y * sa;
          mTmpVerts[k * 8 + 5] = posY[i] - x * sa + y * ca;

          k++;
        }
      }
      mVisibleObjCnt = k;
      mBufHolder.fillVertexData(mTmpVerts, 0, mVisibleObjCnt * 4, 0);
    }
  }

  private void applyColor()
  {
    // With some items hidden or order[] rewritten, colors are packed like the vertices; when all
    // are visible in index order the source array is passed as is.
    boolean pack = mVisibleObjCnt != mObjCnt;
    for (int n = 0; n < mObjCnt && !pack; n++)
      pack = order[n] != n;
    if (pack)
    {
      int k = 0;
      for (int n = 0; n < mObjCnt; n++)
      {
        int i = order[n];
        if (visible[i])
        {
          mTmpColor[k * 4 + 0] = color[i * 4 + 0];
          mTmpColor[k * 4 + 1] = color[i * 4 + 1];
          mTmpColor[k * 4 + 2] = color[i * 4 + 2];
          mTmpColor[k * 4 + 3] = color[i * 4 + 3];

          k++;
        }
      }
      mBufHolder.fillColorData(mTmpColor, 0, mVisibleObjCnt, true);
    } else mBufHolder.fillColorData(color, 0, mVisibleObjCnt, true);
  }

  private void applyFrameIndexes()      // TODO Disable calc when texture coords static
  {
    if (mDrawMode == Gmf.DM_SIMPLE && Gm.DRAWTEX_SUPPORT)
    {
      // Buffer data not used in this modes
    } else
    {
      // One frame's UV width. Example: 4 per line with the 0.78125 factor gives 0.1953.
      float du = (1.0f / mFramesPerLine) * mUvMulX;
      float dv = (1.0f / (((mFramesTotal - 1) / mFramesPerLine) + 1)) * mUvMulY;

      int k = 0;
      for (int n = 0; n < mObjCnt; n++)
      {
        int i = order[n];
        if (visible[i])
        {
          // Frame 6 at 4 per line is column 2, row 1.
          float valU = frameIndex[i] % mFramesPerLine;
          float valV = frameIndex[i] / mFramesPerLine;

          mTmpVerts[k * 8 + 0] = valU * du;
          mTmpVerts[k * 8 + 1] = valV * dv;
          mTmpVerts[k * 8 + 6] = mTmpVerts[k * 8 + 0] + du;
          mTmpVerts[k * 8 + 7] = mTmpVerts[k * 8 + 1] + dv;
          mTmpVerts[k * 8 + 2] = mTmpVerts[k * 8 + 6];
          mTmpVerts[k * 8 + 3] = mTmpVerts[k * 8 + 1];
          mTmpVerts[k * 8 + 4] = mTmpVerts[k * 8 + 0];
          mTmpVerts[k * 8 + 5] = mTmpVerts[k * 8 + 7];

          k++;
        }
      }
      mBufHolder.fillUvData(mTmpVerts, 0, mVisibleObjCnt * 4, 0);
    }
  }

  private void drawGl()
  {
    if (mDrawMode == Gmf.DM_SIMPLE && Gm.DRAWTEX_SUPPORT)
      drawSimple();
    else
      drawFull();
  }

  private void drawFull()
  {
    // The color array is enabled only for this draw and disabled right after, so later draws don't
    // pick it up.
    Gm.gl.glColor4f(1, 1, 1, 1);

    Gm.renderer.setBmState(mBlendMode, false, Gmf.FLT_LINEAR);
    Gm.texManager.setTexture(mTexId);

    Gm.gl.glMatrixMode(GL10.GL_TEXTURE);
    Gm.gl.glLoadIdentity();
    Gm.gl.glMatrixMode(GL10.GL_MODELVIEW);
    if (Gmf.dbgUseTransforms)
      Gm.gl.glLoadMatrixf(mMatrix, 0);
    else Gm.gl.glLoadIdentity();

    Gm.gl.glMatrixMode(GL10.GL_PROJECTION);
    Gm.gl.glLoadMatrixf(GlRenderer.projMat, 0);

    Gm.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
    // Draws as many items as the last counted visible total; the buffers must already hold them.
    mBufHolder.draw(0, 0, mVisibleObjCnt * 2);         // 2 triangles for each object
    Gm.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
  }

  /**
   * This path draws straight in screen space with no matrices, so the total position and scale are
   * applied by hand here. Rotation (totRot and rotZ) is not applied on this path.
   */
  private void drawSimple()
  {
    Gm.texManager.setTexture(mTexId);
    Gm.renderer.setBmState(mBlendMode, false, Gmf.FLT_LINEAR);

    float du = (1.0f / mFramesPerLine) * mUvMulX;
    float dv = (1.0f / (((mFramesTotal - 1) / mFramesPerLine) + 1)) * mUvMulY;

    float tpX = totPosX;
    float tpY = totPosY;
    if (mParentSprite != -1)
    {
      tpX += Gm.sprite.posX[mParentSprite];
      tpY += Gm.sprite.posY[mParentSprite];
    }

    float scszX = totScaleX * mSizeX;
    float scszY = totScaleY * mSizeY;

    for (int n = 0; n < mObjCnt; n++)
    {
      int i = order[n];
      // Zero or negative alpha skips the item.
      if (visible[i])
        if (color[i * 4 + 3] <= 0.0f)
        {
          // Skip invisible items (by color, temporary solution)
        } else
        {
          float szZeroX = 1.0f, szZeroY = 1.0f;
          float szZeroShX = 0.0f, szZeroShY = 1.0f;                 // Shifts for each coord. of offset
          // A negative scale mirrors the item by reversing the crop rectangle. The crop origin
          // moves to the far edge of the frame, and the draw width and height stay positive.
          if (scaleX[i] < 0.0f)
          {
            szZeroX = -1.0f;
            szZeroShX = 1.0f;
          }
          if (scaleY[i] < 0.0f)
          {
            szZeroY = -1.0f;
            szZeroShY = 0.0f;
          }

          float valU = frameIndex[i] % mFramesPerLine;
          float valV = frameIndex[i] / mFramesPerLine;

          // By default the crop starts at the frame's lower row edge with a negative height; a
          // negative scaleY turns this around.
          mCropVals[0] = (int) ((valU + szZeroShX) * mSizeX);
          mCropVals[1] = (int) ((valV + szZeroShY) * mSizeY);
          mCropVals[2] = (int) (mSizeX * szZeroX);
          mCropVals[3] = (int) (-mSizeY * szZeroY);

          Gm.gl.glColor4f(color[i * 4 + 0], color[i * 4 + 1], color[i * 4 + 2], color[i * 4 + 3]);

          float x = (posX[i] + (mSizeX * szZeroShX - mPivX) * scaleX[i]) * totScaleX + Gm.GB_X + tpX;
          float y = (posY[i] + (mSizeY * szZeroShY - mPivY) * scaleY[i]) * totScaleY + Gm.GB_Y + tpY;
          float w = scaleX[i] * scszX * szZeroX;
          float h = scaleY[i] * scszY * szZeroY;

          // Maps from game space through the renderer's global scale and offset.
          x *= Gm.renderer.gtScaleX;
          w *= Gm.renderer.gtScaleX;
          y *= Gm.renderer.gtScaleY;
          h *= Gm.renderer.gtScaleY;

          x += Gm.renderer.gtPosX;
          y += Gm.renderer.gtPosY;

          try
          {
            ((GL11) Gm.gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mCropVals, 0);
            ((GL11Ext) Gm.gl).glDrawTexfOES(
                x,
                Gm.RES_Y - y,               // Flip y
                0.0f,
                w,
                h
            );
          } catch (Exception ex)
          {
            ex.printStackTrace();
            // Any failure turns this path off, so later draws go through drawFull. The rest of
            // this loop still tries it.
            Gm.DRAWTEX_SUPPORT = false;
          }
        }
    }
  }

  private void drawAg()
  {
    Canvas cvs = Gm.canvas;

    Bitmap bmp = Gm.texManager.getBitmap(mTexId);
    // Nothing is drawn while the texture has no bitmap.
    if (bmp != null)
    {
      Gm.renderer.setBmState(mBlendMode, false, Gmf.FLT_LINEAR);

      int szx = (int) mSizeX;
      int szy = (int) mSizeY;

      float tpX = totPosX;
      float tpY = totPosY;
      if (mParentSprite != -1)
      {
        tpX += Gm.sprite.posX[mParentSprite];
        tpY += Gm.sprite.posY[mParentSprite];
      }

      for (int n = 0; n < mObjCnt; n++)
      {
        int i = order[n];
        if (visible[i])
          if (color[i * 4 + 3] <= 0.0f)
          {
          } else
          {
            // Blend mode 1 uses a black paint whose alpha is mean(r, g, b) times alpha. Example:
            // (1, 0.5, 0, 0.8) gives 1.5 * 0.8 * 255 / 3 = 102.
            if (mBlendMode == Gmf.BM_ADD)
              Gm.renderer.getAgPaint().setARGB((int) ((color[i * 4 + 0] + color[i * 4 + 1] + color[i * 4 + 2]) * color[i * 4 + 3] * 255.0f / 3.0f), 0, 0, 0);
            else
              Gm.renderer.getAgPaint().setARGB((int) (255.0f * color[i * 4 + 3]), (int) (255.0f * color[i * 4 + 0]), (int) (255.0f * color[i * 4 + 1]), (int) (255.0f * color[i * 4 + 2]));

            int fdu = frameIndex[i] % mFramesPerLine;
            int fdv = frameIndex[i] / mFramesPerLine;

            // The source frame rectangle in bitmap pixels, using sizes truncated to int.
            mSrcBmpRect.left = fdu * szx;
            mSrcBmpRect.top = fdv * szy;
            mSrcBmpRect.right = mSrcBmpRect.left + szx;
            mSrcBmpRect.bottom = mSrcBmpRect.top + szy;

            // Rotation and the total scale are not applied on this path; only the item scale,
            // pivot and positions are.
            mDstBmpRect.left = posX[i] + tpX - mPivX * scaleX[i] + Gm.GB_X;
            mDstBmpRect.top = posY[i] + tpY - mPivY * scaleY[i] + Gm.GB_Y;
            mDstBmpRect.right = mDstBmpRect.left + mSizeX * scaleX[i];
            mDstBmpRect.bottom = mDstBmpRect.top + mSizeY * scaleY[i];

            mDstBmpRect.left = mDstBmpRect.left * Gm.renderer.gtScaleX + Gm.renderer.gtPosX;
            mDstBmpRect.right = mDstBmpRect.right * Gm.renderer.gtScaleX + Gm.renderer.gtPosX;
            mDstBmpRect.top = mDstBmpRect.top * Gm.renderer.gtScaleY + Gm.renderer.gtPosY;
            mDstBmpRect.bottom = mDstBmpRect.bottom * Gm.renderer.gtScaleY + Gm.renderer.gtPosY;

            cvs.drawBitmap(bmp, mSrcBmpRect, mDstBmpRect, Gm.renderer.getAgPaint());
          }
      }
    }
  }


  public void setParentSprite(int spriteIndex)      // Set pre-drawing transformation dependent from sprite (total posX posY size angle).
  {
    mParentSprite = spriteIndex;
  }

  /**
   * ind selects one of four slots (0..3).
   */
  public void setDynVal(int ind, float timeSec, int rule, float x, float y, float z, float w)      // Call from your event manager, every object dynamically update or update once, if timeSec = 0
  {
    int id = mDynVals[ind];
    Gm.dynVal.setRule(id, rule);
    Gm.dynVal.set(id, timeSec, x, y, z, w);
    if (timeSec == 0.0f) process(0.0f);             // Call process for exact result if time sec = 0
  }

  public void process(float deltaTime)                  // Updates active dynamic values and recalculates the transform
  {
    int f = 0;                                    // Flags of recalculated values
    for (int i = 0; i < Gmf.DV_CNT; i++)
    {
      int id = mDynVals[i];
      if (Gm.dynVal.isActive(id))
      {
        Gm.dynVal.update(id, deltaTime);

        switch (i)
        {
          case Gmf.DV_POS:                        // Position
            totPosX = Gm.dynVal.V[id * 4];
            totPosY = Gm.dynVal.V[id * 4 + 1];
            f |= 1;
            break;

          case Gmf.DV_SCALE:                      // Scale
            totScaleX = Gm.dynVal.V[id * 4];
            totScaleY = Gm.dynVal.V[id * 4 + 1];
            f |= 1;
            break;

          case Gmf.DV_ROT:                        // Rotation
            totRot = Gm.dynVal.V[id * 4];
            f |= 1;
            break;

          default:
            break;
        }
      }
    }

    // Rebuilds the matrix only if position, scale or rotation changed this call.
    if ((f & 1) != 0) applyTransform();
  }
}
