import org.junit.Test;

public class StartupTest
{
	/** Logo, loading, intro, the startup question 8238 and its notice, the sound question, the title, the main menu. */
	@Test
	public void startsToTheMainMenu()
	{
		GameDriver.start();
		GameDriver.pressIn(16, GameDriver.FIRE);
		GameDriver.waitForState(5, 5000);
		GameDriver.pressIn(16, GameDriver.FIRE);
		GameDriver.pressIn(3, GameDriver.FIRE);
		GameDriver.waitForState(7, 10000);
	}
}
