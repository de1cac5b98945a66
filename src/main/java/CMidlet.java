/*
 * Creates and initialises the StreamReader screen once, on the first startApp, and shows it on
 * each start through the instance the constructor stores.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet
{
	public static CMidlet instance = null;
	public static StreamReader screen = null;
	
	public CMidlet()
	{
		instance = this;
	}

	public final void startApp()
	{
		if (screen == null)
		{
			screen = new StreamReader();
			screen.init();
		}
		Display.getDisplay(instance).setCurrent(screen);
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(boolean arg0)
	{
		notifyDestroyed();
	}

}
