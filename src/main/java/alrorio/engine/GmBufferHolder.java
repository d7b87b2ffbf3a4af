/*
 * Holds vertex, texture-coordinate, optional color and index data for indexed 2D triangle drawing,
 * kept in native-order direct buffers. When GL11 is available, each buffer is also mirrored into a
 * vertex buffer object. init allocates the buffers and, for quads, prebuilds the indices; the fill
 * methods write a range and push that same range to the VBO; draw issues glDrawElements from
 * either the VBOs or the client arrays. Registration with Gm.renderer lets GlRenderer recreate the
 * VBOs on a new surface. The static USE_VBO flag is shared by every holder, so a VBO failure in
 * one moves all of them to client arrays until the next init.
 */
package alrorio.engine;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GmBufferHolder {
	
	public static boolean USE_VBO = true;
    private FloatBuffer mVertexBuffer = null;
    private FloatBuffer mUvBuffer = null;
    private CharBuffer mIndexBuffer = null;
    private FloatBuffer mColorBuffer = null;
    
    /**
     * GL buffer names, where 0 means no VBO exists; generateHardwareBuffers and
     * freeHardwareBuffers both test the vertex buffer name.
     */
    private int mVertBufferIndex, mIndexBufferIndex;
    private int mTextureCoordBufferIndex;
    private int mColorBufferIndex;
    
    private GL11 mGl11 = null;


    // debug
    public static boolean dbgFillDisabled = false; // disable fill* functions


    /**
     * Two triangles per quad over its corners 0..3. init adds 4 per quad, so indices 6..11 become
     * 4, 5, 6, 6, 5, 7.
     */
    private static final char mQuadIndices[] = {0, 1, 2, 2, 1, 3};
	private boolean mInited = false;
    
    // alloc buffers
	public void init(int vertices, int uvs, int indices, int colors, boolean autoCalcIndicesQuads) {
    	// Turns VBO use back on for all holders, even after an earlier failure turned it off.
    	USE_VBO = true;
    	mInited = false;
    	
    	if (mVertexBuffer != null) {
    		((Buffer) mVertexBuffer).clear();
    		((Buffer) mIndexBuffer).clear();
    		((Buffer) mUvBuffer).clear();
    		if (mColorBuffer != null) {
    			((Buffer) mColorBuffer).clear();
    		}
    	}
        
    	// vertices and uvs count 2-float pairs of 8 bytes each, indices counts 16-bit values, and
    	// colors counts 4-float RGBA entries of 16 bytes each. For example, 100 vertices take 800
    	// bytes.
    	ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 2 * vertices );
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asFloatBuffer();
         
        ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * uvs);
        tbb.order(ByteOrder.nativeOrder());
        mUvBuffer = tbb.asFloatBuffer();
         
        ByteBuffer ibb = ByteBuffer.allocateDirect(2 * indices);
        ibb.order(ByteOrder.nativeOrder());
        mIndexBuffer = ibb.asCharBuffer();
    	
        if (autoCalcIndicesQuads) {
            ((Buffer) mIndexBuffer).position(0);
            for (int f=0; f<indices; f++) {
            	mIndexBuffer.put((char) (mQuadIndices[f % 6] + (f / 6 * 4)));
            }
        }
    	
        // With colors set to 0 no color buffer exists, and the client-array draw skips
        // glColorPointer.
        if (colors != 0) {
        	ByteBuffer cbb = ByteBuffer.allocateDirect(4 * 4 * colors);
        	cbb.order(ByteOrder.nativeOrder());
        	mColorBuffer = cbb.asFloatBuffer();
        	((Buffer) mColorBuffer).position(0);
        }
    	
        ((Buffer) mVertexBuffer).position(0);
        ((Buffer) mUvBuffer).position(0);
        ((Buffer) mIndexBuffer).position(0);
        
        if (USE_VBO) {
        	// VBOs of an earlier init have the old sizes: delete and unregister them first
        	freeHardwareBuffers(Gm.gl);
        	generateHardwareBuffers();
        	Gm.renderer.addBh(this);
        }
        
        // Set last, because draw returns at once while this is false.
        mInited = true;
	}
	
    /**
     * Counts are in triangles. index_tris_start * 3 * 2 is the byte offset into the 16-bit index
     * VBO; for example, start 4 gives 24 bytes. vertexStart shifts only the client arrays, while
     * the VBO path reads each buffer from offset 0.
     */
    public void draw(int vertexStart, int index_tris_start, int index_tris_count_sub) {
    	if (!mInited) return;
    	
    	if (USE_VBO) {
    		GL11 gl11 = mGl11;
    		
    		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertBufferIndex);
    		gl11.glVertexPointer(2, GL10.GL_FLOAT, 0, 0);
    		
    		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mTextureCoordBufferIndex);
    		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
    		
    		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mColorBufferIndex);
    		gl11.glColorPointer(4, GL10.GL_FLOAT, 0, 0);
    		
    		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
    		gl11.glDrawElements(GL10.GL_TRIANGLES, index_tris_count_sub * 3, GL10.GL_UNSIGNED_SHORT , index_tris_start * 3 * 2);
    		// While a buffer is bound to ARRAY_BUFFER, pointer arguments are read as offsets, so
    		// unbinding here lets the client-array path pass real buffers again.
    		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
    		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
    	} else {
	    	((Buffer) mVertexBuffer).position(vertexStart * 2);
	    	((Buffer) mUvBuffer).position(vertexStart * 2);
	    	((Buffer) mIndexBuffer).position(index_tris_start * 3);
	    	
	    	Gm.gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertexBuffer);
	    	Gm.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mUvBuffer);
	    	if (mColorBuffer != null) {
	    		((Buffer) mColorBuffer).position(vertexStart * 4);
	    		Gm.gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
	    	}
	    	Gm.gl.glDrawElements(GL10.GL_TRIANGLES, index_tris_count_sub * 3, GL10.GL_UNSIGNED_SHORT , mIndexBuffer);
    	}
    }
	
    /**
     * dst_pos, amount and src_pos count vertices of two floats each, so the VBO byte offset is
     * dst_pos * 8; for example, dst_pos 10 gives byte 80.
     */
    protected void fillVertexData(float src[], int dst_pos, int amount, int src_pos) {
    	if (dbgFillDisabled) return;
    	((Buffer) mVertexBuffer).position(dst_pos * 2);
    	mVertexBuffer.put(src, src_pos * 2, amount * 2);
    	
    	if (USE_VBO) {
        	// dynamic update
        	((Buffer) mVertexBuffer).position(dst_pos * 2);
        	mGl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertBufferIndex);
        	mGl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, dst_pos * 2 * 4, amount * 2 * 4, mVertexBuffer);
        	mGl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
    	}
    }
    
    protected void fillUvData(float src[], int dst_pos, int amount, int src_pos) {
    	if (dbgFillDisabled) return;
    	((Buffer) mUvBuffer).position(dst_pos * 2);
    	mUvBuffer.put(src, src_pos * 2, amount * 2);
    	
    	if (USE_VBO) {
        	// dynamic update
        	((Buffer) mUvBuffer).position(dst_pos * 2);
        	mGl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mTextureCoordBufferIndex);
        	mGl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, dst_pos * 2 * 4, amount * 2 * 4, mUvBuffer);
        	mGl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
    	}
    }
    
    /**
     * With automaticPerVertex, dst_pos and amount count quads, and each quad's single RGBA in col
     * is copied to its four vertices. For example, x = 0..15 reads col[0..3] four times, and x =
     * 16..31 reads col[4..7].
     */
    protected void fillColorData(float col[], int dst_pos, int amount, boolean automaticPerVertex) {
    	if (dbgFillDisabled) return;
    	if (automaticPerVertex) {
    		// automatic per vertex color values arrangement
    		dst_pos *= 4;
    		amount *= 4;
	    	((Buffer) mColorBuffer).position(dst_pos * 4);
	    	for (int x = 0; x < amount * 4; x++) {
	    		mColorBuffer.put(col[x % 4 + (x >> 4) * 4]);
	    	}
    	}
    	
    	if (USE_VBO) {
        	// dynamic update
        	((Buffer) mColorBuffer).position(dst_pos * 4);
        	mGl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mColorBufferIndex);
        	mGl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, dst_pos * 4 * 4, amount * 4 * 4, mColorBuffer);
        	mGl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
    	}
    }
    
    
    // hardware buffers (VBOs)

    public void generateHardwareBuffers() {
    	
    	if (!USE_VBO) return;
    	
    	// don't allocate new vbos if there are already
    	if (mVertBufferIndex != 0) return;
    	
		//Only if GL11 is supported attempt to allocate a 
		//vertex and index buffer in video memory.
		GL10 gl = Gm.gl;
		if (gl instanceof GL11) {
			try {
				//clear old error codes, otherwise we could 
				//accidentally capture a previously recorded error code
				GL11 gl11 = (GL11)gl;
				// Drains stale errors so that the check at the end sees only errors raised by
				// these calls.
				while (gl11.glGetError() != GL11.GL_NO_ERROR) {}
				
				mGl11 = gl11;
				int buffer[] = new int[1];
				//Generate a buffer index for the vertex buffer 
				gl11.glGenBuffers(1, buffer, 0);
				mVertBufferIndex = buffer[0];
				//Bind the generated buffer index to a GL_ARRAY_BUFFER 
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertBufferIndex);
				//Fill the GL_ARRAY_BUFFER with our data
				int buffer_size = mVertexBuffer.capacity() * 4;
				// The initial contents come from the client buffer. Vertex, UV and color buffers
				// are DYNAMIC_DRAW because the fill methods update ranges later, while the index
				// buffer is uploaded once as STATIC_DRAW.
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, buffer_size, mVertexBuffer, GL11.GL_DYNAMIC_DRAW);
				
				//Same procedure for texture coordinates
				gl11.glGenBuffers(1, buffer, 0);
				mTextureCoordBufferIndex = buffer[0];
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mTextureCoordBufferIndex);
				buffer_size = mUvBuffer.capacity() * 4;
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, buffer_size, mUvBuffer, GL11.GL_DYNAMIC_DRAW);

				// colors
				if (mColorBuffer != null) {
					//Same procedure for colors
					gl11.glGenBuffers(1, buffer, 0);
					mColorBufferIndex = buffer[0];
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mColorBufferIndex);
					buffer_size = mColorBuffer.capacity() * 4;
					gl11.glBufferData(GL11.GL_ARRAY_BUFFER, buffer_size, mColorBuffer, GL11.GL_DYNAMIC_DRAW);
				}
				
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
				
				
				//Repeat for index buffer
				gl11.glGenBuffers(1, buffer, 0);
				mIndexBufferIndex = buffer[0];
				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
				
				buffer_size = mIndexBuffer.capacity() * 2;
				//Fill with data
				((Buffer) mIndexBuffer).position(0);
				gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, buffer_size, mIndexBuffer, GL11.GL_STATIC_DRAW);
				
				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
				
				//Check for any errors and fallback if needed. 
				while (gl11.glGetError() != GL11.GL_NO_ERROR) {
					// Any error raised by the uploads above turns VBO use off for every holder.
					USE_VBO = false;
				}
	          
			} catch (Exception e) {
				e.printStackTrace();
				USE_VBO = false;
			}
		} else 
			USE_VBO = false;
    }
    
    /**
     * Deletes this holder's VBOs on the given context, unregisters the holder and zeroes the
     * names. With no vertex VBO it does nothing, so a second call has no effect. glDeleteBuffers
     * ignores a color name of 0.
     */
    public void freeHardwareBuffers(GL10 gl) {
    	if (mVertBufferIndex != 0) {
			//Only delete buffers if GL11 is supported
			if(gl instanceof GL11){
				GL11 gl11 = (GL11)gl;
				// Delete buffers that are already in the hardware.
				int[] buffer = new int[1];
				buffer[0] = mVertBufferIndex;
				gl11.glDeleteBuffers(1, buffer, 0);
				buffer[0] = mTextureCoordBufferIndex;
				gl11.glDeleteBuffers(1, buffer, 0);
				buffer[0] = mIndexBufferIndex;
				gl11.glDeleteBuffers(1, buffer, 0);
				buffer[0] = mColorBufferIndex;
				gl11.glDeleteBuffers(1, buffer, 0);
			}
			Gm.renderer.removeBh(this);
			forgetHardwareBuffers();
    	}
    }
    
    /**
     * Zeroes the names without deleting anything. restoreBh relies on this after the owning
     * context is gone, so that generateHardwareBuffers creates fresh buffers.
     */
    public void forgetHardwareBuffers() {
		mVertBufferIndex = 0;
		mIndexBufferIndex = 0;
		mTextureCoordBufferIndex = 0;
		mColorBufferIndex = 0;
    }
    
}
