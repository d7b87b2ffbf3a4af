/*
 * Keeps the game's shared objects in static fields, along with its timing, debug and licensing
 * state, so that any class can reach them. These objects are the game, sound, levels, delayed
 * caller, processor, network thread and data holder. The activity and engine install them through
 * the setters. Init clears most fields and seeds strings, generators and the social wrapper's
 * secret, while DeInit clears them again and halts the process. Pause, resume and exit drive the
 * processor thread, loop sound and network thread together. For licensing, initLicense must run
 * before checkLicense, after MainContext, Imei and Levels are set; its callbacks post a result
 * code to the activity and store it in Levels, and onDialogResult then reacts to that code.
 */
package alrorio.egggz;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;

import alrorio.engine.DelayedCaller;
import alrorio.engine.GameProcessor;
import alrorio.engine.LevelManager;
import alrorio.engine.SoundManager;
import alrorio.engine.SpgSocialWrapper;
import alrorio.engine.Utils;
import alrorio.tools.LicenseCallback;
import alrorio.tools.LicenseKeys;
import alrorio.tools.LicenseManager;
import alrorio.tools.LicenseProvider;

public class Hub {

	public static final String LOGTAG = "EGGGZ";

	/**
	 * Fixed size constant read by other classes; it has no other use in this class.
	 */
	public static final int DATA_CODE_SIZE = 528;

	/**
	 * Global slots filled by Init or the set* methods and read from anywhere; each stays null
	 * until set, so callers check it first.
	 */
	public static ResStrings Rs = null;
	public static MainGame Game = null;
	public static SoundManager Sound = null;
	public static LevelManager Levels = null;
	public static DelayedCaller CallManager = null;
	public static main MainContext = null;
	public static GameProcessor Processor = null;
	public static OnlineRequester Net = null;

	/**
	 * Frame timing state: ResetTimer sets LastTime and CurTime to the current wall clock in
	 * milliseconds and zeroes TimeQuantum.
	 */
	public static float TimeQuantum = 0;
	/**
	 * The starting value is replaced on each lifecycle call: Init sets 0.2 and DeInit sets 0.9.
	 */
	public static float TimerInertness = 0.3f;
	public static long LastTime = 0;
	public static long CurTime = 0;
	public static int BaseFps = 0;
	public static boolean ShowInfo = false;
	public static boolean DebugGame = false;
	public static boolean DebugCardinalGame = false;
	public static boolean DebugKeysAvailable = true;

	/**
	 * Run flags for the worker threads; Init sets both true, and killNetThread and DeInit clear
	 * them.
	 */
	public static boolean ThreadRun = false;
	public static boolean NetThreadRun = false;

	public static boolean DontSaveData = false;

	public static DataHolder Data = null;
	public static String Imei = "";
	public static int ScreenX = 0;
	public static int ScreenY = 0;

	public static Bitmap Pat = null;

	public static boolean CheckImei = false;
	public static boolean Orientation = false;

	public static boolean DialogShown = false;
	public static boolean FadeShown = false;
	public static boolean EmergencyStart = false;

	/**
	 * Default uncaught exception handler saved elsewhere so that DeInit can put it back.
	 */
	public static Thread.UncaughtExceptionHandler original_handler = null;
	public static ProgressDialog Progress = null;
	public static int MenuMode = 0;
	public static int TouchSleepInterval = 30;

	public static boolean DbgKillProcess = false;
	public static boolean ForcedAgEngine = false;
	public static boolean AllowSlowGlConfig = false;

	public static int Acount = 0;

	/**
	 * The loop sound is paused only when a processor thread exists, so sound and game stay paused
	 * together.
	 */
	public static void PauseGame() {
		if (Processor != null && Processor.getThread() != null) {
			Processor.getThread().pause();
			if (Sound != null)
				Sound.pauseLoopSound();
		}
	}

	public static void ResumeGame() {
		if (Processor != null && Processor.getThread() != null) {
			Processor.getThread().unpause();
			if (Sound != null)
				Sound.resumeLoopSound();
		}
	}

	/**
	 * The exit flag is set in the main data before the threads stop, so code running during
	 * shutdown can see that the user chose to leave; the activity is finished last.
	 */
	public static void ExitGame() {
		if (Game != null)
			Data.getMainData().userExit = true;
		if (Processor != null)
			Processor.killThread();
		killNetThread();
		if (MainContext != null)
			MainContext.finish();
	}

