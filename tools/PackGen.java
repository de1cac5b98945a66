import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's numbered data packs into src/main/resources: files 0 to 24, in their plainest
 * working form. Art is placeholder (each module a solid box with a darker 1-px border), the font is
 * drawn from the system font "SansSerif", every text is its own id in digits (with the parameter
 * marks its callers fill), the levels are one small room each, and the sounds are short tones.
 * <p>
 * Run from the project root with JDK 11 or later: {@code java tools/PackGen.java}
 * <p>
 * Pack: u16 record count, u16 chunk count (1), u16 first record of the chunk (0), i32 offset of
 * each record and of the end, then each record as one pad byte (skipped by the reader) followed by
 * its data; all little-endian. Sprite records follow the layout at the top of Sprite.java.
 */
public class PackGen
{
	static final String DIR = "src/main/resources/";
	/** Ticks per animation frame. */
	static final int T = 3;
	/**
	 * Per fighter role (sheets /24 #0, /0 #5, #6, #7): {animation, dx, dy}, the root motion of the
	 * animation's second frame (dx forward, dy down) for the actions that move by the frame tables
	 * (Fighter.actionFlags bit 64; x only without bit 128, y only without bit 0x400000), found through
	 * Fighter.actionMap. The heights fit a room of 96-px storeys whose floor tiles are the storey's
	 * last tile row: a hero 72 px tall jumps up 18 px to hang 78 px below a ledge's top
	 * (Fighter.planFlee2), climbs the 78 px in the climb's first action (no wall test) and walks
	 * onto the ledge in its second (with the wall test), and lowers himself by 39 + 39 px.
	 */
	static final int[][][] MOTION = {
			{{88, 0, 39}, {8, 0, 39}, {92, 16, -78}, {7, 16, 0}, {93, 0, 24}, {12, 0, 24}, {89, 0, -18},
					{48, 0, -18}, {91, 64, 0}, {59, -16, 0}, {83, 8, 0}, {69, 32, 0}, {70, 16, 0}, {95, 96, 0},
					{10, -8, 0}, {2, 16, 0}, {6, 8, 0}, {72, -4, 0}, {1, 12, 0}, {40, 12, 0}, {94, 96, 0}, {35, 12, 0},
					{90, 0, 8}, {65, 0, 72}, {75, 8, 0}, {26, -12, 0}, {23, -12, 0}, {53, 12, 0}},
			{{20, 0, 8}, {19, 0, 72}, {13, -12, 0}, {10, -12, 0}, {9, 12, 0}},
			{{9, -12, 0}, {7, -12, 0}, {6, 12, 0}},
			{{4, 0, 8}, {10, 0, 72}, {17, -12, 0}, {0, -12, 0}, {3, 12, 0}}};
	/** Per fighter role: the box (w, h), which Fighter sets from the frame tables; the sheets draw the same box. */
	static final int[][] SIZE = {{24, 72}, {24, 72}, {24, 72}, {20, 64}};
	/**
	 * /0 records: box width, height, the y of its bottom (-16 for objects snapped to the floor row),
	 * palettes (those that Actor's table, the HUD and the effect calls select).
	 */
	static final int[][] OBJECTS = {{12, 12, 0, 2}, {4, 4, 0, 1}, {16, 12, 0, 1}, {10, 10, 0, 1}, {8, 4, -17, 2},
			{24, 72, 0, 4}, {24, 72, 0, 1}, {20, 64, 0, 1}, {34, 60, -16, 1}, {40, 70, 0, 1}, {40, 10, -16, 1},
			{12, 60, -16, 1}, {46, 12, -16, 1}, {46, 10, -16, 1}, {16, 16, 0, 1}, {34, 60, -16, 1}, {46, 12, -16, 1},
			{8, 12, -16, 3}, {16, 16, 0, 2}, {8, 8, 0, 1}, {24, 4, -20, 1}, {16, 16, 0, 1}, {16, 32, 0, 1},
			{16, 16, 0, 1}, {16, 16, 0, 1}, {16, 16, 0, 1}, {8, 8, 0, 2}, {10, 10, -16, 1}};

