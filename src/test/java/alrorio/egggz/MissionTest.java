/*
 * Plays the mission level through the game's frame loop and touch input and checks its counters,
 * sprites, stored profile totals and frame pixels. Each job edits row L of the shared
 * Ggen.missions table through mission or direct writes, then calls open, which starts the game,
 * and on the game's thread sets up slot 0's profile, optionally hands over a saved mission state,
 * and starts the mission level. play then runs frames while steering the catcher to the most
 * advanced egg, and data, fdata and visible read the level's private state by reflection. tearDown
 * stops the host and copies the row table back from MISSIONS, since every job's writes land in
 * that static array.
 */
package alrorio.egggz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import alrorio.engine.Gm;

/**
 * The mission (CardinalGame) played through the game's frame loop and taps, behind the licence
 * check. Ggen decides what falls: tests set the mission row (Ggen.missions) or the profile it
 * reads, or hand the level a saved mission state as game.dat would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MissionTest
{
	/**
	 * The mission row every job writes and the profile's level is set to.
	 */
	private static final int L = 7;
	/**
	 * Taken once when the class loads, before any job writes to the table.
	 */
	private static final float[] MISSIONS = Ggen.missions.clone();
	/**
	 * Touch points for nests 0 to 5: even nests on the left at x 87, odd ones on the right at x
	 * 393, so n % 2 gives a nest's side.
	 */
	private static final float[][] NEST_TAPS = { { 87, 63 }, { 393, 63 }, { 87, 153 }, { 393, 153 }, { 87, 224 }, { 393, 224 } };

	/**
	 * Set by open and by the resume job once the mission level is loaded.
	 */
	private CardinalGame m;

	@After
	public void tearDown()
	{
		Host.stop();
		// Restoring the whole table keeps one job's row edits out of the next.
		System.arraycopy(MISSIONS, 0, Ggen.missions, 0, MISSIONS.length);
	}

	// ---- jobs

	@Test
	public void tapTurnsCatcherToNestAndEggsAreCaughtThere()
	{
		// Three lives and no golden eggs, bonuses or racoon.
		mission(0, 0, 0, 3, 0);
		open(0, p -> {}, null);
		tapNest(3);
		assertTrue(Host.runUntil(() -> data("selNest") == 3, 2));
		int hero = sprite(CardinalGame.SP_HERO);
		// Facing nest 3 shows frame 1, mirrored by a negative scaleX.
		assertEquals(1, Gm.sprite.getFrameIndex(hero));
		assertTrue(Gm.sprite.scaleX[hero] < 0);
		Host.run(0.6f); // past the level's fade-in
		Bitmap s = shot("catch");
		assertColor(0x2FA0A0, s, 284, 172); // row 1's arm, mirrored towards nest 3's perch end
		assertColor(0x5A3A1A, s, 110, 109); // perch under lot 0
		assertColor(0xE0202A, s, 240, 16); // third heart, 2 x 26 px on
		assertFalse(near(0xE0202A, s.getPixel(266, 16))); // no fourth
		assertFalse(near(0x9C6B3C, s.getPixel(40, 68))); // chicken 0 sits on the henhouse
		assertTrue(play(n -> true, () -> data("eggsCatched") >= 2, 8));
		// Catching without a miss keeps all three lives.
		assertEquals(3, data("lifes"));
		// The profile's egg total follows the mission's count as eggs are caught.
		assertEquals(data("eggsCatched"), Hub.Data.getProfileData().total_eggs);
	}

	@Test
	public void missedEggBreaksAndCostsALife()
	{
		mission(0, 0, 0, 3, 0);
		open(0, p -> {}, null);
		// No taps are made, so the first falling egg is missed and the lives drop from 3 to 2.
		assertTrue(Host.runUntil(() -> data("lifes") == 2, 9));
		assertTrue(Host.runUntil(() -> visible(CardinalGame.SP_EGGBROKEN) && visible(CardinalGame.SP_HERO_SCARED), 1));
		// A miss clears every egg slot, not just the broken one.
		for (int spr : (int[]) Host.field(m, "mEggSpr"))
			assertEquals(-1, spr);
		assertEquals(0, data("eggsContinuous"));
		Host.run(0.2f);
		int broken = sprite(CardinalGame.SP_EGGBROKEN);
		assertColor(0xF0F0F0, shot("broken"), (int) Gm.sprite.posX[broken], 275);
	}

	@Test
	public void goldenEggIsCounted()
	{
		// Golden egg step 2 still leaves ordinary eggs, so more eggs than golden ones are caught.
		mission(2, 0, 0, 5, 0);
		open(0, p -> {}, null);
		assertTrue(play(n -> true, () -> data("goldCatched") >= 1, 9));
		assertTrue(data("eggsCatched") > data("goldCatched"));
		assertEquals(data("goldCatched"), Hub.Data.getProfileData().total_goldeggs);
	}

	@Test
	public void heartAddsALife()
	{
		// A bonus step of 1 with only hearts brings a heart soon, lifting the lives from 3 to 4.
		mission(1, 1, Ggen.B_LF, 3, 0);
		open(0, p -> {}, null);
		assertTrue(play(n -> true, () -> data("lifes") == 4, 9));
		// The fourth heart's sprite, index 3, appears once the life is added.
		assertTrue(Host.runUntil(() -> Gm.sprite.visible[((int[]) Host.field(m, "mHeartSprites"))[3]], 1));
	}

	@Test
	public void anvilStunsAChicken()
	{
		mission(1, 1, Ggen.B_AN, 5, 0);
		open(0, p -> {}, null);
		// bonusId 3 marks the anvil; the struck chicken's index is read once it is set.
		assertTrue(play(n -> true, () -> data("bonusId") == 3, 9));
		int c = data("bonusAnvilChicken");
		// chStates packs four bits per chicken, so chicken 2's state sits in bits 8 to 11.
		assertTrue(Host.runUntil(() -> ((Ggen.gen.d.chStates >> (c * 4)) & 0xf) == Ggen.NESTATE_ANVILED, 3));
		assertEquals(1, ((int[]) Host.field(m, "mChickenStates"))[c]);
		shot("anvil");
		// After the bonus passes, bonusId returns to 1 while the chicken stays stunned.
		assertTrue(Host.runUntil(() -> data("bonusId") == 1, 4));
		assertEquals(1, ((int[]) Host.field(m, "mChickenStates"))[c]);
	}

	@Test
	public void springBouncesAFallingEggBackWithoutLosingALife()
	{
		mission(1, 1, Ggen.B_SP, 5, 0);
		open(0, p -> {}, null);
		assertTrue(play(n -> true, () -> data("bonusSpringPlaces") != 0, 9));
		// bonusSpringPlaces 1 means the spring is on side 0 and 2 on side 1.
		int side = data("bonusSpringPlaces") - 1;
		int[] lifes = { data("lifes") };
		int[] seen = { -1 };
		// Only nests on the other side are steered to, so an egg on the spring's side falls onto
		// it.
		assertTrue(play(n -> n % 2 != side, () -> {
			int[] st = (int[]) Host.field(m, "mEggState");
			for (int i = 0; i < st.length; i++)
				if (st[i] == 1002)
					seen[0] = i;
			// The lives are sampled on every poll until the bounce, so the check below compares
			// with the value just before it.
			if (seen[0] < 0)
				lifes[0] = data("lifes");
			return seen[0] >= 0;
		}, 6));
		// Slot i belongs to nest i / 4, so slot 9 is nest 2 on side 0.
		assertEquals(side, seen[0] / 4 % 2);
		shot("spring");
		// The used spring's bit is cleared.
		assertEquals(0, data("bonusSpringPlaces") & (side + 1));
		assertEquals(lifes[0], data("lifes"));
	}

	@Test
	public void eggBouncedOffASpringFreesItsSlotAfterItsJump()
	{
		mission(1, 1, Ggen.B_SP, 5, 0);
		Ggen.missions[L * Ggen.MP_COUNT + Ggen.MP_INITSPEED] = 2.5f;
		Ggen.missions[L * Ggen.MP_COUNT + Ggen.MP_GENPROGRAM] = Ggen.GENP_CHAIN; // nests lay in turn
		open(0, p -> {}, null);
		// These arrays are the level's own, read once, so later polls see their current values.
		int[] st = (int[]) Host.field(m, "mEggState"), spr = (int[]) Host.field(m, "mEggSpr"), j = { -1 };
		assertTrue(play(n -> true, () -> data("bonusSpringPlaces") != 0, 4));
		int side = data("bonusSpringPlaces") - 1;
		assertTrue(play(n -> n % 2 != side, () -> {
			for (int i = 0; i < st.length; i++)
				if (st[i] == 1002)
					j[0] = i;
			return j[0] >= 0;
		}, 4));
		// Once the bounce state ends, a state of 1000 must come with an empty sprite slot.
		assertTrue(play(n -> true, () -> st[j[0]] != 1002, 4));
		assertFalse("slot " + j[0] + " is dead but keeps its egg", st[j[0]] == 1000 && spr[j[0]] != -1);
	}

	@Test
	public void magnetPullsEggsOnTheChosenPerchIntoTheBasket()
	{
		mission(1, 1, Ggen.B_MG, 5, 0);
		open(0, p -> {}, null);
		assertTrue(play(n -> true, () -> data("bonusId") == 5 && visible(CardinalGame.SP_MAGNETGLOW), 9));
		shot("magnet");
		// 24 slots, four per nest; born holds when each slot's sprite last appeared, 0 when empty.
		long[] born = new long[24];
		int[] ids = ((int[]) Host.field(m, "mEggSpr")).clone();
		int[] caught = { 0, data("eggsCatched") };
		long[] oldest = { 0 };
		play(n -> true, () -> {
			int[] spr = (int[]) Host.field(m, "mEggSpr");
			int eggs = data("eggsCatched");
			long now = System.currentTimeMillis();
			for (int i = 0; i < 24; i++)
				if (spr[i] != ids[i])
				{
					// A slot counts as caught only when its sprite vanished, eggsCatched rose
					// since the last poll, and its appearance was seen, so eggs present when
					// tracking began are skipped.
					if (spr[i] == -1 && eggs > caught[1] && born[i] > 0)
					{
						caught[0]++;
						oldest[0] = Math.max(oldest[0], now - born[i]);
					}
					born[i] = spr[i] == -1 ? 0 : now;
					ids[i] = spr[i];
				}
			caught[1] = eggs;
			return caught[0] >= 2;
		}, 5);
		assertTrue(caught[0] >= 2);
		// Each tracked egg must be caught within 1200 ms of appearing.
		assertTrue("an egg took " + oldest[0] + " ms", oldest[0] < 1200);
	}

	@Test
	public void hourglassHalvesTheEggsTime()
	{
		mission(1, 1, Ggen.B_SL, 5, 0);
		open(0, p -> {}, null);
		assertTrue(play(n -> true, () -> data("bonusId") == 6, 9));
		// The level's common timer and the generator's game time are sampled around one second of
		// play.
		float c0 = (Float) Host.field(m, "mCommonTimer"), g0 = Ggen.gen.d.curTime;
		play(n -> true, () -> false, 1);
		float c1 = (Float) Host.field(m, "mCommonTimer"), g1 = Ggen.gen.d.curTime;
		assertEquals(6, data("bonusId"));
		// Game time must run at half the common timer, e.g. 0.5 s of egg time for 1.0 s of frames.
		assertEquals(0.5f, (g1 - g0) / (c1 - c0), 0.05f);
	}

	@Test
	public void racoonStealsAGoldenEgg()
	{
		mission(1, 0, 0, 5, 1);
		open(0, p -> {}, null);
		// An enotPos of 0 or more means the racoon is running.
		assertTrue(play(n -> true, () -> fdata("enotPos") >= 0, 9));
		// Block type 0 means nothing stands in its way.
		assertEquals(0, data("enotBlockType"));
		Host.run(0.5f);
		shot("racoon");
		assertTrue(play(n -> true, () -> data("goldCatched") < data("eggsCatched"), 5));
		// Exactly one golden catch was taken back.
		assertEquals(data("eggsCatched") - 1, data("goldCatched"));
		DataHolder.SaveDataProfile p = Hub.Data.getProfileData();
		// The profile's totals follow, lagging the mission by up to a second.
		assertTrue(Host.runUntil(() -> p.total_goldeggs == p.total_eggs - 1, 1));
	}

	@Test
	public void dogStopsTheRacoon()
	{
		mission(1, 0, 0, 5, 1);
		open(0, p -> {
			p.farm_progress = Ggen.FP_DOG;
			p.extraRatesSpecial = 70; // the shop's anti-racoon rate: 30 (dog) + 70 = 100%
		}, null);
		assertTrue(play(n -> true, () -> fdata("enotPos") >= 0, 9));
		// With the dog owned and the rate at 100%, the racoon meets block type 1.
		assertEquals(1, data("enotBlockType"));
		boolean[] chased = { false };
		assertTrue(play(n -> true, () -> {
			// A dog frame of 13 or more is taken as the chase; the first such frame is saved.
			if (!chased[0] && Gm.sprite.getFrameIndex(sprite(CardinalGame.SP_DOG)) >= 13)
				shot("dog");
			chased[0] |= Gm.sprite.getFrameIndex(sprite(CardinalGame.SP_DOG)) >= 13;
			return fdata("enotPos") < 0;
		}, 5));
		assertTrue(chased[0]);
		assertEquals(1, Hub.Data.getProfileData().total_coon);
		// The racoon left without taking a golden egg.
		assertEquals(data("eggsCatched"), data("goldCatched"));
	}

	@Test
	public void hedgehogStopsTheRacoon() throws Exception
	{
		mission(0, 0, 0, 5, 0);
		// A mission saved while a racoon runs at the golden eggs, a hedgehog waiting at 0.4.
		open(0, p -> p.farm_progress = Ggen.FP_HEDGE1 | Ggen.FP_HEDGE2,
				saved("enotPos", 0f, "enotBlockType", 2, "enotBlockPos", 0.4f, "eggsCatched", 10, "goldCatched", 3, "lifes", 5));
		boolean[] hedge = { false };
		assertTrue(Host.runUntil(() -> {
			// The hedgehog sprite must show while the racoon is still on the run.
			if (!hedge[0] && visible(CardinalGame.SP_HEDGE_ENOT) && fdata("enotPos") >= 0)
				shot("hedge");
			hedge[0] |= visible(CardinalGame.SP_HEDGE_ENOT) && fdata("enotPos") >= 0;
			return fdata("enotPos") < 0;
		}, 6));
		assertTrue(hedge[0]);
		assertEquals(1, Hub.Data.getProfileData().total_coon);
		// The saved 3 golden eggs are all kept.
		assertEquals(3, data("goldCatched"));
	}

	@Test
	public void roosterCharmsTheChickensOnItsSide()
	{
		mission(0, 0, 0, 5, 0);
		// The generator program for the rooster's song replaces the row's default.
		Ggen.missions[L * Ggen.MP_COUNT + Ggen.MP_GENPROGRAM] = Ggen.GENP_RSTSONG;
		open(0, p -> p.farm_progress = Ggen.FP_ROOSTER, null);
		assertTrue(play(n -> true, () -> data("roosterSide") != 0 && (Boolean) Host.field(m, "mRoostEffectOn"), 9));
		assertTrue(visible(CardinalGame.SP_PETUX));
		shot("rooster");
		int side = data("roosterSide") - 1;
		int[] st = (int[]) Host.field(m, "mChickenStates");
		// The four chickens alternate sides, so chickens on the rooster's side show state 2 and
		// the others 0.
		for (int i = 0; i < 4; i++)
			assertEquals(i % 2 == side ? 2 : 0, st[i]);
		assertEquals(1, Hub.Data.getProfileData().total_rooster);
	}

	@Test
	public void tapOnCatcherPausesAndATapResumesAfter321()
	{
		open(0, p -> {}, null);
		Host.run(0.7f);
		int sky = shot("run").getPixel(120, 4);
		// A tap on the catcher pauses; no mission row is set, so the row is whatever the class
		// loaded with.
		Host.tap(240, 180);
		assertTrue(Host.runUntil(() -> (Boolean) Host.field(m, "mPaused"), 2));
		float t = Ggen.gen.d.curTime;
		Host.run(0.5f);
		// Game time must not move at all while paused.
		assertEquals(t, Ggen.gen.d.curTime, 0);
		// The paused frame darkens the sky to under 70% of its running red.
		assertTrue(Color.red(shot("paused").getPixel(120, 4)) < Color.red(sky) * 0.7f);
		Host.tap(100, 300);
		// A tap elsewhere resumes at once but starts a countdown before game time moves again.
		assertFalse((Boolean) Host.field(m, "mPaused"));
		assertTrue((Float) Host.field(m, "mCountDownTimer") > 0);
		assertTrue(Host.runUntil(() -> (Float) Host.field(m, "mCountDownTimer") <= 0, 3));
		Host.run(0.3f);
		assertTrue(Ggen.gen.d.curTime > t);
	}

	@Test
	public void reachingTheTargetWinsCreditsGoldMarksTheMissionAndGoesToTheMap()
	{
		mission(1, 0, 0, 5, 0);
		// A target of 3 eggs with a golden egg step of 1 makes all three golden.
		Ggen.missions[L * Ggen.MP_COUNT + Ggen.MP_TOTALEGGS] = 3;
		Ggen.missions[L * Ggen.MP_COUNT + Ggen.MP_INITSPEED] = 1.6f;
		open(0, p -> {}, null);
		// gameMode 1 marks the mission's end; a hidden SP_LOSE means it was won.
		assertTrue(play(n -> true, () -> data("gameMode") == 1 && !visible(CardinalGame.SP_LOSE), 9));
		assertTrue(visible(CardinalGame.SP_WIN));
		assertEquals(3, data("goldCatched"));
		assertEquals(3, Hub.Data.getProfileData().gold_eggs);
		assertTrue(Ggen.gen.isMissionMarked(L));
		Host.run(0.7f);
		shot("win");
		// End taps are accepted only after mEndGameTimer runs out.
		assertTrue(Host.runUntil(() -> (Float) Host.field(m, "mEndGameTimer") <= 0, 3));
		Host.tap(240, 160);
		assertTrue(Host.runUntil(() -> Host.level().equals("map"), 3));
	}

	@Test
	public void losingTheLastLifeOffersRestart()
	{
		lose();
		// The left end button restarts the mission with its one life and no eggs.
		Host.tap(180, 220);
		assertTrue(Host.runUntil(() -> data("gameMode") == 0, 2));
		assertEquals(1, data("lifes"));
		assertEquals(0, data("eggsCatched"));
		assertFalse(visible(CardinalGame.SP_END_RESTART));
		assertEquals("cardinal", Host.level());
	}

	@Test
	public void losingTheLastLifeOffersReturn()
	{
		lose();
		// The right end button returns to the map.
		Host.tap(300, 220);
		assertTrue(Host.runUntil(() -> Host.level().equals("map"), 3));
	}

	@Test
	public void championshipEndsWithItsScoreAndRecord() throws Exception
	{
		// A championship saved after 5000 eggs (fast by then), with one life left.
		open(1, p -> {}, saved("eggsCatched", 5000, "goldCatched", 100, "lifes", 1));
		assertTrue(Host.runUntil(() -> data("gameMode") == 1 && Hub.Data.getProfileData().total_score > 0, 9));
		assertTrue(Informer.obj.isActive());
		// The score is eggs plus five per golden egg, at least 5000 + 5 × 100 = 5500 since the
		// saved counts only grow.
		assertEquals(data("eggsCatched") + 5 * data("goldCatched"), Hub.Data.getProfileData().total_score);
		assertTrue(Hub.Data.getProfileData().total_score >= 5500);
		shot("championship");
		Host.run(1.5f);
		Host.tap(240, 160);
		assertTrue(Host.runUntil(() -> Host.level().equals("menu"), 3));
		// The championship returns to the menu with MenuMode 1.
		assertEquals(1, Hub.MenuMode);
	}

	@Test
	public void firstMissionShowsTwoHelpPages()
	{
		// Profile level 0 makes this the first mission, which opens its rules at once.
		open(0, p -> p.level = 0, null);
		assertTrue(Informer.obj.isActive());
		assertEquals(1, Host.field(m, "mRulesShown"));
		Host.run(0.7f);
		assertColor(0x303030, shot("help"), 186, 190); // the help device, round the small hero
		Host.run(0.8f);
		Host.tap(240, 300);
		// The second page replaces the first and stops the help animation.
		assertEquals(2, Host.field(m, "mRulesShown"));
		assertFalse((Boolean) Host.field(m, "mHelpAnimShow"));
		Host.run(1.4f);
		float t = Ggen.gen.d.curTime;
		// A tap at nest 0's point closes the rules, and game time resumes.
		Host.tap(87, 63);
		assertFalse(Informer.obj.isActive());
		Host.run(0.3f);
		assertTrue(Ggen.gen.d.curTime > t);
	}

	@Test
	public void championshipShowsItsHelpThenCountsDown()
	{
		open(1, p -> {}, null);
		assertTrue(Informer.obj.isActive());
		Host.run(1.4f);
		// After the rules the championship counts down rather than starting at once.
		Host.tap(240, 300);
		assertFalse(Informer.obj.isActive());
		assertTrue((Float) Host.field(m, "mCountDownTimer") > 0);
	}

	@Test
	public void autosaveWritesTheMissionAndShowsItsBadge()
	{
		open(0, p -> {}, null);
		File game = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.dat");
		// The file written when the mission started is removed, so only the autosave can recreate
		// it.
		assertTrue(game.delete());
		// The mission has run 299.5 s since it last saved.
		Hub.CallManager.addInlineTask(this, () -> Host.set(m, "mAutosaveTimer", 299.5f), 0);
		assertTrue(Host.runUntil(game::exists, 3));
		// Saving resets the timer close to zero.
		assertTrue((Float) Host.field(m, "mAutosaveTimer") < 1);
		Host.run(0.1f);
		// The badge in the top-right corner darkens that pixel's red below 90.
		assertTrue(Color.red(shot("autosave").getPixel(318, 6)) < 90);
	}

	@Test
	public void missionSavedWithSaveAndExitResumesOnTheNextStart()
	{
		int[] was = saveAndExit();
		Host.startBehindLicence();
		// The second start goes straight to the saved mission, not the menu.
		assertTrue(Host.runUntil(() -> loaded("cardinal"), 10));
		m = (CardinalGame) Hub.Levels.get("cardinal");
		assertEquals(was[0], data("eggsCatched"));
		assertEquals(was[1], data("goldCatched"));
		assertEquals(was[2], data("lifes"));
		// A resumed mission counts down before play continues.
		assertTrue((Float) Host.field(m, "mCountDownTimer") > 0);
	}

	@Test
	public void emergencyStartGoesToTheMenuInsteadOfTheSavedMission()
	{
		saveAndExit();
		Host.startBehindLicence();
		// Holding the centre key during start skips the saved mission.
		Hub.Processor.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(Host.runUntil(() -> loaded("menu"), 10));
		assertFalse((Boolean) Host.field(Hub.Levels.get("cardinal"), "mDataWasRestored"));
	}

	// ---- rules the jobs rest on

	/** Coon rate 2: a racoon comes for one golden egg in two, so a dozen golden catches bring one. */
	@Test
	public void racoonComesForOneGoldenEggInCoonRate()
	{
		// Magnet bonuses at speed 2.5 keep golden eggs coming so fourteen arrive within the nine
		// seconds.
		mission(1, 1, Ggen.B_MG, 5, 2);
		Ggen.missions[L * Ggen.MP_COUNT + Ggen.MP_INITSPEED] = 2.5f;
		open(0, p -> {}, null);
		assertTrue(play(n -> true, () -> fdata("enotPos") >= 0 || data("goldCatched") >= 14, 9));
		assertTrue("no racoon in " + data("goldCatched") + " golden eggs", fdata("enotPos") >= 0);
	}

	// ---- helpers

	/** Mission L's row: golden egg step, bonus step, bonus kinds, lives, coon rate. */
	private static void mission(int gegg, int geggBon, int bons, int lifes, int coon)
	{
		// Values and their columns pair up by position; row L's cell is L × MP_COUNT + column.
		float[] v = { gegg, geggBon, bons, lifes, coon };
		int[] col = { Ggen.MP_GEGG, Ggen.MP_GEGG_BON, Ggen.MP_BONUSES, Ggen.MP_LIFES, Ggen.MP_COON };
		for (int i = 0; i < v.length; i++)
			Ggen.missions[L * Ggen.MP_COUNT + col[i]] = v[i];
	}

	/**
	 * Starts the game (the canvas engine's first-run notice seen before) and, once the loading
	 * level is up, opens the mission on the game's thread for profile "tester" in slot 0 playing
	 * mission L in game mode `mode`, with `saved` handed over as game.dat's mission state.
	 */
	private void open(int mode, Consumer<DataHolder.SaveDataProfile> profile, Object saved)
	{
		try
		{
			Context app = RuntimeEnvironment.getApplication();
			// The config file's name ends with the installed versionName, so it matches the
			// running build; its content is one zero byte.
			String v = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			try (FileOutputStream o = app.openFileOutput("_cfg3" + v, 0))
			{
				o.write(0);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		Host.startBehindLicence();
		// The data is changed only once the loading level is up.
		assertTrue(Host.runUntil(() -> loaded("loading"), 10));
		// The task runs on the game's thread, so the level reads consistent data when it starts.
		Hub.CallManager.addInlineTask(this, () -> {
			DataHolder.SaveData md = Hub.Data.getMainData();
			md.currentSlot = 0;
			md.userExit = false;
			md.gameMode = mode;
			DataHolder.SaveDataProfile p = Hub.Data.getProfileData();
			p.name = "tester";
			p.level = L;
			profile.accept(p);
			if (saved != null)
				Hub.Levels.loadGameData("cardinal", saved);
			Hub.Game.startGameLevel("cardinal");
		}, 0);
		assertTrue(Host.runUntil(() -> loaded("cardinal"), 10));
		m = (CardinalGame) Hub.Levels.get("cardinal");
	}

	private static boolean loaded(String level)
	{
		// Checks each step for null, since levels may not exist yet while the game starts, and
		// requires the fade to be over.
		return Hub.Levels != null && Hub.Levels.get(level) != null && Hub.Levels.get(level).isContLoaded()
				&& !Hub.FadeShown && Host.level().equals(level);
	}

	/** A fast mission with one life, lost at its first broken egg; then the end buttons wait. */
	private void lose()
	{
		mission(0, 0, 0, 1, 0);
		// One life at speed 4 means the first missed egg, with no taps made, ends the mission.
		Ggen.missions[L * Ggen.MP_COUNT + Ggen.MP_INITSPEED] = 4;
		open(0, p -> {}, null);
		// An end that is not a win is a loss.
		assertTrue(Host.runUntil(() -> data("gameMode") == 1 && !visible(CardinalGame.SP_WIN), 8));
		assertTrue(visible(CardinalGame.SP_LOSE) && visible(CardinalGame.SP_END_RESTART));
		assertTrue(Host.runUntil(() -> (Float) Host.field(m, "mEndGameTimer") <= 0, 3));
		shot("lose");
	}

	/** Catches two eggs, then Save&Exit from the options menu; returns eggs, gold and lives saved. */
	private int[] saveAndExit()
	{
		mission(1, 0, 0, 5, 0);
		open(0, p -> {}, null);
		assertTrue(play(n -> true, () -> data("eggsCatched") >= 2, 9));
		main a = Hub.MainContext;
		// Menu.FIRST + 2 is Save&Exit, which writes game.dat for the next start.
		assertTrue(shadowOf(a).clickMenuItem(Menu.FIRST + 2));
		// Counts are read after the click, matching what was saved.
		int[] was = { data("eggsCatched"), data("goldCatched"), data("lifes") };
		assertTrue(a.isFinishing());
		return was;
	}

	/** Plays until `until`: taps the nest (of those `nests` takes) whose egg is furthest on. */
	private boolean play(IntPredicate nests, BooleanSupplier until, float seconds)
	{
		// Each poll first checks until, so a goal already met makes no further taps.
		return Host.runUntil(() -> {
			if (until.getAsBoolean())
				return true;
			int[] spr = (int[]) Host.field(m, "mEggSpr"), st = (int[]) Host.field(m, "mEggState");
			float[] pos = (float[]) Host.field(m, "mEggPos");
			int best = -1;
			for (int i = 0; i < spr.length; i++)
				if (spr[i] != -1 && st[i] < 1000 && pos[i] < 1.22f && nests.test(i / 4) && (best < 0 || pos[i] > pos[best]))
					best = i;
			// Tapping only on a change of nest avoids repeated touches to the same one.
			if (best >= 0 && best / 4 != data("selNest"))
				tapNest(best / 4);
			return false;
		}, seconds);
	}

	private static void tapNest(int n)
	{
		// A down and an up at the same point make one tap.
		Host.touch(MotionEvent.ACTION_DOWN, NEST_TAPS[n][0], NEST_TAPS[n][1]);
		Host.touch(MotionEvent.ACTION_UP, NEST_TAPS[n][0], NEST_TAPS[n][1]);
	}

	private int data(String name)
	{
		// Going through Number reads int and float fields alike; float values are truncated.
		return ((Number) Host.field(Host.field(m, "mData"), name)).intValue();
	}

	private float fdata(String name)
	{
		// Only for float fields; an int field fails the cast.
		return (Float) Host.field(Host.field(m, "mData"), name);
	}

	private int sprite(int index)
	{
		return ((int[]) Host.field(m, "Sprites"))[index];
	}

	private boolean visible(int index)
	{
		return Gm.sprite.visible[sprite(index)];
	}

	/** A mission state as game.dat holds it. */
	private static Object saved(Object... kv) throws Exception
	{
		// The state class's constructor is not accessible, so it is opened by reflection.
		Constructor<?> c = Class.forName("alrorio.egggz.CardinalGame$SaveData").getDeclaredConstructor();
		c.setAccessible(true);
		Object s = c.newInstance();
		// skyIndex is set before the pairs, so a pair can still change it.
		Host.set(s, "skyIndex", 1);
		// Arguments come as name, value pairs; an odd count runs past the array.
		for (int i = 0; i < kv.length; i += 2)
			Host.set(s, (String) kv[i], kv[i + 1]);
		return s;
	}

	/** The last frame; also written to /tmp/h12-NAME.png when -Dmission.shots is set. */
	private static Bitmap shot(String name)
	{
		Bitmap b = Host.screen();
		// Writes only when the property is set; otherwise the frame is just returned.
		if (System.getProperty("mission.shots") != null)
			try (FileOutputStream o = new FileOutputStream("/tmp/h12-" + name + ".png"))
			{
				b.compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		return b;
	}

	private static boolean near(int rgb, int pixel)
	{
		// Each channel must be within 15 of the expected one.
		return Math.abs(Color.red(pixel) - (rgb >> 16 & 0xff)) < 16 && Math.abs(Color.green(pixel) - (rgb >> 8 & 0xff)) < 16
				&& Math.abs(Color.blue(pixel) - (rgb & 0xff)) < 16;
	}

	private static void assertColor(int rgb, Bitmap b, int x, int y)
	{
		assertTrue(String.format("pixel %d,%d is %06X, not %06X", x, y, b.getPixel(x, y) & 0xffffff, rgb), near(rgb, b.getPixel(x, y)));
	}
}
