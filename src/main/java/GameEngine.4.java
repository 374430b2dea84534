/*
 * Runs the per-frame logic of a level. It streams queued enemies into and out of fixed effect
 * slots as they enter or leave the visible rectangle, keeps a ring of rising damage numbers and
 * falling items, and moves the game between load, play and screen-change states. Nearly all state
 * lives in public static fields shared with other classes, and bit fields in eventFlags,
 * queueCode, heightTable and saveState choose which branches run. Every method first compares its
 * own token with an entry of Integrity.keys and returns at once (or returns false) when they
 * differ.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameEngine {
	public static boolean paused;
	public static int cursorX;
	public static Random random;
	public static int currentLevel;
	public static int phase;
	/**
	 * Slot 0 holds the player, which initPlayer casts to Player2, and slots 2 to 17 hold the Enemy
	 * objects that the spawn, despawn and draw loops walk.
	 */
	public static AnimationPlayer[] effectSlots;
	public static ImageSet[] finishAction;
	public static Object[] dataChunks;
	public static ImageSet[] loadMapImages;
	public static Object[] dataChunksAlt;
	public static ImageSet[] cachedImages;
	public static int cellCount;
	public static int scanIndex;
	public static int cellLimit;
	/**
	 * Whole-unit x of each queued sprite, indexed like queueCode; animValues holds the matching y.
	 * Both are written from fixed-point enemy positions shifted right by 8.
	 */
	public static short[] animKeys;
	public static short[] animValues;
	/**
	 * One word per queued sprite: bit 0 blocks spawning, bit 1 means spawned, bit 2 means inside a
	 * visible region on the last scan, bit 4 means hidden, bits 8-15 lane, 16-23 kind, 24-31
	 * variant.
	 */
	public static int[] queueCode;
	/**
	 * Low 8 bits hold the effect slot of the spawned sprite; the upper 16 bits store the lane,
	 * which is copied to and from Enemy.lane.
	 */
	public static int[] heightTable;
	public static int[] queueLevel;
	/**
	 * Ring buffer of packed x << 16 | (y & 65535) positions, where -1 marks a free slot;
	 * bubbleFlags holds the matching packed flags word.
	 */
	public static int[] bubbleCoords;
	public static int[] bubbleFlags;
	public static int bubbleHead;
	/**
	 * Number of live rising numbers; levelIndex2 counts live falling items, which addBubble caps
	 * at 7.
	 */
	public static int colCount;
	public static int levelIndex2;
	public static int mode;
	public static int eventFlags;
	public static int colorMain;
	public static int cursorY;
	public static int timer;
	public static Player2 activeScene;
	public static int colorAccent;
	public static int lastEvent;
	public static int sceneCount;
	/**
	 * Draw list rebuilt each frame by updateGame: the player entry first, then one slot << 24 |
	 * 0x10000 | depth entry per visible enemy.
	 */
	public static int[] commandBuffer;
	public static int commandCount;
	public static int ammo;
	public static int pendingEvent;
	public static int gameMode;
	public static int cameraX;
	public static int actionCounter;
	public static boolean inputLocked;
	public static byte[] saveState;
	public static int saveAreaSize;
	public static int anchorX;
	public static int hitCount;
	public static int pendingA;
	public static int visitedBitsOffset;
	public static int pendingB;
	public static int pendingC;
	public static int fontSize;
	public static int screenWidth2;
	public static int screenHeight2;
	public static int screenWidth;
	public static int screenHeight;
	public static int viewX;
	public static int offsetY;
	public static int currentHp;
	public static int colorSet;
	public static byte keyBits;
	public static int damageOffset;
	public static char[] digitChars;
	public static int borderWidth;
	public static int cursorX2;
	public static boolean alignCenter;
	public static int pendingAction2;
	public static int boxX;
	public static int delay;
	public static int[] intBuffer;
	public static Bitmap16[] layers;
	public static int spriteCount;
	public static short[] collisionData;
	public static int foundSprite;
	public static int lastState;
	public static int lastMode;
	static int loadIndex;
	static int keyGate5;
	static int activeMask;
	// each method only runs while its token still matches the integrity table
	public static int initToken = 16661;
	public static int startToken = 26846;
	public static int keyGate2 = 62092;
	public static int keyGate4 = 25572;
	public static int keyCharMap = 6439;
	public static int cellToken = 26322;
	public static int keyGate7 = 25738;

	public static void updateSpriteCollisions() {
		if (cellToken != Integrity.keys[6]) {
			return;
		}
		// intBuffer[10..13] give left, top, width and height of the visible area; right and bottom
		// are left plus width and top plus height.
		int left = intBuffer[10];
		int top = intBuffer[11];
		int right = left + intBuffer[12];
		int bottom = top + intBuffer[13];

		// Bit 2 is rebuilt from scratch on every pass, so a sprite stays marked only while some
		// overlapping region still contains it.
		for (int k = 0; k < queueCode.length; k++)
			queueCode[k] &= ~4;

		int pos = 0;
		int row = 0;
		int j;
		scanIndex = 0;
		// collisionData holds spriteCount records of five shorts: a flag word, then minX, minY,
		// maxX, maxY. A record with any of the top three flag bits set (mask 0xE000) is skipped
		// whole by pos += 5.
		for (; row < spriteCount; row++) {
			if ((collisionData[pos] & 57344) == 0) {
				pos++;
				short minX = collisionData[pos++];
				short minY = collisionData[pos++];
				short maxX = collisionData[pos++];
				short maxY = collisionData[pos++];
				// The tests are strict, so a region that only touches the view edge still counts
				// as overlapping.
				if (right < minX || bottom < minY || left > maxX || top > maxY) {
					continue;
				}

				// mark the queued sprites that lie inside this visible region
				for (j = 0; j < queueCode.length; j++) {
					// Entries already blocked (bit 0) or already marked (bit 2) are left alone.
					if ((queueCode[j] & 5) == 0 && animKeys[j] >= minX && animKeys[j] <= maxX && animValues[j] >= minY
							&& animValues[j] <= maxY)
						queueCode[j] |= 4;
				}
			} else {
				pos += 5;
			}
		}

		// despawn active sprites that left the visible regions
		for (j = 0; j < queueCode.length; j++) {
			// Only entries that are spawnable, currently spawned and no longer marked are
			// despawned.
			if ((queueCode[j] & 1) == 0 && (queueCode[j] & 2) != 0 && (queueCode[j] & 4) == 0) {
				int slot = heightTable[j] & 0xff;
				Enemy enemy = (Enemy) effectSlots[slot];
				// Enemies with flag 0x100000 set stay alive even after leaving every region.
				if ((enemy.typeFlags & 0x100000) == 0) {
					// For kind 12 with flag 65536, the position is projected forward by timer
					// steps of its velocity before it is stored in the queue.
					if ((enemy.typeFlags & 65536) != 0 && enemy.kind == 12) {
						enemy.posX += enemy.timer * enemy.velocityX;
						enemy.posY += enemy.timer * enemy.velocityY;
					}
					// The upper half of the entry is replaced by the enemy's lane so the next
					// spawn restores it; the slot byte is kept.
					heightTable[enemy.index] &= 65535;
					heightTable[enemy.index] |= enemy.lane << 16;
					animKeys[j] = (short) (enemy.posX >> 8);
					animValues[j] = (short) (enemy.posY >> 8);
					enemy.deactivate();
					clearEffect(-1, null);
					queueCode[j] &= ~2;
				}
			}
		}

		// spawn queued sprites that entered the visible regions
		for (j = 0; j < queueCode.length; j++)
			if ((queueCode[j] & 1) == 0 && (queueCode[j] & 2) == 0) {
				if ((queueCode[j] & 4) != 0) {
					int variant = queueCode[j] >> 24 & 0xff;
					int kind = queueCode[j] >> 16 & 0xff;
					int lane = queueCode[j] >> 8 & 0xff;
					if ((queueCode[j] & 16) == 0) {
						int slotFound = spawnSprite(animKeys[j] << 8, animValues[j] << 8, 1, kind, lane, variant, 0);
						if (slotFound == -1) {
							// With no free slot the whole pass stops, so this and all later
							// entries wait for a later call.
							return;
						}
						Enemy enemy = (Enemy) effectSlots[slotFound];
						// Links both ways: the enemy points back to its queue entry, and the low
						// byte of heightTable points to its slot.
						enemy.index = (byte) j;
						enemy.saveFlagBit = queueLevel[j];
						enemy.lane = heightTable[j] >> 16;
						heightTable[j] &= ~255;
						heightTable[j] |= slotFound & 0xff;
						queueCode[j] |= 2;
					}
				}
			}
	}

	/**
	 * Frees cached images, enemy slots 2 to 17, entries 8 to 15 of finishAction and dataChunks and
	 * 6 to 13 of dataChunksAlt, then drops the queue arrays. Queue users throw
	 * NullPointerException until those arrays are built again.
	 */
	public static void releaseSprites() {
		if (initToken != Integrity.keys[1]) {
			return;
		}
		if (cachedImages != null) {
			for (int i = 0; i < cachedImages.length; i++) {
				releaseImageSet(cachedImages[i]);
				cachedImages[i] = null;
			}
			cachedImages = null;
		}
		for (int i = 0; i < 16; i++) {
			Enemy enemy = (Enemy) effectSlots[2 + i];
			if (enemy != null) {
				enemy.deactivate();
				enemy.release();
				effectSlots[2 + i] = null;
			}
		}
		for (int i = 0; i < 8; i++) {
			dataChunksAlt[6 + i] = null;
			dataChunks[8 + i] = null;
			releaseImageSet(finishAction[8 + i]);
			finishAction[8 + i] = null;
		}
		queueCode = null;
		heightTable = null;
		queueLevel = null;
		animKeys = null;
		animValues = null;
	}

	/**
	 * x selects the image and frame data from finishAction and dataChunks, y the palette from
	 * dataChunksAlt, and a non-null image replaces the looked-up one.
	 */
	public static void bindSprite(int slot, int x, int y, ImageSet image, ImageSet alt, int flags) {
		if (initToken != Integrity.keys[1]) {
			return;
		}
		AnimationPlayer player = effectSlots[slot];
		player.frameIndex = flags;
		player.image = finishAction[x];
		player.frameData = (byte[]) dataChunks[x];
		player.paletteData = (byte[]) dataChunksAlt[y];
		if (image != null) {
			player.image = image;
		}
		player.state = 2;
		player.setFlags(-65536);
	}

	public static void initBubbles(int size) {
		if (keyGate4 != Integrity.keys[4]) {
			return;
		}
		// Every slot starts free (-1), and the live counters restart at zero to match.
		bubbleCoords = new int[size];
		bubbleFlags = new int[size];
		for (int i = 0; i < bubbleCoords.length; i++)
			bubbleCoords[i] = -1;
		bubbleHead = 0;
		colCount = 0;
		levelIndex2 = 0;
	}

	// flags word: amount << 16 | type << 14 | style << 8 | lifetime
	public static void addBubble(int amount, int x, int y, int style, int flags, int size, int type) {
		if (keyCharMap != Integrity.keys[5]) {
			return;
		}

		// i limits each search to one lap of the ring; if no slot matches, bubbleHead ends where
		// it began and that slot is overwritten.
		int i = 0;
		// Once three numbers are live, a new number takes the next slot that already holds a
		// number rather than a free one, so at most three show at once.
		if (type == 0 && colCount >= 3) {
			// reuse the next slot that holds another number
			while (i < bubbleCoords.length && (bubbleFlags[bubbleHead] >> 14 & 3) != 0) {
				bubbleHead++;
				if (bubbleHead >= bubbleCoords.length) {
					bubbleHead = 0;
				}
				i++;
			}
		} else {
			// New items are refused while seven are live.
			if (type != 0 && levelIndex2 >= 7) {
				return;
			}
			while (i < bubbleCoords.length && bubbleCoords[bubbleHead] != -1) {
				bubbleHead++;
				if (bubbleHead >= bubbleCoords.length) {
					bubbleHead = 0;
				}
				i++;
			}
		}
		if (type == 0) {
			// A live number whose slot is reused is already counted.
			if (bubbleCoords[bubbleHead] == -1) {
				colCount++;
			}
			// Lifetime of 10 draw calls for a number.
			bubbleFlags[bubbleHead] = 10;
			// The value from randomRange(0, flags) is shifted down by flags >> 1, so the x jitter
			// is centred on zero.
			int offset = randomRange(0, flags) - (flags >> 1);
			// Precedence makes this (x + offset) << 16 | ((y - size) & 65535), so the number
			// starts size units above y.
			bubbleCoords[bubbleHead] = x + offset << 16 | y - size & 65535;
		} else {
			// For items, the low byte is the initial upward speed taken from size.
			bubbleFlags[bubbleHead] = size & 255;
			bubbleCoords[bubbleHead] = x << 16 | y & 65535;
			levelIndex2++;
		}
		bubbleFlags[bubbleHead] |= ((type & 3) << 6 | style & 63) << 8;
		// For items, amount is the landing y that drawBubbles compares against.
		bubbleFlags[bubbleHead] |= (Math.abs(amount) & 65535) << 16;
	}

	public static void drawBubbles(Graphics g) {
		if (keyGate2 != Integrity.keys[3]) {
			return;
		}

		int dx = 0;
		for (int i = 0; i < bubbleCoords.length; i++) {
			if (bubbleCoords[i] != -1) {
				// The arithmetic shift keeps a negative x, while the mask makes y unsigned.
				int x = bubbleCoords[i] >> 16;
				int y = bubbleCoords[i] & 0xFFFF;
				int px = viewX + MainCanvas.originX + getOffsetX(0, x);
				int py = offsetY + MainCanvas.originY + getOffsetY(0, y);
				// amount is the signed top 16 bits of the flags word.
				int amount = (bubbleFlags[i] & ~65535) >> 16;
				int kind = bubbleFlags[i] >> 14 & 3;
				int style = bubbleFlags[i] >> 8 & 63;
				if (kind == 0) {
					// rising number
					int life = bubbleFlags[i] & 255;
					int digits = countCells(null, amount, 0, 0, 0, false, -1);
					dx = 0;

					// Digits are drawn from the last filled index of digitChars down to 0, 5
					// pixels apart, each cut from finishAction[7] at (char - '0') * 8.
					while (--digits >= 0) {
						drawClipped(g, finishAction[7], px + dx, py, 20, (digitChars[digits] - 48) * 8, style, 8, 9,
								0);
						dx += 5;
					}
					// Lifetime drops once per draw; at zero the slot is freed and colCount falls,
					// matching the increment in addBubble.
					if (--life <= 0) {
						bubbleCoords[i] = -1;
						colCount--;
						continue;
					}
					// A number rises 5 units per draw.
					y -= 5;
					bubbleCoords[i] = (bubbleCoords[i] & ~65535) + (y & 65535);
					bubbleFlags[i] = (bubbleFlags[i] & ~255) + (life & 255);
				} else {
					// falling item, lands when it reaches its target height
					int speed = (byte) (bubbleFlags[i] & 255);
					switch (style) {
					case 0:
						dx = -3;
						break;
					case 1:
						dx = 3;
						break;
					case 2:
						dx = -5;
						break;
					case 3:
						dx = 5;
						break;
					default:
						break;
					}
					// y drops by speed, then speed drops by 2. For example, speed 6 moves up by 6,
					// 4, 2, 0, then down by 2, 4 and so on.
					y -= speed;
					speed -= 2;
					x += dx;
					drawFrame(g, MainCanvas.originX + getOffsetX(0, x), MainCanvas.originY + getOffsetY(0, y), 23,
							MainCanvas.tick & 1, true, 0, (byte[]) dataChunksAlt[2], (byte[]) dataChunks[2],
							finishAction[2]);

					// On reaching the landing y, a kind-6 sprite spawns there in fixed point and
					// the slot is freed.
					if (y >= amount) {
						spawnSprite(x << 8, y << 8, 6, -1, -1, 0, -1);
						bubbleCoords[i] = -1;
						levelIndex2--;
					} else {
						bubbleFlags[i] = (bubbleFlags[i] & ~255) + (speed & 255);
						bubbleCoords[i] = x << 16 | y & 65535;
					}
				}
			}
		}
	}

	public static void updateSpriteVisibility() {
		if (cellToken != Integrity.keys[6]) {
			return;
		}
		// Only spawnable entries are visited. Kinds 1, 2 and 3 look up types 1, 4 and 2, and other
		// kinds keep their bit 4.
		for (int i = 0; i < queueCode.length; i++)
			if ((queueCode[i] & 1) == 0) {
				int kind = queueCode[i] >> 16 & 255;
				int lane = queueCode[i] >> 8 & 255;
				int cellCol;
				int type = -1;
				if (kind == 1)
					type = 1;
				if (kind == 2)
					type = 4;
				if (kind == 3)
					type = 2;
				if (type != -1) {
					cellCol = lookupValue(type, lane);
					if (cellCol == -2) {
						queueCode[i] |= 1 << 4;
					} else {
						if (cellCol == -1) {
							queueCode[i] &= ~(1 << 4);
						} else {
							// Kind 2 is shown only while the looked-up value equals the current
							// level in saveState[27]. A lookup of -2 always hides and -1 always
							// shows.
							if (kind != 2 || (saveState[27] & 255) == cellCol) {
								queueCode[i] &= ~(1 << 4);
							} else {
								queueCode[i] |= 1 << 4;
							}
						}
					}
				}
			}
	}

	public static void resetGame() {
		if (keyGate7 != Integrity.keys[7]) {
			return;
		}
		// Tears down the level, caches, arrays, scene and tables, and returns to mode 0 with
		// MainCanvas.state 0.
		clearLevel(false);
		releaseResources();
		releaseGlyphCache();
		releaseArrays();
		activeScene = null;
		mode = 0;
		MainCanvas.state = 0;
		releaseScene();
		unloadTables();
	}

	public static void resetStage() {
		if (keyGate7 != Integrity.keys[7]) {
			return;
		}
		// -1 means no pending event.
		pendingEvent = -1;
		activeScene = null;
		loadLevelData2();
		loadTables();
	}

	public static void clearSession() {
		if (initToken != Integrity.keys[1]) {
			return;
		}
		resetPlayerData();
		resetRound();
		unloadLevelData();
	}

	public static void initViewport() {
		if (keyCharMap != Integrity.keys[5]) {
			return;
		}
		MainCanvas.flags &= ~(1 << 14);
		cursorY = 0;
		gameMode = 1;
		// 1027 sets bits 0, 1 and 10; startLevel clears bit 0 after it has reset keyBits.
		eventFlags = 1027;
		eventFlags &= ~0x218a00;
		MainCanvas.state = 0;
		phase = 0;
		// The view is capped at 240 by 240 and centred. For example, screenWidth2 320 gives
		// screenWidth 240 and viewX 40.
		screenWidth = Math.min(240, screenWidth2);
		screenHeight = Math.min(240, screenHeight2);
		viewX = screenWidth2 - screenWidth >> 1;
		offsetY = screenHeight2 - screenHeight >> 1;
	}

	public static void clearLevel(boolean keepData) {
		if (cellToken != Integrity.keys[6]) {
			return;
		}
		commandBuffer = null;
		// keepData keeps the loaded resources and loadMapImages[2]; sprites are always released.
		if (!keepData) {
			releaseResources();
			releaseImageSet(loadMapImages[2]);
			loadMapImages[2] = null;
		}
		releaseSprites();
		eventFlags |= 1 << 10;
		flushPendingSave();
	}

	public static void flushPendingSave() {
		if (keyGate2 != Integrity.keys[3]) {
			return;
		}
		// Bit 17 marks a pending save. The current level moves to saveState[25] and saveState[26]
		// becomes -1; case 5 of updateGame reads both back.
		if ((eventFlags & 1 << 17) != 0) {
			eventFlags &= ~(1 << 17);
			saveState[25] = saveState[27];
			saveState[26] = -1;
			saveAll();
		}
	}

	public static boolean setKeyState(int state) {
		if (cellToken != Integrity.keys[6]) {
			return false;
		}
		// When bit 11 is set while eventFlags bit 21 is clear, the call returns true and changes
		// nothing; otherwise the low 11 bits (0 to 2047) become cursorY.
		boolean held = (state & 1 << 11) != 0;
		if (held && (eventFlags & 1 << 21) == 0) {
			return true;
		}
		cursorY = state & 2047;
		eventFlags |= 1 << 10 | 1 << 3;
		eventFlags &= ~(1 << 21 | 1 << 13 | 1 << 12);
		activeScene.flags &= ~(1 << 17 | 1 << 15 | 1 << 9 | 1 << 5);
		return false;
	}

	public static void loadLevelData() {
		if (keyGate2 != Integrity.keys[3]) {
			return;
		}
		// A level byte of -1 means no level to load.
		if (saveState[27] == -1) {
			return;
		}
		eventFlags &= ~0x18a00;
		applyEvent(3, saveState[27] & 255);
		saveState[30] = 0;

		// remember that this level has been visited
		if (!testFlag(saveState, (saveState[27] & 255) - 151, 0, 1, visitedBitsOffset)) {
			setFlag(saveState, (saveState[27] & 255) - 151, 0, 1, visitedBitsOffset);
			saveState[4] += 0;
		}

		// loadNextPart is called until it returns false.
		while (loadNextPart(saveState[27] & 255, -1))
			;

		setLayerOrigin(0, screenWidth, screenHeight);
		// The map of size intBuffer[12] by intBuffer[13] is centred in the view. For example, view
		// width 240 and map width 200 give originX 20, and a wider map gives a negative origin.
		MainCanvas.originX = screenWidth - intBuffer[12] >> 1;
		MainCanvas.originY = screenHeight - intBuffer[13] >> 1;
		setScroll(layers[0], viewX + MainCanvas.originX, offsetY + MainCanvas.originY);
		buildPassMap(0);
		ammo = 0;
		actionCounter = 0;
		// Event ids are offset by 247, the same offset handleKey uses for sprite events.
		if (lastState == -1)
			pendingEvent = -1;
		else
			pendingEvent = lastState + 247;
	}

	public static void initPlayer() {
		if (initToken != Integrity.keys[1]) {
			return;
		}
		activeScene = (Player2) effectSlots[0];
		activeScene.resetPlayback();
		// n * (n + 1) * 100, for example 1200 when saveState[1] is 3.
		sceneCount = (saveState[1] & 255) * ((saveState[1] & 255) + 1) * 100;
		eventFlags |= 2;
	}

	public static void startLevel() {
		if (startToken != Integrity.keys[2]) {
			return;
		}
		eventFlags &= ~(1 << 2);
		eventFlags |= 1 << 1;
		// Twenty entries hold the player plus all 16 enemy slots.
		commandBuffer = new int[20];
		commandCount = 0;
		activeScene.chooseDirection();
		// Runs one spawn pass so visible enemies exist before the first frame.
		updateSpriteCollisions();
		bubbleHead = 0;
		colCount = 0;
		levelIndex2 = 0;
		for (int i = 0; i < bubbleCoords.length; i++) {
			bubbleCoords[i] = -1;
		}
		initLevel();
		// Bit 0 is set only by initViewport, so keyBits is reset only on a fresh start.
		if ((eventFlags & 1 << 0) != 0) {
			keyBits = 0;
		}
		eventFlags &= ~(1 << 0);
		if ((eventFlags & 1 << 12) == 0) {
			loadMap(lastMode, true);
		}
		// eventFlags is read again after loadMap, so both branches can run in one call if bit 12
		// becomes set in between.
		if ((eventFlags & 1 << 12) != 0) {
			renderTiles();
			eventFlags |= 1 << 21;
		}

		inputLocked = false;
	}

	public static void handleKey(int key) {
		if (cellToken != Integrity.keys[6]) {
			return;
		}
		if (mode == 1) {
			advanceCursor(key);
		} else if (mode == 0 && (MainCanvas.state == 1 || MainCanvas.state == 10)) {
			// Since the state is 1 or 10 here, only state 1 accepts keys -6 and 42, which queue
			// event 261.
			if ((key == -6 || key == 42) && MainCanvas.state != 9 && MainCanvas.state != 10) {
				ammo = 0;
				pendingEvent = 295 - 34;
				return;
			}
			if ((keyBits & 1) != 0) {
				if (foundSprite != -1 && (eventFlags & 128) == 0 && (eventFlags & 1 << 23) != 0) {
					ammo = 0;
					// The low 12 bits of foundSprite plus 247 form the event id. A lookup of -2 or
					// an already-set hit bit cancels the event and sets player flag 13, while a
					// value of 0 or more replaces it.
					pendingEvent = (foundSprite & 65535) >> 0 & 4095;
					pendingEvent += 247;
					int value = lookupValue(0, pendingEvent);
					if (value != -2 && !testFlag(saveState, pendingEvent - 247, 0, 1, hitCount)) {
						if (value > -1) {
							pendingEvent = value;
						}
					} else {
						pendingEvent = -1;
						activeScene.flags |= 1 << 13;
					}
				} else if ((activeScene.flags & 32) != 0) {
					activeScene.flags |= 1 << 13;
				}
			} else if (key == 48) {
				activeScene.flags &= ~(1 << 15 | 1 << 9 | 1 << 5);
				// cycle to the next unlocked slot
				int slot = saveState[15];
				// Cycles through slots 0 to 3 whose unlock bit is set in saveState[0]. Passing
				// slot 3 wraps straight to 0.
				do {
					slot++;
					if (slot >= 4) {
						slot = 0;
						break;
					}
				} while ((saveState[0] & 1 << slot) == 0);
				saveState[15] = (byte) slot;
				eventFlags |= 1 << 1;
				activeScene.loadSprites(false);
				return;
			}
		}
	}

	public static boolean updateGame() {
		if (initToken != Integrity.keys[1]) {
			return false;
		}
		// Bit 14 asks for the map to be reloaded on the next update.
		if ((eventFlags & 1 << 14) != 0) {
			eventFlags &= ~(1 << 14);
			loadMap(lastMode, true);
		}
		if (mode == 1) {
			if (pendingAction2 == 31) {
				resetMapImages();
				pendingAction2 = 33;
			} else if (pendingAction2 == 32) {
				// delay packs three bytes: bits 16-23 choose the boolean, bits 8-15 and 0-7 are
				// the two values.
				setBoxState(boxX, delay >> 8 & 255, delay & 255, (delay >> 16 & 255) == 0);
			}
			if (isLevelDone()) {
				finishLevel();
				return true;
			}
		} else if (mode == 0) {
			switch (MainCanvas.state) {
			case 0: {
				runPhase();
				return true;
			}
			case 1:
			case 10:
				break;
			case 4: {
				MainCanvas.nextScreen = 6;
				MainCanvas.flags |= 1 << 14 | 1 << 3 | 1 << 1;
				resetGame();
				return true;
			}
			case 5: {
				clearLevel(false);
				// The level saved by flushPendingSave is read before enterLevel and written to
				// saveState[27] after it, with saveState[26] going to saveState[28].
				byte savedLevel = saveState[25];
				enterLevel(anchorX, 0);
				saveState[27] = savedLevel;
				saveState[28] = saveState[26];
				activeScene.resetPlayback();
				phase = 1;
				MainCanvas.state = 0;
				eventFlags &= ~(1 << 4);
				return true;
			}
			case 7: {
				eventFlags &= ~(1 << 3);
				clearLevel(false);
				saveState[28] = saveState[27];
				// The new level number comes from the low byte of cursorY set by setKeyState.
				saveState[27] = (byte) (cursorY & 255);
				phase = 1;
				MainCanvas.state = 0;
				return true;
			}
			case 8: {
				flushPendingSave();
				MainCanvas.nextScreen = 1;
				MainCanvas.flags |= 1 << 3 | 1 << 1;
				resetGame();
				return true;
			}
			case 9: {
				activeScene.flags = 2;
				eventFlags |= 1 << 20;
				break;
			}
			default: {
				return false;
			}
			}
			// Bit 2 freezes the frame, and updateGame then returns false.
			if ((eventFlags & 1 << 2) == 0) {
				// With bit 8 set, the game switches to mode 1 once player flag 11 clears.
				if ((eventFlags & 1 << 8) != 0) {
					if ((activeScene.flags & 1 << 11) == 0) {
						activeScene.active = 0;
						eventFlags &= ~(1 << 8);
						eventFlags |= 1 << 7;
						mode = 1;
						activeScene.flags |= 1 << 1;
						setBox(cursorY, -1, screenWidth);
					}
				} else {
					// ammo counts frames down; at zero, with bits 9 and 1 clear, advanceLevel
					// runs.
					ammo--;
					if ((eventFlags & 1 << 9) == 0 && ammo <= 0 && (eventFlags & 1 << 1) == 0) {
						ammo = 0;
						advanceLevel();
					}
				}
				if (mode == 1) {
					return false;
				}
				if ((eventFlags & 1 << 4) != 0) {
					timer--;
					if (timer < 0) {
						timer = 0;
						processEvents(false, 0, false);
					}
				}
				commandCount = 0;
				// Bit 2 is tested again here, after the steps above have run.
				if ((eventFlags & 1 << 2) == 0) {
					activeScene.update();
				}
				activeScene.updateCamera();
				activeScene.fixedX = (MainCanvas.originX << 8) + toTileX(0, activeScene.worldX);
				activeScene.fixedY = (MainCanvas.originY << 8) + toTileY(0, activeScene.worldY);
				// draw list: player first, then the visible enemies
				commandBuffer[commandCount++] = getOffsetY(0, activeScene.worldY >> 8) & 65535;
				for (int i = 0; i < 16; i++) {
					Enemy enemy = (Enemy) effectSlots[2 + i];
					if ((enemy.stateFlags & 16) != 0) {
						if ((eventFlags & (1 << 2 | 1 << 8)) == 0) {
							enemy.update();
						}
						if ((enemy.stateFlags & 16) != 0) {
							enemy.renderX = (MainCanvas.originX << 8) + toTileX(0, enemy.posX);
							enemy.renderY = (MainCanvas.originY << 8) + toTileY(0, enemy.posY);

							// Enemies linked to a spawnable queue entry write their position back
							// each frame, so a later despawn finds them where they were.
							if ((enemy.kindCode == 3 || enemy.kindCode == 1 || enemy.kindCode == 2) && enemy.index != -1
									&& (queueCode[enemy.index] & 1) == 0) {
								if (enemy.kind != 19) {
									animKeys[enemy.index] = (short) (enemy.posX >> 8);
									animValues[enemy.index] = (short) (enemy.posY >> 8);
								}
							}
							// Enemies with depth 1024 or more are updated but not drawn.
							if (enemy.depth < 1024) {
								commandBuffer[commandCount++] = (2 + i & 255) << 24 | 0x10000 | (enemy.depth & 65535);
							}
						}
					}
				}

				if (MainCanvas.state == 10) {
					// 250 or more is held at -6, which is 250 as an unsigned byte.
					if ((saveState[30] & 255) >= 250) {
						saveState[30] = -6;
					}
					actionCounter++;
					// After 160 frames, or once saveState[30] reaches 250, an event fires: 262 in
					// most levels, 282 in level 222.
					if (actionCounter > 160 || ((saveState[30] & 255) >= 250)) {
						actionCounter = 0;
						eventFlags |= 1 << 21;
						if ((saveState[27] & 255) != 222) {
							triggerEvent(295 - 33);
						} else {
							triggerEvent(315 - 33);
						}
					}
				}
				eventFlags |= 1 << 6;
				// Bit 3 set by setKeyState sends the next call to case 7, which moves to level
				// cursorY.
				if ((eventFlags & 1 << 3) != 0) {
					MainCanvas.state = 7;
				}
				return false;
			}
		}
		return false;
	}
}