	public static void main(String[] args) throws IOException
	{
		// /0: object, effect and HUD sheets 0-27 (sprite ids of Actor's table and of the HUD)
		List<byte[]> bank = new ArrayList<>();
		for (int n = 0; n < OBJECTS.length; n++)
		{
			int[] o = OBJECTS[n];
			int[][] own = n == 8 ? new int[][] {{1, 40, 6, -20, -82}, {2, 40, 4, -20, -20}}
					: n == 26 ? new int[][] {{0, 12, 12, 0, 0}} : n == 27 ? new int[][] {{2, 12, 12, 0, 0}} : new int[0][];
			bank.add(actors(o[0], o[1], o[2], 32, n >= 5 && n <= 7, own, hues(n, o[3])).bytes());
		}
		pack(0, bank);
		pack(1, List.of(font()));
		pack(2, tables());
		// /3 menu art, drawn at (120, 148) unless said: 0 logo, 1 intro (animation 0), 2 menu background
		// (palettes = menu kinds 0 and 1; frame 1 over it on the title), 3 bottom panel, 4 the mark that
		// the main menu draws right of item 4106 (7 px high), 5-8 the 8238 two-choice screen:
		// background, panel, choice bar (at y 74 or 222), marks
		pack(3, List.of(boxes(new int[] {0x803020}, new int[] {160, 60, -80, -30}),
				boxes(new int[] {0x306090}, new int[] {40, 40, -80, -20}, new int[] {40, 40, -40, -20},
						new int[] {40, 40, 0, -20}, new int[] {40, 40, 40, -20}),
				boxes(new int[] {0x202848, 0x203820}, new int[] {240, 297, -120, -148}, new int[] {180, 40, -90, -120}),
				boxes(new int[] {0x404060}, new int[] {240, 24, -120, 109}),
				boxes(new int[] {0xff4040}, new int[] {16, 7, 0, 0}),
				boxes(new int[] {0x182018, 0x281818}, new int[] {240, 297, -120, -148}),
				boxes(new int[] {0x304030, 0x403030}, new int[] {200, 200, -100, -100}),
				boxes(new int[] {0x806020}, new int[] {220, 36, -110, -18}),
				boxes(new int[] {0xffffff}, new int[] {10, 10, -110, 64}, new int[] {10, 10, -104, 64},
						new int[] {10, 10, -110, -84}, new int[] {10, 10, -104, -84})));
		// /4 text banks 0-4, each up to the largest index the code uses
		pack(4, List.of(texts(0, 4), texts(1, 149), texts(2, 50), texts(3, 19), texts(4, 15)));
		pack(5, List.of(tileset()));
		for (int l = 0; l <= 14; l++)
		{
			pack(6 + l, level(l));
		}
		// /21 loading popups, one per menu kind 0-3 (frame 2 is drawn at (240, 310) under cut-scene text)
		List<byte[]> popups = new ArrayList<>();
		for (int k = 0; k < 4; k++)
		{
			popups.add(boxes(new int[] {hues(k + 3, 1)[0]}, new int[] {70, 60, -100, -160}, new int[] {70, 60, -100, -100},
					new int[] {80, 100, -80, -110}));
		}
		pack(21, popups);
		pack(22, sounds());
		// /23 #1 the menu cursor panel; /24 #0 the hero, palette 1 the guard, 2 the hero without the sword
		pack(23, List.of(hud(), boxes(new int[] {0xffd040}, new int[] {8, 8, 0, 3})));
		pack(24, List.of(actors(SIZE[0][0], SIZE[0][1], 0, 97, true, new int[0][], 0x60a0ff, 0xc03030, 0xa0d0ff).bytes()));
	}

	/** Little-endian writer. */
	static class Out extends ByteArrayOutputStream
	{
		Out u8(int v)
		{
			write(v);
			return this;
		}

		Out u16(int v)
		{
			return u8(v).u8(v >> 8);
		}