	/**
	 * NetThreadRun is cleared before the join, and the join relies on the network thread ending
	 * once it sees that flag.
	 */
	public static void killNetThread() {
		if (Net != null) {
			NetThreadRun = false;
			boolean retry = true;
			while (retry) {
				// An interrupt during join only repeats the wait, while any other exception is
				// logged and the wait is abandoned; in both cases Net ends up null.
				try {
					Net.join();
					retry = false;
				} catch (java.lang.InterruptedException ex) {

				} catch (Exception ex) {
					Hub.Log(ex);
					break;
				}
			}
			Net = null;
		}
	}

	/**
	 * Resetting both stamps to the same moment gives a zero first frame delta after a pause or
	 * load.
	 */
	public static void ResetTimer() {
		LastTime = 0 + System.currentTimeMillis();
		CurTime = LastTime;
		TimeQuantum = 0;
	}

	/**
	 * Static fields outlive an activity instance while the process lives, so each new activity
	 * resets them here instead of inheriting values from a previous run.
	 */
	public static void Init(main mainActivity) {
		MainContext = mainActivity;
		Progress = null;
		original_handler = null;
		// Both run flags start true, so threads created after Init keep looping until they are
		// stopped.
		ThreadRun = true;
		NetThreadRun = true;
		Game = null;
		Sound = null;
		Levels = null;
		CallManager = null;
		Processor = null;
		TimeQuantum = 0;
		TimerInertness = 0.2f;
		LastTime = 0;
		CurTime = 0;
		BaseFps = 0;
		Data = null;
		Orientation = true;
		DialogShown = false;
		FadeShown = false;
		DontSaveData = false;
		TouchSleepInterval = 30;
		EmergencyStart = false;
		Pat = null;
		Acount = 0;
		licenseManager = null;
		// String resources start at language index 0 before the generator and informer singletons
		// are created.
		Rs = new ResStrings();
		Rs.setLangIndex(0);
		Ggen.create();
		Informer.create();
		// The decoded secret has to be written into SpgSocialWrapper.gameSecret before init is
		// called with the game key and id.
		fillSecret(SpgSocialWrapper.gameSecret);
		SpgSocialWrapper.init(Hub.LOGTAG, "YOUR_GAME_KEY", "", "YOUR_GAME_ID");
		CheckImei = false;
		ShowInfo = false;
		DebugGame = false;
		DebugCardinalGame = false;
		DebugKeysAvailable = false;
		DbgKillProcess = false;
		ForcedAgEngine = false;
		AllowSlowGlConfig = false;
	}

	/**
	 * Allocates 3 × 1024 × 1024 ints, which is 3,145,728 × 4 bytes or 12 MiB, touches every slot
	 * so the pages are really used, then drops the array. It asks for a collection, waits two
	 * seconds, and logs free and total heap so the numbers show whether the memory came back.
	 * InterruptedException from the sleep is passed to the caller.
	 */
	public static void TestMem() throws InterruptedException {
		int[] m;
		final int D = 3 * 1024 * 1024;
		m = new int[D];
		for (int i = 0; i < m.length; i++) // fill array
			m[i] = i;
		m = null; // drop reference

		gc(); // hint gc
		Thread.sleep(2 * 1000); // get some free time

		android.util.Log.i(LOGTAG, String.format("TestMem ok: free(%d), total(%d)", (int) Runtime.getRuntime().freeMemory(), (int) Runtime.getRuntime().totalMemory()));
	}

	/**
	 * The license manager is destroyed first, then the saved exception handler is restored, with
	 * any failure ignored, and then all state is cleared.
	 */
	public static void DeInit() {
		if (licenseManager != null)
			licenseManager.destroy();
		licenseManager = null;
		if (original_handler != null) {
			try {
				Thread.setDefaultUncaughtExceptionHandler(original_handler);
			} catch (Exception e) {

			}
		}
		Progress = null;
		original_handler = null;
		EmergencyStart = false;
		ThreadRun = false;
		NetThreadRun = false;
		Game = null;
		Sound = null;
		Levels = null;
		CallManager = null;
		MainContext = null;
		Processor = null;
		Data = null;
		TimeQuantum = 0;
		TimerInertness = 0.9f;
		LastTime = 0;
		CurTime = 0;
		BaseFps = 0;
		ShowInfo = false;
		DebugGame = false;
		DebugCardinalGame = false;
		DebugKeysAvailable = false;
		Orientation = false;
		DialogShown = false;
		FadeShown = false;
		DontSaveData = false;
		CheckImei = false;
		// halt ends the process at once without running shutdown hooks, so DeInit never returns.
		Runtime.getRuntime().halt(0);
	}

