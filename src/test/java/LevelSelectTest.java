import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Select level (4099) lists the unlocked levels of a mode and enters the one chosen. */
public class LevelSelectTest
{
	/**
	 * With every level of modes 1-2 and level 0 of modes 3-4 unlocked (main-menu code 1-1-1-3), the mode menu leaves
	 * out mode 4; mode 3 offers only its highest unlocked level; mode 1 lists levels 0-13 with the cursor on the highest,
	 * level 14 hidden; two steps left enter level 11.
	 */
	@Test
	public void listsTheUnlockedLevelsAndEntersTheChosenOne()
	{
		GameDriver.startToMainMenu();
		for (int key : new int[] { '1', '1', '1', '3' })
		{
			GameDriver.press(key);
		}
		assertTrue(GameScreen.isLevelUnlocked(0, 4));

		GameDriver.select(4099);
		GameDriver.waitForState(21, 5000);
		assertEquals("mode 4 not listed", 6, ((byte[]) GameDriver.get("flagsA"))[3] & 6);

		// Mode 3 with levels 0-2 unlocked (as level results would) offers level 2 only; the right soft key goes back.
		GameScreen.unlockLevel(1, 3);
		GameScreen.unlockLevel(2, 3);
		GameDriver.select(4112);
		GameDriver.waitForState(18, 5000);
		byte[] flags = (byte[]) GameDriver.get("flagsA");
		assertEquals(2, GameDriver.get("commandPos"));
		assertEquals("level 2 offered", 0, flags[2] & 7);
		assertEquals("level 0 greyed", 1, flags[0] & 7);
		assertEquals("level 1 greyed", 1, flags[1] & 7);
		GameDriver.pressIn(18, GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(21, 5000);

		GameDriver.select(4110);
		GameDriver.waitForState(18, 5000);
		flags = (byte[]) GameDriver.get("flagsA");
		for (int level = 0; level <= 13; level++)
		{
			assertEquals("level " + level + " listed", 0, flags[level] & 7);
		}
		assertEquals("level 14 hidden", 6, flags[14] & 6);
		assertEquals("the highest level first", 13, GameDriver.get("commandPos"));

		GameDriver.sleep(600);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.playing(11);
		assertEquals(1, GameScreen.gameMode2);
	}
}
