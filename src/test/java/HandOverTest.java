import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class HandOverTest
{
	/** The second answer to the startup question 8238 frees the game and shows StreamReader. */
	@Test
	public void secondAnswerHandsTheDisplayToStreamReader()
	{
		GameDriver.start();
		GameDriver.pressIn(16, GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.sleep(2000);
		assertNotNull(GloftPOPC.screen);
		assertSame(GloftPOPC.screen, Display.getDisplay(GloftPOPC.instance).getCurrent());
		assertNull("the game is freed", GameScreen.instance);
		assertNull(GameDriver.get("sprites2"));
	}
}