	/**
	 * String.valueOf prints "null" for a throwable with no message instead of throwing.
	 */
	public static void Log(java.lang.Throwable e) {
		android.util.Log.v(LOGTAG, "Caught an exception:");
		android.util.Log.v(LOGTAG, String.valueOf(e.getMessage()));
		e.printStackTrace();
	}

	public static void Log(String s) {
		android.util.Log.v(LOGTAG, s);
	}

	public static void LogError(String s) {
		android.util.Log.e(LOGTAG, s);
	}

	public static void gc() {
		System.gc();
	}

	public static void setAudio(SoundManager snd) {
		Sound = snd;
	}

	public static void setCallMan(DelayedCaller cm) {
		CallManager = cm;
	}

	public static void setDataHolder(DataHolder dh) {
		Data = dh;
	}

	public static void setGame(MainGame pm) {
		Game = pm;
	}

	public static void setLevMan(LevelManager lm) {
		Levels = lm;
	}

	/**
	 * Stores the drawing surface size in pixels for code that lays out against the screen.
	 */
	public static void setScreenSize(int x, int y) {
		ScreenX = x;
		ScreenY = y;
	}

	public static void setProcessor(GameProcessor prc) {
		Processor = prc;
	}

	public static void setPattern(Bitmap p) {
		Pat = p;
	}

	public static void setNetwork(OnlineRequester n) {
		Net = n;
	}

	// Placeholder for the encoded game secret
	private static int[] secretCodes = new int[] {};

	// Each code is the secret's character shifted up by its index
	private static void fillSecret(String[] secret) {
		// Builds the string one character at a time, with each character equal to its code minus
		// its index; for example, code 100 at index 2 gives char 98. The result replaces
		// secret[1], so the array passed in needs at least two slots.
		String s = "";
		for (int i = 0; i < secretCodes.length; i++) {
			s = "" + s + ((char) (secretCodes[i] - i));
		}
		secret[1] = s;
	}

	/**
	 * Holds Levels.getA() as read by checkLicense just before a check starts.
	 */
	private static int mRes = 0;

	private static LicenseManager licenseManager = null;
	/**
	 * Callback chosen in initLicense and passed to every checkAccess call.
	 */
	private static LicenseCallback listener = null;

	// Placeholder for the encoded license string; the last four bytes are its decoding key
	private static final byte[] encodedName = new byte[220];

	// Placeholder for the encoded salt; the last four bytes are its decoding key
	private static final byte[] encodedKey = new byte[24];

