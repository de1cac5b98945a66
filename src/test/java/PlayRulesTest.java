import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules that playing rests on, in level 0 of mode 1, then level 1 (level 0 has two rooms: a middle ledge in row
 * 12 over x 192-383, a high ledge in row 6 over x 288-431, a button at 552 linked to the gate at
 * 648, the sword fighter at 792). The hero is put where a rule applies as script opcode 87 puts
 * him; the rest is keys. The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest
{
	@BeforeClass
	public static void playLevel0()
	{
		GameDriver.startToMainMenu();
		GameDriver.startLevel0(1);
		GameDriver.sleep(3000);
	}

	private static Fighter hero()
	{
		return GameScreen.hero;
	}

	/** Puts the hero on a floor, facing right, and lets him settle. */
	private static void place(int x, int y)
	{
		Fighter.placePlayer(x, y);
		GameDriver.sleep(300);
		if (hero().facing != 1)
		{
			GameDriver.press(GameDriver.RIGHT);
			GameDriver.sleep(500);
		}
		Fighter.placePlayer(x, y);
		GameDriver.sleep(300);
	}

	/** Running left, the collision page stops the hero at the room's wall (column 0, x 0-15), on the floor. */
	@Test
	public void a_wallStopsTheHero()
	{
		place(100, 288);
		GameDriver.hold(GameDriver.LEFT, 2000);
		assertTrue("stopped at the wall: box " + hero().bounds[0] + "-" + hero().bounds[2], hero().bounds[0] >= 16 && hero().bounds[0] <= 24);
		assertEquals(288, hero().y);
	}

	/** '2' under a ledge's end jumps up to hang from it; UP climbs onto it (16-px tiles, 96-px storeys). */
	@Test
	public void b_jumpsUpAndClimbsALedge()
	{
		place(176, 288);
		GameDriver.press('2');
		GameDriver.sleep(1200);
		assertEquals("hanging 78 px under the ledge's top", 270, hero().y);
		GameDriver.press(GameDriver.UP);
		GameDriver.sleep(1200);
		assertEquals("on the middle ledge", 192, hero().y);
		assertEquals(49, hero().action);
	}

	/** A fall of one storey (96 px) does not hurt; one of two storeys (192 px) costs a health cell. */
	@Test
	public void c_onlyALongFallHurts()
	{
		int health = GameScreen.getStat(1);
		place(350, 192);
		GameDriver.hold(GameDriver.RIGHT, 1000);
		GameDriver.sleep(1500);
		assertEquals(288, hero().y);
		assertEquals("96 px", health, GameScreen.getStat(1));

		place(410, 96);
		GameDriver.hold(GameDriver.RIGHT, 600);
		GameDriver.sleep(2000);
		assertEquals(288, hero().y);
		assertEquals("192 px", health - 1, GameScreen.getStat(1));
	}

	/** DOWN on the potion drinks it (+1 health); 25 collectibles give a stored potion, which '#' drinks. */
	@Test
	public void d_potionsHeal()
	{
		GameScreen.setStat(1, 1);
		place(130, 288);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.sleep(1500);
		assertEquals("potion drunk", 2, GameScreen.getStat(1));

		place(200, 192);
		GameDriver.hold(GameDriver.RIGHT, 1500);
		GameDriver.sleep(1500);
		assertEquals("collected", 25, GameScreen.stats[4]);
		assertEquals("a stored potion", 1, GameScreen.getStat(6));
		GameDriver.press('#');
		GameDriver.sleep(1000);
		assertEquals("stored potion drunk", 3, GameScreen.getStat(1));
		assertEquals(0, GameScreen.getStat(6));
	}

	/** Standing on the button raises the gate it is linked to. A script's turn op (123) naming the gate, no fighter, does nothing. */
	@Test
	public void e_buttonRaisesItsGate()
	{
		place(552, 288);
		GameDriver.sleep(2000);
		Actor gate = GameScreen.getEntityById(8, false);
		assertTrue("gate raised: bottom " + gate.bounds[3] + ", top " + gate.bounds[1], gate.bounds[3] == gate.bounds[1]);
		GameScreen.runOpcode(123, new byte[] { 8, 0, 1, 0 }, 0, 0, 0);
	}

	/** With the sword, FIRE strikes the sword fighter, whose health falls. */
	@Test
	public void f_swordStrikeHurtsTheFighter()
	{
		GameScreen.setStat(0, 1);
		GameScreen.setStat(2, 13);
		GameScreen.setStat(1, 13);
		place(690, 288);
		GameDriver.sleep(1500);
		Fighter fighter = (Fighter) GameScreen.getEntityById(10, true);
		for (int i = 0; i < 20 && fighter.getHp() == fighter.getReserve(); i++)
		{
			GameDriver.press(GameDriver.FIRE);
			GameDriver.sleep(400);
		}
		assertTrue("fighter hurt: " + fighter.getHp() + " of " + fighter.getReserve(), fighter.getHp() < fighter.getReserve());
	}

	/**
	 * Level 1 (reached by the exit and the results): its intro script's opcode 107 sets stat 3, so the
	 * hidden floor (type 44, id 26, x 48-96 over the start) lays its tiles in row 12; the hero at the
	 * start jumps up to it ('2'), climbs it (UP), and standing on it sets its flag 4, which draws it.
	 */
	@Test
	public void g_hiddenFloorHoldsAndShowsWhenStoodOn()
	{
		Fighter.placePlayer(880, 288);
		GameScreen.instance.keyPressed(GameDriver.RIGHT);
		GameDriver.waitForState(22, 5000);
		GameScreen.instance.keyReleased(GameDriver.RIGHT);
		for (int i = 0; i < 3; i++)
		{
			GameDriver.sleep(300);
			GameDriver.press(GameDriver.FIRE);
		}
		GameDriver.playing(1);
		Actor floor = GameScreen.getEntityById(26, false);
		assertEquals(1, GameScreen.getStat(3));
		assertEquals("its left end, grabbed facing right", 10, GameScreen.getTileValue(3, 12));
		assertEquals("not drawn", 0, floor.flags & 4);
		GameDriver.sleep(1000);
		GameDriver.press('2');
		GameDriver.sleep(1200);
		GameDriver.press(GameDriver.UP);
		GameDriver.sleep(1500);
		assertEquals("on the hidden floor", 192, hero().y);
		assertEquals("drawn", 4, floor.flags & 4);
	}
}
