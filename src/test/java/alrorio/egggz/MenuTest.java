/*
 * Drives the game's menu level through a Robolectric-hosted activity, feeding it taps, key events
 * and answers to its Android dialogs, then checks the level's state, the stored data and pixels of
 * the drawn frame. Each job first calls toMenu, which starts the game behind the licence check,
 * lets an optional setup write profile data before the game reads it, and waits for the main page.
 * The driving helpers push input and wait on Host.runUntil, and the reading helpers pull private
 * level fields through Host.field. tearDown stops the host after every job, so no job sees
 * another's running game.
 */
package alrorio.egggz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.Gm;
import alrorio.engine.TextAg;
import alrorio.engine.TextGL;
import alrorio.engine.Utils;

/** The menu level's jobs, driven from the menu with taps and dialog answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest
{
	// MenuLevel's buttons and sprites
	private static final int CREDITS = 0, PLAY = 2, PROFILES = 3, EXIT = 4, MAINMENU = 5, DEL1 = 6, PANEL1 = 11;
	/**
	 * Indices into the menu level's button and sprite tables; a slot's panel or delete button is
	 * the first one plus the zero-based slot, so PANEL1 + 4 = 15 is the fifth panel and DEL1 + 2 =
	 * 8 is the third slot's delete button.
	 */
	private static final int CAMPAIGN = 16, CHAMPIONSHIP = 17, TRP_MAINMENU = 18, RESTORE = 20;
	private static final int SP_TROPHY_BG_1 = 13, SP_TROPHY_1 = 19, SP_SKIL_COON = 33;
	/**
	 * Matched exactly against the dialog's message by showing, so any change to the game's wording
	 * must be copied here.
	 */
	private static final String RESTORE_QUERY = "Do you want to restore profiles from server (press YES and wait 3-10 seconds)?";

	@After
	public void tearDown()
	{
		Host.stop();
	}

	// ---- jobs ----

	@Test
	public void mainPageOpensProfilesAndComesBack()
	{
		toMenu(null);
		// Buttons animate in, so pixels are sampled only after the frame has run a little longer
		// than the page's readiness check.
		Host.run(0.3f);
		save("main");
		assertColor(156, 114, 0x2e8b57); // PLAY button, idle
		assertColor(156, 290, 0xc62828); // EXIT button, idle
		Host.tapButton("menu", PROFILES);
		// Waiting on the fifth panel as well as MAINMENU means every slot has finished appearing
		// before its colour is read.
		assertTrue(Host.runUntil(() -> Host.ready("menu", MAINMENU) && Host.ready("menu", PANEL1 + 4), 5));
		Host.run(0.5f);
		save("profiles");
		assertColor(52, 253, 0x263f57); // slot 5 panel
		assertColor(386, 90, 0x00796b); // RESTORE
		Host.tapButton("menu", MAINMENU);
		assertTrue(Host.runUntil(() -> Host.ready("menu", PLAY), 5));
		// Going back must hide the profile page's own button, not just bring PLAY back.
		assertFalse(Host.gui("menu", MAINMENU).Visible);
	}

	@Test
	public void mainPageOpensPlayPageAndComesBack()
	{
		toMenu(null);
		Host.tapButton("menu", PLAY);
		assertTrue(Host.runUntil(() -> Host.ready("menu", CAMPAIGN) && Host.ready("menu", CHAMPIONSHIP) && Host.ready("menu", TRP_MAINMENU), 3));
		Host.run(0.3f);
		save("play");
		assertColor(20, 128, 0x2e7d32); // CAMPAIGN
		assertColor(230, 290, 0x263238); // the trophy page's text panel
		Host.tapButton("menu", TRP_MAINMENU);
		assertTrue(Host.runUntil(() -> Host.ready("menu", PLAY), 4));
		assertFalse(Host.gui("menu", CAMPAIGN).Visible);
	}

	@Test
	public void creditsOpensItsWebLink()
	{
		main a = toMenu(null);
		Host.tapButton("menu", CREDITS);
		// The wait's result is not asserted; if nothing started, getNextStartedActivity returns
		// null and the next line fails instead.
		Host.runUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 3);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://games.example/index_ad.php", i.getDataString());
	}

	@Test
	public void profileNameIsAskedAndEmptyOrTakenNamesAreRefused()
	{
		toMenu(null);
		toProfiles();
		Host.tapButton("menu", PANEL1);
		// An empty name gets its own refusal dialog, which must be dismissed before the panel
		// takes another tap.
		answerText("Enter profile name", "");
		answer("You can't use profile with empty name!", DialogInterface.BUTTON_POSITIVE);
		Host.tapButton("menu", PANEL1);
		answerText("Enter profile name", "Bob_1");
		// The accepted name both fills slot 0 and makes it the current slot, as the next two
		// checks show.
		assertTrue(Host.runUntil(() -> Hub.Data.isProfileExist(0) && Host.ready("menu", DEL1), 4));
		assertEquals(0, Hub.Data.getMainData().currentSlot);
		assertEquals("Bob_1", Hub.Data.getProfileData().name);
		// The second slot is offered the name already used by slot 0, which the game refuses and
		// leaves that slot empty.
		Host.tapButton("menu", PANEL1 + 1);
		answerText("Enter profile name", "Bob_1");
		answer("Profile with name Bob_1 already exists!", DialogInterface.BUTTON_POSITIVE);
		assertFalse(Hub.Data.isProfileExist(1));
		Host.tapButton("menu", PANEL1 + 1);
		// Cancelling goes through the name dialog's negative button directly, since it has no
		// message for answer to match.
		dialogWithLabel("Enter profile name").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.runUntil(() -> Host.ready("menu", PANEL1 + 1), 2));
		Host.run(0.3f);
		save("profiles-named");
	}

	@Test
	public void selectedProfileIsPlayedOnTheMap()
	{
		// The setup fills slot 2 without making it current, so choosing it from the panel is what
		// switches currentSlot.
		toMenu(d -> Hub.Data.createProfile(2, "Ann"));
		toProfiles();
		// A visible delete button marks an occupied slot.
		assertTrue(Host.gui("menu", DEL1 + 2).Visible);
		Host.tapButton("menu", PANEL1 + 2);
		answer("Play Campaign with this profile?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> Host.level().equals("map"), 4));
		assertEquals(2, Hub.Data.getMainData().currentSlot);
		assertEquals("Ann", Hub.Data.getProfileData().name);
	}

	@Test
	public void deleteAsksAndEmptiesTheSlot()
	{
		toMenu(d -> Hub.Data.createProfile(1, "Del"));
		toProfiles();
		assertTrue(Host.gui("menu", DEL1 + 1).Visible);
		Host.tapButton("menu", DEL1 + 1);
		// Answering NO first shows that the question alone removes nothing.
		answer("Delete profile?", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Hub.Data.isProfileExist(1));
		Host.tapButton("menu", DEL1 + 1);
		answer("Delete profile?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> !Hub.Data.isProfileExist(1) && !Host.gui("menu", DEL1 + 1).Visible, 3));
	}

	@Test
	public void restoreButtonAsksAndEmptyImeiIsRefused()
	{
		toMenu(null);
		toProfiles();
		Host.tapButton("menu", RESTORE);
		answer(RESTORE_QUERY, DialogInterface.BUTTON_NEGATIVE);
		// Restore only checks the IMEI after the question is answered YES, so the placeholder
		// value is set between the two taps.
		Hub.Imei = "666666666666666"; // what main._onCreate makes of a device with no IMEI
		Host.tapButton("menu", RESTORE);
		answer("Unable to restore profiles. The device has returned empty IMEI. Try to restart your phone.", DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> Host.ready("menu", RESTORE), 2));
	}

	@Test
	public void centreKeyHeldThreeSecondsAsksToRestore()
	{
		toMenu(null);
		toProfiles();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		// Two seconds of holding must not be enough; answer then waits up to 20 s, so the question
		// is expected after the two seconds pass.
		Host.run(2.0f);
		assertFalse(showing(RESTORE_QUERY));
		answer(RESTORE_QUERY, DialogInterface.BUTTON_POSITIVE);
		// The key is released only after the dialog was answered, so releasing it does not cancel
		// the request.
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(Host.runUntil(() -> Hub.Net.getReqType() == 3, 2)); // YES sends the restore request
	}

	@Test
	public void playPageShowsTotalsTrophiesAndATappedTrophysText()
	{
		// Only the totals are set; 30000 eggs is exactly the Mega Catcher threshold, as the
		// description checked below shows.
		toMenu(current(0, "Tro", p -> {
			p.total_score = 4321;
			p.total_eggs = 30000;
			p.total_goldeggs = 77;
		}));
		Host.tapButton("menu", PLAY);
		assertTrue(Host.runUntil(() -> Host.ready("menu", CAMPAIGN), 3));
		// Texts 2, 0 and 1 of the level show score, eggs and golden eggs in that order.
		assertEquals("4321", text(2));
		assertEquals("30000", text(0));
		assertEquals("77", text(1));
		// Each of the six trophies has a background and an icon sprite at consecutive indices;
		// both must follow the same earned flag.
		for (int i = 0; i < 6; i++)
		{
			assertEquals(i == 1, sprite(SP_TROPHY_BG_1 + i)); // only Mega Catcher is earned
			assertEquals(i == 1, sprite(SP_TROPHY_1 + i));
		}
		Host.tap(268, 50); // Mega Catcher
		assertTrue(Host.runUntil(() -> "Mega Catcher".equals(menuText("mTxtTitle")), 2));
		assertEquals("Catch 30000 eggs\nin total (Current 30000)", menuText("mTxtDesc"));
		// The tapped trophy also shows its skill sprite and bonus text, read from text 3.
		assertTrue(sprite(SP_SKIL_COON));
		assertEquals("+5%", text(3));
		Host.run(0.3f);
		save("play-trophy");
		assertColor(268, 30, 0xff7043); // the Mega Catcher icon
	}

	@Test
	public void campaignWithoutAProfileOpensProfiles()
	{
		toMenu(null);
		Host.tapButton("menu", PLAY);
		assertTrue(Host.runUntil(() -> Host.ready("menu", CAMPAIGN), 3));
		Host.tapButton("menu", CAMPAIGN);
		// Without a current profile CAMPAIGN shows the profile page within the menu level instead
		// of leaving it.
		assertTrue(Host.runUntil(() -> Host.ready("menu", MAINMENU) && Host.ready("menu", PANEL1), 4));
		assertEquals("menu", Host.level());
	}

	@Test
	public void campaignPlaysTheCurrentProfileOnTheMap()
	{
		toMenu(current(3, "Cam", null));
		Host.tapButton("menu", PLAY);
		assertTrue(Host.runUntil(() -> Host.ready("menu", CAMPAIGN), 3));
		Host.tapButton("menu", CAMPAIGN);
		assertTrue(Host.runUntil(() -> Host.level().equals("map"), 4));
		assertEquals(3, Hub.Data.getMainData().currentSlot);
		// gameMode 0 is campaign, against 1 in the championship jobs.
		assertEquals(0, Hub.Data.getMainData().gameMode);
	}

	@Test
	public void championshipIsRefusedWithoutTheBigFarm()
	{
		// farm_progress 2 falls short of the value 4 that lets the championship start in the next
		// job.
		toMenu(current(0, "Small", p -> p.farm_progress = 2));
		Host.tapButton("menu", PLAY);
		assertTrue(Host.runUntil(() -> Host.ready("menu", CHAMPIONSHIP), 3));
		Host.tapButton("menu", CHAMPIONSHIP);
		// The refusal is an Informer message, not an Android dialog, so the level is checked to
		// still be the menu after it shows.
		assertTrue(Host.runUntil(() -> Informer.obj.isActive(), 2));
		Host.run(0.5f);
		assertEquals("menu", Host.level());
	}

	@Test
	public void championshipWithTheBigFarmStartsTheMissionInChampionshipMode()
	{
		toMenu(current(0, "Big", p -> p.farm_progress = 4));
		Host.tapButton("menu", PLAY);
		assertTrue(Host.runUntil(() -> Host.ready("menu", CHAMPIONSHIP), 3));
		Host.tapButton("menu", CHAMPIONSHIP);
		assertTrue(Host.runUntil(() -> Host.level().equals("cardinal"), 4));
		assertEquals(1, Hub.Data.getMainData().gameMode);
	}

	@Test
	public void championshipWithoutAReadableCurrentProfilePlaysTheOneChosen()
	{
		// The second call overwrites currentSlot, so slot 0 is current and slot 1 only exists.
		toMenu(d -> {
			current(1, "Pick", p -> p.farm_progress = 4).accept(d);
			current(0, "Big", p -> p.farm_progress = 4).accept(d);
		});
		toProfiles();
		Host.tapButton("menu", DEL1); // the current profile goes; its data stays loaded
		answer("Delete profile?", DialogInterface.BUTTON_POSITIVE);
		Host.tapButton("menu", MAINMENU);
		assertTrue(Host.runUntil(() -> Host.ready("menu", PLAY), 4));
		Host.tapButton("menu", PLAY);
		assertTrue(Host.runUntil(() -> Host.ready("menu", CHAMPIONSHIP), 3));
		Host.tapButton("menu", CHAMPIONSHIP);
		// With no readable current profile the championship button leads to the profile page,
		// where the remaining slot is chosen.
		assertTrue(Host.runUntil(() -> Host.ready("menu", PANEL1 + 1), 4));
		Host.tapButton("menu", PANEL1 + 1);
		answer("Play Campaign with this profile?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> Host.level().equals("cardinal"), 4));
		assertEquals(1, Hub.Data.getMainData().currentSlot);
		assertEquals("Pick", Hub.Data.getProfileData().name);
		assertEquals(1, Hub.Data.getMainData().gameMode);
	}

	@Test
	public void exitAsksAndYesSavesAndFinishes()
	{
		main a = toMenu(null);
		Host.tapButton("menu", EXIT);
		answer("Exit game?", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Host.runUntil(() -> Host.ready("menu", EXIT), 2));
		assertFalse(a.isFinishing());
		Host.tapButton("menu", EXIT);
		answer("Exit game?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(a::isFinishing, 3));
		// savedMain reads main.dat back from storage, so this checks the flag was written, not
		// just set in memory.
		assertTrue(savedMain().userExit);
	}

	@Test
	public void optionsMenuTurnsSoundOffAndOnAndSavesAndExits()
	{
		main a = toMenu(null);
		// The menu items are passed straight to the activity's handler, with the ids the trailing
		// comments name.
		a.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST)); // Sound Off
		assertTrue(Hub.Sound.isMuted());
		assertFalse(savedMain().AudioOn);
		a.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1)); // Sound On
		assertFalse(Hub.Sound.isMuted());
		assertTrue(savedMain().AudioOn);
		a.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2)); // Save&Exit
		assertTrue(a.isFinishing());
		// Save&Exit finishes like Exit but leaves userExit false.
		assertFalse(savedMain().userExit);
	}

	@Test
	public void backAsksToQuitTheApplication()
	{
		main a = toMenu(null);
		// Back is a key-down then key-up pair; the quit question is asked only after both.
		back();
		answer("Quit application?", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		back();
		answer("Quit application?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertTrue(savedMain().userExit);
	}

	@Test
	public void dayOldNewsShowsItsPanelAndItsButtonOpensTheLink()
	{
		main a = toMenu(d -> writeNews("Fresh eggs!", "http://news.example/egg"));
		// The news file written by the setup is picked up while the game starts, so the panel is
		// already active on the main page.
		assertTrue(newsActive());
		NewsHolder news = (NewsHolder) Host.field(Hub.Levels, "mNews");
		assertTrue(Host.runUntil(() -> (float) Host.field(news, "mCnt") <= 0, 4)); // input after 3 s
		save("news");
		Host.tap(350, 280); // the link button, 243,68 into the panel
		Host.runUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 3);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://news.example/egg", i.getDataString());
		assertFalse(newsActive());
		// Following the link also closes the panel and removes news.dat.
		assertFalse(new File(a.getFilesDir(), "news.dat").exists());
	}

	// ---- driving ----

	/** Starts the game behind the licence check, sets up its data, and waits for the main page. */
	private static main toMenu(Consumer<DataHolder> setup)
	{
		// Host.startBehindLicence returns the started activity, which jobs use to inspect intents
		// and finishing.
		main a = Host.startBehindLicence();
		if (setup != null)
			setup.accept(Hub.Data); // before realStart reads the data, 1.5 s into the loading screen
		// answer waits up to 20 s for this notice, so the setup above runs before the loading
		// screen goes on to read the data.
		answer(Hub.Rs.getString(180), DialogInterface.BUTTON_POSITIVE); // the canvas engine's first-run notice
		// The main page counts as reached only when no dialog is still shown and PLAY accepts
		// input; loading gets up to 40 s.
		assertTrue(Host.runUntil(() -> Host.level().equals("menu") && !Hub.DialogShown && Host.ready("menu", PLAY), 40));
		return a;
	}

	/** A profile in the slot, made the current one, with its totals. */
	private static Consumer<DataHolder> current(int slot, String name, Consumer<DataHolder.SaveDataProfile> totals)
	{
		// Returns a setup for toMenu; saveMain is needed because only stored data survives into
		// realStart.
		return d -> {
			d.createProfile(slot, name);
			d.getMainData().currentSlot = slot;
			d.saveMain();
			if (totals != null)
			{
				// The profile is loaded before its totals are changed and saved back to its slot,
				// so createProfile's fresh record is not written over a loaded one.
				d.loadProfile(slot, false);
				totals.accept(d.getProfileData());
				d.saveProfile(slot);
			}
		};
	}

	private static void toProfiles()
	{
		Host.tapButton("menu", PROFILES);
		assertTrue(Host.runUntil(() -> Host.ready("menu", MAINMENU) && Host.ready("menu", PANEL1 + 4), 5));
	}

	private static void key(int action, int code)
	{
		// The event goes straight to Hub.Processor, skipping the activity's key dispatch.
		KeyEvent e = new KeyEvent(action, code);
		if (action == KeyEvent.ACTION_DOWN)
			Hub.Processor.onKeyDown(code, e);
		else
			Hub.Processor.onKeyUp(code, e);
	}

	private static void back()
	{
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
	}

	private static boolean showing(String message)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// False when there is no dialog yet, it is hidden, or it carries no message, such as the
		// name dialog.
		return d != null && d.isShowing() && shadowOf(d).getMessage() != null && message.equals(shadowOf(d).getMessage().toString());
	}

	/** Waits for the dialog showing this message and presses one of its buttons. */
	private static void answer(String message, int button)
	{
		// The message doubles as the failure text, so a missing dialog names what was awaited.
		assertTrue(message, Host.runUntil(() -> showing(message), 20));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The short run lets the game react to the button before the next step.
		Host.run(0.2f);
	}

	private static AlertDialog dialogWithLabel(String label)
	{
		assertTrue(label, Host.runUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The name dialog has no message, so it is found by the text of its label view.
			return d != null && d.isShowing() && d.findViewById(R.id.profilename_view) != null
					&& label.equals(((TextView) d.findViewById(R.id.profilename_view)).getText().toString());
		}, 5));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types a name into the name dialog and presses OK. */
	private static void answerText(String label, String name)
	{
		AlertDialog d = dialogWithLabel(label);
		((EditText) d.findViewById(R.id.profilename_edit)).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(0.2f);
	}

	private static DataHolder.SaveData savedMain()
	{
		// Read from the file each time, so every call reflects the latest save.
		return (DataHolder.SaveData) Hub.Data.loadObjectSimply("main.dat", false);
	}

	/** news.dat as the news channel stores it (payload + CRC32), a day and an hour old. */
	private static void writeNews(String text, String link)
	{
		// Two bytes a char for text and link, plus 64 spare for the header, lengths, picture field
		// and CRC.
		byte[] b = new byte[64 + 2 * (text.length() + link.length())];
		// The first five bytes stay zero.
		int m = 5; // u8 + news code
		b[m++] = 0; // type 0: with a link button
		// Each Utils writer returns how many bytes it wrote, so m ends at the payload's length.
		m += Utils.int16IntoByteArr(text.length(), b, m);
		for (char c : text.toCharArray())
			m += Utils.charIntoByteArr(c, b, m);
		m += Utils.int16IntoByteArr(link.length(), b, m);
		for (char c : link.toCharArray())
			m += Utils.charIntoByteArr(c, b, m);
		m += Utils.int16IntoByteArr(0, b, m); // no second link
		// The picture field is left as four zero bytes.
		m += 4; // no picture
		// The CRC covers bytes 0 to m - 1 and is appended high byte first.
		int crc = Utils.crc32(b, 0, m);
		b[m++] = (byte) (crc >> 24);
		b[m++] = (byte) (crc >> 16);
		b[m++] = (byte) (crc >> 8);
		b[m++] = (byte) crc;
		Utils.writeData("news.dat", b, m);
		// 25 × 3600 × 1000 = 90,000,000 ms back from now; the L keeps the product a long.
		new File(Hub.MainContext.getFilesDir(), "news.dat").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
	}

	// ---- reading the level ----

	private static BaseGameLevel menu()
	{
		return Hub.Levels.get("menu");
	}

	private static boolean sprite(int n)
	{
		// The level's Sprites array maps its own sprite numbers to indices in the shared Gm.sprite
		// tables.
		return Gm.sprite.visible[((int[]) Host.field(menu(), "Sprites"))[n]];
	}

	/** What a level text shows, read back from its glyphs (the font's codetable starts at ' '). */
	private static String text(int n)
	{
		// Glyph frame indices count from ' ', so frame 16 gives '0' (32 + 16 = 48).
		TextGL t = ((TextGL[]) Host.field(menu(), "Texts"))[n];
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < t.getCount(); i++)
			s.append((char) (' ' + t.frameIndex[i]));
		// Returns null for a hidden text, so an equality check against a string fails.
		return t.isVisible ? s.toString() : null;
	}

	private static String menuText(String name)
	{
		return ((TextAg) Host.field(menu(), name)).getText();
	}

	private static boolean newsActive()
	{
		return ((NewsHolder) Host.field(Hub.Levels, "mNews")).isActive();
	}

	// ---- the drawn frame ----

	private static void assertColor(int x, int y, int rgb)
	{
		// Compares blue, green and red in turn by shifting 0, 8 and 16 bits; each must differ by
		// under 24, so a red of 60 passes for 0x2e (46).
		int p = Host.screen().getPixel(x, y);
		for (int s = 0; s < 24; s += 8)
			assertTrue(String.format("pixel %d,%d is %06x, not %06x", x, y, p & 0xffffff, rgb),
					Math.abs(((p >> s) & 0xff) - ((rgb >> s) & 0xff)) < 24);
	}

	/** With -Dmenu.frames=PREFIX the frame goes to PREFIX + name + ".png", to be looked at. */
	private static void save(String name)
	{
		// Without the property frames are not written, so jobs run without touching the file
		// system.
		String prefix = System.getProperty("menu.frames");
		if (prefix == null)
			return;
		try (FileOutputStream o = new FileOutputStream(prefix + name + ".png"))
		{
			Host.screen().compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