	/**
	 * Encoded message bytes handed unchanged to Utils.showCodedMessage and postCodedMessage, which
	 * do the decoding.
	 */
	private static final byte[] messageBytes = { 82, 68, (byte) 211, 89, 79, 97, (byte) 135, 81, 94, 105, (byte) 227, 105, 35, 88, (byte) 214, 109, 112, 103, (byte) 161, 107,
			110, 92, (byte) 229, 25, 106, 92, (byte) 235, 113, 103, 121, (byte) 159, 105, 118, (byte) 129, (byte) 251, (byte) 129, 59, 112, (byte) 238, (byte) 133, (byte) 136,
			127, (byte) 185, (byte) 158, 122, 123, (byte) 202, (byte) 131, (byte) 134, (byte) 145, 2, 124, (byte) 129, 69, 10, (byte) 143, (byte) 129, (byte) 145, 2, 80,
			(byte) 154, (byte) 134, 6, (byte) 157, (byte) 131, 67, 39, (byte) 159, (byte) 145, (byte) 148, 47, (byte) 157, (byte) 157, (byte) 149, 16, (byte) 148, 80, (byte) 148,
			28, (byte) 154, (byte) 168, (byte) 175, 39, 110, (byte) 160, (byte) 152, 39, (byte) 154, (byte) 184, 91, 32, (byte) 176, (byte) 188, (byte) 164, 45, (byte) 191, 119,
			(byte) 202, 36, (byte) 187, (byte) 194, (byte) 229, 57, (byte) 189, (byte) 196, (byte) 180, 62, (byte) 181, (byte) 196, (byte) 203, 10, (byte) 195, (byte) 198,
			(byte) 209, 66, (byte) 188, (byte) 193, (byte) 133, 74, (byte) 207, (byte) 193, (byte) 209, 66, (byte) 144, (byte) 218, (byte) 198, 70, (byte) 221, (byte) 195,
			(byte) 131, 112, (byte) 223, (byte) 214, (byte) 199, 110, (byte) 227, (byte) 222, (byte) 212, 38, (byte) 223, (byte) 226, (byte) 237, 94, (byte) 216, (byte) 221,
			(byte) 161, 102, (byte) 235, (byte) 221, (byte) 237, 94, (byte) 172, (byte) 246, (byte) 219, 98, (byte) 239, (byte) 243, (byte) 232, 45, 30, (byte) 254, (byte) 229,
			100, (byte) 231, 2, (byte) 241, (byte) 138, 3, (byte) 253, (byte) 237, 112, (byte) 244, (byte) 176, (byte) 244, 124, (byte) 250, 8, 15, (byte) 135, (byte) 206,
			0, (byte) 248, (byte) 135, (byte) 250, 24, (byte) 187, (byte) 128, 16, 28, 4, (byte) 141, 31, (byte) 215, 62, (byte) 146, 19, 27, 17, (byte) 180,
			35, 31, 24, (byte) 146, 43, 23, (byte) 226, (byte) 183, 31, 43, (byte) 211, (byte) 166, 51, 33, 62, (byte) 152, 47, 54, (byte) 225, (byte) 169, 59, 44, (byte) 237,
			(byte) 204, 59, 50, 35, (byte) 202, 63, 58, 48, 111, (byte) 251, (byte) 250, (byte) 254, (byte) 211, 59, 71, (byte) 239, (byte) 194, 79, 61, 93, (byte) 180, 66, 78,
			93, (byte) 198, 78, 85, 68, (byte) 205, 14, 83, 72, (byte) 214, 26, 125, 80, (byte) 215, 95, 117, 70, (byte) 211, 102, 102, 103, (byte) 147, 31, 30, 34, (byte) 247,
			95, 107, 19, (byte) 230, 115, 97, (byte) 130, (byte) 216, 110, 109, 124, (byte) 220, 112, 45, 95, (byte) 228, 109, 57, (byte) 141, (byte) 232, 122, 126, 124,
			(byte) 236, (byte) 134, (byte) 164, 120, (byte) 247, (byte) 130, (byte) 138, (byte) 139, (byte) 183, 67, 66, 70, 27, (byte) 131, (byte) 143, 55, 10, (byte) 151,
			(byte) 133, (byte) 168, 16, (byte) 154, (byte) 142, 126, (byte) 199, (byte) 169, (byte) 152, (byte) 156, 17, (byte) 162, (byte) 186, (byte) 148, 21, (byte) 163, (byte) 168,
			(byte) 148, 29, 96, (byte) 190, (byte) 143, 24, (byte) 158, 97, 88, (byte) 220, 85, (byte) 197, (byte) 176, 25, 108, (byte) 207, (byte) 164, 47, 112, (byte) 168, (byte) 185,
			32, (byte) 168, (byte) 173, 105, (byte) 236, 101, (byte) 213, (byte) 192, 41, 124, (byte) 229, (byte) 184, 63, (byte) 199, (byte) 131, (byte) 177, 62, (byte) 203, (byte) 205,
			(byte) 212, 52, (byte) 199, (byte) 203, 125, 0, 121, (byte) 233, (byte) 212, 61, (byte) 144, (byte) 200, (byte) 200, 83, (byte) 234, (byte) 203, (byte) 194, 70, (byte) 227,
			(byte) 208, (byte) 226, 86, (byte) 208, (byte) 153, (byte) 203, 80, (byte) 217, (byte) 165, (byte) 246, 80, (byte) 231, (byte) 238, 17, 101, (byte) 233, (byte) 240, (byte) 224,
			106, (byte) 225, (byte) 240, (byte) 247, 35, 14, (byte) 234, (byte) 235, 45, 23, (byte) 250, (byte) 232, 113, 29, (byte) 252, (byte) 231, 123, 7, (byte) 233, 5, 52, (byte) 191,
			(byte) 176, 21, (byte) 132, 8, (byte) 199, 49, (byte) 133, 9, 16, 0, (byte) 138, 1, 16, 23, 73, 5, 9, 12, (byte) 145, 14, 14, 33, (byte) 181, 35, 27, 17, (byte) 140, 16, 53,
			17, (byte) 157, 43, 38, 25, 87, (byte) 227, (byte) 212, 57, (byte) 168, 44, (byte) 235, 85, (byte) 169, 45, 52, 36, (byte) 174, 37, 52, 59, 109, 61, 56, (byte) 233, 108,
			(byte) 229, 85, 64, (byte) 169, (byte) 252, 94, 56, (byte) 180, 64, 104, 46, (byte) 189, 62, 78, 73, (byte) 199, 8, 70, 55, (byte) 192, 70, 118, 59, (byte) 191, 14, 14, 18,
			56, 47, (byte) 160, 58 };

