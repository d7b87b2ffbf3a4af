/*
 * Drives egg generation for one game run and keeps the player profile's progress in step with it.
 * A single shared instance (gen, made by create) is set up by init, either from a row of the
 * missions table or from fixed non-campaign defaults. Each frame update adds time, recomputes the
 * egg interval from eggs so far, and, when the interval runs out, stores a generateEgg result in
 * d.genEgg for popEgg to take. syncProfileCfg turns trophies and farm upgrades from Hub.Data into
 * cfgNests and the extra percents, and init reads cfgExtraGegg, so syncProfileCfg should run
 * before init for those bonuses to count. missionPassed records results and then calls
 * syncProfileCfg again.
 */
package alrorio.egggz;

import java.io.Serializable;

public class Ggen {


	/**
	 * Per-run generator state; setData can swap in a whole saved instance, which is why it is
	 * Serializable.
	 */
	public static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		/**	Current time
		*/
		public float curTime=0.0f; 
		/** Elapsed egg generation time, seconds
		*/
		public float lgt=0.0f;
		/**	Which nest generate last egg
		*/
		public int lastChkn=0; 
		/**	Egg in generation to be put on nest
		*/
		public int genEgg=-1;
		/**
		 * Nest states packed four bits per nest: nest i sits in bits 4i..4i+3 and is compared with
		 * the NESTATE_ values; for example, nest 2 anviled is 1<<8.
		 */
		public int chStates=0;
		/** Egg produced by chickens (not fly eggs) 
		*/
		public int eggs=0;
		/** Egg (chicked) to flying eggs accumulator
		*/
		public float fegg=0.0f;
		/**
		 * Golden eggs emitted so far; generateEgg turns every mCfgBonEggBit-th one into a bonus
		 * egg.
		 */
		public int geggsPassed=0;
		
	}

	public static final float CFG_SLOW_DURATION=3.5f;
	/**
	 * Durations are in the same units as update's dt; CFG_ROOSTER_DURATION is used by
	 * generateRooster as a negative timer start.
	 */
	public static final float CFG_ANVIL_DURATION=9.0f-2.0f;
	public static final float CFG_MAGNET_DURATION=6.0f;
	public static final float CFG_ROOSTER_DURATION=8.0f;
	/**
	 * In survival mode each golden egg adds this much to the score in missionPassed.
	 */
	public static final int CFG_GEGG_SCORE=5;
	/**
	 * syncProfileCfg ANDs pd.trophy with this mask; 0x3F covers all six TROPHY_ bits
	 * (1+2+4+8+16+32=63).
	 */
	public static final int CFG_AVAILABLE_TROPHY=0x3F; // All trophy available
	public static final boolean CFG_AVAIL_SPECMISSIONS=true;
	public static final int PRICE_RATE_UP=50;

	public static final int CFG_MAX_LIFES=5;
	
	/** Chicken states
	*/
	public static final int
		NESTATE_NORMAL=0,
		NESTATE_ANVILED=1,
		NESTATE_INLOVE=2
		;
	
	/**
	 * Bonus mask bits; init maps bit i to egg kind i+GE_LIFE, so B_LF gives 2, B_AN 3, B_SP 4,
	 * B_MG 5 and B_SL 6. B_ALL is 31.
	 */
	public static final int B_LF=1;
	public static final int B_AN=2;
	public static final int B_SP=4;
	public static final int B_MG=8;
	public static final int B_SL=16;
	public static final int B_ALL=B_LF+B_AN+B_SP+B_MG+B_SL;
	
	public static final int
		MISSIONINDEX_HEDGE_UP=42,
		MISSIONINDEX_FLOWER_UP=43
		;

	/**
	 * Bits of pd.trophy; checkTrophy sets them when the matching TROPHYPRICE_ threshold is
	 * reached.
	 */
	public static final int TROPHY_GREATFARMER=1;
	public static final int TROPHY_MEGACATCHER=2;
	public static final int TROPHY_GOLDLORD=4;
	public static final int TROPHY_AGILITY=8;
	public static final int TROPHY_ANTICOON=16;
	public static final int TROPHY_LOVESINGER=32;
	
	public static final int TROPHYPRICE_GOLDLORD=10000;
	public static final int TROPHYPRICE_ANTICOON=1000;
	public static final int TROPHYPRICE_LOVESINGER=500;
	public static final int TROPHYPRICE_AGILITY=777;
	public static final int TROPHYPRICE_MEGACATCHER=30000;

	/**
	 * Row indices of the two special missions, stored right after the 50 campaign rows in
	 * missions[].
	 */
	public static final int SPECMISSION_GEGG=50;
	public static final int SPECMISSION_COON=51;
	public static final int 
		GE_EMPTY=1,
		GE_LIFE=2,
		GE_ANVIL=3
		,GE_SPRING=4
		,GE_COUNT=5
		,GE_MAGNET=5
		,GE_SLOW=6
	;

	/**
	 * GENP_CHAIN walks the nests in order, while the others pick nests at random; GENP_RSTSONG
	 * also makes generateRooster always fire.
	 */
	public static final int
		GENP_REGULAR=0
		,GENP_RSTSONG=1
		,GENP_CHAIN=2
		,GENP_MADNESS=3
	;
	
	/**
	 * Bits of pd.farm_progress, one per shop item; FP_COMPLETEFARM (255) is all eight together.
	 */
	public static final int
		FP_DOG=1,
		FP_MEDFARM=2,
		FP_BIGFARM=4,
		FP_HEDGE1=8,
		FP_HEDGE2=16,
		FP_FLOWER1=32,
		FP_FLOWER2=64,
		FP_ROOSTER=128
	;

	public static final int FP_FARMFLAG=FP_MEDFARM|FP_BIGFARM;
	public static final int FP_HEDGEFLAG=FP_HEDGE1|FP_HEDGE2;
	public static final int FP_FLOWERFLAG=FP_FLOWER1|FP_FLOWER2;
	public static final int FP_COMPLETEFARM=255;
	
	/**
	 * Shop ids index fuPercent and fuFlags; fuFlags[id] is the farm_progress bit for that item.
	 */
	public static final int
		SHOPID_FP_DOG=0,
		SHOPID_FP_MEDFARM=1,
		SHOPID_FP_BIGFARM=2,
		SHOPID_FP_HEDGE1=3,
		SHOPID_FP_HEDGE2=4,
		SHOPID_FP_FLOWER1=5,
		SHOPID_FP_FLOWER2=6,
		SHOPID_FP_ROOSTER=7
	;

	/** Bonus percent of each farm upgrade, indexed by shop id
	*/
	public static final int fuPercent[]={
		30,0,0,20,15,
		20,15,0
	};
	
	public static final int fuFlags[]={
		FP_DOG,
		FP_MEDFARM,
		FP_BIGFARM,
		FP_HEDGE1,
		FP_HEDGE2,
		FP_FLOWER1,
		FP_FLOWER2,
		FP_ROOSTER
	};
	
	
	/**
	 * Flat table with MP_COUNT (14) floats per mission, so row m starts at m*14; it has 52 rows,
	 * campaign 0..49 plus the two special ones. Integer columns are cast back with (int) when
	 * read, MP_BONUSES is a B_ mask, and syncProfileCfg rewrites MP_TOTALEGGS of the special rows
	 * at run time.
	 */
	public static final float missions[]={
		// prog  nEggs   speed  accel  gegg  geggBon bons lifes coon req icon sky link1 link2
		// 0     1       2      3      4     5      6     7     8    9   10   11  12    13
		0     ,50f     ,0.88f ,0.40f ,0f   ,0f    ,0    ,3    ,0f  ,0  ,0   ,1  ,2    ,0
		,0    ,100f    ,0.95f ,0.40f ,4f   ,0f    ,0    ,3    ,0f  ,0  ,1   ,0  ,3    ,0
		,0    ,120f    ,1.05f ,0.40f ,6f   ,2f    ,6    ,3    ,0f  ,0  ,0   ,1  ,4    ,0
		,0    ,100f    ,1.15f ,0.50f ,5f   ,2f    ,6    ,3    ,3f  ,0  ,10  ,2  ,5    ,6
		,2    ,80f     ,1.40f ,0.40f ,6f   ,2f    ,7    ,3    ,4f  ,0  ,7   ,1  ,7    ,0
		,0    ,50f     ,1.80f ,0.70f ,5f   ,0f    ,0    ,3    ,3f  ,0  ,3   ,1  ,7    ,0
		,0    ,160f    ,1.22f ,0.30f ,8f   ,1f    ,8    ,5    ,3f  ,0  ,2   ,2  ,8    ,9
		,0    ,200f    ,1.15f ,0.30f ,8f   ,2f    ,15   ,5    ,3f  ,0  ,0   ,0  ,0    ,0
		,0    ,300f    ,1.20f ,0.40f ,5f   ,3f    ,15   ,3    ,3f  ,0  ,0   ,1  ,10   ,11
		,0    ,200f    ,1.30f ,0.40f ,5f   ,2f    ,4    ,5    ,3f  ,2  ,6   ,2  ,12   ,0
		,0    ,50f     ,2.10f ,0.45f ,1f   ,1f    ,0    ,3    ,5f  ,2  ,1   ,1  ,12   ,0
		,0    ,120f    ,1.50f ,0.30f ,6f   ,2f    ,16   ,5    ,3f  ,0  ,0   ,0  ,13   ,0
		,0    ,100f    ,1.30f ,1.3f  ,5f   ,3f    ,15   ,3    ,2f  ,0  ,3   ,2  ,14   ,0
		,0    ,400f    ,1.25f ,0.25f ,5f   ,3f    ,31   ,3    ,3f  ,4  ,0   ,1  ,15   ,16
		,0    ,200f    ,1.30f ,0.60f ,8f   ,1f    ,2    ,4    ,3f  ,0  ,5   ,1  ,17   ,0
		,2    ,150f    ,1.50f ,0.50f ,6f   ,2f    ,7    ,3    ,3f  ,0  ,7   ,2  ,17   ,0
		,3    ,200f    ,1.45f ,0.75f ,4f   ,3f    ,29   ,3    ,3f  ,0  ,4   ,1  ,18   ,19
		,0    ,200f    ,1.30f ,0.40f ,7f   ,3f    ,31   ,3    ,3f  ,0  ,0   ,0  ,0    ,0
		,0    ,250f    ,1.40f ,0.40f ,7f   ,1f    ,8    ,5    ,4f  ,0  ,2   ,0  ,20   ,0
		,0    ,450f    ,1.50f ,0.22f ,4f   ,3f    ,31   ,3    ,2f  ,0  ,0   ,1  ,21   ,22
		,2    ,120f    ,1.55f ,0.75f ,5f   ,3f    ,7    ,3    ,4f  ,0  ,7   ,2  ,23   ,0
		,0    ,50f     ,2.10f ,0.50f ,1f   ,1f    ,0    ,3    ,5f  ,0  ,1   ,1  ,23   ,0
		,0    ,350f    ,1.55f ,0.25f ,5f   ,3f    ,31   ,3    ,1f  ,0  ,10  ,0  ,24   ,0
		,0    ,120f    ,1.10f ,2.25f ,4f   ,3f    ,15   ,3    ,2f  ,0  ,3   ,1  ,25   ,0
		,0    ,500f    ,1.40f ,0.26f ,6f   ,3f    ,31   ,3    ,4f  ,0  ,0   ,2  ,26   ,0
		,0    ,100f    ,1.50f ,0.30f ,5f   ,3f    ,26   ,1    ,4f  ,0  ,0   ,1  ,27   ,0
		,0    ,210f    ,1.55f ,0.30f ,7f   ,1f    ,4    ,5    ,3f  ,0  ,6   ,1  ,28   ,29
		,3    ,240f    ,1.50f ,0.70f ,5f   ,3f    ,29   ,3    ,3f  ,0  ,4   ,2  ,31   ,0
		,0    ,250f    ,1.55f ,0.45f ,6f   ,1f    ,2    ,5    ,3f  ,0  ,5   ,2  ,30   ,0
		,2    ,250f    ,1.65f ,0.30f ,8f   ,2f    ,31   ,3    ,3f  ,0  ,7   ,1  ,32   ,0
		,0    ,300f    ,1.60f ,0.24f ,5f   ,3f    ,31   ,3    ,1f  ,0  ,10  ,0  ,32   ,0
		,0    ,130f    ,1.05f ,2.50f ,5f   ,3f    ,15   ,3    ,3f  ,0  ,3   ,2  ,33   ,0
		,0    ,300f    ,1.65f ,0.30f ,8f   ,1f    ,8    ,5    ,3f  ,0  ,2   ,1  ,34   ,35
		,0    ,100f    ,1.60f ,0.24f ,5f   ,3f    ,26   ,1    ,4f  ,0  ,0   ,1  ,36   ,0
		,0    ,50f     ,2.15f ,0.55f ,1f   ,1f    ,0    ,3    ,5f  ,0  ,1   ,2  ,36   ,0
		,0    ,600f    ,1.50f ,0.22f ,7f   ,3f    ,31   ,3    ,4f  ,0  ,0   ,1  ,37   ,38
		,3    ,300f    ,1.40f ,0.65f ,7f   ,3f    ,29   ,3    ,3f  ,0  ,4   ,0  ,39   ,0
		,0    ,150f    ,2.10f ,0.22f ,6f   ,3f    ,7    ,3    ,4f  ,0  ,3   ,2  ,39   ,0
		,0    ,300f    ,1.60f ,0.25f ,5f   ,3f    ,31   ,3    ,1f  ,0  ,10  ,1  ,40   ,41
		,0    ,250f    ,1.60f ,0.30f ,6f   ,1f    ,2    ,5    ,3f  ,0  ,5   ,1  ,42   ,0
		,0    ,250f    ,1.55f ,0.30f ,6f   ,1f    ,4    ,5    ,3f  ,0  ,6   ,2  ,42   ,0
		,0    ,150f    ,1.20f ,1.90f ,6f   ,3f    ,31   ,3    ,3f  ,0  ,3   ,1  ,43   ,44
		,0    ,900f    ,1.45f ,0.13f ,6f   ,3f    ,31   ,3    ,4f  ,0  ,8   ,1  ,45   ,0
		,0    ,900f    ,1.45f ,0.13f ,6f   ,3f    ,31   ,3    ,4f  ,0  ,9   ,2  ,45   ,0
		,0    ,100f    ,1.60f ,0.26f ,5f   ,3f    ,0    ,1    ,4f  ,0  ,0   ,0  ,46   ,0
		,0    ,200f    ,1.65f ,0.23f ,6f   ,3f    ,0    ,2    ,4f  ,0  ,0   ,1  ,47   ,0
		,0    ,300f    ,1.65f ,0.22f ,6f   ,3f    ,0    ,3    ,4f  ,0  ,0   ,2  ,48   ,0
		,0    ,400f    ,1.65f ,0.20f ,6f   ,3f    ,0    ,4    ,4f  ,0  ,0   ,1  ,49   ,0
		,0    ,500f    ,1.70f ,0.14f ,6f   ,3f    ,30   ,5    ,4f  ,0  ,0   ,2  ,50   ,0
		,0    ,1000f   ,1.65f ,0.12f ,4f   ,4f    ,31   ,3    ,3f  ,0  ,1   ,1  ,0    ,0

	// Special missions
	,0    ,300f   ,1.5f ,0.5f ,10f   ,3f    ,31   ,3    ,4f  ,0  ,0   ,1  ,0    ,0
	,0    ,300f   ,1.5f ,0.5f ,7f    ,3f    ,31   ,3    ,2f  ,0  ,0   ,2  ,0    ,0
	};
	
	/**
	 * Indices below this are campaign missions that markMission records; higher ones go through
	 * the special-mission switch in missionPassed.
	 */
	public static final int TOTAL_MISSIONS=50;
	
	/** Column indices of a mission row in missions[]
	*/
	public static final int
		MP_GENPROGRAM=0
		,MP_TOTALEGGS=1
		,MP_INITSPEED=2
		,MP_ACCEL=3
		,MP_GEGG=4
		,MP_GEGG_BON=5
		,MP_BONUSES=6
		,MP_LIFES=7
		,MP_COON=8
		,MP_REQ=9
		,MP_ICON=10
		,MP_SKYINDEX=11
		,MP_LINK1=12
		,MP_LINK2=13	
		
		,MP_COUNT=14
		;
	
	public static Ggen gen=null;
	
	public static void create() {
		gen=new Ggen();
	}
	
	public SaveData d=new SaveData(); 
	
	/** Egg generation interval, seconds
	*/
	public float eggInterval=0.0f;
	
	/**
	 * -1 marks a non-campaign run, which makes updateGameSpeed use its built-in speed values.
	 */
	private int mLevel=0;
	
	/**
	 * Filled by syncProfileCfg: cfgNests is 4, 5 or 6, the extras are percent bonuses, and
	 * cfgRooster=1 enables generateRooster.
	 */
	public int cfgNests=4;
	public float cfgExtraGegg=0.0f;
	public int cfgExtraCoon=0;
	public int cfgRooster=0;
	public int cfgInitLifes=0;
	/**
	 * Chicken eggs needed per golden egg; 0 turns golden eggs off.
	 */
	public float cfgGeggBit=10.0f;
	public int cfgCoonBit=1;
	private int mCfgProgram=0;
	/**
	 * Every n-th golden egg becomes a bonus egg; 0 disables bonuses.
	 */
	private int mCfgBonEggBit=2;
	private int mBonNum=1;
	/**
	 * The first mBonNum entries hold the bonus egg kinds allowed by the current mask.
	 */
	private int mBons[]=new int[5];
		
	/**
	 * Resets the run counters but leaves d.chStates and d.geggsPassed as they are; in campaign,
	 * level must be a valid row of missions[].
	 */
	public void init(int level, boolean campaign) {
		d.curTime=0.0f;
		d.lgt=0.0f;
		d.lastChkn=0;
		d.genEgg=-1;
		d.eggs=0;
		d.fegg=0.0f;
		
		mLevel=level;
		
		int cfgAvBon=0;
		
		if (!campaign) {
			mCfgProgram=GENP_REGULAR;
			cfgGeggBit=6f;
			cfgCoonBit=4;
			mCfgBonEggBit=3;
			cfgInitLifes=3;
			cfgAvBon=Ggen.B_ALL;
			// Forces -1 whatever level was passed, so getTotalEggs and updateGameSpeed treat this
			// as a non-campaign run.
			mLevel=-1;
		} else {
			mCfgProgram=(int)missions[mLevel*MP_COUNT+MP_GENPROGRAM];
			// The (int) cast drops any fraction before the value is scaled below.
			cfgGeggBit=(int)missions[mLevel*MP_COUNT+MP_GEGG];
			cfgCoonBit=(int)missions[mLevel*MP_COUNT+MP_COON];
			mCfgBonEggBit=(int)missions[mLevel*MP_COUNT+MP_GEGG_BON];
			cfgInitLifes=(int)missions[mLevel*MP_COUNT+MP_LIFES];
			cfgAvBon=(int)missions[mLevel*MP_COUNT+MP_BONUSES];
		}
		// Turns the mask into a list; for example, mask 26 (bits 1, 3, 4) gives mBons {3,5,6} and
		// mBonNum 3.
		mBonNum=0;
		for(int i=0;i<5;i++) {
			if ((cfgAvBon>>i)%2==1) {
				mBons[mBonNum]=i+GE_LIFE;
				mBonNum++;
			}
		}
		
		// Extra golden-egg percent shortens the gap; for example, 6 with cfgExtraGegg 20 gives
		// 600/120 = 5 eggs per golden egg.
		if (cfgGeggBit>0) {
			cfgGeggBit=(cfgGeggBit*100f)/(cfgExtraGegg+100);
		}
	}
		
	public int getLevel() {
		return mLevel;
	}
	
	public int getGenProgram() {
		return mCfgProgram;
	}
	
	/**
	 * Replaces the whole state object and then overwrites eggs with the caught count, so the speed
	 * curve follows caught eggs.
	 */
	public void setData(SaveData data, int eggsCatched) {
		d=data;
		// Hack
		d.eggs=eggsCatched;
	}
	
	/**	Get egg that should be put on nest and clear it.
	 *  Returns -1 when there is no egg, otherwise nest index plus 100 times the egg kind.
	 */
	public int popEgg() {
		// Clearing makes each egg come out once; update overwrites genEgg, so an egg not popped
		// before the next one is generated is lost.
		int rst=d.genEgg;
		d.genEgg=-1;
		return rst;
	}
	
	/**	Notification that egg was catched by player and add to collection
	*/
	public void onEggCatch(int totalEggs) {
	}
	
	/**
	 * The target count comes from the current mission row, so it relies on init having set mLevel
	 * in campaign mode.
	 */
	public int getTotalEggs() {
		if (Hub.Data.getMainData().gameMode==DataHolder.GAME_MODE_CAMPAIGN)
		 return (int)missions[mLevel*MP_COUNT+MP_TOTALEGGS];
		else
		 return 0;
	}
	
	private static final float ROOSTER_INTERVAL=5f; 
	
	/**	Update, must be calleds on each frame
	 * @param dt Time since last update
	 */
	public void update(float dt) {		
		// Emits at most one egg per call; lgt keeps the remainder. For example, interval 0.8 and
		// lgt 0.9 give one egg and leave 0.1.
		d.curTime+=dt;
		d.lgt+=dt;
		// Runs before the comparison, so eggInterval is already set even on the first call, when
		// it is still 0.
		updateGameSpeed();
		if(d.lgt>=eggInterval) {
			d.lgt-=eggInterval;
			d.genEgg=generateEgg();
		}
		mRoosterTimeElapsed+=dt;
	}
	
	private float mRoosterTimeElapsed=0.0f;
	
	

