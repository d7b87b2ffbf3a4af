package alrorio.egggz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import android.content.DialogInterface;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import alrorio.engine.BaseGameLevel;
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
	static final int SP_BG_MAP = 0, SP_BG_SHOP = 1, SP_FP_04_BIGFARM = 11, SP_FP_07_DOG = 14, SP_FU_CURSOR = 31,
			SP_FUS_GAL01 = 32, SP_SGN_EGGSNORM = 53, SP_SGN_ENOT = 54, SP_WC_BUTTON = 61;

	MapLevel map;

	@After
	public void tearDown()
	{
		Host.stop();
	}

	/**
	 * Starts the game; during the loading screen, saves the profile that setup makes in slot 0
	 * with DataHolder's own save and plays it as the menu's Campaign button does: the map opens.
	 */
	void openMap(Consumer<DataHolder.SaveDataProfile> setup)
	{
		Host.startBehindLicence();
		// The canvas engine's first-run notice
		Host.dialogWith(Hub.Rs.getString(180), 30).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> Host.level().equals("loading"), 30));
		onGame(() -> {
			DataHolder.SaveDataProfile p = Hub.Data.getProfileData();
			Hub.Data.clearProfile(p);
			p.name = "tester";
			p.timestamp = 1234567;
			setup.accept(p);
			Hub.Data.getMainData().currentSlot = 0;
			assertEquals(0, Hub.Data.saveProfile(0));
			assertTrue(Hub.Game.playCurProfile());
		});
		assertEquals("map", Host.level());
		map = (MapLevel) Hub.Levels.get("map");
		Host.run(0.3f);
		System.out.println("DBG map at " + (System.currentTimeMillis() - t0) + " dlg " + Hub.DialogShown + " " + Host.messageOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()));
	}

	long t0 = System.currentTimeMillis();

	/** Runs r on the game's thread, between two frames, and waits for it. */
	static void onGame(Runnable r)
	{
		AtomicBoolean done = new AtomicBoolean();
		Hub.CallManager.addInlineTask(MapTest.class, () -> {
			r.run();
			done.set(true);
		}, 0);
		assertTrue(Host.runUntil(done::get, 10));
	}

	static Object get(Object o, String name)
	{
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException(name);
	}

	/** A level text as its glyphs show it (main.xml's codetable starts at ' '), null when hidden. */
	String text(int id)
	{
		TextGL t = ((TextGL[]) get(map, "Texts"))[id];
		if (!t.isVisible)
			return null;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < t.getCount(); i++)
			s.append((char) (' ' + t.frameIndex[i]));
		return s.toString();
	}

	GuiElement button(int id)
	{
		return ((GuiElement[]) get(map, "Gui"))[id];
	}

	int missionSprite(int m)
	{
		return ((int[]) get(map, "mMisSprites"))[m * 2];
	}

	void tapMission(int m)
	{
		int s = missionSprite(m);
		Host.tap(Gm.sprite.posX[s] + 32, Gm.sprite.posY[s] + 32);
	}

	static String informerTitle()
	{
		return ((TextAg) get(Informer.obj, "mTxtTitle")).getText();
	}

	static void drag(float x, float y0, float y1)
	{
		Host.touch(MotionEvent.ACTION_DOWN, x, y0);
		Host.run(0.1f);
		for (int i = 1; i <= 5; i++)
		{
			Host.touch(MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 5);
			Host.run(0.1f);
		}
		Host.touch(MotionEvent.ACTION_UP, x, y1);
		Host.run(0.1f);
	}

	@Test
	public void dragScrollsTheMissionsAndStopsAtMissionZero()
	{
		openMap(p -> p.missions = 0x1F);
		float y0 = Gm.sprite.posY[missionSprite(0)];
		assertEquals(452, y0, 0.5f); // mission 6, the highest open one, at y 50
		System.out.println("DBG fade=" + Hub.FadeShown + " dlg=" + Hub.DialogShown + " paused=" + Hub.Processor.getThread().isPaused() + " inf=" + Informer.obj.isActive() + " bgmap=" + Gm.sprite.posX[((int[]) get(map, "Sprites"))[0]] + "," + Gm.sprite.sizeX[((int[]) get(map, "Sprites"))[0]]+ "," + Gm.sprite.sizeY[((int[]) get(map, "Sprites"))[0]]);
		drag(470, 260, 60);
		System.out.println("DBG old=" + get(map, "mMapOldY") + " hold=" + get(map, "mMapUserHold"));
		assertEquals(y0 - 200, Gm.sprite.posY[missionSprite(0)], 0.5f);
		drag(470, 260, 10);
		assertEquals(120, Gm.sprite.posY[missionSprite(0)], 0.5f);
		drag(470, 20, 220);
		assertEquals(320, Gm.sprite.posY[missionSprite(0)], 0.5f);
	}
}
