/*
 * Checks that a start behind the licence shows exactly the loading level and then the menu. A
 * daemon thread records each distinct level name seen, in order, while the test thread runs the
 * game.
 */
package alrorio.egggz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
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
		// The levels are watched from a thread of their own: the main looper may be busy.
		List<String> seen = new CopyOnWriteArrayList<String>();
		Thread watch = new Thread(() -> {
			while (!seen.contains("menu"))
			{
				String l = Host.level();
				// An empty name means no level yet and is skipped, and repeats are dropped, so
				// only transitions are kept.
				if (l.length() > 0 && !seen.contains(l))
					seen.add(l);
				Thread.yield();
			}
		});
		// Daemon, so a watcher still spinning when the menu never appears does not keep the JVM
		// alive.
		watch.setDaemon(true);
		watch.start();
		assertTrue(Host.runUntil(() -> seen.contains("menu"), 40));
		assertEquals(List.of("loading", "menu"), seen);
	}
}
