/*
 * Plays sprite animations described by a packed byte table, frameData, whose entries point into
 * regionTable, a table of source rectangles on an image bank. setFrame selects an animation and
 * rewinds it. advance moves a cursor through that animation's entries tick by tick, and drawFrame
 * renders the current entry. paint runs these each frame from fixed-point coordinates.
 * updateVertices derives up to three boxes into vertexBuffer from the same table and is rerun
 * whenever the animation, entry, flip or tracked offsets change; frameData, regionTable and
 * imageBank must be set before a frame is selected.
 */
import javax.microedition.lcdui.Graphics;

public class AnimationPlayer {
    /**
     * Image source passed to GameEngine.drawClipped; its rectangles come from regionTable.
     */
    public ImageSet imageBank;
    /**
     * Four bytes per region: source x, source y, width and height, each stored halved and doubled
     * when read.
     */
    public byte[] regionTable;
    /**
     * Animation header at animation number times four: byte 0 holds flags (0x80 loops, 0x20 and
     * 0x10 mark the two animation-level boxes), byte 1 the entry count, byte 2 the box offset,
     * followed by one index byte per entry.
     */
    public byte[] frameData;
    public byte[] extraTable;
    public byte[] pixelData;
    public int subIndex;
    /**
     * Bit 0x2 mirrors horizontally and bit 0x1 vertically; both are XORed into the draw transform
     * and applied to the boxes.
     */
    public byte flip;
    /**
     * Bit 0x1 means a non-looping animation ended; bits 0x2 and 0x4 copy the header box bits;
     * 0x10000 draws a mirrored twin; 0x40000, 0x80000 and 0x100000 make the boxes follow the
     * tracked offsets.
     */
    public int flags;
    /**
     * Per-entry motion summed from entry bytes 6 and 7 since the current entry began; zeroed on
     * each entry change.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Like offsetX but negated under flip and kept across entries until the animation wraps or
     * restarts.
     */
    public int accumX;
    public int accumY;
    public int drawX;
    public int drawY;
    public int width;
    public int height;
    /**
     * Three boxes of four 24.8 fixed-point values (left, top, right, bottom): slot 0 and slot 8
     * hold the animation boxes, slot 4 the current entry's box.
     */
    public int[] vertexBuffer;
    /**
     * Animation number times four, or -1 when none is selected; updateVertices skips all work at
     * -1.
     */
    public int frameOffset;
    /**
     * Index in frameData of the current entry's flags byte.
     */
    private int cursor;
    /**
     * Ticks spent on the current entry, starting at 1.
     */
    private byte tick;
    /**
     * Flags byte of the current entry: 0x1 and 0x2 mirror, 0x4 adds a four-byte timing block, 0x8
     * adds a four-byte box, 0x10 hides the entry.
     */
    private int cursorFlags;
    private int frameCount;
    private byte frameIndex;
    public int speedX;
    public int speedY;
    public int offsetFixedX;
    public int direction;
    public int xFixed;
    public int yFixed;
    public int frameDelay;
    public int lastTick;
    public byte mode;
    public int stateFlags;
    public int state;
    public int repeatCount;
    public int loopIndex;
    public byte active;
    public int stepCount;
    public int tickCount;
    public int pivotX;
    public int pivotY;
    // Every method does nothing unless these match the values in Config.guardValues.
    public static int guardA;
    public static int guardB;

    static {
        AnimationPlayer.guardA = 20030;
        AnimationPlayer.guardB = 5713;
    }

    public AnimationPlayer() {
        this.imageBank = null;
        this.regionTable = null;
        this.frameData = null;
        this.extraTable = null;
        this.pixelData = null;
        this.subIndex = 0;
        // Twelve ints hold the three four-value boxes written by updateVertices.
        this.vertexBuffer = new int[12];
        this.reset(0);
        this.repeatCount = 0;
        this.stepCount = 0;
        this.tickCount = 0;
        this.yFixed = 0;
        this.xFixed = 0;
        this.mode = 4;
        this.initialize();
    }