/**	Pick the nest for the next egg. Returns -1 if that nest is not in normal state,
*	otherwise nest index plus 100 times the egg kind (0 regular, 1 golden, higher bonus).
*/
private int generateEgg() {
	// Chooses a nest index in 0..cfgNests-1, then turns it into a plain, golden or bonus egg.
	int rv=0,bon=0;
	switch(mCfgProgram) {
	case GENP_CHAIN:
		// For example, with 4 nests and last nest 3 this gives 0.
		rv=(d.lastChkn+1)%cfgNests;
		break;
	case GENP_REGULAR:
	case GENP_MADNESS:		
	default:
		rv=(int)((Math.random()*4096))%cfgNests;
		// The same nest never comes twice in a row when cfgNests > 1, so the nest after the last
		// one is twice as likely.
		if (d.lastChkn==rv) {
			rv=(rv+1)%cfgNests;
		}		
		break;
	}
	// A nest that is not normal gives no egg, but it still becomes lastChkn.
	int chSt=(d.chStates>>(rv*4))&0xf;
	if (chSt!=NESTATE_NORMAL) {
		d.lastChkn=rv;
		rv=-1;
	} else {
		d.eggs++;
		// For example, with cfgGeggBit 5 the fifth egg brings fegg to 5, which makes it golden,
		// and fegg goes back to 0; any fraction of a non-integer step carries over.
		d.fegg=d.fegg+1f;
		if(cfgGeggBit!=0 && d.fegg>=cfgGeggBit) {
			bon=1; 
			d.geggsPassed++;
			if (mCfgBonEggBit!=0 && mBonNum>0) {
				if (d.geggsPassed%mCfgBonEggBit==0) {
					bon=mBons[((int)(Math.random()*4096))%mBonNum];
				}
			}
			d.fegg-=cfgGeggBit;
		}
		d.lastChkn=rv;
		// For example, a golden egg on nest 3 gives 103, and a GE_ANVIL bonus on nest 1 gives 301.
		rv+=bon*100;
	}
	return rv;
}

