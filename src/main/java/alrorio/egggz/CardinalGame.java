/*
 * Runs one level of an egg-catching game. Each call to process(dt) pulls eggs from Ggen.gen and
 * rolls them down six perches. An egg is caught at the selected nest, broken on the ground, or
 * bounced by a spring. The same call drives bonuses, the enot, the rooster, chickens, clouds and
 * particles, and draw() renders that state in a fixed layer order. handle() turns touches into
 * nest choice, pause, info-screen steps and end-game buttons. Resumable state lives in a
 * serializable SaveData that loadData swaps in, so loadData must run before init for a restored
 * game to continue instead of restarting.
 */
package alrorio.egggz;

import android.graphics.Canvas;
import android.view.KeyEvent;

import java.io.Serializable;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.DynValFct;
import alrorio.engine.GameThread;
import alrorio.engine.Gm;
import alrorio.engine.GmAgConnector;
import alrorio.engine.GmMath;
import alrorio.engine.GmPsys;
import alrorio.engine.Gmf;
import alrorio.engine.Vals;

public class CardinalGame extends BaseGameLevel {
	/**
	 * Indices into the inherited Sprites array. draw and drawBgSprites loop over contiguous ranges
	 * (SP_BGA..SP_CHERDAK2, SP_OVLAP..SP_MON_EGG). SP_SPRING_L/R, SP_RUSH1..3, SP_LOT5/6 and the
	 * cloud sets are addressed as base plus offset, so reordering these values changes what gets
	 * drawn.
	 */
	public static final int SP_SKY = 0;
	public static final int SP_BGA = 1;
	public static final int SP_BG1 = 2;
	public static final int SP_BG2 = 3;
	public static final int SP_BG2_H1 = 4;
	public static final int SP_BG2_H2 = 5;
	public static final int SP_RAM = 6;
	public static final int SP_CHERDAK1 = 7;
	public static final int SP_CHERDAK2 = 8;
	public static final int SP_OVLAP = 9;
	public static final int SP_RUSH1 = 10;
	public static final int SP_RUSH2 = 11;
	public static final int SP_RUSH3 = 12;
	public static final int SP_MON_GEGG = 13;
	public static final int SP_MON_EGG = 14;
	public static final int SP_CLOUD11 = 15;
	public static final int SP_CLOUD12 = 16;
	public static final int SP_CLOUD13 = 17;
	public static final int SP_CLOUD21 = 18;
	public static final int SP_CLOUD22 = 19;
	public static final int SP_CLOUD23 = 20;
	public static final int SP_LOT5 = 21;
	public static final int SP_LOT6 = 22;
	public static final int SP_EGGREG = 23;
	public static final int SP_EGGOLD = 24;
	public static final int SP_HEART = 25;
	public static final int SP_HERO = 26;
	public static final int SP_HERO_SCARED = 27;
	public static final int SP_EYES = 28;
	public static final int SP_KONURA = 29;
	public static final int SP_DOG = 30;
	public static final int SP_ENOT = 31;
	public static final int SP_ANVIL = 32;
	public static final int SP_HRGLASS = 33;
	public static final int SP_MAGNET = 34;
	public static final int SP_FLOWBED1 = 35;
	public static final int SP_FLOWBED2 = 36;
	public static final int SP_EGGBROKEN = 37;
	public static final int SP_SPRING_L = 38;
	public static final int SP_SPRING_R = 39;
	public static final int SP_NESTGLOW = 40;
	public static final int SP_MAGNETGLOW = 41;
	public static final int SP_CHICKENGLOW = 42;
	public static final int SP_PETUX = 43;
	public static final int SP_HEDGE_ENOT = 44;
	public static final int SP_WIN = 45;
	public static final int SP_LOSE = 46;
	public static final int SP_HLP_DEVICE = 47;
	public static final int SP_HLP_LHAND = 48;
	public static final int SP_HLP_RHAND = 49;
	public static final int SP_END_RESTART = 50;
	public static final int SP_END_RETURN = 51;
	public static final int SP_AUTOSAVE = 52;
	
	/**
	 * Ground height for falling eggs: reaching it calls onEggLanding, and the broken-egg sprite is
	 * placed at this y.
	 */
	private static final int GS_GROUND_Y = 276;
	/**
	 * Only dbgSelectNest reads this: NB / 2 gives the three rows of nests on one side.
	 */
	private static final float NB = 6.0f;
	/**
	 * Start point of the bonus icon's flight in processBonusEffect, interpolated toward
	 * BONPLACE_X/Y (anvil, magnet, hourglass) or toward a spring position.
	 */
	private static final float GEGGPOS_X = 218;
	private static final float GEGGPOS_Y = 290;
	private static final float BONPLACE_X = 240;
	private static final float BONPLACE_Y = 42;
	/**
	 * While an egg falls above a spring, that spring follows the egg's x, clamped between
	 * SPRING_PX1 and SPRING_PX2. SPRING_UP raises the start of the jump parabola above the spring
	 * sprite.
	 */
	private static final float SPRING_PX1 = 160;
	private static final float SPRING_PX2 = 320;
	private static final float SPRING_PY = 288;
	private static final float SPRING_UP = 26;
	private static final int TXT_GEGGS = 0;
	private static final int TXT_TOTAL = 1;
	private static final int TXT_CNTDOWN = 2;
	/**
	 * Values of SaveData.gameMode. GMODE_END_GAME limits process() to end-screen animation and
	 * turns touches into button handling.
	 */
	private static final int GMODE_NORMAL = 0;
	private static final int GMODE_END_GAME = 1;
	private static final int ENOTBT_NONE = 0;
	private static final int ENOTBT_DOG = 1;
	private static final int ENOTBT_HEDGE = 2;
	/**
	 * Six nests times EGGSPERLOT slots. Egg slot i belongs to nest i / EGGSPERLOT, so nest 3 owns
	 * slots 12..15.
	 */
	private static final int EGGS_CNT = 24;
	/**
	 * These states sit above any bonus id. While an egg is on a perch, mEggState holds its bonus
	 * id (0 means regular), so tests of the form "state < EGGST_DEAD && state != 0" mean a gold or
	 * bonus egg still in play.
	 */
	private static final int EGGST_DEAD = 1000;
	private static final int EGGST_FALLEN = 1001;
	private static final int EGGST_JUMPING = 1002;
	private static final int EGGSPERLOT = 4;
	/**
	 * Multiplies dt in process(). Values above 10 switch to running process() that many whole
	 * times per frame instead of scaling dt.
	 */
	private static float mDbgTimerMult = 1;
	           
	/**
	 * Top-left corner of each chicken. Even indices are on the left (x 6), odd on the right (x
	 * 474), and initSpecialSprites mirrors the odd ones.
	 */
	private static final float[] chknPos = { 
		//x,  y
		6, 14,
		474, 14,
		
		6, 87,
		474, 87,
		
		6, 160,
		474, 160,
	};
	
	/** Нужные для взятия яйца сегменты. [x0 y0 x1 y1] * (lots+1) */
	private static final float[] mNestSegments = { 
		//x0       y0    x1     y1 
		240, 80, 	240, 280, //pause
		48, 52,  	126, 75,
		432, 52, 	354, 75,
		48, 142,  	126, 164,
		432, 142, 	354, 164,
		48, 215,  	126, 233,
		432, 215, 	354, 233,
	};
	
	/**
	 * Scratch for aiSelectNest: the nearest and second-nearest nest. Entry 0 of mNestSegments is
	 * the pause strip, so segment i maps to nest i - 1 and a -1 here means the pause strip or
	 * nothing.
	 */
	private static int[] mAiNests = { -1, -1 };
	
	/**
	 * Glow position (x, y) for each nest; selectNest reads entries num * 2 and num * 2 + 1 for
	 * both glow sprites.
	 */
	private static final float[] mNestGlowCoords = { 
		//x,  y
		130, 104,
		292, 104,
		
		130, 175,
		292, 175,
		
		130, 235,
		292, 235,
	};
	
	/**
	 * processEnot interpolates x between neighbouring entries. Position 0..1 uses entries 0 and 1,
	 * position 1..2 uses entries 1 and 2, which is why positions of 2 and above are cut off before
	 * indexing.
	 */
	private static final float[] mEnotCx = { //кривая движения ёныча, задано x
		//x
		480,
		206,
		-100,
	};
	
	/**
	 * Replaced as a whole object by loadData. All fields that must survive a save go here rather
	 * than into the members below.
	 */
	private SaveData mData = new SaveData();
	Ggen ggen = null;
	/**
	 * Per-chicken arrays indexed 0..5 like the nests. setChickenState also packs each state into 4
	 * bits of chStates.
	 */
	int[] mChickenSprites = new int[6];
	int[] mChickenStates = new int[6];
	float[] mChickenTimers = new float[6];
	/**
	 * Five heart slots. The heart at index lifes - 1 is the last one shown, which lifeInc and
	 * lifeDec rely on.
	 */
	int[] mHeartSprites = new int[5];
	/**
	 * Bit mask read from the profile; FP_* bits enable hedges, dog and flower beds, and the dog
	 * and hedge bits also drive the enot blockers.
	 */
	private int mFarmProgress = 0;
	
	GmPsys[] mPsInLove = new GmPsys[6];
	GmPsys[] mPsStars = new GmPsys[6];
	GmPsys mPsSparks = new GmPsys();
	
	/**
	 * Also makes the rooster's in-love effect fire once per visit rather than on every frame of
	 * its middle phase.
	 */
	private boolean mRoostEffectOn = false; //идёт ли сейчас эффект от петуха
	/**
	 * Only the first mNestsCount chickens are drawn, animated with particles or reachable by
	 * touch.
	 */
	private int mNestsCount = 4; //кол-во шестов
	/**
	 * Step in the help sequence of showHelpRelated: 0 means not started, 1 means the rules screen
	 * is up, 2 means the pause hint is up.
	 */
	private int mRulesShown = 0;
	private boolean survHelpShown = false;
	private boolean mPaused = false;
	private boolean mPrerenderedBg = false;
	GmAgConnector mBgAgc = null;
	//help animation
	private boolean mHelpAnimShow = false;
	/**
	 * Drives processHelpAnim; mHelpLastIq keeps the last phase so hands and mirroring change only
	 * when the phase changes.
	 */
	private float mHelpAnimTimer = 0;
	private int mHelpHeroSp = -1;
	private int mHelpLastIq = -1;
	/**
	 * Set by loadData and read by createClouds and startGame inside init, then cleared, so a later
	 * startGame call starts fresh.
	 */
	private boolean mDataWasRestored = false;
	private boolean mDbgAutoplay = false;
	/**
	 * Play-time clock for the hero's breathing, the magnet glow pulse and the end-button pulse.
	 */
	private float mCommonTimer = 0;
	/**
	 * Counts up to 300 and then saves. While it is below 1, draw fades the autosave icon from full
	 * to clear. init sets it to 10, so no icon shows on entry.
	 */
	private float mAutosaveTimer = 0;
	
	/**
	 * Last whole countdown value, so sounds and the digit change only when the value crosses an
	 * integer.
	 */
	private int mCntDownOldValue = 0;
	private float mCountDownTimer = 0;
	/**
	 * Per-side fade of a spring after an egg has bounced off it. The value, from 1 down to 0, is
	 * used directly as alpha.
	 */
	private float[] mSpringDissolveTimers = { 0, 0 };
	private int mBonSpringCurSide = 0;
	//ёныч
	private float mEnotStopTimer = 0;
	private int[] mCloudsSprites = { -1, -1, -1 };
	/**
	 * Phase accumulator for the swaying of the three SP_RUSH sprites.
	 */
	private float mRbang = 0;
	
	/**
	 * Per egg slot: sprite handle (-1 when the slot is free), path position and state. Position
	 * runs 0..1 along the perch, above 1 while falling, and from 2 upward while jumping off a
	 * spring.
	 */
	private int[] mEggSpr = new int[EGGS_CNT];
	private float[] mEggPos = new float[EGGS_CNT];
	private int[] mEggState = new int[EGGS_CNT];
	/** Coords of 2 corners of segment lines for each of 6 nests. */
	private float[] mLotCoords = new float[] {
		//x0, y0,  x1, y1,
		67, 82,		146, 111,		413, 82,	334, 111, //top lot
		67, 158,	146, 179,		413, 158,	334, 179,
		67, 227,	146, 240,		413, 227,	334, 240,
	};
	/**
	 * Seconds left of the broken-egg pause. While it is above 0, processLogic generates nothing,
	 * selectNest ignores input and the hero shows the scared sprites.
	 */
	private float mEggLossTimer = 0;
	/** Parabola functions found by 3 points for 2 perches */
	private float[] mEggPcf = new float[] {
		1, 2, 3, 4, 5,
		1, 2, 3, 4, 5,
	};
	/**
	 * Fraction 0..1 by which egg generation and egg speed are reduced. Events set it (1 after a
	 * loss or trophy, 0.9 after a spring jump), and processEggs lowers it by 0.5 per second, so a
	 * value of 1 fades out in 2 s.
	 */
	private float mLossSlower = 0; //замедлитель прогрессии генерации
	/**
	 * Delay before end-of-game touches are accepted. Once it drops to 0.5, processEndGameButtons
	 * starts growing the buttons.
	 */
	private float mEndGameTimer = 0; //время до завершения игры
	
	CardinalGame() {
	}
	
	@Override
	public void afterContLoad() {
	}
	
	/**
	 * Only pauses here. Resuming is left to the next touch in handle, which also starts a
	 * countdown.
	 */
	@Override
	public void onSystemPause(boolean doPause) {
		if (doPause)
			mPaused = true;
	}
	
	/**
	 * Order matters. Chicken sprites are created before the psInit* calls read their positions as
	 * emitters, and createClouds fixes the sky frame before startGame, whose resetGameData reads
	 * it back. startGame receives whether loadData supplied state.
	 */
	@Override
	public void init() {
		Ggen.gen.syncProfileCfg();
		createClouds();
		mNestsCount = Ggen.gen.cfgNests;
		initSpecialSprites();
		for(int i = 0; i < EGGS_CNT; i++) {
			mEggSpr[i] = -1;
		}
		psInitStars();
		psInitInLove();
		psInitSparks();
		synchronizeFarmProgress();
		if (Gm.DRAW_ENGINE == Gm.DRAWENGINE_AG)
			preBgCreate();
		startGame(!mDataWasRestored);
		mDataWasRestored = false;
		mAutosaveTimer = 10;
	}
	
