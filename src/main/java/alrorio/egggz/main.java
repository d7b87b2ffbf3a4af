/*
 * Hosts the game in a full-screen activity. onCreate installs a crash reporter, starts license
 * setup, and then runs _onCreate, either directly or after a mode dialog when the stored report
 * value is 1. _onCreate builds the shared objects held in Hub's static fields, picks the engine
 * from the report value, starts the game through startGame, and begins a license check when no
 * license is held. The lifecycle callbacks pause, resume, save and tear down those Hub objects.
 * ServerResponseHandler turns license results into DlgMsgHandler messages and on-screen boxes.
 */
package alrorio.egggz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import alrorio.engine.DelayedCaller;
import alrorio.engine.GameProcessor;
import alrorio.engine.Gm;
import alrorio.engine.LevelManager;
import alrorio.engine.SoundManager;
import alrorio.engine.SpgSocialWrapper;
import alrorio.engine.Utils;
import alrorio.tools.LicenseCallback;

public class main extends Activity {
	
	public static final String BASE67_PUBLIC_KEY =
		      "YOUR_BASE64_PUBLIC_KEY";

	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; // keep it secure!!!!

	public boolean Paused = false;
	
	/**
	 * Set on the first _onCreate call so any later call returns at once and the game objects are
	 * not built twice.
	 */
	private boolean mOnCreateEntered = false;

	// Menu----------------------------------------------------------------
	private static final int MENU_PAUSE_SOUND = Menu.FIRST;
	private static final int MENU_RESUME_SOUND = Menu.FIRST + 1;
	private static final int MENU_SAVE_AND_EXIT = Menu.FIRST + 2;
	// --------------------------------------------------------------------

