/*
 * Keeps one on-screen item and draws it through a Sprite. The item is either an animated sprite
 * frame (isSimple) or text fetched with GameScreen.getTile(animId), and its position can be made
 * camera-relative. update moves it toward a target and advances frame timing and animation
 * chaining, or in text mode runs a blink. draw works out the item's bounds and, when anything
 * changed, repaints up to two background frames over the previous bounds. It then paints the item
 * under a clip chosen by stateFlags. frameTable row 0 carries the last drawn bounds plus the
 * redraw and relayout bits from one draw to the next.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class score
{
    /**
     * Passed to the Sprite animation calls, or to GameScreen.getTile in text mode; -1 makes the
     * item invisible in draw.
     */
    int animId;
    /**
     * Current animation frame in sprite mode; in text mode the blink half-period in ticks, where 0
     * disables blinking.
     */
    int frame;
    int frameTime;
    int drawFlags;
    /**
     * Sprite mode: the animation to chain to when the current one ends, -1 for none. Text mode:
     * the alignment and wrap bits read by layout and drawText.
     */
    int drawMode;
    /**
     * Text mode: the measured box width. Sprite mode: a count of completed loops, which isReady
     * tests.
     */
    int width;
    /**
     * Bits: 0x1 and 0x2 make x and y camera-relative, 0x10, 0x20 and 0x40 pick the clip, 0x1000
     * and 0x2000 pick the end-of-animation action, 0x4000 runs the height countdown and 0x1000000
     * hides the item.
     */
    int stateFlags;
    int posX;
    int posY;
    private int targetX;
    private int targetY;
    private int moveSteps;
    /**
     * Text box height from layout, or a tick countdown in sprite mode while flag 0x4000 is set.
     */
    int height;
    int layer;
    /**
     * Wrap width for text; layout zeroes it unless drawMode has bit 0x1000, so a nonzero value
     * selects wrapped drawing.
     */
    int extra;
    /**
     * Text box offset from the draw point, set by layout; applyOffset also passes this value to
     * GameScreen.freePage.
     */
    int offsetX;
    int offsetY;
    
    /**
     * World-space clip rectangle as x, y, width, height, used while flag 0x40 is set.
     */
    short[] savedClip;
    short[] clipBuffer;
    boolean clipSaved;
    /**
     * Values given to Sprite.setParam by index before text is measured and before it is drawn.
     */
    short[] clipData;
    Sprite animator;
    boolean isSimple;
    /**
     * payloads[i - 1] belongs to frameTable row i; rows 1 and 2 hold background frames as a type
     * code followed by its arguments.
     */
    private Object[] payloads;
    private int[][] frameTable;
    
    public score()
    {
        this.isSimple = true;
        this.clearFrames();
        this.resetState();
    }
    
    final void applyOffset()
    {
        GameScreen.freePage(this.offsetX);
    }
    
    final void reset()
    {
        this.isSimple = true;
        this.animator = null;
        this.savedClip = null;
        this.clipBuffer = null;
        this.animId = -1;
        this.resetState();
        // Flag 0x10 makes applyClip use GameScreen.setClipRegion; frameTable is kept.
        this.stateFlags = 16;
    }
    
    /**
     * Switching clears the chained animation, frame, frame time and loop count; returns false and
     * changes nothing when the id is already current.
     */
    final boolean setAnimId(final int animId)
    {
        if (animId != this.animId)
        {
            this.animId = animId;
            this.drawMode = -1;
            this.frame = 0;
            this.frameTime = 0;
            this.width = 0;
            return true;
        }
        return false;
    }
    
    private void resetState()
    {
        this.drawFlags = 0;
        this.clearFlags();
        this.animId = -1;
        this.drawMode = -1;
        this.frame = 0;
        this.frameTime = 0;
        this.width = 0;
        // Only offsetY gets -1 here; offsetX keeps its value.
        this.offsetY = -1;
        this.moveSteps = 0;
        this.layer = 0;
    }
    
    /**
     * Sets up text mode: animId selects the text, drawMode the alignment, extra the wrap width and
     * frame the blink half-period.
     */
    final void init(final Sprite animator, final int layer, final int animId, final int posX, final int posY, final int drawMode, final int extra, final int frame)
    {
        this.isSimple = false;
        this.animator = animator;
        this.animId = animId;
        this.posX = posX;
        this.posY = posY;
        this.drawMode = drawMode;
        this.extra = extra;
        this.frame = frame;
        this.frameTime = 0;
        this.setLayer(layer);
        if (this.frameTable != null)
        {
            // Both bits, so the next draw relayouts the text and repaints even if the bounds
            // match.
            this.frameTable[0][4] = 3;
        }
    }
    
    /**
     * Measures the text box at 14 px per line, minus 2. Bits 0x1, 0x8, 0x2 and 0x20 match the MIDP
     * Graphics anchors HCENTER, RIGHT, VCENTER and BOTTOM. Example: three lines aligned BOTTOM
     * give height 40 and offsetY -40, then 42 and -42 after the final 2 px widening upward.
     */
    private void layout()
    {
        if (this.clipData != null)
        {
            // Sets the same Sprite parameters that draw sets before painting, so measuring and
            // drawing see the same values.
            this.applyClipData();
        }
        final byte[] text = GameScreen.getTile(this.animId);
        final int length = this.animator.getTextLength(text);
        if ((this.drawMode & 0x1000) != 0x0)
        {
            this.height = this.animator.countWrappedLines(text, 0, length - 1, this.extra, Sprite.lineBreaks) * 14 - 2;
            this.width = this.extra;
        }
        else
        {
            this.extra = 0;
            this.height = Sprite.countLines(text, 0, length - 1, '\n', Sprite.lineBreaks) * 14 - 2;
            this.width = this.animator.getTextWidth(text) + 1;
        }
        if ((this.drawMode & 0x1) != 0x0)
        {
            this.offsetX = -(this.width >> 1);
        }
        else if ((this.drawMode & 0x8) != 0x0)
        {
            this.offsetX = -this.width;
        }
        else
        {
            this.offsetX = 0;
        }
        if ((this.drawMode & 0x2) != 0x0)
        {
            this.offsetY = -(this.height >> 1);
        }
        else if ((this.drawMode & 0x20) != 0x0)
        {
            this.offsetY = -this.height;
        }
        else
        {
            this.offsetY = 0;
        }
        this.height += 2;
        this.offsetY -= 2;
    }
    
    /**
     * values must be non-null. Identical values change nothing. Changed values set bits 3 so the
     * next draw relayouts and repaints.
     */
    final void setClipData(final short[] values)
    {
        if (this.clipData != null)
        {
            // A different length drops the old array so a new one of the right size is allocated
            // below.
            if (values.length != this.clipData.length)
            {
                this.clipData = null;
                if (this.frameTable != null)
                {
                    this.frameTable[0][4] = 3;
                }
            }
            else if (this.frameTable != null)
            {
                boolean changed = false;
                for (int i = 0; i < values.length; ++i)
                {
                    if (values[i] != this.clipData[i])
                    {
                        changed = true;
                        break;
                    }
                }
                if (!changed)
                {
                    return;
                }
                this.frameTable[0][4] = 3;
            }
        }
        // With no frameTable the values are copied without comparing them first.
        if (this.clipData == null)
        {
            this.clipData = new short[values.length];
        }
        System.arraycopy(values, 0, this.clipData, 0, values.length);
    }
    
    private void applyClipData()
    {
        for (int i = 0; i < this.clipData.length; ++i)
        {
            Sprite.setParam(this.clipData[i], i);
        }
    }
    
    final void clearFrames()
    {
        this.payloads = null;
        this.frameTable = null;
    }
    
    private void addFrame(final Object payload, final int[] source)
    {
        if (this.frameTable == null)
        {
            // row 0 keeps the last drawn bounds and the redraw/layout bits
            (this.frameTable = new int[3][])[0] = new int[5];
            // MIN_VALUE in the first slot means no bounds have been drawn yet; drawFrames and draw
            // test for it.
            this.frameTable[0][0] = Integer.MIN_VALUE;
            this.frameTable[0][4] = 3;
            this.payloads = new Object[2];
        }
        int i;
        // Takes the first empty row after row 0, so rows fill in call order and payloads index i -
        // 1 matches row i.
        for (i = 1; this.frameTable[i] != null; ++i) {}
        this.payloads[i - 1] = payload;
        this.frameTable[i] = new int[source.length];
        System.arraycopy(source, 0, this.frameTable[i], 0, source.length);
    }
    
    final void addImageFrame(final Image image, final int x, final int y)
    {
        this.addFrame(image, new int[] { 2, x, y });
    }
    
    final void addRectFrame(final int color, final int x, final int y, final int rectWidth, final int rectHeight)
    {
        // Without an alpha argument the colour is fully opaque.
        this.addFrame(null, new int[] { 3, (color & 0xFFFFFF) | 0xFF000000, x, y, rectWidth, rectHeight });
    }
    
    final void addRectFrame(final int color, final int alpha, final int x, final int y, final int rectWidth, final int rectHeight)
    {
        this.addFrame(null, new int[] { 3, (color & 0xFFFFFF) | alpha << 24, x, y, rectWidth, rectHeight });
    }
    
    /**
     * Paints background rows from index up to row 2, each clipped to the last drawn bounds, and
     * returns false when there are no bounds or no row at index. It leaves the clip set to those
     * bounds, so callers restore their own clip.
     */
    final boolean drawFrames(final Graphics graphics, final int index)
    {
        if (index > 2 || this.frameTable[0][0] == Integer.MIN_VALUE || this.frameTable[index] == null)
        {
            return false;
        }
        final int type = this.frameTable[index][0];
        graphics.setClip(this.frameTable[0][0], this.frameTable[0][1], this.frameTable[0][2], this.frameTable[0][3]);
        switch (type)
        {
            case 1:
            {
                // Type 1 draws the Sprite payload with the row's three arguments.
                final Sprite sprite;
                (sprite = (Sprite)this.payloads[index - 1]).paintFrame(graphics, this.frameTable[index][1], this.frameTable[index][2], this.frameTable[index][3], 0, 0, 0);
                break;
            }
            case 2:
            {
                graphics.drawImage((Image)this.payloads[index - 1], this.frameTable[index][1], this.frameTable[index][2], 0);
                break;
            }
            case 3:
            {
                // An x of -1 makes the rectangle fill the whole last drawn bounds instead of its
                // own box.
                if (this.frameTable[index][2] == -1)
                {
                    GameScreen.drawTranslucentRect(graphics, this.frameTable[0][0], this.frameTable[0][1], this.frameTable[0][2], this.frameTable[0][3], this.frameTable[index][1], this.frameTable[index][1] >>> 24);
                    break;
                }
                GameScreen.drawTranslucentRect(graphics, this.frameTable[index][2], this.frameTable[index][3], this.frameTable[index][4], this.frameTable[index][5], this.frameTable[index][1], this.frameTable[index][1] >>> 24);
                break;
            }
        }
        // Recursion stops at index 3 or at the first empty row.
        this.drawFrames(graphics, index + 1);
        return true;
    }
    
    final void setPosition(final int posX, final int posY)
    {
        this.posX = posX;
        this.posY = posY;
    }
    
    /**
     * update covers the remaining distance in moveSteps ticks, the last step landing exactly on
     * the target.
     */
    final void setTarget(final int targetX, final int targetY, final int moveSteps)
    {
        this.targetX = targetX;
        this.targetY = targetY;
        this.moveSteps = moveSteps;
    }
    
    final boolean isMoveDone()
    {
        return this.moveSteps == 0;
    }
    
    /**
     * Unlike setAnimId, the new drawMode is kept even when the animation changes, because it is
     * stored after the reset.
     */
    final boolean changeAnim(final int newAnimId, final int drawMode)
    {
        if (newAnimId != this.animId)
        {
            this.setAnimId(newAnimId);
            this.drawMode = drawMode;
            return true;
        }
        this.drawMode = drawMode;
        return false;
    }
    
    /**
     * True in sprite mode when at least one loop has finished and playback sits at the start of
     * frame 0.
     */
    final boolean isReady()
    {
        return this.width >= 1 && this.frame == 0 && this.frameTime == 0;
    }
    
    /**
     * rect is in world coordinates. The left edge is trimmed by however far clampToViewX moved x past
     * the plain camera offset, and the height stops at the view bottom (viewY + 134). The clip
     * ends at screen row 281, the view's bottom, so y 270 with height 30 gets height 11.
     */
    static final void setClipRect(final Graphics graphics, final short[] rect)
    {
        int x = GameScreen.clampToViewX(rect[0]);
        int y = GameScreen.clampToViewY(rect[1]);
        int width = rect[2];
        int height = rect[3];
        // rect[0] - (viewX - 120) is the unclamped screen x; if clamping moved x further right,
        // the width loses that shift. Example: unclamped -10 clamped to 0 takes 10 off the width,
        // stopping at 0.
        if (x > rect[0] - (GameScreen.viewX - 120) + 0 && (width -= x - (rect[0] - (GameScreen.viewX - 120) + 0)) < 0)
        {
            width = 0;
        }
        if (y + height > GameScreen.viewY - 134 + 268)
        {
            height = GameScreen.viewY - 134 + 268 - y;
        }
        if (GameScreen.flipped)
        {
            // Uses the rectangle's original height, not the one trimmed at the view bottom.
            y = GameScreen.flipY(y) - rect[3];
        }
        if (y >= 281)
        {
            graphics.setClip(x, y, width, 0);
        }
        else if (y + height > 281)
        {
            graphics.setClip(x, y, width, 281 - y);
        }
        else
        {
            graphics.setClip(x, y, width, height);
        }
    }
    
    /**
     * Priority is 0x40, then 0x10, then 0x20, with no clip change if none is set. clipSaved is
     * cleared first so draw restores only a clip saved on this call.
     */
    final void applyClip(final Graphics graphics)
    {
        this.clipSaved = false;
        if ((this.stateFlags & 0x40) != 0)
        {
            this.clipBuffer[0] = (short)graphics.getClipX();
            this.clipBuffer[1] = (short)graphics.getClipY();
            this.clipBuffer[2] = (short)graphics.getClipWidth();
            this.clipBuffer[3] = (short)graphics.getClipHeight();
            this.clipSaved = true;
            setClipRect(graphics, this.savedClip);
            return;
        }
        if ((this.stateFlags & 0x10) != 0x0)
        {
            GameScreen.setClipRegion(graphics, false);
            return;
        }
        if ((this.stateFlags & 0x20) != 0x0)
        {
            graphics.setClip(0, 0, 240, 300);
        }
    }
    
    /**
     * Returns whether the item was painted. With repaint, an unchanged item returns early without
     * painting. A changed item first has the background frames redrawn over its old bounds. A
     * sprite whose frameTime is 0, having just changed frame, never takes the early return.
     */
    final boolean draw(final Graphics graphics, final int x, final int y, final boolean repaint)
    {
        final boolean visible = this.animId != -1 && this.animator != null && (this.stateFlags & 0x1000000) == 0x0;
        if (this.frameTable != null)
        {
            final boolean hadBounds = this.frameTable[0][0] != Integer.MIN_VALUE;
            final boolean forceRedraw = (this.frameTable[0][4] & 0x1) != 0x0;
            final boolean needsLayout = (this.frameTable[0][4] & 0x2) != 0x0;
            // Both bits are consumed by this draw whatever path it takes.
            this.frameTable[0][4] = 0;
            if (!this.isSimple && needsLayout)
            {
                this.layout();
            }
            final int[] bounds = new int[4];
            if (visible)
            {
                if (this.isSimple)
                {
                    this.animator.getAnimFrameRect(bounds, this.animId, this.frame, x, y, this.drawFlags, 0, 0);
                    // getAnimFrameRect yields corners; these lines turn them into width and
                    // height.
                    bounds[2] -= bounds[0];
                    bounds[3] -= bounds[1];
                }
                else
                {
                    bounds[0] = x + this.offsetX;
                    bounds[1] = y + this.offsetY;
                    bounds[2] = this.width;
                    bounds[3] = this.height;
                }
            }
            if (repaint)
            {
                // nothing moved or changed since the last draw
                if (!forceRedraw && (!this.isSimple || this.frameTime != 0) && hadBounds == visible && bounds[0] == this.frameTable[0][0] && bounds[1] == this.frameTable[0][1] && bounds[2] == this.frameTable[0][2] && bounds[3] == this.frameTable[0][3])
                {
                    return visible;
                }
                if (hadBounds)
                {
                    final int[] clip;
                    (clip = new int[4])[0] = graphics.getClipX();
                    clip[1] = graphics.getClipY();
                    clip[2] = graphics.getClipWidth();
                    clip[3] = graphics.getClipHeight();
                    // The caller's clip is put back only when background was actually drawn,
                    // because only then has drawFrames changed it.
                    if (this.drawFrames(graphics, 1))
                    {
                        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                    }
                }
            }
            if (visible)
            {
                this.frameTable[0][0] = bounds[0];
                this.frameTable[0][1] = bounds[1];
                this.frameTable[0][2] = bounds[2];
                this.frameTable[0][3] = bounds[3];
            }
            else
            {
                // Invisible items store the no-bounds sentinel so the next visible draw does not
                // erase a stale rectangle.
                this.frameTable[0][0] = Integer.MIN_VALUE;
            }
        }
        if (!visible)
        {
            return false;
        }
        this.animator.setPalette(this.layer);
        this.applyClip(graphics);
        if (this.isSimple)
        {
            if (GameScreen.flipped)
            {
                final int flippedY = GameScreen.flipY(y);
                // Bit 0x2 is set only for this call and then cleared, so the flip never stays in
                // drawFlags.
                this.drawFlags |= 0x2;
                this.animator.paintAnimFrame(graphics, this.animId, this.frame, x, flippedY, this.drawFlags, 0, 0);
                this.drawFlags &= 0xFFFFFFFD;
            }
            else
            {
                this.animator.paintAnimFrame(graphics, this.animId, this.frame, x, y, this.drawFlags, 0, 0);
            }
        }
        else
        {
            if (this.clipData != null)
            {
                this.applyClipData();
            }
            if (this.extra != 0)
            {
                this.animator.drawWrappedText(graphics, GameScreen.getTile(this.animId), x, y, this.drawMode, this.extra, 0, -1);
            }
            else
            {
                this.animator.drawText(graphics, GameScreen.getTile(this.animId), x, y, this.drawMode);
            }
        }
        if (this.clipSaved)
        {
            graphics.setClip(this.clipBuffer[0], this.clipBuffer[1], this.clipBuffer[2], this.clipBuffer[3]);
        }
        return true;
    }
    
    /**
     * Flag 0x1 makes x camera-relative and flag 0x2 does the same for y with a 16 px top margin.
     * For example, viewX 500 and posX 520 give x 140.
     */
    final boolean drawAt(final boolean repaint)
    {
        int x = this.posX;
        int y = this.posY;
        if ((this.stateFlags & 0x1) != 0x0)
        {
            x = x - (GameScreen.viewX - 120) + 0;
        }
        if ((this.stateFlags & 0x2) != 0x0)
        {
            y = y - (GameScreen.viewY - 132) + 16;
        }
        return this.draw(GameScreen.screenGraphics, x, y, repaint);
    }
    
    final void update()
    {
        // Integer division toward zero. Example: x 0 to 10 in 3 steps moves by 3, 3, then 4.
        if (this.moveSteps != 0)
        {
            this.posX += (this.targetX - this.posX) / this.moveSteps;
            this.posY += (this.targetY - this.posY) / this.moveSteps;
            --this.moveSteps;
        }
        if (!this.isSimple)
        {
            // text blinks: shown and hidden for `frame` ticks each
            if (this.frame > 0)
            {
                // Example: frame 5 shows the text for frameTime 0 to 4 and hides it for 5 to 9.
                if (this.frameTime++ % (this.frame << 1) < this.frame)
                {
                    this.removeFlags(16777216);
                    return;
                }
                this.addFlags(16777216);
            }
            return;
        }
        if ((this.stateFlags & 0x4000) != 0x0)
        {
            if (this.height > 0)
            {
                --this.height;
            }
            // When the countdown reaches 0, applyOffset runs and this tick does not advance the
            // animation.
            if (this.height <= 0)
            {
                this.applyOffset();
                return;
            }
        }
        // The scaling cancels out for non-overflowing values (3 gives 18432 / 24 = 768, then 3),
        // so a frame lasts getFrameTime updates, or one update if that is 0 or 1.
        if (++this.frameTime < (this.animator.getFrameTime(this.animId, this.frame) * 24 << 8) / 24 >> 8)
        {
            return;
        }
        this.advanceFrame();
    }
    
    final void advanceFrame()
    {
        this.frameTime = 0;
        ++this.frame;
        if (this.frame >= this.animator.getAnimFrameCount(this.animId))
        {
            // The chained id replaces the animation once, since setAnimId clears drawMode.
            // Chaining to the current id just restarts at frame 0 and keeps chaining.
            if (this.drawMode >= 0)
            {
                if (!this.setAnimId(this.drawMode))
                {
                    this.frame = 0;
                }
                return;
            }
            if ((this.stateFlags & 0x1000) != 0x0)
            {
                this.applyOffset();
                return;
            }
            if ((this.stateFlags & 0x2000) != 0x0)
            {
                this.frame = this.animator.getAnimFrameCount(this.animId) - 1;
                return;
            }
            // Default is to loop, counting each wrap in width.
            this.frame = 0;
            ++this.width;
        }
    }
    
    final void setBounds(final int x, final int y, final int rectWidth, final int rectHeight)
    {
        // 0x40 makes applyClip save the caller's clip and switch to savedClip, which setClipRect
        // reads as x, y, width, height.
        this.addFlags(64);
        if (this.savedClip == null)
        {
            this.savedClip = new short[4];
        }
        if (this.clipBuffer == null)
        {
            this.clipBuffer = new short[4];
        }
        Actor.setRect(this.savedClip, x, y, rectWidth, rectHeight);
    }
    
    public final void setExtra(final int extra)
    {
        this.extra = extra;
    }
    
    public final void setOffsetX(final int offsetX)
    {
        this.offsetX = offsetX;
    }
    
    public final void setOffsetY(final int offsetY)
    {
        this.offsetY = offsetY;
    }
    
    public final int getOffsetY()
    {
        return this.offsetY;
    }
    
    /**
     * clear is applied before set, so a bit in both ends up set.
     */
    final void updateFlags(final int set, final int clear)
    {
        this.stateFlags &= ~clear;
        this.stateFlags |= set;
    }
    
    final void translateY(final int dy)
    {
        this.posY += dy;
    }
    
    final void setLastFrame()
    {
        this.frame = this.animator.getAnimFrameCount(this.animId) - 1;
    }
    
    final void addFlags(final int flags)
    {
        this.stateFlags |= flags;
    }
    
    final void removeFlags(final int flags)
    {
        this.stateFlags &= ~flags;
    }
    
    final boolean hasFlag(final int flags)
    {
        return (this.stateFlags & flags) != 0x0;
    }
    
    final void clearFlags()
    {
        this.stateFlags = 0;
    }
    
    final void setLayer(final int layer)
    {
        if (this.layer != layer && this.frameTable != null)
        {
            this.frameTable[0][4] |= 1;
        }
        this.layer = layer;
    }
    
    final void setHeight(final int height)
    {
        this.height = height;
        // Turns on the 0x4000 countdown and turns off the 0x1000 and 0x2000 end-of-animation
        // actions.
        this.updateFlags(16384, 28672);
    }
}
