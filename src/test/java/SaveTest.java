import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The save, RecordStore "PopCla" with one 856-byte record, kept in files (MicroEmulator's file RMS under
 * user.home/.microemulator) so that it outlives a restart, which runs the program again in a JVM of its own. The tests
 * run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
	private static String home;

	/** Starts the program with its RecordStores in files under the directory dir. */
	private static void startSavingIn(String dir)
	{
		System.setProperty("user.home", dir);
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "file", "--appclassloader", "system", "GloftPOPC" });
	}

	private static void toMainMenu()
	{
		GameDriver.pressIn(16, GameDriver.FIRE);
		GameDriver.waitForState(5, 5000);
		GameDriver.pressIn(16, GameDriver.FIRE);
		GameDriver.pressIn(3, GameDriver.FIRE);
		GameDriver.waitForState(7, 10000);
	}

	private static byte[] storedRecord() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("PopCla", false);
		try
		{
			assertEquals("one record", 1, store.getNumRecords());
			return store.getRecord(1);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	/** A save of another size (10 bytes) is there before the intro reads it. */
	@BeforeClass
	public static void startOverAWrongSizedSave() throws Exception
	{
		home = Files.createTempDirectory("popc-save").toString();
		startSavingIn(home);
		RecordStore store = RecordStore.openRecordStore("PopCla", true);
		store.addRecord(new byte[10], 0, 10);
		store.closeRecordStore();
		toMainMenu();
	}

	@AfterClass
	public static void removeSaveFiles() throws Exception
	{
		Files.walk(new File(home).toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	private static byte[] defaults()
	{
		byte[] expected = new byte[856];
		expected[2] = expected[3] = 1;
		for (int slot = 1; slot <= 4; slot++)
		{
			expected[10 + (slot - 1) * 211 + 15] = -1;
		}
		expected[10] = 1;
		expected[854] = 1;
		return expected;
	}

	/** The intro replaced it with the defaults; with no saved level Continue is hidden. */
	@Test
	public void a_wrongSizedSaveIsRebuiltWithDefaults() throws Exception
	{
		assertArrayEquals(defaults(), storedRecord());
		assertTrue("Continue hidden", (((byte[]) GameDriver.get("flagsA"))[0] & 2) != 0);
	}

	/**
	 * Code 1-1-1-3 unlocks every level of slot 1 and saves (saved level 14). After a restart the main menu shows
	 * Continue with 92 % and Continue enters level 13 (see main).
	 */
	@Test
	public void b_saveSurvivesARestartAndContinueEntersTheSavedLevel() throws Exception
	{
		for (int key : new int[] { '1', '1', '1', '3' })
		{
			GameDriver.press(key);
		}
		assertEquals(14, storedRecord()[10 + 15]);

		Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "SaveTest", home).redirectErrorStream(true).start();
		InputStream in = restart.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
		{
			out.write(buffer, 0, n);
		}
		String log = out.toString();
		assertEquals(log.substring(Math.max(0, log.length() - 3000)), 0, restart.waitFor());
	}

	/** In slot 1 with a save, New game asks to overwrite it (8200): No keeps the save, Yes clears the slot, saves and loads level 0. */
	@Test
	public void c_newGameOverASaveAsksFirst() throws Exception
	{
		GameDriver.select(4097);
		GameDriver.waitForState(21, 5000);
		GameDriver.select(4110);
		GameDriver.waitForState(16, 5000);
		assertEquals(8200, GameDriver.get("cacheSlot"));
		GameDriver.pressIn(16, GameDriver.FIRE);
		GameDriver.waitForState(21, 5000);
		assertEquals("No keeps the save", 14, storedRecord()[10 + 15]);

		GameDriver.pressIn(21, GameDriver.FIRE);
		GameDriver.waitForState(16, 5000);
		GameDriver.sleep(1000);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(9, 5000);
		byte[] record = storedRecord();
		assertEquals("no saved level", -1, record[10 + 15]);
		assertEquals("level 0 open", 1, record[10]);
		assertEquals("level 1 locked", 0, record[11]);
	}

	/** With no save and no room for one (the store full), reading the save ends with the defaults in use, none stored. */
	@Test
	public void d_aFullStoreLeavesTheDefaultsInUse() throws Exception
	{
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager()
		{
			public int getSizeAvailable(RecordStoreImpl store)
			{
				return 0;
			}
		});
		GameScreen.loadRecord();
		assertArrayEquals(defaults(), GameScreen.saveData);
		assertEquals(0, RecordStore.openRecordStore("PopCla", false).getNumRecords());
	}

	/** The restart: the program run again on the same save files; exits 0 when Continue shows 92 % and enters level 13. */
	public static void main(String[] args)
	{
		try
		{
			startSavingIn(args[0]);
			toMainMenu();
			assertFalse("Continue shown", (((byte[]) GameDriver.get("flagsA"))[0] & 2) != 0);
			assertEquals(92, GameScreen.getCompletionPercent(GameScreen.getCurrentSlot()));
			GameDriver.select(4098);
			GameDriver.playing(13);
			System.exit(0);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}
}
