import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

public class ExtrasTest
{
	/** True where the secrets list's row shows its mark (8207 found / 8210 not) in the found colour, palette 1. */
	static boolean markedFound(BufferedImage screen, int row)
	{
		int top = (Integer) GameDriver.get("baseY") + row * 14;
		for (int y = top; y < top + 12; y++)
		{
			for (int x = 180; x < 224; x++)
			{
				if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFFE040)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The main menu shows 4106 with its mark right of it; 4106 opens the Config screen (state 8)
	 * until the back key; secrets mark the found ones from the save's mask; help pages and the
	 * credits show and close.
	 */
	@Test
	public void moreGamesSecretsHelpAndCredits()
	{
		GameDriver.startToMainMenu();
		GameDriver.sleep(600);
		score mark = (score) GameDriver.get("currentMenu");
		assertEquals("mark drawn", 0xFF4040, GameDriver.screen().getRGB(mark.posX + 8, mark.posY + 3) & 0xFFFFFF);
		GameDriver.select(4106);
		GameDriver.waitForState(8, 2000);
		GameDriver.sleep(300);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("a key with no meaning there", 8, GameScreen.currentState);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(7, 2000);

		GameScreen.writeInt(6, 0x805);
		GameDriver.select(4125);
		GameDriver.waitForState(19, 2000);
		GameDriver.sleep(600);
		assertEquals(12, ((short[]) GameDriver.get("cellTypes")).length);
		BufferedImage screen = GameDriver.screen();
		for (int i = 0; i < 12; i++)
		{
			assertEquals("secret " + i, i == 0 || i == 2 || i == 11, markedFound(screen, i));
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.sleep(600);
		assertEquals("detail view", 1, GameDriver.get("menuLayout"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("back to the list", 0, GameDriver.get("menuLayout"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(7, 2000);

		GameDriver.select(4101);
		GameDriver.waitForState(21, 2000);
		GameDriver.select(4168);
		GameDriver.waitForState(17, 2000);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals("second page", 1, GameDriver.get("commandPos"));
		assertEquals(4177, ((short[]) GameDriver.get("cellTypes"))[1]);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(21, 2000);
		GameDriver.pressIn(21, GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(7, 2000);

		GameDriver.select(4102);
		GameDriver.waitForState(17, 2000);
		int scrolled = (Integer) GameDriver.get("dialogOffsetX");
		GameDriver.sleep(500);
		assertTrue("credits 4241 scroll", (Integer) GameDriver.get("dialogOffsetX") < scrolled);
		assertEquals(4241, GameDriver.get("dialogId"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(7, 2000);
	}
}
