/*
 * Loads a packed resource file into memory once and hands out its entries as byte copies, decoded
 * image sets or position-tracked streams. It also checksums buffers with a table-driven CRC-32,
 * starts, stops and loops one MIDI player, and reads and writes a single save record. Finally it
 * draws a scrolling tile layer through a wrapping off-screen buffer. initGame must run before the
 * rest, because it loads the data, fills the CRC table and sizes the buffers from the view size.
 * Drawing a layer goes from setViewport to updateLayer, then to redrawRegion or scrollTiles, which
 * fill the buffer through drawTile; paintLayer later copies that buffer to the screen. shutdown
 * releases the player, the tables, the buffers and the data.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Engine helpers: resource loading, byte stream readers, the checksum table, music player control,
// save-record access and tiled layer drawing.
public class GameEngine {

	// --- Fields ---
	private static int[] entryOffsets = null;
	/**
	 * Holds the bytes of all entries back to back, starting at file offset entryOffsets[0], so
	 * entry i begins at entryOffsets[i] - entryOffsets[0]. It is null until loadData runs and
	 * again after unloadData.
	 */
	private static byte[] entryData = null;
	/**
	 * The single MIDI player: playMusic replaces it, and closePlayer releases it and sets it back
	 * to null.
	 */
	public static Player player = null;
	public static PlayerListener playerListener = null;

	/**
	 * Set by toggleMusic; while it is true, playMusic starts nothing.
	 */
	public static boolean musicOff = false;
	/**
	 * When true, tracks play with loop count -1 (endless), and toggleMusic only stops and restarts
	 * the player instead of closing it.
	 */
	public static boolean loopMusic = false;

	/**
	 * The visible area set by initGame; initBuffers sizes the wrapping buffer from it, and
	 * setViewport clamps viewports to it.
	 */
	public static int viewWidth;
	public static int viewHeight;

	public static DirectGraphics directDraw;

	/**
	 * A one-tile image made by initBuffers; backDirect draws into it.
	 */
	private static ImageSet backLayer = null;
	private static DirectGraphics backDirect = null;
	/**
	 * The wrapping buffer that tiles are drawn into and that paintLayer copies to the screen.
	 */
	private static ImageSet frontLayer = null;
	private static Graphics frontGraphics = null;
	/**
	 * Tile-multiple size of frontLayer; setTile wraps buffer positions modulo these values.
	 */
	private static int bufferWidth;
	private static int bufferHeight;

	public static int dataLoaded = 0;
	public static Random random = null;
	public static int bitPos;
	public static byte[] bitBuffer;
	public static int currentLevel = -1;
	public static ImageSet iconSheet;
	public static ImageSet menuImage;
	public static AnimationPlayer currentGame;
	public static int[] paletteIndices;
	public static short[] itemList;
	public static int pendingAction;
	public static char[] altText = null;
	public static byte[] keyBuffer = null;
	public static int phase;
	public static int[] unitFlags;
	public static int[] itemFlags;
	public static short[] indexList;
	public static byte[] pixelRow;
	public static byte[] pixelRowB;
	public static byte[] recordTable;
	public static byte[] packetBytes;
	public static byte[] headerBytes;
	public static short[] edgeList;
	public static short[] eventTable;
	public static byte[] colorBytes;
	public static byte[] actionTable;
	public static char[] glyphChars;
	public static int[] animFrames;
	public static AnimationPlayer[] effectSlots;
	public static ImageSet[] finishAction;
	public static Object[] dataChunks;
	public static int[] cursorState;
	public static int[] cursorIndex;
	public static ImageSet[] mapImages;
	public static Object[] dataChunksAlt;
	public static byte[] levelBytes;
	public static ImageSet[] cachedImages;
	public static byte[] levelIndex;
	public static int actorCount;
	public static int actorIndex;
	public static int actorLimit;
	public static int frameTick;
	public static int loadIndex = 0;
	public static short[] animKeys;
	public static short[] animValues;
	public static int[] queueCode;
	public static int[] heightTable;
	public static int[] queueLevel;
	public static int[] bubbleCoords;
	public static int[] bubbleFlags;
	public static int bubbleHead;
	public static int colCount;

	public static int levelIndex2;
	public static int mode = 0;
	public static int eventFlags = 2;
	public static int lastEvent = 0;
	public static int damageOffset;
	public static int keyCode;
	public static ActiveScene activeScene;
	public static int animIndex;
	public static int bonusCount;
	public static int advanceChapter;
	public static int[] commandBuffer;
	public static int commandCount;
	public static int ammo;
	public static int fontSize;
	public static int gameMode;
	public static int currentHp;
	public static int actionCounter;
	public static ImageSet[] iconLayers;
	public static boolean inputLocked;
	public static byte[] headerBuf;
	public static byte[] saveState;
	public static byte[] clutBytes;
	public static int recordSize;
	public static int saveAreaSize;
	public static int anchorX;
	public static int hitCount;
	public static int activeMask;
	public static int lastState2;
	public static int borderWidth;
	public static int borderHeight;
	public static int itemStride;
	public static int cameraX;
	public static int cursorX2;
	public static int cursorY;
	public static int screenWidth2;
	public static int screenHeight2;
	public static int screenWidth;
	public static int screenHeight;
	public static int bufferCount;
	public static int offsetY;
	public static int cellCount;
	public static int cellLimit;
	public static byte keyBits;
	public static int lastEvent2 = 0;
	public static char[] digitChars;
	public static ImageSet hudLayer;
	public static char[] markupText;
	public static int[] layoutData;
	public static int keyState;
	public static int keyState2;
	public static int lineHeight;

	public static int bonusIndex;
	public static ImageSet backgroundImage;
	public static boolean loaded = false;
	public static AnimationPlayer currentGameState = null;
	private static short[] shortCache = null;
	private static Object[] objectCache = null;
	public static int pendingAction2;
	public static int dirtyFlags;
	public static int boxX;
	public static int indent;
	public static int delay;
	public static int charIndex;
	public static int repeatCount;
	public static int colorIndex;
	public static int frameCount;
	public static int pendingKey;
	public static int boxWidth;
	public static int bottomMargin;
	public static int[] intBuffer = null;
	public static Bitmap16[] layers = null;
	public static ImageSet[] frames = null;
	public static byte[] byteBuffer = null;
	private static byte[] hashBytes = null;
	public static int spriteCount = 0;
	public static short[] collisionData = null;
	public static int foundLayer = -1;
	public static int foundBackground = -1;
	public static int foundSprite = -1;
	public static int lastState = -1;
	public static int lastMode = -1;
	public static int tickSeq = 0;
	private static byte[] parseBuffer = null;
	private static int auxIndex = 0;
	public static byte[] dataBytes = null;
	public static byte[] cacheData = null;
	public static Hashtable resourceCache = null;
	/**
	 * One mask per bit, starting from the most significant bit, so index 0 selects 128.
	 */
	static int[] bitMasks = {128, 64, 32, 16, 8, 4, 2, 1};
	static short[] fadeColors = {-1040, -1295, -1550, -1805, -2060, -2315, -2570, -2825, -3080, -3335, -3590, -3845};
	static int marginLeft = 10;
	static int marginTop = 10;
	static int marginRight = 10;
	static int cursorWidth = 6;
	static int letterSpacing = 1;
	static int firstChar = 32;
	static int lastChar = 126;

	// Integrity values; each method returns early unless its value matches Config.guards.
	public static int guard0 = 1619;
	public static int guard1 = 16661;
	public static int guard2 = 26846;
	public static int guard3 = 62092;
	public static int guard4 = 25572;
	public static int guard5 = 6439;
	public static int guard6 = 26322;
	public static int guard7 = 25738;

	/**
	 * Reads the resource "/d" only while entryData is null, so repeated calls cost nothing. Read
	 * errors are ignored. It returns false only when the guard check fails.
	 */
	public static boolean loadData(MIDlet midlet) {
		if (guard2 != Config.guards[2]) {
			return false;
		}
		if (entryData == null) {
			DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/d"));
			try {
				// The first little-endian int is skipped, the second is the index of the last entry.
				int header = (stream.readByte() & 0xff) + ((stream.readByte() & 0xff) << 8)
				        + ((stream.readByte() & 0xff) << 16) + ((stream.readByte() & 0xff) << 24);
				int count = (stream.readByte() & 0xff) + ((stream.readByte() & 0xff) << 8)
				        + ((stream.readByte() & 0xff) << 16) + ((stream.readByte() & 0xff) << 24);
				// Offsets run from index 0 to the stored index, so entry i ends where offset i+1
				// begins, and the last offset marks the end of the data.
				count++;
				entryOffsets = new int[count];
				int i;
				for (i = 0; i < entryOffsets.length; i++) {
					entryOffsets[i] = (stream.readByte() & 0xff) + ((stream.readByte() & 0xff) << 8)
					        + ((stream.readByte() & 0xff) << 16) + ((stream.readByte() & 0xff) << 24);
				}
				// i equals the offset count here, so the size is the last offset minus the first:
				// the data without the header and table.
				entryData = new byte[entryOffsets[i - 1] - entryOffsets[0]];
				int total = 0;
				int read;
				// read may return fewer bytes than asked for, so it loops until the buffer is full
				// or the stream ends.
				do {
					read = stream.read(entryData, total, entryData.length - total);
					total += read;
				} while (read != -1 && total < entryData.length);
			} catch (IOException e) {
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
			collectGarbage();
		}
		return true;
	}

	public static void unloadData() {
		if (guard5 != Config.guards[5]) {
			return;
		}
		entryOffsets = null;
		entryData = null;
	}

	/**
	 * Decodes count+1 consecutive entries into images 0..count, so count 2 loads entry, entry+1
	 * and entry+2. baseId records the first entry. Image.createImage throws if an entry cannot be
	 * decoded as an image.
	 */
	public static ImageSet loadImageSet(int entry, int count) {
		if (guard1 != Config.guards[1]) {
			return null;
		}
		ImageSet is = new ImageSet(count + 1);
		for (int i = 0; i <= count; i++) {
			byte[] data = extractEntry(entry + i);
			setImage(is, i, Image.createImage(data, 0, data.length));
		}

		is.baseId = entry;

		return (is);
	}

	/**
	 * Wraps a fresh copy of the entry together with its number, so readSize can look up its size
	 * later; readInt and readBytes advance its position.
	 */
	public static ByteStream openBlock(int entry) {
		if (guard3 != Config.guards[3]) {
			return null;
		}
		return (new ByteStream(extractEntry(entry), entry));
	}

	public static int readSize(ByteStream stream) {
		if (guard0 != Config.guards[0]) {
			return (0);
		}
		return (entrySize(stream.entry));
	}

	/**
	 * Reads four bytes, low byte first, and advances position by 4; bytes 01 02 00 00 give 513.
	 * Reading past the end of data throws ArrayIndexOutOfBoundsException.
	 */
	public static int readInt(ByteStream stream) {
		if (guard6 != Config.guards[6]) {
			return 0;
		}
		return (
		    ((stream.data[stream.position++] & 255)) +
		    ((stream.data[stream.position++] & 255) << 8) +
		    ((stream.data[stream.position++] & 255) << 16) +
		    ((stream.data[stream.position++] & 255) << 24));
	}

	/**
	 * Copies length bytes from the current position into a new array and moves past them; length 0
	 * returns an empty array.
	 */
	public static byte[] readBytes(ByteStream stream, int length) {
		if (guard1 != Config.guards[1]) {
			return null;
		}
		byte[] temp = null;
		temp = new byte[length];
		System.arraycopy(stream.data, stream.position, temp, 0, temp.length);

		stream.position += length;
		return (temp);
	}

	public static byte[] loadEntry(int entry) {
		if (guard4 != Config.guards[4]) {
			return null;
		}
		return (extractEntry(entry));
	}

	/**
	 * The size is the next non-zero offset minus this one; if offset index+1 is zero, offset
	 * index+2 is used. With offsets 100, 0, 180, entry 0 is 80 bytes. index+1, and index+2 when
	 * that offset is zero, must lie inside entryOffsets.
	 */
	private static int entrySize(int index) {
		if (guard3 != Config.guards[3]) {
			return (0);
		}
		return ((entryOffsets[index + 1] != 0 ? entryOffsets[index + 1] : entryOffsets[index + 2]) - entryOffsets[index]);
	}

	/**
	 * Returns a new array, so callers may change it without touching entryData. The source
	 * position is relative to the first offset because entryData starts there.
	 */
	private static byte[] extractEntry(int entry) {
		if (guard1 != Config.guards[1]) {
			return null;
		}
		byte[] buffer = new byte[entrySize(entry)];
		System.arraycopy(entryData, (entryOffsets[entry] - entryOffsets[0]), buffer, 0, buffer.length);

		return (buffer);
	}

	// CRC table for the crc32 function
	private static int[] crcTable = null;

	/**
	 * Builds the reflected CRC-32 table with polynomial 0xEDB88320. crc32 reads it, so this must
	 * run first, as initGame ensures.
	 */
	public static void initCrcTable() {
		if (guard6 != Config.guards[6]) {
			return;
		}
		int crc;
		crcTable = new int[256];

		// One entry for each byte value.
		for (int i = 0; i < 256; i++) {
			crc = i;
			// Shifts eight times, once per bit of the byte, and XORs in the polynomial whenever
			// the bit shifted out is 1.
			for (int j = 8; j > 0; j--) {
				if ((crc & 1) == 1) {
					crc = (crc >>> 1) ^ 0xEDB88320;
				} else {
					crc >>>= 1;
				}
			}
			crcTable[i] = crc;
		}
	}

	/**
	 * Starts from all ones, folds in each byte low bits first through the table, and inverts the
	 * result, so length 0 returns 0. The table must already be built.
	 */
	public static int crc32(byte[] buffer, int offset, int length) {
		if (guard5 != Config.guards[5]) {
			return (0);
		}
		int crc = 0xffffffff; /* initialize CRC residue */
		while (length-- != 0) {
			// The table index is the low byte of crc XOR the input byte; the & 0xff cancels the
			// sign extension of negative bytes.
			crc = (crc >>> 8) ^ crcTable[(crc ^ buffer[offset++]) & 0xff];
		}


		return (~crc); /* one's complement of crc */
	}


	/**
	 * Turning music off closes a play-once player but only stops a looping one, so the looping one
	 * can resume. Turning it back on restarts only a looping player, again with endless looping.
	 * Exceptions are swallowed.
	 */
	public static synchronized void toggleMusic() {
		if (guard0 != Config.guards[0]) {
			return;
		}
		try {
			if (!musicOff) {
				musicOff = true;
				if (!loopMusic) {
					closePlayer();
				} else if (player != null) {
					player.stop();
				}
			} else {
				musicOff = false;
				if (loopMusic) {
					player.prefetch();
					player.setLoopCount(-1);
					player.start();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Starts a track only when music is on and there is no player, or the player is closed, or it
	 * is merely prefetched; a player that is already running is left alone. The old player is
	 * closed first, and the shared listener is attached to the new one. Failures are swallowed.
	 */
	public static synchronized void playMusic(MIDlet midlet, String midi) {
		if (guard7 != Config.guards[7]) {
			return;
		}
		try {
			if ((musicOff == false) && ((player == null) || (player.getState() == Player.CLOSED) || (player.getState() == Player.PREFETCHED))) {
				closePlayer();

				player = Manager.createPlayer(midlet.getClass().getResourceAsStream(midi), "audio/midi");
				if (playerListener != null) {
					player.addPlayerListener(playerListener);
				}

				player.prefetch();
				if (loopMusic) {
					player.setLoopCount(-1);
				} else {
					player.setLoopCount(1);
				}
				player.start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each release step has its own try block, so a failure in one step does not skip the rest,
	 * and player always ends up null.
	 */
	public static synchronized void closePlayer() {
		if (guard1 != Config.guards[1]) {
			return;
		}
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			try {
				player.deallocate();
			} catch (Exception e) {
			}
			try {
				player.close();
			} catch (Exception e) {
			}
			try {
				if (playerListener != null) {
					player.removePlayerListener(playerListener);
				}
			} catch (Exception e) {
			}
			player = null;
		}
	}

	public static void initGame(MIDlet midlet, int windowWidth, int windowHeight, int tileWidth, int tileHeight) {
		if (guard6 != Config.guards[6]) {
			return;
		}
		// Load the data file
		loadData(midlet);

		// Initialise the game engine.
		random = new Random();
		initCrcTable();

		// The view size must be stored before initBuffers, because the buffer size is derived from
		// it.
		viewWidth = windowWidth;
		viewHeight = windowHeight;
		initBuffers(tileWidth, tileHeight);
	}

	/**
	 * Undoes initGame. Because entryData becomes null, a later loadData reads the file again.
	 */
	public static void shutdown() {
		if (guard6 != Config.guards[6]) {
			return;
		}
		closePlayer();
		random = null;
		bitBuffer = null;
		crcTable = null;
		freeBuffers();
		unloadData();
	}

	/**
	 * Copies the first data.length bytes of record 1 of store "savGF" into data. The store is not
	 * created here, so when no save exists the exception is swallowed and data keeps its contents.
	 * A record shorter than data fails in arraycopy in the same way.
	 */
	public static void readSave(byte[] data) {
		if (guard1 != Config.guards[1]) {
			return;
		}
		try {
			RecordStore recStore = RecordStore.openRecordStore("savGF", false);
			byte[] record = null;
			record = recStore.getRecord(1);
			recStore.closeRecordStore();
			System.arraycopy(record, 0, data, 0, data.length);
			record = null;

			collectGarbage();
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the store if needed. The first write adds the record, which gets id 1 in a new
	 * store, and later writes overwrite record 1, so there is one save slot.
	 */
	public static void writeSave(byte[] data) {
		if (guard2 != Config.guards[2]) {
			return;
		}
		try {
			RecordStore recStore = RecordStore.openRecordStore("savGF", true);
			if (recStore.getNumRecords() == 0) {
				recStore.addRecord(data, 0, data.length);
			} else {
				recStore.setRecord(1, data, 0, data.length);
			}
			recStore.closeRecordStore();

			collectGarbage();
		} catch (Exception e) {
		}
	}

	public static void vibrate(Display display) {
		if (guard0 != Config.guards[0]) {
			return;
		}
		try {
			// Vibrates at strength 100 for 1000 ms through the Nokia device API; an
			// IllegalStateException from it is ignored.
			DeviceControl.startVibra(100, 1000);
		} catch (IllegalStateException ise) {
		}
	}

	/**
	 * Draws the width x height rectangle at srcX,srcY of the first image at destX,destY. It
	 * narrows the clip to the destination and offsets the image so the source corner lands there,
	 * then restores the caller's clip. trans 0 uses plain Graphics; any other value draws through
	 * directDraw, which must already be assigned.
	 */
	public static void drawClipped(Graphics g, ImageSet is, int destX, int destY, int anchor, int srcX, int srcY, int width, int height, int trans) {
		if (guard4 != Config.guards[4]) {
			return;
		}
		int clipX, clipY, clipW, clipH;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();

		g.clipRect(destX, destY, width, height);

		if (trans == 0) {
			g.drawImage(is.images[0], destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
		} else {
			int drawX = srcX;
			int drawY = srcY;
			int imageNo = 0;
			int transform = 0;

			// Bit 2 mirrors horizontally, bit 1 vertically. DirectGraphics mirrors the
			// whole image, so the source offset is mirrored as well.
			if ((trans & 2) != 0) {
				transform |= DirectGraphics.FLIP_HORIZONTAL;

				// Example: for a 100-wide image, source x 10 and width 20, the mirrored strip
				// starts at 100 - 30 = 70.
				drawX = is.images[0].getWidth() - (srcX + width);
			}
			if ((trans & 1) != 0) {
				transform |= DirectGraphics.FLIP_VERTICAL;

				drawY = is.images[0].getHeight() - (srcY + height);
			}

			directDraw.drawImage(is.images[imageNo], destX - drawX, destY - drawY, anchor, transform);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Uses the same mirroring as drawClipped but sets no clip: the source corner is placed at 0,0
	 * of graphics, so the target's own size or clip must limit what is drawn.
	 */
	public static void drawDirect(DirectGraphics graphics, ImageSet is, int srcX, int srcY, int width, int height, int trans) {
		if (guard3 != Config.guards[3]) {
			return;
		}
		// Bit 2 mirrors horizontally, bit 1 vertically; the source offset is mirrored too.
		int drawX = srcX;
		int drawY = srcY;
		int transform = 0;
		if ((trans & 2) != 0) {
			transform |= DirectGraphics.FLIP_HORIZONTAL;

			drawX = is.images[0].getWidth() - (srcX + width);
		}
		if ((trans & 1) != 0) {
			transform |= DirectGraphics.FLIP_VERTICAL;

			drawY = is.images[0].getHeight() - (srcY + height);
		}

		graphics.drawImage(is.images[0], -drawX, -drawY, Graphics.TOP | Graphics.LEFT, transform);
	}

	/**
	 * Builds the buffers only while frontLayer is null. The width covers the whole tiles of the
	 * view, plus one for a partial tile, plus two spare. A 176-wide view with 16-pixel tiles gives
	 * (11 + 2 + 0) * 16 = 208; a 180-wide view gives (11 + 2 + 1) * 16 = 224.
	 */
	public static void initBuffers(int width, int height) {
		if (guard6 != Config.guards[6]) {
			return;
		}
		if (frontLayer == null) {
			backLayer = createImageSet(width, height);
			backDirect = DirectUtils.getDirectGraphics(backLayer.images[0].getGraphics());

			bufferWidth = (((viewWidth / width) + 2 + (((viewWidth % width) > 0) ? 1 : 0)) * width);
			bufferHeight = (((viewHeight / height) + 2 + (((viewHeight % height) > 0) ? 1 : 0)) * height);
			frontLayer = createImageSet(bufferWidth, bufferHeight);
			frontGraphics = frontLayer.images[0].getGraphics();
		}
	}

	/**
	 * Clears frontLayer, so the next initBuffers call rebuilds both buffers.
	 */
	public static void freeBuffers() {
		if (guard7 != Config.guards[7]) {
			return;
		}
		releaseImageSet(frontLayer);
		frontLayer = null;

		releaseImageSet(backLayer);
		backLayer = null;
		backDirect = null;
	}

	/**
	 * Drops the layer's map, parameters and image bank; the layer must be set up again before any
	 * other call, since all of them read params.
	 */
	public static void clearLayer(Bitmap16 layer) {
		if (guard6 != Config.guards[6]) {
			return;
		}
		layer.pixels = null;
		layer.params = null;
		layer.imageBank = null;
	}

	/**
	 * Stores the tile as one short, high byte above low byte, in the row-major map whose row width
	 * is params[0], then redraws only that cell into the buffer. params[2] and params[3] are the
	 * cell size; params[4] and params[5] are the viewport origin.
	 */
	public static void setTile(Bitmap16 layer, int destX, int destY, int lowByte, int highByte) {
		if (guard4 != Config.guards[4]) {
			return;
		}
		int x, y;

		x = (layer.params[2]);
		y = (layer.params[3]);

		// Update the tile data.
		layer.pixels[(destY * layer.params[0]) + destX] = (short) (((highByte & 0xff) << 8) | (lowByte & 0xff));

		destX *= layer.params[2];
		destY *= layer.params[3];

		// Rounds the viewport origin down to a cell boundary; an origin of 37 with 16-pixel cells
		// gives 32.
		x = (((layer.params[4] / x) * x));
		y = (((layer.params[5] / y) * y));

		// Position of the tile in the wrapping back buffer.
		x = (layer.bufferX + (destX - x) + bufferWidth) % bufferWidth;
		// Adding the buffer size before the modulo keeps the result non-negative: bufferX 0, tile
		// x 0 and rounded origin 32 in a 208 buffer give (0 - 32 + 208) % 208 = 176.
		y = (layer.bufferY + (destY - y) + bufferHeight) % bufferHeight;

		drawTile(layer, x, y, (lowByte & 0xff), (highByte & 0xff));
	}

	public static void setViewport(Bitmap16 layer, int x, int y, int width, int height) {
		if (guard6 != Config.guards[6]) {
			return;
		}
		if (width > viewWidth) {
			width = viewWidth;
		}
		if (height > viewHeight) {
			height = viewHeight;
		}

		// Remember the previous position unless the layer is marked for a full redraw.
		if (layer.params[10] != Integer.MAX_VALUE) {
			// params[10..11] keep the origin of the last update. A sentinel of Integer.MAX_VALUE
			// is left in place, which for a non-negative origin makes the move larger than a cell,
			// so updateLayer redraws everything.
			layer.params[10] = layer.params[4];
			layer.params[11] = layer.params[5];
		}

		layer.params[4] = x;
		layer.params[5] = y;
		layer.params[6] = width;
		layer.params[7] = height;

		updateLayer(layer);
	}

	public static void paintLayer(Bitmap16 layer, Graphics g, int clipX, int clipY) {
		if (guard7 != Config.guards[7]) {
			return;
		}
		// Returns without drawing when the viewport lies wholly outside the map size held in
		// params[8] and params[9].
		if ((layer.params[4] + layer.params[6] <= 0) || (layer.params[4] >= layer.params[8]) || (layer.params[5] + layer.params[7] <= 0) || (layer.params[5] >= layer.params[9])) {
			return;
		}

		// Clip out any negative positions by shifting the clipping co-ords.
		if (layer.params[4] < 0) {
			clipX -= layer.params[4];
		}
		if (layer.params[5] < 0) {
			clipY -= layer.params[5];
		}

		// The back buffer wraps around, so the view is drawn in up to four pieces.
		if ((layer.spanWidth > 0) && (layer.spanHeight > 0)) {
			// The pieces are the main span from bufferX,bufferY, the part wrapped to the buffer's
			// top, the part wrapped to both top and left, and the part wrapped to the left.
			// redrawRegion sets the span to the whole region and both wraps to zero.
			drawClipped(g, frontLayer, clipX, clipY, Graphics.TOP | Graphics.LEFT, layer.bufferX, layer.bufferY, layer.spanWidth, layer.spanHeight, 0);
		}
		if ((layer.spanWidth > 0) && (layer.wrapHeight > 0)) {
			drawClipped(g, frontLayer, clipX, clipY + layer.spanHeight, Graphics.TOP | Graphics.LEFT, layer.bufferX, 0, layer.spanWidth, layer.wrapHeight, 0);
		}
		if ((layer.wrapWidth > 0) && (layer.wrapHeight > 0)) {
			drawClipped(g, frontLayer, clipX + layer.spanWidth, clipY + layer.spanHeight, Graphics.TOP | Graphics.LEFT, 0, 0, layer.wrapWidth, layer.wrapHeight, 0);
		}
		if ((layer.wrapWidth > 0) && (layer.spanHeight > 0)) {
			drawClipped(g, frontLayer, clipX + layer.spanWidth, clipY, Graphics.TOP | Graphics.LEFT, 0, layer.bufferY, layer.wrapWidth, layer.spanHeight, 0);
		}
	}

	public static void setScroll(Bitmap16 layer, int x, int y) {
		if (guard7 != Config.guards[7]) {
			return;
		}
		// Only stores the offset; redrawRegion later rounds it up to a whole cell to place bufferX
		// and bufferY.
		layer.scrollX = x;
		layer.scrollY = y;
	}

	private static void updateLayer(Bitmap16 layer) {
		if (guard2 != Config.guards[2]) {
			return;
		}
		int cellW, cellH, x, y, width, height;

		cellW = layer.params[2];
		cellH = layer.params[3];
		x = layer.params[4];
		y = layer.params[5];
		width = layer.params[6];
		height = layer.params[7];

		// Does the viewable area overlap with the visible area?
		if ((x >= layer.params[8]) || (y >= layer.params[9]) || (x + width <= 0) || (y + height <= 0)) {
			return;
		}

		// Calculate the horizontal and vertical distance moved.
		int dX = x - layer.params[10];
		int dY = y - layer.params[11];

		// No movement means the buffer already matches this viewport.
		if ((dX == 0) && (dY == 0)) {
			return;
		}

		int borders = 0;

		if (x < 0) // Clip the left side.
		{
			width += x; // x is negative...
			x = 0;
			borders |= 1; // Left border obscured.
		}
		if (y < 0) // Clip the top.
		{
			height += y; // y is negative...
			y = 0;
			borders |= 8; // Top border obscured.
		}
		if (x + width >= layer.params[8]) // Clip the right side.
		{
			width = layer.params[8] - x;
			borders |= 2; // Right border obscured.
		}
		if (y + height >= layer.params[9]) // Clip the bottom.
		{
			height = layer.params[9] - y;
			borders |= 4; // Bottom border obscured.
		}

		// A move of more than one cell in either direction redraws the clipped region. With
		// 16-pixel cells, a move of 20 pixels redraws, while a move of 16 goes to scrollTiles with
		// the border bits.
		if ((Math.abs(dX) > cellW) || (Math.abs(dY) > cellH)) {
			redrawRegion(layer, x, y, width, height);
		} else // We can shift the contents.
		{
			scrollTiles(layer, dX, dY, x, y, width, height, borders);
		}

		// Stores the clipped origin, so a viewport hanging off the map's left edge is remembered
		// as 0.
		layer.params[10] = x;
		layer.params[11] = y;
	}

	/**
	 * Redraws every cell overlapping the region into the buffer, row by row, starting at a buffer
	 * corner derived from the scroll offset, then records the span and the cell-aligned bounds.
	 */
	private static void redrawRegion(Bitmap16 layer, int x, int y, int width, int height) {
		if (guard2 != Config.guards[2]) {
			return;
		}
		int cellW, cellH, tileLow, tileHigh, startX, startY, endX, endY, destX, destY;
		int offset, drawX, drawY;

		cellW = layer.params[2];
		cellH = layer.params[3];

		startX = x / cellW;
		// The last cell is inclusive: x 10 and width 40 with 16-pixel cells covers cells 0 to 49 /
		// 16 = 3.
		endX = (x + width - 1) / cellW;
		startY = y / cellH;
		endY = (y + height - 1) / cellH;

		offset = startY * layer.params[0];

		// The scroll offset is rounded up to a cell: 20 with 16-pixel cells gives 32, while 16
		// stays 16.
		layer.bufferX = (((layer.scrollX / cellW) + (((layer.scrollX % cellW) > 0) ? 1 : 0)) * cellW);
		layer.bufferY = (((layer.scrollY / cellH) + (((layer.scrollY % cellH) > 0) ? 1 : 0)) * cellH);

		drawY = layer.bufferY;
		for (destY = startY; destY <= endY; destY++) {
			drawX = layer.bufferX;
			for (destX = startX; destX <= endX; destX++) {
				// Each map entry keeps the low byte in bits 0-7 and the high byte in bits 8-15, as
				// setTile stores them.
				tileLow = layer.pixels[offset + destX];
				tileHigh = ((tileLow & 0xff00) >> 8);
				tileLow &= 0xff;

				drawTile(layer, drawX, drawY, tileLow, tileHigh);

				drawX += cellW;
			}
			offset += layer.params[0];

			drawY += cellH;
		}

		// Adds the part of x and y inside a cell, so bufferX,bufferY points at the region's first
		// pixel rather than at its cell's corner.
		layer.bufferX += (x % cellW);
		layer.bufferY += (y % cellH);

		layer.spanWidth = width;
		layer.spanHeight = height;
		layer.wrapHeight = 0;
		layer.wrapWidth = 0;

		// Left and top are rounded down to a cell, right and bottom up: x 10 and width 40 with
		// 16-pixel cells give tileLeft 0 and tileRight 64.
		layer.tileLeft = ((x / cellW) * cellW);
		layer.tileTop = ((y / cellH) * cellH);
		layer.tileRight = ((((x + width) + ((((x + width) % cellW) > 0) ? cellW : 0)) / cellW) * cellW);
		layer.tileBottom = ((((y + height) + ((((y + height) % cellH) > 0) ? cellH : 0)) / cellH) * cellH);
	}

}
