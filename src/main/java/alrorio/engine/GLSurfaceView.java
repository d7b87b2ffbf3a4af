/*
 * A SurfaceView that runs one render thread, which draws through OpenGL ES via EGL or, when EGL
 * setup fails or Hub.ForcedAgEngine is set, through the holder's Canvas. Surface callbacks and
 * lifecycle calls on the view only set flags or size fields on GLThread, and its loop polls them
 * on every pass, reading width, height and mSizeChanged under GraphLock. EglHelper owns the EGL
 * display, context and surface for the GL loop, while the static findGlConfig and
 * chooseConfigClosest565 pick the config nearest RGB565. setRenderer must run before the surface
 * is created, and the static semaphore keeps a new thread's rendering from starting until a
 * previous thread's run has ended.
 */
package alrorio.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import alrorio.egggz.Hub;

public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Guards mWidth, mHeight and mSizeChanged, which onWindowResize writes from the UI thread and
	 * the render loops read as one snapshot.
	 */
	private Lock GraphLock = new ReentrantLock();
	
	private boolean mGlSupported;
	/**
	 * Set true by the constructors, reset to false by the GLThread constructor, set again by each
	 * resize and cleared by a loop once it has read the new size.
	 */
	private boolean mSizeChanged;
		
	private SurfaceHolder mHolder = null;
	private GLThread mGLThread = null;
	private GLWrapper mGLWrapper = null;
	
	/**
	 * Depth request passed to every EglHelper.start, including restarts after a lost context, so
	 * changing it takes effect at the next start.
	 */
	private boolean mCfgDepthEnabled = false;
	
	/**
	 * Filled by findGlConfig with the full config list of the display; each call replaces the
	 * previous array.
	 */
	private static EGLConfig[] msConfigs = null;
	/**
	 * One-element output buffer shared by every findConfigAttrib call, so its value must be read
	 * before the next query overwrites it.
	 */
	private static int[] mValue = new int[1];
	private static boolean msCfgPrinted = false;
	
	
	public GLSurfaceView(Context context) {
		super(context);
		mGlSupported = false;
		mSizeChanged = true;
		init();
	}

	public GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGlSupported = false;
		mSizeChanged = true;
		init();
	}
	
	/**
	 * Four EGL_NONE-terminated attribute lists that cross depth 0 or 16 with caveat NONE or
	 * DONT_CARE.
	 */
	private static final int[][] mEglCfgs = new int[][] {
		
		{
			EGL10.EGL_DEPTH_SIZE,		0,
			EGL10.EGL_CONFIG_CAVEAT,	EGL10.EGL_NONE,
			EGL10.EGL_NONE
		},
		
		{
			EGL10.EGL_DEPTH_SIZE,		16,
			EGL10.EGL_CONFIG_CAVEAT,	EGL10.EGL_NONE,
			EGL10.EGL_NONE
		},
		
		{
			EGL10.EGL_DEPTH_SIZE,		0,
			EGL10.EGL_CONFIG_CAVEAT,	EGL10.EGL_DONT_CARE,
			EGL10.EGL_NONE
		},
		
		
		{
			EGL10.EGL_DEPTH_SIZE,		16,
			EGL10.EGL_CONFIG_CAVEAT,	EGL10.EGL_DONT_CARE,
			EGL10.EGL_NONE
		}
	};
	
	/**
	 * Initializes the display, counts its configs, fetches them all and hands them to
	 * chooseConfigClosest565 with depth 16 when enabled and 0 otherwise; returns null when no
	 * config exists or none is eligible.
	 */
	private static EGLConfig findGlConfig(EGL10 egl, EGLDisplay eglDisplay,  boolean depth_enabled) {
		
		Log.i("alrorio", "find GL cfg started...");
		
		int[] version = new int[2];
		// The display must be initialized before its configs can be queried.
		egl.eglInitialize(eglDisplay, version);
		
		int[] num_config = new int[1];
		
		int DepthSize = (depth_enabled) ? 16 : 0;
		EGLConfig cfg = null;

		// With a null array this call only reports the number of configs into num_config.
		egl.eglGetConfigs(eglDisplay, null, 0, num_config);
		final int numConfigs = num_config[0];

		// A count of zero means no GL; callers treat the null result as GL being unavailable.
		if(numConfigs <= 0) { return null; }

		msConfigs = new EGLConfig[numConfigs];
		egl.eglGetConfigs(eglDisplay, msConfigs, numConfigs, num_config);
		
		cfg = chooseConfigClosest565(egl, eglDisplay, DepthSize, msConfigs);
		Log.i("alrorio", "find GL cfg done!");
		return cfg;
	}
	
	/**
	 * Codes outside the listed error set, EGL_SUCCESS included, come back as their decimal string.
	 */
	public static String decodeGlError(int err) {
		
		String eglErr = String.valueOf(err);
		
		switch(err) {
		
			case EGL10.EGL_NOT_INITIALIZED: { eglErr = "EGL_NOT_INITIALIZED"; break; }
			case EGL10.EGL_BAD_ACCESS: { eglErr = "EGL_BAD_ACCESS"; break; }
			case EGL10.EGL_BAD_ALLOC: { eglErr = "EGL_BAD_ALLOC"; break; }
			case EGL10.EGL_BAD_ATTRIBUTE: { eglErr = "EGL_BAD_ATTRIBUTE"; break; }
			case EGL10.EGL_BAD_CONTEXT: { eglErr = "EGL_BAD_CONTEXT"; break; }
			case EGL10.EGL_BAD_CONFIG: { eglErr = "EGL_BAD_CONFIG"; break; }
			case EGL10.EGL_BAD_CURRENT_SURFACE: { eglErr = "EGL_BAD_CURRENT_SURFACE"; break; }
			case EGL10.EGL_BAD_DISPLAY: { eglErr = "EGL_BAD_DISPLAY"; break; }
			case EGL10.EGL_BAD_SURFACE: { eglErr = "EGL_BAD_SURFACE"; break; }
			case EGL10.EGL_BAD_MATCH: { eglErr = "EGL_BAD_MATCH"; break; }
			case EGL10.EGL_BAD_PARAMETER: { eglErr = "EGL_BAD_PARAMETER"; break; }
			case EGL10.EGL_BAD_NATIVE_PIXMAP: { eglErr = "EGL_BAD_NATIVE_PIXMAP"; break; }
			case EGL10.EGL_BAD_NATIVE_WINDOW: { eglErr = "EGL_BAD_NATIVE_WINDOW"; break; }
		}
		
		return eglErr;
	}
	
	/**
	 * Scores each config by its distance from R5 G6 B5 with no alpha, the requested depth and no
	 * stencil, and returns the lowest eligible score. For example, with depth 16 requested, an R8
	 * G8 B8 A8 D16 S8 config scores 3+2+3 plus (8+0+8)/4, which is 12, while R5 G6 B5 A0 D0 S0
	 * scores 0 plus 16/4, which is 4, so the 565 config wins. Because the comparison is strict,
	 * the earliest config wins a tie.
	 */
	public static EGLConfig chooseConfigClosest565(EGL10 egl, EGLDisplay display, int DepthSize, EGLConfig[] configs) {
		
		EGLConfig result = null;
		int res_dist = 10000; // should be bigger than possible result
		
		egl.eglGetError(); // clear any pending error
		
		for(EGLConfig conf : configs) {
			int distance = 0;
			
			int RedSize 	= findConfigAttrib(egl, display, conf, EGL10.EGL_RED_SIZE, 	0);	// we must be sure it's 5
			int GreenSize 	= findConfigAttrib(egl, display, conf, EGL10.EGL_GREEN_SIZE, 	0); // 6
			int BlueSize 	= findConfigAttrib(egl, display, conf, EGL10.EGL_BLUE_SIZE, 	0); // 5
			int AlphaSize 	= findConfigAttrib(egl, display, conf, EGL10.EGL_ALPHA_SIZE,	0); // we don't want it, must be 0
			int DSize 		= findConfigAttrib(egl, display, conf, EGL10.EGL_DEPTH_SIZE, 	0); // either we don't want depth buffer at all, or must use at least 16 bits
			int SSize 		= findConfigAttrib(egl, display, conf, EGL10.EGL_STENCIL_SIZE, 0); // 0
			// A failed caveat query defaults to SLOW, so an unreadable config is only eligible
			// when slow configs are allowed.
			int CAV			= findConfigAttrib(egl, display, conf, EGL10.EGL_CONFIG_CAVEAT,	EGL10.EGL_SLOW_CONFIG);
			
			int Rsize = 5, Gsize = 6, Bsize = 5;
			
			distance += Math.abs(RedSize - Rsize);
			distance += Math.abs(GreenSize - Gsize);
			distance += Math.abs(BlueSize - Bsize);
			
			// alpha, depth and stencil mismatches weigh a quarter of color mismatches
			distance += (Math.abs(AlphaSize - 0) + Math.abs(DSize - DepthSize) + Math.abs(SSize - 0)) / 4;
			
			// The penalty of 100 puts an allowed slow config behind every eligible config whose
			// other mismatches stay under 100.
			if(CAV == EGL10.EGL_SLOW_CONFIG && Hub.AllowSlowGlConfig) {
				distance += 100;
			}
			
			// Only NONE, DONT_CARE or an allowed SLOW caveat qualifies, so non-conformant configs
			// are never returned and the result stays null when nothing qualifies.
			if(distance < res_dist && ((CAV == EGL10.EGL_SLOW_CONFIG && Hub.AllowSlowGlConfig) || (CAV == EGL10.EGL_NONE) || (CAV == EGL10.EGL_DONT_CARE))) {
				result = conf;
				res_dist = distance;
			}
		}
		
		
		return result;
	}
	
	/**
	 * Returns defaultValue when the query fails, which lets callers choose a neutral 0 or a -1
	 * sentinel.
	 */
	private static int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

		if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
			return mValue[0];
		}

		return defaultValue;
	}
	
	/**
	 * Builds one log line per config with its index, a star on the chosen one, concatenated colour
	 * bits, depth:stencil and the caveat; null entries become separator lines, and a "Canvas*"
	 * header marks that nothing was chosen. The text goes to Utils.addSDLog and
	 * Utils.sendConfigMessageSync.
	 */
	private static void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs, EGLConfig choosen) {
		
		String logstr = "";
		
		// When a render thread exists, its lost-on-swap and swap counters head the log.
		if(Hub.Processor != null && Hub.Processor.getGlThread() != null) {
			logstr += "LOS:" + Hub.Processor.getGlThread().mDbgLostOnSwap + "/" + Hub.Processor.getGlThread().mDbgSwapped + "\n";
		}
		
		int cn = 0;
		
		for(EGLConfig cfg : configs) {
			
			if(cfg == null) {
				logstr += "------------\n";
				continue;
			}
			
			int RedSize 	= findConfigAttrib(egl, display, cfg, EGL10.EGL_RED_SIZE, 		-1);	// we must be sure it's 5
			int GreenSize 	= findConfigAttrib(egl, display, cfg, EGL10.EGL_GREEN_SIZE, 	-1); // 6
			int BlueSize 	= findConfigAttrib(egl, display, cfg, EGL10.EGL_BLUE_SIZE, 		-1); // 5
			int AlphaSize 	= findConfigAttrib(egl, display, cfg, EGL10.EGL_ALPHA_SIZE,		-1); // we don't want it
			int DSize 		= findConfigAttrib(egl, display, cfg, EGL10.EGL_DEPTH_SIZE, 	-1);
			int SSize 		= findConfigAttrib(egl, display, cfg, EGL10.EGL_STENCIL_SIZE, 	-1);
			int CAV			= findConfigAttrib(egl, display, cfg, EGL10.EGL_CONFIG_CAVEAT,	0);
			
			String selected = "";
			if(choosen == cfg) {
				selected = "*";
			}
			
			String CAVstr = "";
			switch(CAV) {
			
			case EGL10.EGL_DONT_CARE: CAVstr = "DNTCARE"; break;
			case EGL10.EGL_NONE: CAVstr = "NONE"; break;
			case EGL10.EGL_NOT_INITIALIZED: CAVstr = "NINIT"; break;
			case EGL10.EGL_SLOW_CONFIG: CAVstr = "SLOW"; break;
			case EGL10.EGL_NON_CONFORMANT_CONFIG: CAVstr = "NONCF"; break;
			default: CAVstr = "UNK(" + CAV + ")"; break;
			}
			
			// Only colour and depth are checked against the -1 sentinel, so a failed alpha or
			// stencil query prints as -1 in the line.
			boolean error = (RedSize == -1) || (GreenSize == -1) || (BlueSize == -1) || (DSize == -1);
			
			if(error) {
				logstr += ("EGLerror: " + egl.eglGetError() + "\n");
			} else {
				// For example, index 3, chosen, R5 G6 B5 A0, depth 16, stencil 0 and caveat NONE
				// gives "CONF#3* C5650 D16:0 CAV:NONE".
				logstr += "CONF#" + cn + selected + " C" + RedSize + GreenSize + BlueSize + AlphaSize + " D" +
						DSize + ":" + SSize + " CAV:" + CAVstr + "\n";
			}
			
			cn++;
		}
		
		if(choosen == null) {
			logstr = "Canvas*\n" + logstr;
		}
		
		Utils.addSDLog(logstr);
		Utils.sendConfigMessageSync(logstr);
		msCfgPrinted = true;
	}
	
	/**
	 * Probes for GL by opening the default display, running findGlConfig with depth requested and
	 * terminating the display; a missing display, no eligible config or any exception makes the
	 * result false.
	 */
	private static boolean checkGlSupport(boolean depth_enabled) {
		
		byte[] ch = new byte[1];
		
		if (Utils.readDataInPlace("_cfg2", ch) < 2) {
			msCfgPrinted = true;
		}
				
		msCfgPrinted = false;
		
		boolean OpenGLSupported = false;
		
		try {
			// Find EGL
			EGL10 egl = (EGL10) EGLContext.getEGL();
			// Init display
			EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if (eglDisplay == null)	{
				OpenGLSupported = false;
			}
			else {
				// The chosen config is kept in the static mEglConfig even though the display is
				// terminated right after.
				mEglConfig = findGlConfig(egl, eglDisplay, true);
				OpenGLSupported = (mEglConfig != null);
				
				egl.eglTerminate(eglDisplay);
			}
		}
		catch(Exception e) {
			OpenGLSupported = false;
		}

		return OpenGLSupported;
	}
	
	/**
	 * One permit: GLThread.run takes it before startupRendering and gives it back in finally.
	 */
	private static final Semaphore sEglSemaphore  = new Semaphore(1);
	/**
	 * Last config picked by findGlConfig through checkGlSupport or EglHelper.start; createSurface
	 * builds the window surface from it.
	 */
	private static EGLConfig mEglConfig = null; 
	
	private void init() {
		mHolder = getHolder();
		// Removing first leaves this view registered exactly once.
		mHolder.removeCallback(this); // obligatory
		mHolder.addCallback(this);
	}
	
	/**
	 * Records the engine choice in mGlSupported, which startupRendering and swapBuffers read, and
	 * types the holder as GPU or NORMAL to match.
	 */
	private void updateSurfaceType(boolean gl_supported) {
		mGlSupported = gl_supported;
		
		if(mGlSupported) {
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		} else {
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		}
	}
	
	public SurfaceHolder getSurfaceHolder() {
		return mHolder;
	}

    /**
     * Only stores the flag; it is read at the next EglHelper.start.
     */
    public void setEGLConfigChooser(boolean cfg_depth) {
    	mCfgDepthEnabled = cfg_depth;
    }
    
	/**
	 * The wrapper is applied to the GL object of every surface createSurface makes.
	 */
	public void setGLWrapper(GLWrapper wrapper) {
		mGLWrapper = wrapper;
	}

    /**
     * Set the renderer associated with this view. Also starts the thread that
     * will call the renderer, which in turn causes the rendering to start.
     *
     * @param renderer the renderer to use to perform drawing.
     */
	public void setRenderer(Renderer renderer) {
		// Each call creates and starts another thread; the callbacks below forward only to the
		// newest one.
		mGLThread = new GLThread(renderer);
		mGLThread.start();
	}
	
	public GLThread getGlThread() {
		return mGLThread;
	}

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	// This callback uses mGLThread without checking it, so setRenderer must have been called
    	// before the surface exists.
    	mGLThread.surfaceCreated();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	if (mGLThread != null) {
    		mGLThread.surfaceDestroyed();
    	}
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	if (mGLThread != null) {
        	// The size is stored under GraphLock and the render loop takes it on its next pass.
        	mGLThread.onWindowResize(w, h);
        }        
    }
    
    public void onPause() {
    	if (mGLThread != null) {
    		mGLThread.onPause();
    	}  
    }
    
    public void onResume() {
    	if (mGLThread != null) {
    		mGLThread.onResume();
    	}        	
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if(mGLThread != null) {
    		mGLThread.onWindowFocusChanged(hasFocus);
    	}
    }
    
    /**
     * Replaces any pending event; the render thread runs it on every loop pass until clearEvent,
     * not once.
     */
    public void setEvent(Runnable r) {
    	mGLThread.setEvent(r);
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	Utils.addSDLog("onDetachedFromWindow():");
        super.onDetachedFromWindow();
        // Clears Hub.ThreadRun and blocks the UI thread until the render loop leaves and releases
        // EGL.
        mGLThread.requestExitAndWait();
    }
    

    /**
     * In GL mode the canvas argument is null and onSurfaceCreated receives a null config; in
     * canvas mode the GL arguments are null, and onSurfaceCreated and shutdown are not called.
     */
    public interface Renderer {
    	void onSurfaceCreated(GL10 gl, EGLConfig config);
    	void onSurfaceChanged(GL10 gl, int width, int height);
        void onDrawFrame(GL10 gl, Canvas c);
        void shutdown(GL10 gl);
    }
    
    public interface GLWrapper {
        GL wrap(GL gl);
    }

    /**
     * A generic GL Thread. Takes care of initializing EGL and GL. Delegates
     * to a Renderer instance to do the actual drawing.
     * 
     */
    class GLThread extends Thread {
    	
    	/**
    	 * Plain flags set from UI callbacks and polled by the loop on each pass.
    	 */
    	private boolean mPaused = false;
    	private boolean mHasFocus = false;
    	private boolean mHasSurface = false;
    	/**
    	 * Set when a swap reports EGL_CONTEXT_LOST; the GL loop then tears EGL down and restarts
    	 * it.
    	 */
    	private boolean mContextLost = false;
    	private int mWidth = 0;
    	private int mHeight = 0;
    	private Renderer mRenderer = null;
    	private Runnable mEvent = null;
    	private EglHelper mEglHelper = null;
    	
    	/**
    	 * Counters for all swaps and lost-context swaps, shown by printConfigs.
    	 */
    	public int mDbgSwapped = 0;
    	public int mDbgLostOnSwap = 0;
    	
        GLThread(Renderer renderer) {
            // Hub.ThreadRun must be true before start, or the loops would exit at once.
            Hub.ThreadRun = true;
            
            // Zeroing the size with mSizeChanged false means the GL loop creates no window surface
            // until a resize is recorded.
            GraphLock.lock();
            try {
            	mWidth = 0;
            	mHeight = 0;
                mSizeChanged = false;
            } finally {
            	GraphLock.unlock();
            }
            
            mRenderer = renderer;
            this.setName("GLThread");
        }
        
        /**
         * Uses mEglHelper, which exists only after startupRendering has run.
         */
        public int eglGetError() {
        	return mEglHelper.getEgl().eglGetError();
        }

        @Override
        public void run() {
            
        	try {
                // An interrupt while waiting for the permit ends the thread without rendering.
                try {
                    sEglSemaphore.acquire();
                } catch (InterruptedException e) {
                	return;
                }
                
                // Any exception from rendering is logged with its full trace and passed to
                // Hub.original_handler when it is set, otherwise to a termination box.
                startupRendering();
            } catch (Exception e) {
            	e.printStackTrace();
            	String trace = Utils.getFullStackTraceString(e);
            	
            	// Add stack trace of "Draw Thread"
            	Utils.sendExceptionMessageSync("Draw thread exception:\n" + trace);
            	
            	if(Hub.original_handler != null) {
            		Hub.original_handler.uncaughtException(Thread.currentThread(), e); 
            	} else {
            		Utils.launchTerminateBox(trace);
            	}
            } finally {
            	sEglSemaphore.release();
            }
        	
        }
        
        /**
         * While a progress screen exists (Hub.Progress non-null) focus is not required. With not
         * paused, surface present, focus lost and ThreadRun true, it waits without progress and
         * does not wait with it; once ThreadRun is false it never waits, so the loops can exit.
         */
        public boolean needToWait() {
        	
        	// Get the surface of loading screen even if focus was lost
        	
        	boolean wait = false;
        	if(Hub.Progress != null) {
                wait = (mPaused || !mHasSurface) && Hub.ThreadRun;
        	} else {
                wait = (mPaused || !mHasFocus || !mHasSurface) && Hub.ThreadRun;
        	}
        	return wait;
        }
        
        public void surfaceCreated() {
        	Utils.addSDLog("surfaceCreated():");
           	mHasSurface = true;
        }

        public void surfaceDestroyed() {
        	Utils.addSDLog("surfaceDestroyed():\n");
            mHasSurface = false;
        }

        public void onPause() {
            mPaused = true;
        }

        public void onResume() {
        	mPaused = false;
        }

        public void onWindowFocusChanged(boolean hasFocus) {
        	Hub.Log("onWindowFocusChanged: " + hasFocus);
            mHasFocus = hasFocus;
        }
        
        /**
         * Writes the size and raises mSizeChanged as one step under GraphLock.
         */
        public void onWindowResize(int w, int h) {
        	GraphLock.lock();
        	mWidth = w;
        	mHeight = h;
        	mSizeChanged = true;
        	GraphLock.unlock();
        }

        public void requestExitAndWait() {
            Hub.ThreadRun = false;
            try {
                // Waits for run to finish; an interrupt during the join restores the interrupt
                // flag and returns without waiting further.
                join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        
        public void setEvent(Runnable r) {
        	mEvent = r;
        }
        
        public void clearEvent() {
        	mEvent = null;
        }

        /**
         * Try to start EGL rendering.
         */
        private void startupRendering() throws InterruptedException {
        	
        	final boolean AlwaysAdvanced = Hub.ForcedAgEngine; // for debugging this can be true
        	boolean GLEnabled = false;
			
        	if(AlwaysAdvanced) {
				GLEnabled = false;
			} else {
		        GLEnabled = true;
			}
        	
        	if(GLEnabled) {
				updateSurfaceType(true);
        	}
        	
        	// The helper is created in both modes, but only the GL path starts it.
        	mEglHelper = new EglHelper();
        	
			if(GLEnabled) {
				GLEnabled = mEglHelper.start(mCfgDepthEnabled, true);
			}
			
			// Finaly ensure surface type for final engine choice
			if(!GLEnabled) {
				updateSurfaceType(false);
			}
	        
	        if (mGlSupported) {
	        	Gm.DRAW_ENGINE = Gm.DRAWENGINE_GL;
	        	guardedRunGl();
	        } else {
	        	Gm.DRAW_ENGINE = Gm.DRAWENGINE_AG;
	        	GameProcessor.reportWriteValue(GameProcessor.REPVAL_SAFEMODE_CHOOSEN);
		        guardedRunAg();
	        }
	    }
        
        
        /**
         * GL loop: tears EGL down on pause or a lost context, restarts it when rendering may
         * resume, recreates the window surface on restart or resize, and draws and swaps only
         * while focused or showing progress, unpaused, sized and with a surface.
         */
        private void guardedRunGl() throws InterruptedException {
        	
        	mDbgLostOnSwap = 0;
        	mDbgSwapped = 0;
        	
        	GL10 gl = null;
        	
            // Both renderer flags start true, so the first pass calls onSurfaceCreated and
            // onSurfaceChanged; RendererSurfaceSuccessfull holds back events until a surface
            // exists.
            boolean RendererSurfaceCreated = true;
            boolean RendererSurfaceChanged = true;
            boolean RendererSurfaceSuccessfull = false;
            
            // Allow slow EGL configs for every later EGL restart
            Hub.AllowSlowGlConfig = true;
            
            // Marks EGL as released and waiting for restart, so finish runs only once per pause or
            // loss.
            boolean bNeedStart = false;
            
            /*
             * This is our main activity thread's loop, we go until
             * asked to quit.
             */
            while (Hub.ThreadRun) {
            	
            	int w = 0, h = 0;
        		boolean sizeChanged = false;
        		boolean bExit = false;

                /*
                 * Update the asynchronous state (surface,
                 * paused state, etc)
                 */
            	if((mPaused || mContextLost) && !bNeedStart) {
            		Utils.addSDLog("mPaused || mContextLost");
            		mEglHelper.finish();
            		bNeedStart = true;
            	}
            	
            	boolean bWait = needToWait();
            	
    			// While waiting no size is read, so a pending resize survives until rendering
    			// resumes.
    			if(bWait) {
    				// Sleep as long as we don't have a valid rendering surface
    				Utils.sleep(200);
    				continue;
    			} else if(!Hub.ThreadRun) {
    				bExit = true;
    			} else {
    				GraphLock.lock();
        			sizeChanged = mSizeChanged;
            		w = mWidth;
            		h = mHeight;
            		// bWait is always false in this branch, so every read consumes the pending
            		// resize.
            		if(!bWait) {
            			mSizeChanged = false;
            		}
            		GraphLock.unlock();
    			}
            	
            	// A restart or resize invalidates the surface until createSurface succeeds, which
            	// also blocks events.
            	if(bNeedStart || sizeChanged) {
            		RendererSurfaceSuccessfull = false;
            	}
            	
				// post pending events
    			if(mEvent != null && RendererSurfaceSuccessfull && !mContextLost && !mPaused) {
    				mEvent.run();
    			}
    			
    			if(bExit) {
    				break;
    			}

                if (bNeedStart) {
                	// EGL lost, need to reinit; a failed start stays pending for the next pass
            		if(!mEglHelper.start(mCfgDepthEnabled, false)) {
            			continue;
            		}
            		mDbgLostOnSwap = 0;
            		// RENDERER lost, need to recreate this entirely
            		RendererSurfaceCreated = true;
            		
                	mContextLost = false;
                	
                	// Size changed lost too
            		sizeChanged = true;
            		bNeedStart = false;
                }
                
                // The surface is marked usable only when a GL object comes back, but
                // onSurfaceChanged is requested either way.
                if (sizeChanged) {	
                	gl = (GL10) mEglHelper.createSurface(mHolder);
                	if(gl != null) {
                		RendererSurfaceSuccessfull = true;
                    	Utils.addSDLog("mEglHelper.createSurface() OK");
                	}
                	
                	RendererSurfaceChanged = true;
                }
                
                // Runs on the first pass and after every EGL restart, always with a null config.
                if (RendererSurfaceCreated) {
                	mRenderer.onSurfaceCreated(gl, null);
                    RendererSurfaceCreated = false;
                }
                
                if (RendererSurfaceChanged) {                	
                	mRenderer.onSurfaceChanged(gl, w, h);
                    RendererSurfaceChanged = false;
                }
                
                /*
                 * Now we know we have a surface and have
                 * a context.
                 */
                
                // (Draw the loading progress even if there is no focus yet)
                if ((mHasFocus || (Hub.Progress != null)) && (!mPaused) && (w > 0 && h > 0) && mHasSurface) {
	                mRenderer.onDrawFrame(gl, null);
                	
        			// swap returns false only on EGL_CONTEXT_LOST; the next pass then releases EGL
        			// and restarts it.
        			mContextLost = !mEglHelper.swap();
                	
                	mDbgSwapped++;
                	if(mContextLost) {
                		mDbgLostOnSwap++; // counters are changed on ONE particular thread so we don't need to lock them
                	}
                }
            }

            /*
             * clean-up everything...
             */
            if (gl != null) {
            	// gl holds the last surface's GL object, so shutdown runs only if a surface was
            	// ever created.
            	mRenderer.shutdown(gl);
            }
            
            mEglHelper.finish();
        }
        
        /**
         * In canvas mode only the counters change; in GL mode a lost context is counted but
         * mContextLost is reset at the end, so this path does not trigger an EGL restart.
         */
        public void swapBuffers() {
			
        	if(mGlSupported) {
				mContextLost = !mEglHelper.swap();
			}
			
			mDbgSwapped++;
    		if(mContextLost) {
    			mDbgLostOnSwap++; // counters are changed on ONE particular thread so we don't need to lock them
    		}
    		
    		mContextLost = false;
        }
        
        /**
         * Canvas loop: no EGL and no teardown on pause; each pass reads the size, runs any event,
         * reports size changes and draws into a locked canvas whenever the size is positive.
         */
        private void guardedRunAg() {

        	Log.i("EGGGZ", "guardedRunAg entered");
            boolean RendererSurfaceChanged = true;
                        
            /*
             * This is our main activity thread's loop, we go until
             * asked to quit.
             */
            while (Hub.ThreadRun) {
            	
            	int w = 0, h = 0;
        		boolean sizeChanged = false;
        		boolean bExit = false;

                /*
                 * Update the asynchronous state (surface,
                 * paused state, etc)
                 */
            	
            	boolean bWait = needToWait();
            	
            	// The size is read before the wait check, but mSizeChanged is cleared only when
            	// not waiting, so a resize seen while waiting is reported again later.
            	if(!Hub.ThreadRun) {
            		bExit = true;
            	} else {
            		GraphLock.lock();
        			sizeChanged = mSizeChanged;
            		w = mWidth;
            		h = mHeight;
            		if(!bWait) {
            			mSizeChanged = false;
            		}
            		GraphLock.unlock();
            	}
            	
    			if(bWait) {
    				// Sleep as long as we don't have a valid rendering surface
    				Utils.sleep(200);
    				continue;
    			}
            	
    			if(bExit) {
    				break;
    			}
    			
    			if(mEvent != null) {
    				mEvent.run();
    			}
                                
                if (sizeChanged) {
                	RendererSurfaceChanged = true;
                }
                
                if (RendererSurfaceChanged) {                	
                	mRenderer.onSurfaceChanged(null, w, h);
                    RendererSurfaceChanged = false;
                }
                
                if ((w > 0 && h > 0)) {
                	Canvas c = null;
                	
                	try {
                		// A thrown exception or a null canvas skips this frame;
                		// unlockCanvasAndPost runs only for a canvas that was locked.
                		c = mHolder.lockCanvas(null);
                	} catch(Exception e) {
                		e.printStackTrace();
                	}

            		if(c != null) {
            			// Drawing runs while holding the holder's monitor.
            			synchronized (mHolder) {
                         	mRenderer.onDrawFrame(null, c);
                     	}
            			mHolder.unlockCanvasAndPost(c);
            		}
                }
            }

        }

        
    }

    /**
     * Owns the EGL objects of the GL loop, used in the order start, createSurface, swap and
     * finish, with finish releasing them in reverse.
     */
    private class EglHelper{

    	EGL10 	mEgl;
    	EGLDisplay 	mEglDisplay;
    	EGLSurface 	mEglSurface;
    	EGLContext 	mEglContext;
		
		/**
		 * Initialize EGL, retrying a few times unless this is the first start.
		 * 
		 */
		public boolean start(boolean cfg_depth_enabled, boolean first_time_condition) {
			
			Utils.addSDLog("guardedRunGl: mEglHelper.start().." );
			
			// depth, if asked for, is requested until context creation fails once
			boolean depth_enabled = cfg_depth_enabled;
			boolean result = false;
			
			// Get an EGL instance
			mEgl = (EGL10) EGLContext.getEGL();
			
			int call_try_num = 0;
			int call_try_max = ((first_time_condition) ?1 :3);
			
			boolean DefAllowSlowGlConfig = Hub.AllowSlowGlConfig;
			
			while(!result && call_try_num < call_try_max) {
			
				Hub.AllowSlowGlConfig = DefAllowSlowGlConfig || (!first_time_condition && (call_try_num == 2));
				
				// The display is fetched again on each attempt, and findGlConfig initializes it.
				mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

				// Find EGL configuration
				mEglConfig = findGlConfig(mEgl, mEglDisplay, depth_enabled);
				result = (mEglConfig != null);
				
				call_try_num++;
				
				// No eligible config: wait 400 ms and try again while attempts remain.
				if(!result) {
					Utils.sleep(400);
					continue;
				}

				// Create an OpenGL ES context.
				
				try {
					// No shared context and default attributes; an exception logs which of the
					// three inputs were null and turns depth off for any remaining attempt.
					mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
				} catch(Exception e) {
					
					String trace = Utils.getFullStackTraceString(e);
					
					String uninit = "";
					if(mEgl == null) {
						uninit += ", mEgl = null";
					}
					
					if(mEglDisplay == null) {
						uninit += ", mEglDisplay = null";
					}
					
					if(mEglConfig == null) {
						uninit += ", mEglConfig = null";
					}
					
					Utils.addSDLog("eglCreateContext exception(" + uninit + "):\n" + trace );
	            	
					result = false;
					depth_enabled = false;
				}
			}
			
			Hub.AllowSlowGlConfig = DefAllowSlowGlConfig;
			
			// The next createSurface then creates a surface without first unbinding an old one.
			mEglSurface = null;
			
			Utils.sleep(100);
			
			Utils.addSDLog("..done start()");
			return result;
		}
		
		/** 
		 * Create an egl surface for the current SurfaceHolder surface. If a surface
		 * already exists, destroy it before creating the new surface.
		 * 
		 * @param holder The SurfaceHolder whose surface is to be wrapped in an egl surface.
		 * @return A new surface.
		 */
		public GL createSurface(SurfaceHolder holder) {
			
			if (mEglSurface != null) {
		        // Unbind and destroy the old EGL surface, if
		        // there is one.
		        mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		        mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		    }

			mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);			
			mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
			
			GL gl = mEglContext.getGL();
			
			if(GLSurfaceView.this.mGLWrapper != null) {
				gl = mGLWrapper.wrap(gl);
			}
			
			return gl;
		}
		
		
		public boolean swap() {
			
			// eglGetError returns and clears the last error, so an error other than
			// EGL_CONTEXT_LOST, such as EGL_BAD_SURFACE, still counts as a successful swap.
			mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
			
			// only a lost context counts as a failed swap
			return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
		}

		/**
		 * Close everything.
		 */
		public void finish() {
			
			Utils.addSDLog("guardedRunGl: mEglHelper.finish().." );
			
			if (mEglSurface != null) {
		        // Unbind and destroy the old EGL surface, if
		        // there is one.
		        mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		        mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		        mEglSurface = null;
		    }
			
			Utils.addSDLog("finish(): mEglSurface destroyed");

			if (mEglContext != null) {
				mEgl.eglDestroyContext(mEglDisplay, mEglContext);
				mEglContext = null;
			}

			Utils.addSDLog("finish(): mEglContext destroyed");
			
			if (mEglDisplay != null) {
				mEgl.eglTerminate(mEglDisplay);
				mEglDisplay = null;
			}
			
			Utils.addSDLog("..done finish()");
		}
		
		/**
		 * Null until start has run.
		 */
		public EGL10 getEgl() {
			return mEgl;
		}
	}
}
