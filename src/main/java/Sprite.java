import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet, and a bitmap font when its modules are glyphs. It is built from one pack record,
 * little-endian (u = unsigned, s = signed):
 *
 * <pre>
 * u16 moduleCount
 *     moduleCount x { u16 w, u16 h }        the modules lie side by side in one row of every
 *                                           palette's PNG: module 0 at x 0, module m at the sum of
 *                                           the widths before it, all at y 0; each at least 1x1
 * u16 frameCount                            0 for a sheet of modules only (frames is then null)
 *     frameCount x { u8 partCount (at least 1),
 *                    partCount x { u16 module, s16 dx, s16 dy, u8 flags } }
 * u16 animCount
 *     animCount x { u8 frameCount,
 *                   frameCount x { u16 frame, s16 ox, s16 oy, u8 time (ticks) } }
 * u8  paletteCount
 *     paletteCount x { s32 length, length bytes of a PNG }   one image per palette, same layout,
 *                                           transparent where nothing is to be drawn
 * </pre>
 *
 * Flags: bit 0 mirrors horizontally about the origin, bit 1 flips vertically about it; a part's
 * flags are combined with the frame's by exclusive or. A module is drawn with its top-left corner
 * at its position and flipped in place.
 * <p>
 * Font: glyph g is module g, where g is the character's position in the character map (text 8236,
 * filled into charWidths by the main class); all glyphs are the font height tall (module 0's
 * height, which prepare makes the line height); a glyph advances by its module width plus glyphCount
 * (the main class sets -1, so each glyph module carries one blank column on its right). Text may
 * hold parameter marks: the byte 1 followed by a slot digit '0'..'9' puts in that slot's value as a
 * decimal number, the byte 2 followed by a slot digit puts in the text whose id is that slot's
 * value (nothing for an id without text). '\n' ends a line.
 */
public final class Sprite
{
	/** The record; the palettes' images are cut from it until freeData. */
	private byte[] data;
	/** Per module: x in the PNG, w, h. */
	private short[] modules;
	/** Per palette: offset of the PNG in data, its length. */
	private int[] palettes;
	/** Per frame: module, dx, dy, flags for each part; null for a sheet of modules only. */
	short[][] frames;
	/** Per animation: frame, ox, oy, time for each of its frames. */
	private short[][] anims;
	/** Module images per palette, built by buildCache. */
	private Image[][] images;
	private int palette;

	int lineHeight;
	/** Glyph index per character code up to 254. */
	byte[] charWidths;
	/** (code, glyph) pairs for codes above 255; none with single-byte codes. */
	int[] glyphPairs;
	/** Extra pixels between glyphs. */
	int glyphCount;
	/** Opacity of drawn text, 0..255. */
	short alpha = 255;

	/** Start and end (exclusive) of each line, 64 lines at most, as the line counters fill it. */
	static short[] lineBreaks = new short[128];
	/** The text last measured or drawn, with its parameters put in. */
	static byte[] textCache;
	private static int[] params = new int[10];

	void load(byte[] data, int offset)
	{
		this.data = data;
		int count = read(data, offset, 2);
		offset += 2;
		modules = new short[count * 3];
		for (int m = 0, x = 0; m < count; m++, offset += 4)
		{
			modules[m * 3] = (short) x;
			x += modules[m * 3 + 1] = (short) read(data, offset, 2);
			modules[m * 3 + 2] = (short) read(data, offset + 2, 2);
		}
		count = read(data, offset, 2);
		offset += 2;
		frames = count > 0 ? new short[count][] : null;
		for (int f = 0; f < count; f++)
		{
			frames[f] = entries(data, offset + 1, data[offset] & 0xFF);
			offset += 1 + frames[f].length / 4 * 7;
		}
		anims = new short[read(data, offset, 2)][];
		offset += 2;
		for (int a = 0; a < anims.length; a++)
		{
			anims[a] = entries(data, offset + 1, data[offset] & 0xFF);
			offset += 1 + anims[a].length / 4 * 7;
		}
		palettes = new int[(data[offset++] & 0xFF) * 2];
		for (int p = 0; p < palettes.length; p += 2)
		{
			palettes[p + 1] = read(data, offset, 4);
			palettes[p] = offset + 4;
			offset += 4 + palettes[p + 1];
		}
	}