	private void createClouds() {
		if (!mDataWasRestored) {
			// For a new game, (rand % 5) / 2 gives 0, 0, 1, 1, 2, so the index is 2, 2, 1, 1, 0:
			// frame 0 has a one-in-five chance, frames 1 and 2 two in five each. Campaign levels
			// then take the mission table's sky index.
			int skyIndex = 2 - ((int)(Math.random() * 4096) % 5) / 2;
			if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN) {
				int lev = Hub.Data.getProfileData().level;
				if (lev >= 0 && lev < Ggen.missions.length)
					skyIndex = (int)Ggen.missions[lev * Ggen.MP_COUNT + Ggen.MP_SKYINDEX];
			}
			mData.skyIndex = skyIndex;
		}
		Gm.sprite.setFrameIndex(Sprites[SP_SKY], mData.skyIndex);
		int startCld;
		// Sky frame 0 uses the second cloud set (CLOUD21..23); any other frame uses the first.
		switch (mData.skyIndex) {
		case 0:
			startCld = SP_CLOUD21;
			break;
		default:
			startCld = SP_CLOUD11;
			break;
		}
		
		for(int i = 0; i < mCloudsSprites.length; i++) {
			// With three clouds, (3 - i + 1) % 3 gives offsets 1, 0, 2 for i = 0, 1, 2, so each
			// cloud clones a different sprite of the set.
			mCloudsSprites[i] = 
					Gm.sprite.clone(Sprites[startCld + (mCloudsSprites.length - i + 1) % 3]);
		}
		
