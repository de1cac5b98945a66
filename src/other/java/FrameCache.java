/*
 * Decodes indexed-colour frames read through StreamReader into ARGB arrays and draws them with
 * Nokia DirectGraphics. load reads the flags, palettes and coded data, then the start of each
 * frame. initCache has to follow load and come before drawFrame. Decoded frames live in
 * cachedFrames at palette times frameCount plus frame, and a partial cache reuses a ring of slots
 * in turn.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameCache
{

	/**
	 * Format bits: 0x400 means fixed-size raw frames, 0x80000 a per-frame size table, 0x200000
	 * 16-bit frame lengths, and 0x400000 32-bit palette entries instead of 4-bit ARGB.
	 */
	int flags;

	int bitShift;
	int bitMask;

	int dataLength;
	byte[] frameData;

	int[][] palettes;

	/**
	 * Holds the selected palette index, -1 before one is chosen; frameBase is this index times
	 * frameCount.
	 */
	int currentFrame = -1;

	int[][] cachedFrames;
	short[] cacheSlots;
	int cacheSize;
	int nextSlot;

	int[] frameOffsets;

	int frameBase;

	/**
	 * A shared decode buffer for frames of up to 3600 pixels; each such decode overwrites it, so
	 * callers copy it out.
	 */
	private static int[] scratch = new int[3600];
	
	static int[] currentPixels;

	int frameWidth;
	int frameHeight;

	static int curWidth;
	static int curHeight;

	byte[] frameSizes;
	int frameCount;

	public final void drawFrame(DirectGraphics _params, int _nFrameIndex, int _x, int _y, int _manipulation,
			int _anchor)
	{
		selectFrame(_nFrameIndex);
		int index = _nFrameIndex + frameBase;
		int len = curWidth * curHeight;
		if (cachedFrames[index] == null)
		{
			// Reuses the ring slot at nextSlot and drops the frame that slot held.
			if (cacheSlots[nextSlot] >= 0)
			{
				cachedFrames[cacheSlots[nextSlot]] = null;
			}

			cacheSlots[nextSlot] = (short) index;
			nextSlot = (nextSlot + 1) % cacheSize;

			decodeFrame(index % (frameCount), len);
			cachedFrames[index] = new int[len];
			System.arraycopy(currentPixels, 0, cachedFrames[index], 0, len);
		}

		// 36 is Graphics.BOTTOM | Graphics.LEFT: the frame is raised by its height so that y marks
		// its bottom edge.
		if (_anchor == 36)
		{
			_y -= curHeight;
		}

		_params.drawPixels(cachedFrames[index], true, 0, curWidth, _x, _y, curWidth, curHeight, _manipulation, 8888);
		currentPixels = null;
	}

	public final void initCache(int _paletteIndex, int _percentCached)
	{
		nextSlot = 0;
		if (cachedFrames == null)
		{
			cachedFrames = new int[palettes.length * (frameCount)][];
			currentFrame = -1;
			setCurrentFrame(_paletteIndex);
			// 0 decodes every frame of the palette now. Otherwise the slot count is that
			// percentage of frameCount, at least 1: 25 percent of 10 frames gives 2 slots, 5
			// percent gives 1.
			if (_percentCached == 0)
			{
				cacheSize = frameCount;

				cacheSlots = new short[cacheSize];
				for (int i = 0; i < frameCount; i++)
				{
					selectFrame(i);
					if (curWidth > 0 && curHeight > 0)
					{
						final int len = curWidth * curHeight;
						decodeFrame(i, len);
						cachedFrames[i + frameBase] = new int[len];
						System.arraycopy(currentPixels, 0, cachedFrames[i + frameBase], 0, len);
					}
					cacheSlots[i] = (short) (i + frameBase);
				}
			}
			else
			{
				cacheSize = Math.max(1, _percentCached * (frameCount) / 100);

				cacheSlots = new short[cacheSize];
			}
		}
	}

	public final void clearCache()
	{
		cachedFrames = (int[][]) null;
		cacheSlots = null;
		cacheSize = 0;
	}

	public final void selectFrame(int _frameNumber)
	{
		if ((flags & 0x400) != 0)
		{
			curWidth = frameWidth;
			curHeight = frameHeight;
			return;
		}
		// Sizes are unsigned byte pairs, so a frame is at most 255 by 255.
		_frameNumber <<= 1;
		curWidth = frameSizes[_frameNumber] & 0xff;
		curHeight = frameSizes[_frameNumber + 1] & 0xff;
	}

	public final void load()
	{
		try
		{
			flags = StreamReader.readInt();
			readHeader();
			if ((flags & 0x80000) != 0)
			{
				frameCount = StreamReader.readShort();
				frameSizes = new byte[frameCount * 2];
				StreamReader.readFully(frameSizes);
			}
			frameOffsets = new int[frameCount];
			int temp = 0;
			for (int i = 0; i < frameCount; i++)
			{
				frameOffsets[i] = temp;
				// Each frame starts at the sum of the earlier lengths. A raw frame takes
				// width*height bytes; otherwise each frame's length is read as one byte, or as a
				// short with 0x200000.
				if ((flags & 0x400) != 0)
				{
					temp += (frameWidth * frameHeight);
				}
				else if (0 == (flags & 0x200000))
				{
					temp += StreamReader.readByte() & 0xff;
				}
				else
				{
					temp += StreamReader.readShort();
				}
			}

			setCurrentFrame(0);
		}
		catch (Exception ex)
		{
		}
		System.gc();
	}

	private void decodeFrame(int _frameIndex, int _len)
	{
		int k = 0;
		int j = 0;
		if (_len > 3600)
		{
			currentPixels = new int[_len];
		}
		else
		{
			currentPixels = scratch;
		}
		int[] palette = palettes[currentFrame];
		j = frameOffsets[_frameIndex];
		if ((flags & 0x400) != 0)
		{
			// one palette index per pixel
			j--;
			k--;
			while (++k < _len)
				currentPixels[k] = palette[frameData[++j] & 0xff];
		}
		else
		{
			// run-length: high bits hold the run length, low bits the palette index
			while (k < _len)
			{
				// Bits above bitShift give the run length minus 1, and the low bitShift bits give
				// the palette index; with bitShift 4, the byte 0x23 paints 3 pixels of entry 3.
				int i = ((frameData[j] & 0xff) >> bitShift) + 1;
				final int index = frameData[j++] & bitMask;
				int color = palette[index];
				while (--i >= 0)
				{
					currentPixels[k++] = color;
				}
			}
		}
	}

	private void readHeader()
	{
		try
		{
			if ((flags & 0x400) != 0)
			{
				frameWidth = StreamReader.readByte() & 0xff;
				frameHeight = StreamReader.readByte() & 0xff;
				frameCount = StreamReader.readShort();
			}
			else
			{
				bitShift = StreamReader.readByte() & 0xff;
				bitMask = 255 >> (8 - bitShift);
			}

			dataLength = StreamReader.readInt();

			byte _palCount = StreamReader.readByte();

			palettes = new int[_palCount][];
			byte _palSize = StreamReader.readByte();

			int r, g, b, a, packed = 0;
			for (int i = 0; i < _palCount; i++)
			{
				palettes[i] = new int[_palSize & 0xff];
				for (int j = 0; j < (_palSize & 0xff); j++)
				{
					if (0 != (flags & 0x400000))
					{

						palettes[i][j] = StreamReader.readInt();
						if (palettes[i][j] > 0)
						{
						}
					}
					else
					{
						// expand 4-bit ARGB channels to 8 bits each
						packed = StreamReader.readShort() & 0xffff;
						a = (packed & 0xf000);
						r = (packed & 0x0f00);
						g = (packed & 0x00f0);
						b = (packed & 0x000f);
						// Each 4-bit channel is scaled by 255/15: 0xF80A gives alpha 255, red 136,
						// green 0 and blue 170.
						palettes[i][j] = (((a >>> 12) * (0xff) / 0xf) << 24 & 0xff000000) |
								(((r >>> 8) * (0xff) / 0xf) << 16 & 0x00ff0000) | (((g >>> 4) * (0xff) / 0xf) << 8 &
								0x0000ff00) | (((b) * (0xff) / 0xf) & 0xff);
					}
				}
			}
			frameData = new byte[dataLength];
			StreamReader.readFully(frameData);
		}
		catch (Exception ex)
		{
		}

		System.gc();
	}

	public final boolean setCurrentFrame(int _newFrame)
	{
		if ((_newFrame >= palettes.length) || (currentFrame == _newFrame))
		{
			return false;
		}
		currentFrame = _newFrame;
		frameBase = (currentFrame * (frameCount));
		return true;
	}

	static final void drawTransformed(Graphics out, Image img, int nX, int nY, int w, int h, int trans, int ox, int oy,
			int anc)
	{
		// Values below 17 are 2-bit flags, where bit 1 is a horizontal flip and bit 0 a vertical
		// flip; larger values pass through as DirectGraphics manipulations.
		if (trans < 17)
		{
			int _0x11 = trans;
			trans = 0;
			if ((_0x11 & 2) != 0)
				trans |= DirectGraphics.FLIP_HORIZONTAL;

			if ((_0x11 & 1) != 0)
				trans |= DirectGraphics.FLIP_VERTICAL;
		}

		// Places the image so that its region at nX, nY lands at ox, oy. When flipped, the region
		// lies mirrored, so with image width 40, nX 5 and w 20 the image starts at ox - 15.
		final int destX = ((trans & DirectGraphics.FLIP_HORIZONTAL) != 0 || trans == 180) ? ox - (img.getWidth() - nX - w) :
				ox - nX;
		final int destY = ((trans & DirectGraphics.FLIP_VERTICAL) != 0 || trans == 180) ? oy - (img.getHeight() - nY - h) :
				oy - nY;
		StreamReader.directGraphics.drawImage(img, destX, destY, Graphics.TOP | Graphics.LEFT, trans);
	}


}
