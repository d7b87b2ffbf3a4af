/*
 * Runs the combined mission map and farm-upgrade shop screen, switching between the two views
 * through mData.mode. init refreshes the farm sprites from the profile's farm_progress bits, works
 * out which of the 50 missions are available (updateMisStatus), clones one set of sprites per
 * mission (rebuildMap), and may start a tutorial step. handle sends touches to the shop or map
 * handlers and GUI buttons to buyItem or mission launch. updateMissionDesc is the single switch
 * for the side panel (farm rates, shop item or mission), and it draws title and description text
 * into the mAgc bitmap. process drives scroll inertia, pulses and a white flash, then paces the
 * frame in sleepIfIdle. rebuildMap must run before moveMap or syncMapSel, because both read the
 * mission sprite handles it creates.
 */
package alrorio.egggz;

import android.graphics.Paint;
import android.view.KeyEvent;

import java.io.Serializable;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.DynValFct;
import alrorio.engine.GameThread;
import alrorio.engine.Gmf;
import alrorio.engine.Gm;
import alrorio.engine.GmAgConnector;
import alrorio.engine.GuiElement;
import alrorio.engine.TextAg;
import alrorio.engine.Utils;
import alrorio.engine.Vals;

public class MapLevel extends BaseGameLevel {
	// GUI IDs
	private static final int BTN_BUY = 0;
	private static final int BTN_PLAY = 1;
	
	// TEXT IDs
	private static final int TXT_SHOP_PERCENT = 0;
	private static final int TXT_SHOP_PRICE = 1;
	private static final int TXT_RATE_EGGS = 2;
	private static final int TXT_RATE_ENOT = 3;
	private static final int TXT_MISSION_EGGS = 4;
	private static final int TXT_GEGGS = 5;
	
	// SPRITE IDs
	private static final int SP_BG_MAP = 0;
	private static final int SP_BG_SHOP = 1;
	private static final int SP_BG_BTN = 2;
	private static final int SP_BG_FARM = 3;
	private static final int SP_BTN_MAP = 4;
	private static final int SP_BTN_SHOP = 5;
	private static final int SP_FP_01_HEDGE1 = 6;
	private static final int SP_FP_02_HEDGE2 = 7;
	private static final int SP_FP_03_MEDFARM = 8;
	private static final int SP_FP_03_MEDFARM_P1 = 9;
	private static final int SP_FP_03_MEDFARM_P2 = 10;
	private static final int SP_FP_04_BIGFARM = 11;
	private static final int SP_FP_05_FBED1 = 12;
	private static final int SP_FP_06_FBED2 = 13;
	private static final int SP_FP_07_DOG = 14;
	private static final int SP_FP_08_H11 = 15;
	private static final int SP_FP_08_H12 = 16;
	private static final int SP_FP_08_H21 = 17;
	private static final int SP_FP_08_H22 = 18;
	private static final int SP_FP_09_ROOSTER = 19;
	private static final int SP_FRATE_EGGS = 20;
	private static final int SP_FRATE_ENOT = 21;
	private static final int SP_FRATE_TITLE = 22;
	private static final int SP_FRATE_UPG_COON = 23;
	private static final int SP_FRATE_UPG_EGG = 24;
	private static final int SP_FU3_BIGFARM = 25;
	private static final int SP_FU41_HEDGE = 26;
	private static final int SP_FU42_HEDGE = 27;
	private static final int SP_FU51_FLOWER = 28;
	private static final int SP_FU52_FLOWER = 29;
	private static final int SP_FU6_ROOSTER = 30;
	private static final int SP_FU_CURSOR = 31;
	private static final int SP_FUS_GAL01 = 32;
	private static final int SP_FUS_GAL02 = 33;
	private static final int SP_FUS_GAL03 = 34;
	private static final int SP_FUS_GAL04 = 35;
	private static final int SP_FUS_GAL05 = 36;
	private static final int SP_FUS_GAL06 = 37;
	private static final int SP_FUS_PLUS01 = 38;
	private static final int SP_FUS_PLUS02 = 39;
	private static final int SP_MAP_LINE1 = 40;
	private static final int SP_MAP_LINE2 = 41;
	private static final int SP_MAP_LINE3 = 42;
	private static final int SP_MI_BASE = 43;
	private static final int SP_MI_PASSED = 44;
	private static final int SP_MI_PIC = 45;
	private static final int SP_MI_SEL = 46;
	private static final int SP_MI_SPEC_ENOT = 47;
	private static final int SP_MI_SPEC_GEGG = 48;
	private static final int SP_OVP_MAP1 = 49;
	private static final int SP_OVP_MAP2 = 50;
	private static final int SP_SCR_WHITE = 51;
	private static final int SP_SGN_EGGS = 52;
	private static final int SP_SGN_EGGSNORM = 53;
	private static final int SP_SGN_ENOT = 54;
	private static final int SP_SHOP_EGG = 55;
	private static final int SP_SHOPPIC_BIGFARM = 56;
	private static final int SP_SHOPPIC_FARM = 57;
	private static final int SP_SHOPPIC_MEDFARM = 58;
	private static final int SP_SHOPPIC_ROOSTER = 59;
	private static final int SP_TABLE_GEGG = 60;
	private static final int SP_WC_BUTTON = 61;
	private static final int SP_MI_DISABLED_AG = 62;

	
	/**
	 * One past the last SP_ sprite id above.
	 */
	private static final int SP_COUNT = 63;
	
	
	private static final int ENOTBT_NONE = 0;
	private static final int ENOTBT_DOG = 1;
	private static final int ENOTBT_HEDGE = 2;
	
	
	private static final int GMODE_SHOP = 0;
	private static final int GMODE_MAP = 1;
	
	
	private static final int DESC_SHOPITEM = 0;
	private static final int DESC_MISSION = 1;
	private static final int DESC_FARMRATES = 2;
	
	
	/**
	 * Per-mission states kept in mMisStatus; rebuildMap dims unavailable missions and picks the
	 * link-line sprite by the linked mission's state.
	 */
	private static final int MISSTATUS_UNAVAILABLE = 0;
	private static final int MISSTATUS_AVAILABLE = 1;
	private static final int MISSTATUS_PASSED = 2;
	
	
	
	/**
	 * Gold-egg price of each shop item, indexed by the item id 0..7 that handleShopClick produces;
	 * buyItem subtracts it and updateMissionDesc compares it with gold_eggs.
	 */
	public static final int fuPrices[] = {
		50, 60, 120, 200, 300, 300, 450, 500
	};
	
	/**
	 * Top-left x,y of each item's 86x86 tap zone. Pairs 3/4 and 5/6 share a zone, and
	 * handleShopClick picks the second one of each pair from farm progress.
	 */
	public static final int fuZones[] = {
		392, 13,
		392, 197,
		392, 104,
		296, 104,
		296, 104,
		296, 12,
		296, 12,
		296, 196,
	};
	
	/**
	 * Screen state: the current view mode and the selected mission (-1 for none, 0..49 for a
	 * regular mission, 50 and 51 for the two special entries).
	 */
	private static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public int mode = GMODE_SHOP;
		public int mission = -1;
	}
	
	private SaveData mData = new SaveData();
	
// GUI, TEXT...
	GmAgConnector mAgc = new GmAgConnector();
	TextAg mTxtTitle = new TextAg();
	TextAg mTxtDesc = new TextAg();
	
	
