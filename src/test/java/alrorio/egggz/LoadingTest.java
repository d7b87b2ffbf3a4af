package alrorio.egggz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.Utils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadingTest
{
	// placeholder colours: loading.png's logo and background; informer.png's edge, corner, agility trophy
	static final int LOGO = 0xF2C230, BG = 0x2E6B34, EDGE = 0xE0A020, CORNER = 0xC0402A, AGILITY = 0x3BA3E0;

	@After
	public void tearDown()
	{
		Host.stop();
	}

	static boolean near(Bitmap b, int x, int y, int rgb, int tol)
	{
		int p = b.getPixel(x, y);
		for (int s = 0; s < 24; s += 8)
			if (Math.abs(((p >> s) & 0xff) - ((rgb >> s) & 0xff)) > tol)
				return false;
		return true;
	}

	/**
	 * How many of the frames ps asks for were drawn, one after the other, within the time. Frames
	 * are sampled on a thread of their own, without the holder's lock (the draw thread holds it
	 * nearly all the time; a frame caught half drawn just doesn't match), while this thread keeps
	 * the main looper going: its first dialogs can keep it busy for seconds.
	 */
	@SafeVarargs
	static int seen(float seconds, Predicate<Bitmap>... ps)
	{
		AtomicInteger hits = new AtomicInteger();
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		Thread t = new Thread(() -> {
			while (hits.get() < ps.length && System.currentTimeMillis() < end)
			{
				Bitmap b = Host.holder().bitmap.copy(Bitmap.Config.ARGB_8888, false);
				if (ps[hits.get()].test(b))
					hits.incrementAndGet();
				Utils.sleep(15);
			}
		});
		t.start();
		Host.runUntil(() -> hits.get() == ps.length, seconds);
		return hits.get();
	}

	static int[] sprites(BaseGameLevel level)
	{
		return (int[]) Host.field(level, "Sprites");
	}

	/** Light pixels of the tip's white text, in the tip's 256x64 box at 142,242. */
	static int tipPixels(Bitmap b)
	{
		int n = 0;
		for (int y = 242; y < 306; y++)
			for (int x = 142; x < 398; x++)
				if (near(b, x, y, 0xffffff, 40))
					n++;
		return n;
	}

	@Test
	public void loadingShowsLogoThenBackgroundAndTip() throws Exception
	{
		Host.startBehindLicence();
		assertEquals(2, seen(15,
				b -> Host.level().equals("loading") && near(b, 150, 160, LOGO, 12) && near(b, 20, 20, 0, 12),
				b -> near(b, 20, 20, BG, 12) && near(b, 150, 160, BG, 12) && tipPixels(b) > 30));
		assertEquals(2, sprites(Hub.Levels.get("loading")).length);
	}

	/** Runs on the game's thread, as the levels call the popup. */
	static void onGame(Runnable r)
	{
		AtomicInteger done = new AtomicInteger();
		Hub.CallManager.addInlineTask(LoadingTest.class, () -> {
			r.run();
			done.set(1);
		}, 0);
		assertTrue(Host.runUntil(() -> done.get() == 1, 5));
	}

	@Test
	public void infoPopupDrawsItsFrameAndATrophyComesAndGoes() throws Exception
	{
		Host.startBehindLicence();
		assertTrue(Host.runUntil(() -> Host.level().equals("menu"), 20));
		assertEquals(22, sprites(Informer.obj).length);

		boolean[] hidden = {true};
		onGame(() -> {
			Informer.obj.updateInfo("Title", "Text");
			Informer.obj.showInfoScreen(112, 40, 256, 240);
			hidden[0] = Informer.obj.hideInfoScreen(false); // refused while it blinks
		});
		assertFalse(hidden[0]);
		assertTrue(Informer.obj.isActive());
		assertEquals(1, seen(2, b -> near(b, 240, 40, EDGE, 12) && near(b, 112, 160, EDGE, 12)
				&& near(b, 368, 160, EDGE, 12) && near(b, 240, 280, EDGE, 12) && near(b, 105, 33, CORNER, 12)
				&& near(b, 375, 287, CORNER, 12)));
		onGame(() -> Informer.obj.hideInfoScreen(true));
		assertFalse(Informer.obj.isActive());

		onGame(() -> Informer.obj.showTrophy(8));
		assertTrue(Informer.obj.isActive());
		assertEquals(1, seen(2, b -> near(b, 212, 160, AGILITY, 30)));
		assertTrue(Host.runUntil(() -> !Informer.obj.isActive(), 4));
		onGame(() -> Informer.obj.showTrophy(3));
		assertFalse(Informer.obj.isActive());
	}
}