	/** Reads count entries of { u16, s16, s16, u8 }. */
	private static short[] entries(byte[] data, int offset, int count)
	{
		short[] e = new short[count * 4];
		for (int i = 0; i < e.length; i += 4, offset += 7)
		{
			e[i] = (short) read(data, offset, 2);
			e[i + 1] = (short) read(data, offset + 2, 2);
			e[i + 2] = (short) read(data, offset + 4, 2);
			e[i + 3] = (short) (data[offset + 6] & 0xFF);
		}
		return e;
	}

	private static int read(byte[] data, int offset, int bytes)
	{
		int value = 0;
		while (--bytes >= 0)
		{
			value = value << 8 | data[offset + bytes] & 0xFF;
		}
		return value;
	}

	/** Cuts modules firstModule..lastModule (-1: to the last) of palette pal; x is always -1, unused. */
	void buildCache(int pal, int firstModule, int lastModule, int x)
	{
		Image sheet = Image.createImage(data, palettes[pal * 2], palettes[pal * 2 + 1]);
		if (images == null)
		{
			images = new Image[palettes.length / 2][];
		}
		if (images[pal] == null)
		{
			images[pal] = new Image[modules.length / 3];
		}
		for (int m = firstModule; m <= (lastModule < 0 ? modules.length / 3 - 1 : lastModule); m++)
		{
			images[pal][m] = Image.createImage(sheet, modules[m * 3], 0, modules[m * 3 + 1], modules[m * 3 + 2],
					0);
		}
	}

	void freeImages()
	{
		images = null;
	}

	void freeData()
	{
		data = null;
	}

	/** Font setup once the character map is in: lines are the font height apart. */
	void prepare()
	{
		lineHeight = getFontHeight();
	}

	void setPalette(int pal)
	{
		palette = pal;
	}

	/**
	 * The current palette's image of a module. A palette not built, or freed by freeImages while the
	 * data is kept (the font's on entering the main menu), is built on first use.
	 */
	private Image image(int module)
	{
		if (images == null || images[palette] == null)
		{
			buildCache(palette, 0, -1, -1);
		}
		return images[palette][module];
	}

	void paintModule(Graphics g, int module, int x, int y, int flags)
	{
		// Flag bit 0 is the MIDP mirror (transform 2), bit 1 the vertical flip (transform 1).
		g.drawRegion(image(module), 0, 0, modules[module * 3 + 1], modules[module * 3 + 2],
				(flags & 1) << 1 | (flags & 2) >> 1, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** A part's left edge relative to the frame origin. */
	private int partX(short[] parts, int i, int flags)
	{
		return (flags & 1) != 0 ? -parts[i + 1] - modules[parts[i] * 3 + 1] : parts[i + 1];
	}

	private int partY(short[] parts, int i, int flags)
	{
		return (flags & 2) != 0 ? -parts[i + 2] - modules[parts[i] * 3 + 2] : parts[i + 2];
	}

	/** hx and hy are 0 at every call and unused. */
	void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy)
	{
		short[] parts = frames[frame];
		for (int i = 0; i < parts.length; i += 4)
		{
			paintModule(g, parts[i], x + partX(parts, i, flags), y + partY(parts, i, flags),
					parts[i + 3] ^ flags);
		}
	}

	/** Writes left, top, right, bottom of the frame drawn at x, y into out. */
	void getFrameRect(int[] out, int frame, int x, int y, int flags, int hx, int hy)
	{
		short[] parts = frames[frame];
		out[0] = out[1] = Integer.MAX_VALUE;
		out[2] = out[3] = Integer.MIN_VALUE;
		for (int i = 0; i < parts.length; i += 4)
		{
			int left = x + partX(parts, i, flags);
			int top = y + partY(parts, i, flags);
			out[0] = Math.min(out[0], left);
			out[1] = Math.min(out[1], top);
			out[2] = Math.max(out[2], left + modules[parts[i] * 3 + 1]);
			out[3] = Math.max(out[3], top + modules[parts[i] * 3 + 2]);
		}
	}

	/** Draws the animation frame's sheet frame moved by its offset, which flips with the frame. */
	void paintAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int hx, int hy)
	{
		paintFrame(g, frameDataIndex(anim, frame),
				x + ((flags & 1) != 0 ? -offsetX(anim, frame) : offsetX(anim, frame)),
				y + ((flags & 2) != 0 ? -offsetY(anim, frame) : offsetY(anim, frame)), flags, hx, hy);
	}

