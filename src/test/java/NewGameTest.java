import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game from the main menu as a new user, through the mode menu and the loading screen into play. The tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest
{
	@BeforeClass
	public static void toMainMenu()
	{
		GameDriver.startToMainMenu();
	}

	/** A new user has no save: Continue (4098) is hidden; New game (4097) opens the mode menu, where modes 2-4 are greyed and picking one is refused. */
	@Test
	public void a_greyedModeIsRefused()
	{
		assertTrue("Continue hidden", (((byte[]) GameDriver.get("flagsA"))[0] & 2) != 0);
		GameDriver.select(4097);
		GameDriver.waitForState(21, 5000);
		assertArrayEquals(new short[] { 4110, 4111, 4112, 4113 }, (short[]) GameDriver.get("cellTypes"));
		byte[] flags = (byte[]) GameDriver.get("flagsA");
		assertEquals("mode 1 open", 0, flags[0]);
		for (int mode = 2; mode <= 4; mode++)
		{
			assertEquals("mode " + mode + " greyed", 1, flags[mode - 1] & 1);
		}

		GameDriver.select(4111);
		GameDriver.sleep(1000);
		assertEquals("greyed mode refused", 21, GameScreen.currentState);
	}

	/** Mode 1 loads through the loading screen (state 9, with a tip) and play starts in state 10 with slot 1 current. */
	@Test
	public void b_modeOneLoadsAndPlays()
	{
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(9, 2000);
		assertNotEquals("a tip", -1, GameScreen.focusIndex);
		GameDriver.playing(14);
		assertEquals(1, GameScreen.gameMode2);
		assertEquals(1, GameScreen.getCurrentSlot());
	}
}
