/*
 * Static wrapper around the OpenFeint API. init() sets up the SDK without logging in and, on a
 * later login, calls socialSynchronize() on the level registered with setOnLoginHandler(); that
 * field is read when the callback fires, so the level must be registered before login completes.
 * Other methods forward login, approval, dashboard, achievement and score calls, and most catch
 * exceptions and print their stack traces instead of passing them on.
 */
package alrorio.engine;

import android.util.Log;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import alrorio.egggz.Hub;

public class SpgSocialWrapper {

	/**
	 * Last outcome of an achievement unlock: "success" or the failure message.
	 */
	protected static String msErrorMsg = "";

	public static String[] gameSecret = new String[] {
			"YOUR_GAME_KEY",
			"YOUR_GAME_SECRET" };

	/**
	 * Read inside the login callback; null means no level is synchronized.
	 */
	private static BaseGameLevel msHandlerGame = null;

	static class SpgOFDelegate extends OpenFeintDelegate {

	}

	public static void init(String _name, String _key, String _secret, String _id) {
		try {
			// The secret is read from gameSecret[1], which the caller fills before this call.
			OpenFeintSettings settings = new OpenFeintSettings(_name,
					_key, gameSecret[1], _id);

			OpenFeint.initializeWithoutLoggingIn(Hub.MainContext, settings,
					new OpenFeintDelegate() {
						public void userLoggedIn(CurrentUser user) {
							if (msHandlerGame != null)
								msHandlerGame.socialSynchronize();
						}
					});
		} catch (Exception e) {
			handleException(e);
		}
	}

	public static void login() {
		try {
			OpenFeint.login();
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Unlike the other calls, exceptions thrown here reach the caller.
	 */
	public static void userApproved(boolean allow) {
		if (allow)
			OpenFeint.userApprovedFeint();
		else
			OpenFeint.userDeclinedFeint();
	}

	public static void setOnLoginHandler(BaseGameLevel game) {
		msHandlerGame = game;
	}

	/**
	 * Returns false both when offline and when the SDK call throws.
	 */
	public static boolean isNetworkConnected() {
		boolean b = false;
		try {
			b = OpenFeint.isNetworkConnected();
		} catch (Exception e) {
			handleException(e);
		}
		return b;
	}

	public static boolean isUserLoggedIn() {
		boolean b = false;
		try {
			b = OpenFeint.isUserLoggedIn();
		} catch (Exception e) {
			handleException(e);
		}
		return b;
	}

	public static void onResumeMainActivity() {
	}

	/**
	 * Skips the dashboard when offline; returns whether it was opened.
	 */
	public static boolean openRootActivity() {
		if (!isNetworkConnected())
			return false;
		try {
			Dashboard.open();
			return true;
		} catch (Exception e) {
			handleException(e);
			return false;
		}
	}

	/**
	 * true only means the request was sent without an exception; the real outcome arrives later in
	 * the callbacks, which log it and store it in msErrorMsg.
	 */
	public static boolean unlockAchievement(String achId) {
		try {
			Achievement ach = new Achievement(achId);
			ach.unlock(new Achievement.UnlockCB() {
				@Override
				public void onSuccess(boolean newUnlock) {
					msErrorMsg = "success";
					Log.e("EGGGZ", "OpenFeint unlockAchievement():" + msErrorMsg);
				}

				@Override
				public void onFailure(String exceptionMessage) {
					msErrorMsg = exceptionMessage;
					Log.e("EGGGZ", "OpenFeint unlockAchievement():" + msErrorMsg);
				}
			});
			return true;
		} catch (Exception e) {
			handleException(e);
			return false;
		}
	}

	/**
	 * The result callbacks are empty, so the submission outcome never reaches the caller.
	 */
	public static void postScore(String boardId, long scoreValue,
			String extraText) {
		try {
			Score s = new Score(scoreValue, extraText);
			Leaderboard l = new Leaderboard(boardId);
			s.submitTo(l, new Score.SubmitToCB() {
				@Override
				public void onSuccess(boolean newHighScore) {
				}

				@Override
				public void onFailure(String exceptionMessage) {
				}
			});
		} catch (Exception e) {
			handleException(e);
		}
	}

	private static void handleException(Exception e) {
		e.printStackTrace();
	}
}
