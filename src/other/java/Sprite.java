/*
 * Shows either a Font animation (simple) or a text from GameScreen.getString, and can redraw just
 * the area it changed. Each update moves a slide toward its target, then either blinks text or
 * steps animation frames by their frame times. paintAt turns world positions into screen ones and
 * calls paint, which sets the palette variant and the clip before drawing. When layers exist,
 * paint first erases the previously drawn area with background layers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	Font font;
	short[] boundsData;

	/**
	 * True for an animation sprite; setup turns this into a text sprite and reset turns it back.
	 */
	boolean simple = true;

	int depth;
	int posX;
	int posY;
	private int targetX;
	private int targetY;
	private int slideSteps;
	/**
	 * In animation mode this is the animation id, in text mode the id passed to
	 * GameScreen.getString; -1 draws nothing.
	 */
	int animId;
	/**
	 * In animation mode the current frame; in text mode the blink half-period in ticks, where 0
	 * means no blinking.
	 */
	int animFrame;
	int animTick;
	/**
	 * The animation to play when the current one ends, -1 for none. In text mode it holds the
	 * anchor bits, where 0x1000 asks for wrapping.
	 */
	int nextAnim;
	/**
	 * Text width in text mode; in animation mode the count of completed loops, which hasContent
	 * reads.
	 */
	int textWidth;
	/**
	 * Text height in text mode; under flag 0x4000 it counts down the updates left before
	 * shiftView.
	 */
	int textHeight;
	int maxWidth;
	int offsetX;
	int offsetY;
	/**
	 * Bits read here: 0x1 and 0x2 put posX and posY in world coordinates; 0x10 selects the view
	 * clip, 0x20 the full screen, 0x40 the sprite's own clip; 0x1000 calls shiftView at the
	 * animation's end, 0x2000 holds the last frame, 0x4000 starts a countdown, 0x1000000 hides.
	 */
	int flags;
	int variant;

	short[] clipRect;
	short[] savedClip;
	boolean clipped;

	/**
	 * layers[0] is {x, y, w, h, dirty bits} of the area last drawn, with x set to
	 * Integer.MIN_VALUE when there is none; layers[1] and [2] are backgrounds whose attachment
	 * sits at index layer-1.
	 */
	private int[][] layers;
	private Object[] attachments;

	public byte forceClip;

	public Sprite()
	{
		clearLayers();
		resetState();
	}

	/**
	 * Hands offsetX to GameScreen.removeSprite when a timed or ending sprite is done.
	 */
	final void shiftView()
	{
		GameScreen.removeSprite(offsetX);
	}

	final void reset()
	{
		simple = true;
		font = null;
		clipRect = null;
		savedClip = null;
		animId = -1;
		resetState();
		flags = 0x10;
	}

	final boolean setAnim(int _anim)
	{
		if (_anim != animId)
		{
			animId = _anim;
			nextAnim = -1;
			animFrame = 0;
			animTick = 0;
			textWidth = 0;
			return true;
		}
		return false;
	}

	private void resetState()
	{
		depth = 0;
		clearFlags();
		animId = -1;
		nextAnim = -1;
		animFrame = 0;
		animTick = 0;

		textWidth = 0;

		offsetY = -1;

		slideSteps = 0;
		variant = 0;
	}

	// our own text drawing
	final void setup(Font _font, int _variant, int _textID, int _startX, int _borderX, int _animationID,
			int _actionSymbols, int _startFrame)
	{
		// By position, the arguments set the font, the palette variant, the text id, posX, posY,
		// the anchor bits, the wrap width and the blink half-period.
		simple = false;
		font = _font;
		animId = _textID;
		posX = _startX;
		posY = _borderX;
		nextAnim = _animationID;
		maxWidth = _actionSymbols;

		animFrame = _startFrame;
		animTick = 0;

		setVariant(_variant);

		if (layers != null)
		{
			layers[0][4] = 3;
		}
	}

	/**
	 * Applies boundsData to Font before measuring, as paint does before drawing. Each line counts
	 * 11 pixels, less 2 for the last, and the anchor bits give the offsets; the box then grows 2
	 * pixels upward. Example: 2 lines with anchor bit 2 give height 20 and offsetY -10, then 22
	 * and -12.
	 */
	private void measureText()
	{
		if (boundsData != null)
		{
			applyBounds();
		}
		byte[] _text = GameScreen.getString(animId);
		int len = font.getLength(_text);
		if ((nextAnim & 0x1000) != 0)
		{
			textWidth = maxWidth;
			textHeight = (font.countWrappedLines(_text, 0, len - 1, textWidth, Font.charMap) * 11) - 2;
		}
		else
		{
			maxWidth = 0;
			textHeight = (Font.countLines(_text, 0, len - 1, '\n', Font.charMap) * 11) - 2;
			textWidth = font.getTextWidth(_text) + 1;
		}
		if ((nextAnim & 1) != 0)
		{
			offsetX = -(textWidth >> 1);
		}
		else if ((nextAnim & 8) != 0)
		{
			offsetX = -textWidth;
		}
		else
		{
			offsetX = 0;
		}
		if ((nextAnim & 2) != 0)
		{
			offsetY = -(textHeight >> 1);
		}
		else if ((nextAnim & 0x20) != 0)
		{
			offsetY = -textHeight;
		}
		else
		{
			offsetY = 0;
		}
		textHeight += 2;
		offsetY -= 2;
	}

	/**
	 * Copies _b into boundsData. A stored copy that changes length, or changes content while
	 * layers exist, marks a remeasure; an identical copy with layers returns early.
	 */
	final void setBounds(short[] _b)
	{
		if (boundsData != null)
		{
			if (_b.length != boundsData.length)
			{
				boundsData = null;
				if (layers != null)
				{
					layers[0][4] = 3;
				}
			}
			else
			{
				if (layers != null)
				{
					boolean differs = false;
					for (int x = 0; x < _b.length; x++)
					{
						if (_b[x] != boundsData[x])
						{
							differs = true;
							break;
						}
					}
					if (!differs)
					{
						return;
					}
					layers[0][4] = 3;
				}
			}
		}
		if (boundsData == null)
		{
			boundsData = new short[_b.length];
		}
		System.arraycopy(_b, 0, boundsData, 0, _b.length);
	}

	private void applyBounds()
	{
		for (int x = 0; x < boundsData.length; x++)
		{
			Font.setEntry(boundsData[x], x);
		}
	}

	final void clearLayers()
	{
		attachments = null;
		layers = (int[][]) null;
	}

	/**
	 * Fills the first free slot after 0. Creating layers starts with no recorded area and dirty
	 * value 3.
	 */
	private void addLayer(Object _attachment, int[] _params)
	{
		if (layers == null)
		{
			layers = new int[3][];
			layers[0] = new int[5];
			layers[0][0] = Integer.MIN_VALUE;
			layers[0][4] = 3;
			attachments = new Object[2];
		}
		int x = 1;
		while (layers[x] != null)
		{
			x++;
		}
		attachments[x - 1] = _attachment;
		layers[x] = new int[_params.length];
		System.arraycopy(_params, 0, layers[x], 0, _params.length);
	}

	final void addImage(Image _i, int _x, int _y)
	{
		addLayer(_i, new int[] { 0x02, _x, _y });
	}

	final void addRect(int _clr, int _x, int _y, int _w, int _h)
	{
		// The colour is made opaque; an _x of -1 makes drawLayer fill the whole recorded area
		// instead.
		addLayer(null, new int[] { 0x03, (_clr & 0xffffff) | 0xff000000, _x, _y, _w, _h });
	}

	/**
	 * Draws this layer, then each later one recursively, clipped to the recorded area. It returns
	 * false without drawing past layer 2, when no area is recorded, or for an empty slot.
	 */
	final boolean drawLayer(Graphics _g, int _layer)
	{
		if (_layer > 2)
		{
			return false;
		}
		if ((layers[0][0] == Integer.MIN_VALUE) || (layers[_layer] == null))
		{
			return false;
		}
		_g.setClip(layers[0][0], layers[0][1], layers[0][2], layers[0][3]);
		switch (layers[_layer][0])
		{
		case 1:
			Font f = (Font) attachments[_layer - 1];
			f.drawFrame(_g, layers[_layer][1], layers[_layer][2], layers[_layer][3], 0, 0, 0);
			break;
		case 2:
			_g.drawImage((Image) attachments[_layer - 1], layers[_layer][1], layers[_layer][2], 0);
			break;
		case 3:
			if (layers[_layer][2] == -1)
			{
				_g.setColor(layers[_layer][1]);
				_g.fillRect(layers[0][0], layers[0][1], layers[0][2], layers[0][3]);
			}
			else
			{
				_g.setColor(layers[_layer][1]);
				_g.fillRect(layers[_layer][2], layers[_layer][3], layers[_layer][4], layers[_layer][5]);
			}
			break;
		default:
			break;
		}
		drawLayer(_g, _layer + 1);
		return true;
	}

	final void setPosition(int _x, int _y)
	{
		posX = _x;
		posY = _y;
	}

	final void slideTo(int _x, int _y, int _duration)
	{
		targetX = _x;
		targetY = _y;
		slideSteps = _duration;
	}

	final boolean isIdle()
	{
		if (slideSteps == 0)
		{
			return true;
		}
		return false;
	}

	final boolean setAnimation(int _anim, int _nextAnim)
	{
		if (_anim != animId)
		{
			setAnim(_anim);
			nextAnim = _nextAnim;
			return true;
		}
		nextAnim = _nextAnim;
		return false;
	}

	/**
	 * True only right after a completed loop, until the next update moves animTick.
	 */
	final boolean hasContent()
	{
		if ((textWidth < 1) || (animFrame != 0) || (animTick != 0))
		{
			return false;
		}
		return true;
	}

	/**
	 * The width shrinks by however far toScreenX's result lies right of clip[0] minus the view's
	 * left edge, never below 0. The bottom is capped at GameScreen.y - 93 + 187, and the clip
	 * never reaches row 196.
	 */
	static final void setClipRect(Graphics g, short[] clip)
	{
		int x = GameScreen.toScreenX(clip[0]);
		int y = GameScreen.toScreenY(clip[1]);
		int w = clip[2];
		int h = clip[3];
		if ((x > (clip[0] - (GameScreen.x - 88) + 0)) &&
				((w -= (x - (clip[0] - (GameScreen.x - 88) + 0))) < 0))
		{
			w = 0;
		}
		if ((y + h) > ((GameScreen.y - 93) + 187))
		{
			h = ((GameScreen.y - 93) + 187) - y;
		}

		if (y >= 196)
		{
			g.setClip(x, y, w, 0);
		}
		else if ((y + h) > 196)
		{
			g.setClip(x, y, w, 196 - y);
		}
		else
		{
			g.setClip(x, y, w, h);
		}
	}

	final void applyClip(Graphics _g)
	{
		clipped = false;
		if ((flags & 0x40) != 0)
		{
			// Own clipping applies only with forceClip set, or when the font is the scene main
			// sprite's font and animId is none of the four listed; paint restores the saved clip
			// afterwards.
			if ((forceClip != 0) || ((GameScreen.scene.mainSprite != null) &&
					(font == GameScreen.scene.mainSprite.font) &&
					(animId != 69) &&
					(animId != 96) &&
					(animId != 91) &&
					(animId != 95)))
			{
				savedClip[0] = (short) _g.getClipX();
				savedClip[1] = (short) _g.getClipY();
				savedClip[2] = (short) _g.getClipWidth();
				savedClip[3] = (short) _g.getClipHeight();
				clipped = true;
				setClipRect(_g, clipRect);
			}
		}
		else
		{
			if ((flags & 0x10) != 0)
			{
				GameScreen.setViewClip(_g, false);
			}
			else if ((flags & 0x20) != 0)
			{
				_g.setClip(0, 0, 176, 208);
			}
		}
	}

	final boolean paint(Graphics _g, int _x, int _y, boolean isLayer0)
	{
		// Visibility needs an id, a font, and no hide flag 0x1000000.
		boolean visible = (animId != -1) && (font != null) && (((flags & 0x1000000) == 0));

		if (layers != null)
		{
			boolean wasVisible = layers[0][0] != Integer.MIN_VALUE;
			// bit 0: force redraw, bit 1: text must be measured again
			boolean forceDraw = (layers[0][4] & 1) != 0;
			boolean reformat = (layers[0][4] & 2) != 0;
			layers[0][4] = 0;

			if (!simple && reformat)
			{
				measureText();
			}

			int[] clippingArea = new int[4];

			if (visible)
			{
				if (simple)
				{
					// The two subtractions turn the third and fourth entries into width and
					// height.
					font.getAnimRect(clippingArea, animId, animFrame, _x, _y, depth, 0, 0);
					clippingArea[2] -= clippingArea[0];
					clippingArea[3] -= clippingArea[1];
				}
				else
				{
					clippingArea[0] = _x + offsetX;
					clippingArea[1] = _y + offsetY;
					clippingArea[2] = textWidth;
					clippingArea[3] = textHeight;
				}

			}

			if (isLayer0)
			{
				// On the layer-0 pass the sprite is skipped and visible is returned, unless a
				// redraw is forced, an animation frame is at its first tick, or the visibility or
				// the area changed.
				if (!(forceDraw || ((simple) && (animTick == 0)) ||
						((wasVisible != visible) || (clippingArea[0] != layers[0][0]) || (clippingArea[1] != layers[0][1]) ||
								(clippingArea[2] != layers[0][2]) || (clippingArea[3] != layers[0][3]))))
				{
					return visible;
				}

				// Erases the old area by repainting the backgrounds over it, then restores the
				// caller's clip.
				if (wasVisible)
				{
					int[] _temp = new int[4];
					_temp[0] = _g.getClipX();
					_temp[1] = _g.getClipY();
					_temp[2] = _g.getClipWidth();
					_temp[3] = _g.getClipHeight();
					if (drawLayer(_g, 1))
					{
						_g.setClip(_temp[0], _temp[1], _temp[2], _temp[3]);
					}
				}
			}
			if (visible)
			{
				// Keeps the area for the next comparison and erasure.
				layers[0][0] = clippingArea[0];
				layers[0][1] = clippingArea[1];
				layers[0][2] = clippingArea[2];
				layers[0][3] = clippingArea[3];
			}
			else
			{
				layers[0][0] = Integer.MIN_VALUE;
			}
		}

		if (!visible)
		{
			return false;
		}
		font.setPalette(variant);

		applyClip(_g);

		if (simple)
		{
			font.drawAnim(_g, animId, animFrame, _x, _y, depth, 0, 0);
		}
		else
		{
			if (boundsData != null)
			{
				applyBounds();
			}
			if (maxWidth != 0)
			{
				font.drawWrappedText(_g, GameScreen.getString(animId), _x, _y, nextAnim, maxWidth, 0, -1);
			}
			else
			{
				font.drawText(_g, GameScreen.getString(animId), _x, _y, nextAnim);
			}
		}

		if (clipped)
		{
			_g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
		}

		return true;
	}

	final boolean paintAt(boolean isLayer0)
	{
		int x = posX;
		int y = posY;

		if ((flags & 0x1) != 0)
		{
			// The view's left edge is GameScreen.x - 88 and its top is GameScreen.y - 93, with 9
			// more pixels downward.
			x = x - (GameScreen.x - 88) + 0;
		}
		if ((flags & 0x2) != 0)
		{
			y = y - (GameScreen.y - 93) + 9;
		}

		return paint(GameScreen.graphics, x, y, isLayer0);
	}

	final void update()
	{
		if (slideSteps != 0)
		{
			// Each step covers the remaining distance over the steps left, so the last step lands
			// on the target: 0 to 10 in 3 steps goes 3, 6, 10.
			posX += (targetX - posX) / (slideSteps);
			posY += (targetY - posY) / (slideSteps);
			slideSteps--;
		}

		if (!simple)
		{
			if (animFrame > 0)
			{
				// Shown for animFrame ticks, then hidden for animFrame ticks: with 5, ticks 0..4
				// show and ticks 5..9 hide.
				if ((animTick++ % (animFrame << 1)) < animFrame)
				{
					removeFlags(0x1000000);
					return;
				}
				addFlags(0x1000000);
			}
			return;
		}

		if ((flags & 0x4000) != 0)
		{
			if (textHeight > 0)
			{
				textHeight--;
			}
			if (textHeight <= 0)
			{
				shiftView();
				return;
			}
		}

		// The scaling cancels for non-negative times: 3 becomes 30, 7680, 768, then 3, so a frame
		// lasts that many updates, and 0 or 1 advances every update.
		int _delay = ((font.getFrameTime(animId, animFrame) * 10 << 8) / 10 >> 8);
		animTick++;

		if (animTick < _delay)
		{
			return;
		}

		advanceFrame();
	}

	final void advanceFrame()
	{
		animTick = 0;
		animFrame++;
		if (animFrame >= (font.getFrameCount(animId)))
		{
			// The queued animation takes over; if it is the one already playing, setAnim refuses
			// and play restarts at frame 0.
			if (nextAnim >= 0)
			{
				if (!setAnim(nextAnim))
				{
					animFrame = 0;
				}
				return;
			}
			if ((flags & 0x1000) != 0)
			{
				shiftView();
				return;
			}
			if ((flags & 0x2000) != 0)
			{
				animFrame = (font.getFrameCount(animId)) - 1;
				return;
			}
			// A plain loop restarts at frame 0 and counts itself in textWidth.
			animFrame = 0;
			textWidth++;
		}
	}

	final void setBoundsRect(int _x, int _y, int _w, int _h)
	{
		addFlags(0x40);
		if (clipRect == null)
		{
			clipRect = new short[4];
		}
		if (savedClip == null)
		{
			savedClip = new short[4];
		}
		Rect.set(clipRect, _x, _y, _w, _h);
	}

	public final void setMaxWidth(int _newW)
	{
		maxWidth = _newW;
	}

	public final void setOffsetX(int _ox)
	{
		offsetX = _ox;
	}

	public final void setOffsetY(int _oy)
	{
		offsetY = _oy;
	}

	public final int getOffsetY()
	{
		return offsetY;
	}

	final void setFlags(int _flags, int _all)
	{
		flags &= ~_all;
		flags |= _flags;
	}

	final void moveY(int _dy)
	{
		posY += _dy;
	}

	final void setLastFrame()
	{
		animFrame = (font.getFrameCount(animId)) - 1;
	}

	final void addFlags(int _flags)
	{
		flags |= _flags;
	}

	final void removeFlags(int _flags)
	{
		flags &= ~_flags;
	}

	final boolean hasFlag(int _flag)
	{
		if ((flags & _flag) != 0)
		{
			return true;
		}
		return false;
	}

	final void clearFlags()
	{
		flags = 0;
	}

	final void setVariant(int _stringIndex)
	{
		if (variant != _stringIndex && layers != null)
		{
			// A palette change forces the next paint to redraw even when the area is the same.
			layers[0][4] |= 1;
		}

		variant = _stringIndex;
	}

	final void setTextHeight(int _newHeight)
	{
		textHeight = _newHeight;
		setFlags(0x4000, 0x7000);
	}

}
