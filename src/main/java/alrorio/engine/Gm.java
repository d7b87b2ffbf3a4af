/*
 * Holds process-wide static engine state shared by the renderer, buffer holders and connectors:
 * the active drawing engine, the current GL context or Canvas, helper singletons and screen sizes.
 * Init must run before any code uses texManager, sprite or dynVal.
 */
package alrorio.engine;

import android.graphics.Canvas;

import javax.microedition.khronos.opengles.GL10;

public class Gm {

	public final static int DRAWENGINE_GL = 1;
	public final static int DRAWENGINE_AG = 2;
	
	// global engine objects
	public static GL10 gl = null;
	public static GlRenderer renderer = null;
	public static Canvas canvas = null;
	public static DynValFct dynVal = null;
	public static SpriteFct sprite = null;
	public static GmTexManager texManager = null;
	
	// intialize global objs
	public static void Init() {
		texManager = new GmTexManager();
		sprite = new SpriteFct();
		dynVal = new DynValFct();
	}
	/**
	 * Only sprite is dropped; texManager and dynVal stay in place.
	 */
	public static void DeInit() {
		sprite = null;
	}
	
	
	
	public static int DRAW_ENGINE = DRAWENGINE_GL;
	
	public static boolean DRAWTEX_SUPPORT = false;
	
	public static int RES_X = 480,		// usable res
					    RES_Y = 320,
					    NATIVERES_X = 480,	// native resolution
					    NATIVERES_Y = 320,
					    GB_X = 0,
					    GB_Y = 0;
	
	public static boolean SHOW_CURTAINS = true;
}
