import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level's overview map, opened with the right soft key in mode 1. */
public class MapTest
{
	/** From the start: New game, mode 1, the cut-scene level 14 skipped with the right soft key, then level 0. */
	@BeforeClass
	public static void playLevel0()
	{
		GameDriver.startToMainMenu();
		GameDriver.pressIn(7, GameDriver.FIRE);
		GameDriver.pressIn(21, GameDriver.FIRE);
		playing(14);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		playing(0);
	}

	/** Waits until the level is playing (state 10), pressing FIRE at the loading screen's "press 5". */
	private static void playing(int level)
	{
		long end = System.currentTimeMillis() + 20000;
		while (GameScreen.currentState != 10 || GameScreen.currentLevel != level)
		{
			assertTrue("state " + GameScreen.currentState + ", level " + GameScreen.currentLevel, System.currentTimeMillis() < end);
			if (GameScreen.currentState == 9)
			{
				GameDriver.press(GameDriver.FIRE);
			}
			GameDriver.sleep(50);
		}
		GameDriver.sleep(500);
	}

	/** The map opens at scale 16 and stops the level, '0' zooms to 32, right scrolls, releasing 5 closes it and play goes on. */
	@Test
	public void opensZoomsScrollsAndCloses()
	{
		int heroX = GameScreen.hero.x;
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameScreen.dirty2);
		assertEquals(16, GameDriver.get("alphaLevel"));
		int ticks = GameScreen.stats[5];
		GameDriver.sleep(300);
		assertEquals("the level is stopped under the map", ticks, GameScreen.stats[5]);

		GameDriver.press('0');
		assertEquals(32, GameDriver.get("alphaLevel"));
		assertEquals(32, GameDriver.get("volume"));
		// The view rectangle that drawMap draws moves right only where the right arrow (mask bit 2)
		// is shown; a map that fits the view stays whole and centred.
		int[] view = ((int[]) GameDriver.get("keyHeld")).clone();
		boolean canScroll = ((Integer) GameDriver.get("buttonMask") & 2) != 0;
		GameDriver.press(GameDriver.RIGHT);
		int[] scrolled = (int[]) GameDriver.get("keyHeld");
		if (canScroll)
		{
			assertTrue(scrolled[0] > view[0]);
		}
		else
		{
			assertArrayEquals(view, scrolled);
		}

		GameDriver.press('5');
		assertFalse(GameScreen.dirty2);
		assertEquals(10, GameScreen.currentState);
		assertEquals(heroX, GameScreen.hero.x);
		GameDriver.sleep(300);
		assertTrue("play resumes", GameScreen.stats[5] > ticks);
	}

	/** Only mode 1 has the map: in another mode the right soft key leaves the level running. */
	@Test
	public void notInAnotherMode()
	{
		GameScreen.gameMode2 = 2;
		try
		{
			GameDriver.press(GameDriver.RIGHT_SOFT);
			assertFalse(GameScreen.dirty2);
		}
		finally
		{
			GameScreen.gameMode2 = 1;
		}
	}
}