		Out i32(int v)
		{
			return u16(v).u16(v >> 16);
		}

		Out add(byte[] b)
		{
			write(b, 0, b.length);
			return this;
		}
	}

	static void pack(int name, List<byte[]> records) throws IOException
	{
		Out o = new Out().u16(records.size()).u16(1).u16(0);
		int pos = 6 + 4 * (records.size() + 1);
		for (byte[] r : records)
		{
			o.i32(pos);
			pos += 1 + r.length;
		}
		o.i32(pos);
		for (byte[] r : records)
		{
			o.u8(0).add(r);
		}
		Files.write(Paths.get(DIR + name), o.toByteArray());
	}

	/** A sprite record: modules in one row of each palette's PNG, frames of parts, animations. */
	static class Sheet
	{
		List<int[]> modules = new ArrayList<>();
		Out frames = new Out();
		Out anims = new Out();
		int frameCount;
		int animCount;
		int palettes;
		/** The palettes' images when they are drawn elsewhere (the font). */
		BufferedImage[] images;

		Sheet(int palettes)
		{
			this.palettes = palettes;
		}

		/** A module with its colour in each palette (the last one repeats). */
		int module(int w, int h, int... rgb)
		{
			int[] m = Arrays.copyOf(new int[] {w, h}, 2 + palettes);
			for (int p = 0; p < palettes; p++)
			{
				m[2 + p] = rgb[Math.min(p, rgb.length - 1)];
			}
			modules.add(m);
			return modules.size() - 1;
		}

		/** A frame of parts {module, dx, dy}. */
		int frame(int... parts)
		{
			frames.u8(parts.length / 3);
			for (int i = 0; i < parts.length; i += 3)
			{
				frames.u16(parts[i]).u16(parts[i + 1]).u16(parts[i + 2]).u8(0);
			}
			return frameCount++;
		}

		/** An animation of {frame, ox, oy}, T ticks each. */
		void anim(int... f)
		{
			anims.u8(f.length / 3);
			for (int i = 0; i < f.length; i += 3)
			{
				anims.u16(f[i]).u16(f[i + 1]).u16(f[i + 2]).u8(T);
			}
			animCount++;
		}

		byte[] bytes() throws IOException
		{
			Out o = new Out().u16(modules.size());
			int w = 0;
			int h = 1;
			for (int[] m : modules)
			{
				o.u16(m[0]).u16(m[1]);
				w += m[0];
				h = Math.max(h, m[1]);
			}
			o.u16(frameCount).add(frames.toByteArray()).u16(animCount).add(anims.toByteArray()).u8(palettes);
			for (int p = 0; p < palettes; p++)
			{
				BufferedImage im = images != null ? images[p] : new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = im.createGraphics();
				for (int x = 0, i = 0; images == null && i < modules.size(); x += modules.get(i++)[0])
				{
					int[] m = modules.get(i);
					g.setColor(new Color(tint(m[2 + p], 60)));
					g.fillRect(x, 0, m[0], m[1]);
					g.setColor(new Color(m[2 + p]));
					g.fillRect(x + 1, 1, m[0] - 2, m[1] - 2);
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(im, "png", png);
				o.i32(png.size()).add(png.toByteArray());
			}
			return o.toByteArray();
		}
	}

	/** Darkens the colour to pct percent. */
	static int tint(int rgb, int pct)
	{
		return (rgb >> 16 & 255) * pct / 100 << 16 | (rgb >> 8 & 255) * pct / 100 << 8 | (rgb & 255) * pct / 100;
	}

	/** count plain colours, a quarter turn of hue apart, starting at a hue picked by n. */
	static int[] hues(int n, int count)
	{
		int[] c = new int[count];
		for (int p = 0; p < count; p++)
		{
			c[p] = Color.HSBtoRGB((n * 0.13f + p * 0.25f) % 1, 0.6f, 0.9f) & 0xffffff;
		}
		return c;
	}