/**
 * Can fire only after ROOSTER_INTERVAL has passed since the last try, with a 7% chance per
 * eligible call. Success sets the timer to -8, so the next try is 13 units later; failure sets it
 * to 0, so the next try is 5 later.
 */
public boolean generateRooster() {
	boolean evt=false;
	if (cfgRooster==0) return false;
	if (mRoosterTimeElapsed<ROOSTER_INTERVAL) return false; 
	double prob=0.07d;
	if (mCfgProgram==Ggen.GENP_RSTSONG) prob=2d;
	if (Math.random()<prob) {
		evt=true;
		mRoosterTimeElapsed=-Ggen.CFG_ROOSTER_DURATION;
	} else {
		mRoosterTimeElapsed=0f;
	}
	return evt;
}

/**
 * spd = sqrt(1 + koef*eggs) + minS - 1, and interval = 1.01/spd. For level 0 (minS 0.88, koef
 * 0.004): 0 eggs gives about 1.148, and 250 eggs give about 0.780. The non-campaign default with 0
 * eggs gives about 0.697.
 */
private void updateGameSpeed() {
	float minS=1.45f;
	float koef=0.00072f;
	if (mLevel!=-1) {
		minS=missions[mLevel*MP_COUNT+MP_INITSPEED];
		koef=0.01f*missions[mLevel*MP_COUNT+MP_ACCEL];
	}	
	float eggK=koef*d.eggs;
	float spd=(float)Math.pow((1.0d+eggK),0.5)+minS-1.0f;
	this.eggInterval=1.01f/spd;
}

