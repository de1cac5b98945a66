import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The results tally after a level, its records and mode unlocks in the save, the next level, quitting, and the end of the game. The tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest
{
	@BeforeClass
	public static void playLevel0()
	{
		GameDriver.startToMainMenu();
		GameDriver.startLevel0(1);
	}

	/** Finishes the level by the cheat 0-0-0-2, typed in the pause menu; play resumes and ends the level. */
	private static void finishLevel()
	{
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForState(15, 2000);
		GameDriver.sleep(500);
		for (int key : new int[] { '0', '0', '0', '2' })
		{
			GameDriver.press(key);
		}
		GameDriver.press(GameDriver.RIGHT_SOFT);
	}

	/** The tally counted to its end (START skips the count). */
	private static void tallyDone()
	{
		GameDriver.waitForState(22, 5000);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(8, GameDriver.get("cacheSlot"));
	}

	/** From the main menu: Select level, mode 1, then the level in the list (one level shown, moved by right) and FIRE. */
	private static void selectLevel(int level)
	{
		GameDriver.select(4099);
		GameDriver.waitForState(21, 5000);
		GameDriver.select(4110);
		GameDriver.waitForState(18, 5000);
		GameDriver.sleep(1000);
		for (int i = 0; i < 15 && (Integer) GameDriver.get("commandPos") != level; i++)
		{
			GameDriver.press(GameDriver.RIGHT);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.playing(level);
	}

	/** What a restart reads: record 1 of the store "PopCla" holds what the game holds. */
	private static void assertSaved() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("PopCla", false);
		assertArrayEquals((byte[]) GameDriver.get("saveData"), store.getRecord(1));
		store.closeRecordStore();
	}

	/** Level 0 finished: the rows count up, START skips, the records and the mode-2 unlock are saved, its notice shows, and START loads level 1. */
	@Test
	public void a_finishedLevelTalliesSavesAndGoesOn() throws Exception
	{
		finishLevel();
		GameDriver.waitForState(22, 5000);
		int row = (Integer) GameDriver.get("cacheSlot");
		int value = ((int[]) GameDriver.get("dialogValues"))[row];
		GameDriver.sleep(150);
		assertTrue("the rows count up", (Integer) GameDriver.get("cacheSlot") > row || ((int[]) GameDriver.get("dialogValues"))[row] > value);
		tallyDone();
		assertEquals("the total", GameScreen.stats[13], ((int[]) GameDriver.get("dialogValues"))[7]);

		assertEquals(GameScreen.stats[5], GameScreen.getLevelScore(0, 1));
		assertEquals(GameScreen.stats[13], GameScreen.getLevelBonus(0, 1));
		assertTrue(GameScreen.isLevelUnlocked(1, 1));
		assertTrue("mode 2 unlocked", GameScreen.isLevelUnlocked(0, 2));
		assertSaved();

		GameDriver.press(GameDriver.FIRE);
		assertEquals("the mode-2 notice", 9, GameDriver.get("cacheSlot"));
		assertEquals(1, GameDriver.get("lastKeyMask"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.playing(1);
		assertEquals("one time budget for the game", 86400 - GameScreen.getLevelScore(0, 1), GameScreen.stats[6] + GameScreen.stats[5]);
	}

	/** Level 1 unlocks no mode; level 2 in mode 1 unlocks mode 3. The right soft key then quits to the main menu after the confirm 8199 (No stays). */
	@Test
	public void b_modeUnlocksAndQuit() throws Exception
	{
		finishLevel();
		tallyDone();
		assertEquals(0, GameDriver.get("lastKeyMask"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.playing(2);
		finishLevel();
		tallyDone();
		assertEquals(2, GameDriver.get("lastKeyMask"));
		assertTrue("mode 3 unlocked", GameScreen.isLevelUnlocked(0, 3));
		assertFalse(GameScreen.isLevelUnlocked(0, 4));

		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.asksToConfirm(8199);
		GameDriver.select(8210);
		GameDriver.waitForState(22, 2000);
		GameDriver.sleep(500);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(16, 2000);
		GameDriver.select(8207);
		GameDriver.waitForState(7, 10000);
		assertSaved();
	}

	/** Level 0 played again more slowly: no second notice, and the saved best time and score stay. */
	@Test
	public void c_worseResultKeepsTheBest()
	{
		int time = GameScreen.getLevelScore(0, 1);
		int score = GameScreen.getLevelBonus(0, 1);
		selectLevel(0);
		GameDriver.sleep(1500);
		finishLevel();
		tallyDone();
		assertTrue("slower", GameScreen.stats[5] > time);
		assertEquals("no notice", 0, GameDriver.get("lastKeyMask"));
		assertEquals(time, GameScreen.getLevelScore(0, 1));
		assertEquals(score, GameScreen.getLevelBonus(0, 1));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(16, 2000);
		GameDriver.select(8207);
		GameDriver.waitForState(7, 10000);
	}

	/** The last level (13, opened by the cheat 1-1-1-3) finished: the last tally, text 8226, the credits 4241, text 4195 and the "more games" screen, the main menu, and the completion mark saved. */
	@Test
	public void d_lastLevelEndsTheGame() throws Exception
	{
		GameDriver.sleep(1000);
		for (int key : new int[] { '1', '1', '1', '3' })
		{
			GameDriver.press(key);
		}
		selectLevel(13);
		finishLevel();
		tallyDone();
		assertEquals("pushed by the ending (state 13)", 13, ((int[]) GameDriver.get("keyHistoryA"))[(Integer) GameDriver.get("lineIndex")]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.playing(14);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(13, 5000);
		assertEquals("text 8226", 2, GameDriver.get("coinCount"));
		GameDriver.sleep(2000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(17, 2000);
		assertEquals(4241, GameDriver.get("dialogId"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(13, 5000);
		GameDriver.sleep(500);
		assertEquals("text 4195 waits for START", 5, GameDriver.get("coinCount"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForState(8, 2000);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(7, 10000);
		assertTrue("completion mark of mode 1", GameScreen.isFlagSet(1));
		assertEquals(100, GameScreen.getCompletionPercent(1));
		assertSaved();
	}
}
