import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCore {
	private static MIDlet midlet;
	private static int[] indexTable;
	private static byte[] imageBytes;
	private static byte[] data;
	private static byte[] auxData;
	public static int width;
	private static ImageSet activeView = null;
	public static int frameCounter = 0;
	private static int[] menuSlots = null;
	private static int[] colTable = null;
	private static int[] flagTable = null;
	public static int bitOffset;
	public static ImageSet arrowImages;
	public static int[] menuState;
	public static short[] shortBuffer;
	public static int selectedSlot;
	public static char[] altText = null;
	public static int frameCounter2;
	public static int[] pieceFlags;
	public static int[] colorTable;
	public static short[] pieceTable;
	public static byte[] compressedData;
	public static byte[] tileData;
	public static byte[] byteTableA;
	public static byte[] itemData;
	public static byte[] eventData;
	public static short[] animTable;
	public static short[] effectTable;
	public static byte[] mapData;
	public static byte[] buffer;
	public static char[] fontChars;
	public static int[] intTable;
	public static Actor[] actors;
	public static ImageSet[] imageBanks;
	public static Object[] frameData;
	public static int[] table;
	public static int[] counts;
	public static ImageSet[] animFrames;
	public static Object[] imageBuffers;
	public static byte[] loadOrder;
	public static ImageSet[] cachedGlyphs;
	public static byte[] packedDataB;
	public static int cameraX2;
	public static int cameraY;
	public static int cameraW;
	public static int cameraH;
	public static int dirtyCount = 0;
	public static short[] entityX;
	public static short[] entityY;
	public static int[] entityHp;
	public static int[] entityState;
	public static int[] entityTimer;
	public static int cacheWidth;
	public static int cacheHeight;
	public static int cacheCount;
	public static int dirtyFlags2;
	public static Player player;
	public static int drawCount;
	public static int bonusTimer2;
	public static byte[] configBytes;
	public static int cursorY;
	public static int cursorX;
	public static int fadeLevel;
	public static int bossPhase;
	public static int screenWidth;
	public static int screenHeight;
	public static int viewWidth;
	public static int viewHeight;
	public static int originX;
	public static int originY;
	public static ImageSet bigSprite;
	public static char[] activeText;
	public static int[] activeWidths;
	public static int cellWidth;
	public static Actor cache = null;
	public static int[] layerInfo = null;
	public static Layer[] layers = null;
	public static int itemCount = 0;
	public static short[] mapEntries = null;

	public static void initStateView() {
		if(Game.state == 1) {
			arrowImages = loadImages(47, 0);
			menuState[19] = 0;
		}
		else if(Game.state == 2) {
			loadNextLayer(192, -1);
			setViewport(0, layerInfo[4], layerInfo[5]);
			setOffset(layers[0], 0, 0);
			setLayerPosition(0, 0, 0, true, false);
		}
		else if(Game.state == 7) {
			loadNextLayer(193, -1);
			setViewport(0, layerInfo[4], layerInfo[5]);
			setLayerPosition(0, 0, 0, true, false);
		}
		else if(Game.state == 6) {
			menuState[14] = activeWidths.length - 3;
			menuState[15] = 3;
			if((Game.flags & 0x4000) != 0) {
				menuState[0] = 2;
				// This is a one-shot flag: it is consumed here, so the next entry starts at the
				// default menuState[0].
				Game.flags &= ~0x4000;
			}

			fillPlaceholder(0, 0, 0, Game.midlet.getAppProperty("MIDlet-Version"));
		}
		else if(Game.state == 4) {
			loadNextLayer(194, -1);
			setViewport(0, layerInfo[4], layerInfo[5]);
			setLayerPosition(0, 0, 0, true, false);
		}
		else if(Game.state == 10) {
			shortBuffer = new short[1];
			int index = 0;
			shortBuffer[index++] = 4;
			menuState[14] = shortBuffer.length;
		}
	}

	public static void finishStateLoad() {
		if(Game.state == 6) {
			menuState[3] |= 0x60;
			menuState[7] = 36;
			menuState[15] += 3;
			// The credits page by three rows; bit 2 is raised once the next page would start past
			// the last line.
			if(menuState[15] >= activeWidths.length) {
				menuState[3] |= 2;
			}
		}
		else if(Game.state == 1) {
			menuState[3] &= 0xfeffffff;
		}
	}

	public static void onIdle() {
	}

	public static boolean handleKey(int key, byte mode) {
		if(Game.state == 4) {
			// 48, 42 and 35 are Canvas.KEY_NUM0, KEY_STAR and KEY_POUND.
			if(key == 48) {
				if(menuState[11] != 0 && (readBlockBits(menuState[18], 0, 8) & 1) != 0) {
					selectedSlot = menuState[18];
					menuState[0] = 5;
					menuState[3] |= 2;
				}
			}
			else if(Game.state == 4 && (key == -21 || key == 42)) {
				menuState[3] |= 4;
			}
		}
		else if(Game.state == 1) {
			if(key == 35) {
				menuState[3] |= 0x1800000;
				menuState[7] = 36;
			}
		}
		else if(Game.state == 10) {
			if(key == -22 || key == 8 || key == 53) {
				writeHeader();
			}
			else if(mode == 16 || mode == 32) {
				switch(shortBuffer[menuState[18]] & 0xff) {
				case 4:
					bossPhase ^= 1;
					break;
				}
			}
		}

		return false;
	}

	public static void paintState(Graphics graphics) {
		switch(Game.state) {
		case 1:
			int width = arrowImages.images[0].getWidth();
			int baseY = viewHeight - cellWidth;
			graphics.setColor(menuState[0]);
			graphics.fillRect(originX, originY + baseY - 1 - 17, viewWidth, cellWidth + 3);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			graphics.drawImage(arrowImages.images[0], originX + (viewWidth - width >> 1), originY + baseY - 9, 20);
			graphics.setColor(0);
			int marginX = originX;
			// These black bars cover the margin outside the viewport. The extra pixel overlaps its
			// edge.
			if(marginX > 0) {
				graphics.fillRect(0, 0, marginX + 1, screenHeight);
				graphics.fillRect(screenWidth - marginX - 1, 0, marginX + 1, screenHeight);
			}

			int marginY = originY;
			if(marginY > 0) {
				graphics.fillRect(0, 0, screenWidth, marginY + 1);
				graphics.fillRect(0, screenHeight - marginY - 1, screenWidth, marginY + 1);
			}

			int textY = viewHeight - cellWidth;
			// Bit 0x1000000 is set with the pound key in handleKey and cleared in finishStateLoad.
			if((menuState[3] & 0x1000000) != 0 && altText != null) {
				char[] savedChars = activeText;
				// The line table follows activeText, so it is recounted after the swap and again
				// after the restore.
				activeText = altText;
				countLines();
				drawText(graphics, 0, viewWidth >> 1, textY - 17, cellWidth << 8 | 0xb, viewWidth, 0);
				activeText = savedChars;
				countLines();
			}
			else {
				drawText(graphics, 10, viewWidth >> 1, textY - 17, cellWidth << 8 | 0xb, 0x10000 | viewWidth, 0);
			}
			break;
		case 2:
			int offsetX = viewWidth - layerInfo[4] >> 1;
			int offsetY = viewHeight - layerInfo[5] >> 1;
			paintLayer(0, graphics, originX + offsetX, originY + offsetY, false);
			break;
		case 3:
		case 5:
		case 8:
		case 9:
		default:
			break;
		case 4:
			offsetX = viewWidth - layerInfo[4] >> 1;
			offsetY = viewHeight - layerInfo[5] >> 1;
			paintLayer(0, graphics, originX + offsetX, originY + offsetY, false);

			for(int slot = 0; slot < 3; ++slot) {
				if(slot == menuState[18]) {
					graphics.drawRegion(arrowImages.images[0], 24, 0, 12, 12, 0, originX + offsetX - 6, originY + offsetY, 20);
				}

				if(menuState[11] != 0 && (readBlockBits(slot, 0, 8) & 1) != 0) {
					// Bytes 2 and 3 form a 16-bit value with byte 3 high. For example 0x34 and
					// 0x12 give 0x1234, which is 4660.
					int valueX = ((readBlockBits(slot, 3, 8) & 0xff) << 8) + (readBlockBits(slot, 2, 8) & 0xff);
					// drawText and drawNumber return the x after what they drew. The nested calls
					// lay the fields out left to right.
					drawNumber(graphics, (readBlockBits(slot, 1, 8) & 0xff) + 1, drawText(graphics, 7, drawNumber(graphics, valueX, drawText(graphics, 6, offsetX + 7, offsetY + 2, 0x10000, 0, 0), offsetY + 2, 0, false, -1), offsetY + 2, 0x10000, 0, 0), offsetY + 2, 0, false, -1);
					drawText(graphics, 8, drawNumber(graphics, readBlockBits(slot, 4, 8) & 0xff, offsetX + 52, offsetY + 3, 0, false, 14), offsetY + 3, 0x10000, 0, 0);
				}
				else {
					drawText(graphics, 5, offsetX + 8 + (33 - measureLine(5) >> 1), offsetY + 2, 0, 0, 0);
				}

				offsetY += 12;
			}
			break;
		case 6:
			int rowTop = viewHeight - 3 * (cellWidth + 2) >> 1;
			int row = 0;

			while(menuState[15] + row < activeWidths.length && row < 3) {
				drawText(graphics, menuState[15] + row, viewWidth >> 1, rowTop, 11, 0, 0);
				++row;
				rowTop += cellWidth + 2;
			}
			break;
		case 7:
			offsetX = viewWidth - layerInfo[4] >> 1;
			offsetY = viewHeight - layerInfo[5] >> 1;
			paintLayer(0, graphics, originX + offsetX, originY + offsetY, false);
			break;
		case 10:
			int widthA = measureLine(1);
			int widthB = measureLine(2);
			int maxWidth = 0;

			for(int idx = 0; idx < shortBuffer.length; ++idx) {
				int lineWidth = measureLine(shortBuffer[idx]);
				if(lineWidth > maxWidth) {
					maxWidth = lineWidth;
				}
			}

			int menuWidth = maxWidth + Math.max(widthA, widthB) + 6 + 10 + 12;
			int menuX = viewWidth - menuWidth >> 1;
			int rowGap = 11;
			int rowY = 18 + (viewHeight - 36 - shortBuffer.length * rowGap >> 1);
			int item = 0;
			// keeps its value from the previous row when an option has no case of its own
			int valueText = 0;

			while(item < shortBuffer.length) {
				int itemX = menuX;
				drawText(graphics, shortBuffer[item], itemX, rowY, 0, 0, 0);
				// A null Graphics is passed for rows that are not selected, yet the returned x is
				// still used to lay out the value.
				int valueWidth = drawVerticalBar(menuState[18] == item ? graphics : null, itemX + (maxWidth + 10), rowY + 1, 3, -1, 0xff0000);
				valueWidth += 4;
				switch(shortBuffer[item]) {
				case 4:
					valueText = (bossPhase & 1) != 0 ? 1 : 2;
					break;
				default:
					break;
				}

				int iconX = drawText(graphics, valueText, valueWidth, rowY, 0x10000, 0, 0);
				iconX += 4;
				drawVerticalBar(menuState[18] == item ? graphics : null, iconX, rowY + 1, 3, 1, 0xff0000);
				++item;
				rowY += rowGap;
			}
		}

	}

	public static void drawBottomBar(Graphics graphics, int width, int y, boolean plain) {
		if(arrowImages == null) {
			return;
		}
		// This rounds up to whole 12-pixel tiles, so the last tile may overrun. A width of 100
		// gives 9 tiles, or 108 pixels.
		int tiles = (width + 12 - 1) / 12;
		int tileX = 0;
		int tile = 0;
		while(tile < tiles) {
			if(!plain) {
				graphics.drawRegion(arrowImages.images[0], 12, 0, 12, 18, 0, originX + tileX, originY, 20);
			}

			// Transform 1 is Sprite.TRANS_MIRROR_ROT180, a vertical flip. The bottom edge reuses
			// the top tile upside down.
			graphics.drawRegion(arrowImages.images[0], 12, 0, 12, 18, 1, originX + tileX, originY + y - 18, 20);
			++tile;
			tileX += 12;
		}

		if(!plain) {
			graphics.drawRegion(arrowImages.images[0], 0, 0, 12, 18, 0, originX, originY, 20);
			// Transform 2 is Sprite.TRANS_MIRROR, so the right corner is the left one flipped.
			graphics.drawRegion(arrowImages.images[0], 0, 0, 12, 18, 2, originX + width - 12, originY, 20);
		}

	}

	public static void runLoadStep() {
		switch(frameCounter2) {
		case 0:
			// Arrays must exist before buildSpriteTables fills them. One step runs per call.
			allocateArrays();
			buildSpriteTables();
			initTextQueue(10);
			initPlayer();
			break;
		case 1:
			loadCurrentLevel();
			// This needs itemCount and mapEntries from the level load just above.
			initRecordArrays();
			break;
		case 2:
			scanRecords(false, false, true);
			scanRecords(false, false, false);
			updateSpriteFlags();
			break;
		case 3:
			// The bank map is only needed while placing records.
			packedDataB = null;
			restartLevel();
			break;
		}

		++frameCounter2;
	}

	public static void initRecordArrays() {
		int count = 0;
		int srcIndex = 0;

		for(int k = 0; k < itemCount; ++k) {
			int flags = mapEntries[srcIndex] & 57344;
			// This filter must match the one in scanRecords: kind 0x8000, or kind 0xC000 without
			// bit 0x1000. The count sizes the entity arrays, and each placed record takes one
			// slot.
			if(flags == 32768 || flags == 49152 && (mapEntries[srcIndex] & 4096) == 0) {
				++count;
			}

			srcIndex += 5;
		}

		entityHp = new int[count];
		entityState = new int[count];
		entityTimer = new int[count];
		entityX = new short[count];
		entityY = new short[count];

		for(int k = 0; k < count; ++k) {
			entityHp[k] = 1;
		}

		for(int k = 0; k < 16; ++k) {
			actors[2 + k] = new NpcActor(2 + k);
		}

		for(int k = 0; k < loadOrder.length; ++k) {
			loadOrder[k] = -1;
		}

		cachedGlyphs = new ImageSet[95];

		for(int k = 0; k < cachedGlyphs.length; ++k) {
			cachedGlyphs[k] = null;
		}

		packedDataB = new byte[42];

		for(int k = 0; k < packedDataB.length; ++k) {
			packedDataB[k] = -1;
		}

		cameraW = 0;
		cameraX2 = 0;
		cameraY = -1;
		cameraH = 0;
	}

	public static void allocateArrays() {
		imageBanks = new ImageSet[16];
		frameData = new Object[16];
		table = new int[7];
		counts = new int[16];
		animFrames = new ImageSet[9];
		actors = new Actor[18];
		imageBuffers = new Object[14];
		loadOrder = new byte[8];
		clearArrays();
	}

	/**
	 * Null checks let this run before allocateArrays, or after releaseAll.
	 */
	public static void clearArrays() {
		int k;
		if(imageBanks != null) {
			for(k = 0; k < imageBanks.length; ++k) {
				releaseImages(imageBanks[k]);
				imageBanks[k] = null;
			}
		}

		if(frameData != null) {
			for(k = 0; k < frameData.length; ++k) {
				frameData[k] = null;
			}
		}

		if(table != null) {
			for(k = 0; k < table.length; ++k) {
				table[k] = 0;
			}
		}

		if(counts != null) {
			for(k = 0; k < counts.length; ++k) {
				counts[k] = 0;
			}
		}

		if(animFrames != null) {
			for(k = 0; k < animFrames.length; ++k) {
				releaseImages(animFrames[k]);
				animFrames[k] = null;
			}
		}

		if(imageBuffers != null) {
			for(k = 0; k < imageBuffers.length; ++k) {
				imageBuffers[k] = null;
			}
		}

		dirtyCount = 0;
	}

	public static void releaseAll() {
		int k;
		if(actors != null) {
			for(k = 0; k < actors.length; ++k) {
				if(actors[k] != null) {
					actors[k].release();
					actors[k] = null;
				}
			}

			// Bank and frame arrays are cleared only when actors was allocated.
			clearArrays();
		}

		if(cachedGlyphs != null) {
			for(k = 0; k < cachedGlyphs.length; ++k) {
				releaseImages(cachedGlyphs[k]);
				cachedGlyphs[k] = null;
			}

			cachedGlyphs = null;
		}

		actors = null;
		imageBanks = null;
		frameData = null;
		table = null;
		counts = null;
		animFrames = null;
		imageBuffers = null;
		loadOrder = null;
	}

	public static void loadTables() {
		pieceFlags = loadInts(348);
		colorTable = loadInts(354);
		pieceTable = loadShorts(351);
		compressedData = loadBytes2(355);
		tileData = loadBytes2(356);
		byteTableA = loadBytes2(347);
		itemData = loadBytes2(353);
		eventData = loadBytes2(345);
		animTable = loadShorts(350);
		effectTable = loadShorts(349);
		buffer = loadBytes2(346);
		loadText(230);
		fontChars = activeText;
		intTable = activeWidths;
	}

	public static void unloadTables() {
		pieceFlags = null;
		colorTable = null;
		pieceTable = null;
		compressedData = null;
		tileData = null;
		byteTableA = null;
		itemData = null;
		eventData = null;
		mapData = null;
		animTable = null;
		effectTable = null;
		buffer = null;
		fontChars = null;
		intTable = null;
	}

	public static void buildSpriteTables() {
		int offset = 0;

		for(int n = 0; n < 6; ++n) {
			imageBanks[n] = loadImages(pieceTable[offset + 0], 0);
			// pieceTable rows are four shorts: image id, frame chunk id and raw cell id.
			offset += 4;
		}

		imageBanks[6] = loadImages(86, 0);
		imageBanks[7] = loadImages(85, 0);
		// These slots share banks with imageBanks instead of loading their own.
		animFrames[1] = imageBanks[3];
		animFrames[3] = imageBanks[0];
		animFrames[4] = imageBanks[1];
		animFrames[5] = imageBanks[4];
		animFrames[6] = imageBanks[4];
		animFrames[7] = imageBanks[4];
		animFrames[8] = imageBanks[4];
		int rowOffset = 0;

		for(int m = 0; m < 6; ++m) {
			frameData[m] = loadChunk(pieceTable[rowOffset + 1]);
			rowOffset += 4;
		}

		int rowOffsetB = 0;

		for(int p = 0; p < 6; ++p) {
			imageBuffers[p] = loadRaw(pieceTable[rowOffsetB + 2]);
			rowOffsetB += 4;
		}

		cache = new Actor();
		cache.image = imageBanks[1];
		cache.frames = (byte[])frameData[1];
		cache.cells = (byte[])imageBuffers[1];
		actors[0] = new Player();
		// actors[0] is the player; initRecordArrays fills 2..17 with NPCs, and slot 1 is not set
		// here.
		initActorState(0, 0, 0, null, null, 0);
		table[0] = 0;
		table[1] = 0;
		actors[0].setValues(table);
	}

	public static void scanRecords(boolean reset, boolean noRemap, boolean verify) {
		int tmp1 = 0;
		int tmp2 = 0;
		int tmp3 = 0;
		int spriteOffset = -1;
		int tmp5 = 0;
		if(!reset) {
			// A fresh pass rewinds every cursor and empties the bank map. So the image pass and
			// the entity pass give the same records the same slot n, pairing imageBanks[8 + n]
			// with imageBuffers[6 + n].
			cameraW = 0;
			cameraX2 = 0;
			cameraY = -1;
			cameraH = 0;

			for(int k = 0; k < packedDataB.length; ++k) {
				packedDataB[k] = -1;
			}
		}

		// each map entry spans five shorts
		int limit = itemCount * 5;

		// cameraW is a cursor into mapEntries that lives between calls. When reset is true it is
		// not rewound, so a later call picks up at the next record.
		while(cameraW < limit) {
			int kind = mapEntries[cameraW] & 57344;
			if(kind != 32768 && (kind != 49152 || (mapEntries[cameraW] & 4096) != 0)) {
				cameraW += 5;
				continue;
			}

			boolean skip = false;
			int type;
			int index;
			if(kind == 32768) {
				type = 1;
				short entry = mapEntries[cameraW];
				index = (entry & 2016) >> 5;
				if(index == 29) {
					skip = true;
				}
				else {
					if((pieceFlags[index * 4 + 3] & 1) == 0 && !noRemap) {
						type = 1;
						if(findEntryValue(1, index) >= 0) {
							index = findEntryValue(1, index);
						}
					}
					else {
						type = 2;
					}

					spriteOffset = readSpriteOffsetB((configBytes[27] & 255) - 133, (entry & 31) >> 0);
					if((pieceFlags[index * 4 + 3] & 2) != 0) {
						dirtyFlags2 |= 2048;
					}

					if(getBit(configBytes, spriteOffset, 0, 1, fadeLevel)) {
						// Bit 2048 is never cleared in this loop. Once any record sets it, it
						// stays set for later records too.
						if((dirtyFlags2 & 2048) != 0) {
							dirtyFlags2 |= 4096;
						}

						skip = true;
					}
				}
			}
			else {
				type = 3;
				short entry = mapEntries[cameraW];
				index = (entry & 1984) >> 6;
				if((colorTable[index * 2 + 1] & 16384) != 0) {
					skip = true;
				}

				spriteOffset = readSpriteOffset((configBytes[27] & 255) - 133, (entry & 63) >> 0);
				if(getBit(configBytes, spriteOffset, 0, 1, 31)) {
					skip = true;
				}
			}

			if(skip) {
				cameraW += 5;
			}
			else {
				// Skips the header short. The four that follow are read in order, so a record
				// always spans five shorts.
				++cameraW;
				short entry = mapEntries[cameraW++];
				short y = mapEntries[cameraW++];
				// Two values are summed and halved. For example 10 and 30 give a right of 40 and a
				// centerX of 20.
				int right = entry + mapEntries[cameraW++];
				int rows = mapEntries[cameraW++];
				int centerX = right >> 1;
				rows--;
				// With reset true, the scan stops after the first record that loads a new bank.
				// frameCounter2 is stepped back one, so the increment in runLoadStep repeats this
				// step and only one bank loads per call.
				if(placeRecord(type, index, centerX, rows, true, spriteOffset, verify) && reset) {
					--frameCounter2;
					break;
				}

				if(cameraY != -1) {
					if(placeRecord(1, cameraY, 0, 0, false, spriteOffset, verify)) {
						if(reset) {
							cameraY = -1;
							--frameCounter2;
							break;
						}
					}

					cameraY = -1;
				}
			}
		}

	}

	public static boolean placeRecord(int type, int index, int x, int y, boolean commit, int timer, boolean useImages) {
		int missing = -1;
		int zeroCount = 0;
		int extraSlot = 0;
		boolean added = false;
		int mapped;
		int mask;
		if(type != 1 && type != 2) {
		  mapped = itemData[index * 5 + 0] & 255;
		  mask = 63;
		}
		else {
			mapped = byteTableA[index * 16 + 0] & 255;
		  mask = 0;
		}

		// packedDataB maps a piece id to its loaded slot, with -1 meaning not loaded. It has 42
		// entries, so mapped must stay below 42.
		int bank = packedDataB[mapped];
		if(type == 1) {
		  // A byte is sign-extended, so -1 means no follow-up record; anything else is masked to
		  // 0..255. scanRecords places that follow-up with commit false, so it loads assets but
		  // takes no entity slot.
		  cameraY = byteTableA[index * 16 + 13];
		  if(cameraY != -1) {
			cameraY &= 255;
		 	}
		}

		int spriteRef;
		// Slots are handed out in first-seen order, at most 8 per pass. That matches loadOrder's 8
		// entries and the per-level halves of imageBanks (8..15) and imageBuffers (6..13).
		if(bank == -1 && cameraX2 < 8) {
		  loadOrder[cameraX2] = (byte)mapped;
		  if(useImages) {
			imageBanks[8 + cameraX2] = loadImages(pieceTable[mapped * 4 + 0], 0);
			frameData[8 + cameraX2] = loadChunk(pieceTable[mapped * 4 + 1]);
		  }
		  else {
			spriteRef = pieceTable[mapped * 4 + 2];
			imageBuffers[6 + cameraX2] = spriteRef == -1 ? null : loadRaw(spriteRef);
		  }

		  packedDataB[mapped] = (byte)cameraX2;
		  bank = cameraX2++;
		  added = true;
		}

		if(useImages) {
		  // Type-3 glyphs are shifted up by 63. Index 31 lands in slot 94, the last of the 95 in
		  // cachedGlyphs.
		  if(cachedGlyphs[index + mask] == null) {
			  int colorIdx;
				if(type != 1 && type != 2) {
				colorIdx = colorTable[index * 2 + 0];
				}
				else {
					colorIdx = pieceFlags[index * 4 + 0];
				}

				if(colorIdx == -1) {
					cachedGlyphs[index + mask] = imageBanks[8 + bank];
				}
				else {
					cachedGlyphs[index + mask] = loadImageSet(imageBanks[8 + bank], loadPalette(colorIdx), -1);
				}
			}
		}
		else if(commit) {
		  int extra = 0;
		  if(type == 1) {
			extra = 2 * (byteTableA[index * 16 + 6] & 255);
			applyStatus(1, null);
		  }

			entityX[cameraH] = (short)x;
			entityY[cameraH] = (short)y;
			// bank, type and index packed into one word
			entityHp[cameraH] = (bank & 255) << 24 | (type & 255) << 16 | (index & 255) << 8 | 0;
			// Only the low byte of timer goes into this word; the full value is kept in
			// entityTimer.
			entityState[cameraH] = extra << 16 | (timer & 255) << 8 | 0;
			entityTimer[cameraH] = timer;
			++cameraH;
		}

		return added;
	}

}
