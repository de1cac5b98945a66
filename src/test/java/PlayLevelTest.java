import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level played from the program's start as a new user would. */
public class PlayLevelTest
{
	/**
	 * New game in mode 1, the cut-scene skipped, level 0: the hero runs while RIGHT is held; near the
	 * exit (the hero is placed there as script opcode 87 places him, past the sword fighter) walking
	 * into the exit's trigger runs its script, whose opcode 76 ends the level in the results (22).
	 */
	@Test
	public void heroRunsAndTheExitEndsTheLevel()
	{
		GameDriver.startToMainMenu();
		GameDriver.startLevel0(1);
		int x = GameScreen.hero.x;
		GameDriver.hold(GameDriver.RIGHT, 1000);
		assertTrue("ran right from " + x + " to " + GameScreen.hero.x, GameScreen.hero.x > x + 48);
		assertEquals("on the floor", 288, GameScreen.hero.y);

		Fighter.placePlayer(880, 288);
		GameScreen.instance.keyPressed(GameDriver.RIGHT);
		GameDriver.waitForState(22, 5000);
		GameScreen.instance.keyReleased(GameDriver.RIGHT);
		assertEquals(0, GameScreen.currentLevel);
	}
}
