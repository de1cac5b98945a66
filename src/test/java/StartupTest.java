import org.junit.Test;

public class StartupTest
{
	/** Logo, loading, intro, the startup question 8238 and its notice, the sound question, the title, the main menu. */
	@Test
	public void startsToTheMainMenu()
	{
		GameDriver.startToMainMenu();
	}
}
