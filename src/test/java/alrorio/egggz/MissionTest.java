package alrorio.egggz;

import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MissionTest
{
	@After
	public void tearDown()
	{
		Host.stop();
	}

	@Test
	public void probe() throws Exception
	{
		long t0 = System.currentTimeMillis();
		Context app = RuntimeEnvironment.getApplication();
		String v = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		try (FileOutputStream o = app.openFileOutput("_cfg3" + v, 0))
		{
			o.write(0);
		}
		Host.startBehindLicence();
		System.out.println("started " + (System.currentTimeMillis() - t0));
		assertTrue(Host.runUntil(() -> Hub.Levels.get("loading") != null && Hub.Levels.get("loading").isContLoaded(), 10));
		System.out.println("loading " + (System.currentTimeMillis() - t0));
		Hub.CallManager.addInlineTask(this, () -> {
			Hub.Data.getMainData().currentSlot = 0;
			Hub.Data.getMainData().userExit = false;
			Hub.Data.getProfileData().name = "tester";
			Hub.Data.getProfileData().level = 3;
			Hub.Data.getProfileData().farm_progress = 255;
			Hub.Game.startGameLevel("cardinal");
		}, 0);
		assertTrue(Host.runUntil(() -> Host.level().equals("cardinal") && Hub.Levels.get("cardinal").isContLoaded(), 10));
		System.out.println("cardinal " + (System.currentTimeMillis() - t0));
		for (int i = 0; i < 5; i++)
		{
			Host.run(1);
			save(Host.screen(), "/tmp/h12/probe/p" + i + ".png");
		}
		System.out.println("end " + (System.currentTimeMillis() - t0));
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("DIALOG " + (d instanceof android.app.AlertDialog ? Host.messageOf((android.app.AlertDialog) d) : d.toString()));
	}

	static void save(Bitmap b, String f) throws Exception
	{
		try (FileOutputStream o = new FileOutputStream(f))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