	/**
	 * Only the level letters w, i, e, v and d produce output; any other letter logs nothing. Every
	 * message is prefixed with "LICENSE: ".
	 */
	public static void ALog(char level, String tag, String message) {
		if (level == 'w')
			android.util.Log.w(tag, "LICENSE: " + message);
		if (level == 'i')
			android.util.Log.i(tag, "LICENSE: " + message);
		if (level == 'e')
			android.util.Log.e(tag, "LICENSE: " + message);
		if (level == 'v')
			android.util.Log.v(tag, "LICENSE: " + message);
		if (level == 'd')
			android.util.Log.d(tag, "LICENSE: " + message);

	}

	/**
	 * Reacts to a result code from the license callbacks.
	 */
	public static void onDialogResult(int result) {
		// 70 is the code that onFailure sends. Before the processor exists the message is shown
		// and the application closes; after that it is shown only when Utils.checkState() is
		// false.
		if (result == 70) {
			if (Hub.Processor == null) {
				Utils.showCodedMessage(Hub.messageBytes);
				Utils.closeApplication();
			} else if (!Utils.checkState()) {
				Utils.showCodedMessage(Hub.messageBytes);
			}
		} else {
			// For every other code, a failed context check dismisses any progress dialog and posts
			// the message, but only before the processor starts; in both cases Levels.turn(120)
			// follows.
			if (!Utils.checkContext(Hub.MainContext)) {
				if (Hub.Processor == null) {
					if (Hub.Progress != null) {
						Hub.Progress.dismiss();
						Hub.Progress = null;
					}
					Utils.postCodedMessage(Hub.messageBytes);
				}
				Hub.Levels.turn(120);
			}
		}
	}

	/**
	 * Needs initLicense to have run and Levels to be set, otherwise licenseManager or Levels is
	 * null; the result arrives later through the listener.
	 */
	public static void checkLicense() {
		mRes = Hub.Levels.getA();
		licenseManager.checkAccess(listener);
	}

	public static void initLicense() {

		listener = new LicenseListener();

		// One of two callback implementations is picked with equal odds; the LicenseListener built
		// on the line above is replaced either way.
		boolean bb = Math.random() > 0.5;
		if (bb)
			listener = new LicenseListener();
		else
			listener = new main.ServerResponseHandler();

		// The last four bytes of each encoded array are the key that decodes the rest
		byte[] tmpdata = new byte[255];

		// The last four bytes of an encoded array are the key and the rest is the payload;
		// tmpdata, at 255 bytes, is large enough for both payloads.
		byte tmpkey[] = new byte[4];

		System.arraycopy(Hub.encodedKey, Hub.encodedKey.length - 4, tmpkey, 0, 4);

		System.arraycopy(Hub.encodedKey, 0, tmpdata, 0, Hub.encodedKey.length - 4);

		Utils.decodeByteArray(tmpdata, tmpkey, Hub.encodedKey.length - 4);

		// The key array's payload is 24 − 4 = 20 bytes, which fills mapKey exactly.
		byte[] mapKey = new byte[20];

		System.arraycopy(tmpdata, 0, mapKey, 0, Hub.encodedKey.length - 4);

		// tmpkey and tmpdata are reused for the name array: its 220 − 4 = 216 decoded bytes
		// overwrite the first 216 bytes of tmpdata.
		System.arraycopy(Hub.encodedName, Hub.encodedName.length - 4, tmpkey, 0, 4);

		System.arraycopy(Hub.encodedName, 0, tmpdata, 0, Hub.encodedName.length - 4);

		Utils.decodeByteArray(tmpdata, tmpkey, Hub.encodedName.length - 4);

		String str = new String(tmpdata, 0, Hub.encodedName.length - 4);
		// The provider is keyed with the decoded 20 bytes, the package name and the stored Imei,
		// and the manager receives the decoded 216 byte string.
		licenseManager = new LicenseManager(Hub.MainContext, new LicenseProvider(Hub.MainContext, new LicenseKeys(mapKey, Hub.MainContext.getPackageName(), Hub.Imei)), str);

		// getDir creates the private directory if it does not exist yet; the returned File is
		// discarded.
		Hub.MainContext.getDir("-.-", Context.MODE_PRIVATE);
	}

