import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class OptionsTest
{
	/** Bytes 1-3 of the saved record: sound, option -2, option -3. */
	static String savedSettings() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("PopCla", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data[1] + "," + data[2] + "," + data[3];
	}

	/**
	 * Cheat 1113 in the main menu unlocks the modes; the three toggles change with left/right (FIRE
	 * on a toggle does nothing: this screen confirms only 4193) and are saved on leaving; reset all
	 * data, confirmed, restores the default save.
	 */
	@Test
	public void togglesAreSavedAndResetRestoresDefaults() throws Exception
	{
		GameDriver.startToMainMenu();
		GameDriver.sleep(600);
		for (int key : new int[] { '1', '1', '1', '3' })
		{
			GameDriver.press(key);
		}
		GameDriver.sleep(200);
		assertTrue("cheat 1113 unlocks mode 3", GameScreen.isLevelUnlocked(0, 3));
		assertTrue("and every level of mode 1", GameScreen.isLevelUnlocked(13, 1));

		GameDriver.select(4100);
		GameDriver.waitForState(24, 5000);
		GameDriver.sleep(600);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.sleep(800);
		assertFalse(GameScreen.soundEnabled);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.RIGHT);
		assertTrue(GameScreen.soundEnabled);
		assertFalse(GameScreen.editMode);
		assertFalse(GameScreen.vibrationEnabled);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(7, 2000);
		assertEquals("1,0,0", savedSettings());

		GameDriver.select(4100);
		GameDriver.waitForState(24, 5000);
		GameDriver.select(4193);
		GameDriver.waitForState(16, 2000);
		GameDriver.pressIn(16, GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(24, 5000);
		GameDriver.sleep(300);
		assertEquals("sound kept, the others back on", "1,1,1", savedSettings());
		assertTrue(GameScreen.editMode && GameScreen.vibrationEnabled);
		assertFalse(GameScreen.isLevelUnlocked(0, 3));
		assertFalse(GameScreen.isLevelUnlocked(13, 1));
	}
}
