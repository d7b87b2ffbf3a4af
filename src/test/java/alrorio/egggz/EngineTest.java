package alrorio.egggz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's step: input reaches the levels, delayed calls run on the game's time. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	@Before
	public void setUp()
	{
		Host.startBehindLicence();
		Host.toMenu();
	}

	@After
	public void tearDown()
	{
		Host.stop();
	}

	@Test
	public void tapOnAButtonReachesTheLevel()
	{
		Host.tapButton("menu", 4); // EXIT
		assertNotNull(Host.dialogWith(Hub.Rs.getString(185), 5));
	}

	@Test
	public void delayedTaskRunsAfterItsDelayAndNotOnceItsOwnerIsKilled()
	{
		AtomicBoolean ran = new AtomicBoolean(), killed = new AtomicBoolean();
		Object owner = new Object();
		Hub.CallManager.addInlineTask(this, () -> ran.set(true), 3);
		Hub.CallManager.addInlineTask(owner, () -> killed.set(true), 3);
		Hub.CallManager.killAllObjectTasks(owner);
		Host.run(0.5f);
		assertFalse(ran.get());
		assertTrue(Host.runUntil(ran::get, 10));
		Host.run(0.5f);
		assertFalse(killed.get());
	}
}