	/**
	 * An actor sheet: every animation has two frames of a w x h box whose bottom centre is at
	 * (0, bottom), as Actor and Fighter draw; a marker on the front side moves 3 px between the two
	 * frames. With distinct set (the fighters, whose frame tables give per-frame root motion),
	 * animation a has frames 2a and 2a+1 and its marker height tells it apart; otherwise four
	 * marker heights are shared. own lists animations drawn as one box {anim, w, h, dx, dy} instead
	 * (HUD icons drawn from the top left, the gate's beams).
	 */
	static Sheet actors(int w, int h, int bottom, int anims, boolean distinct, int[][] own, int... pal)
	{
		Sheet s = new Sheet(pal.length);
		int body = s.module(w, h, pal);
		int[] dark = pal.clone();
		for (int p = 0; p < dark.length; p++)
		{
			dark[p] = tint(dark[p], 40);
		}
		int mark = s.module(4, 4, dark);
		int shapes = distinct ? anims : 4;
		for (int k = 0; k < shapes; k++)
		{
			int y = bottom - h + 1 + k * 5 % Math.max(1, h - 8);
			boolean small = w < 10 || h < 10;
			s.frame(small ? new int[] {body, -w / 2, bottom - h} : new int[] {body, -w / 2, bottom - h, mark, w / 2 - 5, y});
			s.frame(small ? new int[] {body, -w / 2, bottom - h - 1} : new int[] {body, -w / 2, bottom - h, mark, w / 2 - 5, y + 3});
		}
		next: for (int a = 0; a < anims; a++)
		{
			for (int[] o : own)
			{
				if (o[0] == a)
				{
					int f = s.frame(s.module(o[1], o[2], pal), o[3], o[4]);
					s.anim(f, 0, 0, f, 0, 0);
					continue next;
				}
			}
			int k = a % shapes;
			s.anim(2 * k, 0, 0, 2 * k + 1, 0, 0);
		}
		return s;
	}

	/** Frame f is box f {w, h, dx, dy} on its own module; animation 0 shows the frames in order. */
	static byte[] boxes(int[] pal, int[]... f) throws IOException
	{
		Sheet s = new Sheet(pal.length);
		int[] seq = new int[f.length * 3];
		for (int i = 0; i < f.length; i++)
		{
			seq[i * 3] = s.frame(s.module(f[i][0], f[i][1], pal), f[i][2], f[i][3]);
		}
		s.anim(seq);
		return s.bytes();
	}

	/**
	 * /23 #0, the HUD and menu marks: frames 0-3 the enemy's empty and full health cells and the
	 * hero's, drawn from the top left; animation 4 the busy mark; 5-8 the arrows left of, right of,
	 * above and below a title. Modules up to 20 exist, since the bank loader may cut module 20.
	 */
	static byte[] hud() throws IOException
	{
		Sheet s = new Sheet(1);
		int[] cells = {0x202040, 0x4060ff, 0x402020, 0xff3030};
		for (int c : cells)
		{
			s.frame(s.module(5, 10, c), 0, 0);
		}
		int busy = s.module(10, 10, 0xffffff);
		int arrow = s.module(6, 8, 0xffd040);
		while (s.modules.size() < 21)
		{
			s.module(1, 1, 0);
		}
		for (int a = 0; a < 4; a++)
		{
			s.anim(a, 0, 0);
		}
		s.anim(s.frame(busy, 0, 0), 0, 0, s.frame(busy, 1, 1), 0, 0);
		int f = s.frame(arrow, -3, -4);
		int[][] dir = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
		for (int[] d : dir)
		{
			s.anim(f, 0, 0, f, d[0], d[1], f, 2 * d[0], 2 * d[1], f, d[0], d[1]);
		}
		return s.bytes();
	}

	/** The glyph order of the font, text 8236: printable ASCII without 'a'-'y' (the font maps them to 'A'-'Y'). */
	static final String GLYPHS;
	static
	{
		StringBuilder b = new StringBuilder();
		for (char c = ' '; c <= '~'; c++)
		{
			if (c < 'a' || c > 'y')
			{
				b.append(c);
			}
		}
		GLYPHS = b.toString();
	}

