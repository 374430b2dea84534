/*
 * Static game-session state and the play-screen drawing code. It holds the save bytes in
 * saveState, the flag word eventFlags, sixteen enemy slots at effectSlots[2..17] and the screen
 * offsets. renderScene either clears the screen, draws the box view (mode 1), or in mode 0 draws
 * the world, the sorted draw commands, borders and the HUD. Items run through applyItem into
 * startKeyAction, which starts a scripted sequence or opens the box; closeScene leaves mode 1 and
 * picks the level type again. Every method first compares one of the int fields below to an entry
 * of Config.tokens, and when they differ it returns at once, giving 0 or false where a value is
 * expected.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameEngine {
    public static boolean countReadySprites;
    public static int phase;
    public static Random random;
    public static int recordSize;
    public static byte[] recordTable;
    public static byte[] headerBytes;
    public static byte[] colorBytes;
    public static byte[] actionTable;
    /**
     * Only indices 2 to 17 are used here, each cast to Enemy; bit 0x10 of an enemy's stateFlags
     * marks its slot as taken, and spawnSlot returns the array index (2 + i), not the 0-based slot
     * number.
     */
    public static AnimationPlayer[] effectSlots;
    public static ImageSet[] finishAction;
    public static ImageSet[] cachedImages;
    public static byte[] levelBytes;
    public static ImageSet[] loadMapImages;
    public static int cursorX;
    public static int mode;
    /**
     * Bit word shared by all methods: 0x400 asks for one full black clear, 0x40 enables the mode-0
     * world draw, 0x100000 hides the HUD, 0x2 asks for the two HUD bar lengths to be recomputed,
     * and 0x800 with 0x1000 clear shows the bottom bar.
     */
    public static int eventFlags;
    public static int damageOffset;
    public static int keyCode;
    public static int timer;
    public static Player2 activeScene;
    public static int animIndex;
    public static int bonusCount;
    public static int totalValue;
    /**
     * Each entry packs a signed sort key in the low 16 bits, a kind in bits 16 to 23 and a slot
     * index in the top byte; commandCount is the number of live entries.
     */
    public static int[] commandBuffer;
    public static int commandCount;
    public static int ammo;
    public static int fontSize;
    public static int gameMode;
    public static int currentHp;
    public static int actionCounter;
    public static ImageSet[] iconLayers;
    public static boolean inputLocked;
    /**
     * Byte store read at fixed offsets; offsets 5, 9 and 20 are read as ints through readInt, and
     * offset 2 as a short through readShort.
     */
    public static byte[] saveState;
    public static int cursorX2;
    public static int hitCount;
    public static int activeMask;
    public static int lastState2;
    public static int colorMain;
    public static int screenWidth2, screenHeight2;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX, offsetY;
    public static int cellCount, cellLimit;
    public static int lastEvent;
    /**
     * Filled by drawNumber; callers draw entries from index count-1 down to 0, left to right.
     */
    public static char[] numberChars;
    public static char[] markupText;
    public static int bubbleHead;
    public static AnimationPlayer currentGameState;
    public static int boxX;
    public static int colorIndex;
    public static int pendingKey;
    public static int bottomMargin;
    static int minChar, computeDamage;
    /**
     * Each of these six values is compared to one Config.tokens entry at the start of a method.
     */
    public static int drawToken = 1619;
    public static int initToken = 16661;
    public static int keyGate2 = 26846;
    public static int keyCharMap = 62092;
    public static int keyGate4 = 25572;
    public static int keyGate5 = 6439;

    public static void renderScene(Graphics g) {
        if (keyGate2 != Config.tokens[2]) return;
        int xVal;
        // The clear bit is consumed so the black fill happens on one frame only; 0x800000 is set
        // afterwards and closeScene clears it.
        if ((eventFlags & 0x400) != 0) {
            eventFlags &= ~0x400;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth2, screenHeight2);
            eventFlags |= 0x800000;
        }
        // Mode 1 is the box view opened by startKeyAction; the box is drawn at panelX with height
        // screenHeight - bottomMargin, and drawIcon adds the current icon.
        if (mode == 1) {
            drawBox(g, GameState.panelX, 0, screenHeight - bottomMargin);
            drawIcon(g);
        } else if (mode == 0 && (GameState.levelType == 1 || GameState.levelType == 9 || GameState.levelType == 10) && (eventFlags & 0x40) != 0) {
            drawLayer(0, g, offsetX + GameState.scrollX, offsetY + GameState.scrollY, false);
            drawEffects(g);
            drawBubbles(g);
            {
                // Enemies in use with depth >= 1024 are painted after the sorted commands and the
                // bubbles, so they end up on top of both.
                int i = 0;
                while (i < 16) {
                    Enemy enemy = (Enemy) effectSlots[2 + i];
                    if ((enemy.stateFlags & 0x10) != 0 && enemy.depth >= 1024) {
                        enemy.paint(g);
                    }
                    i++;
                }
            }
            g.setColor(0);
            // A positive offset means the view is smaller than the screen, so bars of offset+1 px
            // are filled on both opposite edges. With offset 8 on a 240 px screen the bars cover x
            // 0..8 and 231..239.
            if (offsetX + GameState.scrollX > 0) {
                final int i = offsetX + GameState.scrollX;
                g.fillRect(0, 0, i + 1, screenHeight2);
                g.fillRect(screenWidth2 - i - 1, 0, i + 1, screenHeight2);
            }
            xVal = offsetY + GameState.scrollY;
            if (xVal > 0) {
                g.fillRect(0, 0, screenWidth2, xVal + 1);
                g.fillRect(0, screenHeight2 - xVal - 1, screenWidth2, xVal + 1);
            }
            if ((eventFlags & 0x100000) == 0) {
                // The HUD is drawn from the screen origin, so the offsets are zeroed here and
                // restored at the end of the block; the bottom bar uses the saved values directly.
                int save_ox = offsetX, save_oy = offsetY;
                offsetY = offsetX = 0;
                currentGameState.drawPart(g, 0, 1, 0, 0, true, 0);
                if (saveState[15] != 0) {
                    activeScene.leftHand.drawPart(g, 13, 20, 0, saveState[15], true, 0);
                }
                if ((eventFlags & 0x2) != 0) {
                    // Bar lengths scale to 32 px. With saveState ints 150 at offset 5 and 100 at
                    // offset 9 and totalValue 200, bonusCount is 50*32/100 = 16; a zero
                    // denominator gives 0. animIndex is life*32/maxLife, so 30 of 60 gives 16.
                    bonusCount = totalValue - readInt(saveState, 9) != 0 ? (readInt(saveState, 5) - readInt(saveState, 9)) * 32 / (totalValue - readInt(saveState, 9)) : 0;
                    animIndex = readShort(saveState, 2) * 32 / activeScene.maxLife;
                }
                int pos = 13, ptr = 1, num;
                // drawNumber with a null Graphics only fills numberChars and returns the digit
                // count. Each digit is cut as an 8x9 cell at x = digit*8 from finishAction[7] and
                // advanced 5 px. The shift 5*(2-num)-1 right-aligns to two digits: one digit
                // starts at 17, two at 12.
                num = drawNumber(null, readShort(saveState, 2), 0, 0, 0, false, -1);
                pos += (5 * (2 - num)) - 1;
                while (--num >= 0) {
                    drawClipped(g, finishAction[7], offsetX + pos, offsetY + ptr, 20,
                            (numberChars[num] - '0') * 8 + 0, 0, 8, 9, 0);
                    pos += 5;
                }
                ptr = 9;
                pos = 13;
                // saveState[1] is shown as an unsigned value plus one.
                num = drawNumber(null, 1 + (saveState[1] & 0xFF), 0, 0, 0, false, -1);
                pos += (5 * (2 - num)) - 1;
                while (--num >= 0) {
                    drawClipped(g, finishAction[7], offsetX + pos, offsetY + ptr, 20,
                            (numberChars[num] - '0') * 8 + 0, 0, 8, 9, 0);
                    pos += 5;
                }
                // Three right-hand counters follow, from saveState bytes 13, 14 and 24, each
                // right-aligned to two digits like the left ones.
                pos = offsetX + screenWidth - 64;
                ptr = 4;
                currentGameState.drawPart(g, pos, 1, 0, 1, true, 0);
                {
                    pos += 11;
                    num = drawNumber(null, saveState[13] & 0xFF, 0, 0, 0, false, -1);
                    pos += (5 * (2 - num)) - 1;
                    while (--num >= 0) {
                        drawClipped(g, finishAction[7], offsetX + pos, offsetY + ptr, 20,
                                (numberChars[num] - '0') * 8 + 0, 0, 8, 9, 0);
                        pos += 5;
                    }
                    pos = offsetX + screenWidth - 56 + 23;
                    ptr = 4;
                    num = drawNumber(null, saveState[14] & 0xFF, 0, 0, 0, false, -1);
                    pos += (5 * (2 - num)) - 1;
                    while (--num >= 0) {
                        drawClipped(g, finishAction[7], offsetX + pos, offsetY + ptr, 20,
                                (numberChars[num] - '0') * 8 + 0, 0, 8, 9, 0);
                        pos += 5;
                    }
                    pos = offsetX + screenWidth - 56 + 44;
                    ptr = 4;
                    num = drawNumber(null, saveState[24] & 0xFF, 0, 0, 0, false, -1);
                    pos += (5 * (2 - num)) - 1;
                    while (--num >= 0) {
                        drawClipped(g, finishAction[7], offsetX + pos, offsetY + ptr, 20,
                                (numberChars[num] - '0') * 8 + 0, 0, 8, 9, 0);
                        pos += 5;
                    }
                    pos = offsetX + screenWidth - 56 + 56;
                    ptr = 17;
                    // The int at offset 20 is right-aligned to the screen edge by stepping back 5
                    // px per digit first; three digits start at screenWidth - 15.
                    num = drawNumber(null, readInt(saveState, 20), 0, 0, 0, false, -1);
                    pos -= 5 * num;
                    while (--num >= 0) {
                        drawClipped(g, finishAction[7], offsetX + pos, offsetY + ptr, 20,
                                (numberChars[num] - '0') * 8 + 0, 0, 8, 9, 0);
                        pos += 5;
                    }
                }
                g.setColor(0xFF0000);
                // Both bars start at x 24; their widths are the 0..32 lengths computed above,
                // wider only if the ratios exceed 1.
                g.fillRect(offsetX + 24, offsetY + 4, animIndex, 3);
                g.setColor(0x00FF00);
                g.fillRect(offsetX + 24, offsetY + 12, bonusCount, 3);
                pos = screenWidth / 2;
                g.setColor(0xFFFFFF);
                // Centred 56x15 frame with a 54x13 fill inside it; the three icon slots below sit
                // on it.
                g.fillRect(offsetX + (pos - 28) - 2 + 0, offsetY + 1, 56, 15);
                g.setColor(0x32245E);
                g.fillRect(offsetX + (pos - 28) - 1 + 0, offsetY + 1 + 1, 54, 13);
                pos -= 47;
                {
                    // Slots are 19 px apart, starting at screenWidth/2 - 28; slot k is drawn only
                    // when its getBit test on saveState is true.
                    for (int k = 0; k < 3; ++k) {
                        if (getBit(saveState, 0 + k, 0, 2, lastState2)) {
                            currentGameState.drawPart(g, (pos + 19) + 0, 1, 0, 2 + k, true, 0);
                        }
                        pos += 19;
                    }
                }
                if ((eventFlags & 0x800) != 0 && (eventFlags & 0x1000) == 0) {
                    int barX = 8;
                    xVal = save_oy + screenHeight - 7;
                    g.setColor(0xFFFFFF);
                    g.fillRect(save_ox + barX - 1, xVal - 1, screenWidth - 16 + 4, 7);
                    g.setColor(0xFF0000);
                    g.fillRect(save_ox + barX, xVal, screenWidth - 16 + 2, 5);
                    g.setColor(0xFFFF00);
                    // gameMode is the divisor and must not be 0. With screenWidth 240, currentHp
                    // 50 and gameMode 100 the fill is 224*50/100 = 112 px.
                    g.fillRect(save_ox + barX + 1, xVal + 1, ((screenWidth - 16) * (currentHp)) / gameMode, 3);
                }
                // Level type 10 shows (160 - actionCounter)/16 as whole units, the cell right
                // after the ten digit cells as a separator, then the remainder in hundredths. With
                // actionCounter 40: 120/16 = 7; (120<<8)/16 = 1920, minus 7<<8 = 1792 leaves 128,
                // and 128*100>>8 = 50.
                if (GameState.levelType == 10) {
                    pos = (screenWidth >> 1) - 15;
                    ptr = 24;
                    num = drawNumber(null, (160 - actionCounter) / 16, 0, 0, 2, false, -1);
                    while (--num >= 0) {
                        drawClipped(g, finishAction[7], offsetX + pos, offsetY + ptr, 20,
                                (numberChars[num] - '0') * 8 + 0, 0, 8, 9, 0);
                        pos += 5;
                    }
                    drawClipped(g, finishAction[7], offsetX + pos, offsetY + ptr, 20, 0 + 80, 0, 8, 9, 0);
                    pos += 5;
                    xVal = ((160 - actionCounter) / 16) << 8;
                    num = drawNumber(null, ((((160 - (actionCounter)) << 8) / 16) - xVal) * 100 >> 8, 0, 0, 2, false, -1);
                    while (--num >= 0) {
                        drawClipped(g, finishAction[7], offsetX + pos, offsetY + ptr, 20,
                                (numberChars[num] - '0') * 8 + 0, 0, 8, 9, 0);
                        pos += 5;
                    }
                }
                offsetX = save_ox;
                offsetY = save_oy;
            }
            // The recompute request is dropped after every mode-0 world frame, even when the HUD
            // was hidden.
            eventFlags &= ~0x2;
        }
    }


    public static void drawEffects(Graphics g) {
        if (keyCharMap != Config.tokens[3]) return;
        if (commandCount == 0) return;
        // Sort the queued draw commands by their signed low 16 bits before painting
        {
            int i = 0;
            // Exchange sort over all pairs; it is not stable, and keys are signed, so a low half
            // of 0xFFFF sorts as -1 before 0.
            while (i < commandCount - 1) {
                int j = i + 1;
                while (j < commandCount) {
                    int cmdA = commandBuffer[i], cmdB = commandBuffer[j];
                    int keyA = (short) (cmdA & 0xFFFF);
                    int keyB = (short) (cmdB & 0xFFFF);
                    if (keyA > keyB) {
                        commandBuffer[i] = cmdB;
                        commandBuffer[j] = cmdA;
                    }
                    ++j;
                }
                i++;
            }
        }
        int kind;
        {
            for (int i = 0; i < commandCount; ++i) {
                int cmd = commandBuffer[i];
                // Kind 0 paints the player scene, kind 1 the enemy in effectSlots[slot]; any other
                // kind is skipped. The buffer is not cleared here.
                kind = (cmd >> 16) & 0xFF;
                int slot = cmd >> 24;
                switch (kind) {
                    case 0:
                        activeScene.paint(g);
                        break;
                    case 1:
                        ((Enemy) effectSlots[slot]).paint(g);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static void setHoldState(boolean hold, int duration, boolean action) {
        if (keyCharMap != Config.tokens[3]) return;
        // A non-positive duration returns before any state or enemy changes. 0x20 records that
        // this call set the player's bit 2, so a release only clears bit 2 when it was set here.
        if (hold) {
            if (duration <= 0) return;
            timer = duration;
            eventFlags |= 0x10;
            if (action && (activeScene.stateFlags & 2) == 0) {
                eventFlags |= 0x20;
                activeScene.stateFlags |= 2;
            }
        } else {
            if ((eventFlags & 0x20) != 0)
                activeScene.stateFlags &= ~2;
            eventFlags &= ~(0x10 | 0x20);
        }
        {
            // On both hold and release, bit 2 of every occupied enemy slot follows the hold value.
            for (int i = 0; i < 16; ++i) {
                Enemy enemy = (Enemy) effectSlots[2 + i];
                if ((enemy.stateFlags & 0x10) != 0) {
                    if (hold) {
                        enemy.stateFlags |= 2;
                    } else {
                        enemy.stateFlags &= ~2;
                    }
                }
            }
        }
    }


    /**
     * Uses the first slot with 0x10 clear and returns its index 2 + i, or -1 when all sixteen are
     * taken or the spawn is refused. Once a free slot is found, its index is returned for any
     * action, including ones the switch leaves untouched. Argument order to setAction differs
     * between the cases.
     */
    public static int spawnSlot(int x, int y, int action, int itemIndex, int value, int extra, int type) {
        if (keyCharMap != Config.tokens[3]) return 0;
        int i = 0;
        while (i < 16) {
            Enemy enemy = (Enemy) effectSlots[2 + i];
            if ((enemy.stateFlags & 0x10) == 0) {
                int subType;
                switch (action) {
                    case 6:
                        if (itemIndex == -1) {
                            // With itemIndex == -1, a random headerBytes entry picks the variant. An
                            // entry of -1 means no variant, so nothing spawns.
                            int r = randomRange(0, 15);
                            subType = headerBytes[r];
                        } else {
                            subType = itemIndex;
                        }
                        if (subType == -1) return -1;
                        enemy.setAction(action, x, y, value, subType, 0);
                        break;
                    case 1: {
                        if (type == 0) {
                            enemy.spawnAs(x, y, itemIndex, value);
                            break;
                        }
                        if (type != 1) {
                            break;
                        }
                        // recordTable holds 16-byte records. Byte 13 of the item's record names a
                        // second record (itemIndex 3 reads index 61), whose byte 0 must appear
                        // somewhere in levelBytes or nothing spawns.
                        byte record = recordTable[itemIndex * 16 + 13];
                        if (record == -1) return -1;
                        subType = record & 0xFF;
                        int level = recordTable[subType * 16 + 0] & 0xFF;
                        {
                            int j = -1;
                            for (int k = 0; k < levelBytes.length; k++) {
                                if ((levelBytes[k] & 0xFF) == level) {
                                    j = k;
                                    break;
                                }
                            }
                            if (j == -1) return -1;
                        }
                        enemy.spawnAs(x, y, action, subType);
                        // 0x400 together with 0x10 is what countFinished counts; entitySlot -1
                        // detaches the enemy from any entity slot.
                        enemy.stateFlags |= 0x400;
                        enemy.entitySlot = -1;
                        break;
                    }
                    case 11:
                    case 10: {
                        enemy.setAction(action, x, y, extra, itemIndex, value);
                        break;
                    }
                    case 12: {
                        enemy.setAction(action, x, y, value, itemIndex, 0);
                        break;
                    }
                    case 15:
                    case 14:
                    case 9:
                    case 8:
                    case 7:
                    case 4: {
                        enemy.setAction(action, x, y, value, type, extra);
                        break;
                    }
                    default:
                        break;
                }
                return 2 + i;
            }
            ++i;
        }
        return -1;
    }

    public static boolean hasFreeSlot() {
        if (drawToken != Config.tokens[0]) return false;
        {
            // Uses the same free-slot test as spawnSlot, so true here means a spawn will find a
            // slot.
            for (int i = 0; i < 16; i++)
                if ((((Enemy) effectSlots[2 + i]).stateFlags & 0x10) == 0)
                    return true;
        }
        return false;
    }

    public static int countFinished() {
        if (keyGate5 != Config.tokens[5]) return 0;
        int n = 0;
        int i = 0;
        while (i < 16) {
            // Both bits must be set: the slot is in use and carries 0x400, as set by spawnSlot's
            // type-1 path.
            if ((((Enemy) effectSlots[2 + i]).stateFlags & 0x410) == 0x410) {
                n++;
            }
            i++;
        }
        return n;
    }

    public static int countByKind(int val) {
        if (keyGate4 != Config.tokens[4]) return 0;
        int n = 0;
        {
            for (int i = 0; i < 16; ++i) {
                Enemy enemy = (Enemy) effectSlots[2 + i];
                // Only occupied slots count, so stale stepCount values in free slots are ignored.
                if ((enemy.stateFlags & 0x10) != 0 && enemy.stepCount == val)
                    ++n;
            }
        }
        return n;
    }

    public static void startKeyAction(int val) {
        if (drawToken != Config.tokens[0]) return;
        int i;
        boolean matched = false;
        // Resets the counter that processAction accumulates and clears player bits 0x8000, 0x200
        // and 0x20 before either branch.
        actionCounter = 0;
        activeScene.stateFlags &= ~(0x8000 | 0x200 | 0x20);
        {
            i = 0;
            // Only headerBytes[20] is compared, since the loop runs once.
            while (i < 1) {
                if ((headerBytes[20 + i] & 0xFF) == val) {
                    matched = true;
                    break;
                }
                i++;
            }
        }
        // A match starts a scripted sequence on the player (state 5, frame 149, bit 0x800) and
        // stores the key. Otherwise the box view opens in mode 1 with player bit 2 set, which
        // closeScene later clears.
        if (matched) {
            activeScene.active = 5;
            activeScene.loadSprites(true);
            activeScene.leftHand.flip = 0;
            activeScene.leftHand.setFrame(149);
            activeScene.stateFlags |= 0x800;
            keyCode = val;
            eventFlags |= 0x100;
        } else {
            eventFlags |= 0x80;
            mode = 1;
            activeScene.stateFlags |= 0x2;
            setBox(val, -1, screenWidth);
        }
    }

    public static void chooseLevelType() {
        if (drawToken != Config.tokens[0]) return;
        {
            // The unsigned saveState[27] value picks level type 9 or 10 for the listed values and
            // 1 for all others; clearing 0x100000 lets renderScene draw the HUD again.
            int code = saveState[27] & 0xFF;
            if (code == 187 || code == 223) {
                GameState.levelType = 9;
            } else if (code == 165 || code == 191 || code == 200 || code == 222) {
                GameState.levelType = 10;
            } else {
                GameState.levelType = 1;
            }
        }
        eventFlags &= ~0x100000;
    }

    public static void closeScene() {
        if (keyGate4 != Config.tokens[4]) return;
        boolean doAction = true;
        mode = 0;
        activeScene.loadSprites(false);
        activeScene.stateFlags &= ~0x2;
        // The level type is chosen first and then overridden: boxX 306 forces 5, otherwise a
        // pending 0x40000 from processAction forces 8 and is consumed.
        chooseLevelType();
        if (boxX == 306) {
            GameState.levelType = 5;
        } else if ((eventFlags & 0x40000) != 0) {
            GameState.levelType = 8;
            eventFlags &= ~0x40000;
        }
        eventFlags &= ~0x80;
        // Sets the clear request so the next renderScene starts from a black screen.
        eventFlags |= 0x400;
        releaseIcons();
        // processAction sets inputLocked and clears it only on a valid final step, so the event
        // and view refresh run only when input is not locked.
        doAction = !inputLocked;
        if (doAction) {
            applyEvent(0, boxX);
            refreshView();
        }
        eventFlags &= ~0x800000;
    }

    public static void applyItem(int val) {
        if (initToken != Config.tokens[1]) return;
        boolean doAction = true;
        // Values are mapped to a save bit by subtracting 0xF7. If testFlag holds and the bit is
        // already set, startKeyAction is skipped; otherwise the bit is set, which also skips the
        // table block below.
        if (testFlag(val)) {
            if (getBit(saveState, val - 0xF7, 0, 1, hitCount))
                doAction = false;
            else
                setBit(saveState, val - 0xF7, 0, 1, hitCount);
        }
        if (!getBit(saveState, val - 0xF7, 0, 1, hitCount) && val <= 0x113/*275*/) {
            // The row for val is 16 bytes at (val - 0xFF)*16, so 0x101 reads from 32. A type-4 row
            // whose threshold is <= saveState[src] stores byte 5 in saveState[30], marks the bit,
            // adds 2 to saveState[4] and redirects the action to 0x106.
            int base = (val - 0xFF) * 16;
            byte action = actionTable[0 + base];
            byte threshold = actionTable[4 + base];
            byte src = actionTable[1 + base];
            int info = actionTable[5 + base] & 0xFF;
            if (action == 4 && threshold <= saveState[src]) {
                saveState[30] = (byte) info;
                setBit(saveState, val - 0xF7, 0, 1, hitCount);
                saveState[4] += 2;
                val = 0x106/*262*/;
            }
        }
        if (doAction) startKeyAction(val);
    }

    public static void flushPendingAction() {
        if (keyGate5 != Config.tokens[5]) return;
        // -1 means nothing pending; the stored value is applied once, then cleared.
        if (fontSize != -1) {
            applyItem(fontSize);
            fontSize = -1;
        }
    }

    public static void loadIcons() {
        if (drawToken != Config.tokens[0]) return;
        if (markupText == null) return;
        {
            iconLayers = new ImageSet[colorBytes.length];
            int i = 0;
            // Each '@' is followed by a letter, case-folded with | 0x20 so 'a' or 'A' gives layer
            // 0; a layer referenced several times is loaded only once from colorBytes.
            while (i < markupText.length) {
                if (markupText[i] == '@') {
                    ++i;
                    int idx = (markupText[i] | 0x20) - 'a';
                    if (idx < iconLayers.length) {
                        if (iconLayers[idx] == null) {
                            iconLayers[idx] = loadImageSet(colorBytes[idx] & 0xFF, 0);
                        }
                    }
                }
                ++i;
            }
        }
        // 0x2000 makes the extra map load for icons 11 and 12 happen once until that bit is
        // cleared.
        if (colorIndex >= 0 && colorIndex < iconLayers.length && (eventFlags & 0x2000) == 0) {
            if (colorIndex == 11) {
                eventFlags |= 0x2000;
                loadMap(10, false);
            } else if (colorIndex == 12) {
                eventFlags |= 0x2000;
                loadMap(13, false);
            }
        }
        if (boxX <= 0x113/*275*/) {
            // Cost is row byte 5, overridden to 2 or 10 for two saveState[27] values; the
            // multiplier is the save byte named by row byte 7, or 1 when that byte is -1. Cost 5
            // with a save byte of 3 fills placeholders with 15.
            int base = (boxX - 0xFF) * 16;
            int type = actionTable[0 + base] & 0xFF;
            int dst = actionTable[2 + base] & 0xFF;
            byte multiplierIndex = actionTable[7 + base];
            int cost = actionTable[5 + base] & 0xFF;
            if ((saveState[27] & 0xFF) == 165) cost = 2;
            if ((saveState[27] & 0xFF) == 200) cost = 10;
            int multiplier = multiplierIndex == -1 ? 1 : saveState[multiplierIndex] & 0xFF;
            fillPlaceholders(0, 0, multiplier * cost, null, true);
            if (type == 3 && dst == 20) {
                addScore(multiplier * cost);
            }
            // saveState[30], written by applyItem, is reset once the cost has been shown.
            saveState[30] = 0;
        }
    }

    public static void drawIcon(Graphics g) {
        if (drawToken != Config.tokens[0]) return;
        // A negative colorIndex means no icon is shown.
        if (colorIndex < 0) return;
        {
            int y = screenHeight - bottomMargin;
            if (iconLayers != null && colorIndex < iconLayers.length) {
                // The image's height is used for both offsets, and the anchor is TOP | LEFT, so
                // the image is placed size px left of the right edge and size px above the bottom
                // margin.
                int size = iconLayers[colorIndex].images[0].getHeight();
                g.drawImage(iconLayers[colorIndex].images[0], offsetX - size + screenWidth, offsetY + y - size, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static void releaseIcons() {
        if (drawToken != Config.tokens[0]) return;
        if (iconLayers != null) {
            // Every set is released and the array dropped; loadIcons builds a new one, and a
            // second call here finds null and does nothing.
            for (int i = 0; i < iconLayers.length; i++) {
                releaseImageSet(iconLayers[i]);
                iconLayers[i] = null;
            }
            iconLayers = null;
        }
    }

    public static void processAction(int val, int step, int lastStep, boolean callGround) {
        if (initToken != Config.tokens[1]) return;
        inputLocked = true;
        {
            // Row layout: byte 0 type, 1 source index, 2 destination index, 3 argument, 4 upper
            // limit for the destination, 5 cost, 6 required counter, then one pair per step from
            // byte 8. Save index 20 means the int score, read with readInt and changed through
            // addScore.
            int base = (val - 0xFF) * 16;
            byte actionType = actionTable[0 + base];
            byte src = actionTable[1 + base];
            int srcValue = src == 20 ? readInt(saveState, src) : saveState[src];
            int dst = actionTable[2 + base];
            int dstValue = dst == 20 ? readInt(saveState, dst) : saveState[dst];
            byte arg = actionTable[3 + base];
            int minLimit = actionTable[4 + base] & 0xFF;
            int cost = actionTable[5 + base] & 0xFF;
            int requiredCount = actionTable[6 + base] & 0xFF;
            // The multiplier index is taken from the row of boxX, not of val.
            byte over = actionTable[7 + (boxX - 0xFF) * 16];
            int multiplier = over == -1 ? 1 : saveState[over];
            // Each step (1-based) has two counter increments at bytes 8+2(step-1) and 9+2(step-1),
            // chosen by callGround.
            int offset = (step - 1) * 2 + base;
            if (callGround) {
                actionCounter += actionTable[8 + offset];
            } else {
                actionCounter += actionTable[9 + offset];
            }
            // Before the last step only pendingKey 2 is reported. At step >= lastStep the exchange is
            // judged, with 3 for success and 4 for failure.
            if (step >= lastStep) {
                // All three must hold. With cost 5, multiplier 2, a source of 12, a destination
                // under minLimit and the counter equal to requiredCount, the step is valid.
                boolean valid = srcValue >= cost * multiplier && dstValue < minLimit && actionCounter == requiredCount ? true : false;
                if (valid && (actionType == 1 || actionType == 0)) {
                    if (src == 20) {
                        addScore(-cost * multiplier);
                    } else {
                        saveState[src] -= cost * multiplier;
                    }
                    if (dst == 20) {
                        addScore(arg);
                    } else if (arg == -1) {
                        saveState[dst]++;
                    } else {
                        saveState[dst] = saveState[arg];
                    }
                }
                if (valid) {
                    inputLocked = false;
                    updateKeyBits();
                }
                // Runs whether or not the step was valid: counters 0 and 1 set 0x40000, which
                // closeScene turns into level type 8, and counters 1 and 3 clear the draw
                // commands.
                if (actionType == 0) {
                    switch (actionCounter) {
                        case 0:
                            eventFlags |= 0x40000;
                            break;
                        case 1:
                            eventFlags |= 0x40000;
                            clearCommands();
                            break;
                        case 3:
                            clearCommands();
                            break;
                        default:
                            break;
                    }
                }
                pendingKey = valid ? 3 : 4;
                activeScene.recalcStats();
            } else {
                pendingKey = 2;
            }
        }
    }

    public static void updateKeyBits() {
        if (keyGate5 != Config.tokens[5]) return;
        {
            // Save bytes 16 to 20 map to bits 1 to 5 of saveState[0]; a nonzero saveState[18] sets
            // 0x08. Bits are only set here, never cleared.
            for (int i = 0; i < 5; i++) {
                if (saveState[i + 16] != 0)
                    saveState[0] |= (1 << (i + 1));
            }
        }
    }


    /**
     * Returns signed damage clamped to -999..999. damageOffset is a second result: 0 by default, 9
     * when a resist bit matched, and 27 for negative damage, which overrides 9.
     */
    public static int computeHit(int level, int attack, int defense, int resistBits, boolean strongHit, int charge, int playerMode, int hitMode) {
        if (keyGate4 != Config.tokens[4]) return 0;

        damageOffset = 0;
        int zoom = playerMode;
        int weather = 0;
        int factor = 1;
        {
            // Zoom 1..3 selects a bit pair in resistBits. If both bits are set, +2 wins because it is
            // tested second.
            if (resistBits != -1 && zoom != 0 && hitMode == 1) {
                int x = 0;
                switch (zoom) {
                    case 0x03:
                        if ((resistBits & (1 << 4)) != 0)
                            x = -2;
                        if ((resistBits & (1 << 5)) != 0)
                            x = +2;
                        break;
                    case 0x02:
                        if ((resistBits & (1 << 2)) != 0)
                            x = -2;
                        if ((resistBits & (1 << 3)) != 0)
                            x = +2;
                        break;
                    case 0x01:
                        if ((resistBits & (1 << 0)) != 0)
                            x = -2;
                        if ((resistBits & (1 << 1)) != 0)
                            x = +2;
                        break;
                    default:
                        break;
                }
                if (x != 0) {
                    // defense is used as a divisor below and must not be 0.
                    int divisor = (defense / 100) + 1;
                    int scaled = (x << 10) / divisor;
                    // The stat byte for the zoom is saveState[15 + zoom], and k becomes (2 + stat)
                    // squared times scaled.
                    int k = 2 + (saveState[16 + (zoom - 1)]);
                    k *= k;
                    k *= scaled;
                    // 10-bit fixed point. With x = 2, defense = 100 and a stat byte of 1: scaled =
                    // 1024/2 = 512, k = 9*512, so factor = 4 + 1 = 5.
                    factor = (k >> 10) + (x / 2);
                    damageOffset = 9;
                }
                // weather is -1, 0 or +1 and is added after the roll, so it shifts the result
                // outside the random range.
                weather = x / 2;
            }

            // Integer divisions truncate left to right. For example, level 50, attack 10, defense 10,
            // charge 0 and factor 1 gives 200/10/20*2 + 0 + 1 = 3.
            int damage = ((((level / 5) + attack) * attack * (1 + (charge / 30))) / defense / 20 * (1 + factor)) + (charge / (defense * 10)) + factor;
            int abs = Math.abs(damage);
            int min, max;
            // A normal hit rolls 50-75% of the magnitude, and strongHit rolls 90-100%.
            if (!strongHit) {
                min = (abs * 50) / 100;
                max = (abs * 75) / 100;
            } else {
                min = (abs * 90) / 100;
                max = (abs * 100) / 100;
            }
            // The roll is on the magnitude; a normal hit on magnitude 20 calls randomRange(10,
            // 15).
            int roll = randomRange(min, max);
            // Negative damage keeps its sign after the roll.
            if (damage < 0) {
                damage = -roll + weather;
                damageOffset = 27;
            } else {
                damage = roll + weather;
            }
            if (damage > 999) {
                damage = 999;
            } else if (damage < (-999))
                damage = -999;
            return damage;
        }
    }

    public static void applyHitEffect(int value, Enemy enemy) {
        if (drawToken != Config.tokens[0]) return;
        // Only a negative value against an enemy with typeFlags bit 0x2 has an effect: its save
        // bit is set, saveState[4] gains 3, and 0x1000 hides renderScene's bottom bar before the
        // event runs.
        if (enemy != null && value < 0 && (enemy.typeFlags & 0x2) != 0) {
            setBit(saveState, enemy.saveFlagBit, 0, 1, activeMask);
            saveState[4] += 3;
            eventFlags |= 0x1000;
            clearHud();
            applyEvent(1, enemy.typeId);
            refreshView();
        }
    }

    public static void advanceStage(int val) {
        if (keyGate5 != Config.tokens[5]) return;
        // Stage 6 or later empties ammo and queues item 307 for flushPendingAction; 307 is above
        // 0x113, so applyItem skips its table lookup for it.
        if (val >= 6) {
            ammo = 0;
            fontSize = 307;
        }
    }

}
