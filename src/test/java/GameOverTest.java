import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In mode 4 (opened with the main menu's cheat 3-3-3-1): no Restart, time up and the game-over menu. The tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest
{
	@BeforeClass
	public static void playLevel0InMode4()
	{
		GameDriver.startToMainMenu();
		GameDriver.sleep(1000);
		for (char key : "3331".toCharArray())
		{
			GameDriver.press(key);
		}
		GameDriver.startLevel0(4);
		assertEquals(4, GameScreen.gameMode2);
	}

	/** The pause menu hides Restart (8194) in mode 4: down from Resume goes to Options. */
	@Test
	public void a_restartIsHidden()
	{
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.pressIn(15, GameDriver.DOWN);
		assertEquals(4100, ((short[]) GameDriver.get("cellTypes"))[(Integer) GameDriver.get("commandPos")]);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(10, 2000);
	}

	/** Time up shows text 4191 (state 14), then the game-over menu, which has no back; Retry starts the whole game again. */
	@Test
	public void b_timeUpThenGameOverMenuAndRetry()
	{
		GameScreen.stats[6] = 12;
		GameDriver.waitForState(14, 2000);
		GameDriver.waitForState(21, 5000);
		assertArrayEquals(new short[] { 8216, 8198 }, (short[]) GameDriver.get("cellTypes"));
		GameDriver.pressIn(21, GameDriver.RIGHT_SOFT);
		assertEquals(21, GameScreen.currentState);

		GameDriver.select(8216);
		GameDriver.playing(14);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.playing(0);
		assertEquals(4, GameScreen.gameMode2);
	}

	/** After the hero's death, Quit (8198) asks to confirm (8199) and goes to the main menu. */
	@Test
	public void c_gameOverQuit()
	{
		GameDriver.heroDies();
		GameDriver.select(8198);
		GameDriver.asksToConfirm(8199);
		GameDriver.select(8207);
		GameDriver.waitForState(7, 10000);
	}
}
