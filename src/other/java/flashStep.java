/*
 * Holds one animation set read from the GameScreen stream and draws its frames. A frame is a run
 * of 4-byte parts, each naming a module in tileData plus flip flags and a signed offset. Each part
 * is drawn through the ModuleRenderer matching imageId. load must run before draw, since it fills
 * the arrays and computes frameStart. A static dirty rectangle, shared by all instances, narrows
 * the clip of the next draw and is then emptied.
 */
import javax.microedition.lcdui.Image;

public final class flashStep
{
    /**
     * Dirty area bounds; min above max means empty.
     */
    static int dirtyMinX;
    static int dirtyMaxX;
    static int dirtyMinY;
    static int dirtyMaxY;
    static boolean dirty;
    public int imageId;
    public byte[] tileData;
    public byte[] tileFlags;
    public short[] frameStart;
    public byte[] frameCount;
    public byte[] partData;
    public byte[] partIndex;
    public byte[] paletteData;
    public byte[] partCounts;
    public short[][] partIds;
    public byte[] partExtra;
    public short[] boxes;
    public ModuleRenderer renderer;
    public Image image;
    
    public flashStep()
    {
        this.imageId = -1;
    }
    
    public final void draw(final int frameIndex, int x, int y, final boolean flipX)
    {
        // limit drawing to the pending dirty area, if any
        if (dirty)
        {
            // Clamps the dirty area to the screen, x 0 to 240 and y 0 to 275, then empties it so
            // only one draw uses it.
            int left = 0;
            if (0 > dirtyMinX)
            {
                left = 0;
            }
            else
            {
                left = dirtyMinX;
            }
            int top = 0;
            if (0 > dirtyMinY)
            {
                top = 0;
            }
            else
            {
                top = dirtyMinY;
            }
            int right = 0;
            if (240 < dirtyMaxX)
            {
                right = 240;
            }
            else
            {
                right = dirtyMaxX;
            }
            int bottom = 0;
            if (275 < dirtyMaxY)
            {
                bottom = 275;
            }
            else
            {
                bottom = dirtyMaxY;
            }
            flashStep.dirtyMaxX = Integer.MIN_VALUE;
            flashStep.dirtyMaxY = Integer.MIN_VALUE;
            flashStep.dirtyMinY = Integer.MAX_VALUE;
            flashStep.dirtyMinX = Integer.MAX_VALUE;
            GameScreen.graphics.setClip(left, top, right - left, bottom - top);
            GameScreen.graphics.clipRect(left, top, right - left, bottom - top);
            dirty = false;
        }
        else
        {
            // With nothing dirty the whole 240x300 screen is drawable.
            GameScreen.graphics.setClip(0, 0, 240, 300);
        }
        final byte[] partData = this.partData;
        // frameStart counts parts, so shifting by 2 gives the byte offset into partData.
        final int start = this.frameStart[frameIndex] << 2;
        for (int end = start + ((this.frameCount[frameIndex] & 0xFF) << 2), i = start; i < end; i += 4)
        {
            // Part bytes are module index (unsigned), flags, and signed x and y offsets. Module
            // records in tileData are 4 bytes with width and height in bytes 2 and 3.
            final int module = (partData[i] & 0xFF) << 2;
            int flags;
            final int partFlags = flags = partData[i + 1];
            final int originX = 0;
            final int originY = 0;
            final int moduleWidth = this.tileData[module + 2] & 0xFF;
            final int moduleHeight = this.tileData[module + 3] & 0xFF;
            int drawX = x;
            final int baseY = y;
            // Mirroring negates the x offset and toggles bit 0x2. Example: anchor 100, offset 10,
            // width 16 spans 110..126 unflipped and 74..90 flipped.
            if (flipX)
            {
                drawX -= partData[i + 2];
                flags = partFlags ^ 2;
            }
            else
            {
                drawX += partData[i + 2];
            }
            int drawY = baseY + partData[i + 3];
            if ((flags & 0x2) != 0x0)
            {
                drawX -= moduleWidth;
            }
            if ((flags & 0x1) != 0x0)
            {
                drawY -= moduleHeight;
            }
            // Skips modules lying wholly outside the 240x300 screen; anchor 20 is MIDP TOP | LEFT.
            if (drawX + moduleWidth > 0 && drawX < 240 && drawY + moduleHeight > 0 && drawY < 300)
            {
                this.renderer.drawModule(GameScreen.graphics, module >> 2, drawX, drawY, flags, 20);
            }
        }
    }
    
    /**
     * Reads the sections in a fixed order, and the stream must match it. Most counts are shorts
     * scaled by 4 bytes per record, and the part count is read unsigned.
     */
    public final void load() throws Exception
    {
        this.imageId = GameScreen.readShort();
        this.image = GameScreen.images[this.imageId];
        this.renderer = GameScreen.renderers[this.imageId];
        new StringBuffer().append("( m_image == null ) == ( m_gli == null ) !! m_imageId = ").append(this.imageId).toString();
        GameScreen.readBytes(this.tileData = new byte[GameScreen.readShort() * 4]);
        final short frameTotal;
        GameScreen.readBytes(this.tileFlags = new byte[(frameTotal = GameScreen.readShort()) * 2]);
        this.partData = new byte[(GameScreen.readShort() & 0xFFFF) << 2];
        this.frameCount = new byte[frameTotal];
        this.frameStart = new short[frameTotal];
        GameScreen.readBytes(this.partData);
        GameScreen.readBytes(this.frameCount);
        this.frameStart[0] = 0;
        // frameStart is the running sum of frameCount. Example: counts 3, 2, 4 give starts 0, 3,
        // 5.
        for (int i = 0; i < frameTotal - 1; ++i)
        {
            this.frameStart[i + 1] = this.frameStart[i];
            this.frameStart[i + 1] += (this.frameCount[i] & 0xFF);
        }
        GameScreen.readBytes(this.partIndex = new byte[GameScreen.readShort() * 4]);
        GameScreen.readBytes(this.paletteData = new byte[GameScreen.readShort() * 4]);
        final short partTotal = GameScreen.readShort();
        this.partCounts = new byte[partTotal];
        this.partIds = new short[partTotal][];
        this.partExtra = new byte[partTotal];
        // Each group is a count byte, that many shorts, then one extra byte.
        for (int j = 0; j < partTotal; ++j)
        {
            final int count = GameScreen.readByte() & 0xFF;
            this.partCounts[j] = (byte)count;
            this.partIds[j] = new short[count];
            for (int k = 0; k < count; ++k)
            {
                this.partIds[j][k] = GameScreen.readShort();
            }
            this.partExtra[j] = GameScreen.readByte();
        }
        // The box count is a single byte, with four shorts per box.
        this.boxes = new short[GameScreen.readByte() * 4];
        for (int l = 0; l < this.boxes.length; ++l)
        {
            this.boxes[l] = GameScreen.readShort();
        }
        flashStep.dirty = false;
    }
    
    static
    {
        flashStep.dirtyMinX = Integer.MAX_VALUE;
        flashStep.dirtyMaxX = Integer.MIN_VALUE;
        flashStep.dirtyMinY = Integer.MAX_VALUE;
        flashStep.dirtyMaxY = Integer.MIN_VALUE;
    }
}
