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
		if (GameScreen.instance != null)
		{
			GameScreen.instance.onStart();
		}
	}

	public final void pauseApp()
	{
		if (GameScreen.instance != null)
		{
			GameScreen.instance.onPause();
		}
		// The game is paused before the platform is told the MIDlet is paused.
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional)
	{
		if (GameScreen.instance != null)
		{
			if (Config.exitUrl != null)
			{
				// A failing platform request is ignored, so onExit and notifyDestroyed still run.
				try
				{
					platformRequest(Config.exitUrl);
				}
				catch (Exception e)
				{
				}
			}
			GameScreen.instance.onExit();
		}
		notifyDestroyed();
	}

}
