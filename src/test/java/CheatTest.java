import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest
{
	/**
	 * In a level's pause menu: options there hide reset all data (4193); 0-0-0-2 typed on the
	 * keypad skips the level once play resumes (results, state 22).
	 */
	@Test
	public void cheat0002SkipsTheLevel()
	{
		GameDriver.startToMainMenu();
		GameDriver.startLevel0(1);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.select(4100);
		GameDriver.waitForState(24, 2000);
		byte[] flags = (byte[]) GameDriver.get("flagsA");
		assertTrue("4193 and the line before it hidden", (flags[8] & flags[9] & 2) != 0);
		GameDriver.pressIn(24, GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(15, 2000);

		for (int key : new int[] { '0', '0', '0', '2' })
		{
			GameDriver.press(key);
		}
		assertEquals(15, GameScreen.currentState);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(22, 3000);
		assertEquals(0, GameScreen.currentLevel);
		assertEquals("used once", 0, GameScreen.cheatMatched & 4);
	}
}