	public Handler DlgMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes above 64 are the license results that ServerResponseHandler posts (65, 66, 69
			// or 70). Code 11 restarts the license check and shows a progress dialog, which stays
			// until a result callback dismisses it. The default Handler constructor binds to the
			// thread that built the activity, so callbacks from other threads reach the UI thread
			// here.
			if (msg.what > 64)
				Hub.onDialogResult(msg.what);
			if (msg.what == 11) {
				Hub.checkLicense();
				Hub.Progress = ProgressDialog.show(Hub.MainContext, "",
						StringHolder.getString(23), false, false);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_PAUSE_SOUND, 0, "Sound Off")
				.setIcon(R.drawable.soundoff);
		menu.add(0, MENU_RESUME_SOUND, 0, "Sound On")
				.setIcon(R.drawable.soundon);
		menu.add(0, MENU_SAVE_AND_EXIT, 0, "Save&Exit").setIcon(
				R.drawable.saveandexit);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// With a null menu it returns false, so no menu is shown.
		if (menu == null)
			return false;
		boolean res = super.onPrepareOptionsMenu(menu);
		// Only the sound item that fits the current mute state is left visible. If Hub.Sound is
		// null, both keep their earlier visibility, which is visible right after
		// onCreateOptionsMenu.
		if (Hub.Sound != null) {
			if (!Hub.Sound.isMuted()) {
				menu.findItem(MENU_RESUME_SOUND).setVisible(false);
				menu.findItem(MENU_PAUSE_SOUND).setVisible(true);
			} else {
				menu.findItem(MENU_RESUME_SOUND).setVisible(true);
				menu.findItem(MENU_PAUSE_SOUND).setVisible(false);
			}
		}
		menu.findItem(MENU_SAVE_AND_EXIT).setVisible(true);
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_PAUSE_SOUND:
			if (Hub.Sound != null)
				Hub.Sound.mute(true);
			if (Hub.Data != null) // save on sound change
				Hub.Data.saveMain();
			Hub.ResetTimer();
			return true;

		case MENU_RESUME_SOUND:
			if (Hub.Sound != null)
				Hub.Sound.mute(false);
			if (Hub.Data != null) // save on sound change
				Hub.Data.saveMain();
			Hub.ResetTimer();
			return true;

		case MENU_SAVE_AND_EXIT:
			if (Hub.Data != null) {
				// The flag is cleared before saveAll, so the saved main data carries it. If
				// Hub.Data is null, the item is still consumed and nothing happens.
				Hub.Data.getMainData().userExit = false;
				Hub.PauseGame();
				Hub.Data.saveAll();
				Hub.ExitGame();
			}
			return true;

		}
		// Unknown item ids return false, so the framework goes on handling them.
		return false;
	}

	protected boolean isFullscreenOpaque() {
		return true;
	}

	public void setViews() {
		// Does nothing until Hub.Processor exists, which is why startGame calls initEnd only after
		// setProcessor.
		if (Hub.Processor != null) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			Gm.RES_X = dm.widthPixels;
			Gm.RES_Y = dm.heightPixels;
			
			// The height fixes the scale against the 320-pixel native height. The horizontal scale
			// only drops to width/480 when the screen is narrower than 3:2. For 800x480: scaleY is
			// 1.5, rxMult is 800/720 ≈ 1.11, and gtScaleX stays 1.5. For 640x480: rxMult is about
			// 0.89, so gtScaleX becomes 640/480 ≈ 1.33.
			float scaleY = Gm.RES_Y / 320.0f;
			float rxMult = Gm.RES_X / (480.0f*scaleY);
			Gm.NATIVERES_X = 480;
			Gm.NATIVERES_Y = 320;
			Gm.renderer.gtScaleX = scaleY;
			if (rxMult < 1)
				Gm.renderer.gtScaleX = Gm.RES_X / 480.0f;
			Gm.renderer.gtScaleY = scaleY;
			Hub.ScreenX = dm.widthPixels;
			Hub.ScreenY = dm.heightPixels;
			// This is the horizontal offset that centres the 480-wide native area. For 800x480 it
			// is (int)(800/1.5 − 480)/2 = 53/2 = 26; for 640x480 it is 0.
			Gm.GB_X = (int) (Gm.RES_X / Gm.renderer.gtScaleX - Gm.NATIVERES_X) / 2;
			Gm.GB_Y = (int) (Gm.RES_Y / scaleY- Gm.NATIVERES_Y) / 2;
			// The vertical bias is always left at 0, so only the horizontal bias shifts the
			// picture.
			Gm.GB_Y = 0;
			Hub.Processor.setMinimumHeight(Hub.ScreenY);
			Hub.Processor.setMinimumWidth(Hub.ScreenX);
			setContentView(Hub.Processor, new ViewGroup.LayoutParams(Gm.RES_X,
					Gm.RES_Y));
			Hub.Processor.requestFocus();
			Hub.Log("Screen Size = " + Gm.RES_X + "x" + Gm.RES_Y + " bias = " + Gm.GB_X + "," + Gm.GB_Y);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Android needs window features requested before setContentView, which happens later
		// inside setViews.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Hub.Init runs first because the device-id lookup, the IMEI check and the later steps
		// read or set Hub fields.
		Hub.Init(this);

		Hub.Imei = Utils.getDeviceID(this);

		// When checkIMEI returns true, onCreate stops here, leaving only its dialog; no game
		// objects are created.
		if (main.checkIMEI(this))
			return;

		try {
			// The previous handler is kept so the replacement can pass the crash on to it. When
			// there is none, the replacement calls Hub.DeInit instead.
			Hub.original_handler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {
					// Errors while sending the report are swallowed so that the hand-off below
					// still runs.
					try {
						throwable.printStackTrace();
						String stacktrace = Utils.getFullStackTraceString(throwable);
						Utils.sendExceptionMessageSync("Uncaught exception:\n"
								+ stacktrace);
					} catch (Throwable e) {
					}
					if (Hub.original_handler != null)
						Hub.original_handler.uncaughtException(thread, throwable);
					else Hub.DeInit();
				}
			});
		} catch (Exception e) {

			String stacktrace = Utils.getFullStackTraceString(e);
			Utils.sendExceptionMessageSync("Handler was not installed:\n"
					+ stacktrace);
		}

		// Runs before any path can reach Hub.checkLicense in _onCreate or DlgMsgHandler.
		Hub.initLicense(); // call license initializer
		
		boolean showChooseDlg = false;
		boolean firstStart = false;
		int repVal = GameProcessor.reportReadValue();
		// Value 0 sets firstStart and falls through to 2 and 3, so there is no dialog. Value 1
		// shows the dialog. Any other value leaves both flags false and takes the direct path.
		switch (repVal) {
		case 0:
			firstStart = true;
		case 2:
		case 3:
			showChooseDlg = false;
			break;
		case 1:
			showChooseDlg = true;
			break;
		}
		
		if (showChooseDlg && !firstStart) {
			
			AlertDialog.Builder dlgbldr = new AlertDialog.Builder(this);
			dlgbldr.setIcon(R.drawable.icon_h);
			dlgbldr.setTitle("EGGGZ");
			dlgbldr.setMessage(Hub.Rs.getString(ResStrings.S_GE_CHOOSE_MODE));
			dlgbldr.setPositiveButton(Hub.Rs.getString(182),
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								_onCreate();
							}catch(Exception e) {
								String res = 
									"Main thread exception:\n" +  Utils.getFullStackTraceString(e);
								Utils.sendExceptionMessageSync(res);
								if (Hub.original_handler != null)
									Hub.original_handler.uncaughtException(Thread.currentThread(), e);
								else Utils.launchTerminateBox(res);
							}
						}
					});
			dlgbldr.setNeutralButton(Hub.Rs.getString(183),
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Writing 3 before _onCreate makes its own read of the value keep
							// ForcedAgEngine set. The positive button leaves the value as it was.
							Hub.ForcedAgEngine = true;
							GameProcessor.reportWriteValue((byte) 3);
							try {
								_onCreate();
							}catch(Exception e) {
								String res = 
									"Main thread exception:\n" +  Utils.getFullStackTraceString(e);
								Utils.sendExceptionMessageSync(res);
								if (Hub.original_handler != null)
									Hub.original_handler.uncaughtException(Thread.currentThread(), e);
								else Utils.launchTerminateBox(res);
							}
						}
					});
			// Without a button click _onCreate would never run, so the dialog cannot be dismissed
			// any other way.
			dlgbldr.setCancelable(false);
			AlertDialog ad = dlgbldr.show();
			// Gives the positive button focus so a key press can choose it.
			if (ad.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
        		ad.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(true);
        		ad.getButton(DialogInterface.BUTTON_POSITIVE).setFocusableInTouchMode(true);
        		ad.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        	}
		}
		else {
			// This progress dialog is dismissed in _onCreate when a license check follows, or by a
			// ServerResponseHandler callback.
			if (firstStart)
				Hub.Progress = ProgressDialog.show(Hub.MainContext, "",
						Hub.Rs.getString(184), false, false);
			try {
				_onCreate();	
			}catch(Exception e) {
				String res =  Utils.getFullStackTraceString(e);
				Utils.sendExceptionMessageSync("Main thread exception:\n" + res);
				if (Hub.original_handler != null)
					Hub.original_handler.uncaughtException(Thread.currentThread(), e);
				else Utils.launchTerminateBox("Main thread exception:\n" + res);
			}
		}
	}
	
	public void _onCreate() {
		if (mOnCreateEntered)
			return;
		mOnCreateEntered = true;
		
		if (Hub.Imei.equals("000000000000000000")) Hub.Imei = "666666666666666";
		
		Gm.Init();
		
		Hub.setNetwork(new OnlineRequester());
		
		Hub.setScreenSize(480, 320);
		
		GameProcessor.filterSettingsByModel();
		
		// Value 3 keeps the forced engine. Any other value is replaced by 1, so the next onCreate
		// offers the mode dialog unless the value is rewritten first.
		int lastVal = GameProcessor.reportReadValue();
		switch (lastVal) {
		case 3:
			Hub.ForcedAgEngine = true;
			break;
		default:
			GameProcessor.reportWriteValue((byte) 1);
			break;
		}
		
		Hub.Net.newsRequest(Utils.getNewsCode("news_code.dat"), (byte)0, (byte)5);
		
		// Init interface manager
		Hub.setLevMan(LevelManager.Init());

		// The game starts before the license check, so it is already running behind the progress
		// dialog.
		startGame();
		
		if (!Utils.hasLicense()) {
			// The first-start progress dialog is dismissed first so only one stays on screen.
			if (Hub.Progress != null)
				Hub.Progress.dismiss();
			Hub.checkLicense();
			Hub.Progress = ProgressDialog.show(Hub.MainContext, "",
					StringHolder.getString(22), false, false);
		}
	}

	/**
	 * Creates the game's objects and sets them going; the game thread starts the game on its
	 * first step.
	 */
	public void startGame() {
		// The order matters: data is loaded before MainGame is created, and the processor and its
		// render thread exist before initEnd makes it the content view. The network and the game
		// loop are started last.
		Hub.setCallMan(new DelayedCaller());
		Hub.setAudio(SoundManager.Init());
		Hub.setDataHolder(new DataHolder());
		Hub.Data.loadMain();
		Hub.setGame(new MainGame());
		Hub.setProcessor(new GameProcessor(this));
		Hub.Processor.startupRenderThread();
		initEnd();
		Hub.Net.start();
		Hub.Processor.go();
	}

	public void initEnd() {
		setViews();
	}

	@Override
	protected void onPause() {
		// Paused is set before the superclass call here and in onResume.
		Paused = true;
		super.onPause();
		if (Hub.Processor != null)
			Hub.Processor.onPause();
		if (Hub.Sound != null)
			Hub.Sound.pauseLoopSound();
		
		// If the stored report value still reads 1 when the activity pauses, the process is halted
		// at once, with no further lifecycle callbacks and no save.
		int repVal = GameProcessor.reportReadValue();
		if (repVal == 1)  { 
			Runtime.getRuntime().halt(0);
		}
	}

	@Override
	protected void onResume() {
		Paused = false;
		super.onResume();
		SpgSocialWrapper.onResumeMainActivity();
		// Clears FadeShown before the processor and game resume.
		Hub.FadeShown=false;
		if (Hub.Processor != null)
			Hub.Processor.onResume();
		Hub.ResumeGame();
		if (Hub.Sound != null)
			Hub.Sound.resumeLoopSound();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The game is paused before saving. The save is skipped when Hub.Data is null or
		// DontSaveData is set, and its duration is logged.
		Hub.PauseGame();
		if (Hub.Data != null && !Hub.DontSaveData) {
			long saveStart = System.currentTimeMillis();
			Hub.Data.saveAll();
			long saveTime = System.currentTimeMillis() - saveStart;
			Hub.Log("During save elapsed " + saveTime + "ms");
		}
		super.onSaveInstanceState(outState);
		// Exits after the state is saved, only when both debug flags are set.
		if (Hub.DbgKillProcess && Hub.DebugKeysAvailable)
			Hub.ExitGame();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Hub.Sound != null)
			Hub.Sound.pauseLoopSound();
		Hub.PauseGame();
	}

	@Override
	protected void onDestroy() {
		// Sound stops, then the game and network threads are killed, and only then does Hub.DeInit
		// release the shared state.
		super.onDestroy();
		if (Hub.Sound != null)
			Hub.Sound.stopLoopSound();
		if (Hub.Processor != null)
			Hub.Processor.killThread();
		Hub.killNetThread();
		Hub.DeInit();
	}
	
	// Returns true when the device gave an empty IMEI and the application must not run
	private static boolean checkIMEI(final main mainObj) {
		// Only applies when Hub.CheckImei is set. OK on the dialog finishes the activity.
		if (Hub.CheckImei && Hub.Imei.equals("000000000000000000")) { 
			AlertDialog.Builder dlgbldr = new AlertDialog.Builder(mainObj);
			dlgbldr.setIcon(R.drawable.alert_dialog_icon);
			dlgbldr.setTitle("EGGGZ");
			dlgbldr.setMessage("The device has returned empty IMEI. Try to restart your phone.");
			dlgbldr.setPositiveButton("OK",
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mainObj.finish();
						}
					});
			dlgbldr.show();
			return true;
		} 
		return false;
	}

	// server response handler
	public static class ServerResponseHandler implements LicenseCallback {

		@Override
		public void onFailure(int reason) {
			// Every callback in this class does nothing once the activity is gone or finishing.
			// Otherwise it dismisses and clears the shared progress dialog, then posts its own
			// result code to DlgMsgHandler.
			if (Hub.MainContext != null && !Hub.MainContext.isFinishing()) {
				if (Hub.Progress != null) {
					Hub.Progress.dismiss();
					Hub.Progress = null;
				}
				Hub.MainContext.DlgMsgHandler
						.sendEmptyMessage(70);
				// Both branches give the same result: setA(70) and a mode-10 box.
				if (!Utils.isNetworkAvailable(Hub.MainContext)) {
					Hub.Levels.setA(70);
					Utils.launchABox(
							StringHolder.getString(1),
							10);
				} else {
					Hub.Levels.setA(70);
					Utils.launchABox(
							StringHolder.getString(1),
							10);
				}

			}
		}

		@Override
		public void onSuccess(int state) {
			if (Hub.MainContext != null && !Hub.MainContext.isFinishing()) {
				if (Hub.Progress != null) {
					Hub.Progress.dismiss();
					Hub.Progress = null;
				}
				Hub.MainContext.DlgMsgHandler
						.sendEmptyMessage(65);
				// With no network, success is handled like a failure: setA(70) and a mode-10 box.
				// With a network it uses 65 and mode 0.
				if (!Utils.isNetworkAvailable(Hub.MainContext)) {
					Hub.Levels.setA(70);
					Utils.launchABox(
							StringHolder.getString(1),
							10);
				} else {
					Hub.Levels.setA(65);
					Utils.launchABox(
							StringHolder.getString(1), 0);
				}

			}
		}

		@Override
		public void onError(int errorCode) {
			if (Hub.MainContext != null && !Hub.MainContext.isFinishing()) {
				if (Hub.Progress != null) {
					Hub.Progress.dismiss();
					Hub.Progress = null;
				}
				Hub.MainContext.DlgMsgHandler
						.sendEmptyMessage(66);
				if (!Utils.isNetworkAvailable(Hub.MainContext)) {
					Hub.Levels.setA(70);
					Utils.launchABox(
							StringHolder.getString(1),
							10);
				} else {
					// When the server can't be reached, code 5553 gets box mode 3 and other codes
					// get mode 2. When it can be reached, no box is shown and Levels.turn(60.0f)
					// is called instead.
					if (Utils.isServerReachable() == false) {
						Hub.Levels.setA(66);
						if (errorCode == 5553) Utils.launchABox(StringHolder.getString(1),
								3, errorCode ); 
						else Utils.launchABox(
								StringHolder.getString(1),
								2, errorCode);
					} else {
						Hub.Levels.turn(60.0f);
					}
				}

			}
		}

		@Override
		public void onTimeout(int reason) {
			if (Hub.MainContext != null && !Hub.MainContext.isFinishing()) {
				if (Hub.Progress != null) {
					Hub.Progress.dismiss();
					Hub.Progress = null;
				}
				Hub.MainContext.DlgMsgHandler
						.sendEmptyMessage(69);
				if (!Utils.isNetworkAvailable(Hub.MainContext)) {
					Hub.Levels.setA(70);
					Utils.launchABox(
							StringHolder.getString(1),
							10);
				} else {
					// Like onError, but an unreachable server gives setA(69) and box mode 1, with
					// no error code passed.
					if (Utils.isServerReachable() == false) {
						Hub.Levels.setA(69);
						Utils.launchABox(
								StringHolder.getString(1),
								1);
					} else {
						Hub.Levels.turn(60.0f);
					}
				}

			}
		}

	};
}
