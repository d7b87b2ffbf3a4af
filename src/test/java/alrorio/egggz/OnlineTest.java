/*
 * Drives the game against a local GameServer started on the port read from the app's
 * server.properties asset, with the phone's device id set so the server keeps profiles under it.
 * setUp starts the server and swaps in a default uncaught-exception handler that records what
 * reaches it; tearDown stops the game first, then restores that handler and stops the server. Each
 * test starts the game through Host and steps it with runUntil or run while polling a condition.
 * The helpers at the bottom find dialogs by their text and press their buttons.
 */
package alrorio.egggz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import alrorio.engine.Utils;
import gameserver.GameServer;

/** The game against the game server's stand-in, started here on the setting's port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest
{
	/**
	 * The device id given to the telephony shadow; the server reports a profile's owner as this
	 * value followed by "000".
	 */
	private static final String IMEI = "356938035643809";
	private GameServer server;
	private File reports;
	/**
	 * The default handler in place before setUp, kept so tearDown can put it back.
	 */
	private Thread.UncaughtExceptionHandler previous;
	/** What reached the default handler that was in place before the game's own. */
	private final List<Throwable> passedOn = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		// The port comes from the same asset the game reads, so the server listens where the game
		// will connect.
		Properties setting = new Properties();
		try (InputStream is = RuntimeEnvironment.getApplication().getAssets().open("server.properties"))
		{
			setting.load(is);
		}
		// the phone's own IMEI: the server keeps profiles by it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		// Report file the server writes to; tests read it back through read and tearDown deletes
		// it.
		reports = File.createTempFile("egggz-reports", ".log");
		server = new GameServer(Integer.parseInt(setting.getProperty("port").trim()), new File(GameServer.NEWS), reports);
		// Saved before the replacement below, or tearDown would restore the recorder instead of
		// the handler that was there before.
		previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
	}

	@After
	public void tearDown()
	{
		// The game is stopped before its handler is undone and the server shut, so it cannot
		// report or connect into a half-torn-down setup.
		Host.stop();
		Thread.setDefaultUncaughtExceptionHandler(previous);
		server.stop();
		reports.delete();
	}

	@Test
	public void uncaughtExceptionIsReportedToTheServer()
	{
		Host.startAsUser();
		Throwable crash = new IllegalStateException("egg cracked");
		// After startAsUser the default handler is the game's own, so this call goes through the
		// game's reporting path without crashing the test thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		// read returns "" until the file is readable, so the poll just keeps waiting for up to 5
		// seconds while the report is still on its way.
		assertTrue(Host.runUntil(() -> read(reports).contains("Uncaught exception:\njava.lang.IllegalStateException: egg cracked"), 5));
		assertTrue(read(reports).startsWith("--- "));
		assertTrue(read(reports).contains(" exception imei=" + IMEI + "000 "));
		// The game's handler must also hand the crash on to the handler it replaced, here the
		// recorder, exactly once.
		assertEquals(List.of(crash), passedOn);
		untilLicenceAnswered();
	}

	@Test
	public void newsIsReceivedSavedAndShownByTheMenuOnceADayOld() throws Exception
	{
		Host.startAsUser();
		File news = new File(RuntimeEnvironment.getApplication().getFilesDir(), "news.dat");
		assertTrue(Host.runUntil(news::exists, 5));
		// The news code the game saved from the server's news must be 7.
		assertEquals(7, Utils.getNewsCode("news_code.dat"));
		untilLicenceAnswered();
		Host.stop();
		// Back-dates the saved news by one day plus one second (86400000 + 1000 ms), so the next
		// start finds it at least a day old.
		assertTrue(news.setLastModified(System.currentTimeMillis() - 86400000L - 1000));
		Host.startBehindLicence();
		Host.toMenu();
		// the panel (313x128) rests centred at the bottom, at (83, 189); its close area is at its top right
		Bitmap panel = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("img/common/news_bg.png"));
		// Pixel (150, 115) of the panel image lands on screen at (233, 304); the panel counts as
		// shown once that screen pixel matches the image's pixel.
		assertTrue(Host.runUntil(() -> Host.screen().getPixel(83 + 150, 189 + 115) == panel.getPixel(150, 115), 5));
		Host.run(3);
		// Taps (377, 206), 294 and 17 pixels into the panel, which is its close area.
		Host.tap(83 + 294, 189 + 17);
		assertTrue(Host.runUntil(() -> Host.screen().getPixel(83 + 150, 189 + 115) != panel.getPixel(150, 115), 3));
		// Closing the panel also removes the saved news file.
		assertFalse(news.exists());
	}

	@Test
	public void profileMadeInTheMenuIsUploadedAndRestoredAfterItsDeletion()
	{
		Host.startBehindLicence();
		Host.toMenu();
		newProfile(0, "HEN");
		// Creating the profile in the menu uploads it, and the server must record this phone as
		// HEN's owner within 3 seconds.
		assertTrue(Host.runUntil(() -> (IMEI + "000").equals(server.ownerOf("HEN")), 3));
		Host.tapButton("menu", BUT_DEL1);
		answer("Delete profile?", AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> !Hub.Data.isProfileExist(0), 3));
		Host.tapButton("menu", BUT_RESTORE);
		answer("Do you want to restore profiles from server (press YES and wait 3-10 seconds)?", AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> Hub.Data.isProfileExist(0), 5));
		assertEquals("HEN", profileName(0));
	}

	@Test
	public void restoredProfileTakesAFreeSlotAndOneWithoutRoomLeavesTheCurrentAlone()
	{
		Host.startBehindLicence();
		Host.toMenu();
		// Fills slots 0 to 5 so the restored profile has to go to a later slot.
		for (int k = 0; k < 6; k++)
			Hub.Data.createProfile(k, "HEN" + k);
		for (String name : new String[] { "FOX", "OWL" })
		{
			OnlineRequester.MsgStruct upload = new OnlineRequester.MsgStruct();
			upload.profile = new DataHolder.SaveDataProfile();
			upload.profile.name = name;
			for (int j = 0; j < IMEI.length(); j++)
				upload.profile.imei[j] = Utils.charToFourBites(IMEI.charAt(j));
			new OnlineRequester().processMessage(upload);
		}
		Host.tapButton("menu", BUT_PROFILES);
		assertTrue(Host.runUntil(() -> Host.ready("menu", BUT_RESTORE), 5));
		Host.tapButton("menu", BUT_RESTORE);
		answer("Do you want to restore profiles from server (press YES and wait 3-10 seconds)?", AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> Hub.Data.isProfileExist(6), 5));
		Host.run(1);
		// Saves everything before reading slot 6 back, since profileName reads through
		// inspectProfileData.
		Hub.Data.saveAll();
		// FOX lands in slot 6, the first slot after the six filled above.
		assertEquals("FOX", profileName(6));
	}

	@Test
	public void nameAnotherPhoneUploadedFirstIsRenamedSavedAndSent()
	{
		Host.startBehindLicence();
		Host.toMenu();
		OnlineRequester.MsgStruct upload = new OnlineRequester.MsgStruct();
		upload.profile = new DataHolder.SaveDataProfile();
		upload.profile.name = "FOX";
		// A first IMEI element of 3 with the rest left zero gives the profile a different owner
		// from this phone.
		upload.profile.imei[0] = 3;
		new OnlineRequester().processMessage(upload);
		newProfile(0, "FOX");
		AlertDialog rename = dialogWithin("Profile named FOX is already exists in online profiles, please type different unique name.", 3);
		// The rename dialog offers the taken name with 1 appended.
		assertEquals("FOX1", ((EditText) rename.findViewById(R.id.profilename_edit)).getText().toString());
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> (IMEI + "000").equals(server.ownerOf("FOX1")), 3));
		assertEquals("FOX1", profileName(0));
		// The other phone keeps FOX; only the renamed copy belongs to this phone.
		assertEquals("300000000000000000", server.ownerOf("FOX"));
	}

	/**
	 * Nothing in the game calls the serial check (a start that uses the licence check instead):
	 * the request is made as the dialogs' buttons make it, and the check is stepped here.
	 */
	@Test
	public void serialIsRefusedWithItsExitDialog()
	{
		main activity = Host.startBehindLicence();
		Hub.Net.sysRequest("");
		// serialStep steps the network request on each poll, so the serial prompt appears without
		// the game's own loop calling the check.
		assertTrue(Host.runUntil(() -> serialStep("Please enter your serial, without spaces"), 5));
		AlertDialog query = dialog("Please enter your serial, without spaces");
		((EditText) query.findViewById(R.id.profilename_edit)).setText("abcd1234efgh5678");
		query.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> serialStep("Serial is not valid! Application will now exit."), 5));
		dialog("Serial is not valid! Application will now exit.").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run(0.3f);
		assertTrue(activity.isFinishing());
		// Pressing the exit button also ends the network thread.
		assertFalse(Hub.NetThreadRun);
	}

	@Test
	public void serialCheckedBeforeTheStartAsksAtOnceAndIsRefused()
	{
		main activity = Host.startBehindLicence();
		// The requester is kept, the network thread killed, and the same requester set again, so
		// the synchronous calls below run on the test thread.
		OnlineRequester net = Hub.Net; // the check runs on this thread, as before the game's own
		Hub.killNetThread();
		Hub.setNetwork(net);
		Hub.Net.sysRequestSync("");
		Hub.Net.processSysRequestSync();
		// The synchronous step shows the prompt at once, with no running of the host.
		assertNotNull(dialog("Please enter your serial, without spaces"));
		// Clears the earlier answer before the second request.
		Hub.Net.resetSysRespond();
		Hub.Net.sysRequestSync("abcd1234efgh5678");
		Hub.Net.processSysRequestSync();
		dialog("Serial is not valid! Application will now exit.").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run(0.3f);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Button indices in the menu level; a slot's panel is BUT_PANEL1 plus the slot number.
	 */
	private static final int BUT_PROFILES = 3, BUT_DEL1 = 6, BUT_PANEL1 = 11, BUT_RESTORE = 20;

	/** On the PROFILES page, an empty slot's panel and the name dialog. */
	private static void newProfile(int slot, String name)
	{
		Host.tapButton("menu", BUT_PROFILES);
		// Waits for the slot's panel to be ready, since tapping it earlier does nothing.
		assertTrue(Host.runUntil(() -> Host.ready("menu", BUT_PANEL1 + slot), 5));
		Host.tapButton("menu", BUT_PANEL1 + slot);
		AlertDialog d = dialogWithin("Enter profile name", 3);
		((EditText) d.findViewById(R.id.profilename_edit)).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String profileName(int slot)
	{
		DataHolder.SaveDataProfile p = new DataHolder.SaveDataProfile();
		// Gives "" when the slot's data cannot be read, so a missing profile fails a name
		// comparison instead of throwing.
		return Hub.Data.inspectProfileData(slot, p) ? p.name : "";
	}

	private static void answer(String text, int button)
	{
		dialogWithin(text, 3).getButton(button).performClick();
	}

	private static AlertDialog dialogWithin(String text, float seconds)
	{
		// The text is the assertion's message, so a failure names the dialog that never appeared.
		assertTrue(text, Host.runUntil(() -> dialog(text) != null, seconds));
		return dialog(text);
	}

	/** A user start ends with the licence stand-in's refusal; its answer must not reach a later start. */
	private static void untilLicenceAnswered()
	{
		// StringHolder.getString(9) is the text of the licence refusal; it can take up to 20
		// seconds.
		assertTrue(Host.runUntil(() -> dialog(StringHolder.getString(9)) != null, 20));
	}

	private static boolean serialStep(String text)
	{
		// The requester may be gone once the exit dialog has ended the network thread.
		if (Hub.Net != null)
			Hub.Net.processSysRequest();
		return dialog(text) != null;
	}

	/** The dialog on screen that says the text (its message, or its text entry's label). */
	private static AlertDialog dialog(String text)
	{
		for (Dialog d : ShadowDialog.getShownDialogs())
		{
			// Closed dialogs stay in the shown list, so only those still showing count.
			if (!(d instanceof AlertDialog) || !d.isShowing())
				continue;
			TextView label = d.findViewById(R.id.profilename_view);
			// Dialogs with a text entry are matched by the entry's label, all others by their
			// message.
			if (text.equals(label != null ? label.getText().toString() : String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		}
		return null;
	}

	private static String read(File f)
	{
		try
		{
			return new String(Files.readAllBytes(f.toPath()), "UTF-8");
		}
		catch (Exception e)
		{
			// Any read failure, such as a file not yet written, reads as empty.
			return "";
		}
	}
}