public void syncProfileCfg() {
	// Rebuilt from scratch on each call; cfgRooster is only ever set to 1 here, not cleared.
	cfgNests=4;
	cfgExtraGegg=0.0f;
	cfgExtraCoon=0;
	DataHolder.SaveDataProfile pd=Hub.Data.getProfileData();
	int fp=Hub.Data.getProfileData().farm_progress;
	// Passing true clears pd.trophy and grants again every trophy whose condition now holds.
	checkTrophy(true);
	pd.trophy&=Ggen.CFG_AVAILABLE_TROPHY;
	int tro=pd.trophy;
	// Bonuses of GreatFarmer etc 
	if ((tro&Ggen.TROPHY_GREATFARMER)!=0) cfgExtraGegg+=5.0f;
	if ((tro&Ggen.TROPHY_LOVESINGER)!=0) cfgExtraGegg+=5.0f;
	if ((tro&Ggen.TROPHY_MEGACATCHER)!=0) cfgExtraCoon+=5;
	if ((tro&Ggen.TROPHY_GOLDLORD)!=0) cfgExtraGegg+=10.0f;
	if ((tro&Ggen.TROPHY_ANTICOON)!=0) cfgExtraCoon+=10;
	if ((fp&Ggen.FP_MEDFARM)!=0) {
		cfgNests=5;
	}
	if ((fp&Ggen.FP_BIGFARM)!=0) {
		// Checked after MEDFARM, so owning both gives 6 nests.
		cfgNests=6;
	}
	if ((fp&Ggen.FP_FLOWER1)!=0) cfgExtraGegg+=Ggen.fuPercent[Ggen.SHOPID_FP_FLOWER1];
	if ((fp&Ggen.FP_FLOWER2)!=0) cfgExtraGegg+=Ggen.fuPercent[Ggen.SHOPID_FP_FLOWER2];
	if ((fp&Ggen.FP_DOG)!=0) cfgExtraCoon+=Ggen.fuPercent[Ggen.SHOPID_FP_DOG];
	if ((fp&Ggen.FP_HEDGE1)!=0) cfgExtraCoon+=Ggen.fuPercent[Ggen.SHOPID_FP_HEDGE1];
	if ((fp&Ggen.FP_HEDGE2)!=0) cfgExtraCoon+=Ggen.fuPercent[Ggen.SHOPID_FP_HEDGE2];
	if ((fp&Ggen.FP_ROOSTER)!=0) {
		cfgRooster=1;		
	}
	// The low two decimal digits go to cfgExtraCoon and the rest to golden-egg percent; for
	// example, 1510 adds 10 to cfgExtraCoon.
	cfgExtraCoon+=pd.extraRatesSpecial%100;
	cfgExtraGegg+=pd.extraRatesSpecial/100;
	if (cfgExtraCoon>100) cfgExtraCoon=100;
	
	
	// missionPassed adds 100 per special golden-egg pass and 1 per special coon pass, so each pass
	// adds 120 to that special mission's target.
	float eggmult=pd.missionsSpecial/100;
	float coonmult=pd.missionsSpecial%100;
	
	Ggen.missions[MP_COUNT*SPECMISSION_GEGG+MP_TOTALEGGS]=300f+eggmult*120f;
	// For example, three coon passes give 300 + 3*120 = 660 eggs.
	Ggen.missions[MP_COUNT*SPECMISSION_COON+MP_TOTALEGGS]=300f+coonmult*120f;
}

