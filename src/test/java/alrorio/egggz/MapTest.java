package alrorio.egggz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import android.content.DialogInterface;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import alrorio.engine.Gm;
import alrorio.engine.GuiElement;
import alrorio.engine.TextAg;
import alrorio.engine.TextGL;

/**
 * The farm map and shop (job 6), each job on a profile made for it in slot 0.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest
{
	// MapLevel's indices (its constants are private)
	static final int BTN_BUY = 0, BTN_PLAY = 1;
	static final int TXT_SHOP_PERCENT = 0, TXT_SHOP_PRICE = 1, TXT_RATE_EGGS = 2, TXT_RATE_ENOT = 3,
			TXT_MISSION_EGGS = 4, TXT_GEGGS = 5;
	static final int SP_BG_MAP = 0, SP_BG_SHOP = 1, SP_FP_04_BIGFARM = 11, SP_FP_07_DOG = 14,
			SP_FU_CURSOR = 31, SP_FUS_GAL01 = 32, SP_SGN_EGGSNORM = 53, SP_SGN_ENOT = 54, SP_WC_BUTTON = 61;
	// Places on the screen: tabs, Buy/Play, shop zones 0 and 2
	static final float[] SHOP_TAB = {334, 302}, MAP_TAB = {430, 302}, BUTTON = {245, 298},
			DOG = {435, 56}, BIG_FARM = {435, 147};

	MapLevel map;

	@After
	public void tearDown()
	{
		Host.stop();
	}

	/**
	 * Starts the game; from the loading screen (or the menu, if that came first), saves the
	 * profile that setup makes in slot 0 with DataHolder's own save and plays it as the menu's
	 * Campaign button does: the map opens.
	 */
	void openMap(Consumer<DataHolder.SaveDataProfile> setup)
	{
		Host.startBehindLicence();
		// The canvas engine's first-run notice
		Host.dialogWith(Hub.Rs.getString(180), 30).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> Host.level().length() > 0, 30));
		onGame(() -> {
			DataHolder.SaveDataProfile p = Hub.Data.getProfileData();
			Hub.Data.clearProfile(p);
			p.name = "tester";
			p.timestamp = 1234567;
			setup.accept(p);
			Hub.Data.getMainData().currentSlot = 0;
			Hub.Data.saveProfile(0);
			Hub.Game.playCurProfile();
		});
		assertTrue(Host.runUntil(() -> Host.level().equals("map") && !Hub.FadeShown, 30));
		map = (MapLevel) Hub.Levels.get("map");
		Host.run(0.5f);
	}

	/** Runs r on the game's thread, between two steps, and waits for it. */
	static void onGame(Runnable r)
	{
		AtomicBoolean done = new AtomicBoolean();
		Hub.CallManager.addInlineTask(MapTest.class, () -> {
			r.run();
			done.set(true);
		}, 0);
		assertTrue(Host.runUntil(done::get, 10));
	}

	/** A level text as its glyphs show it (main.xml's codetable starts at ' '); null when hidden. */
	String text(int id)
	{
		TextGL t = ((TextGL[]) Host.field(map, "Texts"))[id];
		if (!t.isVisible)
			return null;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < t.getCount(); i++)
			s.append((char) (' ' + t.frameIndex[i]));
		return s.toString();
	}

	GuiElement button(int id)
	{
		return ((GuiElement[]) Host.field(map, "Gui"))[id];
	}

	/** Visible, enabled and showing its idle frame (else its disabled one). */
	void assertButton(int id, boolean enabled)
	{
		GuiElement b = button(id);
		assertTrue(b.Visible);
		assertEquals(enabled, b.isEnabled());
		assertEquals(enabled ? 0 : 2, Gm.sprite.getFrameIndex(b.getSprite()));
	}

	int missionSprite(int m)
	{
		return ((int[]) Host.field(map, "mMisSprites"))[m * 2];
	}

	/** Taps mission m in the lower half of its disc that is on the screen. */
	void tapMission(int m)
	{
		int s = missionSprite(m);
		Host.tap(Gm.sprite.posX[s] + 32, Math.max(Gm.sprite.posY[s] + 32, 12));
	}

	String title()
	{
		return map.mTxtTitle.getText();
	}

	static String informerTitle()
	{
		return ((TextAg) Host.field(Informer.obj, "mTxtTitle")).getText();
	}

	static void tap(float[] at)
	{
		Host.tap(at[0], at[1]);
	}

	static DataHolder.SaveDataProfile profile()
	{
		return Hub.Data.getProfileData();
	}

	static void drag(float x, float y0, float y1)
	{
		Host.touch(MotionEvent.ACTION_DOWN, x, y0);
		Host.run(0.1f);
		for (int i = 1; i <= 4; i++)
		{
			Host.touch(MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 4);
			Host.run(0.1f);
		}
		Host.touch(MotionEvent.ACTION_UP, x, y1);
		Host.run(0.1f);
	}

	@Test
	public void dragScrollsTheMissionsUntilMissionZeroReachesItsBound()
	{
		openMap(p -> p.missions = 0x1F);
		// The highest open mission (6) starts at y 50, so mission 0 sits 402 px lower.
		assertEquals(452, Gm.sprite.posY[missionSprite(0)], 0.5f);
		drag(470, 260, 60);
		assertEquals(252, Gm.sprite.posY[missionSprite(0)], 0.5f);
		drag(470, 260, 10);
		assertEquals(120, Gm.sprite.posY[missionSprite(0)], 0.5f);
		drag(470, 20, 220);
		assertEquals(320, Gm.sprite.posY[missionSprite(0)], 0.5f);
	}

	@Test
	public void selectedMissionShowsItsNameTextAndTarget()
	{
		openMap(p -> p.missions = 0x1F);
		tapMission(5);
		assertTrue(Host.runUntil(() -> Hub.Rs.getString(59 + 5 * 2).equals(title()), 5));
		assertEquals(Hub.Rs.getString(59 + 5 * 2 + 1), map.mTxtDesc.getText());
		assertEquals("50", text(TXT_MISSION_EGGS));
		assertTrue(map.isSpriteVisible(SP_SGN_EGGSNORM));
		assertButton(BTN_PLAY, true);
	}

	@Test
	public void playStartsOnlyAnAvailableMission()
	{
		openMap(p -> p.missions = 0x1F);
		tapMission(7); // locked: its link comes from mission 6
		assertButton(BTN_PLAY, false);
		tap(BUTTON);
		Host.run(1);
		assertEquals("map", Host.level());
		tapMission(4); // passed
		assertFalse(button(BTN_PLAY).Visible);
		tapMission(6);
		assertButton(BTN_PLAY, true);
		tap(BUTTON);
		assertTrue(Host.runUntil(() -> Host.level().equals("cardinal"), 30));
		assertEquals(6, profile().level);
		assertEquals(0, Hub.Data.getMainData().gameMode);
	}

	@Test
	public void tabsSwitchToTheShopAndBack()
	{
		openMap(p -> p.missions = 0x1F);
		tap(SHOP_TAB);
		assertTrue(Host.runUntil(() -> map.isSpriteVisible(SP_BG_SHOP), 5));
		assertFalse(map.isSpriteVisible(SP_BG_MAP));
		tap(MAP_TAB);
		assertTrue(Host.runUntil(() -> map.isSpriteVisible(SP_BG_MAP), 5));
		assertFalse(map.isSpriteVisible(SP_BG_SHOP));
	}

	@Test
	public void selectedShopItemShowsItsPriceAndBonus()
	{
		openMap(p -> {
			p.missions = 0x1F;
			p.gold_eggs = 70;
		});
		tap(SHOP_TAB);
		tap(DOG);
		assertTrue(Host.runUntil(() -> Hub.Rs.getString(0).equals(title()), 5));
		assertEquals(Hub.Rs.getString(1), map.mTxtDesc.getText());
		assertEquals("50", text(TXT_SHOP_PRICE));
		assertEquals("+30%", text(TXT_SHOP_PERCENT));
		assertTrue(map.isSpriteVisible(SP_SGN_ENOT));
		assertTrue(map.isSpriteVisible(SP_FU_CURSOR));
		assertButton(BTN_BUY, true);
	}

	@Test
	public void buyTakesTheGoldenEggsAndTheItemShows()
	{
		openMap(p -> {
			p.missions = 0x1F;
			p.gold_eggs = 100;
		});
		assertFalse(map.isSpriteVisible(SP_FP_07_DOG));
		tap(SHOP_TAB);
		tap(DOG);
		tap(BUTTON);
		assertTrue(Host.runUntil(() -> profile().farm_progress == 1, 5));
		assertEquals(50, profile().gold_eggs);
		assertTrue(Host.runUntil(() -> "50".equals(text(TXT_GEGGS)), 5));
		assertTrue(map.isSpriteVisible(SP_FP_07_DOG));
		assertTrue(map.isSpriteVisible(SP_FUS_GAL01));
		assertFalse(button(BTN_BUY).Visible);
		// The game's next save keeps the purchase.
		onGame(() -> Hub.Data.saveAll());
		DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
		assertTrue(Hub.Data.inspectProfileData(0, saved));
		assertEquals(1, saved.farm_progress);
		assertEquals(50, saved.gold_eggs);
	}

	@Test
	public void buyStaysDisabledWithoutThePrerequisiteOrTheEggs()
	{
		openMap(p -> {
			p.missions = 0x1F;
			p.gold_eggs = 120;
			p.farm_progress = 2; // the medium farm, no dog
		});
		tap(SHOP_TAB);
		tap(BIG_FARM); // 120 eggs, needs the dog and the medium farm
		assertTrue(Host.runUntil(() -> Hub.Rs.getString(4).equals(title()), 5));
		assertButton(BTN_BUY, false);
		tap(BUTTON);
		Host.run(1);
		assertEquals(2, profile().farm_progress);
		assertEquals(120, profile().gold_eggs);
		tap(DOG);
		tap(BUTTON);
		assertTrue(Host.runUntil(() -> profile().farm_progress == 3, 5));
		tap(BIG_FARM); // allowed now, but 70 eggs are too few
		assertTrue(Host.runUntil(() -> Hub.Rs.getString(4).equals(title()), 5));
		assertButton(BTN_BUY, false);
		tap(BUTTON);
		Host.run(1);
		assertEquals(3, profile().farm_progress);
		assertEquals(70, profile().gold_eggs);
	}

	@Test
	public void ratesRiseForFiftyGoldenEggsEach()
	{
		openMap(p -> {
			p.missions = 0x1F;
			p.gold_eggs = 120;
			p.missionsSpecial = 101; // both special missions passed once
		});
		assertEquals("100%", text(TXT_RATE_EGGS));
		assertEquals("0%", text(TXT_RATE_ENOT));
		Host.tap(60, 276);
		assertTrue(Host.runUntil(() -> "101%".equals(text(TXT_RATE_EGGS)), 5));
		assertEquals(70, profile().gold_eggs);
		Host.tap(200, 276);
		assertTrue(Host.runUntil(() -> "1%".equals(text(TXT_RATE_ENOT)), 5));
		assertEquals(20, profile().gold_eggs);
		Host.tap(200, 276);
		Host.run(1);
		assertEquals("1%", text(TXT_RATE_ENOT));
		assertEquals(101, profile().extraRatesSpecial);
	}

	@Test
	public void bigFarmBringsTheChampionshipButton()
	{
		openMap(p -> {
			p.missions = 0x1F;
			p.gold_eggs = 120;
			p.farm_progress = 3;
		});
		assertFalse(map.isSpriteVisible(SP_WC_BUTTON));
		tap(SHOP_TAB);
		tap(BIG_FARM);
		tap(BUTTON);
		assertTrue(Host.runUntil(() -> profile().farm_progress == 7, 5));
		// Back on the map, the button slides in and the championship hint points at it.
		assertTrue(Host.runUntil(() -> Informer.obj.isActive(), 5));
		assertEquals(Hub.Rs.getString(51), informerTitle());
		assertTrue(map.isSpriteVisible(SP_FP_04_BIGFARM));
		assertTrue(map.isSpriteVisible(SP_WC_BUTTON));
		assertEquals(0, Gm.sprite.posY[((int[]) Host.field(map, "Sprites"))[SP_WC_BUTTON]], 0.5f);
		Host.run(1.5f);
		Host.tap(140, 18); // closes the hint only
		assertTrue(Host.runUntil(() -> !Informer.obj.isActive(), 5));
		assertEquals("map", Host.level());
		Host.tap(140, 18);
		assertTrue(Host.runUntil(() -> Host.level().equals("cardinal"), 30));
		assertEquals(1, Hub.Data.getMainData().gameMode);
	}

	@Test
	public void firstVisitPointsAtTheFirstMission()
	{
		openMap(p -> {
		});
		assertTrue(Informer.obj.isActive());
		assertEquals(Hub.Rs.getString(39), informerTitle());
		assertEquals(Hub.Rs.getString(59), title());
		assertButton(BTN_PLAY, true);
		Host.run(1.5f);
		tap(SHOP_TAB); // closes the hint and goes on to the tab
		assertTrue(Host.runUntil(() -> map.isSpriteVisible(SP_BG_SHOP), 5));
		assertFalse(Informer.obj.isActive());
	}
}
