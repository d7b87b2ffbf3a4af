package alrorio.egggz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@After
	public void tearDown()
	{
		Host.stop();
	}

	@Test
	public void gameStartedBehindLicenceShowsLoadingThenMenu()
	{
		Host.startBehindLicence();
		assertTrue(Host.runUntil(() -> Host.level().equals("loading"), 10));
		assertTrue(Host.runUntil(() -> Host.level().equals("menu"), 20));
		assertEquals("menu", Host.level());
	}
}
