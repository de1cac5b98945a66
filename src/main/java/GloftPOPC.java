/*
 * Forwards the MIDlet life cycle to GameScreen. The constructor registers this MIDlet and builds a
 * GameScreen. Start resumes the game and pause pauses it before notifyPaused. Destroy opens
 * Config.exitUrl when one is set, then stops the game and notifies destruction.
 */
import javax.microedition.midlet.MIDlet;

public class GloftPOPC extends MIDlet
{
	public static GloftPOPC instance = null;
	public static StreamReader screen = null;

	public GloftPOPC()
	{
		GameScreen.midlet = this;
		instance = this;
		new GameScreen();
	}

	public final void startApp()
	{
		// The game calls are skipped while GameScreen.instance is null.
		if (GameScreen.instance != null)
		{
			GameScreen.instance.resumeGame2();
		}
	}

	public final void pauseApp()
	{
		if (GameScreen.instance != null)
		{
			GameScreen.instance.pauseGame2();
		}
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional)
	{
		if (GameScreen.instance != null)
		{
			if (Config.exitUrl != null)
			{
				// A failing platform request is ignored, so stopGame and notifyDestroyed still run.
				try
				{
					platformRequest(Config.exitUrl);
				}
				catch (Exception e)
				{
				}
			}
			GameScreen.instance.stopGame();
		}
		notifyDestroyed();
	}

}
