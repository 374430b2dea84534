import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCore {

    private static MIDlet midlet;
    private static int[]       workBuffer;
    public static int          stateCode;

    private static ImageFont   activeView         = null;
    private static Graphics    currentGraphics    = null;

    public static int          frameCounter       = 0;

    private static int[]               menuSlots       = null;
    private static int[]               menuTargets     = null;
    private static int[]               menuOffsets     = null;

    public static int                   resourceId;
    public static byte[]                resourceBytes;
    public static int[]                 tileTable;
    public static short[]               tileMap;
    public static byte[]                saveBuffer      = null;
    public static int                   frameCounter2;
    public static int[]                 spawnTable;
    public static byte[]                mapBytes;
    public static byte[]                eventBytes;
    public static byte[]                textBytes;
    public static byte[]                stringBytes;

    public static Actor[]               actors;

    public static ImageFont[]          imageBanks;
    public static Object[]              frameData;
    public static int[]                 counts;
    public static ImageFont[]          animFrames;
    public static Object[]              spriteData;
    public static ImageFont[]          cachedGlyphs;
    public static int                   cameraH;

    public static short[]               entityX, entityY;
    public static int[]                 entityHp, entityState, entityTimer, entityDir, entitySpeed;
    public static int                   cacheWidth, cacheHeight, cacheCount;
    public static int                   dirtyFlags2;
    public static int                   pendingLevel;
    public static int                   effectDuration;

    public static Hud                 player;
    public static int                   maxExp;

    public static int[]                 drawOrder;
    public static int                   drawCount;
    public static int                   idleTimer;
    public static int                   gravity;

    public static int                   bonusTimer2, health;
    public static int                   animTick;
    public static boolean               dirty;
    public static byte[]                configData;
    public static int                   blockSize, menuCount, cursorX, cursorY, fadeLevel;
    public static int                   bgOffset, countA, bonusTimer, bitsA, animPhase, bossPhase;
    public static int                   spacing;
    public static int                   screenWidth, screenHeight;
    public static int                   viewWidth, viewHeight;
    public static int                   originX, originY;
    public static int                   margin;
    public static byte                  alertKind;
    public static char[]                digitChars;
    public static int                   eventIndex, dialogState, dirtyFlags, areaX;
    public static int                   cursorPos;
    public static int[]                 layerInfo  = null;
    public static TileLayer[]           layers     = null;
    public static int                   itemCount     = 0;
    public static short[]               zoneData   = null;
    public static int                   selectedC  = -1;
    public static int                   pendingSlot = -1;

    /**
     * Marks the sprite's entity slot with bit 0x1.
     */
    public static void lockSprite(ActorSprite s) {
        if (s.slot == -1) return;
        entityHp[s.slot] |= 0x0001;
    }

    /**
     * Marks the entities lying in zones that overlap the current view, despawns the
     * sprites of entities that are no longer marked and spawns sprites for newly
     * marked ones.
     */
    public static void updateVisibleSprites() {
        // entityHp packs per-entity flags: 0x1 locked, 0x2 has a live sprite, 0x4 inside a visible
        // zone this pass, 0x10 excluded from spawning. Bits 8-15, 16-23 and 24-31 are passed to
        // allocUnit on spawn.
        int x1 = layerInfo[10];
        int y1 = layerInfo[11];
        int x2 = x1 + layerInfo[12];
        int y2 = y1 + layerInfo[13];

        // Clearing 0x4 first means only zones overlapping the current view mark entities; anything
        // left unmarked is despawned below.
        for (int k = 0; k < entityHp.length; k++)
            entityHp[k] &= ~0x4;

        int _pos = 0;
        int j = 0;
        cameraH = 0;
        for (int i = 0; i < itemCount; ++i) {
            // Each zone record is 5 shorts: a header, then left, top, right and bottom. Records
            // with any of the header bits 0xE000 set are skipped whole.
            if ((zoneData[j] & 0xE000) == 0) {
                j++;
                short left = zoneData[j++];
                short top = zoneData[j++];
                short right = zoneData[j++];
                short bottom = zoneData[j++];
                // Inclusive overlap test, so a zone touching the view edge still counts.
                if (x2 >= left && y2 >= top && x1 <= right && y1 <= bottom) {
                    for (int k = 0; k < entityHp.length; k++) {
                        if ((entityHp[k] & 0x5) != 0 || entityX[k] < left || entityX[k] > right || entityY[k] < top || entityY[k] > bottom) continue;
                        entityHp[k] |= 0x4;
                    }
                }
            } else j += 5;
        }

        for (int k = 0; k < entityHp.length; k++) {
            // Despawns only unlocked entities that have a sprite but were not marked this pass.
            if ((entityHp[k] & 0x1) != 0 || (entityHp[k] & 0x2) == 0 || (entityHp[k] & 0x4) != 0) continue;
            int _idx = entityState[k] & 0xFF;
            ActorSprite s = (ActorSprite) actors[_idx];
            // Sprites with attribute 0x100000 stay alive even when their entity is out of view.
            if ((s.attributes & 0x100000) != 0) continue;
            if ((s.attributes & 0x10000) != 0 && s.action == 12) {
                s.posX += s.speed * s.dirX;
                s.posY += s.speed * s.dirY;
            }
            // The upper 16 bits of entityState keep the sprite's savedState across despawn; the
            // low byte holds the actor index while a sprite exists.
            entityState[s.slot] &= 0xFFFF;
            entityState[s.slot] |= (s.savedState << 16);
            // Sprite positions are 8.8 fixed point; the entity keeps whole units, e.g. posX 0x1A80
            // is stored as 26.
            entityX[k] = (short)(s.posX >> 8);
            entityY[k] = (short)(s.posY >> 8);
            s.clearState();
            applyStatus(-1, null);
            entityHp[k] &= ~0x2;
        }

        for (int k = 0; k < entityHp.length; k++) {
            if ((entityHp[k] & 0x1) != 0 || (entityHp[k] & 0x2) != 0 || (entityHp[k] & 0x4) == 0) continue;

            int U  = (entityHp[k] >> 24) & 0xFF;
            int F  = (entityHp[k] >> 16) & 0xFF;
            int G  = (entityHp[k] >> 8) & 0xFF;
            if ((entityHp[k] & 0x10) != 0) continue;

            int newIdx = allocUnit(entityX[k] << 8, entityY[k] << 8, 1, F, G, U, 0);
            // When allocUnit has no free actor, the remaining marked entities keep 0x2 clear and
            // are retried on a later call.
            if (newIdx == -1) return;

            ActorSprite s = (ActorSprite) actors[newIdx];
            s.slot = (byte) k;
            s.timer = entityTimer[k];
            s.savedState  = entityState[k] >> 16;
            // The low byte becomes the actor index, which the despawn loop reads back to find this
            // sprite.
            entityState[k] &= ~0xFF;
            entityState[k] |= newIdx & 0xFF;
            entityHp[k] |= 0x2;
        }
    }

    public static void releaseSprites() {
        if (cachedGlyphs != null) {
            for (int k = 0; k < cachedGlyphs.length; ++k) {
                releaseImages(cachedGlyphs[k]);
                cachedGlyphs[k] = null;
            }
            cachedGlyphs = null;
        }
        // Actors 2 to 17 are the 16 level sprites; actors 0 and 1 are kept.
        for (int k = 0; k < 16; ++k) {
            ActorSprite s = (ActorSprite) actors[2 + k];
            if (s != null) {
                s.clearState();
                s.dispose();
                actors[2 + k] = null;
            }
        }
        for (int k = 0; k < 8; ++k) {
            spriteData[6 + k] = null;
            frameData[8 + k] = null;
            releaseImages(imageBanks[8 + k]);
            imageBanks[8 + k] = null;
        }
        // The entity arrays must be allocated again before updateVisibleSprites or
        // updateSpriteFlags runs.
        entityHp = null;
        entityState = null;
        entityTimer = null;
        entityX = null;
        entityY = null;
    }

    public static void initSprite(int spriteIdx, int frameIdx, int imageIdx, ImageFont mask, ImageFont shadow, int typeId) {
        actors[spriteIdx].kind = typeId;
        actors[spriteIdx].imageSet       = imageBanks[frameIdx];
        actors[spriteIdx].frameBytes = (byte[]) frameData[frameIdx];
        actors[spriteIdx].spriteBytes = (byte[]) spriteData[imageIdx];
        // A non-null mask replaces the image set taken from imageBanks.
        if (mask != null) actors[spriteIdx].imageSet = mask;
        actors[spriteIdx].drawMode = 2;
        actors[spriteIdx].setFlags(0xFFFF0000);
    }

    public static void initTextQueue(int size) {
        // entityDir holds x in the high 16 bits and y in the low 16; -1 marks a free slot.
        // entitySpeed packs timer or velocity in bits 0-7, textType in 8-13, mode in 14-15 and id
        // in 16-31.
        entityDir = new int[size];
        entitySpeed = new int[size];
        for (int i=0; i<entityDir.length; i++)
            entityDir[i] = -1;
        cacheWidth = 0; cacheHeight = 0; cacheCount = 0;
    }

    public static void enqueueText(int id, int x, int y, int textType, int range, int speed, int stageMode) {
        // With three or more rising numbers live, the cursor moves to the next slot whose mode
        // bits are 0 and reuses it.
        if (stageMode == 0 && cacheHeight >= 3) {
            for (int i=0; i<entityDir.length; i++) {
                if (((entitySpeed[cacheWidth]>>14)&3) != 0) {
                    cacheWidth++;
                    if (cacheWidth >= entityDir.length) cacheWidth = 0;
                    continue;
                }
                break;
            }
        } else {
            // Other modes are capped at 7 live entries; further requests are dropped.
            if (stageMode != 0 && cacheCount >= 7) return;
            // If no slot is free, the scan wraps back to where it started and that entry is
            // overwritten.
            for (int i=0; i<entityDir.length; i++) {
                if (entityDir[cacheWidth] != -1) {
                    cacheWidth++;
                    if (cacheWidth >= entityDir.length) cacheWidth = 0;
                    continue;
                }
                break;
            }
        }
        if (stageMode == 0) {
            // Rising numbers live 10 frames.
            entitySpeed[cacheWidth] = 10;
            y -= speed;
            // Centres the random offset: with range 8 the jitter is randomRange(0, 8) minus 4.
            x += randomRange(0, range)-(range>>1);
            // Masking y keeps a negative y from overwriting the x half.
            entityDir[cacheWidth] = ((x)<<16)|(y&0xFFFF);
            cacheHeight++;
        } else {
            entitySpeed[cacheWidth] = speed & 0xFF;
            entityDir[cacheWidth] = (x<<16) | (y&0xFFFF);
            cacheCount++;
        }
        entitySpeed[cacheWidth] |= ((((stageMode&3) << 6)|(textType & 0x3F)) << 8);
        entitySpeed[cacheWidth] |= (Math.abs(id)&0xFFFF)<<16;
    }

    public static void drawTextQueue(Graphics g) {
        int dx = 0;
        for (int i=0; i<entityDir.length; i++) {
            if (entityDir[i] == -1)
                continue;

            int x = (entityDir[i]>>16);
            int y = (entityDir[i]&0xFFFF);
            int sx =  GameCore.originX + MainScreen.offsetX + toLocalX(0,x);
            int sy =  GameCore.originY + MainScreen.offsetY + toLocalY(0,y);
            // The shift sign-extends, so ids of 0x8000 and above read back negative. For the
            // non-zero modes this value is the y at which the entry lands.
            int n = (entitySpeed[i]&0xFFFF0000)>>16, t;
            int m = (entitySpeed[i]>>14) & 0x03;
            int st = (entitySpeed[i]>>8) & 0x3F;

            // rising number
            if (m == 0) {
                t = (entitySpeed[i] & 0xFF);
                int v = drawNumber(null, n, 0, 0, 0, false, -1);

                dx = 0;
                // Digits are drawn from the highest digitChars index to the lowest, left to right.
                while (--v >= 0) {
                    // Each digit is a 6x7 cell at x (digit - '0') * 6, with textType as the source
                    // row. The 4-pixel advance overlaps glyphs by 2. Anchor 20 is TOP | LEFT.
                    g.drawRegion(GameCore.imageBanks[7].images[0], (digitChars[v]-48)*6, st, 6, 7, 0, sx+dx, sy, 20);
                    dx += 4;
                }

                // The timer starts at 10, so a number rises 9 times by 3 pixels, 27 pixels in all,
                // before it is freed.
                if (--t <= 0) {
                    t = 0;
                    entityDir[i] = -1;
                    cacheHeight--;
                } else {
                    y -= 3;
                    entityDir[i] &= ~0xFFFF;
                    entityDir[i] += (y&0xFFFF);
                    entitySpeed[i] &= ~0xFF;
                    entitySpeed[i] += (t&0xFF);
                }
            } else {
                // The byte cast makes the velocity signed: it drops by 2 each frame and turns
                // negative, so the item arcs. For example, a start of 6 moves y by -6, -4, -2, 0,
                // +2.
                t = (byte)(entitySpeed[i] & 0xFF);
                switch (st) {
                    // Net drift is -2 for type 0 and +2 for type 1.
                    case 0: dx = -2; dx++; dx--; break;
                    case 1: dx = 2; dx--; dx++;  break;
                    case 2: dx = -3; break;
                    case 3: dx = 3; break;
                }
                y -= t; t -= 2; x += dx;
                GameCore.drawSprite(g, MainScreen.offsetX + GameCore.toLocalX(0,x), MainScreen.offsetY + GameCore.toLocalY(0,y),
                        23, MainScreen.frameTick&1, true, 0, (byte[]) GameCore.spriteData[2], (byte[]) GameCore.frameData[2], GameCore.imageBanks[2]);
                // On reaching its landing y, the item spawns a kind 6 unit at that point, in fixed
                // point, and frees its slot.
                if (y >= n) {
                    allocUnit(x<<8, y<<8, 6, -1, -1, 0, -1);
                    entityDir[i] = -1;
                    cacheCount--;
                } else {
                    entitySpeed[i] &= ~0xFF;
                    entitySpeed[i] += (t&0xFF);

                    entityDir[i] = (x<<16) | (y&0xFFFF);
                }
            }
        }
    }

    /**
     * Recomputes each entity's flag bit 0x10 from the lookup entry of its type and id.
     */
    public static void updateSpriteFlags() {
        for (int i = 0; i < entityHp.length; i++) {
            if ((entityHp[i] & 0x1) != 0)
                continue;

            // Types 1, 2 and 3 are looked up in tables 1, 4 and 2. Other types keep their 0x10 bit
            // unchanged.
            int F  = (entityHp[i] >> 16) & 0xFF;
            int G  = (entityHp[i] >> 8) & 0xFF;
            int _i = -1;
            if (F == 1) _i = 1;
            if (F == 2) _i = 4;
            if (F == 3) _i = 2;

            if (_i != -1) {
                int entry = findEntryValue(_i,G);
                switch(entry) {
                    case -2:
                        entityHp[i] |= 0x10;
                        break;
                    case -1:
                        entityHp[i] &= ~0x10;
                        break;
                    default:
                        // A type 2 entry that names a level is excluded except in that level,
                        // configData[27].
                        if (F == 2) {
                            if ((configData[27]&0xFF) != entry) {
                                entityHp[i] |= 0x10;
                                break;
                            }

                        }
                        entityHp[i] &= ~0x10;
                        break;
                }
            }
        }
    }

    public static void cleanupState() {
        releaseLevel(false);
        reset();
        releaseCache();
        releaseAll();
        player = null;
        MainScreen.mode = 0;
        System.gc();
    }

    public static void clearSelection() {
        gravity = -1;
        player = null;
        loadConfigData();
        loadTables();
    }

    public static void reinitLayout() {
        releaseBuffers();
        releaseConfigData();
        unloadTables();
    }

    public static void centerView() {
        MainScreen.flags &= ~0x4000;
        pendingLevel = 0;
        bonusTimer2 = 1;
        dirtyFlags2 = 0x403;
        MainScreen.mode = 0;
        frameCounter2 = 0;
        // The view is capped at 128x128 and centred. A 176x208 screen gives origin (24, 40).
        viewWidth = Math.min(128, screenWidth);
        viewHeight = Math.min(128, screenHeight);
        originX = (screenWidth - viewWidth) >> 1;
        originY = (screenHeight - viewHeight) >> 1;
    }

    public static void releaseLevel(boolean fullRelease) {
        drawOrder = null;
        if (!fullRelease) {
            reset();
            releaseImages(animFrames[2]);
            animFrames[2] = null;
        }
        releaseSprites();

        dirtyFlags2 |= 0x400;
        // A collection runs only when no save was written.
        if (!commitPendingSave()) System.gc();
    }

    public static boolean commitPendingSave() {
        if ((dirtyFlags2 & 0x20000) != 0) {
            // The request bit is cleared before saving, so one request saves once.
            dirtyFlags2 &= ~0x20000;

            configData[25] = configData[27];
            configData[26] = -1;

            saveGame();
            return true;
        }
        return false;
    }

    public static boolean tryEnterState(int stateBits) {
        // A request with 0x800 set is ignored, returning true and changing nothing, unless
        // 0x200000 is set. Otherwise the low 11 bits become pendingLevel.
        if (((stateBits & 0x800) != 0 ? 1 : 0) != 0 && (dirtyFlags2 & 0x200000) == 0) return true;
        pendingLevel = stateBits & 0x07FF;
        dirtyFlags2 |= 0x0408;
        dirtyFlags2 &= ~0x203000;
        player.status &= ~0x28220;
        return false;
    }

    /**
     * Sets up the map render region using the current view/offset constants,
     * then builds cell flags for layer 0 at its origin.
     */
    public static void loadCurrentLevel() {
        // configData[27] is the current level id as an unsigned byte; -1 means none.
        if (configData[27] == -1) return;
        dirtyFlags2 &= ~0x18A00;
        applyEffectBonus(3, configData[27]&0xFF);
        configData[30] = 0;
        // The visited flag is indexed by level id minus 133.
        if (!readFlag(configData, (configData[27]&0xFF) - 133, 0, 1, countA)) {
            writeFlag(configData, (configData[27]&0xFF) - 133, 0, 1, countA);
            configData[4] += 0;
        }
        while (loadNextLayer(configData[27]&0xFF, -1));

        setViewport(0, viewWidth, viewHeight);
        // Centres the map in the view. A 96-wide map in a 128-wide view gives offset 16; a wider
        // map gives a negative offset.
        MainScreen.offsetX = (viewWidth - layerInfo[12]) >> 1;
        MainScreen.offsetY = (viewHeight - layerInfo[13]) >> 1;
        setOffset(layers[0], originX + MainScreen.offsetX, originY + MainScreen.offsetY);
        buildCellFlags(0);
        idleTimer = 0;
        animTick = 0;

        if (pendingSlot == -1)
            gravity = -1;
        else
            gravity = 228 + pendingSlot;
    }

    public static void initPlayer() {
        player = (Hud) actors[0];
        player.clearState();
        // Level L needs L*(L+1)*100 experience, e.g. level 3 needs 1200.
        maxExp = (configData[1] & 0xFF) * ((configData[1] & 0xFF) + 1) * 100;
        dirtyFlags2 |= 0x2;
    }

    public static void restartLevel() {
        dirtyFlags2 &= ~0x4;
        dirtyFlags2 |= 0x2;
        // 20 entries cover the player plus the 16 sprite slots.
        drawOrder = new int[20];
        drawCount = 0;
        player.prepare();
        updateVisibleSprites();
        cacheWidth = 0; cacheHeight = 0; cacheCount = 0;
        for (int i=0; i<entityDir.length; i++)
            entityDir[i] = -1;

        updateGameMode();

        if ((dirtyFlags2 & 0x1) != 0)
            alertKind = 0;

        dirtyFlags2 &= ~0x1;
        clearCache(2);
        if (gravity == -1)
            System.gc();
        if ((dirtyFlags2 & 0x1000) != 0) {
            drawMarkedTiles();
            dirtyFlags2 |= 0x200000;
        }
        dirty = false;
    }

    public static void handleKey2(int index) {
        if ((dirtyFlags2 & 0x80) != 0) {

            handleKey3(index);
        } else if (MainScreen.mode == 1 || MainScreen.mode == 10) {
            // Mode 10 is excluded here, so this branch only runs in mode 1.
            if ((index == -21 || index == 42) && MainScreen.mode != 9 && MainScreen.mode != 10) {
                idleTimer = 0;
                gravity = 0xF4;
            } else if (index == -22 || (alertKind&0x1) != 0) {
                if (selectedC != -1 && (dirtyFlags2 & 0x80) == 0 && (dirtyFlags2 & 0x800000) != 0) {
                    idleTimer = 0;
                    // Only the low 12 bits of selectedC are added to the base id 228.
                    gravity = 228 + ((selectedC & 0xFFFF) & 0xFFF);

                    int _r = findEntryValue(0, gravity);
                    if (_r == -2 || readFlag(configData, gravity - 228, 0, 1, cursorY)) {
                        gravity = -1;
                        player.status |= 0x2000;
                    } else if (_r > -1) {
                        gravity = _r;
                    }
                } else if ((player.status&0x20) != 0)
                    player.status |= 0x2000;
            } else if (index == 48) {
                // cycle to the next slot whose bit is set in configData[0]
                player.status &= ~0x8220;
                int _gw = configData[15];
                // Picks the next slot above the current one whose bit is set in configData[0],
                // among slots 0 to 3. With bits 0b1010, slot 1 goes to 3. From slot 3 it wraps to
                // 0 without checking bit 0.
                while (++_gw < 4) {
                    if ((configData[0]&(1<<_gw)) != 0) {
                        configData[15] = (byte) _gw;
                        break;
                    }
                }
                if (_gw >= 4) {
                    _gw = 0;
                    configData[15] = (byte) _gw;
                }
                dirtyFlags2 |= 2;
                player.refresh(false);
            }
        }
    }

    /**
     * Per-frame update of the current game mode: updates the player and the active
     * sprites, builds the draw order and handles mode transitions. Returns true when
     * the mode handler ended the frame early.
     */
    public static boolean updateGameState() {
        // The label lets unhandled modes skip the per-frame update but still reach the dialog
        // handling below.
        frame:
        if ((dirtyFlags2 & 0x80) == 0 || (dirtyFlags2 & 0x80) != 0 && (dirtyFlags & 0x1) != 0) {
            switch (MainScreen.mode) {
                case 0: {
                    runLoadStep();
                    return true;
                }

                case 1: case 10: {
                } break;

                case 4: {
                    MainScreen.nextMode      = 0x6;
                    MainScreen.flags |= (0xA|0x4000);
                    cleanupState();
                    return true;
                }

                case 8: {
                    commitPendingSave();
                    MainScreen.nextMode      = 1;
                    MainScreen.flags |= 0xa;
                    cleanupState();
                    return true;
                }

                case 5: {
                    releaseLevel(false);
                    byte mar = configData[25];
                    // The level in configData[25] is read before loading and written back
                    // afterwards, so it wins over the level held in the save slot.
                    loadSaveSlot(cursorX, 0);
                    configData[27] = mar;
                    configData[28] = configData[26];

                    player.clearState();
                    frameCounter2 = 1;
                    MainScreen.mode = 0;
                    dirtyFlags2 &= ~0x10;
                    return true;
                }

                case 7: {
                    dirtyFlags2 &= ~0x8;
                    releaseLevel(false);
                    configData[28] = configData[27];
                    configData[27] = (byte)(pendingLevel&0xFF);

                    frameCounter2 = 1;
                    MainScreen.mode = 0;
                    return true;
                }

                case 9: {
                    player.status  = 2;
                    dirtyFlags2 |= 0x100000;
                } break;

                default:
                    break frame;
            }

            if ((dirtyFlags2 & 0x4) == 0) {
                if ((dirtyFlags2 & 0x80) != 0) {
                    drawCount = 0;
                    // Player entries are the plain local y. Sprite entries set bit 16 and hold the
                    // actor index in bits 24-31 and the depth in the low 16 bits. Depths of 1024
                    // and above are never drawn.
                    drawOrder[drawCount++] = (0 | (toLocalY(0, player.posY>>8)&0xFFFF));
                    for (int i = 0; i < 16; i++) {
                        ActorSprite s = (ActorSprite)actors[2+i];
                        if ((s.status & 0x10) != 0 && s.depth < 1024)
                            drawOrder[drawCount++] = (0x10000|(2+i&0xFF)<<24|(s.depth&0xFFFF));
                    }
                    dirtyFlags2 |= 0x40;
                } else {
                    if ((dirtyFlags2 & 0x10) != 0) {
                        effectDuration--;
                        if (effectDuration < 0) {
                            effectDuration = 0;
                            setTimedEffect(false, 0x00000000, false);
                        }
                    }


                    drawCount = 0;
                    if ((dirtyFlags2&0x4) == 0) player.handleInput();

                    player.updateMovement();
                    player.screenX = ((MainScreen.offsetX<<8) + GameCore.toLocalXFixed(0, player.posX));
                    player.screenY = ((MainScreen.offsetY<<8) + GameCore.toLocalYFixed(0, player.posY));
                    drawOrder[drawCount++] = (0 | (toLocalY(0, player.posY>>8)&0xFFFF));
                    for (int i = 0; i < 16; i++) {
                        ActorSprite s = (ActorSprite)actors[2+i];
                        if ((s.status&0x10) != 0) {
                            // Flags 0x4 or 0x100 freeze sprite updates while positions and draw
                            // order are still refreshed.
                            if ((dirtyFlags2 & (0x4|0x100)) == 0)
                                s.update();

                            // Checked again because update() can clear 0x10.
                            if ((s.status&0x10) != 0) {
                                s.screenX = ((MainScreen.offsetX<<8) + GameCore.toLocalXFixed(0, s.posX));
                                s.screenY = ((MainScreen.offsetY<<8) + GameCore.toLocalYFixed(0, s.posY));
                                // Only linked, unlocked sprites of kinds 1 to 3 write back their
                                // position, so a later despawn and respawn resumes there. Action
                                // 19 is excluded.
                                if ((s.kind == 3 || s.kind == 1 || s.kind == 2)
                                        && s.slot != -1 && (entityHp[s.slot]&0x1) == 0 && s.action != 19) {
                                    entityX[s.slot] = (short)(s.posX >> 8);
                                    entityY[s.slot] = (short)(s.posY >> 8);
                                }
                                if (s.depth < 1024)
                                    drawOrder[drawCount++] = (0x10000|(2+i&0xFF)<<24|(s.depth&0xFFFF));
                            }
                        }
                    }

                    if (MainScreen.mode == 10) {
                        if ((configData[30] & 0xFF) >= 250)
                            configData[30] = -6;

                        animTick++;
                        // After 121 frames the level switches to 245, or to 265 when the current
                        // level is 203.
                        if (animTick > 120 || configData[30] >= 250) {
                            animTick = 0;
                            dirtyFlags2 |= 0x200000;
                            if ((configData[27] & 0xFF) != 203) {
                                startLevel(245);
                            } else {
                                startLevel(265);
                            }
                        }
                    }

                    if ((dirtyFlags2 & 0x100) != 0) {
                        // The transition waits until player status bit 0x800 is clear.
                        if ((player.status&0x800) == 0) {
                            if ((dirtyFlags2 & 0x10) == 0) {
                                dirtyFlags2 |= 0x01000000;
                                setTimedEffect(true, 100000000, false);
                            }
                            player.action = 0;
                            dirtyFlags2 &= ~0x100;
                            dirtyFlags2 |= 0x80;
                            player.status               |= 0x2;
                            startTransition(pendingLevel, -1, screenWidth);
                        }
                    } else {
                        --idleTimer;
                        if ((dirtyFlags2 & 0x200) == 0 && idleTimer <= 0) {
                            idleTimer = 0;
                            applyPendingAction();
                        }
                    }


                    dirtyFlags2 |= 0x40;
                    if ((dirtyFlags2 & 0x8) != 0) {
                        // Mode 7 loads pendingLevel on the next call and stores the previous level
                        // in configData[28].
                        MainScreen.mode = 7;
                    }
                }
            }
        }

        if ((dirtyFlags2 & 0x80) != 0) {
            if(!updateState()){
                if (dialogState == 31) {
                	runStepEvents();
                    dialogState = 33;
                } else if (dialogState == 32) {
                        // cursorPos packs two bytes in bits 8-15 and 0-7. The last argument is
                        // true when bits 16-23 are zero.
                        executeCommand(areaX, cursorPos>>8&0xFF, cursorPos&0xFF, ((cursorPos>>16&0xFF)==0));
                }
            } else {
                endLevel();
            }
        }
        return false;
    }

}