// MISC
	private int mMisStatus[] = new int[50];
	/**
	 * Two handles per mission: the base sprite at i*2 and an optional picture sprite at i*2+1; -1
	 * when no sprite exists.
	 */
	private int mMisSprites[] = new int[50*2];
	/**
	 * Up to two link-line handles per mission at i*2+j, matching the two link fields read in
	 * rebuildMap; -1 when there is no link.
	 */
	private int mMisLines[] = new int[50*2];
	
	/**
	 * Index into fuPrices/fuZones of the highlighted shop item, or -1 when none is highlighted.
	 */
	private int mSelectedShopItem = -1;
	/**
	 * Whether each shop item's prerequisites are met, filled by syncShop; updateMissionDesc uses
	 * it to enable the buy button.
	 */
	private boolean mShopItemsStatus[] = new boolean[8];
	
	/**
	 * Seconds accumulated by process; drives the pulse animations and drag timing.
	 */
	private float mCommonTimer = 0;
	
	/**
	 * Current tutorial step for showInfoRelated. 10000 means the next tap only closes the info
	 * box; 10001 means the closing tap is also swallowed.
	 */
	private int mInfoCounter = 0;
	
	// Map data
	private static final int MAP_BOTTOM_Y = 3400; // Bottom map Y
	
	// Map control data
	private float mMapOldY = -1f;
	/**
	 * Map scroll velocity in pixels per second; process slows it by 100 px/s every second while
	 * the user is not holding the map.
	 */
	private float mMapSpeedY = 0;
	private float mMapMoveStartTime = 0;
	private float mMapMoveStartY = 0;
	private boolean mMapUserHold = false;
	
	/**
	 * Map-space x,y of each mission base. rebuildMap adds a -3200 y bias, so mission 0 starts at y
	 * 3323-3200 = 123 before any scrolling.
	 */
	private static final int mMisPos[] = {
		15,3323, 109,3274, 26,3204, 66,3101, 16,3011, 116,3011, 66,2921, 116,2831, 16,2791, 16,2691, 116,2691,
		66,2601, 66,2511, 66,2421, 16,2331, 116,2331, 116,2241, 16,2241, 66,2151, 66,2061, 16,1971, 116,1971,
		66,1881, 36,1791, 66,1701, 96,1611, 66,1521, 16,1431, 116,1431, 116,1341, 16,1341, 66,1251, 66,1161, 16,
		1071, 116,1071, 66,981, 16,891, 116,891, 66,801, 26,711, 106,711, 66,631, 16,541, 116,541, 66,451, 66,
		365, 66,284, 66,206, 66,131, 66,35
	};
	
	// Keeps the level awake for a while after init
	private float mForceAwakeTimer = 0f;
	
	MapLevel() {
		
	}
	
	// ----------------------------------------------------
	//
	// Initialization
	//
	// ----------------------------------------------------
	
	@Override
	public void afterContLoad() {
	
	}
	
	/**
	 * Call order matters here: profile config is synced before syncFarm reads it, and initAgc runs
	 * before setMode, because setMode ends in updateMissionDesc, which may draw into mAgc.
	 */
	@Override
	public void init() {
		Ggen.gen.syncProfileCfg();
		
		syncFarm();
		initAgc();
		
		// Stops sleepIfIdle from throttling during the first second after entering the screen.
		mForceAwakeTimer = 1f;
	
		// Reset all map sprite handles
		for (int i = 0; i < 50*2; ++i) {
			// Clears the handle arrays before rebuildMap, so its killMap call does not act on
			// leftover handle values.
			mMisLines[i] = mMisSprites[i] = -1;
		}
		
		updateMisStatus();
		rebuildMap();
		
		// Hides the white flash sprite that buyItem may have left visible.
		Gm.sprite.visible[Sprites[SP_SCR_WHITE]] = false;
		
		// setMode also calls updateMissionDesc(DESC_FARMRATES), which clears any mission or shop
		// selection.
		setMode(GMODE_MAP);
		
		// Runs after setMode because tutorial steps 37 and 39 switch the view themselves.
		startShowInfo();
	}
	
	/**
	 * Creates a 256x128 drawable bitmap shown as a sprite at (10,203). Both text objects are bound
	 * to it, so their draw calls paint into that bitmap until updateTexture publishes it.
	 */
	private void initAgc() {
		mAgc.init(256, 128, true);
		Gm.sprite.posX[mAgc.getSprite()] = 10;
		Gm.sprite.posY[mAgc.getSprite()] = 203;
		Gm.sprite.recalcMatrix(mAgc.getSprite());
		
		final String fontFile = Hub.Rs.getFontName("fonts/coopbla.ttf");
		
		mTxtTitle.setFontFromAsset(fontFile, Hub.MainContext.getAssets());
		mTxtTitle.setEffects(0xA0000000, 3, 1f);
		mTxtTitle.setFontColor(0xFFFFFFFF);
		mTxtTitle.setFontSize(20f);
		// Centre alignment makes posX (131 and 128) the horizontal centre of each text line.
		mTxtTitle.getPaint().setTextAlign(Paint.Align.CENTER);
		mTxtTitle.bindAgConnector(mAgc);
		mTxtTitle.posX = 131;
		mTxtTitle.posY = 25;
		
		mTxtDesc.setFontFromAsset(fontFile, Hub.MainContext.getAssets());
		mTxtDesc.setEffects(0xf0000000, 2, 0);
		mTxtDesc.setFontColor(0xFFFFFFFF);
		mTxtDesc.setFontSize(13.2f);
		mTxtDesc.getPaint().setTextAlign(Paint.Align.CENTER);
		mTxtDesc.bindAgConnector(mAgc);
		mTxtDesc.posX = 128;
		mTxtDesc.posY = 58;
	}
	
	/**
	 * Frees the cloned mission sprites and the text bitmap and closes any info box before the base
	 * class tears down.
	 */
	@Override
	public void done() {
		killMap();
		mAgc.deinit();
		Informer.obj.hideInfoScreen(true);
		
		super.done();
	}
	
	/**
	 * Chooses one tutorial step from profile progress. Each later check overwrites earlier ones,
	 * so the level 50/51 checks win, then the lowest unpassed mission among 0..4, then the farm
	 * checks. For example, with missions 0 and 3 unmarked the result is 39. A result of 0 matches
	 * no case, so nothing is shown.
	 */
	private void startShowInfo() {
		mInfoCounter = 0;
		int tutorId = 0;
		final DataHolder.SaveDataProfile pd = Hub.Data.getProfileData();
		
		// Later checks take precedence over earlier ones
		int fp = Hub.Data.getProfileData().farm_progress;
		// Both farm checks fire when a farm_progress bit is still clear after a given mission has
		// been passed.
		if ((fp & 4) == 0 && Ggen.gen.isMissionMarked(12)) {
			tutorId = 53;
		}
		if ((fp & 2) == 0 && Ggen.gen.isMissionMarked(8)) {
			tutorId = 53;
		}
		
		if (!Ggen.gen.isMissionMarked(4)) {
			tutorId = 35;
		}
		if (!Ggen.gen.isMissionMarked(3)) {
			tutorId = 37;
		}
		if (!Ggen.gen.isMissionMarked(2)) {
			tutorId = 33;
		}
		if (!Ggen.gen.isMissionMarked(1)) {
			tutorId = 31;
		}
		if (!Ggen.gen.isMissionMarked(0)) {
			tutorId = 39;
		}
		// missionsSpecial and extraRatesSpecial each pack two counters: %100 gives the low one and
		// /100 the high one. For example, 101 gives 1 and 1. handleRatesClick adds 1 or 100 to
		// extraRatesSpecial.
		if (pd.level == 51 && pd.missionsSpecial%100 == 1 && pd.extraRatesSpecial%100 == 0) {
			tutorId = 47;
		}
		if (pd.level == 50 && pd.missionsSpecial/100 == 1 && pd.extraRatesSpecial/100 == 0) {
			tutorId = 49;
		}
		
		mInfoCounter = tutorId;
		showInfoRelated();
	}
	
	/**
	 * Shows the step in mInfoCounter: strings showMessage and showMessage+1, a cursor at a fixed
	 * or sprite-derived point, and a box at (px,py) sized wdt x hgt. It then moves the counter to
	 * 10000 or 10001 so that the next tap closes the box. The return value tells handle whether to
	 * swallow the tap; an unmatched counter leaves it true.
	 */
	private boolean showInfoRelated() {
		int showMessage = -1;
		
		float px = 0;
		float py = 0;
		float wdt = 0;
		float hgt = 0;
		boolean wait = true;
		
		switch (mInfoCounter) {
		case 31:
			showMessage = mInfoCounter;
			Informer.obj.showCursor(140, 88);
			mInfoCounter = 10000;
			px = 210;
			py = 0;
			wdt = 270;
			hgt = 270;
			break;
			
		case 33:
			showMessage = mInfoCounter;
			Informer.obj.showCursor(40, 280);
			mInfoCounter = 10000;
			px = 0;
			py = 0;
			wdt = 280;
			hgt = 200;
			break;
		
		case 35:
			showMessage = mInfoCounter;
			Informer.obj.showCursor(172, 280);
			mInfoCounter = 10000;
			px = 0;
			py = 0;
			wdt = 280;
			hgt = 200;
			break;
			
		case 37:
			showMessage = mInfoCounter;
			setMode(GMODE_SHOP);
			Informer.obj.showCursor(334, 300);
			mInfoCounter = 10000;
			px = 0;
			py = 0;
			wdt = 280;
			hgt = 320;
			wait = false;
			break;
			
		// Selects mission 0 and positions the selection marker through syncMapSel first, so the
		// cursor can be centred on SP_MI_SEL.
		case 39: {
				showMessage = mInfoCounter;
				setMode(GMODE_MAP);
				mData.mission = 0;
				syncMapSel();
				updateMissionDesc(DESC_MISSION);
				final int si = Sprites[SP_MI_SEL];
				Informer.obj.showCursor(Gm.sprite.posX[si]+Gm.sprite.sizeX[si]/2.f,
						Gm.sprite.posY[si]+Gm.sprite.sizeY[si]/2.f);
				mInfoCounter = 10000;
				px = 0;
				py = 0;
				wdt = 280;
				hgt = 320;
				wait = false;
			}
			break;
			
		case 53:
			showMessage = mInfoCounter;
			Informer.obj.showCursor(334, 300);
			mInfoCounter = 10000;
			px = 0;
			py = 0;
			wdt = 280;
			hgt = 240;
			wait = false;
			break;
			
		case 47:
			showMessage = mInfoCounter;
			mInfoCounter = 10000;
			Informer.obj.showCursor(220, 280);
			px = 0;
			py = 0;
			wdt = 280;
			hgt = 200;
			wait = false;
			break;
			
		case 49:
			showMessage = mInfoCounter;
			mInfoCounter = 10000;
			Informer.obj.showCursor(72, 280);
			px = 0;
			py = 0;
			wdt = 280;
			hgt = 200;
			wait = false;
			break;
			
		// Reached only from buyItem's delayed task; points at the centre of SP_WC_BUTTON.
		case 51:
			showMessage = mInfoCounter;
			mInfoCounter = 10001; // Tutor finished
			Informer.obj.showCursor(Gm.sprite.sizeX[Sprites[SP_WC_BUTTON]]/2+Gm.sprite.posX[Sprites[SP_WC_BUTTON]],
					Gm.sprite.sizeY[Sprites[SP_WC_BUTTON]]/2+Gm.sprite.posY[Sprites[SP_WC_BUTTON]]);
			px = 25;
			py = 70;
			wdt = 230;
			hgt = 150;
			wait = true;
			break;
			
		// Closes the box without swallowing the tap, so the same touch also reaches the normal
		// shop or map handling.
		case 10000:
			showMessage = -1;
			Informer.obj.hideInfoScreen(false);
			wait = false;
			break;
			
		case 10001:
			showMessage = -1;
			Informer.obj.hideInfoScreen(false);
			wait = true;
			break;
		}
		
		if (showMessage >= 0) {
			Informer.obj.updateInfo(Hub.Rs.getString(showMessage), Hub.Rs.getString(showMessage+1));
			Informer.obj.showInfoScreen(px, py, wdt, hgt);
		}
		
		return wait;
	}
	
	// ----------------------------------------------------
	//
	// Game events handling
	//
	// ----------------------------------------------------
	
	
	@Override
	public boolean handle(GameThread.ControlMessage msg) {
		// Activity result
		if (msg.message == Vals.QUERY_RESULT) {
			// Query results are processed before the dialog check; while a dialog is active, every
			// later message returns here unhandled.
			Hub.Data.processQueries(msg.val1);
		}
		
		if (Hub.Data.isDlgActive()) {
			return true;
		}
		
		// Touch down
		if (msg.message == Vals.TOUCH_DOWN) {
			// A tap on an open info box first tries to close it. If the box stays open, or
			// showInfoRelated shows a next step that waits, the tap ends here.
			if (Informer.obj.isActive()) {
				Informer.obj.hideInfoScreen(false);
				if (Informer.obj.isActive()) {
					return false;
				}
				
				if (showInfoRelated()) {
					return false;
				}
			}
			
			final float px = msg.val1;
			final float py = msg.val2;
		
			switch (mData.mode) {
			case GMODE_SHOP:
				if (Gm.sprite.utIsInArea(Sprites[SP_BTN_MAP], px, py)) {
					setMode(GMODE_MAP);
					Hub.Sound.playSound(R.raw.btn_press);
				} else {
					handleShopClick(px, py);
				}
				break;
				
			case GMODE_MAP:
				if (Gm.sprite.utIsInArea(Sprites[SP_BTN_SHOP], px, py)) {
					setMode(GMODE_SHOP);
					Hub.Sound.playSound(R.raw.btn_press);
				} else if (Gm.sprite.visible[Sprites[SP_WC_BUTTON]] && Gm.sprite.utIsInArea(Sprites[SP_WC_BUTTON], px, py)) {
					Hub.Game.playSurvival();
					showWcButton(false);
					Hub.Sound.playSound(R.raw.btn_press);
					return true;
				} else {
					handleMapClick(px, py);
				}
				break;
			}
			
			// A tap in the top-left 280x200 area switches the panel back to farm rates, which also
			// clears mission and shop selection.
			if (px < 280 && py < 200) {
				updateMissionDesc(DESC_FARMRATES);
			}
			
			// Rate-upgrade buttons respond only when nothing is selected, which is when the
			// farm-rates panel is shown.
			if (mData.mission == -1 && mSelectedShopItem == -1) {
				handleRatesClick((int)px, (int)py);
			}
			
			Gm.sprite.visible[Sprites[SP_MI_SEL]] = mData.mission != -1;
		}
		
		// Touch move
		if (msg.message == Vals.TOUCH_MOVE) {
			final float px = msg.val1;
			final float py = msg.val2;
			
			switch (mData.mode) {
			case GMODE_MAP:
				if (!Informer.obj.isActive()) {
					handleMapMove(px, py);
				}
				break;
			}
		}
		
		// Touch up
		if (msg.message == Vals.TOUCH_UP) {
			final float px = msg.val1;
			final float py = msg.val2;
			
			switch (mData.mode) {
				case GMODE_MAP:
					mMapUserHold = false;
					mMapOldY = py;
					
					// A release within 10 px of the drag start counts as a tap, so no scroll
					// momentum is kept.
					if (Math.abs(mMapMoveStartY - py) < 10) {
						mMapSpeedY = 0;
					}
					
					break;
			}
		}
		
		// GUI button
		if (msg.message == Vals.BUTTON_UP) {
			switch (msg.val0) {
			case BTN_BUY:
				Hub.Sound.playSound(R.raw.btn_press);
				buyItem();
				break;
				
			case BTN_PLAY:
				// Mission 50 or 51 is also passed on as the level, because only the -1 case is
				// excluded here.
				if (mData.mission != -1) {
					Hub.Sound.playSound(R.raw.btn_press);
					Hub.Data.getProfileData().level = mData.mission;
					Hub.Game.mapLevelPassed();
				}
				break;
			}
		}
		
		if (Hub.DebugKeysAvailable) {
			handleTestActions(msg);
		}
		
		return false;
	}
	
	/**
	 * Debug-only shortcuts. M simulates passing the selected mission, Q/W add or remove 10 gold
	 * eggs (never below 0), U unmarks the selected mission, and T shows a trophy.
	 */
	private void handleTestActions(GameThread.ControlMessage msg) {
		// Key down
		if (Hub.DebugKeysAvailable && msg.message == Vals.KEY_DOWN) {
			switch (msg.val1) {
			case KeyEvent.KEYCODE_T:
				Informer.obj.showTrophy(1);
				break;
				
			case KeyEvent.KEYCODE_M:
				if (mData.mission != -1) {
					final int m = mData.mission;
					float coonMult = 1f;
					// Mission entries are 14 floats apart. Example with field 1 = 200, field 4 =
					// 20, field 8 = 4 and both extra rates 0: coonMult = 1 - 0.25 = 0.75, geggs =
					// (int)(200/20*1*0.75) = 7, toteggs = 196.
					if (Ggen.missions[m*14+8] != 0) {
						coonMult = 1f - (1f / Ggen.missions[m*14+8]) * (1f - Ggen.gen.cfgExtraCoon*0.01f);
					}
					final float geggBit = Ggen.missions[m*14+4];
					int geggs = 0;
					if (geggBit != 0) {
						geggs = (int)(Ggen.missions[m*14+1] / geggBit * (Ggen.gen.cfgExtraGegg/100f + 1f) * coonMult);
					}
					final int toteggs = (int)Ggen.missions[m*14+1] * 98 / 100;
					Ggen.gen.missionPassed(m, toteggs, geggs);
					updateMisStatus();
					syncFarm();
					rebuildMap();
					syncMap();
				}
				break;
				
			case KeyEvent.KEYCODE_Q:
				Hub.Data.getProfileData().gold_eggs += 10;
				syncFarm();
				break;
				
			case KeyEvent.KEYCODE_W:
				Hub.Data.getProfileData().gold_eggs -= 10;
				if (Hub.Data.getProfileData().gold_eggs < 0) {
					Hub.Data.getProfileData().gold_eggs = 0;
				}
				syncFarm();
				break;
				
			case KeyEvent.KEYCODE_U:
				Ggen.gen.unMarkMission(mData.mission);
				updateMisStatus();
				syncFarm();
				rebuildMap();
				syncMap();
				break;
			}
		}
	}
	
	/**
	 * Both upgrades cost 50 gold eggs. The left rect (16,252, 110x50) adds 100 to
	 * extraRatesSpecial once the high missionsSpecial counter is nonzero. The right rect (146,252)
	 * adds 1 once the low counter is nonzero and cfgExtraCoon is below 100. syncProfileCfg then
	 * recomputes the cfg percentages that updateMissionDesc displays.
	 */
	private void handleRatesClick(int px, int py) {
		if (Hub.Data.getProfileData().gold_eggs >= 50) {
			if (Hub.Data.getProfileData().missionsSpecial/100 != 0 && Utils.pointIsInRect(px, py, 16, 252, 110, 50)) {
				Hub.Data.getProfileData().extraRatesSpecial += 100;
				Hub.Data.getProfileData().gold_eggs -= 50;
				Ggen.gen.syncProfileCfg();
				syncFarm();
				updateMissionDesc(DESC_FARMRATES);
				Hub.Sound.playSound(R.raw.btn_press);
			} else if (Hub.Data.getProfileData().missionsSpecial%100 != 0 && Utils.pointIsInRect(px, py, 146, 252, 110, 50) && Ggen.gen.cfgExtraCoon < 100) {
				Hub.Data.getProfileData().extraRatesSpecial++;
				Hub.Data.getProfileData().gold_eggs -= 50;
				Ggen.gen.syncProfileCfg();
				syncFarm();
				updateMissionDesc(DESC_FARMRATES);
				Hub.Sound.playSound(R.raw.btn_press);
			}
		}
	}
	
	/**
	 * The price is not checked here; updateMissionDesc enables the buy button only when
	 * fuPrices[si] <= gold_eggs and mShopItemsStatus[si] is true. si is copied before
	 * unselectShopItem resets the selection.
	 */
	private void buyItem() {
		if (mSelectedShopItem != -1) {
			final int si = mSelectedShopItem;
			
			Hub.Data.getProfileData().gold_eggs -= fuPrices[mSelectedShopItem];
			Hub.Data.getProfileData().farm_progress |= Ggen.fuFlags[mSelectedShopItem];
			unselectShopItem();
			
			int trophy = Ggen.gen.checkTrophy(false);
			Ggen.gen.syncProfileCfg();
			
			syncFarm();
			syncShop();
			updateMissionDesc(DESC_FARMRATES);
			
			// Mission links can require farm_progress bits, so statuses and map sprites are
			// rebuilt after every purchase.
			updateMisStatus();
			rebuildMap();
			
			if (trophy != 0) {
				Informer.obj.showTrophy(1);
			}
			
			Gm.sprite.visible[Sprites[SP_SCR_WHITE]] = true;
			// Sets the flash to full white at once, then fades all channels to 0 over 0.3 s;
			// process hides the sprite when its alpha reaches 0.
			Gm.sprite.setDynVal(Sprites[SP_SCR_WHITE], Gmf.DV_COLOR, 0, DynValFct.RULE_LINEAR, 1, 1, 1, 1, false);
			Gm.sprite.setDynVal(Sprites[SP_SCR_WHITE], Gmf.DV_COLOR, 0.3f, DynValFct.RULE_LINEAR, 0, 0, 0, 0, false);
			
			Hub.Sound.playSound(R.raw.map_build);
			
			// After item 2 the view returns to the map, and after 0.6 s tutorial step 51 points at
			// the button that syncFarm has just made visible.
			if (si == 2) {
				setMode(GMODE_MAP);
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						mInfoCounter = 51;
						showInfoRelated();
					}
				}, 0.6f);
			}
		}
	}

	/**
	 * finalX centres the button between x 0 and the right edge of the farm background; finalY puts
	 * it just above the screen top. Showing eases it from there down to y 0 over 0.4 s, and hiding
	 * reverses this. The visible flag is left unchanged.
	 */
	private void showWcButton(boolean toShow) {
		final float finalX = (Gm.sprite.posX[Sprites[SP_BG_FARM]]+Gm.sprite.sizeX[Sprites[SP_BG_FARM]] - Gm.sprite.sizeX[Sprites[SP_WC_BUTTON]])/2.f;
		final float finalY = -Gm.sprite.sizeY[Sprites[SP_WC_BUTTON]] - 2;
		
		if (toShow) {
			setSpritePos(SP_WC_BUTTON, finalX, finalY, 0);
			Gm.sprite.setDynVal(Sprites[SP_WC_BUTTON], Gmf.DV_POS, 0.4f, DynValFct.RULE_EASE_IN_OUT, finalX, 0, 0, 0, true);
		} else {
			setSpritePos(SP_WC_BUTTON, finalX, 0, 0);
			Gm.sprite.setDynVal(Sprites[SP_WC_BUTTON], Gmf.DV_POS, 0.4f, DynValFct.RULE_EASE_OUT, finalX, finalY, 0, 0, true);
		}
	}
	
	/**
	 * The first zone that strictly contains the tap wins. A tap outside every zone leaves the
	 * current selection as it is.
	 */
	private void handleShopClick(float px, float py) {
		int zoneIdx = -1;
		
		int fp = Hub.Data.getProfileData().farm_progress;
		
		for (int i = 0; i <= 7; ++i) {
			if (px > fuZones[i*2+0] && px < fuZones[i*2+0]+86) {
				if (py > fuZones[i*2+1] && py < fuZones[i*2+1]+86) {
					zoneIdx = i;
					break;
				}
			}
		}
		
		if (zoneIdx != -1) {
			Gm.sprite.visible[Sprites[SP_FU_CURSOR]] = true;
			final boolean hedgeUp = Ggen.gen.isMissionMarked(42);
			final boolean flowerUp = Ggen.gen.isMissionMarked(43);
			
			// + binds tighter than &, so this tests fp & 96. Zone 5 becomes item 6 when stage one
			// (32) is owned and mission 43 is marked, or when stage two (64) is already owned;
			// e.g. fp = 32 with mission 43 marked gives 6. Zone 3 works the same way with bits
			// 8/16 and mission 42.
			if (zoneIdx == 5 && ((fp&32+64) == 32 && flowerUp || (fp&64) != 0)) {
				zoneIdx = 6;
			}
			
			if (zoneIdx == 3 && ((fp&8+16) == 8 && hedgeUp || (fp&16) != 0)) {
				zoneIdx = 4;
			}
			
			if (zoneIdx != -1) {
				Gm.sprite.posX[Sprites[SP_FU_CURSOR]] = fuZones[zoneIdx*2+0] - 8;
				Gm.sprite.posY[Sprites[SP_FU_CURSOR]] = fuZones[zoneIdx*2+1] - 8;
				Gm.sprite.recalcMatrix(Sprites[SP_FU_CURSOR]);
				
				Hub.Sound.playSound(R.raw.btn_press);
			}
			
			mSelectedShopItem = zoneIdx;
			if (zoneIdx != -1) {
				updateMissionDesc(DESC_SHOPITEM);
			}
		}
	}
	
	private void unselectShopItem() {
		mSelectedShopItem = -1;
		Gm.sprite.visible[Sprites[SP_FU_CURSOR]] = mSelectedShopItem != -1;
	}
	
	/**
	 * The first mission base under the tap wins. The special entries are tested only when no
	 * regular mission was hit; if both special sprites contain the point, 50 wins because it is
	 * tested last.
	 */
	private void handleMapClick(float px, float py) {
		int selMission = -1;
		
		for (int i = 0; i < 50; ++i) {
			if (Gm.sprite.utIsInArea(mMisSprites[i*2], px, py)) {
				selMission = i;
				break;
			}
		}
		
		// A tap on the map background records the drag start, which handleMapMove and the TOUCH_UP
		// check use.
		if (Gm.sprite.utIsInArea(Sprites[SP_BG_MAP], px, py)) {
			mMapOldY = py;
			mMapMoveStartY = mMapOldY;
		}
		
		if (selMission == -1) {
			if (Gm.sprite.utIsInArea(Sprites[SP_MI_SPEC_ENOT], px, py)) {
				selMission = 51;
			}
			
			if (Gm.sprite.utIsInArea(Sprites[SP_MI_SPEC_GEGG], px, py)) {
				selMission = 50;
			}
			
			if (selMission == -1) {
				return;
			}
		}
		
		mData.mission = selMission;
		syncMapSel();
		updateMissionDesc(DESC_MISSION);
		Hub.Sound.playSound(R.raw.btn_press);
		
		mMapMoveStartTime = mCommonTimer;
		mMapMoveStartY = py;
	}
	
	/**
	 * Scrolls by the finger delta since the last event. The speed estimate uses a window of at
	 * most 0.5 s: when more time has passed, the start y is advanced by speed times the excess and
	 * the window is clamped. The result is then overwritten with 0 below.
	 */
	private void handleMapMove(float px, float py) {
		if (Gm.sprite.utIsInArea(Sprites[SP_BG_MAP], px, py)) {
			mMapUserHold = true;
			
			float dy = py - mMapOldY;
			if (dy != 0) {
				moveMap(dy);
			}
			
			mMapOldY = py;
			
			float dti = mCommonTimer - mMapMoveStartTime;
			if (dti > 0.5f) {
				mMapMoveStartY += mMapSpeedY * (dti - 0.5f);
				mMapMoveStartTime = mCommonTimer - 0.5f;
				dti = 0.5f;
			}
			
			if (dti != 0) {
				mMapSpeedY = (py - mMapMoveStartY) / dti;
			}
			
			// Overriding speed with "static" movements
			mMapSpeedY = 0;
		}
	}
	
	/**
	 * Mission 49 (lastY) is the top of the map and mission 0 (firstY) the bottom; the clamp stops
	 * either end at y 120. For example, lastY = 100 with dy = 30 becomes dy = 20. Sprites outside
	 * y -80..300 (lines -120..300) are hidden, and only visible ones get new matrices. Afterwards
	 * the special entries are placed 100 px above mission 49, 50 px to either side.
	 */
	private void moveMap(float dy) {
		final float firstY = Gm.sprite.posY[mMisSprites[0]];
		final float lastY = Gm.sprite.posY[mMisSprites[50*2-2]];
		
		if (dy > 0 && lastY + dy >= 120) {
			dy = 120 - lastY;
		}
		if (dy < 0 && firstY + dy <= 120) {
			dy = 120 - firstY;
		}
		
		float py[] = Gm.sprite.posY;
		for (int i = 0; i < 50*2; ++i) {
			if (mMisSprites[i] != -1) {
				py[mMisSprites[i]] += dy;
				if (py[mMisSprites[i]] > -80 && py[mMisSprites[i]] < 300) {
					Gm.sprite.visible[mMisSprites[i]] = true;
					Gm.sprite.recalcMatrix(mMisSprites[i]);
				} else {
					Gm.sprite.visible[mMisSprites[i]] = false;
				}
			}
			
			if (mMisLines[i] != -1) {
				py[mMisLines[i]] += dy;
				if (py[mMisLines[i]] > -120 && py[mMisLines[i]] < 300) {
					Gm.sprite.visible[mMisLines[i]] = true;
					Gm.sprite.recalcMatrix(mMisLines[i]);
				} else {
					Gm.sprite.visible[mMisLines[i]] = false;
				}
			}
		}
		
		final int tms = mMisSprites[50*2-2];
		Gm.sprite.posX[Sprites[SP_MI_SPEC_ENOT]] = Gm.sprite.posX[tms] - 50;
		Gm.sprite.posY[Sprites[SP_MI_SPEC_ENOT]] = Gm.sprite.posY[tms] - 100;
		Gm.sprite.posX[Sprites[SP_MI_SPEC_GEGG]] = Gm.sprite.posX[tms] + 50;
		Gm.sprite.posY[Sprites[SP_MI_SPEC_GEGG]] = Gm.sprite.posY[tms] - 100;
		Gm.sprite.recalcMatrix(Sprites[SP_MI_SPEC_ENOT]);
		Gm.sprite.recalcMatrix(Sprites[SP_MI_SPEC_GEGG]);
		
		syncMapSel();
	}
	
	/**
	 * Puts the marker at +3,+3 on a regular mission's base, or at +5,+4 on the special sprite (50
	 * uses the GEGG sprite, 51 the ENOT sprite).
	 */
	private void syncMapSel() {
		if (mData.mission != -1) {
			if (mData.mission < 50) {
				Gm.sprite.posX[Sprites[SP_MI_SEL]] = Gm.sprite.posX[mMisSprites[mData.mission*2]] + 3;
				Gm.sprite.posY[Sprites[SP_MI_SEL]] = Gm.sprite.posY[mMisSprites[mData.mission*2]] + 3;
				Gm.sprite.recalcMatrix(Sprites[SP_MI_SEL]);
			} else {
				int sideSprite = SP_MI_SPEC_ENOT;
				if (50 == mData.mission) {
					sideSprite = SP_MI_SPEC_GEGG;
				}
				Gm.sprite.posX[Sprites[SP_MI_SEL]] = Gm.sprite.posX[Sprites[sideSprite]] + 5;
				Gm.sprite.posY[Sprites[SP_MI_SEL]] = Gm.sprite.posY[Sprites[sideSprite]] + 4;
				Gm.sprite.recalcMatrix(Sprites[SP_MI_SEL]);
			}
		}
	}
	
	// ----------------------------------------------------
	//
	// MAIN
	//
	// ----------------------------------------------------
	
	@Override
	public void process(float dt) {
		mCommonTimer += dt;
		
		switch (mData.mode) {
		case GMODE_SHOP:
			break;
			
		case GMODE_MAP:
			// Map scroll logic
			if (mData.mode == GMODE_MAP && mMapSpeedY != 0) {
				if (!mMapUserHold) {
					float mlt = 1f;
					if (mMapSpeedY < 0) {
						mlt = -1f;
					}
					mMapSpeedY -= mlt	* dt * 100;
					
					final float dy = mMapSpeedY * dt;
				
					if (mMapSpeedY < 10 && mMapSpeedY > -10) {
						mMapSpeedY = 0;
						
						final float py[] = Gm.sprite.posY;
						for (int i = 0; i < 100; ++i) {
							if (mMisSprites[i] != -1) {
								py[mMisSprites[i]] = Math.round(py[mMisSprites[i]]);
							}
							
							if (mMisLines[i] != -1) {
								py[mMisLines[i]] = Math.round(py[mMisLines[i]]);
							}
						}
					} else {
						moveMap(dy);
					}
				}
			}
			
			// Mission selection dynamic (AKA animation)
			Gm.sprite.colorA[Sprites[SP_MI_SEL]] = 0.8f + 0.2f * (float)Math.sin(mCommonTimer * 15.0);
			break;
		}
		
		// Screen fader
		final int whiteScr = Sprites[SP_SCR_WHITE];
		// The flash sprite advances its fade only while visible and hides itself once alpha
		// reaches 0.
		if (Gm.sprite.visible[whiteScr]) {
			Gm.sprite.process(whiteScr, dt);
			Gm.sprite.visible[whiteScr] = Gm.sprite.colorA[whiteScr] != 0;
		}
		
		// Rate upgrade buttons pulse when affordable
		if (Gm.sprite.visible[Sprites[SP_FRATE_UPG_COON]] || Gm.sprite.visible[Sprites[SP_FRATE_UPG_EGG]]) {
			// Affordable upgrade buttons pulse between 0.8 and 1.0 alpha; otherwise they stay
			// opaque.
			if (Hub.Data.getProfileData().gold_eggs >= 50) {
				Gm.sprite.colorA[Sprites[SP_FRATE_UPG_COON]] = Gm.sprite.colorA[Sprites[SP_FRATE_UPG_EGG]] = 0.9f + 0.1f * (float)Math.sin(mCommonTimer * 16);
			} else {
				Gm.sprite.colorA[Sprites[SP_FRATE_UPG_EGG]] = Gm.sprite.colorA[Sprites[SP_FRATE_UPG_COON]] = 1.0f;
			}
		}
		
		Informer.obj.process(dt);
		
		if (Gm.sprite.visible[Sprites[SP_WC_BUTTON]]) {
			Gm.sprite.process(Sprites[SP_WC_BUTTON], dt);
		}
		
		sleepIfIdle(dt);
	}
	
	/**
	 * The frame counts as busy while a flash, an info box, a drag, an on-screen selection marker
	 * or the WC button slide is running, or during the first second after init. Idle frames sleep
	 * 80 ms; busy frames are paced by doSleepFps(34).
	 */
	private void sleepIfIdle(float dt) {
		mForceAwakeTimer -= dt;
		
		boolean isProc = 
			Gm.sprite.visible[Sprites[SP_SCR_WHITE]] ||
			Informer.obj.isActive() ||
			mMapUserHold ||
			mData.mode == GMODE_MAP && mData.mission != -1 && Gm.sprite.posY[Sprites[SP_MI_SEL]] > -70 && Gm.sprite.posY[Sprites[SP_MI_SEL]] < 320 ||
			Gm.sprite.isDynValActive(Sprites[SP_WC_BUTTON], Gmf.DV_POS);
		
		if (!isProc && mForceAwakeTimer <= 0) {
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
			}
		} else {
			Hub.Game.doSleepFps(34);	
		}
	}
	
	// ----------------------------------------------------
	//
	// RENDER
	//
	// ----------------------------------------------------
	
	@Override
	public void draw() {
		switch (mData.mode) {
		case GMODE_SHOP:
			Gm.sprite.draw(Sprites[SP_BG_SHOP]);
			break;
			
		case GMODE_MAP:
			Gm.sprite.draw(Sprites[SP_BG_MAP]);
			drawMap();
			break;
		}
		
		int i;
		// The two ranges skip ids 40..51 (line templates, mission sprites, map overlays and the
		// flash), which drawMap or the end of this method draw instead.
		for (i = SP_BG_BTN; i <= SP_FUS_PLUS02; ++i) {
			if (Gm.sprite.visible[Sprites[i]]) {
				Gm.sprite.draw(Sprites[i]);
			}
		}
		
		for (i = SP_SGN_EGGS; i <= SP_WC_BUTTON; ++i) {
			if (Gm.sprite.visible[Sprites[i]]) {
				Gm.sprite.draw(Sprites[i]);
			}
		}
		
		switch (mData.mode) {
		case GMODE_SHOP:
			Texts[TXT_SHOP_PERCENT].draw();
			Texts[TXT_SHOP_PRICE].draw();
			break;
			
		case GMODE_MAP:
			Texts[TXT_MISSION_EGGS].draw();
			break;
		}
		
		Gui[BTN_PLAY].draw();
		Gui[BTN_BUY].draw();
		
		Texts[TXT_RATE_EGGS].draw();
		Texts[TXT_RATE_ENOT].draw();
		Texts[TXT_GEGGS].draw();
		
		// The panel text bitmap, then the flash and the info box, are drawn last so they sit above
		// everything else.
		Gm.sprite.draw(mAgc.getSprite());
		
		Gm.sprite.draw(Sprites[SP_SCR_WHITE]);
		
		if (Informer.obj.isActive()) {
			Informer.obj.draw();
		}
	}
	
	// ----------------------------------------------------
	//
	// MAIN
	//
	// ----------------------------------------------------
	
	private void setMode(int gmode) {
		// Syncs the target view's sprites before storing the mode. The WC button, if unlocked,
		// slides in on the map and out in the shop. Every switch resets the panel to farm rates.
		switch (gmode) {
		case GMODE_SHOP:
			syncShop();
			
			if (Gm.sprite.visible[Sprites[SP_WC_BUTTON]]) {
				showWcButton(false);
			}
			
			break;
			
		case GMODE_MAP:
			syncMap();
			
			if (Gm.sprite.visible[Sprites[SP_WC_BUTTON]]) {
				showWcButton(true);
			}
			
			break;
		}
		
		mData.mode = gmode;
		updateMissionDesc(DESC_FARMRATES);
	}
	
	/**
	 * Hides all farm sprites 6..19, then shows them by farm_progress bits. (fp & 2+4) == 2 means
	 * bit 2 is set and bit 4 is clear, so the medium farm shows only until the big farm is owned;
	 * the hedge and flower-bed stages follow the same pattern. The rooster moves from (17,4) to
	 * (33,21) while only hedge stage one (8) is owned.
	 */
	private void syncFarm() {
		for (int i = SP_FP_01_HEDGE1; i <= SP_FP_09_ROOSTER; ++i) {
			Gm.sprite.visible[Sprites[i]] = false;
		}
		
		int fp = Hub.Data.getProfileData().farm_progress;
		
		Gm.sprite.visible[Sprites[SP_FP_03_MEDFARM]] = (fp & 2+4) == 2;
		Gm.sprite.visible[Sprites[SP_FP_04_BIGFARM]] = Gm.sprite.visible[Sprites[SP_FP_03_MEDFARM_P1]] = Gm.sprite.visible[Sprites[SP_FP_03_MEDFARM_P2]] = (fp&4) != 0;
		
		Gm.sprite.visible[Sprites[SP_FP_05_FBED1]] = (fp&32+64) == 32;
		Gm.sprite.visible[Sprites[SP_FP_06_FBED2]] = (fp&64) != 0;
		Gm.sprite.visible[Sprites[SP_FP_07_DOG]] = (fp&1) != 0;
		Gm.sprite.visible[Sprites[SP_FP_01_HEDGE1]] = Gm.sprite.visible[Sprites[SP_FP_08_H11]] = Gm.sprite.visible[Sprites[SP_FP_08_H12]] = (fp&8+16) == 8;
		Gm.sprite.visible[Sprites[SP_FP_02_HEDGE2]] = Gm.sprite.visible[Sprites[SP_FP_08_H21]] = Gm.sprite.visible[Sprites[SP_FP_08_H22]] = (fp&16) != 0;
		Gm.sprite.visible[Sprites[SP_FP_09_ROOSTER]] = (fp&128) != 0;
		Gm.sprite.posX[Sprites[SP_FP_09_ROOSTER]] = 17;
		Gm.sprite.posY[Sprites[SP_FP_09_ROOSTER]] = 4;
		
		switch (fp&8+16) {
		case 8:
			Gm.sprite.posX[Sprites[SP_FP_09_ROOSTER]] = 33;
			Gm.sprite.posY[Sprites[SP_FP_09_ROOSTER]] = 21;
			break;
		
		case 16:
			break;
		}
		
		Texts[TXT_GEGGS].setText("" + Hub.Data.getProfileData().gold_eggs);
		
		// The WC button becomes available with farm_progress bit 4.
		Gm.sprite.visible[Sprites[SP_WC_BUTTON]] = (fp&4) != 0;
	}
	
	/**
	 * Hides the shop overlay sprites, ids 25..39.
	 */
	private void hideShopMap() {
		for (int i = SP_FU3_BIGFARM; i <= SP_FUS_PLUS02; ++i) {
			Gm.sprite.visible[Sprites[i]] = false;
		}
	}
	
	/**
	 * Items 0 and 1 are always buyable; 2 needs bits 1 and 2; 3 and 5 need bit 4; 6 needs 32; 4
	 * and 7 need 8. GAL sprites mark owned items. A PLUS sprite shows when stage one is owned and
	 * mission 42 or 43 is marked; e.g. fp = 8 with mission 42 marked hides GAL05 and shows PLUS02.
	 */
	private void syncShop() {
		final int fp = Hub.Data.getProfileData().farm_progress;
		
		mShopItemsStatus[1] = mShopItemsStatus[0] = true;
		mShopItemsStatus[2] = (fp & 1) != 0 && (fp & 2) != 0;
		mShopItemsStatus[5] = (fp & 4) != 0;
		mShopItemsStatus[6] = (fp & 32) != 0;
		mShopItemsStatus[3] = (fp & 4) != 0;
		mShopItemsStatus[4] = mShopItemsStatus[7] = (fp & 8) != 0;
		
		// Show shop map
		hideShopMap();
		
		Gm.sprite.visible[Sprites[SP_BG_MAP]] = Gm.sprite.visible[Sprites[SP_BTN_MAP]] = false;
		Gm.sprite.visible[Sprites[SP_BG_SHOP]] = Gm.sprite.visible[Sprites[SP_BTN_SHOP]] = true;
		
		final boolean hedgeUp = Ggen.gen.isMissionMarked(42);
		final boolean flowerUp = Ggen.gen.isMissionMarked(43);
		
		Gm.sprite.visible[Sprites[SP_FUS_GAL01]] = (fp & 1) != 0;
		Gm.sprite.visible[Sprites[SP_FUS_GAL02]] = (fp & 2) != 0;
		Gm.sprite.visible[Sprites[SP_FUS_GAL03]] = (fp & 4) != 0;
		Gm.sprite.visible[Sprites[SP_FUS_GAL05]] = (fp & 24) == 8 && !hedgeUp || (fp & 16) != 0;
		Gm.sprite.visible[Sprites[SP_FUS_PLUS02]] = (fp & 24) == 8 && hedgeUp ;
		Gm.sprite.visible[Sprites[SP_FUS_GAL04]] = (fp & 96) == 32 && !flowerUp || (fp & 64) != 0;
		Gm.sprite.visible[Sprites[SP_FUS_PLUS01]] = (fp & 96) == 32 && flowerUp;
		Gm.sprite.visible[Sprites[SP_FUS_GAL06]] = (fp & 128) != 0;
		
		Gm.sprite.visible[Sprites[SP_FU3_BIGFARM]] = mShopItemsStatus[2];
		Gm.sprite.visible[Sprites[SP_FU41_HEDGE]] = mShopItemsStatus[3] && (fp & 24) != 16;
		Gm.sprite.visible[Sprites[SP_FU42_HEDGE]] = (fp & 16) != 0;
		Gm.sprite.visible[Sprites[SP_FU51_FLOWER]] = mShopItemsStatus[5] && (fp & 96) != 64;
		Gm.sprite.visible[Sprites[SP_FU52_FLOWER]] = (fp & 64) != 0;
		Gm.sprite.visible[Sprites[SP_FU6_ROOSTER]] = mShopItemsStatus[7];
	}
	
	private void syncMap() {
		hideShopMap();
		
		Gm.sprite.visible[Sprites[SP_BG_MAP]] = Gm.sprite.visible[Sprites[SP_BTN_MAP]] = true;
		Gm.sprite.visible[Sprites[SP_BG_SHOP]] = Gm.sprite.visible[Sprites[SP_BTN_SHOP]] = false;
	}
	
	/**
	 * Update mission status from the marked missions and farm progress
	 */
	private void updateMisStatus() {
		final int fp = Hub.Data.getProfileData().farm_progress;
		
		int i;
		for (i = 0; i < 50; ++i) {
			mMisStatus[i] = MISSTATUS_UNAVAILABLE;
		}
		
		// Mission zero is available by default
		mMisStatus[0] = MISSTATUS_AVAILABLE;
		
		// Mission status updater
		for (i = 0; i < 50; ++i) {
			if (Ggen.gen.isMissionMarked(i)) {
				mMisStatus[i] = MISSTATUS_PASSED;
				
				// Search for accessible missions
				for (int j = 0; j < 2; ++j) {
					// Links are stored 1-based, so 0 becomes -1 and means no link. A link unlocks
					// only if the target's requirement (field 9) is 0 or shares a bit with
					// farm_progress.
					final int lnk = (int)Ggen.missions[i*14+12+j] - 1;
					
					int req = 0;
					if (lnk >= 0) {
						req = (int) Ggen.missions[lnk * 14 + 9];
					}
					
					if (lnk >= 0 && (req == 0 || (req & fp) != 0)) {
						mMisStatus[lnk] = MISSTATUS_AVAILABLE;
					}
				}
			}
		}
	}
	
	/**
	 * Rebuild map by current mission data
	 */
	private void rebuildMap() {
		killMap();
		
		float initXbias = Gm.sprite.posX[Sprites[SP_BG_MAP]];
		// The y bias shifts map coordinates so the bottom missions start near the screen; see
		// mMisPos.
		float initYbias = -3200f;
		
		// Mission sprites
		for (int i = 0; i < 50; ++i) {
			float col = 1;
			if (mMisStatus[i] == MISSTATUS_UNAVAILABLE) {
				col = 0.3f;
			}
			
			// Base sprite
			mMisSprites[i*2+0] = Gm.sprite.clone(Sprites[SP_MI_BASE]);
			Gm.sprite.posX[mMisSprites[i*2+0]] = mMisPos[i*2+0] + initXbias;
			Gm.sprite.posY[mMisSprites[i*2+0]] = mMisPos[i*2+1] + initYbias;
			
			// Mission picture
			final int picFrame = ((int)Ggen.missions[i*14+10] - 1);
			if (picFrame >= 0) {
				mMisSprites[i*2+1] = Gm.sprite.clone(Sprites[SP_MI_PIC]);
				Gm.sprite.posX[mMisSprites[i*2+1]] = Gm.sprite.posX[mMisSprites[i*2+0]] + 9;
				Gm.sprite.posY[mMisSprites[i*2+1]] = Gm.sprite.posY[mMisSprites[i*2+0]] + 10;
				Gm.sprite.setFrameIndex(mMisSprites[i*2+1], picFrame);
				
				Gm.sprite.colorR[mMisSprites[i*2+1]] = Gm.sprite.colorB[mMisSprites[i*2+1]] = Gm.sprite.colorG[mMisSprites[i*2+1]] = col;
			}
			
			Gm.sprite.colorR[mMisSprites[i*2+0]] = Gm.sprite.colorB[mMisSprites[i*2+0]] = Gm.sprite.colorG[mMisSprites[i*2+0]] = col;
		}
		
		// Lines between linked missions
		for (int i = 0; i < 50; ++i) {
			for (int j = 0; j < 2; ++j) {
				final int lnk = ((int)Ggen.missions[i*14+12+j]-1);
				if (lnk >= 0) {
					final float dx = mMisPos[lnk*2+0] - mMisPos[i*2+0];
					final float dy = mMisPos[lnk*2+1] - mMisPos[i*2+1];
					float len = (float)Math.sqrt(dx*dx+dy*dy);
					// The angle is measured from straight up and negated when the link goes left.
					// For example, a link directly above (dx 0, dy -90) gives acos(1) = 0, so the
					// line is not rotated. The line is anchored at the linked mission's centre
					// with its pivot at half width, stretched to len and rotated by the angle in
					// degrees.
					float ang = (float)Math.acos(-dy/len);
					if (dx < 0) {
						ang *= -1;
					}
					int lineSpriteId = SP_MAP_LINE1;
					
					switch (mMisStatus[lnk]) {
					case MISSTATUS_UNAVAILABLE:
						lineSpriteId = SP_MAP_LINE1;
						break;
						
					case MISSTATUS_AVAILABLE:
						lineSpriteId = SP_MAP_LINE2;
						break;
						
					case MISSTATUS_PASSED:
						lineSpriteId = SP_MAP_LINE3;
						break;
					}
					
					mMisLines[i*2+j] = Gm.sprite.clone(Sprites[lineSpriteId]);
					
					final int lineSprite = mMisLines[i*2+j];
					Gm.sprite.colorA[lineSprite] = Gm.sprite.colorB[lineSprite] = Gm.sprite.colorG[lineSprite] = Gm.sprite.colorR[lineSprite] = 1;
					Gm.sprite.blendMode[lineSprite] = Gmf.BM_ALPHA;
					Gm.sprite.drawMode[lineSprite] = Gmf.DM_FULL;
					Gm.sprite.filterMode[lineSprite] = Gmf.FLT_LINEAR_FORCED;
					
					Gm.sprite.posX[lineSprite] = 	Gm.sprite.posX[mMisSprites[lnk*2+0]] + Gm.sprite.sizeX[mMisSprites[lnk*2+0]]/2.0f;
					Gm.sprite.posY[lineSprite] =	Gm.sprite.posY[mMisSprites[lnk*2+0]] + Gm.sprite.sizeX[mMisSprites[lnk*2+0]]/2.0f;
					Gm.sprite.pivotX[lineSprite] = Gm.sprite.sizeX[lineSprite]/2.f;
					Gm.sprite.sizeY[lineSprite] = len;
					Gm.sprite.rotZ[lineSprite] = 180 * ang / (float)Math.PI;
					Gm.sprite.visible[lineSprite] = true;
					Gm.sprite.recalcMatrix(lineSprite);
				}
			}
		}
		
		// Special missions [final]
		float col = 1;
		// The special entries are tinted by lowering green and blue to 0.3 until profile trophy
		// bit 1 is set.
		if ((Hub.Data.getProfileData().trophy & 1) == 0) {
			col = 0.3f;
		}
		Gm.sprite.colorB[Sprites[SP_MI_SPEC_ENOT]] = Gm.sprite.colorG[Sprites[SP_MI_SPEC_ENOT]] = col;
		Gm.sprite.colorB[Sprites[SP_MI_SPEC_GEGG]] = Gm.sprite.colorG[Sprites[SP_MI_SPEC_GEGG]] = col;
		
		// Scroll map to needed level
		int lastAvailable = 0;
		for (int i = 49; i >= 0; --i) {
			if (mMisStatus[i] == MISSTATUS_AVAILABLE || mMisStatus[i] == MISSTATUS_PASSED) {
				lastAvailable = i;
				break;
			}
		}
		
		if ((Hub.Data.getProfileData().trophy & 1) != 0) {
			moveMap(-Gm.sprite.posY[mMisSprites[50*2-2]] + 50 + 100);
		} else {
			moveMap(-Gm.sprite.posY[mMisSprites[lastAvailable*2+0]] + 50);
		}
	}
	
	/**
	 * Unallocate all mission map sprites
	 */
	private void killMap() {
		// Kills every slot, including ones already at -1, then resets all of them to -1.
		for (int i = 0; i < 50; ++i) {
			for (int j = 0; j < 2; ++j) {
				Gm.sprite.kill(mMisSprites[i*2+j]);
				Gm.sprite.kill(mMisLines[i*2+j]);
				
				mMisLines[i*2+j] = mMisSprites[i*2+j] = -1;
			}
		}
	}
	
	/**
	 * This procedure draws map 
	 * (missions)
	 */
	private void drawMap() {
		int i, j;
		
		// Draw lines
		for (i = 0; i < 50; ++i) {
			// Lines are drawn first so the mission bases cover their ends.
			for (j = 0; j < 2; ++j) {
				if (mMisLines[i*2+j] != -1) {
					Gm.sprite.draw(mMisLines[i*2+j]);
				}
			}
		}
		
		// Draw missions
		for (i = 0; i < 50; ++i) {
			// Drawing mission base
			Gm.sprite.draw(mMisSprites[i*2+0]);
			
			// Drawing mission picture
			if (mMisSprites[i*2+1] != -1) {
				Gm.sprite.draw(mMisSprites[i*2+1]);
			}
			
			// Disabled mission gets overlay
			if (Gm.DRAW_ENGINE == Gm.DRAWENGINE_AG) {
				// One template sprite is moved onto each unavailable visible mission before it is
				// drawn; this overlay is drawn only under the AG draw engine.
				if (Gm.sprite.visible[mMisSprites[i*2+0]] && mMisStatus[i] == MISSTATUS_UNAVAILABLE) {
					Gm.sprite.posX[Sprites[SP_MI_DISABLED_AG]] = Gm.sprite.posX[mMisSprites[i*2+0]] + 11;
					Gm.sprite.posY[Sprites[SP_MI_DISABLED_AG]] = Gm.sprite.posY[mMisSprites[i*2+0]] + 11;
					Gm.sprite.recalcMatrix(Sprites[SP_MI_DISABLED_AG]);
					Gm.sprite.draw(Sprites[SP_MI_DISABLED_AG]);
				}
			}
			
			// Passed mission gets checkmark
			if (Gm.sprite.visible[mMisSprites[i*2+0]]) {
				// The checkmark is likewise a single sprite, moved to +33,+34 on each passed
				// visible mission.
				if (mMisStatus[i] == MISSTATUS_PASSED) {
					Gm.sprite.posX[Sprites[SP_MI_PASSED]] = Gm.sprite.posX[mMisSprites[i*2+0]] + 33;
					Gm.sprite.posY[Sprites[SP_MI_PASSED]] = Gm.sprite.posY[mMisSprites[i*2+0]] + 34;
					Gm.sprite.recalcMatrix(Sprites[SP_MI_PASSED]);
					Gm.sprite.draw(Sprites[SP_MI_PASSED]);
				}
			}
		}
		
		// Draw selected mission cursor
		if (mData.mission != -1) {
			Gm.sprite.draw(Sprites[SP_MI_SEL]);
		}
		
		// Draw special missions
		Gm.sprite.draw(Sprites[SP_MI_SPEC_ENOT]);
		Gm.sprite.draw(Sprites[SP_MI_SPEC_GEGG]);
		
		// Map overlays
		Gm.sprite.draw(Sprites[SP_OVP_MAP1]);
		Gm.sprite.draw(Sprites[SP_OVP_MAP2]);
		
		// Buttons background
		Gm.sprite.draw(Sprites[SP_BG_BTN]); 
	}
	

	/**
	 * Hides all panel parts first, then shows only what descId needs, so calls can happen in any
	 * order.
	 */
	private void updateMissionDesc(int descId) {
		for (int i = SP_SHOP_EGG; i <= SP_SHOPPIC_ROOSTER; ++i) {
			Gm.sprite.visible[Sprites[i]] = false;
		}
		
		final GuiElement buyBtn = Gui[BTN_BUY];
		final GuiElement playBtn = Gui[BTN_PLAY];
		
		buyBtn.Visible = playBtn.Visible = false;
		
		Gm.sprite.visible[Sprites[SP_SGN_ENOT]] = Gm.sprite.visible[Sprites[SP_SGN_EGGSNORM]] = Gm.sprite.visible[Sprites[SP_SGN_EGGS]] = false;
		Texts[TXT_SHOP_PRICE].isVisible = Texts[TXT_SHOP_PERCENT].isVisible = false;
		Gm.sprite.visible[Sprites[SP_FRATE_UPG_COON]] = Gm.sprite.visible[Sprites[SP_FRATE_UPG_EGG]] = false;
		
		switch (descId) {
		case DESC_FARMRATES:
			// Shows cfgExtraGegg + 100 and cfgExtraCoon as percentages. Upgrade buttons appear
			// once the matching missionsSpecial counter is nonzero, and green and blue drop to 0.4
			// when fewer than 50 gold eggs remain.
			Texts[TXT_RATE_EGGS].setText((int)(Ggen.gen.cfgExtraGegg+100) + "%");
			Texts[TXT_RATE_ENOT].setText(Ggen.gen.cfgExtraCoon + "%");
			Gm.sprite.visible[Sprites[SP_FRATE_UPG_COON]] = Hub.Data.getProfileData().missionsSpecial%100 != 0;
			Gm.sprite.visible[Sprites[SP_FRATE_UPG_EGG]] = Hub.Data.getProfileData().missionsSpecial/100 != 0;
			
			float col = 1;
			if (Hub.Data.getProfileData().gold_eggs < 50) {
				col = 0.4f;
			}
			Gm.sprite.colorG[Sprites[SP_FRATE_UPG_EGG]] = Gm.sprite.colorB[Sprites[SP_FRATE_UPG_EGG]] = 
				Gm.sprite.colorG[Sprites[SP_FRATE_UPG_COON]] = Gm.sprite.colorB[Sprites[SP_FRATE_UPG_COON]] = col;
			
			
			unselectShopItem();
			// Showing farm rates always clears the mission selection too.
			mData.mission = -1;
			break;
			
		case DESC_SHOPITEM:
			final int si = mSelectedShopItem;
			if (si != -1) {
				boolean moneyEnough = fuPrices[si] <= Hub.Data.getProfileData().gold_eggs;
				
				if (moneyEnough) {
					Texts[TXT_SHOP_PRICE].setColor(1, 1, 1, 1);
				} else {
					Texts[TXT_SHOP_PRICE].setColor(1, 0.4f, 0.3f, 1);
				}
				
				Texts[TXT_SHOP_PRICE].setText("" + fuPrices[si]);
				
				Gm.sprite.visible[Sprites[SP_SHOP_EGG]] = true;
				
				int fp = Hub.Data.getProfileData().farm_progress;
				// Price, buy button and egg icon hide when farm_progress bit si is set; e.g. si =
				// 3 checks the value 8.
				buyBtn.Visible = Texts[TXT_SHOP_PRICE].isVisible = Gm.sprite.visible[Sprites[SP_SHOP_EGG]] = (fp >> si & 1) == 0;
				
				buyBtn.setEnabled(moneyEnough && mShopItemsStatus[si]);
				
				// Shop item si uses strings si*2 and si*2+1. The bitmap is cleared, both texts are
				// drawn and the texture is updated, in that order.
				int fMsg = si*2+0;
				mTxtTitle.setText(Hub.Rs.getString(fMsg));
				mTxtDesc.setText(Hub.Rs.getString(fMsg+1));
				mAgc.clearBitmap();
				mTxtTitle.draw();
				mTxtDesc.draw();
				mAgc.updateTexture();
				
				Texts[TXT_SHOP_PERCENT].isVisible = Ggen.fuPercent[si] != 0;
				if (Texts[TXT_SHOP_PERCENT].isVisible) {
					Texts[TXT_SHOP_PERCENT].setText("+" + Ggen.fuPercent[si] + "%");
				}
				
				switch (si) {
				case 0:
					Gm.sprite.visible[Sprites[SP_SGN_ENOT]] = true;
					break;
					
				case 1:
					Gm.sprite.visible[Sprites[SP_SHOPPIC_FARM]] = Gm.sprite.visible[Sprites[SP_SHOPPIC_MEDFARM]] = true;
					break;
					
				case 2:
					Gm.sprite.visible[Sprites[SP_SHOPPIC_FARM]] = Gm.sprite.visible[Sprites[SP_SHOPPIC_BIGFARM]] = true;
					break;
				
				case 3:
					Gm.sprite.visible[Sprites[SP_SGN_ENOT]] = true;
					break;
					
				case 4:
					Gm.sprite.visible[Sprites[SP_SGN_ENOT]] = true;
					break;
					
				case 5:
					Gm.sprite.visible[Sprites[SP_SGN_EGGS]] = true;
					break;
					
				case 6:
					Gm.sprite.visible[Sprites[SP_SGN_EGGS]] = true;
					break;
					
				case 7:
					Gm.sprite.visible[Sprites[SP_SHOPPIC_ROOSTER]] = true;
					break;
				}
			}
			break;
			
		case DESC_MISSION:
				if (mData.mission != -1) {
					final int m = mData.mission;
				
					Gm.sprite.visible[Sprites[SP_SGN_EGGS]] = Ggen.missions[m*14+4] == 1;
					Gm.sprite.visible[Sprites[SP_SGN_EGGSNORM]] = !Gm.sprite.visible[Sprites[SP_SGN_EGGS]];
					Texts[TXT_MISSION_EGGS].setText("" + (int)Ggen.missions[m*14+1]);
					
					// Missions use strings from 59 + m*2; e.g. mission 2 uses 63 and 64.
					int fMsg = 59+m*2;
					mTxtTitle.setText(Hub.Rs.getString(fMsg));
					mTxtDesc.setText(Hub.Rs.getString(fMsg+1));
					mAgc.clearBitmap();
					mTxtTitle.draw();
					mTxtDesc.draw();
					mAgc.updateTexture();
					
					// Play is shown for special entries and for regular missions not yet passed.
					// It is enabled for specials only after trophy bit 1, and for regular missions
					// only while they are available.
					playBtn.Visible = m >= 50 || mMisStatus[m] != MISSTATUS_PASSED;
					
					boolean tropGf = (Hub.Data.getProfileData().trophy & 1) != 0;
					playBtn.setEnabled(m >= 50 && tropGf || m < 50 && mMisStatus[mData.mission] == MISSTATUS_AVAILABLE);
				}
			break;
		}
		
		// The text bitmap is hidden for farm rates, where the rate sprites and texts show instead.
		Gm.sprite.visible[mAgc.getSprite()] = descId != DESC_FARMRATES;
		
		Texts[TXT_RATE_ENOT].isVisible = Texts[TXT_RATE_EGGS].isVisible = descId == DESC_FARMRATES;
		Gm.sprite.visible[Sprites[SP_FRATE_EGGS]] = Gm.sprite.visible[Sprites[SP_FRATE_ENOT]] = Gm.sprite.visible[Sprites[SP_FRATE_TITLE]] = descId == DESC_FARMRATES;
		
		Texts[TXT_MISSION_EGGS].isVisible = descId == DESC_MISSION;
	}
}
