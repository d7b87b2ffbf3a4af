package alrorio.egggz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import alrorio.engine.SpgSocialWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu's Leaderboard button and the social service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest
{
	@After
	public void tearDown()
	{
		Host.stop();
	}

	@Test
	public void leaderboardSignsInUnlocksTheProfilesTrophiesPostsItsScoreAndOpensTheDashboard()
	{
		OpenFeint.currentUser = null;
		Achievement.unlockedIds.clear();
		Score.submitted.clear();
		Dashboard.opened = false;
		Host.startBehindLicence();
		Host.toMenu();
		// Three trophy bits set, so three achievements are expected below, in bit order.
		Hub.Data.getProfileData().trophy = 1 | 4 | 0x20;
		Hub.Data.getProfileData().total_score = 4321;

		Host.tapButton("menu", 1); // LEADERBOARD
		assertTrue(Host.runUntil(() -> Dashboard.opened, 5));
		assertNotNull(OpenFeint.currentUser);
		assertEquals(Arrays.asList("656552", "656572", "656612"), Achievement.unlockedIds);
		assertEquals(1, Score.submitted.size());
		assertEquals(4321, Score.submitted.get(0).score);
		// The score goes to the leaderboard with id "528224".
		assertEquals("528224", Score.submitted.get(0).leaderboard.id);
	}

	@Test
	public void leaderboardTriesAgainAfterAFailedSignIn()
	{
		OpenFeint.currentUser = null;
		Dashboard.opened = false;
		// Stays false through the first tap, so only the retry can sign in.
		OpenFeint.networkConnected = false; // the first sign-in fails
		Host.startBehindLicence();
		Host.toMenu();
		Host.tapButton("menu", 1); // LEADERBOARD
		// The menu's private msSocialOpenAfterLogin, read through Host.field, turns true once the
		// sign-in has been attempted and the dashboard is still due.
		assertTrue(Host.runUntil(() -> (Boolean) Host.field(Hub.Levels.get("menu"), "msSocialOpenAfterLogin"), 3));
		OpenFeint.networkConnected = true;
		Host.tapButton("menu", 1);
		assertTrue(Host.runUntil(() -> Dashboard.opened, 5));
	}

	@Test
	public void initHandsTheServiceTheKeyItIsGiven()
	{
		SpgSocialWrapper.init(Hub.LOGTAG, "a-game-key", "", "a-game-id");
		assertEquals("a-game-key", OpenFeint.settings.key);
	}
}
