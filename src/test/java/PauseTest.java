import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** In mode 1: the pause menu by keys and by interruption, time up, restart, checkpoints, game over, quit and exit. The tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
	@BeforeClass
	public static void playLevel0()
	{
		GameDriver.startToMainMenu();
		GameDriver.startLevel0(1);
	}

	/** The left soft key opens the pause menu, which stops the level; the right soft key and Resume (8193) go back. */
	@Test
	public void a_pausesByLeftSoftKeyAndResumes()
	{
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForState(15, 2000);
		assertArrayEquals(new short[] { 8193, 8194, 4100, 4101, 4096, 4103 }, (short[]) GameDriver.get("cellTypes"));
		int ticks = GameScreen.stats[5];
		GameDriver.sleep(300);
		assertEquals("the level is stopped", ticks, GameScreen.stats[5]);
		GameDriver.pressIn(15, GameDriver.RIGHT_SOFT);
		assertEquals(10, GameScreen.currentState);

		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.select(8193);
		GameDriver.waitForState(10, 2000);
		ticks = GameScreen.stats[5];
		GameDriver.sleep(300);
		assertTrue("play goes on", GameScreen.stats[5] > ticks);
	}

	/** pauseApp and hideNotify stop the game; startApp and showNotify open the pause menu. */
	@Test
	public void b_interruptionPausesAndOpensThePauseMenu() throws Exception
	{
		MIDletBridge.getMIDletAccess(GloftPOPC.instance).pauseApp();
		int frame = GameScreen.frameNo;
		GameDriver.sleep(300);
		assertEquals("no ticks while paused", frame, GameScreen.frameNo);
		MIDletBridge.getMIDletAccess(GloftPOPC.instance).startApp();
		GameDriver.waitForState(15, 2000);
		GameDriver.pressIn(15, GameDriver.RIGHT_SOFT);

		Display display = Display.getDisplay(GloftPOPC.instance);
		display.setCurrent(new Form("call"));
		GameDriver.sleep(300);
		frame = GameScreen.frameNo;
		GameDriver.sleep(300);
		assertEquals("no ticks while hidden", frame, GameScreen.frameNo);
		assertEquals(10, GameScreen.currentState);
		display.setCurrent(GameScreen.instance);
		GameDriver.waitForState(15, 2000);
		GameDriver.pressIn(15, GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(10, 2000);
	}

	/** Outside mode 4 the end of the time limit shows a short message (script text 20) and play goes on. */
	@Test
	public void c_timeUpShowsAShortMessage()
	{
		GameScreen.stats[6] = 12;
		GameDriver.sleep(1000);
		assertEquals(10, GameScreen.currentState);
		assertEquals(20, GameDriver.get("scriptId"));
		assertTrue(GameScreen.isScriptRunning());
	}

	/** Restart asks to confirm (8195): No keeps the level, Yes loads it again from its start. */
	@Test
	public void d_restartAsksToConfirmAndReloads()
	{
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.select(8194);
		GameDriver.asksToConfirm(8195);
		GameDriver.select(8210);
		GameDriver.waitForState(15, 2000);

		int ticks = GameScreen.stats[5];
		GameDriver.select(8194);
		GameDriver.waitForState(16, 2000);
		GameDriver.select(8207);
		GameDriver.waitForState(9, 2000);
		GameDriver.playing(0);
		assertTrue("the level starts again", GameScreen.stats[5] < ticks);
		assertEquals("with its full time", 86400, GameScreen.stats[6] + GameScreen.stats[5]);
	}

	/** The checkpoint that script opcode 92 takes, taken here while the pause menu holds the level still. */
	private static void checkpoint()
	{
		try
		{
			java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("saveSnapshot");
			m.setAccessible(true);
			m.invoke(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** With one checkpoint, Restart (after its confirm) goes back to it without loading: counters as they were there. */
	@Test
	public void e_restartWithOneCheckpointGoesBackToIt()
	{
		GameDriver.press(GameDriver.LEFT_SOFT);
		checkpoint();
		GameScreen.stats[0] = 7;
		GameDriver.select(8194);
		GameDriver.waitForState(16, 2000);
		GameDriver.select(8207);
		GameDriver.waitForState(10, 2000);
		assertEquals(0, GameScreen.stats[0]);
		assertEquals("restored once", 1, GameScreen.stats[7]);
		assertEquals(1, GameScreen.gameMode);
	}

	/** With two checkpoints Restart opens the checkpoint menu: back returns, 8218 restores the last one, 8217 reloads after its confirm. */
	@Test
	public void f_checkpointMenu()
	{
		GameDriver.press(GameDriver.LEFT_SOFT);
		checkpoint();
		GameScreen.stats[0] = 7;
		GameDriver.select(8194);
		GameDriver.waitForState(21, 2000);
		assertArrayEquals(new short[] { 8218, 8217 }, (short[]) GameDriver.get("cellTypes"));
		GameDriver.pressIn(21, GameDriver.RIGHT_SOFT);
		assertEquals(15, GameScreen.currentState);

		GameDriver.select(8194);
		GameDriver.waitForState(21, 2000);
		GameDriver.select(8218);
		GameDriver.waitForState(10, 2000);
		assertEquals(0, GameScreen.stats[0]);
		assertEquals(2, GameScreen.stats[7]);

		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.select(8194);
		GameDriver.waitForState(21, 2000);
		GameDriver.select(8217);
		GameDriver.asksToConfirm(8195);
		GameDriver.select(8207);
		GameDriver.waitForState(9, 2000);
		GameDriver.playing(0);
		assertEquals("a new load has no checkpoint", 0, GameScreen.gameMode);
	}

	/** The hero dies in play; the game-over menu offers Retry (8216) and Quit (8198). */
	private static void heroDies()
	{
		GameDriver.heroDies();
		assertArrayEquals(new short[] { 8216, 8198 }, (short[]) GameDriver.get("cellTypes"));
	}

	/** The hero's death opens the game-over menu: Retry reloads the level after the confirm 8195, or with one checkpoint goes back to it. */
	@Test
	public void g_gameOverRetries()
	{
		heroDies();
		GameDriver.select(8216);
		GameDriver.asksToConfirm(8195);
		GameDriver.select(8207);
		GameDriver.waitForState(9, 2000);
		GameDriver.playing(0);
		assertTrue(GameScreen.getStat(1) > 0);

		GameDriver.press(GameDriver.LEFT_SOFT);
		checkpoint();
		GameDriver.pressIn(15, GameDriver.RIGHT_SOFT);
		heroDies();
		GameDriver.select(8216);
		GameDriver.playing(0);
		assertTrue("alive at the checkpoint", GameScreen.getStat(1) > 0);
		assertEquals("no menu left on the state stack", -1, GameDriver.get("lineIndex"));
	}

	/** Quit to menu (4096) asks to confirm (8199) and goes to the main menu; Exit (4103) there asks to confirm (8196) and ends the MIDlet. */
	@Test
	public void h_quitToMenuThenExit()
	{
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.select(4096);
		GameDriver.asksToConfirm(8199);
		GameDriver.select(8207);
		GameDriver.waitForState(7, 10000);

		GameDriver.select(4103);
		GameDriver.asksToConfirm(8196);
		GameDriver.select(8210);
		GameDriver.waitForState(7, 2000);
		assertTrue(MIDletBridge.getMIDletContext(GloftPOPC.instance) != null);
		GameDriver.select(4103);
		GameDriver.waitForState(16, 2000);
		GameDriver.select(8207);
		GameDriver.waitForState(12, 2000);
		GameDriver.sleep(500);
		assertFalse("the run loop ends", GameScreen.fireHeld);
		assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(GloftPOPC.instance));
	}
}