	/**
	 * Every callback does nothing once the activity is gone or finishing. Otherwise it dismisses
	 * the progress dialog and sends its result code to the activity's DlgMsgHandler: 65 for
	 * success, 66 for error, 69 for timeout and 70 for failure. When Utils.checkContext fails,
	 * each callback stores 70 in Levels and launches the box with mode 10.
	 */
	public static class LicenseListener implements LicenseCallback {
		@Override
		public void onFailure(int code) {
			if (Hub.MainContext == null || Hub.MainContext.isFinishing())
				return;
			int res = 70;
			if (Hub.Progress != null) {
				Hub.Progress.dismiss();
				Hub.Progress = null;
			}
			Hub.MainContext.DlgMsgHandler.sendEmptyMessage(res);
			// Both branches store 70 and use mode 10, so a failure is recorded the same way
			// whatever the context check returns.
			if (!Utils.checkContext(Hub.MainContext)) {
				Hub.Levels.setA(70);
				Utils.launchABox(StringHolder.getString(1), 10);
			} else {
				Hub.Levels.setA(res);
				Utils.launchABox(StringHolder.getString(1), 10);
			}
		}

		@Override
		public void onSuccess(int code) {
			if (Hub.MainContext == null || Hub.MainContext.isFinishing())
				return;
			int res = 65;
			if (Hub.Progress != null) {
				Hub.Progress.dismiss();
				Hub.Progress = null;
			}
			Hub.MainContext.DlgMsgHandler.sendEmptyMessage(res);
			if (!Utils.checkContext(Hub.MainContext)) {
				Hub.Levels.setA(70);
				Utils.launchABox(StringHolder.getString(1), 10);
			} else {
				Hub.Levels.setA(res);
				Utils.launchABox(StringHolder.getString(1), 0);
			}
		}

		@Override
		public void onError(int errorCode) {
			if (Hub.MainContext == null || Hub.MainContext.isFinishing())
				return;
			int res = 66;
			if (Hub.Progress != null) {
				Hub.Progress.dismiss();
				Hub.Progress = null;
			}
			Hub.MainContext.DlgMsgHandler.sendEmptyMessage(res);
			if (!Utils.checkContext(Hub.MainContext)) {
				Hub.Levels.setA(70);
				Utils.launchABox(StringHolder.getString(1), 10);
			} else {
				if (!Utils.checkState()) {
					Hub.Levels.setA(res);
					// Error code 5553 selects box mode 3 and every other code selects mode 2; the
					// error code is passed along in both cases. When checkState holds, no box is
					// shown and Levels.turn(60) runs instead.
					if (errorCode == 5553) {
						Utils.launchABox(StringHolder.getString(1), 3, errorCode);
					} else
						Utils.launchABox(StringHolder.getString(1), 2, errorCode);
				} else {
					Hub.Levels.turn(60);
				}
			}
		}

		@Override
		public void onTimeout(int code) {
			if (Hub.MainContext == null || Hub.MainContext.isFinishing())
				return;
			int res = 69;
			if (Hub.Progress != null) {
				Hub.Progress.dismiss();
				Hub.Progress = null;
			}
			Hub.MainContext.DlgMsgHandler.sendEmptyMessage(res);
			if (!Utils.checkContext(Hub.MainContext)) {
				Hub.Levels.setA(70);
				Utils.launchABox(StringHolder.getString(1), 10);
			} else {
				// A timeout shows box mode 1 only when checkState is false; otherwise, as in
				// onError, Levels.turn(60) runs.
				if (!Utils.checkState()) {
					Hub.Levels.setA(res);
					Utils.launchABox(StringHolder.getString(1), 1);
				} else {
					Hub.Levels.turn(60);
				}
			}
		}
	}

}