/**
 * With fetch false it grants at most one newly earned trophy per call and returns its bit, in the
 * order written, or 0; a caller can loop until 0. With fetch true it grants every earned trophy
 * and returns 0.
 */
public int checkTrophy(boolean fetch) {
	DataHolder.SaveDataProfile pd=Hub.Data.getProfileData();
	if (fetch) {
		pd.trophy=0;
	}
	// FP_COMPLETEFARM means all eight FP_ flags are owned.
	if ( ((pd.trophy&Ggen.TROPHY_GREATFARMER)==0) && ((pd.farm_progress&Ggen.FP_COMPLETEFARM)==Ggen.FP_COMPLETEFARM) ) {
		pd.trophy|=Ggen.TROPHY_GREATFARMER;
		if (!fetch) return Ggen.TROPHY_GREATFARMER;
	}
	if ( ((pd.trophy&Ggen.TROPHY_MEGACATCHER)==0) && (pd.total_eggs>=Ggen.TROPHYPRICE_MEGACATCHER) ) {
		pd.trophy|=Ggen.TROPHY_MEGACATCHER;
		if (!fetch) return Ggen.TROPHY_MEGACATCHER;
	}
	if ( ((pd.trophy&Ggen.TROPHY_GOLDLORD)==0) && (pd.total_goldeggs>=Ggen.TROPHYPRICE_GOLDLORD) ) {
		pd.trophy|=Ggen.TROPHY_GOLDLORD;
		if (!fetch) return Ggen.TROPHY_GOLDLORD;
	}
	if ( ((pd.trophy&Ggen.TROPHY_ANTICOON)==0) && (pd.total_coon>=Ggen.TROPHYPRICE_ANTICOON) ) {
		pd.trophy|=Ggen.TROPHY_ANTICOON;
		if (!fetch) return Ggen.TROPHY_ANTICOON;
	}
	if ( ((pd.trophy&Ggen.TROPHY_LOVESINGER)==0) && (pd.total_rooster>=Ggen.TROPHYPRICE_LOVESINGER) ) {
		pd.trophy|=Ggen.TROPHY_LOVESINGER;
		if (!fetch) return Ggen.TROPHY_LOVESINGER;
	}
	if ( ((pd.trophy&Ggen.TROPHY_AGILITY)==0) && (pd.agility_max>=Ggen.TROPHYPRICE_AGILITY) ) {
		pd.trophy|=Ggen.TROPHY_AGILITY;
		if (!fetch) return Ggen.TROPHY_AGILITY;
	}
	return 0;
}

