/*
 * Holds engine-wide integer codes, grouped by prefix, and a debug switch that the static block
 * sets to true when the class loads.
 */
package alrorio.engine;

public class Gmf {
	
	public static boolean dbgUseTransforms;
	
	static {
		dbgUseTransforms = true;
	}
	
	// ================================================ constants ===============================================================
	
	public final static int BM_COPY = 0,
			  				BM_ADD = 1,
			  				BM_MODULATE = 2,
			  				BM_ALPHA = 3;
	
	public final static int DM_SIMPLE = 0,
			                DM_FULL = 1;
    
	/**
	 * DV_CNT equals the number of codes before it, 4.
	 */
	public final static int DV_POS = 0,
		                    DV_SCALE = 1,
		                    DV_ROT = 2,		                    
		                    DV_COLOR = 3,
		                    DV_CNT = 4;
	
	public final static int FP_NONE = 0,
	                        FP_FORWARD = 1,
					        FP_BACKWARD = 2,
        				    FP_WIGWAG = 3,
        				    FP_FORWARD_RETURN = 4;	
	
	public final static int TA_LEFT = 0,
	                        TA_CENTER = 1,
					        TA_RIGHT = 2;
	
	
	public final static int FLT_POINT = 0,
	                        FLT_LINEAR = 1,
					        FLT_LINEAR_FORCED = 2;
	
	/**
	 * Indices 0 to 3 in R, G, B, A order.
	 */
	public final static int cR = 0,
            				cG = 1,
            				cB = 2,
            				cA = 3;	
	
	/**
	 * Powers of two, so they combine with |; e.g. MF_VERTICES | MF_VERTEXCOLORS gives 5.
	 */
	public static final int MF_VERTICES = 0x001,
			                  MF_UVCOORDS = 0x002,
			                  MF_VERTEXCOLORS = 0x004;
		
}
