import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sprite sheet and font that the game loads from its packs, drawn into a MIDP image,
 * land inside the rectangles that their callers place and collide by, and wrapped text with a
 * number parameter takes the lines that its callers reserve.
 */
public class SpriteTest
{
	private static Image image;

	@BeforeClass
	public static void playLevel0()
	{
		GameDriver.startToMainMenu();
		GameDriver.startLevel0(1);
		image = Image.createImage(240, 320);
	}

	/** Clears the image, draws, and returns the box {left, top, right, bottom} of what was drawn. */
	private static int[] inked(Runnable draw)
	{
		Graphics g = image.getGraphics();
		g.setColor(0xFF00FF);
		g.fillRect(0, 0, 240, 320);
		draw.run();
		int[] row = new int[240];
		int[] box = { 240, 320, -1, -1 };
		for (int y = 0; y < 320; y++)
		{
			image.getRGB(row, 0, 240, 0, y, 240, 1);
			for (int x = 0; x < 240; x++)
			{
				if ((row[x] & 0xFFFFFF) != 0xFF00FF)
				{
					box = new int[] { Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x + 1), Math.max(box[3], y + 1) };
				}
			}
		}
		return box;
	}

	/** The hero's animation frame, plain and mirrored, and the sheet frame it shows, fill their rectangles. */
	@Test
	public void framesLandInTheirRectangles()
	{
		final Sprite sheet = GameScreen.hero.sprite.animator;
		final int anim = GameScreen.hero.sprite.animId;
		int[] rect = new int[4];
		for (final int flags : new int[] { 0, 1 })
		{
			sheet.getAnimFrameRect(rect, anim, 0, 120, 200, flags, 0, 0);
			int[] box = inked(() -> sheet.paintAnimFrame(image.getGraphics(), anim, 0, 120, 200, flags, 0, 0));
			assertEquals("animation frame, flags " + flags, java.util.Arrays.toString(rect), java.util.Arrays.toString(box));
		}
		final int frame = sheet.frameDataIndex(anim, 0);
		sheet.getFrameRect(rect, frame, 120, 200, 1, 0, 0);
		int[] box = inked(() -> sheet.paintFrame(image.getGraphics(), frame, 120, 200, 1, 0, 0));
		assertEquals("mirrored frame", java.util.Arrays.toString(rect), java.util.Arrays.toString(box));
	}

	/** A number parameter widens the text by its digits; wrapped at 60 px the text fills the lines it counts, centred on x. */
	@Test
	public void wrappedParameterisedTextFillsItsLines() throws Exception
	{
		java.lang.reflect.Field field = GameScreen.class.getDeclaredField("sprites2");
		field.setAccessible(true);
		final Sprite font = ((Sprite[]) field.get(null))[0];
		// The game thread measures and draws its own texts through the same static buffers: the
		// platform pauses it first.
		GameScreen.instance.hideNotify();
		GameDriver.sleep(200);
		final byte[] text = "10 \u00010 20 30 40 50".getBytes("ISO-8859-1");
		Sprite.setParam(7, 0);
		int narrow = font.getTextWidth(text);
		Sprite.setParam(7777, 0);
		assertEquals("three digits more", narrow + 3 * font.getTextWidth("7".getBytes()), font.getTextWidth(text));

		int lines = font.countWrappedLines(text, 0, font.getTextLength(text) - 1, 60, Sprite.lineBreaks);
		assertTrue(lines + " lines", lines >= 3);
		final int[] drawn = new int[1];
		int[] box = inked(() -> drawn[0] = font.drawWrappedText(image.getGraphics(), text, 120, 100, 4113, 60, 0, -1));
		assertEquals(lines, drawn[0]);
		assertTrue("from y 100: " + box[1], box[1] >= 100 && box[1] < 100 + font.lineHeight);
		assertTrue("last line: " + box[3], box[3] > 100 + (lines - 1) * font.lineHeight && box[3] <= 100 + lines * font.lineHeight);
		assertTrue("within 60 px about x 120: " + box[0] + "-" + box[2], box[0] >= 90 && box[2] <= 150 && box[0] + box[2] >= 238 && box[0] + box[2] <= 242);
	}
}
