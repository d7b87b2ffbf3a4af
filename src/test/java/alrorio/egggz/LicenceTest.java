/*
 * Runs the licence check against a refusing server, both at a normal start and on a recheck asked
 * for after the menu is reached. Each test waits for the refusal box (string 9) and checks that
 * the game thread has stopped.
 */
package alrorio.egggz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence check stays in force: the licence server's stand-in refuses every check. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
	@After
	public void tearDown()
	{
		// Also joins pending LicenseServer threads, so no answer arrives during a later test.
		Host.stop();
	}

	@Test
	public void refusalAtStartStopsTheGameAndItsBoxOpensTheStorePage()
	{
		// Full activity setup, so the licence check runs as it does on a device.
		main a = Host.startAsUser();
		AlertDialog box = Host.dialogWith(StringHolder.getString(9), 40);
		assertNotNull(box);
		assertFalse(Hub.ThreadRun);
		int frames = Host.holder().frames;
		Host.run(3);
		// An unchanged frame count over 3 s shows that nothing draws any more.
		assertEquals(frames, Host.holder().frames);

		// The neutral button must start a view intent for the store page and finish the activity.
		box.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.run(0.2f);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=alrorio.egggz", store.getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void recheckAskedByTheLevelsIsRefusedTheSameWay()
	{
		// This path skips the start-up check, so the refusal here can only come from the later
		// recheck; it gets up to 90 s.
		Host.startBehindLicence();
		assertTrue(Host.runUntil(() -> Host.level().equals("menu"), 20));
		assertNotNull(Host.dialogWith(StringHolder.getString(9), 90));
		assertFalse(Hub.ThreadRun);
	}
}