	/** /1 #0: one 12-px module per glyph, its advance plus one blank column wide; palettes white, yellow, grey, light blue. */
	static byte[] font() throws IOException
	{
		int[] colours = {0xffffff, 0xffe040, 0xa0a0a0, 0x80c0ff};
		Sheet s = new Sheet(colours.length);
		Font f = new Font(Font.SANS_SERIF, Font.BOLD, 11);
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
		int w = 0;
		for (char c : GLYPHS.toCharArray())
		{
			w += s.modules.get(s.module(Math.max(2, fm.charWidth(c) + 1), 12, 0))[0];
		}
		s.images = new BufferedImage[colours.length];
		for (int p = 0; p < colours.length; p++)
		{
			s.images[p] = new BufferedImage(w, 12, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = s.images[p].createGraphics();
			g.setFont(f);
			g.setColor(new Color(colours[p]));
			for (int i = 0, x = 0; i < GLYPHS.length(); x += s.modules.get(i++)[0])
			{
				g.drawString(GLYPHS.substring(i, i + 1), x, 10);
			}
		}
		return s.bytes();
	}

	/**
	 * Text bank b: u16 count, one length byte per text (a 2-byte big-endian length with the top bit
	 * set from 128 up), then the texts. Text id = b << 12 | index; each is its id in digits, with
	 * the marks of the parameters its callers set (byte 1 + slot digit: a number, byte 2 + slot
	 * digit: the text with that id).
	 */
	static byte[] texts(int b, int count)
	{
		Out o = new Out().u16(count);
		Out strings = new Out();
		for (int i = 0; i < count; i++)
		{
			int id = b << 12 | i;
			String marks;
			switch (id)
			{
			case 8220: // a number: results values, bonus
			case 8237: // progress percent
			case 16396: // script text mode 5: a number
				marks = " \u00010";
				break;
			case 8221: // a time: minutes, then the two digits of the seconds
			case 4235: // results label of the play time, drawn with the time set
				marks = " \u00010:\u00011\u00012";
				break;
			case 8222: // position / count
				marks = " \u00010/\u00011";
				break;
			case 8225: // an option's on/off text
				marks = " \u00020";
				break;
			default:
				marks = "";
			}
			byte[] t = (id == 8236 ? GLYPHS : id + marks).getBytes(StandardCharsets.ISO_8859_1);
			if (t.length < 128)
			{
				o.u8(t.length);
			}
			else
			{
				o.u8(t.length >> 8 | 0x80).u8(t.length);
			}
			strings.add(t);
		}
		return o.add(strings.toByteArray()).toByteArray();
	}

	/** /5 #0: 16x16 modules only: back wall, floor, wall, back wall lighter; two palettes. */
	static byte[] tileset() throws IOException
	{
		Sheet s = new Sheet(2);
		s.module(16, 16, 0x303048, 0x304030);
		s.module(16, 16, 0xa08050, 0x908060);
		s.module(16, 16, 0x707080, 0x708070);
		s.module(16, 16, 0x383858, 0x385038);
		return s.bytes();
	}

	/** Opcode bytes: the tag, then 16-bit arguments. */
	static byte[] op(int tag, int... args)
	{
		Out o = new Out().u8(tag);
		for (int a : args)
		{
			o.u16(a);
		}
		return o.toByteArray();
	}

	/** A timed script entry: u16 time, s8 opcode count, the opcodes. */
	static byte[] entry(int time, byte[]... ops)
	{
		Out o = new Out().u16(time).u8(ops.length);
		for (byte[] b : ops)
		{
			o.add(b);
		}
		return o.toByteArray();
	}

	/** A script of one camera block: u16 id, s8 block count, 2 unused bytes; s8 type 1, 1 unused byte, s16 entry count, the entries. */
	static byte[] script(int id, byte[]... entries)
	{
		Out o = new Out().u16(id).u8(1).u16(0).u8(1).u8(0).u16(entries.length);
		for (byte[] e : entries)
		{
			o.add(e);
		}
		return o.toByteArray();
	}

	/**
	 * An object record: s8 word count, type, id, x, y (bottom centre), unused, start animation, flags,
	 * extras. The flags' low byte starts the object's persistent flags: 2 it is updated, 4 drawn.
	 */
	static void object(Out o, int type, int id, int x, int y, int anim, int... extras)
	{
		o.u8(7 + extras.length).u16(type).u16(id).u16(x).u16(y).u16(0).u16(anim).u16(6);
		for (int e : extras)
		{
			o.u16(e);
		}
	}

	/**
	 * Collision tile types (the page holds 2 * type, 255 empty) by map character: the type is the
	 * character's index. By Actor.tileFlags and Fighter's tests: 0 '#' and 2 '=' solid ground; 8 '['
	 * and 9 ']' the left and right end of a floor with a wall below, 10 '<' and 11 '>' over empty
	 * space (Actor.cornerTile); a hero facing right grabs 3, 4, 8 and 10, facing left 3, 4, 9 and 11.
	 */
	static final String TILE_TYPES = "#1=Hh5()[]<>";
	/** Tile rows of every level page (see map). */
	static final int H = 20;

	/**
	 * The rooms of level l, H tile rows: row 0 above the room grid (GameScreen.snapToCellY starts it
	 * 16 px down), then three storeys of 96 px whose last tile row (6, 12, 18) is their floor, and
	 * row 19 under the room, empty and never in view: GameScreen.markRow marks 30 tiles from the
	 * view's left column, which while a script runs need not be the room's, and on the floor row 18
	 * would run past a 19-row page (empty, so that the map overview, which tests a room row's first
	 * tile row, 19, finds no second room row). A fighter stands on y 96, 192 or 288, and objects
	 * snapped to a storey's floor have y 112, 208 or 304. Level 0 is two rooms wide: a middle ledge
	 * (row 12) to climb, a high ledge (row 6) to fall from, then the room with the gate, the fighter
	 * and the exit. The others are one room with a middle ledge.
	 */
	static String[] map(int l)
	{
		int w = l == 0 ? 60 : 30;
		char[][] m = new char[H][w];
		for (int y = 0; y < H; y++)
		{
			Arrays.fill(m[y], '.');
			m[y][0] = m[y][w - 1] = '#';
		}
		Arrays.fill(m[0], '#');
		Arrays.fill(m[18], '=');
		Arrays.fill(m[19], '.');
		fill(m[12], 12, l == 1 ? 20 : 23); // in level 1 a loose floor lies in columns 21-23
		if (l == 0)
		{
			fill(m[6], 18, 26);
		}
		String[] rows = new String[H];
		for (int y = 0; y < H; y++)
		{
			rows[y] = new String(m[y]);
		}
		return rows;
	}

	/** A floor from column a to b: its ends '<' and '>', over empty space. */
	static void fill(char[] row, int a, int b)
	{
		Arrays.fill(row, a, b + 1, '=');
		row[a] = '<';
		row[b] = '>';
	}

	/**
	 * Level l, pack 6 + l. Record 0 the objects, 1 the scripts, 2-5 the pages: back wall, floors and
	 * walls, an empty page, the collision page, all as map(l) lays them out. Every level but the
	 * cut-scene level 14 has the exit: a door and a trigger that runs script 1, whose opcode 76 ends
	 * the level.
	 */
	static List<byte[]> level(int l)
	{
		Out o = new Out();
		List<byte[]> scripts = new ArrayList<>();
		// hero: facing right, intro script 50 (none in the cut-scene level), camera follows, no end script
		object(o, 0, 1, 40, 288, 96, 1, l == 14 ? -1 : 50, -1, -1, -1);
		byte[] end = op(76);
		int exit = map(l)[0].length() * 16 - 40;
		if (l != 14)
		{
			// intro script 50: fade in (opcode 77: from 255 to 0 in 1000 ms) and give the hero (id 1)
			// to the keys (opcode 90: phase 1, in which Fighter reads the input); in level 0 the hero
			// starts without the sword (opcode 93) and finds it in the room
			byte[] fade = new Out().u8(77).u8(255).u8(0).u16(1000).i32(0).toByteArray();
			byte[] control = new Out().u8(90).u16(1).u8(1).toByteArray();
			// in level 1 also opcode 107 (stat 3: the hidden floors of type 44 take their tiles)
			scripts.add(script(50, l == 0 ? entry(0, fade, control, op(93)) : l == 1 ? entry(0, fade, control, op(107)) : entry(0, fade, control)));
			// exit door, mode 5: stands still; in level 1 mode 0: closed until opcode 83 opens it
			object(o, 35, 2, exit, 288, 0, l == 1 ? 0 : 5, -1, -1, -1, -1, -1);
			object(o, 1, 3, exit - 24, 208, 0, 48, 96, 1, 1, 0, 0); // trigger 48x96 (top left), fires on entry, script 1
			scripts.add(script(1, entry(0, end)));
		}
		if (l == 0)
		{
			object(o, 28, 4, 104, 288, 0, -1, -1, -1, -1, -1, -1); // potion
			object(o, 38, 5, 152, 288, 0, -1, -1, -1, -1, -1, -1); // sword, no script
			object(o, 45, 6, 240, 262, 4, -1, -1, -1, -1, -1, -1); // collectible
			for (int k = 0; k < 5; k++)
			{
				object(o, 46, 30 + k, 240 + 32 * k, 166, 4, -1, -1, -1, -1, -1, -1); // collectibles worth 5, on the middle ledge
			}
			object(o, 5, 7, 552, 288, 2, 0, 8, -1, -1, -1, -1); // button: raises gate 8 while pressed
			object(o, 4, 8, 648, 288, 0, 0, 0, 1, 2, 0, -1); // gate: speed 0, anims 0/1/2, starts closed
			object(o, 18, 10, 792, 288, 0, -1, 0, -1, -1, -1, -1); // sword fighter, facing left
			object(o, 1, 16, 64, 208, 0, 48, 96, 1, 2, 0, 0); // trigger: script 2
			object(o, 1, 17, 384, 16, 0, 48, 96, 1, 3, 0, 0); // trigger on the high ledge: script 3
			// tutorial text (script text 0 = text 12288, mode 0), the camera moving to the ledges
			// (opcode 21 by tick 24), a wait (opcode 73: mode 5, 500 ms), then a checkpoint; a secret
			scripts.add(script(2, entry(0, op(70, 0, 2500, 0)), entry(24, op(21, 320, 160)), entry(30, op(73, 5, 500)),
					entry(72, op(92))));
			scripts.add(script(3, entry(0, op(105, 0))));
		}
		if (l == 1)
		{
			object(o, 27, 20, 120, 288, 0, 500, 500, -1, -1, -1, -1); // chopper: attack and retreat delays (ms)
			object(o, 13, 21, 216, 288, 2, -1, -1, -1, -1, -1, -1); // spikes
			object(o, 8, 22, 264, 288, 2, 4, -1, -1, -1, -1, -1); // button that starts script 4
			object(o, 40, 23, 312, 288, 0, -1, -1, -1, -1, -1, -1); // block
			object(o, 14, 24, 360, 192, 4, -1, -1, -1, -1, -1, -1); // loose floor at the middle ledge's end
			object(o, 24, 25, 240, 112, 0, 101, 0, 2, -1, -1, -1); // path mover: first node, route 0, starts at once
			o.u8(7).u16(1001).u16(101).u16(240).u16(112).u16(102).u16(1).u16(500); // path nodes: id, x, y, next, wait mode, ms
			o.u8(7).u16(1001).u16(102).u16(420).u16(112).u16(101).u16(1).u16(500);
			// hidden floor (type 44) over the start, x 48-96 (columns 3-6): with stat 3 a floor,
			// drawn once stood on (flags 2: updated, not drawn)
			o.u8(7).u16(44).u16(26).u16(72).u16(208).u16(0).u16(0).u16(2);
			scripts.add(script(4, entry(0, op(83, 2)))); // opens the exit door
		}
		// cut-scenes: before level 0 (script 43) and the two endings (14 here, 171 in level 1), full-screen text then 76
		if (l == 14)
		{
			scripts.add(script(43, entry(0, op(70, 13, 3000, 2)), entry(96, end)));
			scripts.add(script(14, entry(0, op(70, 14, 3000, 2)), entry(96, end)));
		}
		if (l == 1)
		{
			scripts.add(script(171, entry(0, op(70, 15, 3000, 2)), entry(96, end)));
		}
		Out s = new Out().u8(scripts.size());
		for (byte[] b : scripts)
		{
			s.add(b);
		}
		String[] map = map(l);
		int w = map[0].length();
		int[][] pages = new int[4][w * H];
		for (int y = 0; y < H; y++)
		{
			for (int x = 0; x < w; x++)
			{
				char c = map[y].charAt(x);
				pages[0][x + y * w] = (x / 3 + (y + 2) / 3) % 2 * 6;
				pages[1][x + y * w] = c == '#' ? 4 : c == '.' ? 255 : 2;
				pages[2][x + y * w] = 255;
				pages[3][x + y * w] = TILE_TYPES.indexOf(c) < 0 ? 255 : 2 * TILE_TYPES.indexOf(c);
			}
		}
		List<byte[]> records = new ArrayList<>(List.of(o.toByteArray(), s.toByteArray()));
		for (int p = 0; p < 4; p++)
		{
			// w, h, tileset (/5 record, -1 none), kind, palette, anchor (-1 the view), empty tile (255: byte tiles)
			Out page = new Out().u16(w).u16(H).u16(p < 2 ? 0 : -1).u16(0).u16(0).u16(-1).u16(255);
			for (int t : pages[p])
			{
				page.u8(t);
			}
			records.add(page.toByteArray());
		}
		return records;
	}

	/**
	 * /2: per fighter role r, record 2r one row (x, y, size row) per frame of the role's sheet, x and
	 * y the root motion (MOTION on the second frame of an animation), and record 2r+1 the one size
	 * row (w, h: SIZE); record 8 (x, y) pairs per animation frame, 127,127 = no extra layer.
	 */
	static List<byte[]> tables()
	{
		int[] anims = {97, 32, 32, 32};
		List<byte[]> records = new ArrayList<>();
		for (int r = 0; r < 4; r++)
		{
			Out rows = new Out().u16(anims[r] * 2);
			for (int a = 0; a < anims[r]; a++)
			{
				int[] step = {a, 0, 0};
				for (int[] m : MOTION[r])
				{
					step = m[0] == a ? m : step;
				}
				rows.u16(0).u16(0).u16(0).u16(step[1]).u16(step[2]).u16(0);
			}
			records.add(rows.toByteArray());
			records.add(new Out().u16(1).u16(SIZE[r][0]).u16(SIZE[r][1]).toByteArray());
		}
		Out layer = new Out();
		for (int i = 0; i < 8; i++)
		{
			layer.u16(127).u16(127);
		}
		records.add(layer.toByteArray());
		return records;
	}

	/** /22 records 0-21: a 0.08 s sine tone each, 8 kHz 8-bit mono WAV (first byte 'R' picks audio/x-wav). */
	static List<byte[]> sounds()
	{
		List<byte[]> records = new ArrayList<>();
		for (int i = 0; i < 22; i++)
		{
			int n = 640;
			Out o = new Out();
			o.add("RIFF".getBytes()).i32(36 + n).add("WAVEfmt ".getBytes()).i32(16).u16(1).u16(1).i32(8000).i32(8000)
					.u16(1).u16(8).add("data".getBytes()).i32(n);
			for (int k = 0; k < n; k++)
			{
				o.u8(128 + (int) (60 * Math.sin(2 * Math.PI * (300 + 40 * i) * k / 8000)));
			}
			records.add(o.toByteArray());
		}
		return records;
	}
}
