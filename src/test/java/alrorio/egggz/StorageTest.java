/*
 * Exercises the game's storage code directly, without running the game loop: profile save files
 * and their checksum, type checks on files read back, the start report value, and the sprite,
 * button and text counts of level XML files. setUp resets statics and gives Hub an activity that
 * is built but not created, a fixed IMEI and a fresh LevelManager, which the save code draws on.
 */
package alrorio.egggz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;
import alrorio.engine.GameThread;
import alrorio.engine.Gm;
import alrorio.engine.LevelManager;

/** The save files, the start report and the level files, through the code that uses them. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
	private main activity;

	@Before
	public void setUp()
	{
		Host.resetStatics();
		// The activity is only built, not created, so the game does not start; it serves as the
		// context for file access.
		activity = Robolectric.buildActivity(main.class).get();
		Hub.Init(activity);
		Hub.Imei = "356938035643809";
		Hub.setLevMan(LevelManager.Init());
	}

	@Test
	public void profileKeepsItsFieldsAndATamperedFileIsCaughtByItsChecksum() throws Exception
	{
		DataHolder d = new DataHolder();
		d.loadMain();
		d.createProfile(2, "ANNA");
		d.loadProfile(2, false);
		d.getProfileData().gold_eggs = 150;
		d.getProfileData().total_score = 4000;
		d.getProfileData().level = 5;
		d.getMainData().userExit = true;
		d.saveProfile(2);

		DataHolder loaded = new DataHolder();
		loaded.loadProfile(2, false);
		assertEquals("ANNA", loaded.getProfileData().name);
		assertEquals(150, loaded.getProfileData().gold_eggs);
		assertEquals(4000, loaded.getProfileData().total_score);
		assertEquals(5, loaded.getProfileData().level);
		// The profile stores Hub.Imei digit by digit: its second digit '5' is kept as 5.
		assertEquals(5, loaded.getProfileData().imei[1]);

		File f = new File(activity.getFilesDir(), "2.dat");
		byte[] b = Files.readAllBytes(f.toPath());
		// Finds the 4-byte run 0, 0, 0, 150, the big-endian gold_eggs value, and sets its third
		// byte to 3, so it now reads 3 * 256 + 150 = 918 without the checksum being updated.
		for (int i = 0; i + 3 < b.length; i++)
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && (b[i + 3] & 0xFF) == 150)
				b[i + 2] = 3;
		Files.write(f.toPath(), b);
		Object tampered = new DataHolder().loadObjectSimply("2.dat", false);
		// The tampered file still loads and keeps its name, but the checksum mismatch zeroes both
		// gold_eggs and total_score.
		assertEquals("ANNA", ((DataHolder.SaveDataProfile) tampered).name);
		assertEquals(0, ((DataHolder.SaveDataProfile) tampered).gold_eggs);
		assertEquals(0, ((DataHolder.SaveDataProfile) tampered).total_score);
	}

	@Test
	public void saveFilesGiveOnlyTheTypesTheGameSaves() throws Exception
	{
		// With storage mounted, loading with true reads the copy under SmartpixGames/saves/Egggz
		// on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataHolder d = new DataHolder();
		d.saveMain();
		assertTrue(d.loadObjectSimply("main.dat", true) instanceof DataHolder.SaveData);
		File sd = new File(Environment.getExternalStorageDirectory(), "SmartpixGames/saves/Egggz/main.dat");
		try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(sd)))
		{
			os.writeObject(new ArrayList<>(List.of("main")));
		}
		// A file holding an object of another type gives null rather than a wrong object.
		assertNull(d.loadObjectSimply("main.dat", true));
	}

	@Test
	public void startReportIsReadBackAndAMissingOneReadsAsZero()
	{
		// No report written yet reads as 0.
		assertEquals(0, GameProcessor.reportReadValue());
		GameProcessor.reportWriteValue(GameProcessor.REPVAL_SUCCESS);
		assertEquals(GameProcessor.REPVAL_SUCCESS, GameProcessor.reportReadValue());
	}

	@Test
	public void levelFilesLoadTheirSpritesButtonsAndTexts() throws Exception
	{
		Gm.Init();
		Gm.DRAW_ENGINE = Gm.DRAWENGINE_AG;
		String[] names = { "loading", "menu", "map", "cardinal", "informer" };
		// Expected sprite, button and text counts for each level, in the same order as names.
		int[][] counts = { { 2, 0, 0 }, { 37, 21, 4 }, { 63, 2, 6 }, { 53, 0, 3 }, { 22, 0, 0 } };
		for (int n = 0; n < names.length; n++)
		{
			Counted level = new Counted();
			level.load("xml/levels/" + names[n] + ".xml");
			assertEquals(names[n], counts[n][0] + "/" + counts[n][1] + "/" + counts[n][2], level.counts());
		}
	}

	/**
	 * A bare level whose hooks do nothing, so load only parses the XML and counts what it finds.
	 */
	private static class Counted extends BaseGameLevel
	{
		String counts()
		{
			return Sprites.length + "/" + Gui.length + "/" + Texts.length;
		}

		public void afterContLoad()
		{
		}

		public boolean handle(GameThread.ControlMessage msg)
		{
			return false;
		}

		public void process(float timeQuant)
		{
		}

		public void draw()
		{
		}
	}
}