	void getAnimFrameRect(int[] out, int anim, int frame, int x, int y, int flags, int hx, int hy)
	{
		getFrameRect(out, frameDataIndex(anim, frame),
				x + ((flags & 1) != 0 ? -offsetX(anim, frame) : offsetX(anim, frame)),
				y + ((flags & 2) != 0 ? -offsetY(anim, frame) : offsetY(anim, frame)), flags, hx, hy);
	}

	int getAnimFrameCount(int anim)
	{
		return anims[anim].length / 4;
	}

	/** The sheet frame that frame of the animation shows. */
	int frameDataIndex(int anim, int frame)
	{
		return anims[anim][frame * 4];
	}

	int offsetX(int anim, int frame)
	{
		return anims[anim][frame * 4 + 1];
	}

	int offsetY(int anim, int frame)
	{
		return anims[anim][frame * 4 + 2];
	}

	int getFrameTime(int anim, int frame)
	{
		return anims[anim][frame * 4 + 3];
	}

	/** The sum of the animation's frame times. */
	int duration(int anim)
	{
		int ticks = 0;
		for (int f = 0; f < getAnimFrameCount(anim); f++)
		{
			ticks += getFrameTime(anim, f);
		}
		return ticks;
	}

	/** The character code at pos: one byte per character. */
	static int readEntry(byte[] text, int pos)
	{
		return text[pos] & 0xFF;
	}

	static int nextEntry(byte[] text, int pos)
	{
		return pos + 1;
	}

	static void setParam(int value, int slot)
	{
		params[slot] = value;
	}