/**
 * Survival keeps only the best score, for example 120 eggs + 10 golden gives 170. Other modes add
 * the golden eggs, record the mission and resync the profile settings; indices above 51 only add
 * golden eggs and resync.
 */
public void missionPassed(int misIndex, int toteggs, int geggs) {
	if (Hub.Data.getMainData().gameMode==DataHolder.GAME_MODE_SURVIVAL) {
		int score=toteggs +CFG_GEGG_SCORE*geggs;
		if (score>Hub.Data.getProfileData().total_score) {
			Hub.Data.getProfileData().total_score=score;
		}
		return;
	}
	
	int m=misIndex;
	DataHolder.SaveDataProfile pd=Hub.Data.getProfileData();
	pd.gold_eggs+=geggs;
		if (m<TOTAL_MISSIONS) markMission(m);
	else
		switch(m) {		
		case SPECMISSION_GEGG:
			pd.missionsSpecial+=100;
			break;
		case SPECMISSION_COON:
			pd.missionsSpecial+=1;
			break;
		}
	syncProfileCfg();
}

public void markMission(int m) {
	DataHolder.SaveDataProfile pd=Hub.Data.getProfileData();
	// Bits 0-31 live in pd.missions and bits 32-63 in pd.reserved1; the 0xffffffffL masks stop a
	// negative int from filling the upper half. For example, m=40 is bit 8 of reserved1; m must be
	// in 0..63.
	long mis=((long)pd.missions&0xffffffffL)|(((long)pd.reserved1&0xffffffffL)<<32);
	mis|=(1L<<m);
	pd.missions=(int)(mis&0xffffffffL);
	pd.reserved1=(int)((mis>>32)&0xffffffffL);
}

public void unMarkMission(int m) {
	DataHolder.SaveDataProfile pd=Hub.Data.getProfileData();
	// Same 64-bit split as markMission, with bit m cleared.
	long mis=((long)pd.missions&0xffffffffL)|(((long)pd.reserved1&0xffffffffL)<<32);
	mis&=~(1L<<m);
	pd.missions=(int)(mis&0xffffffffL);
	pd.reserved1=(int)((mis>>32)&0xffffffffL);
}

public boolean isMissionMarked(int m) {
	DataHolder.SaveDataProfile pd=Hub.Data.getProfileData();
	// Same 64-bit split as markMission; true when bit m is set.
	long mis=((long)pd.missions&0xffffffffL)|(((long)pd.reserved1&0xffffffffL)<<32);
	return (((mis>>m)&1L)!=0);
}

}
