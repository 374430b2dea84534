/*
 * Runs the front-end screens and loads a level's sprites and spawn points in stages, all through
 * static fields that other classes also read. The screen methods branch on StateManager.state.
 * enterScreen sets up a screen's map and layer, updateScreen and onScreenTimer move it on, and
 * handleMenuKey and handleScreenKey turn keys into flag bits and indexes in menuState, which
 * paintScreen then draws from. Level loading runs over several calls to loadLevelStep, one stage
 * per call. It allocates the sprite tables, sizes the spawn arrays, and then makes two scanSpawns
 * passes over objectData. The first pass loads sprite images and the second loads animations and
 * records spawns through queueEntry.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameEngine {
    public static int frameTick;
    public static int displayMode;
    public static Random random;
    public static ImageSet frameImages;
    public static Actor titleActor;
    /**
     * Screen state shared by the input, timer and paint code. Index 3 is a word of flag bits, 18
     * is the highlighted row, 14 is a count, and 15 is a position bounded by that count. On the
     * title screen 11 and 12 are scroll values. Index 0 is written as a target value by the
     * confirm code and read as a fill colour when the title screen is painted.
     */
    public static int[] menuState;
    public static short[] menuOptions;
    /**
     * Set by handleScreenKey when an occupied slot is picked; later passed to startLevel by
     * confirmMenuSelection in state 5.
     */
    public static int selectedSlot;
    public static char[] altText;
    /**
     * Stage counter for loadLevelStep. scanSpawns lowers it when a forced scan stops early, so the
     * same stage runs again on the next call.
     */
    public static int loadStep;
    public static int[] enemyInfo;
    public static int[] cageInfo;
    public static short[] spriteResources;
    public static byte[] levelFlags;
    public static byte[] levelLinks;
    public static byte[] enemyData;
    public static byte[] cageData;
    public static byte[] itemData;
    public static short[] pathData;
    public static short[] triggerData;
    public static byte[] hazardData;
    public static byte[] pickupData;
    public static char[] nameChars;
    public static int[] scoreTable;
    public static Actor[] actors;
    public static ImageSet[] spriteImages;
    public static Object[] spriteFrames;
    public static int[] actorParams;
    public static int[] actorValues;
    public static ImageSet[] effectImages;
    public static Object[] spriteAnimations;
    /**
     * Sprite ids loaded for the current level, in load order, at most 8; -1 marks an unused entry.
     */
    public static byte[] loadedSprites;
    public static ImageSet[] typeImages;
    /**
     * Maps a sprite id to its position in loadedSprites, or -1 when that sprite is not yet loaded;
     * queueEntry reads it to reuse a loaded sprite.
     */
    public static byte[] spriteSlots;
    public static int loadedSpriteCount;
    /**
     * Rider enemy type that queueEntry reads for a kind-1 enemy, or -1 for none; scanSpawns queues
     * it as an extra entry and then clears it.
     */
    public static int riderType;
    /**
     * Position in objectData (five shorts per object) where scanSpawns resumes when called with
     * forceInit.
     */
    public static int scanOffset;
    public static int spawnCount;
    public static int actorCount;
    /**
     * spawnX, spawnY, spawnFlags, spawnInfo and spawnRecords are parallel arrays sized by
     * initSpawnTables; entries below spawnCount are filled by queueEntry.
     */
    public static short[] spawnX;
    public static short[] spawnY;
    public static int[] spawnFlags;
    public static int[] spawnInfo;
    public static int[] spawnRecords;
    public static int stepCount;
    public static int roundCount;
    public static int spawnState;
    public static int timerValue;
    public static int scoreValue;
    public static Player player;
    public static int levelNumber;
    public static int areaNumber;
    public static int lives;
    public static int coins;
    public static int bonusCount;
    public static int gameTime;
    public static boolean paused;
    public static byte[] saveData;
    public static int saveFlags;
    public static int currentSlot;
    public static int enemyBitCount;
    public static int textWidth;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewX;
    public static int viewY;
    public static byte keyAction;
    public static char[] text;
    public static int[] creditLines;
    public static int fontHeight;
    public static boolean soundEnabled;
    public static Actor previewActor;
    public static int[] mapInfo;
    public static Bitmap16[] layers;
    public static int objectCount;
    /**
     * Five shorts per object; the top three bits of the first short (mask 0xe000) pick the
     * object's category.
     */
    public static short[] objectData;
    static int pendingState;
    static int lastKey;
    // Integrity keys; each method does nothing unless its key matches the expected table entry.
    public static int integrityKey0 = 1619;
    public static int integrityKey1 = 16661;
    public static int integrityKey2 = 26846;
    public static int integrityKey3 = 62092;
    public static int integrityKey4 = 25572;
    public static int integrityKey5 = 6439;
    public static int integrityKey7 = 25738;

    public static void handleMenuKey(int key) {
        if (integrityKey7 != Integrity.keys[7]) {
            return;
        }
        // Keys are acted on only while menuState exists and the 1 bit of the flag word is set;
        // otherwise the key is ignored.
        if (menuState != null && (menuState[3] & 1) != 0) {
            if ((menuState[3] & 0x400000) != 0 && handleScreenKey(key, keyAction)) {
                return;
            }
            // Key -6 sets the 4 flag when the flag word has any of 0x180000 or menuState[4] has
            // its 2 bit. Otherwise it sets the 2 flag, but only if menuState[4] has its 4 bit.
            if (key == -6) {
                if ((menuState[3] & 0x180000) == 0 && (menuState[4] & 2) == 0) {
                    if ((menuState[4] & 4) != 0) {
                        menuState[3] |= 2;
                    }
                } else {
                    menuState[3] |= 4;
                }
            } else if (keyAction == 4) {
                if ((menuState[3] & 0x10000) != 0) {
                    menuState[18]--;
                    if (menuState[18] < 0) {
                        menuState[18] = menuState[14] - 1;
                    }
                } else if ((menuState[3] & 0x40000) != 0) {
                    if (menuState[15] > 0) {
                        menuState[15]--;
                    }
                } else if ((menuState[3] & 0x4000) != 0) {
                    menuState[18] = 0;
                }
            } else if (keyAction == 8) {
                if ((menuState[3] & 0x10000) != 0) {
                    menuState[18]++;
                    if (menuState[18] >= menuState[14]) {
                        menuState[18] = 0;
                    }
                } else if ((menuState[3] & 0x40000) != 0) {
                    if (menuState[15] < menuState[14]) {
                        menuState[15]++;
                    }
                } else if ((menuState[3] & 0x4000) != 0) {
                    menuState[18] = 1;
                }
            } else if (keyAction == 1 && (menuState[3] & 0x80000) == 0) {
                if ((menuState[4] & 1) != 0) {
                    menuState[3] |= 2;
                } else if ((menuState[3] & 0x2000) != 0) {
                    menuState[0] = menuOptions[menuState[18]] >> 8;
                    menuState[3] |= 2;
                } else if ((menuState[3] & 0x14000) != 0) {
                    confirmMenuSelection();
                }
            }
            // Every key that gets this far sets 0x60, including keys that no branch matched;
            // onScreenTimer sets the same bits.
            menuState[3] |= 0x60;
            return;
        }
    }

    public static void initMenuOptions() {
        if (integrityKey2 != Integrity.keys[2]) {
            return;
        }
        // Options exist only for state 2; handleMenuKey reads each entry's high byte with a shift
        // by 8.
        if (StateManager.state == 2) {
            menuOptions = new short[4];
            menuOptions[0] = 1028;
            menuOptions[1] = 773;
            menuOptions[2] = 1542;
            menuOptions[3] = 1799;
        }
    }

    public static void confirmMenuSelection() {
        if (integrityKey4 != Integrity.keys[4]) {
            return;
        }
        switch (StateManager.state) {
            case 4:
                // If saves exist and the highlighted slot has bit 0 of its byte 0 set, the slot is
                // accessed in mode 0 and saveData bytes 25 and 26 are copied into 27 and 28.
                // Otherwise the game data is reset, the slot is accessed in mode 1 and the save is
                // committed.
                currentSlot = menuState[18];
                if (menuState[11] != 0 && (readSlotByte(currentSlot, 0, 8) & 1) != 0) {
                    accessSaveSlot(currentSlot, 0);
                    saveData[27] = saveData[25];
                    saveData[28] = saveData[26];
                } else {
                    resetGameData();
                    accessSaveSlot(currentSlot, 1);
                    commitSave();
                }
                // menuState[11] is refreshed so that the slot list painted in state 4 reflects the
                // save just made.
                menuState[11] = hasAnySave() ? 1 : 0;
                menuState[0] = 8;
                menuState[3] |= 2;
                break;
            case 5:
            case 7:
            case 9:
                // States 5, 7 and 9 share this choice. On row 0, state 5 starts the selected
                // slot's level, commits and stores 4, and all three states then set the 2 flag. On
                // any other row, state 9 resets progress, while states 5 and 7 set the 4 flag only
                // when menuState[1] is not -1.
                if (menuState[18] == 0) {
                    if (StateManager.state == 5) {
                        startLevel(selectedSlot, 0, 0, 8);
                        commitSave();
                        menuState[0] = 4;
                    }
                    menuState[3] |= 2;
                    break;
                }
                if (StateManager.state == 9) {
                    resetProgress();
                    menuState[3] |= 2;
                    break;
                }
                if (menuState[1] != -1) {
                    menuState[3] |= 4;
                }
                break;
            default:
                break;
        }
    }

    public static void enterScreen() {
        if (integrityKey7 != Integrity.keys[7]) {
            return;
        }
        // State 1 loads the frame images, builds the title actor from its image, frame and
        // animation data, and sets up map 213 on a layer the size of the view.
        if (StateManager.state == 1) {
            frameImages = loadImageSet(63, 0);
            // Scales 24 pixels by the view height against 320; for example, a 240-pixel view gives
            // 240*24/320 = 18.
            menuState[19] = viewHeight * 24 / 320;
            titleActor = new Actor();
            titleActor.images = loadImageSet(68, 0);
            titleActor.frames = loadFrameData(417);
            titleActor.animations = loadAnimationData(41);
            titleActor.setAnimation(0);
            loadMap(213, -1);
            setupLayer(0, viewWidth, viewHeight);
            positionLayer(layers[0], viewX, viewY);
            // Centres the map vertically: the subtraction happens before the shift. A 400-pixel
            // map in a 320-pixel view gives 40, and a map shorter than the view is clamped to 0.
            menuState[12] = mapInfo[5] - viewHeight >> 1;
            if (menuState[12] < 0) {
                menuState[12] = 0;
            }
            // menuState[11] is the horizontal scroll in 1/256-pixel units, which updateScreen
            // advances.
            menuState[11] = 0;
            scrollLayer(0, menuState[11], menuState[12], true, false);
        } else if (StateManager.state == 2) {
            loadMap(210, -1);
            setupLayer(0, mapInfo[4], mapInfo[5]);
            positionLayer(layers[0], 0, 0);
            scrollLayer(0, 0, 0, true, false);
        } else if (StateManager.state == 7) {
            loadMap(211, -1);
            setupLayer(0, mapInfo[4], mapInfo[5]);
            scrollLayer(0, 0, 0, true, false);
        } else if (StateManager.state == 6) {
            menuState[14] = creditLines.length;
            menuState[15] = 0;
            if ((StateManager.flags & 0x4000) != 0) {
                menuState[0] = 2;
                StateManager.flags &= ~0x4000;
            }
        } else if (StateManager.state == 4) {
            loadMap(212, -1);
            setupLayer(0, mapInfo[4], mapInfo[5]);
            scrollLayer(0, 0, 0, true, false);
        }
    }

    public static void onScreenTimer() {
        if (integrityKey7 != Integrity.keys[7]) {
            return;
        }
        // The credits advance three lines per tick, matching the three lines paintScreen draws.
        // With 9 lines the position goes 0, 3, 6 and then reaches 9, which sets the 2 flag.
        if (StateManager.state == 6) {
            menuState[3] |= 0x60;
            menuState[7] = 48;
            menuState[15] += 3;
            if (menuState[15] >= menuState[14]) {
                menuState[3] |= 2;
            }
        } else if (StateManager.state == 1) {
            // Clears 0x1000000, the bit that key 35 sets and paintScreen reads to show altText, so
            // the other text stays up until the next tick.
            menuState[3] &= 0xfeffffff;
        }
    }

    public static void updateScreen() {
        if (integrityKey3 != Integrity.keys[3]) {
            return;
        }
        if (StateManager.state == 1) {
            // menuState[11] holds 8 fractional bits, so adding 256 scrolls one pixel per frame; it
            // wraps at 61440, which is 240 pixels.
            scrollLayer(0, menuState[11] >> 8, menuState[12], true, false);
            menuState[11] += 256;
            if (menuState[11] >= 61440) {
                menuState[11] = 0;
            }
            titleActor.update();
        }
    }

    public static boolean handleScreenKey(int key, byte action) {
        if (integrityKey3 != Integrity.keys[3]) {
            return false;
        }
        if (StateManager.state == 4) {
            // Key 48 is Canvas.KEY_NUM0. On an occupied slot it records the slot, stores 5 in
            // menuState[0] and sets the 2 flag; on an empty slot it does nothing.
            if (key == 48) {
                if (menuState[11] != 0 && (readSlotByte(menuState[18], 0, 8) & 1) != 0) {
                    selectedSlot = menuState[18];
                    menuState[0] = 5;
                    menuState[3] |= 2;
                }
            } else if (StateManager.state == 4 && key == -6) {
                menuState[3] |= 4;
            }
        } else if (StateManager.state == 1 && key == 35) {
            menuState[3] |= 0x1800000;
            menuState[7] = 48;
        }
        // Returns false in every branch, so handleMenuKey goes on to its own handling after this
        // call.
        return false;
    }

    public static void paintScreen(Graphics graphics) {
        if (integrityKey1 != Integrity.keys[1]) {
            return;
        }
        switch (StateManager.state) {
            case 1:
                {
                    // Draws the title layer with the actor centred 10 pixels above the bottom,
                    // then a bar in the menuState[0] colour with the logo image centred over it.
                    paintLayer(0, graphics, viewX, viewY, false);
                    titleActor.paint(graphics, viewWidth >> 1, viewHeight - 10);
                    int logoWidth = frameImages.images[0].getWidth();
                    int barTop = viewHeight - fontHeight;
                    graphics.setColor(menuState[0]);
                    graphics.fillRect(viewX, viewY + barTop - 1 - 24, viewWidth, fontHeight + 3);
                    graphics.drawImage(frameImages.images[0], viewX + (viewWidth - logoWidth >> 1), viewY + barTop - 4, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    // When the view is offset inside the screen, the margins on each side are
                    // filled black, overlapping the view by one pixel.
                    int borderX = viewX;
                    if (borderX > 0) {
                        graphics.fillRect(0, 0, borderX + 1, screenHeight);
                        graphics.fillRect(screenWidth - borderX - 1, 0, borderX + 1, screenHeight);
                    }
                    int borderY = viewY;
                    if (borderY > 0) {
                        graphics.fillRect(0, 0, screenWidth, borderY + 1);
                        graphics.fillRect(0, screenHeight - borderY - 1, screenWidth, borderY + 1);
                    }
                    int textTop = viewHeight - fontHeight;
                    // While 0x1000000 is set, the shared text is swapped to altText, prepared,
                    // drawn as entry 0, then swapped back and prepared again so later draws see
                    // the normal text.
                    if ((menuState[3] & 0x1000000) != 0 && altText != null) {
                        char[] savedText = text;
                        text = altText;
                        prepareText();
                        drawText(graphics, 0, viewWidth >> 1, textTop - 24, fontHeight << 8 | 0xb, viewWidth, 0);
                        text = savedText;
                        prepareText();
                        break;
                    }
                    drawText(graphics, 9, viewWidth >> 1, textTop - 24, fontHeight << 8 | 0xb, viewWidth, 0);
                    break;
                }
            case 2:
                {
                    // Centres the map in the view; a 240-wide view and a 200-wide map give an
                    // offset of 20.
                    int offsetX = viewWidth - mapInfo[4] >> 1;
                    int offsetY = viewHeight - mapInfo[5] >> 1;
                    paintLayer(0, graphics, viewX + offsetX, viewY + offsetY, false);
                    break;
                }
            case 4:
                {
                    int offsetX = viewWidth - mapInfo[4] >> 1;
                    int rowY = viewHeight - mapInfo[5] >> 1;
                    paintLayer(0, graphics, viewX + offsetX, viewY + rowY, false);
                    // Draws three save rows 24 pixels apart, with the cursor image 12 pixels left
                    // of the highlighted row.
                    for (int row = 0; row < 3; row++) {
                        if (row == menuState[18]) {
                            drawRegion(graphics, frameImages, viewX + offsetX - 12, viewY + rowY, 20, 48, 0, 24, 24, 0);
                        }
                        if (menuState[11] != 0 && (readSlotByte(row, 0, 8) & 1) != 0) {
                            // The 16-bit value is built with byte 3 as the high byte and byte 2 as
                            // the low byte, so bytes 1 and 44 give 300. The nested calls pass each
                            // drawText or drawNumber result on as the x of the next item.
                            int slotValue = ((readSlotByte(row, 3, 8) & 0xff) << 8) + (readSlotByte(row, 2, 8) & 0xff);
                            drawNumber(graphics, (readSlotByte(row, 1, 8) & 0xff) + 1,
                                    drawText(graphics, 7,
                                    drawNumber(graphics, slotValue, drawText(graphics, 6, offsetX + 24, rowY + 6, 65536, 0, 0), rowY + 6, 0, false, -1),
                                    rowY + 6, 65536, 0, 0), rowY + 6, 0, false, -1);
                            // Byte 4 is drawn at the fixed x of offsetX + 94 and is followed by
                            // text 8.
                            drawText(graphics, 8, drawNumber(graphics, readSlotByte(row, 4, 8) & 0xff, offsetX + 94, rowY + 6, 0, false, 14), rowY + 6,
                                    65536, 0, 0);
                        } else {
                            // An empty slot shows text 5 centred in a 66-pixel field that starts
                            // 16 pixels in.
                            drawText(graphics, 5, offsetX + 16 + (66 - measureText(5) >> 1), rowY + 6, 0, 0, 0);
                        }
                        rowY += 24;
                    }
                    return;
                }
            case 6:
                {
                    // Centres a block of three lines, each fontHeight + 2 high; the lines come
                    // from creditLines at menuState[15] and the two entries after it.
                    int lineY = viewHeight - 3 * (fontHeight + 2) >> 1;
                    drawText(graphics, creditLines[menuState[15]], viewWidth >> 1, lineY, 11, 0, 0);
                    int secondY = lineY + (fontHeight + 2);
                    drawText(graphics, creditLines[menuState[15] + 1], viewWidth >> 1, secondY, 11, 0, 0);
                    int thirdY = secondY + (fontHeight + 2);
                    drawText(graphics, creditLines[menuState[15] + 2], viewWidth >> 1, thirdY, 11, 0, 0);
                    break;
                }
            case 7:
                {
                    int offsetX = viewWidth - mapInfo[4] >> 1;
                    int offsetY = viewHeight - mapInfo[5] >> 1;
                    paintLayer(0, graphics, viewX + offsetX, viewY + offsetY, false);
                    break;
                }
            default:
                break;
        }
    }

    public static void paintFrame(Graphics graphics, int width, int height, boolean bottomOnly) {
        if (integrityKey5 != Integrity.keys[5]) {
            return;
        }
        if (frameImages == null) {
            return;
        }
        // Rounds up to whole 24-pixel tiles; a width of 100 gives 5 tiles.
        int tiles = (width + 24 - 1) / 24;
        int tileX = 0;
        int tile = 0;
        while (true) {
            if (tile >= tiles) {
                if (!bottomOnly) {
                    drawRegion(graphics, frameImages, viewX, viewY, 20, 0, 0, 24, 36, 0);
                    drawRegion(graphics, frameImages, viewX + width - 24, viewY, 20, 0, 0, 24, 36, 2);
                }
                return;
            }
            // Each tile draws the strip at the top (unless bottomOnly) and again 36 pixels above
            // the bottom with transform 1. After the last tile, the two top corners are drawn over
            // the strip's ends with transforms 0 and 2.
            if (!bottomOnly) {
                drawRegion(graphics, frameImages, viewX + tileX, viewY, 20, 24, 0, 24, 36, 0);
            }
            drawRegion(graphics, frameImages, viewX + tileX, viewY + height - 36, 20, 24, 0, 24, 36, 1);
            tile++;
            tileX += 24;
        }
    }

    public static void loadLevelStep() {
        if (integrityKey5 != Integrity.keys[5]) {
            return;
        }
        // Stage 0 allocates tables and loads the common sprites and the map. Stage 1 loads the
        // objects and then sizes the spawn tables from them. Stage 2 runs the image pass and then
        // the animation-and-spawn pass. Stage 3 drops the slot map and finishes loading.
        switch (loadStep) {
            case 0:
                allocateSpriteTables();
                loadCommonSprites();
                loadResourceGroup(10);
                loadLevelMap();
                break;
            case 1:
                loadLevelObjects();
                initSpawnTables();
                break;
            case 2:
                scanSpawns(false, false, true);
                scanSpawns(false, false, false);
                prepareActors();
                break;
            case 3:
                spriteSlots = null;
                completeLevelLoad();
                break;
            default:
                break;
        }
        // The counter rises on every call, so calls past stage 3 only count up.
        loadStep++;
    }

    public static void initSpawnTables() {
        if (integrityKey0 != Integrity.keys[0]) {
            return;
        }
        int count = 0;
        int offset = 0;
        // Counts the objects that pass the same category test scanSpawns uses. Each such object
        // adds at most one spawn, since rider entries are queued without adding a spawn, so
        // spawnCount stays within these arrays.
        for (int n = 0; n < objectCount; n++) {
            int objectType = objectData[offset] & 0xe000;
            if (objectType == 32768 || objectType == 49152 && (objectData[offset] & 0x1000) == 0) {
                count++;
            }
            offset += 5;
        }
        spawnFlags = new int[count];
        spawnInfo = new int[count];
        spawnRecords = new int[count];
        spawnX = new short[count];
        spawnY = new short[count];
        for (int n = 0; n < count; n++) {
            // Bit 0 starts set; queueEntry later overwrites the word without it.
            spawnFlags[n] = 1;
        }
        // Fills actor slots 2 to 17 with enemies numbered by their slot; loadCommonSprites puts
        // the player in slot 0.
        for (int n = 0; n < 16; n++) {
            actors[2 + n] = new Enemy(2 + n);
        }
        for (int n = 0; n < loadedSprites.length; n++) {
            loadedSprites[n] = -1;
        }
        // Enemy types use typeImages at their own index, and cage types at index plus 63.
        typeImages = new ImageSet[95];
        for (int n = 0; n < typeImages.length; n++) {
            typeImages[n] = null;
        }
        spriteSlots = new byte[42];
        for (int n = 0; n < spriteSlots.length; n++) {
            spriteSlots[n] = -1;
        }
        // Resets the scan state, as scanSpawns does when forceInit is false.
        scanOffset = 0;
        loadedSpriteCount = 0;
        riderType = -1;
        spawnCount = 0;
    }

    public static void allocateSpriteTables() {
        if (integrityKey3 != Integrity.keys[3]) {
            return;
        }
        // spriteImages holds 8 common sets followed by 8 level sets at 8 + slot. spriteAnimations
        // holds 6 common entries followed by 8 level entries at 6 + slot.
        spriteImages = new ImageSet[16];
        spriteFrames = new Object[16];
        actorParams = new int[7];
        actorValues = new int[16];
        effectImages = new ImageSet[9];
        actors = new Actor[18];
        spriteAnimations = new Object[14];
        loadedSprites = new byte[8];
        clearSpriteTables();
    }

    public static void clearSpriteTables() {
        if (integrityKey2 != Integrity.keys[2]) {
            return;
        }
        // Each table is checked for null, so this also runs before the first allocation; image
        // sets are passed to releaseImageSet before the reference is dropped.
        if (spriteImages != null) {
            for (int n = 0; n < spriteImages.length; n++) {
                releaseImageSet(spriteImages[n]);
                spriteImages[n] = null;
            }
        }
        if (spriteFrames != null) {
            for (int n = 0; n < spriteFrames.length; n++) {
                spriteFrames[n] = null;
            }
        }
        if (actorParams != null) {
            for (int n = 0; n < actorParams.length; n++) {
                actorParams[n] = 0;
            }
        }
        if (actorValues != null) {
            for (int n = 0; n < actorValues.length; n++) {
                actorValues[n] = 0;
            }
        }
        if (effectImages != null) {
            for (int n = 0; n < effectImages.length; n++) {
                releaseImageSet(effectImages[n]);
                effectImages[n] = null;
            }
        }
        if (spriteAnimations != null) {
            for (int n = 0; n < spriteAnimations.length; n++) {
                spriteAnimations[n] = null;
            }
        }
        actorCount = 0;
    }

    public static void releaseSpriteTables() {
        if (integrityKey0 != Integrity.keys[0]) {
            return;
        }
        // Actors are released first, and the tables are cleared only when an actor array exists.
        // The references are then dropped, so the next level has to call allocateSpriteTables
        // again.
        if (actors != null) {
            for (int n = 0; n < actors.length; n++) {
                if (actors[n] != null) {
                    actors[n].release();
                    actors[n] = null;
                }
            }
            clearSpriteTables();
        }
        if (typeImages != null) {
            for (int n = 0; n < typeImages.length; n++) {
                releaseImageSet(typeImages[n]);
                typeImages[n] = null;
            }
            typeImages = null;
        }
        actors = null;
        spriteImages = null;
        spriteFrames = null;
        actorParams = null;
        actorValues = null;
        effectImages = null;
        spriteAnimations = null;
        loadedSprites = null;
    }

    public static void loadDataTables() {
        if (integrityKey5 != Integrity.keys[5]) {
            return;
        }
        // Record strides used elsewhere are 4 ints per enemy type in enemyInfo, 2 per cage type in
        // cageInfo, 4 shorts per sprite id in spriteResources (image, frame, animation), 16 bytes
        // per enemy in enemyData and 5 bytes per cage in cageData.
        enemyInfo = loadIntTable(365);
        cageInfo = loadIntTable(372);
        spriteResources = loadShortTable(369);
        levelFlags = loadByteTable(373);
        levelLinks = loadByteTable(374);
        enemyData = loadByteTable(364);
        cageData = loadByteTable(371);
        itemData = loadByteTable(362);
        pathData = loadShortTable(367);
        triggerData = loadShortTable(366);
        pickupData = loadByteTable(363);
        hazardData = loadByteTable(368);
    }

    public static void releaseDataTables() {
        if (integrityKey5 != Integrity.keys[5]) {
            return;
        }
        enemyInfo = null;
        cageInfo = null;
        spriteResources = null;
        levelFlags = null;
        levelLinks = null;
        enemyData = null;
        cageData = null;
        itemData = null;
        hazardData = null;
        pathData = null;
        triggerData = null;
        pickupData = null;
        // nameChars and scoreTable are cleared too, though loadDataTables does not fill them.
        nameChars = null;
        scoreTable = null;
    }

    public static void loadCommonSprites() {
        if (integrityKey1 != Integrity.keys[1]) {
            return;
        }
        int imageOffset = 0;
        // Sprite ids 0 to 5 take their image from the first short of each 4-short record; two more
        // sets come from fixed ids.
        for (int n = 0; n < 6; n++) {
            spriteImages[n] = loadImageSet(spriteResources[imageOffset + 0], 0);
            imageOffset += 4;
        }
        spriteImages[6] = loadImageSet(103, 0);
        spriteImages[7] = loadImageSet(102, 0);
        // The effect entries point at sets already loaded rather than loading copies; entries 0
        // and 2 stay null.
        effectImages[1] = spriteImages[3];
        effectImages[3] = spriteImages[0];
        effectImages[4] = spriteImages[1];
        effectImages[5] = spriteImages[4];
        effectImages[6] = spriteImages[4];
        effectImages[7] = spriteImages[4];
        effectImages[8] = spriteImages[4];
        int frameOffset = 0;
        for (int n = 0; n < 6; n++) {
            spriteFrames[n] = loadFrameData(spriteResources[frameOffset + 1]);
            frameOffset += 4;
        }
        int animationOffset = 0;
        for (int n = 0; n < 6; n++) {
            spriteAnimations[n] = loadAnimationData(spriteResources[animationOffset + 2]);
            animationOffset += 4;
        }
        previewActor = new Actor();
        previewActor.images = spriteImages[1];
        previewActor.frames = (byte[]) spriteFrames[1];
        previewActor.animations = (byte[]) spriteAnimations[1];
        // The player takes actor slot 0, and actorParams is zeroed before init reads it.
        actors[0] = new Player();
        initActorState(0, 0, 0, null, null, 0);
        actorParams[0] = 0;
        actorParams[1] = 0;
        actors[0].init(actorParams);
    }

    public static void scanSpawns(boolean forceInit, boolean countOnly, boolean initSlots) {
        if (integrityKey3 != Integrity.keys[3]) {
            return;
        }
        int lastDirection = 0;
        int direction = 0;
        int speed = 0;
        int queueIndex = -1;
        int slotIndex = 0;
        // Without forceInit the scan restarts from the first object and forgets every loaded slot.
        // With forceInit it resumes at scanOffset and keeps the slots, so one pass can be spread
        // over several calls.
        if (!forceInit) {
            scanOffset = 0;
            loadedSpriteCount = 0;
            riderType = -1;
            spawnCount = 0;
            for (int slot = 0; slot < spriteSlots.length; slot++) {
                spriteSlots[slot] = -1;
            }
        }
        int end = objectCount * 5;
        while (scanOffset < end) {
            int objectType = objectData[scanOffset] & 0xe000;
            // Only category 0x8000 objects, and 0xC000 objects without bit 0x1000, are considered.
            if (objectType != 32768 && (objectType != 49152 || (objectData[scanOffset] & 0x1000) != 0)) {
                scanOffset += 5;
                continue;
            }
            int skip = 0;
            int kind;
            int index;
            if (objectType == 32768) {
                kind = 1;
                short data = objectData[scanOffset];
                // Enemy index comes from bits 5 to 10 and the record from the low 5 bits; a header
                // of 0x8000 | 3<<5 | 7 gives index 3 and record 7. Index 29 is skipped.
                index = (data & 0x7e0) >> 5;
                if (index == 29) {
                    skip = 1;
                } else {
                    // If bit 1 of enemyInfo word 3 is clear and countOnly is false, the enemy is
                    // kind 1, remapped when remapEnemyType gives a non-negative result. Otherwise
                    // it is kind 2.
                    if ((enemyInfo[index * 4 + 3] & 1) == 0 && !countOnly) {
                        kind = 1;
                        if (remapEnemyType(1, index) >= 0) {
                            index = remapEnemyType(1, index);
                        }
                    } else {
                        kind = 2;
                    }
                    // Enemies whose record bit is already set in saveData are skipped. Since 0x800
                    // is never cleared in this method, once any enemy with info bit 2 has been
                    // seen, every later skipped enemy also sets 0x1000.
                    queueIndex = enemyRecordIndex((saveData[27] & 0xff) - 151, (data & 0x1f) >> 0);
                    if ((enemyInfo[index * 4 + 3] & 2) != 0) {
                        spawnState |= 0x800;
                    }
                    if (testBits(saveData, queueIndex, 0, 1, enemyBitCount)) {
                        if ((spawnState & 0x800) != 0) {
                            spawnState |= 0x1000;
                        }
                        skip = 1;
                    }
                }
            } else {
                kind = 3;
                short data = objectData[scanOffset];
                // Cage index comes from bits 6 to 10 and the record from the low 6 bits. The cage
                // is skipped when its info has 0x4000 or its record bit is set.
                index = (data & 0x7c0) >> 6;
                if ((cageInfo[index * 2 + 1] & 0x4000) != 0) {
                    skip = 1;
                }
                queueIndex = cageRecordIndex((saveData[27] & 0xff) - 151, (data & 0x3f) >> 0);
                if (testBits(saveData, queueIndex, 0, 1, 31)) {
                    skip = 1;
                }
            }
            if (skip != 0) {
                scanOffset += 5;
                continue;
            }
            // The header is skipped, then the spawn x is the left value plus the fourth short,
            // halved; 100 and 140 give 120. The spawn y is the last short minus one.
            scanOffset++;
            short left = objectData[scanOffset++];
            short top = objectData[scanOffset++];
            int spanX = left + objectData[scanOffset++];
            int bottom = objectData[scanOffset++];
            int midX = spanX >> 1;
            bottom--;
            // A forced scan stops once queueEntry loads a new sprite. Lowering loadStep cancels
            // loadLevelStep's increment, and the next call resumes past this object.
            if (queueEntry(kind, index, midX, bottom, true, queueIndex, initSlots) && forceInit) {
                loadStep--;
                break;
            }
            // A kind-1 enemy's rider is queued as a kind-1 entry without a spawn, then cleared
            // before the next object.
            if (riderType == -1) {
                continue;
            }
            if (queueEntry(1, riderType, 0, 0, false, queueIndex, initSlots) && forceInit) {
                riderType = -1;
                loadStep--;
                break;
            }
            riderType = -1;
        }
    }

    public static boolean queueEntry(int type, int index, int x, int y, boolean addSpawn, int record, boolean initSlots) {
        if (integrityKey3 != Integrity.keys[3]) {
            return false;
        }
        boolean isActuallyLoaded = false;
        int spriteId;
        int imageBase;
        // Enemies (types 1 and 2) read their sprite id from byte 0 of a 16-byte record, and cages
        // from byte 0 of a 5-byte record.
        if (type != 1 && type != 2) {
            spriteId = cageData[index * 5 + 0] & 0xff;
            imageBase = 63;
        } else {
            spriteId = enemyData[index * 16 + 0] & 0xff;
            imageBase = 0;
        }
        int entry = spriteSlots[spriteId];
        if (type == 1) {
            // The rider byte is sign-extended, so -1 means none and any other value is masked to
            // 0–255.
            riderType = enemyData[index * 16 + 13];
            if (riderType != -1) {
                riderType &= 0xff;
            }
        }
        // A new sprite id, while fewer than 8 are loaded, takes the next slot. The image pass
        // loads its image and frame data, and the other pass loads its animation, or null when the
        // resource id is -1. The other pass numbers slots again from zero in scan order.
        if (entry == -1 && loadedSpriteCount < 8) {
            loadedSprites[loadedSpriteCount] = (byte) spriteId;
            if (initSlots) {
                spriteImages[8 + loadedSpriteCount] = loadImageSet(spriteResources[spriteId * 4 + 0], 0);
                spriteFrames[8 + loadedSpriteCount] = loadFrameData(spriteResources[spriteId * 4 + 1]);
            } else {
                short animationId = spriteResources[spriteId * 4 + 2];
                spriteAnimations[6 + loadedSpriteCount] = animationId != -1 ? loadAnimationData(animationId) : null;
            }
            spriteSlots[spriteId] = (byte) loadedSpriteCount;
            entry = loadedSpriteCount++;
            isActuallyLoaded = true;
        }
        if (initSlots) {
            // The image pass fills each type's entry once: palette -1 shares the slot's image set,
            // and any other value stores a recoloured copy.
            if (typeImages[index + imageBase] == null) {
                int paletteIdx;
                if (type != 1 && type != 2) {
                    paletteIdx = cageInfo[index * 2 + 0];
                } else {
                    paletteIdx = enemyInfo[index * 4 + 0];
                }
                if (paletteIdx == -1) {
                    typeImages[index + imageBase] = spriteImages[8 + entry];
                } else {
                    typeImages[index + imageBase] = recolorImageSet(spriteImages[8 + entry], loadPalette(paletteIdx), -1);
                }
            }
        } else if (addSpawn) {
            int offsetIndex = 0;
            if (type == 1) {
                // Enemy spawns take an offset of twice byte 6 of their record.
                offsetIndex = 2 * (enemyData[index * 16 + 6] & 0xff);
                prepareEnemySlot(1, null);
            }
            spawnX[spawnCount] = (short) x;
            spawnY[spawnCount] = (short) y;
            // Packs slot, type and index into the upper three bytes and leaves bit 0 clear; slot
            // 2, type 1 and index 5 give 0x02010500.
            spawnFlags[spawnCount] = (entry & 0xff) << 24 | (type & 0xff) << 16 | (index & 0xff) << 8;
            // Only the record's low byte fits here; spawnRecords keeps the full value.
            spawnInfo[spawnCount] = offsetIndex << 16 | (record & 0xff) << 8;
            spawnRecords[spawnCount] = record;
            spawnCount++;
        }
        // True only when this call took a new sprite slot, which is what lets scanSpawns stop
        // early.
        return isActuallyLoaded;
    }

    public static void markDirty(Enemy enemy) {
        if (integrityKey5 != Integrity.keys[5]) {
            return;
        }
        // Enemies with spawnIndex -1 have no spawn entry; the others get bit 0 of their spawn
        // flags set again.
        if (enemy.spawnIndex != -1) {
            spawnFlags[enemy.spawnIndex] |= 1;
        }
    }
}