		//now fast-forward them to show in random positions starting with begining
		for(int i = 0; i < 10; i++)
			processClouds(10);
	}
	
	/**
	 * Copies the purchase bits from the profile and shows or hides the matching scenery. The dog
	 * and its kennel share one bit.
	 */
	private void synchronizeFarmProgress() {
		mFarmProgress = Hub.Data.getProfileData().farm_progress;
		Gm.sprite.visible[Sprites[SP_BG2_H1]] = ((mFarmProgress & Ggen.FP_HEDGE1) != 0);
		Gm.sprite.visible[Sprites[SP_BG2_H2]] = ((mFarmProgress & Ggen.FP_HEDGE2) != 0);
		
		Gm.sprite.visible[Sprites[SP_DOG]] = ((mFarmProgress & Ggen.FP_DOG) != 0);
		Gm.sprite.visible[Sprites[SP_KONURA]] = ((mFarmProgress & Ggen.FP_DOG) != 0);
		
		Gm.sprite.visible[Sprites[SP_FLOWBED1]] = ((mFarmProgress & Ggen.FP_FLOWER1) != 0);
		Gm.sprite.visible[Sprites[SP_FLOWBED2]] = ((mFarmProgress & Ggen.FP_FLOWER2) != 0);
	}
	
	@Override
	public void done() {
		for(int i = 0; i < mCloudsSprites.length; i++) {
			Gm.sprite.kill(mCloudsSprites[i]);
		}
		for(int i = 0; i < EGGS_CNT; i++) {
			Gm.sprite.kill(mEggSpr[i]);
		}
		for(int i = 0; i < 5; i++) {
			Gm.sprite.kill(mHeartSprites[i]);
		}
		for(int i = 0; i < mChickenSprites.length; i++) {
			Gm.sprite.kill(mChickenSprites[i]);
		}
		Informer.obj.hideInfoScreen(true);
		super.done();
	}
	
	public void initSurvival() {
		
	}
	
	/**
	 * Builds six chicken sprites from one sheet. Their idle timers are staggered by 1.2 s each
	 * plus random jitter so the chickens don't blink in step.
	 */
	private void initSpecialSprites() {
		//куры			
		for(int i = 0; i < 6; i++) {
			mChickenSprites[i] = Gm.sprite.create();
			int si = mChickenSprites[i];
			int texId = Gm.texManager.loadTexture("img/cardinal/anim1.png", false);
			
			Gm.sprite.setTexture(
					mChickenSprites[i], texId,
					0, 0, 504, 588, //xywh
					47, 7  //xn, yn 
					);
			mChickenStates[i] = Ggen.NESTATE_NORMAL;
			mChickenTimers[i] = 1.2f * i + (float)Math.random()*1.5f;
			Gm.sprite.blendMode[si] = Gmf.BM_ALPHA;
			Gm.sprite.filterMode[si] = Gmf.FLT_LINEAR;
			Gm.sprite.drawMode[si] = Gmf.DM_SIMPLE;
			float sc = 1;
			// Odd chickens are mirrored. Adding pivot * sc keeps the mirrored sprite inside its
			// chknPos box: chicken 1 gets x = 474 - 38 = 436.
			if (i % 2 != 0) sc = -1;
			Gm.sprite.scaleX[si] = sc;
			Gm.sprite.pivotX[si] = 38;
			Gm.sprite.pivotY[si] = 70;
			Gm.sprite.posX[si] = chknPos[i * 2 + 0] + Gm.sprite.pivotX[si] * sc;
			Gm.sprite.posY[si] = chknPos[i * 2 + 1] + Gm.sprite.pivotY[si];
			Gm.sprite.recalcMatrix(si);
			Gm.sprite.setFrameIndex(si, 0);
		}
		
		//heart
		for(int i = 0; i < 5; i++) {
			mHeartSprites[i] = Gm.sprite.clone(Sprites[SP_HEART]);
			// Each heart is the SP_HEART template shifted 26 px to the right per slot and hidden
			// until lifeInc shows it.
			Gm.sprite.posX[mHeartSprites[i]] += i * 26;
			Gm.sprite.visible[mHeartSprites[i]] = false;
			Gm.sprite.recalcMatrix(mHeartSprites[i]);
		}
	}
	
	private static final int TM_FOREVER = 100000; 
	
	/**
	 * NORMAL and INLOVE overwrite the given time (2 s and 8 s); only ANVILED keeps the caller's
	 * time. The last lines clear this chicken's 4-bit field in chStates and write evt into it. For
	 * chIdx 2 the mask is 0xfff0ff, so evt must fit in 4 bits.
	 */
	private void setChickenState(int chIdx, int evt, float time) {
		mChickenStates[chIdx] = evt;
		mChickenTimers[chIdx] = time;
		switch(mChickenStates[chIdx]) {
		case Ggen.NESTATE_NORMAL: //base
			mPsInLove[chIdx].isVisible = false;
			mPsStars[chIdx].isVisible = false;
			Gm.sprite.fpStart(mChickenSprites[chIdx], Gmf.FP_BACKWARD, 1, 16, 0, 6);
			mChickenTimers[chIdx] = 2;
			break;
		case Ggen.NESTATE_ANVILED: //need more eggs!
			Gm.sprite.fpStart(mChickenSprites[chIdx], Gmf.FP_FORWARD, 0, 16, 22, 37);
			mChickenTimers[chIdx] = time;
			mPsStars[chIdx].start();
			mPsStars[chIdx].isVisible = true;
			break;
		case Ggen.NESTATE_INLOVE: //со спец.эффектом
			Gm.sprite.fpStart(mChickenSprites[chIdx], Gmf.FP_FORWARD, 0, 16, 38, 46);
			mChickenTimers[chIdx] = 8;
			mPsInLove[chIdx].start();
			mPsInLove[chIdx].isVisible = true;
			break;
		}
		int mask = 0x00ffffff - (0x000f << (chIdx * 4));
		Ggen.gen.d.chStates &= mask;
		Ggen.gen.d.chStates |= (evt << (chIdx * 4));
	}
	
	/**
	 * Timers are clamped at 0, so the exact "== 0" test below works. Anviled and in-love chickens
	 * return to NORMAL when their timer runs out.
	 */
	private void processChickens(float dt) {
		for(int i = 0; i < 6; i++) {
			mChickenTimers[i] -= dt;
			if (mChickenTimers[i] < 0) {
				mChickenTimers[i] = 0;
			}
			switch(mChickenStates[i]) {
			case Ggen.NESTATE_NORMAL:
				if (mChickenTimers[i] == 0
				&& Gm.sprite.fpIsStopped(mChickenSprites[i])) 
				{
					// Idle loop: if the sprite is not on frame 7, play forward to 7 and hold 2.5
					// s; once at 7, play back to 0 and wait 3 to 7 s at random.
					if (Gm.sprite.getFrameIndex(mChickenSprites[i]) != 7) {
						Gm.sprite.fpStart(mChickenSprites[i], Gmf.FP_FORWARD, 1, 16, 0, 7);
						mChickenTimers[i] = 2.5f;   
					} else {
						Gm.sprite.fpStart(mChickenSprites[i], Gmf.FP_BACKWARD, 1, 16, 0, 7);
						mChickenTimers[i] = 3 + (float)Math.random()*4;
					}
				}
				break;
			case Ggen.NESTATE_ANVILED:
				if (mChickenTimers[i] <= 0)
					setChickenState(i, Ggen.NESTATE_NORMAL, 0);
				break;
			case Ggen.NESTATE_INLOVE: //со спец.эффектом
				if (mChickenTimers[i] <= 0) {
					setChickenState(i, Ggen.NESTATE_NORMAL, 0);
				}
				break;
			}
			Gm.sprite.process(mChickenSprites[i], dt);
		}
	}
	
	private void drawChickens() {
		// Perch sprites SP_LOT5/6 exist only for nests 5 and 6, so mNestsCount - 4 of them are
		// drawn: none with 4 nests, both with 6.
		for(int i = 0; i < mNestsCount - 4; i++)
			Gm.sprite.draw(Sprites[SP_LOT5 + i]);
		for(int i = 0; i < mNestsCount; i++) {
			Gm.sprite.draw(mChickenSprites[i]);
		}
	}
	
	//начало игры
	public void startGame(boolean resetData) {
		// Resets the generator for the current level before the eggs and sprites are cleared.
		// resetData is false when continuing from saved data.
		Ggen.gen.init(Hub.Data.getProfileData().level, 
				Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN);
		
		mEggLossTimer = 0;
		mEnotStopTimer = 0;
		mCommonTimer = 0;
		initEggs();
		
		Gm.sprite.visible[Sprites[SP_SPRING_L]] = false;
		Gm.sprite.visible[Sprites[SP_SPRING_R]] = false;	
		Gm.sprite.visible[Sprites[SP_NESTGLOW]] = false;
		Gm.sprite.colorA[Sprites[SP_NESTGLOW]] = 0;
		Gm.sprite.visible[Sprites[SP_MAGNETGLOW]] = false;
		Gm.sprite.visible[Sprites[SP_HERO_SCARED]] = false;
		setSpriteVisible(SP_END_RESTART, false);
		setSpriteVisible(SP_END_RETURN, false);
		setSpriteVisible(SP_EYES, false);
		processHero(0);
		
		int i;
		if (resetData) {
			resetGameData();
			// Fresh game: hearts are added one at a time through lifeInc so each pops in. The
			// restore branch below only makes the saved number of hearts visible.
			for(i = 0; i < Ggen.gen.cfgInitLifes; i++) {
				lifeInc(false);
			}
			//если это первая миссия, показать помощь об игре
			if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN
			&& Hub.Data.getProfileData().level == 0) 
			{
				showHelpRelated();
			}
			//если режим выживания, показать помощь об управлении
			if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL
			&& !survHelpShown) 
			{
				Informer.obj.updateInfo(
						Hub.Rs.getString(ResStrings.S_INFO_WORLD_CHAMPIONSHIP_AVAIL),
						Hub.Rs.getString(ResStrings.S_INFO_WORLD_CHAMPIONSHIP_AVAIL + 1)
						);
				Informer.obj.showInfoScreen(110, 20, 250, 240);
			}
		} else {
			Ggen.gen.d.eggs = mData.eggsCatched;
			for(i = 0; i < mData.lifes; i++)
				Gm.sprite.visible[mHeartSprites[i]] = true;
			
			// A restored game resumes on its end screen without re-applying rewards (applyInfo
			// false), or otherwise behind a countdown.
			if (mData.gameMode == GMODE_END_GAME) {
				startShowGameResult(false);
			} else {
				startCountdown();
			}
			processEnot(0);
		}
		// Applies the saved nest without glow or sound. mEggLossTimer was zeroed above, so
		// selectNest will not ignore the call.
		selectNest(mData.selNest, false);
		// Also clears every packed field in chStates and hides the per-chicken particles.
		for(i = 0; i < mChickenStates.length; i++)
			setChickenState(i, Ggen.NESTATE_NORMAL, 0);
		
		Texts[TXT_GEGGS].setIntValue(mData.goldCatched);
		updateEggsMon();
		Gm.sprite.fpStart(Sprites[SP_DOG], Gmf.FP_FORWARD, 9, 12, 0, 5);
	}
	
	/**
	 * Advances the first-mission help by one step per call: the rules screen with the help
	 * animation, then the pause hint. A call after the last step returns false and resets to 0, so
	 * handle stops consuming touches for help.
	 */
	private boolean showHelpRelated() {
		boolean z;
		switch(mRulesShown) {
		case 0:
			Informer.obj.updateInfo(
					Hub.Rs.getString(ResStrings.S_INFO_RULES),
					Hub.Rs.getString(ResStrings.S_INFO_RULES + 1)
					);
			Informer.obj.showCursor(43, 60);
			Informer.obj.showInfoScreen(119, 16, 244, 264);
			z = true;
			startShowHelpAnim();
			mRulesShown = 1;
			break;
		case 1:
			stopShowHelpAnim();
			Informer.obj.updateInfo(
					Hub.Rs.getString(ResStrings.S_INFO_PAUSE),
					Hub.Rs.getString(ResStrings.S_INFO_PAUSE + 1)
					);
			Informer.obj.showCursor(240, 180);
			Informer.obj.showInfoScreen(10, 10, 160, 140);
			z = true;
			mRulesShown = 2;
			break;
		default:
			z = false;
			mRulesShown = 0;
			break;
		}
		return z;
	}
	
	private void startShowHelpAnim() {
		mHelpAnimShow = true;
		// A small clone of the hero, centred at (240, 240), which processHelpAnim mirrors left and
		// right.
		mHelpHeroSp = Gm.sprite.clone(Sprites[SP_HERO]);
		Gm.sprite.scaleX[mHelpHeroSp] = Gm.sprite.scaleY[mHelpHeroSp] = 0.24f;
		Gm.sprite.posX[mHelpHeroSp] = 480/2;
		Gm.sprite.posY[mHelpHeroSp] = 480/2;
		Gm.sprite.setFrameIndex(mHelpHeroSp, 1);
		Gm.sprite.visible[Sprites[SP_HLP_LHAND]] = false;
		Gm.sprite.visible[Sprites[SP_HLP_RHAND]] = false;
		Gm.sprite.visible[Sprites[SP_HLP_DEVICE]] = true;
		Gm.sprite.recalcMatrix(mHelpHeroSp);
	}
	
	private void stopShowHelpAnim() {
		Gm.sprite.kill(mHelpHeroSp);
		mHelpAnimShow = false;
	}
	
	private void processHelpAnim(float dt) {
		mHelpAnimTimer += dt * 1.2f;
		// The timer runs 1.2 times faster than play time, and iq cycles 0..9 every 2 timer units
		// (about 1.67 s of play). Phase 1 shows the left hand and phase 6 shows the right hand
		// with the hero mirrored.
		int iq = ((int)(mHelpAnimTimer * 5) % 10);
		if (iq != mHelpLastIq) {
			mHelpLastIq = iq;
			switch(iq) {
			case 1:
				Gm.sprite.visible[Sprites[SP_HLP_LHAND]] = true;
				Gm.sprite.scaleX[mHelpHeroSp] = 0.24f;
				break;
			case 6:
				Gm.sprite.visible[Sprites[SP_HLP_RHAND]] = true;
				Gm.sprite.scaleX[mHelpHeroSp] = -0.24f;
				Gm.sprite.recalcMatrix(mHelpHeroSp);
				break;
			default:
				Gm.sprite.visible[Sprites[SP_HLP_LHAND]] = false;
				Gm.sprite.visible[Sprites[SP_HLP_RHAND]] = false;
				Gm.sprite.recalcMatrix(mHelpHeroSp);
				break;
			}
		}
	}
	
	private void drawHelpAnim() {
		Gm.sprite.draw(Sprites[SP_HLP_DEVICE]);
		Gm.sprite.draw(Sprites[SP_HLP_LHAND]);
		Gm.sprite.draw(Sprites[SP_HLP_RHAND]);
		Gm.sprite.draw(mHelpHeroSp);
	}
	
	/**
	 * Sets only mData and the rooster flag. The sky frame is read back from the sprite that
	 * createClouds set.
	 */
	private void resetGameData() {
		mData.gameMode = GMODE_NORMAL;
		mData.skyIndex = Gm.sprite.getFrameIndex(Sprites[SP_SKY]);
		mData.eggsCatched = 0;
		mData.goldCatched = 0;
		mData.selNest = 0;
		
		mData.enotTimer = 0;
		mData.enotPos = -1;
		mData.enotBlockType = ENOTBT_NONE;
		mData.enotBlockPos = 0;
		mData.bonusId = Ggen.GE_EMPTY;
		mData.bonusEffTime = 0;
		mData.bonusDuration = 0;
		mData.bonusAnvilChicken = -1;
		mData.bonusSpringPlaces = 0;
		mData.roosterSide = 0;
		mData.roosterTimer = 0;
		mData.lifes = 0;
		mData.eggsContinuous = 0; 
		mRoostEffectOn = false;
	}
	
	/**
	 * In survival the level always ends. In the campaign it restarts only when all lives are gone
	 * and a replay was asked for; otherwise control returns to the main game level.
	 */
	public void endGameLevel(boolean replay) {
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL) {
			Informer.obj.hideInfoScreen(true);
			Hub.Game.survivalPassed();
		}
		else {
			if (mData.lifes <= 0 && replay) 
				startGame(true);
			else
				Hub.Game.proceedWithMainGameLevel();
		}
	}
	
	
	@Override
	public void draw() {
		// In AG mode the sky, clouds and static scenery come from the single texture made in
		// preBgCreate.
		if (mPrerenderedBg) {
			Gm.sprite.draw(mBgAgc.getSprite());
		} else {
			drawBgSprites();
		}
		Gm.sprite.draw(Sprites[SP_DOG]);
		drawChickens();
		
		int i;
		for(i = 0; i < 2; i++) {
			//летящая пружина рисуется отдельно
			if (mData.bonusId == Ggen.GE_SPRING 
			&& mBonSpringCurSide == i
			&& (mData.bonusEffTime <= 0.95f)) {
				continue;
			}
			Gm.sprite.draw(Sprites[SP_SPRING_L + i]);
		}
		drawEggs();
		
		if (mData.gameMode != GMODE_END_GAME) {
			Gm.sprite.draw(Sprites[SP_HERO]);
			Gm.sprite.draw(Sprites[SP_HERO_SCARED]);
			Gm.sprite.draw(Sprites[SP_EYES]);
			Gm.sprite.draw(Sprites[SP_NESTGLOW]);
			Gm.sprite.draw(Sprites[SP_MAGNETGLOW]);
			if (Gm.sprite.colorA[Sprites[SP_CHICKENGLOW]] > 0)
				Gm.sprite.draw(Sprites[SP_CHICKENGLOW]);
		}
		for(i = SP_OVLAP; i <= SP_MON_EGG; i++)
			Gm.sprite.draw(Sprites[i]);
		Texts[TXT_GEGGS].draw();
		Texts[TXT_TOTAL].draw();
		for(i = 0; i < 5; i++)
			Gm.sprite.draw(mHeartSprites[i]);
		Gm.sprite.draw(Sprites[SP_PETUX]);
		if (mData.enotPos >= 0) {
			Gm.sprite.draw(Sprites[SP_ENOT]);
			Gm.sprite.draw(Sprites[SP_HEDGE_ENOT]);
		}
		drawBonusEffect();
		drawParticles();
		if (Gm.sprite.colorA[Sprites[SP_CHICKENGLOW]] > 0)
			Gm.sprite.draw(Sprites[SP_CHICKENGLOW]);
		//результат игры
		if (mData.gameMode == GMODE_END_GAME 
		&& Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_SURVIVAL) 
		{
			Gm.sprite.draw(Sprites[SP_WIN]);
			Gm.sprite.draw(Sprites[SP_LOSE]);
		}
		if (Informer.obj.isActive()) {
			Informer.obj.draw();
		}
		if (mCountDownTimer > 0) {
			Texts[TXT_CNTDOWN].draw();
		}
		if (mHelpAnimShow) {
			drawHelpAnim();
		}
		// The restart/return buttons are drawn from the same 0.5 s point at which
		// processEndGameButtons starts growing them from scale 0.
		if (isSpriteVisible(SP_END_RESTART) && mEndGameTimer <= 0.5f) {
			Gm.sprite.draw(Sprites[SP_END_RESTART]);
			Gm.sprite.draw(Sprites[SP_END_RETURN]);
		}
		if (mAutosaveTimer < 1) {
			// Alpha is 1 - timer: fully opaque right after a save (timer 0), gone at 1 s.
			Gm.sprite.colorA[Sprites[SP_AUTOSAVE]] = 1 - mAutosaveTimer;
			Gm.sprite.draw(Sprites[SP_AUTOSAVE]);
		}
		if (mPaused) {
			Hub.Processor.getThread().doDrawPaused();
		}
	}
	
	/**
	 * Also used by preBgCreate to paint the same layers onto an offscreen canvas.
	 */
	private void drawBgSprites() {
		Gm.sprite.draw(Sprites[SP_SKY]);
		for(int i = 0; i < mCloudsSprites.length; i++) {
			Gm.sprite.draw(mCloudsSprites[i]);
		}
		for(int i = SP_BGA; i <= SP_CHERDAK2; i++)
			Gm.sprite.draw(Sprites[i]);
		//konura и 2 клумбочки
		Gm.sprite.draw(Sprites[SP_KONURA]);
		Gm.sprite.draw(Sprites[SP_FLOWBED1]);
		Gm.sprite.draw(Sprites[SP_FLOWBED2]);
	}
	
	//рисуем партикли
	private void drawParticles() {
		for(int i = 0; i < mNestsCount; i++) {
			if (mPsStars[i].isVisible)
				mPsStars[i].draw();
			if (mPsInLove[i].isVisible)
				mPsInLove[i].draw();
		}
		if (!mPsSparks.isDead()) {
			mPsSparks.draw();
		}
	}
	
	//яйцо поймано
	private void addEgg(int scoresInc, int gold) {
		if (scoresInc != 0) {
			mData.eggsCatched += scoresInc; 
			mData.eggsContinuous += scoresInc;
			if (Hub.Data.getProfileData().agility_max < mData.eggsContinuous) {
				Hub.Data.getProfileData().agility_max = mData.eggsContinuous;
				if (Ggen.gen.checkTrophy(false) == Ggen.TROPHY_AGILITY) {
					Informer.obj.showTrophy(Ggen.TROPHY_AGILITY);
					mLossSlower = 1;
				}
			}
			//анимации увеличения результата
			Gm.sprite.setDynVal(Sprites[SP_MON_EGG], 
					Gmf.DV_SCALE, 0, DynValFct.RULE_EASE_IN_OUT, 
					1.2f, 1.2f, 0, 0, false); 
			Gm.sprite.setDynVal(Sprites[SP_MON_EGG], 
					Gmf.DV_SCALE, 0.25f, DynValFct.RULE_EASE_IN_OUT, 
					1.0f, 1.0f, 0, 0, false);
			updateEggsMon();
			
			Hub.Data.getProfileData().total_eggs += scoresInc;
			if (Ggen.gen.checkTrophy(false) == Ggen.TROPHY_MEGACATCHER) {
				Informer.obj.showTrophy(Ggen.TROPHY_MEGACATCHER);
				mLossSlower = 1;
			}
		}
		if (gold != 0) {
			mData.goldCatched += gold;
			float ang;
			// Picks a tilt of +7 or -7 degrees at random; the gold icon returns to 0 by 0.25 s.
			if ((float)Math.random() * 2 - 1 < 0)
				ang = -7;
			else
				ang = 7;
			Gm.sprite.setDynVal(Sprites[SP_MON_GEGG], 
					Gmf.DV_ROT, 0, DynValFct.RULE_EASE_IN_OUT, 
					ang, 0f, 0f, 0f, false);
			
			Gm.sprite.setDynVal(Sprites[SP_MON_GEGG], 
					Gmf.DV_ROT, 0.25f, DynValFct.RULE_EASE_IN_OUT, 
					0, 0f, 0f, 0f, false);
			
			Texts[TXT_GEGGS].setIntValue(mData.goldCatched);
			
			Hub.Data.getProfileData().total_goldeggs += gold;
			if (Ggen.gen.checkTrophy(false) == Ggen.TROPHY_GOLDLORD) {
				Informer.obj.showTrophy(Ggen.TROPHY_GOLDLORD);
				mLossSlower = 1;
			}
		}
	}
	
	/**
	 * Campaign shows how many eggs remain (total 200 with 150 caught shows 50); other modes show
	 * eggs caught.
	 */
	private void updateEggsMon() {
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN)
			Texts[TXT_TOTAL].setIntValue(Ggen.gen.getTotalEggs() - mData.eggsCatched);
		else
			Texts[TXT_TOTAL].setIntValue(mData.eggsCatched);
	}
	
	@Override
	public Object getSaveData() {
		// Returns the live object, so saving copies whatever state it holds at that moment.
		return mData;
	}
	
	/**
	 * Only stores the data and sets the flag; init and startGame apply it. If the cast fails, the
	 * trace is printed and the previous mData stays.
	 */
	@Override
	public void loadData(Object load_data) {
		if (load_data == null) {
			return;
		}
		try {
			mData = (SaveData)load_data;
			mDataWasRestored = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void openAfterResume() {
		
	}
	
	@Override
	public boolean handle(GameThread.ControlMessage msg) {
		// Query results are passed on even while a dialog is open; everything else is swallowed by
		// an active dialog.
		if (msg.message == Vals.QUERY_RESULT) {
			Hub.Data.processQueries(msg.val1);
		}
		if (Hub.Data.isDlgActive())
			return true;
		if (msg.message == Vals.TOUCH_DOWN) {
			// A touch first closes a paused state and tries to close the info screen. If the
			// screen stays up, the touch is consumed. If it closes, the next help step may open,
			// or play resumes after a countdown.
			if (Informer.obj.isActive()) {
				if (mPaused)
					mPaused = false;
				if (!Informer.obj.hideInfoScreen(false)) {
					return true;
				}
				if (mRulesShown >= 1) {
					if (showHelpRelated()) {
						return true;
					}
				} else if (mData.gameMode != GMODE_END_GAME) {
					startCountdown();
					return true;
				}
			}
			if (mPaused) {
				mPaused = false;
				if (mData.gameMode != GMODE_END_GAME) {
					startCountdown();
				}
				return true;
			}
			
			// Touches are ignored during the countdown so it cannot be skipped into a nest change.
			if (mCountDownTimer > 0) {
				return true;
			}
			float px = msg.val1;
			float py = msg.val2;
			
			switch(mData.gameMode) {
			case GMODE_NORMAL:
				aiSelectNest(px, py);
				break;
			case GMODE_END_GAME:
				// Before the timer runs out, end-game touches do nothing. With no buttons shown (a
				// win, or survival), any touch leaves the level.
				if (mEndGameTimer <= 0) {
					if (!isSpriteVisible(SP_END_RESTART)) {
						endGameLevel(false);
						break;
					}
					if (Gm.sprite.utIsInArea(Sprites[SP_END_RESTART], px, py)) {
						Hub.Sound.playSound(R.raw.btn_press);
						Hub.Sound.playSound(R.raw.cg_ge1);
						endGameLevel(true);
					}
					if (Gm.sprite.utIsInArea(Sprites[SP_END_RETURN], px, py)) {
						Hub.Sound.playSound(R.raw.menu_btn);
						endGameLevel(false);
					}
				}
				break;
			}
		}
		handleTestActions(msg);
		return false;
	}
	
	//выбирает насест в зависимости от координат клика
	private void aiSelectNest(float px, float py) {
		float minD = 100000;
		float minR = minD;
		int index = -1;
		int indR = -1;
		int i;
		for(i = 0; i <= mNestsCount; i++) {
			float d = GmMath.calcDistToSegment(px, py, 
					mNestSegments[i * 4 + 0], 
					mNestSegments[i * 4 + 1],
					mNestSegments[i * 4 + 2],
					mNestSegments[i * 4 + 3] 
					);		
			if (d < minD) {
				// A new nearest point pushes the old nearest into second place, so the runner-up
				// is never lost.
				minR = minD;
				indR = index;
				minD = d;
				index = i;
			} else {
				if (d < minR) {
					minR = d;
					indR = i;
				}
			}
		}		
		if (index == 0) { //пауза
			mPaused = !mPaused;
			Hub.Sound.playSound(R.raw.btn_press);
		} else {
			mAiNests[0] = index - 1;
			mAiNests[1] = indR - 1;
			if (mAiNests[0] >= 0 && mAiNests[1] >= 0 
					&& Math.abs(minD - minR) < 10) { //спорный выбор => насест с самым продвинутым яйцом
				int nest = mAiNests[0]; 
				float maxEp = -1;
				for(int j = 0; j < 2; j++) {
					for(i = 0; i < 4; i++) {
						//проверка яйца
						int ei = mAiNests[j] * 4 + i;
						if (mEggState[ei] >= EGGST_DEAD) {
							continue;
						}
						// Eggs past 1.22 have left the catch window, so they are no longer worth
						// switching for.
						if (mEggPos[ei] < 1.22f
						&& mEggPos[ei] > maxEp) {
							maxEp = mEggPos[ei];
							nest = mAiNests[j];
						}
					}
				}
				index = nest + 1;
			}
			if (index > 0)
				selectNest(index - 1, true);
		}
	}
	
	//выбор насеста
	private void selectNest(int num, boolean highlight) {
		// Nest changes are ignored during the broken-egg pause, which also blocks the saved nest
		// applied by startGame if that pause were running.
		if (mEggLossTimer > 0) 
			return;
		int oldSelNest = mData.selNest;
		mData.selNest = num;
		Gm.sprite.posX[Sprites[SP_MAGNETGLOW]] = 
			Gm.sprite.posX[Sprites[SP_NESTGLOW]] = mNestGlowCoords[num * 2 + 0];
		Gm.sprite.posY[Sprites[SP_MAGNETGLOW]] = 
			Gm.sprite.posY[Sprites[SP_NESTGLOW]] = mNestGlowCoords[num * 2 + 1];
		if (highlight) {
			Gm.sprite.visible[Sprites[SP_CHICKENGLOW]] = true;
			// Offsets from the chicken's position place the glow over it. The two-key colour and
			// scale animations flash it in and fade it out over 0.3 s.
			Gm.sprite.posX[Sprites[SP_CHICKENGLOW]] = 
					Gm.sprite.posX[mChickenSprites[num]] - 44 + 45;
			Gm.sprite.posY[Sprites[SP_CHICKENGLOW]] = 
					Gm.sprite.posY[mChickenSprites[num]] - 76 + 45;
			//подсветка курицы
			Gm.sprite.setDynVal(Sprites[SP_CHICKENGLOW], Gmf.DV_COLOR, 
					0, DynValFct.RULE_LINEAR, 
					1, 1, 1, 1, false);
			Gm.sprite.setDynVal(Sprites[SP_CHICKENGLOW], Gmf.DV_COLOR, 
					0.3f, DynValFct.RULE_LINEAR, 
					0, 0, 0, 0, false);
			
			float scaleval = 1;
			if (Gm.DRAW_ENGINE == Gm.DRAWENGINE_AG)
				scaleval = 0.5f;
			
			Gm.sprite.setDynVal(Sprites[SP_CHICKENGLOW], Gmf.DV_SCALE, 
					0, DynValFct.RULE_LINEAR, 
					1 * scaleval, 1 * scaleval, 0, 0, false); 
			Gm.sprite.setDynVal(Sprites[SP_CHICKENGLOW], Gmf.DV_SCALE, 
					0.3f, DynValFct.RULE_LINEAR, 
					1.3f * scaleval, 1.3f * scaleval, 0, 0, false);
			Gm.sprite.recalcMatrix(Sprites[SP_CHICKENGLOW]);
		} else {
			Gm.sprite.visible[Sprites[SP_CHICKENGLOW]] = false;
		}
		// Hero frame selNest / 2 gives the row (0 top to 2 bottom); processHero mirrors the hero
		// for odd nests.
		Gm.sprite.setFrameIndex(Sprites[SP_HERO], mData.selNest / 2);
		processHero(0);
		// The selection sound plays only for a real change made by touch or debug, not for
		// restores.
		if (highlight && mData.selNest != oldSelNest)
			Hub.Sound.playSound(R.raw.cg_sel);
	}
	
	private void handleTestActions(GameThread.ControlMessage msg) {
		// Keys act only when debug keys are enabled and only on KEY_DOWN messages.
		if (!Hub.DebugKeysAvailable) return;
		if (msg.message != Vals.KEY_DOWN)
			return;
		switch(msg.val1) {
		case KeyEvent.KEYCODE_Z:
			dbgSelectNest(0);
			break;
		case KeyEvent.KEYCODE_SLASH:
			dbgSelectNest(1);
			break;
		case KeyEvent.KEYCODE_P:
			mDbgAutoplay = !mDbgAutoplay;
			break;
		case KeyEvent.KEYCODE_A:
			setChickenState(3, Ggen.NESTATE_ANVILED, 0);
			break;
		case KeyEvent.KEYCODE_L:
			setChickenState(2, Ggen.NESTATE_INLOVE, 0);
			break;
		case KeyEvent.KEYCODE_8:
			mDbgTimerMult = 0.5f;
			break;
		case KeyEvent.KEYCODE_9:
			mDbgTimerMult = 5f;
			break;
		case KeyEvent.KEYCODE_O:
			if (mDbgTimerMult < 1) {
				mDbgTimerMult = 1;
			} else {
				mDbgTimerMult = 0.1f;
			}
			break;
		case KeyEvent.KEYCODE_Q:
			mDbgTimerMult = 20f;
			break;
		case KeyEvent.KEYCODE_S:
			mAutosaveTimer = 295; 
			break;
		case KeyEvent.KEYCODE_1:
			mDbgTimerMult = 1;
			break;
		case KeyEvent.KEYCODE_M:
			// Campaign: credits 98% of the mission's egg total (total 200 gives 196) together with
			// an estimate of its gold. addEgg does not check for completion, so the level ends on
			// the next real catches. Other modes add a fixed 50 eggs and 8 gold.
			if (Hub.Data.getMainData().gameMode
					== DataHolder.GAME_MODE_CAMPAIGN) 
			{
				final float coonMult;
				int m = Hub.Data.getProfileData().level;
				if (Ggen.missions[m * Ggen.MP_COUNT + Ggen.MP_COON] != 0)
					coonMult = 1 - (1 / Ggen.missions[m * Ggen.MP_COUNT + Ggen.MP_COON]
							* (1 - Ggen.gen.cfgExtraCoon * 0.01f));
				else
					coonMult = 1;				
				
				int geggs = 0;
				if (Ggen.missions[m * Ggen.MP_COUNT + Ggen.MP_GEGG] != 0)
					geggs = (int)(Ggen.missions[m * Ggen.MP_COUNT + Ggen.MP_TOTALEGGS]
							/ Ggen.missions[m * Ggen.MP_COUNT + Ggen.MP_GEGG]
							* (1 + (Ggen.gen.cfgExtraGegg / 100f))
							* coonMult);
				int toteggs = ((int)Ggen.missions[
				                            m * Ggen.MP_COUNT + Ggen.MP_TOTALEGGS
				                            ]) * 98 / 100;
				addEgg(toteggs, geggs);
			} else
			{
				addEgg(50, 8);
				Ggen.gen.d.eggs += 50;
			}
			break;
		case KeyEvent.KEYCODE_T:
			Informer.obj.showTrophy(Ggen.TROPHY_MEGACATCHER);
			mLossSlower = 1;
			break;
		case KeyEvent.KEYCODE_H:
			Runtime.getRuntime().halt(0);
			break;
		case KeyEvent.KEYCODE_R:
			showRooster();
			break;
		}
	}
	
	/**
	 * Picks the nest on one side (0 left, 1 right) holding the live egg furthest along below 1.22,
	 * looking at nests side, side + 2 and side + 4.
	 */
	private void dbgSelectNest(int side) {
		//find most prioritized egg and select it
		float maxEp = 0;
		int j, i, ei;
		int nest = 0;
		for(j = 0; j < NB / 2; j++) {
			for(i = 0; i < 4; i++) {
				//проверка яйца
				ei = (j * 2 + side) * 4 + i;
				if (mEggState[ei] >= EGGST_DEAD) {
					continue;
				}
				if (mEggPos[ei] < 1.22f
				&& mEggPos[ei] > maxEp) {
					maxEp = mEggPos[ei];
					nest = j * 2 + side;
				}
			}
		}
		selectNest(nest, true);
	}
	
	@Override
	public void process(float dt) {
		// While paused, sleeps 80 ms per frame to idle the game thread and advances nothing.
		if (mPaused) {
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
			}
			return;
		}
		// Multipliers above 10 run that many full steps per frame with the multiplier set to 1 for
		// the duration. A value of 20 gives 20 normal steps.
		if (mDbgTimerMult > 10) {
			float dtm = mDbgTimerMult;
			mDbgTimerMult = 1;
			for(int i = 0; i < (int)dtm; i++)
				process(dt); 
			mDbgTimerMult = dtm;
			return;
		}
		dt *= mDbgTimerMult;
		// The countdown freezes everything else until it ends.
		if (mCountDownTimer > 0) {
			processCountdown(dt);
			return;
		}
		float bonEggMult = 1;
		// The hourglass bonus halves dt only for generation and egg movement; animations keep
		// normal speed.
		if (mData.bonusId == Ggen.GE_SLOW)
			//egg moves slower
			bonEggMult = 0.5f;
		if (mDbgAutoplay)
			dbgProcessAutoplay();
		mCommonTimer += dt;
		for(int i = 0; i < 5; i++)
			Gm.sprite.process(mHeartSprites[i], dt);
		// End screen: only scenery, chickens, particles and the result sprites move, and no eggs
		// or generation run.
		if (mData.gameMode == GMODE_END_GAME) {
			Gm.sprite.process(Sprites[SP_WIN], dt);
			Gm.sprite.process(Sprites[SP_LOSE], dt);
			
			processChickens(dt);
			processBgAnim(dt);
			psProcessStars(dt);
			psProcessInLove(dt);
			psProcessSparks(dt);
			
			mEndGameTimer -= dt;
			if (mEndGameTimer < 0)
				mEndGameTimer = 0;
				
			if (isSpriteVisible(SP_END_RESTART))
				processEndGameButtons();
			
			Informer.obj.process(dt);
			return;
		}
		
		// While an info screen is up, the game is held and only chickens, the glow and the
		// counters animate.
		if (Informer.obj.isActive()) {
			Informer.obj.process(dt);
			processChickens(dt);
			Gm.sprite.process(Sprites[SP_CHICKENGLOW], dt, true);
			Gm.sprite.process(Sprites[SP_MON_GEGG], dt);
			Gm.sprite.process(Sprites[SP_MON_EGG], dt);
			if (mHelpAnimShow)
				processHelpAnim(dt);
			return;
		}
		
		processLogic(dt * bonEggMult);
		processChickens(dt);
		processEggs(dt * bonEggMult);
		processClouds(dt);
		processBgAnim(dt);
		processBonusEffect(dt);
		processHero(dt);
		processEnot(dt);
		processRooster(dt);
		Gm.sprite.process(Sprites[SP_MON_GEGG], dt);
		Gm.sprite.process(Sprites[SP_MON_EGG], dt);
		
		psProcessStars(dt);
		psProcessInLove(dt);
		psProcessSparks(dt);
		Gm.sprite.process(Sprites[SP_NESTGLOW], dt, true);
		// The nest glow stays visible only while its fade is above 0 and no egg is breaking.
		Gm.sprite.visible[Sprites[SP_NESTGLOW]] = (
				Gm.sprite.colorA[Sprites[SP_NESTGLOW]] > 0 && mEggLossTimer <= 0
				);
		Gm.sprite.process(Sprites[SP_CHICKENGLOW], dt, true);
		
		// Keeps the gold counter text following the wobble that addEgg puts on the gold icon.
		Texts[TXT_GEGGS].totRot = - Gm.sprite.rotZ[Sprites[SP_MON_GEGG]];
		Texts[TXT_GEGGS].applyTransform();
		
		// Saves every 300 s of unpaused play time. mLossSlower 0.1 slightly slows eggs for a
		// moment after the save.
		mAutosaveTimer += dt;
		if (mAutosaveTimer > 300) {
			mAutosaveTimer = 0;
			mLossSlower = 0.1f;
			Hub.Data.saveAll();
		}
	}
	
	private void processCountdown(float dt) {
		// Starting from 3 and falling at 2 units per second, the countdown lasts 1.5 s. The
		// fractional part a drives alpha and scale 2 - a, so each digit grows from 1x to 2x while
		// it fades.
		mCountDownTimer -= dt * 2;
		float a = mCountDownTimer - (float)Math.floor(mCountDownTimer);
		Texts[TXT_CNTDOWN].setColor(1, 1, 1, a);
		// The digit shown is the whole part + 1: 3, then 2, then 1. The first two play tone1 and
		// the last plays tone2. When the timer goes negative, (int) truncates to 0, so nothing
		// repeats.
		if (mCntDownOldValue != (int)mCountDownTimer) {
			mCntDownOldValue = (int)mCountDownTimer;
			switch(mCntDownOldValue)  {
			case 0:
				Hub.Sound.playSound(R.raw.cg_tone2);
				break;
			case 1:
			case 2:
				Hub.Sound.playSound(R.raw.cg_tone1);
				break;
			}
			Texts[TXT_CNTDOWN].setIntValue(mCntDownOldValue + 1);
		}
		Texts[TXT_CNTDOWN].totScaleX = Texts[TXT_CNTDOWN].totScaleY
			 = 2 - a;
		Texts[TXT_CNTDOWN].applyTransform();
	}
	
	private void startCountdown() {
		mCountDownTimer = 3;
	}
	
	/**
	 * Autoplay: any live egg counts (start value -100), and the nest changes only when a different
	 * one holds the furthest egg below 1.22.
	 */
	private void dbgProcessAutoplay() {
		//find most prioritized egg and select it
		float maxEp = -100;
		int j, i, ei;
		int nest = 0;
		for(j = 0; j < mNestsCount; j++) {
			for(i = 0; i < 4; i++) {
				//проверка яйца
				ei = j * 4 + i;
				if (mEggState[ei] >= EGGST_DEAD) {
					continue;
				}
				if (mEggPos[ei] < 1.22f
				&& mEggPos[ei] > maxEp) {
					maxEp = mEggPos[ei];
					nest = j;
				}
			}
		}
		if (mData.selNest != nest)
			selectNest(nest, true);
	}
	
	/**
	 * The rooster's timer decides its phase. Phase 0 rises from y 450 to 320 at 1.8 times speed
	 * (about 0.56 s) with a 4π-rate wobble. Phase 1 flaps and, once per visit, puts the chickens
	 * on its side in love. Phase 2 sinks, and from 3 on the rooster is removed. Side 1 stands at x
	 * 60 facing right, side 2 at x 420 mirrored.
	 */
	private void processRooster(float dt) {
		int si = Sprites[SP_PETUX]; 
		if (mData.roosterSide == 0) {
			Gm.sprite.visible[si] = false;
		} else {
			Gm.sprite.visible[si] = true;
			float t = mData.roosterTimer;
			Gm.sprite.posX[si] = 
				(mData.roosterSide - 1) * 360 + 60;
			Gm.sprite.scaleX[si] =
				3 - mData.roosterSide * 2;
			
			float kt = 1;
			switch((int)t) {
			case 0:
				Gm.sprite.setFrameIndex(si, 0);
				Gm.sprite.posY[si] = 130 * (1 - t) + 320;
				Gm.sprite.rotZ[si] = GmMath.cos(t * 12.566371f) * 3;
				kt = 1.8f;
				break;
			case 1:
				Gm.sprite.setFrameIndex(si, ((int)(t * 10) % 2) + 1);
				Gm.sprite.posY[si] = 320;
				Gm.sprite.rotZ[si] = 0;
				if (!mRoostEffectOn) {
					for(int i = 0; i < mNestsCount; i++) {
						// Side 1 affects even (left) chickens and side 2 odd ones. Anviled
						// chickens keep their state.
						if (i % 2 == mData.roosterSide - 1) {
							if (mChickenStates[i] != Ggen.NESTATE_ANVILED)
								setChickenState(i, Ggen.NESTATE_INLOVE, 0);
						}
					}
					mRoostEffectOn = true;
					Hub.Sound.playSound(R.raw.cg_rooster); 
				}
				break;
			case 2:
				Gm.sprite.setFrameIndex(si, 0);
				t -= 2;
				Gm.sprite.posY[si] = 130 * t + 320;
				Gm.sprite.rotZ[si] = GmMath.cos(t * 12.566371f) * 3;
				kt = 1.8f;
				break;
			default:
				mData.roosterSide = 0;
				mRoostEffectOn = false;
				break;
			}
			Gm.sprite.recalcMatrix(si);
			mData.roosterTimer += dt * kt;
		}
	}
	
	/**
	 * A spring whose side bit has been cleared fades out over its dissolve timer. The magnet glow
	 * pulses between black and white. The active bonus then runs in two stages on bonusEffTime:
	 * 0..1 is the icon's flight from the egg's position, and past 1 is its effect.
	 */
	private void processBonusEffect(float dt) {
		int curSp;
		
		for(int i = 0; i < 2; i++) {
			int ss = Sprites[SP_SPRING_L + i];
			Gm.sprite.process(ss, dt, true);
			if (Gm.sprite.visible[ss]) {
				if ((mData.bonusSpringPlaces & (i + 1)) == 0) { 
					mSpringDissolveTimers[i] -= dt;
					if (mSpringDissolveTimers[i] <= 0) {
						Gm.sprite.visible[ss] = false;
					} else {
						Gm.sprite.colorA[ss] = mSpringDissolveTimers[i];
					}
				}
			}
		}
		
		Gm.sprite.visible[Sprites[SP_MAGNETGLOW]] = 
			(mData.bonusId == Ggen.GE_MAGNET
			&& mData.bonusDuration > 0
			&& mEggLossTimer <= 0);
			
		if (Gm.sprite.visible[Sprites[SP_MAGNETGLOW]]) {
			Gm.sprite.colorB[Sprites[SP_MAGNETGLOW]] = 
				Gm.sprite.colorG[Sprites[SP_MAGNETGLOW]] = 
				Gm.sprite.colorR[Sprites[SP_MAGNETGLOW]] = 
					(0.5f + 0.5f * (float)Math.sin(mCommonTimer * 24.0));
		}
			
		float t = mData.bonusEffTime;
		float dtk = 1;
		switch(mData.bonusId) {
		case Ggen.GE_ANVIL:
			curSp = Sprites[SP_ANVIL];
			break;
		case Ggen.GE_SPRING:
			curSp = Sprites[SP_SPRING_L + mBonSpringCurSide];
			break;
		case Ggen.GE_MAGNET:
			curSp = Sprites[SP_MAGNET];
			break;
		case Ggen.GE_SLOW:
			curSp = Sprites[SP_HRGLASS];
			break;
		default:
			return;
		}
		float alphaMult = 0;
		if (t <= 1) {
			switch(mData.bonusId) {
			// The anvil deliberately falls through into the hourglass and magnet path. It shares
			// their straight flight to BONPLACE but fades out on the way (alpha 1 - t).
			case Ggen.GE_ANVIL: //anvil
				alphaMult = 1;
			case Ggen.GE_SLOW:
			case Ggen.GE_MAGNET:
				Gm.sprite.posX[curSp] = GEGGPOS_X * (1 - t) + BONPLACE_X * t;
				Gm.sprite.posY[curSp] = GEGGPOS_Y * (1 - t) + BONPLACE_Y * t;
				dtk = 2;
				break;
			case Ggen.GE_SPRING: //spring
				Gm.sprite.posX[curSp] = GEGGPOS_X * (1 - t) + (
						(mBonSpringCurSide == 0) 
						? SPRING_PX1
						: SPRING_PX2
						) * t;
				// The spring flies along an arc: the -120 * t * (1 - t) term lifts it 30 px above
				// the straight line at t = 0.5. dtk 3 makes the flight last 1/3 s, against 0.5 s
				// for the other icons.
				Gm.sprite.posY[curSp] = GEGGPOS_Y * (1 - t) + SPRING_PY * t 
					- 120 * t * (1 - t);
				dtk = 3;
				break;
			}
			Gm.sprite.scaleX[curSp] = 0.8f + 0.2f * t + 
					0.1f * ((float)Math.sin(t * 2 * Math.PI));
			Gm.sprite.scaleY[curSp] = Gm.sprite.scaleX[curSp];
			Gm.sprite.colorA[curSp] = 1 - alphaMult * t;
			Gm.sprite.recalcMatrix(curSp);
		} else { //после первого этапа анимации
			t--;
			switch(mData.bonusId) {
			case Ggen.GE_ANVIL: //anvil
				Gm.sprite.colorA[curSp] = 1;
				if (mData.bonusAnvilChicken != -1) {
					float sx, sy;
					int spId = mChickenSprites[mData.bonusAnvilChicken];
					sx = Gm.sprite.posX[spId];
					// The anvil drops from y -100 onto the chosen chicken at 2.2 times speed. The
					// effects fire in the frame whose step carries t past 1, so the spin, the
					// chicken squash, the anviled state and the sound happen exactly once.
					if (t <= 1) {
						float cpy = Gm.sprite.posY[spId] - 70;
						sy = (1-t) * -100 + t * cpy;
						dtk = 2.2f;
						if (dtk * dt + t > 1) {
							float sc = 1;
							if (mData.bonusAnvilChicken % 2 != 0) sc = -1;
							Gm.sprite.setDynVal(
									Sprites[SP_ANVIL], Gmf.DV_ROT, 
									2, DynValFct.RULE_LINEAR, 
									700 * sc, 0, 0, 0, true);
							Gm.sprite.setDynVal(spId, Gmf.DV_SCALE, 
									0, DynValFct.RULE_LINEAR, 
									1.2f * sc, 0.7f, 0, 0, false);
							Gm.sprite.setDynVal(spId, Gmf.DV_SCALE, 
									0.25f, DynValFct.RULE_LINEAR, 
									1 * sc, 1, 0, 0, false);
							
							setChickenState(mData.bonusAnvilChicken, Ggen.NESTATE_ANVILED, Ggen.CFG_ANVIL_DURATION);
							
							Hub.Sound.playSound(R.raw.cg_anvil);
						}
					} else {
						// After impact the anvil slides toward x 240 and falls faster and faster.
						// It clears the bonus once t passes 3.
						dtk = 1.4f;
						sx += ((t - 1) * (240 - sx)) * 0.7f;
						sy = Gm.sprite.posY[Sprites[SP_ANVIL]] 
						     + 240 * dt * (t - 1.1f);
						if (t > 3)
							mData.bonusId = Ggen.GE_EMPTY;
					}
					Gm.sprite.posX[Sprites[SP_ANVIL]] = sx;
					Gm.sprite.posY[Sprites[SP_ANVIL]] = sy;
					Gm.sprite.process(Sprites[SP_ANVIL], dt * dtk, true);
				}
				break;
			case Ggen.GE_SPRING: //spring
				// The spring's effect is the spring itself standing on the ground, so the bonus
				// ends at once and the sprite is settled at full size.
				mData.bonusId = Ggen.GE_EMPTY;
				Gm.sprite.scaleX[curSp] = Gm.sprite.scaleY[curSp]
				                          = 1;
				Gm.sprite.posY[curSp] = SPRING_PY;
				Gm.sprite.recalcMatrix(curSp);
				break;
			case Ggen.GE_MAGNET:
			case Ggen.GE_SLOW:
				Gm.sprite.colorA[curSp] = 1;
				// Magnet and hourglass count down their duration. In the last second, alpha
				// follows the time left.
				mData.bonusDuration -= dt;
				if (mData.bonusDuration <= 0) {
					mData.bonusId = Ggen.GE_EMPTY;
					return;
				}
				float ak = Math.min(mData.bonusDuration, 1);
				Gm.sprite.posX[curSp] = BONPLACE_X;
				Gm.sprite.posY[curSp] = BONPLACE_Y;
				Gm.sprite.rotZ[curSp] = (float)Math.sin(t * Math.PI * 3.2f) * 3;
				Gm.sprite.scaleX[curSp] = 0.95f + 0.05f * (float)Math.sin(t * Math.PI * 6);
				Gm.sprite.scaleY[curSp] = Gm.sprite.scaleX[curSp];
				Gm.sprite.colorA[curSp] = ak;
				Gm.sprite.process(curSp, dt, true);
				break;
			}
		}
		mData.bonusEffTime += dt * dtk; 
	}
	
	private void drawBonusEffect() {
		int curSp = -1;
		switch(mData.bonusId) {
		case Ggen.GE_ANVIL: //anvil
			curSp = Sprites[SP_ANVIL];
			break;
		case Ggen.GE_SPRING:
			// The flying spring is drawn here only up to 0.95.
			if (mData.bonusEffTime <= 0.95f)
				curSp = Sprites[SP_SPRING_L + mBonSpringCurSide];
			break;
		case Ggen.GE_MAGNET:
			curSp = Sprites[SP_MAGNET];
			break;
		case Ggen.GE_SLOW: //hr.glass
			curSp = Sprites[SP_HRGLASS];
			break;
		}
		if (curSp != -1)
			Gm.sprite.draw(curSp);
	}
	
	/**
	 * Returns early while the enot is inactive; only enotStart, called from onEggCatch, brings it
	 * in. It advances 0.4 per second, so reaching the egg at 1 takes 2.5 s, and from 2 on it is
	 * removed.
	 */
	private void processEnot(float dt) {
		mData.enotTimer += dt;
		if (mData.enotPos < 0 && mData.enotTimer < 15) {
			return;
		}
		if (mData.enotPos < 0) {
			return;
		}
		if (mData.enotPos >= 2) {
			mData.enotPos = -1;
			return;
		}
		float oldPos = mData.enotPos;
		
		//ёныч ускоряется...
		float k = 1;
		if (mData.enotPos > 1) k = 2;
		
		if (mEnotStopTimer <= 0) //если ёныч не подавился
			mData.enotPos += 0.4f * dt * k;
		//проверка на подавление ёныча
		if (mData.enotBlockType != ENOTBT_NONE
		&& mData.enotBlockPos < mData.enotPos) 
		{
			if (mEnotStopTimer == 0) {
				Hub.Data.getProfileData().total_coon++;
				//проверка на трофей
				if (Ggen.gen.checkTrophy(false) == Ggen.TROPHY_ANTICOON) {
					Informer.obj.showTrophy(Ggen.TROPHY_ANTICOON);
					mLossSlower = 1;
				}
				Gm.sprite.fpStart(Sprites[SP_ENOT], Gmf.FP_FORWARD, 0, 12, 3, 3);
				mEnotStopTimer = 1;
				switch(mData.enotBlockType) {
				case ENOTBT_DOG:
					Gm.sprite.fpClearQueue(Sprites[SP_DOG]);
					Gm.sprite.fpStart(Sprites[SP_DOG], Gmf.FP_FORWARD, 1, 18, 13, 27);
					Gm.sprite.fpPush(Sprites[SP_DOG], Gmf.FP_WIGWAG, 3, 12, 25, 27);
					Gm.sprite.fpPush(Sprites[SP_DOG], Gmf.FP_BACKWARD, 1, 18, 13, 17);
					Gm.sprite.fpPush(Sprites[SP_DOG], Gmf.FP_FORWARD, 7, 12, 0, 5);
					
					Hub.Sound.playSound(R.raw.cg_dog);
					break;
				case ENOTBT_HEDGE:
					int si = Sprites[SP_HEDGE_ENOT];
					Gm.sprite.visible[si] = true;
					Gm.sprite.setDynVal(si, Gmf.DV_SCALE, 0,
							DynValFct.RULE_LINEAR, 3, 3, 1, 1, false);
					Gm.sprite.setDynVal(si, Gmf.DV_SCALE, 0.2f,
							DynValFct.RULE_LINEAR, 1, 1, 1, 1, false);
					Gm.sprite.setDynVal(si, Gmf.DV_COLOR, 0,
							DynValFct.RULE_LINEAR, 0, 0, 0, 0, false);
					Gm.sprite.setDynVal(si, Gmf.DV_COLOR, 0.2f,
							DynValFct.RULE_LINEAR, 1, 1, 1, 1, false);
					Hub.Sound.playSound(R.raw.cg_hedge);
					break;
				}
			} else {
				mEnotStopTimer -= 0.75f * dt;
				if (mEnotStopTimer <= 0) {
					mEnotStopTimer = 0;
					mData.enotPos = -1;
					mData.enotBlockType = ENOTBT_NONE;
					return;
				}
			}
		} else
			mEnotStopTimer = 0;
		// Arriving at 1 snaps the position there, so the egg is taken exactly once.
		if (mData.enotPos >= 1 && oldPos < 1) {
			mData.enotPos = 1;
			enotOnTakeEgg();
		}
		
		float t = mData.enotPos;
		// Holds the enot still for 0.05 units at the egg and then shifts the rest of the path back
		// by that amount. At position 1.5, t is 1.45, giving x = 206 * 0.55 - 100 * 0.45 = 68.3
		// plus the pivot.
		if (t >= 1) {
			if (t < 1.05f)
				t = 1;
			else
				t -= 0.05f;
		}
		
		if (t >= 2) {
			mData.enotPos = -1;
			return;
		}
		
		//коорд. для ёныча
		float x0 = mEnotCx[(int)t];
		float x1 = mEnotCx[(int)t + 1];
		float yp = 233 + 5 * (float)Math.sin(16 * Math.PI * t) + Gm.sprite.pivotY[Sprites[SP_ENOT]];
		float rotZ = 4 * (float)Math.sin(24 * Math.PI * t);
		if (t >= 1) t -= 1;
		
		float xp = x0 * (1 - t) + x1 * t + Gm.sprite.pivotX[Sprites[SP_ENOT]];
		if (mEnotStopTimer <= 0) {
			Gm.sprite.rotZ[Sprites[SP_ENOT]] = rotZ;
			Gm.sprite.visible[Sprites[SP_HEDGE_ENOT]] = false;
		} else {
			float f = (1 - mEnotStopTimer);
			// While blocked, the enot drops with a cubic ease, up to 120 px at the end of the stop
			// timer, and the hedge sprite follows it.
			yp += f * f * f * 120;
			int si = Sprites[SP_HEDGE_ENOT];
			Gm.sprite.posX[si] = xp;
			Gm.sprite.posY[si] = yp - 22;
			Gm.sprite.process(si, dt, true);
		}
		Gm.sprite.posX[Sprites[SP_ENOT]] = xp; 
		Gm.sprite.posY[Sprites[SP_ENOT]] = yp;
		Gm.sprite.process(Sprites[SP_ENOT], dt); 
		Gm.sprite.recalcMatrix(Sprites[SP_ENOT]);
	}
	
	private void enotStart() {
		mData.enotPos = 0;
		mData.enotBlockType = ENOTBT_NONE;
		Gm.sprite.fpStart(Sprites[SP_ENOT], Gmf.FP_WIGWAG, 0, 12, 0, 2);
	}
	
	private void enotOnTakeEgg() {
		Gm.sprite.fpStart(Sprites[SP_ENOT], Gmf.FP_FORWARD, 1, 10, 4, 5);
		Hub.Sound.playSound(R.raw.cg_coon_stole);
		//ёныч отнял яйцо
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				addEgg(0, -1);
			}
		}, 0.1f);
	}

	/**
	 * Mirrors the hero for odd nests. On the GL engine a small breathing term changes scaleY by up
	 * to 0.008, and scaleX is divided by the mean of 1 and scaleY to roughly keep the area: scaleY
	 * 1.008 gives scaleX about 0.996. This method is also the only place the broken-egg timer
	 * counts down, and calls with dt 0 don't advance it.
	 */
	private void processHero(float dt) {
		float scalex = 1;
		if ((mData.selNest % 2) == 1)
			scalex = -1;
		if (Gm.DRAW_ENGINE == Gm.DRAWENGINE_GL) { 
			float scaley = 1;
			//небольшая "живость" спрайта
			if (mEggLossTimer <= 0) //если яйцо не разбилось...
				scaley += (float)Math.cos(mCommonTimer * 12.0) * 0.008f;
			//сохраняем объём
			scalex /= (1 + scaley) / 2;
			Gm.sprite.scaleY[Sprites[SP_HERO]] = scaley;
		}
		Gm.sprite.scaleX[Sprites[SP_HERO]] = scalex;
		Gm.sprite.recalcMatrix(Sprites[SP_HERO]);
		Gm.sprite.visible[Sprites[SP_HERO_SCARED]] = (mEggLossTimer > 0);
		Gm.sprite.visible[Sprites[SP_HERO]] = !Gm.sprite.visible[Sprites[SP_HERO_SCARED]];
		if (mEggLossTimer > 0) {
			// The eyes blink: with the timer counted in sixths of a second, every third sixth
			// hides them.
			Gm.sprite.visible[Sprites[SP_EYES]] = 
					((int)(mEggLossTimer * 6) % 3) != 1;
			Gm.sprite.visible[Sprites[SP_EGGBROKEN]] = true;
			mEggLossTimer -= dt;
		} else {
			Gm.sprite.visible[Sprites[SP_EGGBROKEN]] = false;
			Gm.sprite.visible[Sprites[SP_EYES]] = false;
		}
	}

	//процессинг генерации
	private void processLogic(float dt) {
		if (mEggLossTimer > 0)
			return;
		// Scaling dt by 1 - mLossSlower slows the generator's clock after losses, trophies and
		// saves.
		dt *= 1 - mLossSlower;
		Ggen.gen.update(dt);
		if (Ggen.gen.generateRooster()) {
			showRooster();
		}
		int egg = Ggen.gen.popEgg();
		if (egg != -1) {
			// Popped codes pack the bonus id times 100 plus the nest index: 305 means bonus 3 from
			// nest 5. A heart is turned into a regular egg when lives are full.
			int bonIdx = egg / 100;
			int nest = egg % 100;
			int eggSprIdx = SP_EGGREG;
			if (bonIdx == Ggen.GE_LIFE //heart bonus
			&& mData.lifes == Ggen.CFG_MAX_LIFES) //full hearts
				bonIdx = 0;
			if (bonIdx != 0) {
				eggSprIdx = SP_EGGOLD;
				if (bonIdx > 1) { //bonus egg
					mPsSparks.cfgEmitterX = Gm.sprite.posX[mChickenSprites[nest]];
					mPsSparks.cfgEmitterY = Gm.sprite.posY[mChickenSprites[nest]];
					mPsSparks.start();
				}
				// With cfgGeggBit above 1.5 every gold egg plays the chime; otherwise it plays
				// only when d.eggs is a multiple of 3.
				if (Ggen.gen.cfgGeggBit > 1.5f
				|| (Ggen.gen.cfgGeggBit <= 1.5f 
				&& (Ggen.gen.d.eggs % 3 == 0)))
					Hub.Sound.playSound(2130968578 + nest);
			}
			
			Gm.sprite.fpStart(mChickenSprites[nest], Gmf.FP_FORWARD, 1, 24, 8, 21);
			// The egg takes the first free of the nest's four slots. If all four are busy, no egg
			// is created but the laying animation still plays.
			for(int i = nest * EGGSPERLOT; i < (nest + 1) * EGGSPERLOT; i++) {
				if (mEggSpr[i] == -1) {
					mEggSpr[i] = Gm.sprite.clone(Sprites[eggSprIdx]);
					mEggPos[i] = 0;
					mEggState[i] = bonIdx;
					break;
				}
			}
		}
	}
	
	private void showRooster() {
		// Side 1 or 2, each with even chance.
		mData.roosterSide = (int)(Math.random() * 4096) % 2 + 1;
		mData.roosterTimer = 0;
		Gm.sprite.visible[Sprites[SP_PETUX]] = true;
		
		Hub.Data.getProfileData().total_rooster++;
		if (Ggen.gen.checkTrophy(false) == Ggen.TROPHY_LOVESINGER) {
			Informer.obj.showTrophy(Ggen.TROPHY_LOVESINGER);
			mLossSlower = 1;
		}
	}
	
	private void processClouds(float dt) {
		float ttime;
		for(int i = 0; i < mCloudsSprites.length; i++) {
			// Restarts each cloud once its move ends: from the right edge, off screen to the left
			// over 200, 170 or 140 s, at heights 104, 62 or 20 for clouds 0, 1 and 2.
			if (!Gm.sprite.isDynValActive(mCloudsSprites[i], Gmf.DV_POS)) {
				int ii = mCloudsSprites.length - i - 1;
				ttime = (ii) * 30 + 140;
				float ty = 20 + ii * 42;
				Gm.sprite.setDynVal(mCloudsSprites[i], Gmf.DV_POS, 0, 
						DynValFct.RULE_LINEAR, 
						Gm.RES_X + 30, ty, 0, 0, false);
				
				Gm.sprite.setDynVal(
						mCloudsSprites[i], Gmf.DV_POS, 
						ttime, DynValFct.RULE_LINEAR, 
						-Gm.sprite.sizeX[mCloudsSprites[i]], ty, 
						0, 0, false);
			}
			Gm.sprite.process(mCloudsSprites[i], dt);
		}
	}
	
	private void processBgAnim(float dt) {
		mRbang += dt;
		for(int i = 0; i < 3; i++) {
			// Sways each rush up to 5 degrees, with phases 2.3 rad apart so they move out of step.
			Gm.sprite.rotZ[Sprites[SP_RUSH1 + i]] = 5 * (float)Math.sin(mRbang * 1.2 + i * 2.3);
			Gm.sprite.recalcMatrix(Sprites[SP_RUSH1 + i]);
		}
		if ((mFarmProgress & Ggen.FP_DOG) != 0) {
			// The dog's idle routine repeats only when its queue is empty and no enot is on
			// screen, so it doesn't cut into the blocking animation.
			if (Gm.sprite.fpIsStopped(Sprites[SP_DOG]) && mData.enotPos < 0) {
				Gm.sprite.fpStart(Sprites[SP_DOG], Gmf.FP_FORWARD, 1, 24, 6, 9);
				Gm.sprite.fpPush(Sprites[SP_DOG], Gmf.FP_WIGWAG, (int)(Math.random() * 4) + 3, 10, 10, 12);
				Gm.sprite.fpPush(Sprites[SP_DOG], Gmf.FP_BACKWARD, 1, 24, 6, 9);
				Gm.sprite.fpPush(Sprites[SP_DOG], Gmf.FP_FORWARD, (int)(Math.random() * 7) + 11, 12, 0, 5);
			}
			Gm.sprite.process(Sprites[SP_DOG], dt);
		}
	}
	
	/**
	 * Used at start and after every broken egg, so a loss clears all eggs in flight, not only the
	 * one that broke.
	 */
	private void initEggs() {
		for(int i = 0; i < EGGS_CNT; i++) {
			if (mEggSpr[i] != -1)
				Gm.sprite.kill(mEggSpr[i]);
			mEggSpr[i] = -1;
			mEggState[i] = EGGST_DEAD;
		}
	}
	
	private void processEggs(float dt) {
		mLossSlower -= dt * 0.5f;
		if (mLossSlower < 0) mLossSlower = 0;
		// Egg speed depends on the generator's interval: an interval of 1 gives 0.39 path units
		// per second, about 2.6 s along a perch, reduced by mLossSlower.
		float curEggSpeed = (1 - mLossSlower)
				* (0.2f + 0.19f * (float)Math.pow(1f / Ggen.gen.eggInterval, 0.8));
		int i, lot, cp;
		for(i = 0; i < EGGS_CNT; i++) {
			int es;
			float dir;
			if (mEggState[i] == EGGST_DEAD || mEggSpr[i] == -1)
				continue;
			es = mEggSpr[i];
			lot = i / EGGSPERLOT;
			mEggPos[i] += curEggSpeed * dt;
			// The magnet pulls eggs on the selected perch forward at an extra 6.5 units per
			// second, capped at the perch end.
			if (mData.bonusId == Ggen.GE_MAGNET 
			&& mData.selNest == lot && mEggPos[i] <= 1) 
			{
				//magnet
				mEggPos[i] = Math.min(mEggPos[i] + (0.5f+6) * dt, 1);
			}
			dir = 1;
			if ((lot % 2) == 1) 
				dir = -1;
			
			if (mEggPos[i] <= 1) { //bouncing on perch
				// mLotCoords has four floats per nest (start and end of the perch), indexed with
				// EGGSPERLOT, which is also 4. The egg rolls 2.2 turns along the perch and bobs
				// 1..2 px with its rotation. It grows to full size over the first twelfth of the
				// path.
				Gm.sprite.posX[es] = 
						mLotCoords[lot * EGGSPERLOT + 0] * (1 - mEggPos[i])
						+ mLotCoords[lot * EGGSPERLOT + 2] * (mEggPos[i]);
				Gm.sprite.posY[es] = 
						mLotCoords[lot * EGGSPERLOT + 1] * (1 - mEggPos[i])
						+ mLotCoords[lot * EGGSPERLOT + 3] * (mEggPos[i]);
				Gm.sprite.rotZ[es] = mEggPos[i] * dir * 360 * 2.2f;
				Gm.sprite.posY[es] += 
						((float)(Math.cos(0.017453292519943295 
								* (Gm.sprite.rotZ[es] - dir * 10.0) 
								* 2) - 1)) * 0.5f - 1;
				float sct = mEggPos[i] * 12;
				if (sct > 1) sct = 1;
				Gm.sprite.scaleX[es] = sct;
				Gm.sprite.scaleY[es] = sct;
			} else {
				//time since starting falling or jumping
				float t = mEggPos[i] - 1;
				if (mEggState[i] == EGGST_JUMPING) { //jumping on spring
					// Jump eggs start at pos 2, so t runs 0..1 along the path set in onEggLanding;
					// past 1 the egg is killed and its slot freed. The egg shrinks out over the
					// last tenth of the path.
					t -= 1;
					cp = (lot % 2) * 5;
					if (t > 1) {
						killEgg(i);
					}
					float x = mEggPcf[cp + 0] * t + mEggPcf[cp + 1];
					float y = mEggPcf[cp + 2] * t * t + mEggPcf[cp + 3] * t + mEggPcf[cp + 4];
					Gm.sprite.posX[es] = x;
					Gm.sprite.posY[es] = y;
					Gm.sprite.rotZ[es] += 700 * dir * dt;
					Gm.sprite.scaleX[es] =
							Gm.sprite.scaleY[es] = Math.min(1, (1 - t) * 10);
					mEggPos[i] += curEggSpeed * dt * 0.7f;
				} else {
					// Falling: downward speed grows with time since the edge (400 * t), sideways
					// drift shrinks, and the egg lands on reaching ground height.
					if (mEggState[i] != EGGST_FALLEN) {
						Gm.sprite.posY[es] += 400 * dt * t;
						Gm.sprite.posX[es] += 48 * dir * dt / (1.0 + 4.0 * t);
						Gm.sprite.rotZ[es] += 360 * dir * dt;
						if (Gm.sprite.posY[es] 
						              >= GS_GROUND_Y) //!!! GROUND! 
						{
							Gm.sprite.posY[es] = GS_GROUND_Y; 
							onEggLanding(i);
						}
						int side = lot % 2;
						// A spring on this side squashes as the egg nears it: at y 270, scaleY is
						// 1 - 0.16 = 0.84 and scaleX 1.19 to keep volume, with at most 0.5 squash.
						// The spring also slides under the egg, between the two limits.
						if ((mData.bonusSpringPlaces & (side + 1)) != 0) {
							int ss = Sprites[SP_SPRING_L + side];
							Gm.sprite.scaleY[ss] = Math.min(
									1 + (262 - Gm.sprite.posY[es]) * 0.02f, 
									1);
							if (Gm.sprite.scaleY[ss] < 0.5f)
								Gm.sprite.scaleY[ss] = 0.5f;
							Gm.sprite.scaleX[ss] = 1 / Gm.sprite.scaleY[ss];
							Gm.sprite.posX[ss] = Gm.sprite.posX[es];
							if (Gm.sprite.posX[ss] < SPRING_PX1)
								Gm.sprite.posX[ss] = SPRING_PX1;
							if (Gm.sprite.posX[ss] > SPRING_PX2)
								Gm.sprite.posX[ss] = SPRING_PX2;
						}
					}
				}
			}
			
			// Bonus eggs (ids 2..6) carry the sparks emitter with them.
			if (mEggState[i] > 1 && mEggState[i] <= 6) {
				mPsSparks.cfgEmitterX = Gm.sprite.posX[es];
				mPsSparks.cfgEmitterY = Gm.sprite.posY[es];
				mPsSparks.isVisible = true;
				mPsSparks.applyTransform();
			}
			
			// The catch window runs from 0.95 on the perch to 1.22 just after the edge, and only
			// the selected nest catches.
			if (mEggPos[i] > 0.95f && mEggPos[i] < 1.22f
			&& mData.selNest == lot) {
				onEggCatch(i);
			}
			
			if (mEggSpr[i] != -1)
				Gm.sprite.recalcMatrix(mEggSpr[i]);
		}
	}
	
	private void onEggCatch(int eggIdx) {
		int gold = 0;
		// Any non-zero bonus id counts as gold, so hearts and bonus eggs pay one gold egg as well.
		if (mEggState[eggIdx] < EGGST_DEAD && mEggState[eggIdx] != 0) {
			gold = 1;
		}
		addEgg(1, gold);
		Ggen.gen.onEggCatch(mData.eggsCatched);
		Gm.sprite.setDynVal(Sprites[SP_NESTGLOW], Gmf.DV_COLOR, 
				0, DynValFct.RULE_LINEAR, 
				1, 1, 1, 1, false);
		Gm.sprite.setDynVal(Sprites[SP_NESTGLOW], Gmf.DV_COLOR, 
				0.3f, DynValFct.RULE_LINEAR, 
				0, 0, 0, 0, false);
		
		if (mEggState[eggIdx] > 1 && mEggState[eggIdx] <= 6) {
			mPsSparks.stop();
		}
		
		//enot appears
		if (gold == 1 && Ggen.gen.cfgCoonBit > 0) {
			float ep = 1f / Ggen.gen.cfgCoonBit;
			float rv = (float)Math.random();
			if (rv <= ep && mData.enotPos < 0) {
				enotStart();
				//try to attack chicken/hedgehog
				ep = (float)Math.random();
				if (ep <= Ggen.gen.cfgExtraCoon * 0.01f) {
					ep = (int)(Math.random() * 4096);
					//!! now with farm progress!
					int totPc = Ggen.fuPercent[Ggen.SHOPID_FP_DOG];
					if ((mFarmProgress & Ggen.FP_HEDGE1) != 0)
						totPc += Ggen.fuPercent[Ggen.SHOPID_FP_HEDGE1];
					if ((mFarmProgress & Ggen.FP_HEDGE2) != 0)
						totPc += Ggen.fuPercent[Ggen.SHOPID_FP_HEDGE2];
					ep %= totPc;
					boolean dogSleep;
					if (Gm.sprite.getFrameIndex(Sprites[SP_DOG]) < 8)
						dogSleep = true;
					else
						dogSleep = false;
					
					// An awake dog (frame 8 or higher) always blocks, and earlier, at 0.2. Setting
					// ep to 0 keeps the hedge test below from overriding it.
					if ((ep >= 0 && ep < Ggen.fuPercent[Ggen.SHOPID_FP_DOG])
					|| !dogSleep) //may be dog is sleeping
					{//dog
						mData.enotBlockType = ENOTBT_DOG;
						if (!dogSleep)
							mData.enotBlockPos = 0.2f;
						else 
							mData.enotBlockPos = 0.3f + (float)Math.random() * 0.4f;
						ep = 0;
					}
					if (ep >= Ggen.fuPercent[Ggen.SHOPID_FP_DOG]) //hedgehog
					{
						mData.enotBlockType = ENOTBT_HEDGE;
						mData.enotBlockPos = 0.3f + (float)Math.random() * 0.4f;
					}
				}
			}
		}
		
		//Common things...
		switch (mEggState[eggIdx]) {
		case Ggen.GE_LIFE: //heart
			lifeInc(true);
			break;
		case Ggen.GE_ANVIL: //luc, anvil...
			mData.bonusId = Ggen.GE_ANVIL;
			mData.bonusEffTime = 0; //bonus effect timer
			Gm.sprite.setDynVal(Sprites[SP_ANVIL], Gmf.DV_ROT, 
					0, DynValFct.RULE_LINEAR, 0, 0, 0, 0, false);
			// Any of the active chickens may take the anvil.
			mData.bonusAnvilChicken = (int)(Math.random() * 4096) % mNestsCount; 
			break;
		case Ggen.GE_SPRING: //spring
			int nestIdx = eggIdx / EGGSPERLOT;
			int sideIdx = nestIdx % 2;
			int ss = Sprites[SP_SPRING_L + sideIdx];
			Hub.Sound.playSound(R.raw.cg_spring_appear);
			// If a spring already stands on that side it only pulses. Otherwise the spring flies
			// in and the side's bit is set (1 left, 2 right).
			if ((mData.bonusSpringPlaces & (sideIdx + 1)) != 0) {
				Gm.sprite.setDynVal(
						ss, Gmf.DV_SCALE, 
						0, DynValFct.RULE_EASE_OUT, 
						1.2f, 1.2f, 1, 1, true);
				Gm.sprite.setDynVal(
						ss, Gmf.DV_SCALE, 
						0.5f, DynValFct.RULE_LINEAR, 
						1, 1, 1, 1, true);
			} else {
				mData.bonusId = Ggen.GE_SPRING;
				mData.bonusEffTime = 0; //bonus effect timer
				mData.bonusSpringPlaces |= (sideIdx + 1);
				mBonSpringCurSide = (nestIdx % 2);
				Gm.sprite.colorA[ss] = 1;
				Gm.sprite.visible[ss] = true;
			}
			break;
		case Ggen.GE_MAGNET:
			mData.bonusId = Ggen.GE_MAGNET;
			mData.bonusEffTime = 0;
			mData.bonusDuration = Ggen.CFG_MAGNET_DURATION;
			Hub.Sound.playSound(R.raw.cg_magnet);
			break;
		case Ggen.GE_SLOW:
			mData.bonusId = Ggen.GE_SLOW;
			mData.bonusEffTime = 0; //bonus effect timer
			mData.bonusDuration = Ggen.CFG_SLOW_DURATION; //bonus effect duration
			Hub.Sound.playSound(R.raw.cg_clock);
			break;
		}
		if (gold == 1) {
			Hub.Sound.playSound(2130968595 + (mData.selNest % 2));
		} else {
			Hub.Sound.playSound(2130968588 + mData.selNest);
		}
		
		killEgg(eggIdx);
		
		if (Hub.Data.getMainData().gameMode
				== DataHolder.GAME_MODE_CAMPAIGN
		&& Ggen.gen.getGenProgram() == Ggen.GENP_MADNESS) {
			//куры по очереди выбывают из игры
			int chkn = 6 - (mData.eggsCatched / (Ggen.gen.getTotalEggs() / 5));
			if (chkn > 0 && chkn < mNestsCount &&
					mChickenStates[chkn] != Ggen.NESTATE_ANVILED) 
			{
				setChickenState(chkn, Ggen.NESTATE_ANVILED, TM_FOREVER);
				Ggen.gen.cfgNests = chkn;
				Hub.Sound.playSound(R.raw.cg_crazy);
			}
		}
		// Reaching the campaign total ends the level with a win and records it.
		if (Hub.Data.getMainData().gameMode
				== DataHolder.GAME_MODE_CAMPAIGN
		&& mData.eggsCatched >= Ggen.gen.getTotalEggs()) 
		{
			startShowGameResult(true);
			return;
		}
	}
	
	/**
	 * Without a spring on its side, the egg breaks. Lives drop by one, the 2 s loss pause starts,
	 * the scared hero is shown, and idle chickens and the dog react. With a spring, the egg
	 * bounces back toward its own chicken and uses the spring up.
	 */
	private void onEggLanding(int eggIdx) {
		int nestSide = (eggIdx / EGGSPERLOT) % 2;
		if ((mData.bonusSpringPlaces & (nestSide + 1)) == 0) {
			mPsSparks.stop();
			boolean goldEgg = false;
			if (mEggState[eggIdx] < EGGST_DEAD && mEggState[eggIdx] != 0) {
				goldEgg = true;
			}
			mEggState[eggIdx] = EGGST_FALLEN;
			mEggLossTimer = 2;
			float scalex = 1;
			if ((mData.selNest % 2) == 1)
				scalex = -1;
			Gm.sprite.posX[Sprites[SP_EYES]] = 
				Gm.sprite.posX[Sprites[SP_HERO_SCARED]] = 
					Gm.sprite.posX[Sprites[SP_HERO]];
			Gm.sprite.posY[Sprites[SP_EYES]] = 
				Gm.sprite.posY[Sprites[SP_HERO_SCARED]] = 
					Gm.sprite.posY[Sprites[SP_HERO]];
			Gm.sprite.scaleX[Sprites[SP_EYES]] = 
				Gm.sprite.scaleX[Sprites[SP_HERO_SCARED]] = scalex;
			Gm.sprite.recalcMatrix(Sprites[SP_EYES]);
			Gm.sprite.recalcMatrix(Sprites[SP_HERO_SCARED]);
			
			for(int ci = 0; ci < 6; ci++) {
				if (mChickenStates[ci] == Ggen.NESTATE_NORMAL) {
					Gm.sprite.fpStart(mChickenSprites[ci], Gmf.FP_FORWARD, 1,
							(ci * 5) % 6 + 15, 0, 7);
					mChickenTimers[ci] = mEggLossTimer;
				}
			}
			
			if ((mFarmProgress & Ggen.FP_DOG) != 0
			&& Gm.sprite.getFrameIndex(Sprites[SP_DOG]) <= 5) 
			{
				Gm.sprite.fpStart(Sprites[SP_DOG], Gmf.FP_FORWARD, 1, 24, 6, 9);
				Gm.sprite.fpPush(Sprites[SP_DOG], Gmf.FP_WIGWAG, (int)(Math.random() * 3) + 4, 10, 10, 12);
				Gm.sprite.fpPush(Sprites[SP_DOG], Gmf.FP_BACKWARD, 1, 24, 6, 9);
				Gm.sprite.fpPush(Sprites[SP_DOG], Gmf.FP_FORWARD, (int)(Math.random() * 6) + 6, 12, 0, 5);
			}
			
			// The broken-egg sprite takes its x before initEggs kills this egg's sprite, and it
			// stays drawn after all eggs are cleared.
			Gm.sprite.posX[Sprites[SP_EGGBROKEN]] = Gm.sprite.posX[mEggSpr[eggIdx]];
			Gm.sprite.posY[Sprites[SP_EGGBROKEN]] = GS_GROUND_Y;
			Gm.sprite.visible[Sprites[SP_EGGBROKEN]] = true;
			Gm.sprite.setFrameIndex(Sprites[SP_EGGBROKEN], (goldEgg) ? 1 : 0);
			Gm.sprite.recalcMatrix(Sprites[SP_EGGBROKEN]);
		
			initEggs();
			mData.eggsContinuous = 0; //обнуляем непрерывность ловли
			mLossSlower = 1;
			lifeDec();
			Hub.Sound.playSound(R.raw.cg_eggbroken);
		} else {
			int ss = Sprites[SP_SPRING_L + nestSide];
			Gm.sprite.setDynVal(ss, Gmf.DV_SCALE, 0.15f, DynValFct.RULE_LINEAR, 1, 1, 1, 1, true);
			mSpringDissolveTimers[nestSide] = 1;
			mData.bonusSpringPlaces -= (nestSide + 1);
			
			// Jumping eggs restart their path at 2, so the jump's t runs 0..1.
			mEggState[eggIdx] = EGGST_JUMPING;
			mEggPos[eggIdx] = 2;
			nestSide *= 5;
			float p0x = Gm.sprite.posX[ss];
			float p0y = Gm.sprite.posY[ss] - SPRING_UP;
			int chIdx = eggIdx / EGGSPERLOT;
			float p1x = Gm.sprite.posX[mChickenSprites[chIdx]];
			float p1y = Gm.sprite.posY[mChickenSprites[chIdx]];
			float p2y = p1y - 30;
			mEggPcf[nestSide + 0] = p1x - p0x;
			mEggPcf[nestSide + 1] = p0x;
			// The parabola y = c t² + d t + p0 passes p0 at t = 0 and p1 at t = 1. With c = 2(p1 +
			// p0 - 2 p2) and d = (p1 - p0) - c, its value at t = 0.5 is p2, 30 px above the
			// chicken.
			mEggPcf[nestSide + 2] = 2 * (p1y + p0y - 2 * p2y);
			mEggPcf[nestSide + 3] = (p1y - p0y) - mEggPcf[nestSide + 2];
			mEggPcf[nestSide + 4] = p0y;
			Hub.Sound.playSound(R.raw.cg_spring);
			mLossSlower = 0.9f;
		}
	}
	
	//добавляет жизнь, если есть место
	private void lifeInc(boolean doFly) {
		// Nothing happens at CFG_MAX_LIFES. The new heart pops from half to full size, and with
		// doFly it first appears at (204, 282) and moves into its slot over 0.4 s.
		if (mData.lifes < Ggen.CFG_MAX_LIFES) {
			mData.lifes++;
			int si = mHeartSprites[mData.lifes-1];
			Gm.sprite.setDynVal(si, Gmf.DV_SCALE,
					0, DynValFct.RULE_LINEAR, 
					0.5f, 0.5f, 0, 0, true);
			Gm.sprite.setDynVal(si, Gmf.DV_SCALE, 
					0.5f, DynValFct.RULE_LINEAR, 
					1, 1, 0, 0, true);
			Gm.sprite.setDynVal(si, Gmf.DV_ROT, 
					0, DynValFct.RULE_EASE_IN, 
					0, 0, 0, 0, true);
			Gm.sprite.visible[si] = true;
			if (doFly) {
				float cx = Gm.sprite.posX[si];
				float cy = Gm.sprite.posY[si];
				Gm.sprite.setDynVal(si, Gmf.DV_POS,
						0, DynValFct.RULE_EASE_IN_OUT,
						204, 282, 0, 0, false);
				Gm.sprite.setDynVal(si, Gmf.DV_POS, 
						0.4f, DynValFct.RULE_EASE_IN, 
						cx, cy, 0, 0, false);
				Hub.Sound.playSound(R.raw.cg_life);
			}
		}
	}
	
	//отнимает жизнь, если есть что отнимать
	private void lifeDec() {
		// The top heart shrinks and spins away over 0.6 s; losing the last life ends the game.
		if (mData.lifes > 0) {
			int si = mHeartSprites[mData.lifes-1];
			Gm.sprite.setDynVal(si, Gmf.DV_SCALE, 
					0.6f, DynValFct.RULE_EASE_IN, 
					0, 0, 0, 0, true);
			Gm.sprite.setDynVal(si, Gmf.DV_ROT,
					0.6f, DynValFct.RULE_EASE_IN,
					180, 0, 0, 0, true);
			mData.lifes--;
			if (mData.lifes <= 0) {
				startShowGameResult(true);
			}
		}
	}
	
	private void psInitStars() {
		for(int i = 0; i < 6; i++) {
			mPsStars[i] = new GmPsys();
			int texId = Gm.texManager.loadTexture("img/cardinal/ps_stars.png", false);
			mPsStars[i].init(9);
			mPsStars[i].setTexture(texId, 4, 4, 0, 0);
			mPsStars[i].setBlendMode(Gmf.BM_ADD);
			mPsStars[i].setDrawMode(Gmf.DM_SIMPLE);
			mPsStars[i].setPivot(8, 8);
			mPsStars[i].cfgType = GmPsys.TYPE_SPRAY;
			mPsStars[i].cfgEmitterX = Gm.sprite.posX[mChickenSprites[i]];
			mPsStars[i].cfgEmitterY = Gm.sprite.posY[mChickenSprites[i]];
			// Star emitters sit 40 px above each chicken and stay hidden until setChickenState
			// starts them for the anvil.
			mPsStars[i].cfgEmitterY -= 40;
			mPsStars[i].cfgEmitterRad = 30;
			mPsStars[i].cfgInitSpeed = 20;
			mPsStars[i].cfgAccel = 0.2f;
			mPsStars[i].cfgTurnSpeed = 180;
			
			mPsStars[i].cfgForceX = 0;
			mPsStars[i].cfgForceY = 0;
			mPsStars[i].cfgWindX = 0;
			mPsStars[i].cfgWindY = 0;
			
			mPsStars[i].cfgMaxLifeTime = 0.6f;
			mPsStars[i].cfgRepetitive = true;
			mPsStars[i].cfgProgressive = true;
			mPsStars[i].isVisible = false;
			
			mPsStars[i].applyTransform();
		}
	}
	
	private void psInitInLove() {
		for(int i = 0; i < 6; i++) {
			mPsInLove[i] = new GmPsys();
			int texId = Gm.texManager.loadTexture("img/cardinal/ps_hearts.png", true);
			mPsInLove[i].init(8);
			mPsInLove[i].setTexture(texId, 2, 2, 32, 14);
			mPsInLove[i].setBlendMode(Gmf.BM_ALPHA);
			mPsInLove[i].setDrawMode(Gmf.DM_SIMPLE);
			mPsInLove[i].setPivot(8, 7);
			mPsInLove[i].cfgType = GmPsys.TYPE_SPRAY;
			mPsInLove[i].cfgEmitterX = Gm.sprite.posX[mChickenSprites[i]];
			mPsInLove[i].cfgEmitterY = Gm.sprite.posY[mChickenSprites[i]];
			mPsInLove[i].cfgEmitterY -= 25;
			mPsInLove[i].cfgEmitterRad = 30;
			mPsInLove[i].cfgInitSpeed = 20;
			mPsInLove[i].cfgAccel = -0.2f;
			mPsInLove[i].cfgTurnSpeed = 180;
			
			mPsInLove[i].cfgForceX = 0;
			mPsInLove[i].cfgForceY = 0;
			mPsInLove[i].cfgWindX = 0;
			// Upward wind makes the hearts rise; the emitter sits 25 px above the chicken.
			mPsInLove[i].cfgWindY = -30;
			
			mPsInLove[i].cfgMaxLifeTime = 1;
			mPsInLove[i].cfgRepetitive = true;
			mPsInLove[i].cfgProgressive = true;
			mPsInLove[i].isVisible = false;
			
			mPsInLove[i].applyTransform();
		}
	}
	
	private void psInitSparks() {
		int texId = Gm.texManager.loadTexture("img/cardinal/ps_sparks1.png", false);
		mPsSparks.init(14);
		mPsSparks.setTexture(texId, 4, 4, 0, 0);
		mPsSparks.setBlendMode(Gmf.BM_ADD);
		mPsSparks.setDrawMode(Gmf.DM_SIMPLE);
		mPsSparks.setPivot(4, 4);
		mPsSparks.cfgType = GmPsys.TYPE_SPRAY;
		mPsSparks.cfgEmitterX = 0;
		mPsSparks.cfgEmitterY = 0;
		mPsSparks.cfgEmitterRad = 10;
		mPsSparks.cfgInitSpeed = 16;
		mPsSparks.cfgAccel = 0.2f;
		mPsSparks.cfgTurnSpeed = 180;
		mPsSparks.cfgForceX = 0;
		mPsSparks.cfgForceY = 0;
		mPsSparks.cfgWindX = 0;
		mPsSparks.cfgWindY = 0;
		mPsSparks.cfgMaxLifeTime = 0.8f;
		mPsSparks.cfgRepetitive = true;
		mPsSparks.cfgProgressive = true;
		mPsSparks.isVisible = false;
		mPsSparks.applyTransform();
	}
	
	private void psProcessStars(float dt) {
		for(int i = 0; i < mNestsCount; i++) {
			if (mPsStars[i].isVisible) {
				mPsStars[i].process(dt, false);
				int pCnt = mPsStars[i].getCount();
				for(int j = 0; j < pCnt; j++) {
					if (mPsStars[i].visible[j]) {
						// Brightness is min(5 rn, 1) * min(2 rn, 1) on all three channels, and
						// size is 0.5 + 0.5 rn. At rn 0.1 that gives brightness 0.1 and size 0.55.
						float rn = mPsStars[i].psLifeTime[j] / mPsStars[i].psLifeTotal[j];
						float a = Math.min(5 * rn, 1);
						mPsStars[i].scaleX[j] = mPsStars[i].scaleY[j] = 0.5f * rn + 0.5f; 
						mPsStars[i].color[j * 4 + 0] = Math.min(2 * rn, 1) * a;
						mPsStars[i].color[j * 4 + 1] = mPsStars[i].color[j * 4 + 2] 
						= mPsStars[i].color[j * 4 + 0];
					}
				}
				mPsStars[i].applyBuffers(true, true, true);
			}
		}
	}
	
	private void psProcessInLove(float dt) {
		for(int i = 0; i < mNestsCount; i++) {
			if (mPsInLove[i].isVisible) {
				int pCnt = mPsInLove[i].getCount();
				mPsInLove[i].process(dt, false);
				for(int j = 0; j < pCnt; j++) {
					if (mPsInLove[i].visible[j]) {
						// Particles with no total life are skipped to avoid dividing by zero.
						// Alpha 4 rn (1 - rn) is 0 at both ends and peaks at 1 when rn is 0.5.
						if (mPsInLove[i].psLifeTotal[j] <= 0)
							continue;
						float rn = mPsInLove[i].psLifeTime[j] / mPsInLove[i].psLifeTotal[j];
						mPsInLove[i].color[j * 4 + 3] = (4 * rn * (1 - rn));
						mPsInLove[i].scaleX[j] = (0.5f + 0.6f * rn) * (0.9f + 0.1f * GmMath.sin(rn * 10));
						mPsInLove[i].scaleY[j] = mPsInLove[i].scaleX[j];
					}
				}
				mPsInLove[i].applyBuffers(true, true, true);
			}
		}
	}
	
	private void psProcessSparks(float dt) {
		if (mPsSparks.isVisible) { 
			mPsSparks.process(dt, false);
			int pCnt = mPsSparks.getCount();
			for(int j = 0; j < pCnt; j++) {
				if (mPsSparks.visible[j]) {
					float rn = mPsSparks.psLifeTime[j] / mPsSparks.psLifeTotal[j];
					float a = Math.min(5 * rn, 1);
					// Brightness min(3 (1 - rn), 1) * min(5 rn, 1) rises quickly and falls near
					// the end of the ratio.
					mPsSparks.color[j * 4 + 0] = Math.min((1 - rn) * 3, 1) * a;
					mPsSparks.color[j * 4 + 1] = mPsSparks.color[j * 4 + 2] 
					= mPsSparks.color[j * 4 + 0];
				}
			}
			mPsSparks.applyBuffers(true, true, true);
		}
	}
	
	/**
	 * Campaign: a loss shows restart and return buttons after 1.5 s. A win records the mission and
	 * notifies the game after 1.2 s. Either result sprite fades in while shrinking from 4x to 1x
	 * over 0.62 s. applyInfo is false when reopening a saved end screen, so rewards are not
	 * applied twice.
	 */
	private void startShowGameResult(boolean applyInfo) {
		mData.gameMode = GMODE_END_GAME;
		mLossSlower = 0;
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN) {
			int si = Sprites[SP_WIN];
			if (mData.lifes <= 0) {
				si = Sprites[SP_LOSE];
				Hub.Sound.playSound(R.raw.cg_loss);
				setSpriteVisible(SP_END_RESTART, true);
				setSpriteVisible(SP_END_RETURN, true);
				mEndGameTimer = 1.5f;
			} else {
				Hub.Sound.playSound(R.raw.cg_win);
				if (applyInfo) {
					Ggen.gen.missionPassed(Hub.Data.getProfileData().level,
							mData.eggsCatched, mData.goldCatched);
					Hub.Game.mainGameLevelPassed();
				}
				mEndGameTimer = 1.2f;
			}
			
			Gm.sprite.visible[Sprites[SP_WIN]] = (mData.lifes > 0);
			Gm.sprite.visible[Sprites[SP_LOSE]] = 
				!Gm.sprite.visible[Sprites[SP_WIN]];
			
			Gm.sprite.setDynVal(si, Gmf.DV_COLOR, 
					0, DynValFct.RULE_LINEAR, 
					1, 1, 1, 0.1f, false);
			Gm.sprite.setDynVal(si, Gmf.DV_COLOR, 
					0.62f, DynValFct.RULE_LINEAR, 
					1, 1, 1, 1, false);
			Gm.sprite.setDynVal(si, Gmf.DV_SCALE, 
					0, DynValFct.RULE_LINEAR, 
					4, 4, 0, 0, false);
			Gm.sprite.setDynVal(si, Gmf.DV_SCALE, 
					0.62f, DynValFct.RULE_LINEAR, 
					1, 1, 0, 0, false);
		} else { //выживание
					
			//set score message
			int totscore = mData.eggsCatched + mData.goldCatched * Ggen.CFG_GEGG_SCORE;
			String desc = String.format(
					Hub.Rs.getString(ResStrings.S_CG_CHAMPFINAL_DESC),
					mData.eggsCatched,
					mData.goldCatched * Ggen.CFG_GEGG_SCORE,
					totscore
					);
			int wh = 200;
			if (totscore > Hub.Data.getProfileData().total_score) {
				desc += Hub.Rs.getString(ResStrings.S_CG_CHAMPFINAL_CONGRAT);
				wh += 20;
			}
			Informer.obj.updateInfo(
					Hub.Rs.getString(ResStrings.S_CG_CHAMPFINAL_TITLE),
					desc
					);
			
			Informer.obj.showInfoScreen(120, 40, 240, wh);
			Hub.Sound.playSound(R.raw.cg_win);
			if (applyInfo) {
				Ggen.gen.missionPassed(Hub.Data.getProfileData().level,
						mData.eggsCatched, mData.goldCatched);
			}
			mEndGameTimer = 1;
		}
		
		Gm.sprite.visible[Sprites[SP_PETUX]] = false;
		//end showing result
	}
	
	private void processEndGameButtons() {
		if (mEndGameTimer > 0.5f)
			return;
		
		// t grows from 0 to 1 as the timer falls from 0.5 to 0. The two buttons pulse in opposite
		// phase by ±1%.
		float t = 1 - mEndGameTimer * 2;
		
		float sc = t * (0.991f + GmMath.sin(mCommonTimer * 10.995575f) * 0.01f);
		float sc2 = t * (0.991f - GmMath.sin(mCommonTimer * 10.995575f) * 0.01f);
		setSpriteScale(SP_END_RESTART, sc, sc);
		setSpriteScale(SP_END_RETURN, sc2, sc2);
		
	}
	
	/**
	 * Draws only live eggs; the broken-egg sprite is drawn every frame, with its visibility set by
	 * processHero.
	 */
	private void drawEggs() {
		for(int i = 0; i < mEggSpr.length; i++) {
			if (mEggState[i] != EGGST_DEAD
			&& mEggSpr[i] != -1) {
				Gm.sprite.draw(mEggSpr[i]);
			}
		}
		Gm.sprite.draw(Sprites[SP_EGGBROKEN]);
	}
	
	/**
	 * Frees the slot so processLogic can reuse it for the nest's next egg.
	 */
	private void killEgg(int eggIdx) {
		mEggState[eggIdx] = EGGST_DEAD;
		Gm.sprite.kill(mEggSpr[eggIdx]);
		mEggSpr[eggIdx] = -1;
	}
	
	/**
	 * Paints the background layers once into a 480x320 offscreen canvas. During the paint the
	 * global canvas and draw offset are swapped out and the transform is reset; they are put back
	 * afterwards so later drawing is unaffected. The SP_RUSH sprites are hidden from then on.
	 */
	private void preBgCreate() {
		Gm.renderer.saveGt();
		Gm.renderer.resetGt();
		if (mBgAgc == null) {		
			mBgAgc = new GmAgConnector();
			mBgAgc.init(480, 320, false);
			
			Gm.sprite.posX[mBgAgc.getSprite()] = 0;
			Gm.sprite.posY[mBgAgc.getSprite()] = 0;
			
			Gm.sprite.drawMode[mBgAgc.getSprite()] = Gmf.DM_SIMPLE;
			Gm.sprite.recalcMatrix(mBgAgc.getSprite());
			
			// Linear filtering is used when the screen height differs from the 320 rows of the
			// texture, since the texture is then scaled.
			if (Gm.RES_Y != 320)
				Gm.sprite.filterMode[mBgAgc.getSprite()] = Gmf.FLT_LINEAR;
		}
		
		Canvas c = Gm.canvas;
		Gm.canvas = mBgAgc.getCanvas();
		int oldBx = Gm.GB_X;
		int oldBy = Gm.GB_Y;
		Gm.GB_X = 0;
		Gm.GB_Y = 0;
		drawBgSprites();
		Gm.GB_X = oldBx;
		Gm.GB_Y = oldBy;
		Gm.canvas = c;
		mBgAgc.updateTexture();
		
		mPrerenderedBg = true;
		
		setSpriteVisible(SP_RUSH1, false);
		setSpriteVisible(SP_RUSH2, false);
		setSpriteVisible(SP_RUSH3, false);
		
		Gm.renderer.restoreGt();
	}
	
	/**
	 * Everything needed to resume a level, returned by getSaveData and restored by loadData.
	 */
	private static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public float gameTime = 0; 
		public int lifes = 0;
		/** 0 - normal, 1 - show end of result */
		public int gameMode = GMODE_NORMAL;
		/** frame index */
		public int skyIndex = -1;
		public int eggsCatched = 0;
		public int goldCatched = 0;
		/**
		 * Streak of catches without a break; reset when an egg breaks, and compared with the
		 * profile's agility_max.
		 */
		public int eggsContinuous = 0;
		/** selected nest index */
		public int selNest = 0; 
		//enot
		/** timer to show next enot */
		public float enotTimer = 0;
		/** position of enot, -1 == not active, from 0 to 1 he goes to the egg,
		 * from 1 to 2 he runs away with it,
		 * >= 2 - end animation. */
		public float enotPos = -1;
		/** not blocked - 0, by dog - 1, by hedge - 2 */
		public int enotBlockType = 0;
		/** position at which coon will be stopped */
		public float enotBlockPos = 0;
		//bonuses
		/** bonus id */
		public int bonusId = 1;
		/** bonus timer, from 0 to moment when effect is present*/ 
		public float bonusEffTime = 0;
		/** remaining bonus time */
		public float bonusDuration = 0;
		/** for anvil. -1 if none */
		public int bonusAnvilChicken = -1;
		/** bit mask of the two sides with springs */
		public int bonusSpringPlaces = 0;
		//common effects
		/** 0 means no rooster, 1 or 2 from which side */
		public int roosterSide = 0;
		/** timer; from 0 to 1 is appearing; 1 to 2 - waiting, up to 3 - exiting */
		public float roosterTimer = 0;
	}
	
}
