import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCore {
    private static MIDlet midlet;
    public static int height;
    private static ImageFont activeView = null;
    public static int frameCounter = 0;
    public static int bitOffset;
    public static short[] shortBuffer;
    public static int selectedSlot;
    public static char[] altText = null;
    public static byte[] configData = null;
    public static int frameCounter2;
    public static int[] pieceFlags;
    public static byte[] tileData;
    public static byte[] byteTableA;
    public static byte[] itemData;
    public static byte[] eventData;
    public static byte[] buffer;
    public static byte[] mapData;
    public static char[] fontChars;
    public static int[] intTable;
    public static Actor[] actors;
    public static ImageFont[] imageBanks;
    public static byte[] loadOrder;
    public static int dirtyFlags2;
    public static int pendingLevel;
    public static int effectDuration;
    public static Hud player;
    public static int healthBarWidth;
    public static int energyBarWidth;
    public static int maxExp;
    public static int[] drawOrder;
    public static int drawCount;
    public static int gravity;
    public static int bonusTimer2;
    public static int health;
    public static int animTick;
    public static boolean dirty;
    public static byte[] configBytes;
    public static int cursorY;
    public static int cameraX;
    public static int bgOffset;
    public static int countA;
    public static int bonusTimer;
    public static int bitsA;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int barY;
    public static int originX;
    public static int originY;
    public static byte alertKind;
    public static char[] digitChars;
    public static char[] activeText;
    public static int[] activeWidths;
    public static int cellWidth;
    public static Actor cache = null;
    public static int areaX;
    public static int hitY;
    public static int command;
    public static int areaHeight;

    public static void renderHud(Graphics graphics) {
        // Bit 1024 requests one full black clear. Bit 8388608 then records that the clear has
        // happened, until endLevel drops it.
        if ((dirtyFlags2 & 1024) != 0) {
            dirtyFlags2 &= -1025;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            dirtyFlags2 |= 8388608;
        }
        if ((Game.menuState == 1 || Game.menuState == 9 || Game.menuState == 10) && (dirtyFlags2 & 64) != 0) {
            paintLayer(0, graphics, originX + Game.offsetX, originY + Game.offsetY, false);
            paintSpriteQueue(graphics);
            drawTextQueue(graphics);
            for (int typeIndex = 0; typeIndex < 16; typeIndex++) {
                ActorSprite sprite = (ActorSprite) actors[2 + typeIndex];
                // Active actors at depth 1024 or more are painted after the text so they stay in
                // front.
                if ((sprite.flags & 16) != 0 && sprite.zOrder >= 1024) {
                    sprite.paint(graphics);
                }
            }
            graphics.setColor(0);
            int shiftX = originX + Game.offsetX;
            // When the view is shifted, black strips cover the uncovered margin on both sides.
            if (shiftX > 0) {
                graphics.fillRect(0, 0, shiftX + 1, screenHeight);
                graphics.fillRect(screenWidth - shiftX - 1, 0, shiftX + 1, screenHeight);
            }
            int shiftY = originY + Game.offsetY;
            if (shiftY > 0) {
                graphics.fillRect(0, 0, screenWidth, shiftY + 1);
                graphics.fillRect(0, screenHeight - shiftY - 1, screenWidth, shiftY + 1);
            }
            // Bit 1048576, set for menu state 9, hides the whole HUD.
            if ((dirtyFlags2 & 1048576) == 0) {
                // The HUD is drawn in screen space, so the origin is cleared while it is painted
                int savedOriginX = originX;
                int savedOriginY = originY;
                originY = 0;
                originX = 0;
                cache.drawFrame(graphics, 0, 0, 0, 0, true, 0);
                if (configBytes[15] != 0) {
                    player.arrowSprite.drawFrame(graphics, 7, 10, 0, configBytes[15], true, 0);
                }
                // Bar widths are recomputed only while bit 2 is set, and bit 2 is cleared after
                // this frame.
                if ((dirtyFlags2 & 2) != 0) {
                    // Experience progress within the level is scaled to a 21-pixel bar. For
                    // example, with a floor of 100, current 150 and maxExp 200, the bar is
                    // 50*21/100 = 10 pixels. The zero check avoids dividing by zero when maxExp
                    // equals the floor.
                    energyBarWidth = maxExp - readInt(configBytes, 9) == 0 ? 0 : (readInt(configBytes, 5) - readInt(configBytes, 9)) * 21 / (maxExp - readInt(configBytes, 9));
                    // player.maxHealth must be nonzero here, since there is no guard as on the
                    // line above.
                    healthBarWidth = readShort(configBytes, 2) * 21 / player.maxHealth;
                }
                // Digits are formatted into digitChars in reverse order and drawn from the digit strip
                int healthX = 12;
                int healthY = 0;
                int healthDigits = formatNumber(null, readShort(configBytes, 2), 0, 0, 0, false, -1);
                // This right-aligns a number of up to two digits on a 4-pixel pitch. One digit
                // starts at 12+4-1 = 15 and two digits start at 11.
                int healthDrawX = healthX + (4 * (2 - healthDigits) - 1);
                while (--healthDigits >= 0) {
                    // Each glyph is a 6x7 cell in the digit strip, so source x is (digit)*6.
                    graphics.drawRegion(imageBanks[7].images[0], (digitChars[healthDigits] - 48) * 6, 0, 6, 7, 0, originX + healthDrawX, originY + healthY, 20);
                    healthDrawX += 4;
                }
                int levelX = 12;
                int levelY = 6;
                int levelDigits = formatNumber(null, 1 + (configBytes[1] & 255), 0, 0, 0, false, -1);
                int levelDrawX = levelX + (4 * (2 - levelDigits) - 1);
                while (--levelDigits >= 0) {
                    graphics.drawRegion(imageBanks[7].images[0], (digitChars[levelDigits] - 48) * 6, 0, 6, 7, 0, originX + levelDrawX, originY + levelY, 20);
                    levelDrawX += 4;
                }
                int panelX = originX + screenWidth - 53;
                cache.drawFrame(graphics, panelX, 0, 0, 1, true, 0);
                panelX += 9;
                int counterY = 2;
                int firstDigits = formatNumber(null, configBytes[13] & 255, 0, 0, 0, false, -1);
                int firstDrawX = panelX + (4 * (2 - firstDigits) - 1);
                while (--firstDigits >= 0) {
                    graphics.drawRegion(imageBanks[7].images[0], (digitChars[firstDigits] - 48) * 6, 0, 6, 7, 0, originX + firstDrawX, originY + counterY, 20);
                    firstDrawX += 4;
                }
                int secondX = originX + screenWidth - 34 + 7;
                int secondDigits = formatNumber(null, configBytes[14] & 255, 0, 0, 0, false, -1);
                int secondDrawX = secondX + (4 * (2 - secondDigits) - 1);
                while (--secondDigits >= 0) {
                    graphics.drawRegion(imageBanks[7].images[0], (digitChars[secondDigits] - 48) * 6, 0, 6, 7, 0, originX + secondDrawX, originY + counterY, 20);
                    secondDrawX += 4;
                }
                int thirdX = originX + screenWidth - 34 + 24;
                int thirdDigits = formatNumber(null, configBytes[24] & 255, 0, 0, 0, false, -1);
                int thirdDrawX = thirdX + (4 * (2 - thirdDigits) - 1);
                while (--thirdDigits >= 0) {
                    graphics.drawRegion(imageBanks[7].images[0], (digitChars[thirdDigits] - 48) * 6, 0, 6, 7, 0, originX + thirdDrawX, originY + counterY, 20);
                    thirdDrawX += 4;
                }
                int moneyDigits = formatNumber(null, readInt(configBytes, 20), 0, 0, 0, false, -1);
                // Money is right-aligned so its last digit ends near screenWidth-3. Three digits
                // start 12 pixels left of screenWidth-34+31.
                int moneyDrawX = originX + screenWidth - 34 + 31 - moneyDigits * 4;
                int moneyY = 11;
                while (--moneyDigits >= 0) {
                    graphics.drawRegion(imageBanks[7].images[0], (digitChars[moneyDigits] - 48) * 6, 0, 6, 7, 0, originX + moneyDrawX, originY + moneyY, 20);
                    moneyDrawX += 4;
                }
                graphics.setColor(16711680);
                graphics.fillRect(originX + 21, originY + 1, healthBarWidth, 3);
                graphics.setColor(65280);
                graphics.fillRect(originX + 21, originY + 6, energyBarWidth, 3);
                int centerX = screenWidth / 2;
                graphics.setColor(16777215);
                graphics.fillRect(originX + (centerX - 17) - 2 - 3, originY + 0, 34, 10);
                graphics.setColor(3286110);
                graphics.fillRect(originX + (centerX - 17) - 1 - 3, originY + 0 + 1, 32, 8);
                centerX -= 26;
                for (int starIndex = 0; starIndex < 3; starIndex++) {
                    if (getBit(configBytes, 0 + starIndex, 0, 2, cameraX)) {
                        cache.drawFrame(graphics, centerX + 9 - 3, 0, 0, 2 + starIndex, true, 0);
                    }
                    centerX += 9;
                }
                // This bar is drawn in world space, so it uses the saved origin. bonusTimer2 must
                // be nonzero.
                if ((dirtyFlags2 & 2048) != 0 && (dirtyFlags2 & 4096) == 0) {
                    int barX = 0;
                    int barTop = savedOriginY + barY - 4;
                    graphics.setColor(16777215);
                    graphics.fillRect(savedOriginX + barX - 1, barTop - 1, viewWidth - 0 + 4, 5);
                    graphics.setColor(16711680);
                    graphics.fillRect(savedOriginX + barX, barTop, viewWidth - 0 + 2, 3);
                    graphics.setColor(16776960);
                    graphics.fillRect(savedOriginX + barX + 1, barTop + 1, (viewWidth - 0) * health / bonusTimer2, 1);
                }
                if (Game.menuState == 10) {
                    int timerX = (screenWidth >> 1) - 12;
                    int timerY = 12;
                    int wholeDigits = formatNumber(null, (120 - animTick) / 12, 0, 0, 2, false, -1);
                    while (--wholeDigits >= 0) {
                        graphics.drawRegion(imageBanks[7].images[0], (digitChars[wholeDigits] - 48) * 6, 0, 6, 7, 0, originX + timerX, originY + timerY, 20);
                        timerX += 4;
                    }
                    // Separator glyph between the whole and fractional part
                    graphics.drawRegion(imageBanks[7].images[0], 60, 0, 6, 7, 0, originX + timerX, originY + timerY, 20);
                    timerX += 4;
                    // Operator precedence makes this ((120 - animTick) / 12) << 8, the whole
                    // seconds in the same 8-bit fixed point.
                    int wholePart = (120 - animTick) / 12 << 8;
                    // This is 8-bit fixed point: the exact quotient minus the whole part, scaled
                    // to hundredths. For animTick 30: (90<<8)/12 = 1920, whole part 7<<8 = 1792,
                    // and (128*100)>>8 = 50, so the timer reads 7.50. animTick 120 reads 0.00.
                    int fractionDigits = formatNumber(null, ((120 - animTick << 8) / 12 - wholePart) * 100 >> 8, 0, 0, 2, false, -1);
                    while (--fractionDigits >= 0) {
                        graphics.drawRegion(imageBanks[7].images[0], (digitChars[fractionDigits] - 48) * 6, 0, 6, 7, 0, originX + timerX, originY + timerY, 20);
                        timerX += 4;
                    }
                }
                originX = savedOriginX;
                originY = savedOriginY;
            }

            dirtyFlags2 &= -3;
        }

        // Bit 128 is set while a level runs and cleared by endLevel.
        if ((dirtyFlags2 & 128) != 0) {
            drawFrame(graphics, Game.frameIndex, -originX, -originY + screenHeight - areaHeight);
            paintMessageBar(graphics);
        }

    }

    public static void paintSpriteQueue(Graphics graphics) {
        if (drawCount != 0) {
            for (int iOuter = 0; iOuter < drawCount - 1; ++iOuter) {
                for (int iInner = iOuter + 1; iInner < drawCount; ++iInner) {
                    int queueOuter = drawOrder[iOuter];
                    int queueInner = drawOrder[iInner];
                    // Entries are packed as a signed 16-bit depth in the low half, kind in bits
                    // 16-23 and slot in bits 24-31. Sorting ascending by depth paints lower values
                    // first, so they end up behind. The exchange sort is O(n²) and does not keep
                    // the order of equal depths.
                    if ((short) (queueOuter & '\uffff') > (short) (queueInner & '\uffff')) {
                        drawOrder[iOuter] = queueInner;
                        drawOrder[iInner] = queueOuter;
                    }
                }
            }

            for (int queueIndex = 0; queueIndex < drawCount; ++queueIndex) {
                int queueValue = drawOrder[queueIndex];
                int spriteKind = queueValue >> 16 & 255;
                // The arithmetic shift sign-extends, so only slots below 128 come back unchanged.
                int spriteSlot = queueValue >> 24;
                switch (spriteKind) {
                    case 0:
                        player.paint(graphics);
                        break;
                    case 1:
                        ((ActorSprite) actors[spriteSlot]).paint(graphics);
                }
            }
        }

    }

    public static void setTimedEffect(boolean type, int value, boolean flag) {
        if (type) {
            // A non-positive duration leaves every flag and actor untouched.
            if (value <= 0) {
                return;
            }

            effectDuration = value;
            dirtyFlags2 |= 16;
            // Bit 32 records that this effect, not something else, set player bit 2. Clearing then
            // removes player bit 2 only in that case.
            if (flag && (player.flags & 2) == 0) {
                dirtyFlags2 |= 32;
                player.flags |= 2;
            }
        } else {
            if ((dirtyFlags2 & 32) != 0) {
                player.flags &= -3;
            }

            // This clears both bit 16 (effect active) and bit 32.
            dirtyFlags2 &= -49;
        }

        for (int iA = 0; iA < 16; ++iA) {
            ActorSprite spriteA = (ActorSprite) actors[2 + iA];
            if ((spriteA.flags & 16) != 0) {
                if (type) {
                    spriteA.flags |= 2;
                } else {
                    spriteA.flags &= -3;
                }
            }
        }

    }

    /**
     * Actors 2..17 form a pool of 16, where flag 16 marks a slot in use. The result is the actor
     * index of the first free slot, or -1 when the pool is full or the request is refused.
     */
    public static int allocUnit(int x, int y, int flags, int itemIndex, int value, int extra, int mode) {
        for (int iCount = 0; iCount < 16; ++iCount) {
            ActorSprite sprite = (ActorSprite) actors[2 + iCount];
            if ((sprite.flags & 16) == 0) {
                switch (flags) {
                    case 1:
                        if (mode == 0) {
                            sprite.apply(x, y, itemIndex, value);
                        } else if (mode == 1) {
                            // byteTableA has 16-byte rows, and byte 13 links to another item (-1
                            // means none). The linked item's byte 0 must appear in loadOrder.
                            byte refType = byteTableA[itemIndex * 16 + 13];
                            if (refType == -1) {
                                return -1;
                            }

                            int linkedItem = refType & 255;
                            int recipeKind = byteTableA[linkedItem * 16 + 0] & 255;
                            int recipeRef = -1;

                            for (int iItem = 0; iItem < loadOrder.length; ++iItem) {
                                if (loadOrder[iItem] == recipeKind) {
                                    recipeRef = iItem;
                                    break;
                                }
                            }

                            if (recipeRef == -1) {
                                return -1;
                            }

                            sprite.apply(x, y, flags, linkedItem);
                            sprite.flags |= 1024;
                            sprite.target = -1;
                        }
                        break;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                    case 14:
                    case 15:
                        sprite.apply(flags, x, y, value, mode, extra);
                        break;
                    case 6:
                        int effectVal;
                        // -1 asks for a random pick from eventData, and a picked value of -1
                        // refuses the allocation.
                        if (itemIndex == -1) {
                            effectVal = randomRange(0, 15);
                            effectVal = eventData[effectVal];
                        } else {
                            effectVal = itemIndex;
                        }

                        if (effectVal == -1) {
                            return -1;
                        }

                        sprite.apply(flags, x, y, value, effectVal, 0);
                        break;
                    case 10:
                    case 11:
                        sprite.apply(flags, x, y, extra, itemIndex, value);
                        break;
                    case 12:
                        sprite.apply(flags, x, y, value, itemIndex, 0);
                }

                return 2 + iCount;
            }
        }

        return -1;
    }

    public static boolean hasFreeSlot() {
        for (int iCount = 0; iCount < 16; ++iCount) {
            ActorSprite sprite = (ActorSprite) actors[2 + iCount];
            if ((sprite.flags & 16) == 0) {
                return true;
            }
        }

        return false;
    }

    public static int countSelectedUnits() {
        int result = 0;

        for (int iCount = 0; iCount < 16; ++iCount) {
            ActorSprite sprite = (ActorSprite) actors[2 + iCount];
            // 1040 is 1024|16: the slot is in use and was allocated through a linked item.
            if ((sprite.flags & 1040) == 1040) {
                ++result;
            }
        }

        return result;
    }

    public static int countUnitsOfType(int unitType) {
        int result = 0;

        for (int iCount = 0; iCount < 16; ++iCount) {
            ActorSprite sprite = (ActorSprite) actors[2 + iCount];
            if ((sprite.flags & 16) != 0 && sprite.unitType == unitType) {
                ++result;
            }
        }

        return result;
    }

    public static void updateGameMode() {
        int modeValue = configBytes[27] & 255;
        // Mode values 169 and 204 select menu state 9 and hide the HUD. 147, 173, 182 and 203
        // select state 10, which shows the countdown. Any other value selects state 1.
        if (modeValue != 169 && modeValue != 204) {
            dirtyFlags2 &= -1048577;
            if (modeValue != 147 && modeValue != 173 && modeValue != 182 && modeValue != 203) {
                Game.menuState = 1;
            } else {
                Game.menuState = 10;
            }
        } else {
            Game.menuState = 9;
            dirtyFlags2 |= 1048576;
        }

    }

    public static void applyPendingAction() {
        // -1 means no pending action, and a pending action is consumed only once.
        if (gravity != -1) {
            triggerAction(gravity);
            gravity = -1;
        }

    }

    public static void triggerAction(int actionIndex) {
        int startNow = 1;
        if (readFlag(actionIndex)) {
            if (getBit(configBytes, actionIndex - 228, 0, 1, cursorY)) {
                startNow = 0;
            } else {
                setBit(configBytes, actionIndex - 228, 0, 1, cursorY);
            }
        }

        // An action that readFlag has just marked fails this test, so only unmarked actions in
        // 238..259 can be redirected.
        if (!getBit(configBytes, actionIndex - 228, 0, 1, cursorY) && actionIndex >= 238 && actionIndex < 260) {
            int flagIndex = (actionIndex - 238) * 16;
            byte triggerType = mapData[0 + flagIndex];
            byte limitValue = mapData[4 + flagIndex];
            byte limitIndex = mapData[1 + flagIndex];
            int levelValue = mapData[5 + flagIndex] & 255;
            // A type-4 row fires once configBytes[limitIndex] reaches the row's threshold. It
            // stores the row's level value in configBytes[30], which runStepEvents later resets,
            // and then starts action 245 instead.
            if (triggerType == 4 && limitValue <= configBytes[limitIndex]) {
                configBytes[30] = (byte) levelValue;
                setBit(configBytes, actionIndex - 228, 0, 1, cursorY);
                configBytes[4] += 2;
                actionIndex = 245;
            }
        }

        if (startNow != 0) {
            startLevel(actionIndex);
        }

    }

    public static void startLevel(int levelId) {
        boolean restoreHandled = false;
        animTick = 0;
        // This clears player bits 32, 512 and 32768.
        player.flags &= -33313;

        // Only eventData[20] is checked, and a match defers the level through pendingLevel with
        // bit 256.
        for (int stageIndex = 0; stageIndex < 1; ++stageIndex) {
            if ((eventData[20 + stageIndex] & 255) == levelId) {
                restoreHandled = true;
                break;
            }
        }

        if (restoreHandled) {
            player.state = 5;
            player.setActive(true);
            player.arrowSprite.frame = 0;
            player.arrowSprite.setDuration(150);
            player.flags |= 2048;
            pendingLevel = levelId;
            dirtyFlags2 |= 256;
        } else {
            if ((dirtyFlags2 & 16) == 0) {
                dirtyFlags2 |= 16777216;
                // The near-endless duration keeps the effect on for the whole level. Bit 16777216
                // records that this method started it, so endLevel cancels only an effect it owns.
                setTimedEffect(true, 100000000, false);
            }

            dirtyFlags2 |= 128;
            player.flags |= 2;
            reset(levelId, -1, screenWidth);
        }

    }

    public static void endLevel() {
        boolean shouldPack = true;
        player.setActive(false);
        // An effect started by another caller is left running.
        if ((dirtyFlags2 & 16777216) != 0) {
            dirtyFlags2 &= -16777217;
            setTimedEffect(false, 0, false);
        }

        player.flags &= -3;
        updateGameMode();
        if (areaX == 289) {
            Game.menuState = 5;
        } else if ((dirtyFlags2 & 262144) != 0) {
            Game.menuState = 8;
            dirtyFlags2 &= -262145;
        }

        dirtyFlags2 &= -129;
        // Forces the next renderHud to clear the whole screen black.
        dirtyFlags2 |= 1024;
        // dirty stays true after a failed executeCommand, which skips the bonus and sprite update.
        if (dirty) {
            shouldPack = false;
        }

        if (shouldPack) {
            applyEffectBonus(0, areaX);
            updateSpriteFlags();
        }

        dirtyFlags2 &= -8388609;
        clearCache(2);
        System.gc();
    }

    public static void runStepEvents() {
        if (activeText != null) {
            if (areaX >= 238 && areaX < 260) {
                int eventBase = (areaX - 238) * 16;
                int triggerType = mapData[0 + eventBase] & 255;
                int msgType = mapData[2 + eventBase] & 255;
                byte multiplierIndex = mapData[7 + eventBase];
                int amount = mapData[5 + eventBase] & 255;
                // Modes 147 and 182 override the row's amount. With amount 5 and a multiplier byte
                // of 4, 20 is announced.
                if ((configBytes[27] & 255) == 147) {
                    amount = 3;
                }

                if ((configBytes[27] & 255) == 182) {
                    amount = 15;
                }

                int multiplier;
                if (multiplierIndex == -1) {
                    multiplier = 1;
                } else {
                    multiplier = configBytes[multiplierIndex] & 255;
                }

                fillPlaceholder(0, 0, multiplier * amount, null);
                if (triggerType == 3 && msgType == 20) {
                    addMoney(multiplier * amount);
                }

                configBytes[30] = 0;
            }

        }
    }

    public static void paintMessageBar(Graphics graphics) {
        if (hitY >= 0) {
            int barBottom = screenHeight - areaHeight;
            // hitY indexes intTable, and a negative value means no message.
            if (intTable != null && hitY < intTable.length) {
                char[] tempText = activeText;
                int[] tempWidths = activeWidths;
                // drawText reads activeText and activeWidths. These are swapped to the message
                // table for this call and restored right after.
                activeText = fontChars;
                activeWidths = intTable;
                int barTop = barBottom - (cellWidth + 2);
                graphics.setColor(7424473);
                graphics.fillRect(0, barTop, screenWidth, cellWidth + 2);
                graphics.setColor(16777215);
                graphics.drawRect(0, barTop, screenWidth - 1, cellWidth + 2);
                drawText(graphics, hitY, 3 - originX, barTop + 1 - originY, 0, 0, 0);
                activeText = tempText;
                activeWidths = tempWidths;
            }
        }

    }

    public static void executeCommand(int typeId, int statusA, int statusB, boolean confirmed) {
        boolean result = false;
        dirty = true;
        int eventBase = (typeId - 238) * 16;
        byte flagType = mapData[0 + eventBase];
        byte refIndexA = mapData[1 + eventBase];
        int valueA;
        // Index 20 holds a 32-bit amount read with readInt. Any other index is read as a single
        // signed byte.
        if (refIndexA == 20) {
            valueA = readInt(configBytes, refIndexA);
        } else {
            valueA = configBytes[refIndexA];
        }

        byte refIndexB = mapData[2 + eventBase];
        int valueB;
        if (refIndexB == 20) {
            valueB = readInt(configBytes, refIndexB);
        } else {
            valueB = configBytes[refIndexB];
        }

        byte refIndexC = mapData[3 + eventBase];
        int maxValue = mapData[4 + eventBase] & 255;
        int costValue = mapData[5 + eventBase] & 255;
        int stepValue = mapData[6 + eventBase] & 255;
        // The multiplier comes from the row of areaX, not typeId. So areaX must also lie in
        // 238..259.
        byte levelMultiplier = mapData[7 + (areaX - 238) * 16];
        int multiplier;
        if (levelMultiplier == -1) {
            multiplier = 1;
        } else {
            multiplier = configBytes[levelMultiplier];
        }

        // Each statusA owns a byte pair at offsets 8+2(statusA-1) and 9+2(statusA-1) of the row.
        // Statuses 1 to 4 stay inside the 16-byte row; status 2 uses bytes 10 and 11.
        int offsetValue = (statusA - 1) * 2 + eventBase;
        if (confirmed) {
            animTick += mapData[8 + offsetValue];
        } else {
            animTick += mapData[9 + offsetValue];
        }

        // animTick has already advanced at this point even though nothing else changes.
        if (statusA < statusB) {
            command = 2;
        } else {
            // Success needs three things: the cost times the multiplier is affordable, valueB is
            // still below its maximum, and animTick has reached stepValue exactly.
            if (valueA >= costValue * multiplier && valueB < maxValue && animTick == stepValue) {
                result = true;
                if (flagType == 1 || flagType == 0) {
                    if (refIndexA == 20) {
                        addMoney(-costValue * multiplier);
                    } else {
                        configBytes[refIndexA] -= costValue * multiplier;
                    }

                    if (refIndexB == 20) {
                        // When the target is money, refIndexC is the amount added rather than an
                        // index.
                        addMoney(refIndexC);
                    } else if (refIndexC == -1) {
                        configBytes[refIndexB]++;
                    } else {
                        configBytes[refIndexB] = configBytes[refIndexC];
                    }
                }

                dirty = false;
                updateFlagsFromMemory();
            }

            if (flagType == 0) {
                // For type 0, animTick 0 or 1 sets bit 262144, which makes endLevel switch to menu
                // state 8. Values 1 and 3 also save the game.
                switch (animTick) {
                    case 0:
                        dirtyFlags2 |= 262144;
                        break;
                    case 1:
                        dirtyFlags2 |= 262144;
                        saveGame();
                        break;
                    case 3:
                        saveGame();
                }
            }

            if (result) {
                command = 3;
            } else {
                command = 4;
            }

            player.refresh();
        }

    }

    public static void updateFlagsFromMemory() {
        for (int slotIndex = 0; slotIndex < 5; ++slotIndex) {
            // Nonzero bytes 16..20 set bits 1..5 of configBytes[0]. For example, slot 2 sets 1<<3.
            // These bits are never cleared here.
            if (configBytes[slotIndex + 16] != 0) {
                configBytes[0] = (byte) (configBytes[0] | 1 << slotIndex + 1);
            }
        }

    }
}