    public void verify(final int[] values) {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return;
        }
    }

    /**
     * Rewinds playback and keeps only the flag bits set in flagMask; 0 clears them all.
     */
    public void reset(final int flagMask) {
        if (AnimationPlayer.guardA != Config.guardValues[18]) {
            return;
        }
        this.cursor = 0;
        this.tick = 1;
        // -1 marks no animation, so getFrameIndex returns -1 and updateVertices does nothing.
        this.frameOffset = -1;
        this.subIndex = 0;
        this.flip = 0;
        this.offsetY = 0;
        this.offsetX = 0;
        this.accumY = 0;
        this.accumX = 0;
        this.flags &= flagMask;
        this.cursorFlags = 0;
        this.frameCount = 0;
        this.frameIndex = 0;
    }

    public void release() {
        if (AnimationPlayer.guardA != Config.guardValues[18]) {
            return;
        }
        this.releaseData();
        // With vertexBuffer gone, updateVertices stops writing boxes; clear keeps the buffer.
        this.vertexBuffer = null;
    }

    /**
     * Drops every table and rewinds, leaving no animation selected.
     */
    public void releaseData() {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return;
        }
        this.imageBank = null;
        this.regionTable = null;
        this.frameData = null;
        this.extraTable = null;
        this.pixelData = null;
        this.reset(0);
    }

    public int getFrameIndex() {
        if (AnimationPlayer.guardA != Config.guardValues[18]) {
            return 0;
        }
        // Recovers the animation number, for example 40 >> 2 gives 10.
        return this.frameOffset >> 2;
    }

    public static boolean isFinished(final AnimationPlayer player) {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return false;
        }
        return (player.flags & 0x1) != 0x0;
    }

    public static boolean isFrameDone(final AnimationPlayer player) {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return false;
        }
        // Compares byte 5 of the timing block with the tick count; an entry without a timing block
        // gives 0, which the tick (at least 1) never equals.
        return getDuration(player) == player.tick;
    }

    public boolean isLooping() {
        if (AnimationPlayer.guardA != Config.guardValues[18]) {
            return false;
        }
        // Reads the current animation header, so a frame must be selected first.
        return (this.frameData[this.frameOffset + 0] & 0x80) != 0x0;
    }

    public static boolean hasSecondOffset(final AnimationPlayer player) {
        if (AnimationPlayer.guardA != Config.guardValues[18]) {
            return false;
        }
        return (player.cursorFlags & 0x8) != 0x0;
    }

    public static int getDuration(final AnimationPlayer player) {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return 0;
        }
        // Byte 5 is read only when the entry has a timing block.
        return ((player.cursorFlags & 0x4) == 0x0) ? 0 : (player.frameData[player.cursor + 5] & 0xFF);
    }

    public void seekSubFrame(int index) {
        if (AnimationPlayer.guardA != Config.guardValues[18]) {
            return;
        }
        // Clamps to the range 0 to frameCount minus 1, so out-of-range requests land on the first
        // or last entry.
        if (index >= this.frameCount) {
            index = this.frameCount - 1;
        }
        else if (index < 0) {
            index = 0;
        }
        this.frameIndex = (byte)index;
        final int base = this.frameOffset + 3;
        // The entry block starts right after the frameCount index bytes; each index byte counts
        // four-byte units from there, so index byte 3 puts the cursor 12 bytes in.
        this.cursor = base + this.frameCount + ((this.frameData[base + index] & 0xFF) << 2);
        this.cursorFlags = this.frameData[this.cursor];
    }

    public void setFrame(final int frame) {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return;
        }
        // Reselecting the running animation restarts it only when it does not loop, so a looping
        // animation continues without a visible jump.
        if (this.frameOffset == frame << 2) {
            if (!this.isLooping()) {
                this.resetPlayback();
            }
        }
        else {
            this.frameOffset = frame << 2;
            // The header must be read before resetPlayback, because seekSubFrame clamps against
            // frameCount.
            this.frameCount = (this.frameData[this.frameOffset + 1] & 0xFF);
            this.resetPlayback();
            if ((this.frameData[this.frameOffset + 0] & 0x20) != 0x0) {
                this.flags |= 2;
            }
            else {
                this.flags &= 0xFFFFFFFD;
            }
            if ((this.frameData[this.frameOffset + 0] & 0x10) != 0x0) {
                this.flags |= 0x4;
            }
            else {
                this.flags &= 0xFFFFFFFB;
            }
        }
        // Runs in both branches, so the boxes match the new entry and the current flip.
        this.updateVertices();
    }

    public void updateVertices() {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return;
        }
        int dataOffset = 0;
        int present = 0;
        // Skipped after release or before any animation is chosen.
        if (this.vertexBuffer != null && this.frameOffset != -1) {
            for (int pass = 0; pass < 3; ++pass) {
                int offsetX = 0;
                int offsetY = 0;
                int slot;
                if (pass == 0) {
                    present = (((this.flags & 0x2) != 0x0) ? 1 : 0);
                    // Pass 0 finds the animation boxes from header byte 2 in four-byte units, past
                    // the three header bytes and the index bytes; pass 1 reuses this offset, so
                    // the pass order matters.
                    dataOffset = this.frameOffset + ((this.frameData[this.frameOffset + 2] & 0xFF) << 2) + 3 + this.frameCount;
                    slot = 0;
                    if ((this.flags & 0x40000) != 0x0) {
                        offsetX = this.accumX;
                        offsetY = this.accumY;
                    }
                }
                else if (pass == 1) {
                    if (present != 0) {
                        // The second animation box directly follows the first when the first
                        // exists.
                        dataOffset += 4;
                    }
                    present = (((this.flags & 0x4) != 0x0) ? 1 : 0);
                    slot = 8;
                    if ((this.flags & 0x100000) != 0x0) {
                        offsetX = this.accumX;
                        offsetY = this.accumY;
                    }
                }
                else {
                    present = (((this.cursorFlags & 0x8) != 0x0) ? 1 : 0);
                    // The entry box sits after the four entry bytes and, if present, the four-byte
                    // timing block.
                    dataOffset = this.cursor + 4 + (((this.cursorFlags & 0x4) == 0x0) ? 0 : 4);
                    slot = 4;
                    if ((this.flags & 0x80000) != 0x0) {
                        offsetX = this.offsetX;
                        offsetY = this.offsetY;
                    }
                }
                int left = 0;
                int top = 0;
                int boxWidth = 0;
                int boxHeight = 0;
                if (present != 0) {
                    int offset = dataOffset;
                    left = this.frameData[offset++] + offsetX;
                    top = this.frameData[offset++] + offsetY;
                    boxWidth = (this.frameData[offset++] & 0xFF);
                    boxHeight = (this.frameData[offset] & 0xFF);
                }
                // Shifted left by 8 into 24.8 fixed point; an absent box stays all zero.
                this.vertexBuffer[slot] = left << 8;
                this.vertexBuffer[slot + 1] = top << 8;
                this.vertexBuffer[slot + 2] = left + boxWidth << 8;
                this.vertexBuffer[slot + 3] = top + boxHeight << 8;
                // Mirroring negates and swaps the x edges so left stays below right: left -4,
                // width 10 gives -1024 to 1536, flipped -1536 to 1024.
                if ((this.flip & 0x2) != 0x0) {
                    final int swapX = this.vertexBuffer[slot + 2];
                    this.vertexBuffer[slot + 2] = -this.vertexBuffer[slot];
                    this.vertexBuffer[slot] = -swapX;
                }
                if ((this.flip & 0x1) != 0x0) {
                    final int swapY = this.vertexBuffer[slot + 3];
                    this.vertexBuffer[slot + 3] = -this.vertexBuffer[slot + 1];
                    this.vertexBuffer[slot + 1] = -swapY;
                }
            }
        }
    }

    private void resetPlayback() {
        if (AnimationPlayer.guardA != Config.guardValues[18]) {
            return;
        }
        // Seeks entry 0 first so the cursor and cursorFlags are valid before the tick and offsets
        // are reset.
        this.seekSubFrame(0);
        this.tick = 1;
        this.flags &= 0xFFFFFFFE;
        this.offsetY = 0;
        this.offsetX = 0;
        this.accumY = 0;
        this.accumX = 0;
    }

    public void drawFrame(final Graphics graphics, final int x, final int y) {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return;
        }
        // Entries flagged 0x10 are hidden for their duration but still advance.
        if ((this.cursorFlags & 0x10) != 0x0) {
            return;
        }
        final int index = (this.frameData[this.cursor + 3] & 0xFF) << 2;
        int transform = 0;
        if ((this.cursorFlags & 0x1) != 0x0) {
            transform |= 2;
        }
        if ((this.cursorFlags & 0x2) != 0x0) {
            transform |= 1;
        }
        // XOR combines the entry's own mirroring with the player's flip, so two mirrors cancel.
        final int finalTransform = transform ^ this.flip;
        int screenX;
        if ((this.flip & 0x2) != 0x0) {
            // Mirrors the entry around the anchor: with offset 5, width 20 and x 100, the normal
            // span 105 to 125 becomes 75 to 95.
            screenX = x - (this.frameData[this.cursor + 1] + ((this.regionTable[index + 2] & 0xFF) << 1) + this.offsetX);
        }
        else {
            screenX = x + (this.frameData[this.cursor + 1] + this.offsetX);
        }
        int screenY;
        if ((this.flip & 0x1) != 0x0) {
            screenY = y - (this.frameData[this.cursor + 2] + ((this.regionTable[index + 3] & 0xFF) << 1) + this.offsetY);
        }
        else {
            screenY = y + (this.frameData[this.cursor + 2] + this.offsetY);
        }
        this.width = ((this.regionTable[index + 2] & 0xFF) << 1);
        this.height = ((this.regionTable[index + 3] & 0xFF) << 1);
        this.drawX = GameEngine.cameraX + screenX;
        // 20 below is Graphics.TOP | Graphics.LEFT, anchoring the image at its top-left corner.
        this.drawY = GameEngine.offsetY + screenY;
        GameEngine.drawClipped(graphics, this.imageBank, this.drawX, this.drawY, 20, (this.regionTable[index + 0] & 0xFF) << 1, (this.regionTable[index + 1] & 0xFF) << 1, this.width, this.height, finalTransform);
        if ((this.flags & 0x10000) != 0x0) {
            // The twin is drawn beside the first image on the side away from the flip and mirrored
            // again, so width is doubled to cover both.
            GameEngine.drawClipped(graphics, this.imageBank, this.drawX + (((this.flip & 0x2) != 0x0) ? (-this.width) : this.width), this.drawY, 20, (this.regionTable[index + 0] & 0xFF) << 1, (this.regionTable[index + 1] & 0xFF) << 1, this.width, this.height, finalTransform ^ 0x2);
            this.width <<= 1;
        }
    }

    /**
     * Draws one entry of any animation without touching cursor, tick or flags; only drawX and
     * drawY change.
     */
    public void drawPart(final Graphics graphics, final int x, final int y, final int animation, final int subFrame, final boolean useOffset, final int flipMode) {
        if (AnimationPlayer.guardA != Config.guardValues[18]) {
            return;
        }
        final int animOffset = animation << 2;
        // Same lookup as seekSubFrame but for the given animation, with no clamping of subFrame.
        int pos = animOffset + (3 + (this.frameData[animOffset + 1] & 0xFF) + ((this.frameData[animOffset + 3 + subFrame] & 0xFF) << 2));
        final int frameFlags = this.frameData[pos++] & 0xFF;
        int transform = 0;
        if ((frameFlags & 0x1) != 0x0) {
            transform |= 2;
        }
        if ((frameFlags & 0x2) != 0x0) {
            transform |= 1;
        }
        final int finalTransform = transform ^ flipMode;
        this.drawX = GameEngine.cameraX + x;
        this.drawY = GameEngine.offsetY + y;
        if (useOffset) {
            this.drawX += this.frameData[pos++];
            this.drawY += this.frameData[pos++];
        }
        else {
            // Skips the two offset bytes so pos lands on the region index either way.
            pos += 2;
        }
        int region = (this.frameData[pos] & 0xFF) << 2;
        final int srcX = (this.regionTable[region++] & 0xFF) << 1;
        final int srcY = (this.regionTable[region++] & 0xFF) << 1;
        final int srcWidth = (this.regionTable[region++] & 0xFF) << 1;
        final int srcHeight = (this.regionTable[region] & 0xFF) << 1;
        GameEngine.drawClipped(graphics, this.imageBank, this.drawX, this.drawY, 20, srcX, srcY, srcWidth, srcHeight, finalTransform);
    }

    public void advance() {
        if (AnimationPlayer.guardA != Config.guardValues[18]) {
            return;
        }
        // Entries without a timing block last one tick.
        final int frameDuration = ((this.cursorFlags & 0x4) == 0x0) ? 1 : (this.frameData[this.cursor + 4] & 0xFF);
        ++this.tick;
        // With a duration of 3 the tick goes 1, 2, 3, and the fourth call moves to the next entry.
        if (this.tick > frameDuration) {
            final int firstFrame = this.frameOffset + 3 + this.frameCount;
            // The last index byte locates the final entry; reaching its end either finishes or
            // wraps.
            if (this.cursor == firstFrame + ((this.frameData[firstFrame - 1] & 0xFF) << 2)) {
                this.accumX = 0;
                this.accumY = 0;
                if ((this.frameData[this.frameOffset + 0] & 0x80) == 0x0) {
                    this.flags |= 0x1;
                    // A finished animation holds its last entry with tick pinned at the duration,
                    // so later calls return here again.
                    this.tick = (byte)frameDuration;
                    return;
                }
                // Wrapping goes to the entry at the start of the entry block.
                this.cursor = firstFrame;
                this.cursorFlags = this.frameData[this.cursor];
                this.frameIndex = 0;
            }
            else {
                // Entry size in four-byte units: one for the base bytes plus one each for the
                // timing block and the box.
                final int entrySize = 1 + (((this.cursorFlags & 0x4) != 0x0) ? 1 : 0) + (((this.cursorFlags & 0x8) != 0x0) ? 1 : 0);
                this.cursor += entrySize << 2;
                this.cursorFlags = this.frameData[this.cursor];
                ++this.frameIndex;
            }
            this.tick = 1;
            this.offsetY = 0;
            this.offsetX = 0;
            this.updateVertices();
        }
        else {
            if ((this.cursorFlags & 0x4) != 0x0) {
                this.offsetX += this.frameData[this.cursor + 6];
                this.offsetY += this.frameData[this.cursor + 7];
                if ((this.flip & 0x2) != 0x0) {
                    // accumX is mirrored under flip so it moves in screen direction, while offsetX
                    // stays unflipped for drawFrame.
                    this.accumX += -this.frameData[this.cursor + 6];
                }
                else {
                    this.accumX += this.frameData[this.cursor + 6];
                }
                if ((this.flip & 0x1) != 0x0) {
                    this.accumY += -this.frameData[this.cursor + 7];
                }
                else {
                    this.accumY += this.frameData[this.cursor + 7];
                }
            }
            // Boxes that follow the offsets (flags 0x40000, 0x80000, 0x100000) are recomputed
            // every tick.
            if ((this.flags & 0x1C0000) != 0x0) {
                this.updateVertices();
            }
        }
    }

    public void initialize() {
        if (AnimationPlayer.guardA != Config.guardValues[18]) {
            return;
        }
        this.pivotX = 2;
        this.active = 0;
        this.state = 0;
        this.lastTick = 0;
        this.frameDelay = 0;
        this.loopIndex = 0;
        this.stateFlags = 0;
        this.stateFlags |= 1;
        this.mode = 2;
        this.flip = 0;
        // -65536 is 0xFFFF0000, keeping the high option bits such as 0x10000 and clearing the low
        // state bits.
        this.reset(-65536);
    }

    public void clear() {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return;
        }
        this.releaseData();
    }

    /**
     * Changes the given player, not this one; the set bits win over the cleared ones, so state
     * 1010 with clear 0010 and set 0001 becomes 1001 in binary.
     */
    public void setState(final AnimationPlayer animationPlayer, final int clearMask, final int setMask) {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return;
        }
        animationPlayer.state = ((animationPlayer.state & ~clearMask) | setMask);
    }

    public void selectFrame(final int frame) {
        if (AnimationPlayer.guardA != Config.guardValues[18]) {
            return;
        }
        this.setFrame(frame);
    }

    public void setFrameWithFlip(final int frame, final byte mode, final byte flip) {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return;
        }
        // flip must be stored before setFrame, since setFrame rebuilds the boxes from it.
        this.mode = mode;
        this.flip = flip;
        this.setFrame(frame);
    }

    public void setFlip(final byte mode, final byte flip) {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return;
        }
        this.mode = mode;
        this.flip = flip;
        this.updateVertices();
    }

    public void paint(final Graphics graphics) {
        if (AnimationPlayer.guardB != Config.guardValues[19]) {
            return;
        }
        // Bit 0x1 enables drawing; positions are 24.8 fixed point, so xFixed 25728 with
        // offsetFixedX 0 draws at x 100.
        if ((this.stateFlags & 0x1) != 0x0) {
            this.drawFrame(graphics, this.xFixed + this.offsetFixedX >> 8, this.yFixed >> 8);
        }
        // Either bit 0x2 or 0x4 freezes the animation; drawing happens before advancing, so the
        // drawn entry is the one current at the start of this call.
        if ((this.stateFlags & 0x6) == 0x0) {
            this.advance();
        }
    }
}
