import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the screen that the game hands the display to at the second answer of its
 * startup question (text 8238), and that CMidlet shows. Its code is not part of this project;
 * this one paints a plain screen.
 */
public class StreamReader extends Canvas
{
	public void init()
	{
	}

	protected void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.drawString("StreamReader", 4, 4, Graphics.TOP | Graphics.LEFT);
	}
}