	/** Puts the text, with its parameters in, into textCache and returns its length. */
	private static int expand(byte[] text)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length; i++)
		{
			if (text[i] != 1 && text[i] != 2)
			{
				out.write(text[i]);
				continue;
			}
			int value = params[text[i + 1] - '0'];
			byte[] insert = text[i++] == 1 ? Integer.toString(value).getBytes() : GameScreen.getTile(value);
			if (insert != null)
			{
				out.write(insert, 0, insert.length);
			}
		}
		textCache = out.toByteArray();
		return textCache.length;
	}

	private int advance(int code)
	{
		return modules[(charWidths[code] & 0xFF) * 3 + 1] + glyphCount;
	}

	/** Width of textCache from..to (exclusive). */
	private int width(int from, int to)
	{
		int w = 0;
		for (int i = from; i < to; i = nextEntry(textCache, i))
		{
			w += advance(readEntry(textCache, i));
		}
		return w;
	}

	private static int addLine(short[] breaks, int line, int start, int end)
	{
		breaks[line * 2] = (short) start;
		breaks[line * 2 + 1] = (short) end;
		return line + 1;
	}

	int getFontHeight()
	{
		return modules[2];
	}

	/** The number of characters with the parameters put in; less 1, the callers' last index. */
	int getTextLength(byte[] text)
	{
		return expand(text);
	}

	/** The width of the widest line. */
	int getTextWidth(byte[] text)
	{
		int w = 0;
		for (int line = countLines(text, 0, getTextLength(text) - 1, '\n', lineBreaks) - 1; line >= 0; line--)
		{
			w = Math.max(w, width(lineBreaks[line * 2], lineBreaks[line * 2 + 1]));
		}
		return w;
	}

	/** Splits characters from..to (inclusive) at sep into breaks and returns the line count. */
	static int countLines(byte[] text, int from, int to, char sep, short[] breaks)
	{
		expand(text);
		int lines = 0;
		int start = from;
		for (int i = from; i <= to; i = nextEntry(textCache, i))
		{
			if (readEntry(textCache, i) == sep)
			{
				lines = addLine(breaks, lines, start, i);
				start = i + 1;
			}
		}
		return addLine(breaks, lines, start, to + 1);
	}

	/**
	 * Splits characters from..to (inclusive) into lines at most width wide, at '\n' and else at the
	 * last space (or before the character that does not fit), into breaks; returns the line count.
	 */
	int countWrappedLines(byte[] text, int from, int to, int width, short[] breaks)
	{
		expand(text);
		int lines = 0;
		int start = from;
		int space = -1;
		int w = 0;
		for (int i = from; i <= to; i = nextEntry(textCache, i))
		{
			int code = readEntry(textCache, i);
			if (code == '\n')
			{
				lines = addLine(breaks, lines, start, i);
				start = i + 1;
				space = -1;
				w = 0;
				continue;
			}
			if (code == ' ')
			{
				space = i;
			}
			w += advance(code);
			if (w > width && i > start)
			{
				lines = addLine(breaks, lines, start, space > start ? space : i);
				start = space > start ? space + 1 : i;
				space = -1;
				w = width(start, nextEntry(textCache, i));
			}
		}
		return addLine(breaks, lines, start, to + 1);
	}

	/**
	 * Draws lines first..first+count-1 of lineBreaks from textCache. The anchor's horizontal bits
	 * place each line, its vertical bits the block, which is count line heights less the spacing.
	 */
	private void drawLines(Graphics g, int x, int y, int anchor, int first, int count)
	{
		int h = count * lineHeight - lineHeight + getFontHeight();
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= h >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= h;
		}
		for (int line = first; line < first + count; line++, y += lineHeight)
		{
			int start = lineBreaks[line * 2];
			int end = lineBreaks[line * 2 + 1];
			int left = x;
			if ((anchor & Graphics.HCENTER) != 0)
			{
				left -= width(start, end) >> 1;
			}
			else if ((anchor & Graphics.RIGHT) != 0)
			{
				left -= width(start, end);
			}
			for (int i = start; i < end; i = nextEntry(textCache, i))
			{
				int glyph = charWidths[readEntry(textCache, i)] & 0xFF;
				if (alpha >= 255)
				{
					paintModule(g, glyph, left, y, 0);
				}
				else
				{
					Image im = image(glyph);
					int[] rgb = new int[im.getWidth() * im.getHeight()];
					im.getRGB(rgb, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
					for (int p = 0; p < rgb.length; p++)
					{
						rgb[p] = (rgb[p] >>> 24) * alpha / 255 << 24 | rgb[p] & 0xFFFFFF;
					}
					g.drawImage(Image.createRGBImage(rgb, im.getWidth(), im.getHeight(), true), left, y,
							Graphics.TOP | Graphics.LEFT);
				}
				left += advance(readEntry(textCache, i));
			}
		}
	}

	/** Draws the text's lines (split at '\n'). */
	void drawText(Graphics g, byte[] text, int x, int y, int anchor)
	{
		drawLines(g, x, y, anchor, 0, countLines(text, 0, getTextLength(text) - 1, '\n', lineBreaks));
	}

	/**
	 * Wraps the text to width and draws maxLines lines (-1: all) from firstLine; returns the number
	 * of lines drawn. Bit 0x1000 of the anchor, which tells callers to wrap, is not a Graphics bit
	 * and is ignored here.
	 */
	int drawWrappedText(Graphics g, byte[] text, int x, int y, int anchor, int width, int firstLine, int maxLines)
	{
		int count = countWrappedLines(text, 0, getTextLength(text) - 1, width, lineBreaks) - firstLine;
		if (maxLines >= 0 && maxLines < count)
		{
			count = maxLines;
		}
		drawLines(g, x, y, anchor, firstLine, count);
		return count;
	}

	/** Draws fmt with the seconds in value as parameters 0 (minutes), 1 and 2 (the second digits). */
	void drawTimeText(Graphics g, byte[] fmt, int value, int x, int y, int anchor)
	{
		setParam(value / 60, 0);
		setParam(value % 60 / 10, 1);
		setParam(value % 10, 2);
		drawText(g, fmt, x, y, anchor);
	}
}
