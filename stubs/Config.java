import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promotion service that the game runs as its "more games" screen (state 8),
 * whose code is not part of this project. It turns on the main menu's item and mark that lead here,
 * paints a plain screen, closes on the back key, stores nothing and opens no URL.
 */
public class Config
{
	/** URL opened when the MIDlet is destroyed; none here. */
	public static String exitUrl = null;
	/** URL that the run loop opens once; none here. */
	public static String pendingUrl = null;
	/** Whether the main menu shows the extra item that opens this screen. */
	public static boolean showExtraItem = true;
	/** Whether the main menu builds the mark that it draws right of that item. */
	public static boolean menuPanelEnabled = true;

	public static void init(MIDlet midlet)
	{
	}

	/** Takes the key code that state 8 derives from the keys; true closes the screen (26 = back). */
	public static boolean handleCode(int code)
	{
		return code == 26;
	}

	public static void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth() + g.getClipX(), g.getClipHeight() + g.getClipY());
		g.setColor(0xFFFFFF);
		g.drawString("Config", 4, 4, Graphics.TOP | Graphics.LEFT);
	}

	public static void store(String name, int value)
	{
	}
}
