/*
 * Plays frame animations stored in a packed byte table and draws each frame as a region of one
 * image. setAnimation selects an animation header in frameData; setFrame and advance then walk its
 * frame records. Each record's region index is looked up in regions, with values doubled, before
 * Graphics.drawRegion copies that region from bank.images[0]. paint calls advance once per frame
 * while the sprite is not frozen, counting ticks, adding per-tick motion and marking a non-looping
 * animation as done. updateQuad keeps three boxes in quad, mirrored by flip, and frameData and
 * regions must be set before any animation call.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    
    /**
     * Byte offset in frameData of the current frame record; its first byte is copied into flags.
     */
    private int dataPos;
    /**
     * Ticks spent on the current frame, counting from 1.
     */
    private int frameTick;
    /**
     * First byte of the current frame record: 1 mirrors and 2 flips vertically, 4 adds a 4-byte
     * timing block, 8 adds a 4-byte box, and 0x10 hides the frame.
     */
    private int flags;
    private int frameCount;
    private byte frameIndex;
    
    public byte state;
    public int status;
    public int renderFlags;
    public int posX;
    public int posY;
    public int stateTimer;
    public int hitPoints;
    public int actorKind;
    public int actorSlot;
    public int worldX;
    public int worldY;
    public int shakeX;
    public int heading;
    public int stepX;
    public int stepY;
    public int layer;
    public byte speed;
    /**
     * Bit 2 mirrors horizontally and bit 1 flips vertically, the same bits as the drawRegion
     * transform, so it can be XORed into it.
     */
    public byte flip;
    /**
     * Bit 1 marks a finished non-looping animation, 2 and 4 enable the two animation boxes,
     * 0x10000 draws a mirrored twin, and 0x40000, 0x100000 and 0x80000 shift the boxes by the
     * running motion.
     */
    public int drawFlags;
    public ImageSet bank;
    public byte[] regions;
    public int offsetX;
    public int offsetY;
    public int deltaX;
    public int deltaY;
    public int pivotX;
    public int entitySlot;
    public byte[] frameData;
    /**
     * Byte offset of the current animation header (animation times 4), or -1 when none is set.
     */
    public int frameOffset;
    public int[] quad;
    public int drawW;
    public int drawH;
    public int screenX;
    public int screenY;

    public Sprite() {
        bank = null;
        regions = null;
        frameData = null;
        quad = new int[12];

        reset(0);
        stateTimer = 0;
        actorKind = 0;
        actorSlot = 0;
        posY = 0;
        posX = 0;
        speed = 4;
        initDefaults();
    }

    public void loadState(int[] values) {
    }

    /**
     * Only the drawFlags bits in keepMask survive; every other playback field returns to its start
     * value.
     */
    public final void reset(int keepMask) {
        dataPos = 0;
        frameTick = 1;
        frameOffset = -1;
        flip = 0;
        offsetY = 0;
        offsetX = 0;
        deltaY = 0;
        deltaX = 0;
        drawFlags &= keepMask;
        flags = 0;
        frameCount = 0;
        frameIndex = 0;
    }

    public final void release() {
        clear();
        quad = null;
    }

    public final void clear() {
        bank = null;
        regions = null;
        frameData = null;
        reset(0);
    }

    /**
     * With no animation set, frameOffset is -1 and -1 >> 2 gives -1.
     */
    public final int getAnimation() {
        return frameOffset >> 2;
    }

    public static boolean isAnimationDone(Sprite sprite) {
        if ((sprite.drawFlags & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares the byte at record offset 5 with the tick count; without a timing block the
     * duration is 0, so this is false once ticking starts at 1.
     */
    public static boolean isLastTick(Sprite sprite) {
        if (Sprite.getFrameDuration(sprite) == sprite.frameTick) {
            return true;
        }
        return false;
    }

    /**
     * Bit 0x80 of the header's first byte marks a looping animation.
     */
    public final boolean isLooping() {
        if ((frameData[frameOffset + 0] & 0x80) != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasFrameBox(Sprite sprite) {
        if ((sprite.flags & 8) != 0) {
            return true;
        }
        return false;
    }

    public static int getFrameDuration(Sprite sprite) {
        if ((sprite.flags & 4) != 0) {
            return sprite.frameData[sprite.dataPos + 5] & 0xff;
        }
        return 0;
    }

    /**
     * Out-of-range indexes are clamped: with 5 frames, index 7 becomes 4 and -1 becomes 0.
     */
    public final void setFrame(int index) {
        if (index >= frameCount) {
            index = frameCount - 1;
        } else if (index < 0) {
            index = 0;
        }
        frameIndex = (byte) index;

        int base = frameOffset + 3;
        int framesStart = base + frameCount;
        // The frame table starts at header byte 3 and has one byte per frame; each entry counts
        // 4-byte units past the end of that table.
        dataPos = framesStart + ((frameData[base + index] & 0xff) << 2);
        flags = frameData[dataPos];
    }

    /**
     * Re-selecting the current animation restarts it only if it does not loop, so a looping
     * animation keeps playing without a jump.
     */
    public final void setAnimation(int animation) {
        int offset = animation << 2;
        if (frameOffset == offset) {
            if (!isLooping()) {
                restartAnimation();
            }
        } else {
            frameOffset = offset;
            frameCount = frameData[frameOffset + 1] & 0xff;
            restartAnimation();

            // Header bits 0x20 and 0x10 turn on the two animation-level boxes that updateQuad
            // reads.
            if ((frameData[frameOffset + 0] & 0x20) != 0) {
                drawFlags |= 2;
            } else {
                drawFlags &= ~2;
            }

            if ((frameData[frameOffset + 0] & 0x10) != 0) {
                drawFlags |= 4;
            } else {
                drawFlags &= ~4;
            }
        }
        updateQuad();
    }

    // Fills quad with three boxes in 8.8 fixed point: animation boxes at 0 and 8, frame box at 4.
    public final void updateQuad() {
        int boxPos = 0;
        int hasBox = 0;

        // Nothing is computed after release has dropped quad, or before any animation has been
        // set.
        if (quad != null && frameOffset != -1) {
            for (int pass = 0; pass < 3; pass++) {
                int shiftY = 0;
                int shiftX = 0;
                int slot;

                if (pass == 0) {
                    hasBox = (drawFlags & 2) != 0 ? 1 : 0;
                    // The header's byte 2 gives, in 4-byte units, where the animation boxes start
                    // after the frame table.
                    boxPos = frameOffset + ((frameData[frameOffset + 2] & 0xff) << 2) + 3 + frameCount;
                    slot = 0;
                    if ((drawFlags & 0x40000) != 0) {
                        shiftX = deltaX;
                        shiftY = deltaY;
                    }
                } else if (pass == 1) {
                    // The second box follows the first only when the first is present; otherwise
                    // it takes the first box's place.
                    if (hasBox != 0) {
                        boxPos += 4;
                    }
                    hasBox = (drawFlags & 4) != 0 ? 1 : 0;
                    slot = 8;
                    if ((drawFlags & 0x100000) != 0) {
                        shiftX = deltaX;
                        shiftY = deltaY;
                    }
                } else {
                    hasBox = (flags & 8) != 0 ? 1 : 0;
                    // The frame box comes after the record's first 4 bytes and after the timing
                    // block, if the frame has one.
                    boxPos = dataPos + 4 + ((flags & 4) != 0 ? 4 : 0);
                    slot = 4;
                    if ((drawFlags & 0x80000) != 0) {
                        shiftX = offsetX;
                        shiftY = offsetY;
                    }
                }

                int left;
                int top;
                int width;
                int height;

                if (hasBox != 0) {
                    int pos = boxPos;
                    left = frameData[pos++] + shiftX;
                    top = frameData[pos++] + shiftY;
                    width = frameData[pos++] & 0xff;
                    height = frameData[pos] & 0xff;
                } else {
                    height = 0;
                    width = 0;
                    top = 0;
                    left = 0;
                }

                // Each box is stored as left, top, right and bottom, multiplied by 256.
                quad[slot] = left << 8;
                quad[slot + 1] = top << 8;
                quad[slot + 2] = left + width << 8;
                quad[slot + 3] = top + height << 8;

                // Mirroring negates and swaps the edges: left 2 and right 8 (512 and 2048) become
                // -2048 and -512.
                if ((flip & 2) != 0) {
                    int swap = quad[slot + 2];
                    quad[slot + 2] = -quad[slot];
                    quad[slot] = -swap;
                }

                if ((flip & 1) != 0) {
                    int swap = quad[slot + 3];
                    quad[slot + 3] = -quad[slot + 1];
                    quad[slot + 1] = -swap;
                }
            }
            return;
        }
    }

    /**
     * Clears the done bit and all accumulated motion, so playback starts again from frame 0 at
     * tick 1.
     */
    private void restartAnimation() {
        setFrame(0);
        frameTick = 1;
        drawFlags &= ~1;
        offsetY = 0;
        offsetX = 0;
        deltaY = 0;
        deltaX = 0;
    }

    /**
     * Draws the current frame at x, y plus the frame's own offset and the motion accumulated so
     * far, records the screen rectangle in screenX, screenY, drawW and drawH, and skips hidden
     * frames.
     */
    public final void drawAt(Graphics g, int x, int y) {
        if ((flags & 0x10) != 0) {
            return;
        }

        // Each region takes 4 bytes, and every value is stored halved, so doubling allows sizes up
        // to 510 pixels.
        int regionIndex = (frameData[dataPos + 3] & 0xff) << 2;
        int srcX = (regions[regionIndex] & 0xff) << 1;
        regionIndex++;
        int srcY = (regions[regionIndex] & 0xff) << 1;
        regionIndex++;
        int srcW = (regions[regionIndex] & 0xff) << 1;
        regionIndex++;
        int srcH = (regions[regionIndex] & 0xff) << 1;
        int transform = 0;
        
        if ((flags & 1) != 0) {
            transform = 2;
        }
        if ((flags & 2) != 0) {
            transform |= 1;
        }

        // XORing with flip reverses each flip that the frame already applies.
        transform ^= flip;
        int drawX;

        // Mirroring reflects the frame around x: with x 100, offset -4 and width 16, the span 96
        // to 112 becomes 88 to 104.
        if ((flip & 2) != 0) {
            drawX = x - (frameData[dataPos + 1] + srcW + offsetX);
        } else {
            drawX = x + frameData[dataPos + 1] + offsetX;
        }

        int drawY;

        if ((flip & 1) != 0) {
            drawY = y - (frameData[dataPos + 2] + srcH + offsetY);
        } else {
            drawY = y + frameData[dataPos + 2] + offsetY;
        }

        screenX = GameCore.originX + drawX;
        screenY = GameCore.originY + drawY;
        drawW = srcW;
        drawH = srcH;
        g.drawRegion(bank.images[0], srcX, srcY, drawW, drawH, transform, screenX, screenY, Graphics.TOP | Graphics.LEFT);

        // The twin is drawn flipped horizontally right next to the first copy, and drawW doubles
        // to cover both.
        if ((drawFlags & 0x10000) != 0) {
            int mirrorShift;

            if ((flip & 2) == 0) {
                mirrorShift = drawW;
            } else {
                mirrorShift = -drawW;
            }

            g.drawRegion(bank.images[0], srcX, srcY, drawW, drawH, transform ^ 2, screenX + mirrorShift, screenY, Graphics.TOP | Graphics.LEFT);
            drawW <<= 1;
        }
    }

    /**
     * Draws any frame of any animation without changing the playback state; only screenX and
     * screenY are updated.
     */
    public final void drawFrame(Graphics g, int x, int y, int animation, int frame, boolean useOffset, int flipMode) {
        int animOffset = animation << 2;
        // Finds the record the same way setFrame does: past the frame table, plus the table entry
        // times 4.
        int pos = animOffset + (3 + (frameData[animOffset + 1] & 0xff)
                     + ((frameData[animOffset + 3 + frame] & 0xff) << 2));
        int frameFlags = frameData[pos++] & 0xff;
        int transform = 0;
        
        if ((frameFlags & 1) != 0) {
            transform = 2;
        }

        if ((frameFlags & 2) != 0) {
            transform |= 1;
        }

        transform ^= flipMode;
        screenX = GameCore.originX + x;
        screenY = GameCore.originY + y;
        
        // When the offset is not used, the two offset bytes are still skipped so that pos reaches
        // the region byte.
        if (useOffset) {
            screenX += frameData[pos++];
            screenY += frameData[pos++];
        } else {
            pos += 2;
        }

        int regionIndex = (frameData[pos] & 0xff) << 2;
        int srcX = (regions[regionIndex++] & 0xff) << 1;
        int srcY = (regions[regionIndex++] & 0xff) << 1;
        int srcW = (regions[regionIndex++] & 0xff) << 1;
        int srcH = (regions[regionIndex] & 0xff) << 1;
        
        g.drawRegion(bank.images[0], srcX, srcY, srcW, srcH, transform, screenX, screenY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Called once per painted frame; it either moves to the next frame record or applies the
     * current frame's per-tick motion.
     */
    public final void advance() {
        // Byte offset 4 of the timing block gives the frame's tick count; frames without a timing
        // block last one tick.
        int duration = (flags & 4) != 0 ? frameData[dataPos + 4] & 0xff : 1;
        frameTick++;

        if (frameTick > duration) {
            // The record of the last frame, found through the last frame-table entry.
            int lastFrame = frameOffset + 3 + frameCount
                           + ((frameData[(frameOffset + 3 + frameCount) - 1] & 0xff) << 2);

            if (dataPos == lastFrame) {
                deltaX = 0;
                deltaY = 0;

                // A non-looping animation stops on its last frame with the done bit set, and
                // frameTick is held at the duration so that it stays there.
                if ((frameData[frameOffset + 0] & 0x80) == 0) {
                    drawFlags |= 1;
                    frameTick = duration;
                    return;
                }

                // A looping animation wraps to the first record after the frame table.
                dataPos = frameOffset + 3 + frameCount;
                flags = frameData[dataPos];
                frameIndex = 0;
            } else {
                // Records are read one after another, each 4 bytes plus 4 for a timing block and 4
                // for a box; this assumes they are stored in play order.
                int step = 1;

                if ((flags & 4) != 0) {
                    step++;
                }

                if ((flags & 8) != 0) {
                    step++;
                }

                dataPos = dataPos + (step << 2);
                flags = frameData[dataPos];
                frameIndex++;
            }

            frameTick = 1;
            offsetY = 0;
            offsetX = 0;
            updateQuad();
            return;
        }

        // Bytes 6 and 7 are signed per-tick motion: offsetX/offsetY add them as stored, while
        // deltaX/deltaY add them mirrored by flip, so a step of 3 mirrored adds -3 to deltaX.
        if ((flags & 4) != 0) {
            offsetX += frameData[dataPos + 6];
            offsetY += frameData[dataPos + 7];
            
            if ((flip & 2) != 0) {
                deltaX += -frameData[dataPos + 6];
            } else {
                deltaX += frameData[dataPos + 6];
            }
            
            if ((flip & 1) != 0) {
                deltaY += -frameData[dataPos + 7];
            } else {
                deltaY += frameData[dataPos + 7];
            }
        }

        // The boxes only need recomputing here if one of them follows the motion.
        if ((drawFlags & 0x1c0000) != 0) {
            updateQuad();
        }
    }

    public final void initDefaults() {
        state = 0;
        renderFlags = 0;
        stepY = 0;
        stepX = 0;
        hitPoints = 0;
        status = 0;
        status |= 1;
        speed = 2;
        flip = 0;
        // The mask keeps the upper 16 bits of drawFlags, such as the twin and box-shift options,
        // while the done and box bits are cleared.
        reset(0xffff0000);
    }

    public final void dispose() {
        clear();
    }

    /**
     * Clearing happens before setting, so a bit that is in both masks ends up set.
     */
    public static void setRenderFlags(Sprite sprite, int clearMask, int setMask) {
        sprite.renderFlags &= ~clearMask;
        sprite.renderFlags |= setMask;
    }

    public final void play(int animation) {
        setAnimation(animation);
    }

    public final void playWithFlags(int animation, byte newSpeed, byte newFlip) {
        speed = newSpeed;
        flip = newFlip;
        setAnimation(animation);
    }

    public final void setFlags(byte newSpeed, byte newFlip) {
        speed = newSpeed;
        flip = newFlip;
        updateQuad();
    }

    public void paint(Graphics g) {
        if ((status & 1) != 0) {
            // Positions are 8.8 fixed point; only x adds shakeX.
            drawAt(g, posX + shakeX >> 8, posY >> 8);
        }

        // Status bit 1 controls drawing, while bits 2 and 4, or a pending ending, stop the
        // animation from advancing.
        if (!GameCanvas.endingRequested && (status & 6) == 0) {
            advance();
        }
    }
}
