/*
 * Static hub of a small phone game that loads packed resources, plays music, keeps a bit-packed
 * save, runs menu screens and loads and draws tile-map levels with their sprites, floating text
 * and dialogs. Resources are found through an index table read by start, and one non-image file
 * plus the image file are cached in the offset and data arrays; text, palettes, tables and levels
 * are all pulled through that cache. Save data lives in rawBytes (a header plus three slots) and
 * in saveState (the slot in use), both read and written through the shared bitBuffer and bitOffset
 * cursor, which level maps and packed text also use. init, then initSaveLayout, loadConfigData or
 * loadTables, and initText must run before the menu, level and text code that reads their arrays.
 * A level is built by runLoadStep over several calls, and then updateGameState, renderHud and the
 * dialog methods drive each frame through the shared stateFlags word.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCore {

    /**
     * Owner whose class loads every resource stream; start must set it before any resource is
     * read.
     */
    private static MIDlet midlet;
    /**
     * Offset table of the index resource; its length bounds the row loop in findEntry.
     */
    private static int[] indexTable;
    /**
     * Index rows of three bytes each: a little-endian 16-bit first id, then the kind character of
     * the file that holds that id.
     */
    private static byte[] indexBytes;
    /**
     * First id of the section now held in offsets and data, or -1 when none is cached, which makes
     * the next loadSection read again.
     */
    private static int currentSection;
    /**
     * Offsets of the cached non-image file; entry k starts the bytes of id first + k, and data
     * holds the bytes from offsets[0] onwards.
     */
    private static int[] offsets;
    private static byte[] data;
    /**
     * Offsets and bytes of the image file, kept apart from the other section so switching sections
     * does not reload it; cleared only by clearCache with a mode other than 2.
     */
    private static int[] imageOffsets;
    private static byte[] imageData;
    public static Player musicPlayer = null;
    public static PlayerListener playerListener = null;
    public static boolean musicOff = false;
    /**
     * Whether the current tune loops; toggleMusic uses it to choose between pausing the player and
     * closing it.
     */
    public static boolean loopMusic = false;
    /**
     * Filled by buildCrcTable; crc32 reads it, so init must run before any image is patched by
     * buildPacket.
     */
    private static int[] crcTable;
    public static int windowWidth;
    public static int windowHeight;
    /**
     * Single off-screen image that serves as the wrap-around buffer for every tile layer; built
     * once by initBuffer.
     */
    private static ImageSet activeView = null;
    /**
     * Graphics of the buffer image; drawTile paints every tile through it.
     */
    private static Graphics currentGraphics = null;
    /**
     * Buffer size in pixels, always a whole number of tiles; the scroll code wraps positions
     * modulo these values.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    public static int frameCounter = 0;
    private static int[] menuSlots = null;
    private static int[] colTable = null;
    private static int[] flagTable = null;
    public static Random random = null;
    /**
     * Bit position inside bitBuffer, counted from the most significant bit of byte 0; each user
     * sets it before reading or writing, since the save, level and text code share it.
     */
    public static int bitOffset;
    public static byte[] bitBuffer;
    // The tune playing, -1 for none.
    public static int currentMusic = -1;
    public static ImageSet arrowImages;
    public static ImageSet auxImages;
    public static Sprite activeMenu;
    /**
     * Per-screen menu state of 32 ints; among its slots, [0] and [1] are the next states on accept
     * and cancel, [3] is the flag word, [7] a frame countdown, [14] an item or step count, [15]
     * the scroll line and [18] the selected row.
     */
    public static int[] menuState;
    /**
     * Each entry holds a target menu state in its high byte and a text line index in its low byte.
     */
    public static short[] menuItems;
    public static int selectedSlot;
    public static char[] altText = null;
    public static byte[] configData = null;
    /**
     * Which runLoadStep step runs next; scanRecords may step it back so a step repeats.
     */
    public static int loadStep;
    public static int[] unitInfo;
    public static int[] itemInfo;
    /**
     * Rows of four shorts per sprite piece: image id, frame chunk id and raw animation id, read by
     * buildSpriteTables and placeRecord.
     */
    public static short[] spriteResources;
    public static byte[] directionAnims;
    public static byte[] directionTable;
    public static byte[] unitTypeTable;
    public static byte[] itemData;
    public static byte[] eventData;
    public static short[] remapTable;
    public static short[] eventTable;
    public static byte[] buffer;
    public static byte[] actionTable;
    public static char[] nameChars;
    public static int[] nameLines;
    /**
     * Actor slots: 0 holds the player and 2 to 17 the sixteen enemy actors built by
     * initRecordArrays.
     */
    public static Sprite[] actors;
    /**
     * Sixteen image sets: slots 0 to 7 are fixed for the whole game, slots 8 to 15 hold the pieces
     * loaded for the current level.
     */
    public static ImageSet[] imageBanks;
    public static Object[] spriteFrames;
    public static int[] actorParams;
    public static int[] counts;
    public static ImageSet[] effectImages;
    public static Object[] spriteAnimations;
    /**
     * Piece id held in each per-level bank slot, in load order, or -1 when the slot is empty;
     * allocUnit searches it to find whether a linked piece is loaded.
     */
    public static byte[] loadOrder;
    public static ImageSet[] typeImages;
    /**
     * Maps a piece id to its per-level bank slot, -1 when not loaded this pass.
     */
    public static byte[] spriteSlots;
    public static int loadedBankCount;
    /**
     * Unit id linked to the last unit record, placed right after its parent by scanRecords, or -1
     * when there is none.
     */
    public static int followUpRecord;
    public static int recordCursor;
    public static int entityCount;
    public static int dirtyCount = 0;
    /**
     * Parallel per-entity arrays sized by initRecordArrays: pixel position, packed info flags,
     * packed state and the save flag bit.
     */
    public static short[] entityX;
    public static short[] entityY;
    public static int[] entityInfo;
    public static int[] entityState;
    public static int[] entityFlagBit;
    public static int[] textQueuePos;
    public static int[] textQueueInfo;
    public static int textQueueCursor;
    public static int risingTextCount;
    public static int landingTextCount;
    /**
     * Bit flags shared by the game loop; for example 0x2 asks for the HUD bars to be recomputed,
     * 0x80 marks an open dialog, 0x400 asks for a screen clear and 0x4000 asks for the level music
     * to restart.
     */
    public static int stateFlags;
    public static int damageKind;
    public static int pendingLevel;
    public static int effectDuration;
    public static GrapplePlayer player;
    public static int healthBarWidth;
    public static int energyBarWidth;
    public static int maxExp;
    /**
     * Paint queue; each entry packs an actor slot in bits 24 to 31, a kind (0 player, 1 enemy) in
     * bits 16 to 23 and a signed sort key in the low 16 bits.
     */
    public static int[] drawOrder;
    public static int drawCount;
    public static int actionDelay;
    public static int pendingAction;
    public static int bossMaxHealth;
    public static int bossHealth;
    public static int animTick;
    public static boolean dirty;
    public static byte[] dataBuffer;
    /**
     * The save slot in use, blockSize bytes: fixed fields at offsets 0 to 30, then the bit-field
     * sections placed by initSaveLayout.
     */
    public static byte[] saveState;
    /**
     * Persistent image of the record: an 8-byte header (three marker bytes, option flags, 32-bit
     * checksum) followed by three slots of blockSize bytes.
     */
    public static byte[] rawBytes;
    /**
     * Bytes per save slot, computed by initSaveLayout.
     */
    public static int blockSize;
    public static int slotsByteCount;
    public static int currentSlot;
    public static int actionFlagsOffset;
    public static int objectFlagsOffset;
    public static int itemBitsOffset;
    public static int visitedLevelsOffset;
    public static int levelCount;
    public static int actionFlagCount;
    public static int firstSectionBits;
    public static int objectFlagCount;
    public static int itemSlotCount;
    public static int optionFlags;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int originX;
    public static int originY;
    public static int boxX;
    public static int boxY;
    /**
     * Held-key bits kept by setKeyState: 1 fire, 4 up, 8 down, 16 left, 32 right.
     */
    public static byte heldKeys;
    public static int difficulty = 0;
    /**
     * drawNumber writes the digits here least significant first, so readers walk it from the end.
     */
    public static char[] digitChars;
    public static ImageSet iconFont;
    public static ImageSet fontImage;
    public static char[] activeText;
    /**
     * One entry per text line: start in activeText in the low 16 bits and length in the high bits.
     */
    public static int[] lineTable;
    public static int textLineHeight;
    public static int cellHeight;
    /**
     * Glyphs drawn so far in the current layout pass and the cap on them; a cap of 0 means no cap.
     */
    public static int charsDrawn;
    public static int revealLimit;
    public static boolean revealCapped;
    // A switch that the hero reads (to keep 20 px from the map's left edge) and that nothing in
    // this program sets.
    public static boolean keepOffLeftEdge;
    public static Sprite iconSprite = null;
    private static short[] shortBuffer2 = null;
    private static Object[] objectBuffer = null;
    /**
     * Step of the dialog machine run by updateDialog.
     */
    public static int dialogState;
    /**
     * Bit 0 set when the dialog needs a redraw; updateGameState also runs gameplay code while it
     * is set.
     */
    public static int dirtyFlags;
    public static int dialogTextId;
    public static int dialogFirstLine;
    public static int cursorPos;
    public static int dialogPage;
    public static int dialogPageCount;
    public static int speakerId;
    /**
     * Optional bitmask of line indices that layoutLines shows; 0 shows all lines.
     */
    public static int visibleLineMask;
    public static int command;
    public static int areaWidth;
    public static int areaHeight;
    public static int revealCount;
    // 35 ints of state per layer
    public static int[] layerInfo = null;
    /**
     * One tile layer per level layer, each paired with slot layer * 35 of layerInfo and with
     * layerImages.
     */
    public static Bitmap16[] layers = null;
    public static ImageSet[] layerImages = null;
    /**
     * One byte per map cell: the low two bits are the cell kind (1 also matches the area outside
     * the map), the upper six bits an index.
     */
    public static byte[] cellFlags = null;
    private static byte[] savedFlags = null;
    // 5 shorts per entry: type and index, then the bounding box
    public static int mapEntryCount = 0;
    /**
     * The first short of each entry holds the kind in its top three bits, a flag at bit 12 and an
     * index below; readSegments doubles the stored coordinates.
     */
    public static short[] mapEntries = null;
    /**
     * Results of findObjectsInRect, reset to -1 on each call.
     */
    public static int firstObjectIndex = -1;
    public static int touchedAreaId = -1;
    public static int touchedTrigger = -1;
    public static int startAction = -1;
    public static int levelMusic = -1;
    public static int layerCount = 0;
    /**
     * Bytes of the level resource kept between loadNextLayer calls; loadCursor packs the next
     * layer index in its high 16 bits and the byte position in its low 16.
     */
    private static byte[] levelData = null;
    private static int loadCursor = 0;

    public static void clearCache(int mode) {
        // The non-image cache is always dropped; currentSection -1 forces the next loadSection to
        // read again.
        offsets = null;
        data = null;
        currentSection = -1;
        // Mode 2 keeps the image file cached, so calls during play do not reload it.
        if (mode != 2) {
            imageOffsets = null;
            imageData = null;
        }
    }

    public static void start(MIDlet owner) {
        midlet = owner;
        // The index file is read through the same path as any section, so midlet must be set
        // first.
        readResource("/h");
        // The loaded arrays are handed to the index fields; offsets and data still point at them
        // until the next section read replaces them.
        indexTable = offsets;
        indexBytes = data;
        currentSection = -1;
    }

    public static void clearMaps() {
        indexTable = null;
        indexBytes = null;
        // Mode -1 is not 2, so the image file is dropped as well.
        clearCache(-1);
    }

    // Loads the resource file holding the given id; image files ('i') are kept apart from the others.
    private static void loadSection(int id) {
        // The entry gives the file kind in bits 16 to 23 and the first id of that file in the low
        // 16 bits.
        int entry = findEntry(id);
        char kind;
        // The resource path is a slash followed by the kind character.
        String path = "/" + (kind = (char) (entry >> 16 & 255));
        if (kind == 'i') {
            if (imageOffsets == null) {
                // readResource overwrites offsets and data, so the current section is saved and
                // put back around the image read.
                int[] savedOffsets = offsets;
                byte[] savedData = data;
                readResource(path);
                imageOffsets = offsets;
                imageData = data;
                offsets = savedOffsets;
                data = savedData;
            }
        } else {
            // Non-image files are cached by their first id; a new file first drops the old arrays
            // so both are not held at once.
            int section = entry & 0xFFFF;
            if (currentSection != section) {
                offsets = null;
                data = null;
                currentSection = section;
                readResource(path);
            }
        }
    }

    // Reads a little-endian offset table followed by the packed data block.
    private static boolean readResource(String path) {
        DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(path));
        offsets = null;
        data = null;

        try {
            // The count is little-endian; one more entry than the count is read so the last offset
            // marks the end of the data.
            int count = (in.readByte() & 255) + ((in.readByte() & 255) << 8) + ((in.readByte() & 255) << 16) + ((in.readByte() & 255) << 24);
            ++count;
            offsets = new int[count];

            int n;
            for (n = 0; n < offsets.length; ++n) {
                offsets[n] = (in.readByte() & 255) + ((in.readByte() & 255) << 8) + ((in.readByte() & 255) << 16) + ((in.readByte() & 255) << 24);
            }

            // The data block spans from the first offset to the last; offsets 10, 20 and 35 give
            // 25 bytes.
            data = new byte[offsets[n - 1] - offsets[0]];
            int filled = 0;

            int read;
            // A stream may return fewer bytes than asked, so reading repeats until the block is
            // full or the stream ends.
            do {
                read = in.read(data, filled, data.length - filled);
                filled += read;
            } while (read != -1 && filled < data.length);
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }

        // The return value is true whatever happened inside the try.
        System.gc();
        return true;
    }

    // Returns the resource kind in bits 16..23 and the first id of its section in the low 16 bits.
    private static int findEntry(int id) {
        byte kind = 0;
        int first = 0;
        // Rows are scanned in order; the result is the last row whose start is at or below id.
        int count = indexTable.length;

        for (int n = 0; n < count; ++n) {
            int start = (indexBytes[n * 3] & 255)
                    + ((indexBytes[n * 3 + 1] & 255) << 8);
            // With starts 0, 40 and 90 and id 50, rows 0 and 1 pass here and row 2 stops the loop.
            if (id > start) {
                first = start;
            } else {
                if (id < start) {
                    // id lies below this row's start, so the previous row holds it; in the example
                    // that is row 1, first id 40.
                    --n;
                } else {
                    first = start;
                }

                kind = indexBytes[n * 3 + 2];
                break;
            }
        }

        // When id is above every start, the loop ends with kind 0 and the last start seen.
        return (kind & 255) << 16 | first & 0xFFFF;
    }

    public static ImageSet loadImages(int firstId, int lastIndex) {
        loadSection(firstId);
        // lastIndex is inclusive, so 0 loads one image; the ids must belong to the image file
        // since only imageOffsets is read.
        int count = lastIndex + 1;
        ImageSet imageSet = new ImageSet(count);

        for (int n = 0; n < count; ++n) {
            byte[] bytes = extract(firstId + n, imageOffsets, imageData);
            setImage(imageSet, n, Image.createImage(bytes, 0, bytes.length));
        }

        // loadImageSet later rereads the raw bytes from baseId + i to build recoloured copies.
        imageSet.baseId = firstId;
        return imageSet;
    }

    public static ByteReader openReader(int id) {
        loadSection(id);
        // The reader gets a copy of the resource bytes plus the id, which readLength uses.
        return new ByteReader(extract(id, offsets, data), id);
    }

    public static int readLength(ByteReader reader) {
        // This is the full length of the resource, not what remains after pos.
        return getLength(reader.entry);
    }

    public static int readInt(ByteReader reader) {
        // Four bytes little-endian; pos advances by four.
        return (reader.data[reader.pos++] & 255)
                + ((reader.data[reader.pos++] & 255) << 8)
                + ((reader.data[reader.pos++] & 255) << 16)
                + ((reader.data[reader.pos++] & 255) << 24);
    }

    public static byte[] readBytes(ByteReader reader, int length) {
        byte[] result = new byte[length];
        // Copies from pos and advances pos by length; the reader must hold that many bytes.
        System.arraycopy(reader.data, reader.pos, result, 0, result.length);
        reader.pos += length;
        return result;
    }

    public static byte[] loadBytes(int id) {
        loadSection(id);
        // Bytes of an image-file resource, as used to patch palettes.
        return extract(id, imageOffsets, imageData);
    }

    private static int getLength(int id) {
        int entry = findEntry(id);
        // slot is the position of id inside its file's offset table.
        int slot = id - (entry & 0xFFFF);
        int[] table = (char) (entry >> 16 & 255) == 'i' ? imageOffsets : offsets;
        // A zero next offset is passed over and the one after it used; offsets 100, 0 and 140 give
        // a length of 40.
        return (table[slot + 1] == 0 ? table[slot + 2] : table[slot + 1]) - table[slot];
    }

    private static byte[] extract(int id, int[] table, byte[] source) {
        byte[] result = new byte[getLength(id)];
        // Offsets are absolute in the file while source starts at the first offset, hence the
        // subtraction of table[0].
        System.arraycopy(source, table[id - (findEntry(id) & 0xFFFF)] - table[0], result, 0, result.length);
        return result;
    }

    // Standard CRC-32 lookup table (reflected polynomial 0xEDB88320).
    public static void buildCrcTable() {
        crcTable = new int[256];

        // Each entry is the remainder of the byte value after eight shift-and-XOR steps.
        for (int n = 0; n < 256; ++n) {
            int value = n;

            for (int bit = 8; bit > 0; --bit) {
                if ((value & 1) == 1) {
                    value = value >>> 1 ^ 0xEDB88320;
                } else {
                    value >>>= 1;
                }
            }

            crcTable[n] = value;
        }
    }

    public static int crc32(byte[] bytes, int offset, int length) {
        // The register starts at all ones and is inverted on return, as the PNG chunk CRC
        // requires; a length of 0 returns 0.
        int crc = -1;

        while (true) {
            if (length-- == 0) {
                return ~crc;
            }

            // One table lookup per byte, index taken from the low byte of crc XOR the data byte.
            crc = crc >>> 8 ^ crcTable[(crc ^ bytes[offset++]) & 255];
        }
    }

    public static void init(MIDlet owner, int width, int screenH, int tileW, int tileH) {
        // start must come first so the index exists before any resource call.
        start(owner);
        random = new Random();
        buildCrcTable();
        // The window size is set before initBuffer because the buffer size is derived from it.
        windowWidth = width;
        windowHeight = screenH;
        initBuffer(tileW, tileH);
    }

    public static void release() {
        random = null;
        bitBuffer = null;
        crcTable = null;
        // The image buffer and both resource caches are dropped, so init is needed again before
        // use.
        releaseBuffer();
        clearMaps();
    }

    public static synchronized void toggleMusic() {
        try {
            // Turning off pauses a looping tune so it can resume, but closes a one-shot tune.
            if (!musicOff) {
                musicOff = true;
                if (!loopMusic) {
                    closePlayer();
                } else if (musicPlayer != null) {
                    musicPlayer.stop();
                }
            } else {
                // Turning on resumes only a looping player; a one-shot tune is not restarted.
                musicOff = false;
                if (loopMusic) {
                    musicPlayer.prefetch();
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                }
            }
        } catch (Exception e) {
        }
    }

    public static synchronized void playMusic(MIDlet owner, String midi) {
        try {
            // A new player is built only when none exists or the old one is closed or prefetched,
            // so a tune that is running is left alone.
            if (!musicOff && (musicPlayer == null || musicPlayer.getState() == Player.CLOSED || musicPlayer.getState() == Player.PREFETCHED)) {
                closePlayer();

                musicPlayer = Manager.createPlayer(owner.getClass().getResourceAsStream(midi), "audio/midi");
                if (playerListener != null) {
                    // The listener is attached before start so it sees the start event.
                    musicPlayer.addPlayerListener(playerListener);
                }

                musicPlayer.prefetch();
                // -1 loops without end; otherwise the tune plays once.
                musicPlayer.setLoopCount(loopMusic ? -1 : 1);
                musicPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    public static synchronized void closePlayer() {
        // Each step has its own try, so a failure in one still runs the rest, and musicPlayer
        // always ends up null.
        if (musicPlayer != null) {
            try {
                // The order stop, deallocate, close releases the device before the listener is
                // detached.
                musicPlayer.stop();
            } catch (Exception e) {
            }
            try {
                musicPlayer.deallocate();
            } catch (Exception e) {
            }
            try {
                musicPlayer.close();
            } catch (Exception e) {
            }
            try {
                if (playerListener != null) {
                    musicPlayer.removePlayerListener(playerListener);
                }
            } catch (Exception e) {
            }
            musicPlayer = null;
        }
    }

    public static void playMusic(int index, boolean loop) {
        // With loop true, the tune already playing is not restarted. With loop false, the tune
        // is always reloaded and plays once.
        if (index != -1 && (!loop || currentMusic != index)) {
            // loopMusic is set before the player is built because playMusic reads it for the loop
            // count.
            loopMusic = loop;
            closePlayer();
            playMusic(midlet, "/m" + index);
            // The index is recorded even when music is off and no player started, so a later
            // looping request for the same index does nothing.
            currentMusic = index;
        }
    }

    public static void stopMusic() {
        closePlayer();
        loopMusic = false;
        // -1 lets the next playMusic with any index play.
        currentMusic = -1;
    }

    // Brings the tune back: the scene's at once, the level's at the next in-game update.
    public static void requestMenuRedraw(boolean loop) {
        // States below 11 are menu screens whose tune is in menuState[25]; otherwise the flag
        // makes updateGameState restart the level tune.
        if (GameCanvas.state < 11) {
            playMusic(menuState[25], loop);
        } else {
            stateFlags |= 0x4000;
        }
    }

    public static void loadRecord(byte[] target) {
        RecordStore store = null;
        try {
            // The store is created on first use.
            store = RecordStore.openRecordStore("savGF", true);
            if (store.getNumRecords() == 0) {
                // An empty store gets target as record 1, so the first load returns the caller's
                // own bytes.
                store.addRecord(target, 0, target.length);
            }

            // Record 1 holds the whole save; target.length bytes are copied, so the record must be
            // at least that long.
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            System.arraycopy(record, 0, target, 0, target.length);
            System.gc();
        } catch (Exception e) {
            // On any failure target is not updated by this call and the store is closed if it was
            // opened.
            closeStore(store);
        }
    }

    public static void saveRecord(byte[] source) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("savGF", true);
            if (store.getNumRecords() == 0) {
                // The first save adds record 1; later saves overwrite it.
                store.addRecord(source, 0, source.length);
            } else {
                store.setRecord(1, source, 0, source.length);
            }

            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            closeStore(store);
        }
    }

    // A store left open by a failed read or write is closed; one that was never opened or is
    // closed already is left as it is.
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Off-screen ring buffer sized to the screen plus a margin of tiles.
    public static void initBuffer(int tileW, int tileH) {
        // The buffer is built only once; later calls with another tile size keep the first buffer
        // until releaseBuffer. windowWidth and windowHeight must already be set.
        if (activeView == null) {
            // Screen tiles plus two spare tiles, plus one when the screen is not a whole number of
            // tiles; width 128 with 16-pixel tiles gives 10 tiles (160), width 130 gives 11 (176).
            bufferWidth = (windowWidth / tileW + 2 + (windowWidth % tileW > 0 ? 1 : 0)) * tileW;
            bufferHeight = (windowHeight / tileH + 2 + (windowHeight % tileH > 0 ? 1 : 0)) * tileH;
            activeView = createBuffer(bufferWidth, bufferHeight);
            // All layers share this one Graphics, so drawTile always paints into the buffer.
            currentGraphics = activeView.images[0].getGraphics();
        }

    }

    public static void releaseBuffer() {
        // Layers still referring to the buffer image must not be drawn until initBuffer runs
        // again.
        releaseImages(activeView);
        activeView = null;
    }

    public static void clearLayer(Bitmap16 layer) {
        // The layer object stays, but its tiles, cells and parameters are gone, so it cannot be
        // drawn or updated.
        layer.tileSheet = null;
        layer.cells = null;
        layer.params = null;
    }

    public static void setTile(Bitmap16 layer, int column, int row, int tile, int transform, boolean storeOnly) {
        // A cell packs the transform in its high byte and the tile number in its low byte, both
        // cut to 8 bits.
        layer.cells[row * layer.params[0] + column] = (short) ((transform & 255) << 8 | tile & 255);
        // storeOnly writes the cell alone, as level loading does; otherwise the tile is painted
        // into the buffer at once.
        if (!storeOnly) {
            int tileW = layer.params[2];
            int tileH = layer.params[3];
            column *= tileW;
            row *= tileH;
            // The view origin snapped to the tile grid matches the buffer spot held in bufX and
            // bufY.
            int viewX = layer.params[4] / tileW * tileW;
            int viewY = layer.params[5] / tileH * tileH;
            // Adding the buffer size before the modulo keeps a tile left of or above the origin at
            // a positive position.
            column = layer.bufX + (column - viewX) + bufferWidth;
            row = layer.bufY + (row - viewY) + bufferHeight;
            column %= bufferWidth;
            row %= bufferHeight;
            drawTile(layer, column, row, tile & 255, transform & 255);
        }

    }

    public static void setViewport(Bitmap16 layer, int x, int y, int viewW, int viewH) {
        // The view never exceeds the window, since the buffer holds only the window plus spare
        // tiles.
        if (viewW > windowWidth) {
            viewW = windowWidth;
        }

        if (viewH > windowHeight) {
            viewH = windowHeight;
        }

        // A last position of Integer.MAX_VALUE is left in place, so update sees a huge move and
        // redraws the whole view.
        if (layer.params[10] != Integer.MAX_VALUE) {
            layer.params[10] = layer.params[4];
            layer.params[11] = layer.params[5];
        }

        layer.params[4] = x;
        layer.params[5] = y;
        layer.params[6] = viewW;
        layer.params[7] = viewH;
        // update compares the new position with the last drawn one in params[10] and params[11].
        update(layer);
    }

    // Draws the ring buffer in up to four pieces to undo its wrap-around.
    public static void drawLayer(Bitmap16 layer, Graphics g, int x, int y) {
        // Nothing is drawn when the view lies wholly outside the area bounded by params[8] and
        // params[9].
        if (layer.params[4] + layer.params[6] > 0 && layer.params[4] < layer.params[8] && layer.params[5] + layer.params[7] > 0 && layer.params[5] < layer.params[9]) {
            // A negative view position shifts the picture right or down so the map edge lands
            // where it would on screen.
            if (layer.params[4] < 0) {
                x -= layer.params[4];
            }

            if (layer.params[5] < 0) {
                y -= layer.params[5];
            }

            if (layer.pieceW > 0 && layer.pieceH > 0) {
                // The pieces are, in order: the main block, the part wrapped from the buffer top,
                // the corner wrapped on both axes, and the part wrapped from the buffer left.
                g.drawRegion(activeView.images[0], layer.bufX, layer.bufY, layer.pieceW, layer.pieceH, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }

            if (layer.pieceW > 0 && layer.wrapH > 0) {
                g.drawRegion(activeView.images[0], layer.bufX, 0, layer.pieceW, layer.wrapH, 0, x, y + layer.pieceH, Graphics.TOP | Graphics.LEFT);
            }

            if (layer.wrapW > 0 && layer.wrapH > 0) {
                g.drawRegion(activeView.images[0], 0, 0, layer.wrapW, layer.wrapH, 0, x + layer.pieceW, y + layer.pieceH, Graphics.TOP | Graphics.LEFT);
            }

            if (layer.wrapW > 0 && layer.pieceH > 0) {
                g.drawRegion(activeView.images[0], 0, layer.bufY, layer.wrapW, layer.pieceH, 0, x + layer.pieceW, y, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    public static void setOffset(Bitmap16 layer, int offX, int offY) {
        // refreshRegion rounds these up to whole tiles to pick where the buffer picture starts.
        layer.offX = offX;
        layer.offY = offY;
    }

    private static void update(Bitmap16 layer) {
        // params[2] and [3] are the tile size, [4] to [7] the view, [8] and [9] the right and
        // bottom limits, [10] and [11] the last drawn position.
        int tileW = layer.params[2];
        int tileH = layer.params[3];
        int x = layer.params[4];
        int y = layer.params[5];
        int viewW = layer.params[6];
        int viewH = layer.params[7];
        if (x < layer.params[8] && y < layer.params[9] && x + viewW > 0 && y + viewH > 0) {
            int dx = x - layer.params[10];
            int dy = y - layer.params[11];
            // A layer that has not moved needs no drawing.
            if (dx != 0 || dy != 0) {
                // bit 1: left edge, 2: right edge, 4: bottom edge, 8: top edge clipped
                int clipFlags = 0;
                // The view is clipped to the map; x -5 with width 100 becomes x 0 with width 95.
                if (x < 0) {
                    viewW += x;
                    x = 0;
                    clipFlags |= 1;
                }

                if (y < 0) {
                    viewH += y;
                    y = 0;
                    clipFlags |= 8;
                }

                if (x + viewW >= layer.params[8]) {
                    viewW = layer.params[8] - x;
                    clipFlags |= 2;
                }

                if (y + viewH >= layer.params[9]) {
                    viewH = layer.params[9] - y;
                    clipFlags |= 4;
                }

                // Moves of at most one tile on each axis are scrolled; with 16-pixel tiles a move
                // of 3 scrolls, a move of 20 redraws everything.
                if (Math.abs(dx) <= tileW && Math.abs(dy) <= tileH) {
                    scroll(layer, dx, dy, x, y, viewW, viewH, clipFlags);
                } else {
                    refreshRegion(layer, x, y, viewW, viewH);
                }

                // The clipped position is stored, so the next move is measured from it.
                layer.params[10] = x;
                layer.params[11] = y;
            }
        }
    }

    private static void refreshRegion(Bitmap16 layer, int x, int y, int viewW, int viewH) {
        int tileW = layer.params[2];
        int tileH = layer.params[3];
        // First and last columns and rows under the view; x 37, width 100, tile 16 gives columns 2
        // to 8.
        int firstColumn = x / tileW;
        int lastColumn = (x + viewW - 1) / tileW;
        int firstRow = y / tileH;
        int lastRow = (y + viewH - 1) / tileH;
        int cell = firstRow * layer.params[0];
        // The buffer start is offX rounded up to a tile; offX 10 with 16-pixel tiles gives 16.
        layer.bufX = (layer.offX + tileW - 1) / tileW * tileW;
        layer.bufY = (layer.offY + tileH - 1) / tileH * tileH;
        int drawY = layer.bufY;

        for (int row = firstRow; row <= lastRow; ++row) {
            int drawX = layer.bufX;

            for (int column = firstColumn; column <= lastColumn; ++column) {
                // Cells are row-major with params[0] cells per row.
                short tile = layer.cells[cell + column];
                drawTile(layer, drawX, drawY, tile & 255, (tile & 0xFF00) >> 8);
                drawX += tileW;
            }

            cell += layer.params[0];
            drawY += tileH;
        }

        // The sub-tile part of x is added so drawing starts at the exact pixel; x 37 moves bufX
        // from 16 to 21.
        layer.bufX += x % tileW;
        layer.bufY += y % tileH;
        // A full redraw leaves the picture in one piece, so both wrap parts are zero.
        layer.pieceW = viewW;
        layer.pieceH = viewH;
        layer.wrapH = 0;
        layer.wrapW = 0;
        // Covered area rounded out to whole tiles; x 37 and width 100 give 32 to 144, which scroll
        // uses to see when a new column is needed.
        layer.boundX0 = x / tileW * tileW;
        layer.boundY0 = y / tileH * tileH;
        layer.boundX1 = (x + viewW + ((x + viewW) % tileW > 0 ? tileW : 0)) / tileW * tileW;
        layer.boundY1 = (y + viewH + ((y + viewH) % tileH > 0 ? tileH : 0)) / tileH * tileH;
    }

    // Shifts the ring buffer by less than one tile and draws only the newly exposed column and row.
    private static void scroll(Bitmap16 layer, int dx, int dy, int x, int y, int viewW, int viewH, int clipFlags) {
        int destY = 0;
        int destX = 0;
        int row = 0;
        int column = 0;
        boolean redrawn = false;
        boolean needColumn = false;
        boolean needRow = false;
        int tileW = layer.params[2];
        int tileH = layer.params[3];
        // The picture origin moves by the scroll amount, wrapping inside the buffer.
        layer.bufX = (layer.bufX + dx + bufferWidth) % bufferWidth;
        layer.bufY = (layer.bufY + dy + bufferHeight) % bufferHeight;
        if (dx > 0) {
            // Moving right needs a new column once the view's right edge reaches the covered
            // bound, unless the view is clipped at the map's right edge.
            needColumn = x >= layer.boundX1 - viewW && (clipFlags & 2) == 0;
            column = (x + viewW) / tileW;
            // The new column goes right after the current picture, wrapped in the buffer.
            destX = (layer.bufX + viewW + bufferWidth) % bufferWidth;
        } else if (dx < 0) {
            // Moving left needs a column once the view starts left of the covered area.
            needColumn = x < layer.boundX0 && (clipFlags & 1) == 0;
            column = x / tileW;
            destX = layer.bufX;
        }

        if (dx != 0) {
            // The part up to the buffer's right edge is drawn first, the rest comes from the
            // buffer's left side; buffer 160, bufX 130 and view 128 give 30 and 98.
            layer.pieceW = bufferWidth - layer.bufX;
            if (layer.pieceW >= viewW) {
                layer.pieceW = viewW;
                layer.wrapW = 0;
            } else {
                layer.wrapW = viewW - layer.pieceW;
            }

            if (needColumn) {
                row = y / tileH;
                int lastRow = (y + viewH - 1) / tileH;
                destY = layer.bufY;
                int cell = row * layer.params[0];

                // The new column is drawn top to bottom, its y wrapping through the buffer.
                for (int r = row; r <= lastRow; ++r) {
                    short tile = layer.cells[cell + column];
                    drawTile(layer, destX, destY, tile & 255, (tile & 0xFF00) >> 8);
                    cell += layer.params[0];
                    destY = (destY + tileH + bufferHeight) % bufferHeight;
                }

                redrawn = true;
            }
        }

        if (dy > 0) {
            needRow = y >= layer.boundY1 - viewH && (clipFlags & 4) == 0;
            row = (y + viewH) / tileH;
            destY = (layer.bufY + viewH + bufferHeight) % bufferHeight;
        } else if (dy < 0) {
            needRow = y < layer.boundY0 && (clipFlags & 8) == 0;
            row = y / tileH;
            destY = layer.bufY;
        }

        if (dy != 0) {
            // Same split as for width, but between the buffer's bottom edge and its top.
            layer.pieceH = bufferHeight - layer.bufY;
            if (layer.pieceH >= viewH) {
                layer.pieceH = viewH;
                layer.wrapH = 0;
            } else {
                layer.wrapH = viewH - layer.pieceH;
            }

            if (needRow) {
                int firstColumn = x / tileW;
                int lastColumn = (x + viewW - 1) / tileW;
                int drawX = layer.bufX;
                int cell = row * layer.params[0];

                for (int c = firstColumn; c <= lastColumn; ++c) {
                    short tile = layer.cells[cell + c];
                    drawTile(layer, drawX, destY, tile & 255, (tile & 0xFF00) >> 8);
                    drawX = (drawX + tileW + bufferWidth) % bufferWidth;
                }

                redrawn = true;
            }
        }

        // Bounds change only when a column or row was drawn, so a move inside the covered tiles
        // keeps them.
        if (redrawn) {
            layer.boundX0 = x / tileW * tileW;
            layer.boundY0 = y / tileH * tileH;
            layer.boundX1 = (x + viewW + ((x + viewW) % tileW > 0 ? tileW : 0)) / tileW * tileW;
            layer.boundY1 = (y + viewH + ((y + viewH) % tileH > 0 ? tileH : 0)) / tileH * tileH;
        }
    }

    // Tile numbers are 1-based indexes into the layer's tile sheet.
    private static void drawTile(Bitmap16 layer, int x, int y, int tile, int transform) {
        int tileW = layer.params[2];
        int tileH = layer.params[3];
        // A tile of 6 becomes index 5; with four tiles per sheet row it is read from column 1, row
        // 1.
        --tile;
        // Positions are snapped to the tile grid, so callers may pass a pixel inside the cell.
        x = x / tileW * tileW;
        y = y / tileH * tileH;
        int perRow = layer.tileSheet.images[0].getWidth() / tileW;
        int srcY = tile / perRow * tileH;
        int srcX = tile % perRow * tileW;
        // Only the two low transform bits are passed, which in MIDP select none, a vertical flip,
        // a mirror or a half turn.
        currentGraphics.drawRegion(layer.tileSheet.images[0], srcX, srcY, tileW, tileH, transform & 3, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setImage(ImageSet imageSet, int slot, Image image) {
        imageSet.images[slot] = image;
    }

    public static void releaseImages(ImageSet imageSet) {
        // Slots and array are cleared but the ImageSet object remains; sets shared by several
        // fields, as effectImages shares imageBanks, lose their images for all holders.
        if (imageSet != null && imageSet.images != null) {
            for (int n = 0; n < imageSet.images.length; ++n) {
                imageSet.images[n] = null;
            }

            imageSet.images = null;
        }

    }

    public static ImageSet createBuffer(int width, int bufHeight) {
        ImageSet imageSet = new ImageSet(1);
        // A blank mutable image whose Graphics can be drawn into.
        setImage(imageSet, 0, Image.createImage(width, bufHeight));
        return imageSet;
    }

    /**
     * Builds one image per entry of baseSet, reading each stored header from resource baseId + i
     * and patching in `data`. Any failure returns baseSet itself and drops the partly filled set.
     */
    public static ImageSet loadImageSet( ImageSet baseSet, byte[] data, int data_len )
    {
        ImageSet result;

        try {
            // A new set is filled, so baseSet stays usable if any step fails.
            result = new ImageSet( baseSet.images.length );
            
            for( int i = 0; i < baseSet.images.length; i++ )
            {
                // Each image's stored bytes are reread from the id it was loaded from.
                byte[] buf = loadBytes( baseSet.baseId + i );
                byte[] pngData = buildPacket( buf, data, data_len );

                setImage( result, i, Image.createImage( pngData, 0, pngData.length ) );
            }
        } catch( Exception e ) {
        	return baseSet;
        }

        return result;
    }

    /**
     * Rebuilds a PNG image from source with new bytes in the chunk that follows IHDR, typically a
     * palette; with data_len not -1 it also inserts a transparency chunk. The chunk CRCs are
     * recomputed with crc32, so buildCrcTable must have run.
     */
    public static byte[] buildPacket( byte[] source, byte[] data, int data_len )
    {
        // Chunk after IHDR: length at 33, type at 37, data at 41
        int offset = 33;

        // The chunk length is stored big-endian, as in PNG.
        int chunkLen = ( ( source[ offset ] & 0xff ) << 24 ) + ( ( source[ offset + 1 ] & 0xff ) << 16 ) + ( ( source[ offset + 2 ] & 0xff ) << 8 )
                + ( source[ offset + 3 ] & 0xff );
        byte[] pngData, buf;

        if( data_len == -1 )
        {
            pngData = new byte[ source.length ];
            System.arraycopy( source, 0, pngData, 0, source.length );
            // chunkLen bytes from the start of data replace the chunk's data at offset 41.
            System.arraycopy( data, 0, pngData, 41, chunkLen );
        } else {
            // tRNS chunk: length, type, alpha entries, CRC; inserted at offset 93
            buf = new byte[ 13 + data_len ];

            // Bytes 0 to 2 stay zero, so the length field is only the low byte and must be under
            // 128.
            for( int i = 0; i < buf.length; i++ ) buf[ i ] = 0;

            // The tRNS data holds data_len + 1 entries: data_len entries of 255, opaque, then one
            // entry of 0, transparent.
            buf[ 3 ] = (byte)( data_len + 1 );
            buf[ 4 ] = 't';
            buf[ 5 ] = 'R';
            buf[ 6 ] = 'N';
            buf[ 7 ] = 'S';

            int i;
            for( i = 8; i < 8 + data_len; i++ ) buf[ i ] = -1;
            buf[ i++ ] = 0;

            pngData = new byte[ source.length + buf.length ];
            // 93 is 41 + 48 + 4, the end of a 48-byte chunk such as the 16-entry palette
            // loadPalette builds.
            System.arraycopy( source, 0, pngData, 0, 93 );
            System.arraycopy( buf, 0, pngData, 93, buf.length );
            System.arraycopy( source, 93, pngData, 93 + buf.length, source.length - 93 );

            System.arraycopy( data, 0, pngData, 41, chunkLen );

            // The CRC covers the type and data, buf[3] + 4 bytes from offset 4, and is stored
            // big-endian in the last four bytes.
            int crcVal = crc32( buf, 4, buf[ 3 ] + 4 );
            pngData[ 93 + buf.length - 4 ] = (byte)( ( crcVal & 0xff000000 ) >> 24 );
            pngData[ 93 + buf.length - 3 ] = (byte)( ( crcVal & 0x00ff0000 ) >> 16 );
            pngData[ 93 + buf.length - 2 ] = (byte)( ( crcVal & 0x0000ff00 ) >> 8 );
            pngData[ 93 + buf.length - 1 ] = (byte)( crcVal & 0x000000ff );

        }

        // The chunk before offset 93 does not move when tRNS is inserted, so its CRC is found the
        // same way in both cases.
        int crcVal = crc32( pngData, 37, chunkLen + 4 );
        pngData[ 41 + chunkLen ] = (byte)( ( crcVal & 0xff000000 ) >> 24 );
        pngData[ 41 + chunkLen + 1 ] = (byte)( ( crcVal & 0x00ff0000 ) >> 16 );
        pngData[ 41 + chunkLen + 2 ] = (byte)( ( crcVal & 0x0000ff00 ) >> 8 );
        pngData[ 41 + chunkLen + 3 ] = (byte)( crcVal & 0x000000ff );

        return pngData;
    }

    public static void writePixel24( byte[] data, int offset, int pix )
    {
        // offset counts pixels, three bytes each; offset 2 fills bytes 6, 7 and 8 with red, green
        // and blue.
        data[ 3 * offset ] = (byte) ( ( pix & 0x00ff0000 ) >> 16 );
        data[ 3 * offset + 1 ] = (byte) ( ( pix & 0x0000ff00 ) >> 8 );
        data[ 3 * offset + 2 ] = (byte) ( pix & 0x000000ff );
    }

    public static void setBitBuffer( byte[] data )
    {
        bitBuffer = data;
        // Every new buffer starts reading at bit 0.
        bitOffset = 0;
    }

    public static int readBits( int bits )
    {
        int data = 0, i;

        for( i = 1; i <= bits; i++ )
        {
            // The first bit read is the most significant of the result; byte 0xA0 read as 3 bits
            // gives 0b101, which is 5.
            data += ( ( bitBuffer[ bitOffset >> 3 ] >> ( 7 - ( bitOffset - ( ( bitOffset >> 3 ) << 3 ) ) ) ) & 0x01 ) << ( bits - i );
            bitOffset++;
        }
        
        return data;
    }

    public static void writeBits( int data, int bits )
    {
        int i;
        
        byte mask;

        for( i = 1; i <= bits; i++ )
        {    
            // The mask picks bit bitOffset % 8 counted from the top of the byte.
            mask = (byte)( 1 << ( 7 - ( bitOffset - ( ( bitOffset >> 3 ) << 3 ) ) ) );

            // The low bits of data are written from the top down; other bits of the byte are kept.
            if( ( ( data & ( 1 << ( bits - i ) ) ) != 0 ) ) {
                bitBuffer[ bitOffset >> 3 ] |= mask;
            } else {
                bitBuffer[ bitOffset >> 3 ] &= (byte)( 0xff ^ mask );
            }

            bitOffset++;
        }
    }

    public static void loadConfigData()
    {
        // Resource 352 holds nine bytes per menu state, indexed by GameCanvas.state.
        configData = loadByteTable( 352 );
    }

    public static void releaseConfigData()
    {
        configData = null;
    }

    public static void initMenu()
    {
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        originX = 0;
        originY = 0;
        menuState = new int[ 8 * 4 ];

        // Row of the current state; state 3 reads bytes 27 to 35.
        int offset = GameCanvas.state * 9;

        // Bytes 0 and 1 give the states for accept and cancel, 2 the title line, 3 the extra image
        // id, 4 the tune, 6 and 7 text values and 8 the text resource.
        menuState[ 0 ] = configData[ offset + 0 ];
        menuState[ 1 ] = configData[ offset + 1 ];
        menuState[ 5 ] = configData[ offset + 2 ];
        menuState[ 6 ] = configData[ offset + 3 ] & 0xff;
        menuState[ 13 ] = configData[ offset + 6 ];
        menuState[ 14 ] = configData[ offset + 7 ];
        menuState[ 9 ] = configData[ offset + 8 ] & 0xff;
        menuState[ 25 ] = configData[ offset + 4 ];
        // Looping play; the same tune already playing is not restarted.
        playMusic( menuState[ 25 ], true );

        // Byte 5 chooses the background: zero gives a fixed colour, anything else black.
        if( configData[ offset + 5 ] == 0 ) menuState[ 8 ] = 0x692326; else menuState[ 8 ] = 0;

        // Per-state flags go into [3] and key rules into [4]: bit 0 lets fire accept, bit 1 lets
        // the left soft key or star cancel, bit 2 lets them accept.
        switch( GameCanvas.state )
        {
            case 0:
                 menuState[ 3 ] = 24;
                 menuState[ 7 ] = 24;
                 menuState[ 4 ] = 5;
                 break;

            case 1:
                 // This screen uses a centred view of at most 128 by 128.
                 viewWidth = Math.min( 128, screenWidth );
                 viewHeight = Math.min( 128, screenHeight );
                 originX = ( screenWidth - viewWidth ) >> 1;
                 originY = ( screenHeight - viewHeight ) >> 1;
                 menuState[ 3 ] = 272631688;
                 menuState[ 4 ] = 1;

             String version = "1.0.6c";

             int i;
             // The text ends with a NUL so countLines sees exactly one line.
             altText = new char[ version.length() + 1 ];
             for( i = 0; i < version.length(); i++ ) {
                 altText[ i ] = version.charAt( i );
             }

             altText[ i ] = '\0';

             break;

            case 2:
                menuState[ 3 ] = 13312;
                menuState[ 4 ] = 2;
                // [20] is the first ticker line, [21] how many lines it cycles and [22] enables
                // the ticker.
                menuState[ 21 ] = 2;
                menuState[ 22 ] = 3;
                menuState[ 20 ] = 11;
                break;

            case 3:
                menuState[ 3 ] = 135168;
                menuState[ 4 ] = 2;
                menuState[ 21 ] = 1;
                menuState[ 22 ] = 3;
                menuState[ 20 ] = 1;

                break;

            case 4:
                menuState[ 3 ] = 4265216;
                menuState[ 3 ] |= 0x300;
                menuState[ 18 ] = 0;
                menuState[ 14 ] = 3;
                // Slots are read only when the stored checksum matches.
                menuState[ 11 ] = verifyChecksum() ? 1 : 0;
                menuState[ 21 ] = 3;
                menuState[ 22 ] = 3;
                menuState[ 20 ] = GameCanvas.state == 4 ? 12 : 9;
                break;

            case 5:
                menuState[ 3 ] = 20480;
                break;

            case 6:
                menuState[ 3 ] = 8393728;
                menuState[ 4 ] = 2;
                menuState[ 7 ] = 36;
                menuState[ 21 ] = 1;
                menuState[ 22 ] = 3;
                menuState[ 20 ] = 1;
                break;

            case 7:
                menuState[ 3 ] = 21504;
                break;

            case 8:
                menuState[ 3 ] = 2228224;
                break;

            case 9:
                menuState[ 3 ] = 536891392;
                break;

            case 10:
                menuState[ 3 ] = 4265984;
                menuState[ 4 ] = 2;
                menuState[ 21 ] = 1;
                menuState[ 22 ] = 3;
                menuState[ 20 ] = 5;
                break;

            default:
                break;
        }

        // layoutMenu loads what the flags ask for and sets the active bits.
        layoutMenu();

        // The same 0x4000 bit that updateGameState uses to replay the level tune.
        stateFlags |= 0x4000;
    }

    public static void clearMenu()
    {
        altText = null;

        // The arrow sheet and extra image are released; other holders of these sets lose them too.
        releaseImages( arrowImages );   
        arrowImages = null;

        releaseImages( auxImages );
        auxImages = null;

        if( activeMenu != null ) {
            releaseImages( activeMenu.bank );
            activeMenu.dispose();
            activeMenu = null;
        }

        // reset drops any layer the screen loaded through initStateView.
        reset();

        // With menuState null, update, paint and key handling all return at once.
        menuState = null;
        menuItems = null;

        clearTextBuffers();
    }

    public static void layoutMenu()
    {
        // Text rows that fit below 36 pixels of bars, minus one; viewHeight 128 with textLineHeight 12
        // gives 6. This runs before the null check, so textLineHeight must be nonzero even then.
        int pageRows = ( viewHeight - 36 ) / textLineHeight - 1;

        if( menuState == null ) return;

        // Setup images
        if( ( menuState[ 3 ] & 0x1000 ) != 0 ) arrowImages = loadImages( 50, 0 );
        if( ( menuState[ 3 ] & 0x8 ) != 0 ) {
            auxImages = loadImages( menuState[ 6 ], 0 );

            // Flag 0x80 makes the image slide in from just above the view.
            if( ( menuState[ 3 ] & 0x80 ) != 0 ) menuState[ 10 ] = -auxImages.images[ 0 ].getHeight();
            // A target of -1 centres the image vertically.
            if( menuState[ 19 ] == -1 ) menuState[ 19 ] = ( viewHeight - auxImages.images[ 0 ].getHeight() ) >> 1;
        }

        // Helper actor built from sheet 1
        if( ( menuState[ 3 ] & 0x2000000 ) != 0 )
        {
            iconSprite = new Sprite();

            iconSprite.bank = imageBanks[ 1 ];
            iconSprite.regions = (byte[]) spriteFrames[ 1 ];
            iconSprite.frameData = (byte[]) spriteAnimations[ 1 ];
        }

        // Load text
        if( menuState[ 9 ] != 0 ) loadText( menuState[ 9 ] );

        if( ( menuState[ 3 ] & 0xc00 ) != 0 ) initStateView();

        if( ( menuState[ 3 ] & 0x2000 ) != 0 )
        {
            // Flag 0x10000 makes up and down move the selection with wrap-around.
            menuState[ 3 ] |= 0x10000;
            menuState[ 18 ] = 0;

            initItemTable();
            menuState[ 14 ] = menuItems.length;

            if( menuState[ 14 ] > pageRows ) {
                // A list taller than a page starts at y 25; otherwise it is centred, 5 items of
                // height 7 in 128 giving (128 - 60) / 2 = 34.
                menuState[ 17 ] = 25;
            } else {
                menuState[ 17 ] = ( viewHeight - menuState[ 14 ] * ( textLineHeight + 5 ) ) >> 1;
            }

            menuState[ 16 ] = 0;
            int i, lineWidth = 0;

            for( i = 0; i < menuItems.length; i++ )
            {
                lineWidth = measureLine( menuItems[ i ] & 0xff );
                if( lineWidth > menuState[ 16 ] ) menuState[ 16 ] = lineWidth;
            }

            // [16] becomes the left edge that centres the widest item.
            menuState[ 16 ] = ( viewWidth - menuState[ 16 ] ) >> 1;

        } else if( ( menuState[ 3 ] & 0x4000 ) != 0 ) {
            // Fire and star no longer accept directly, so the choice goes through handleSelect.
            menuState[ 4 ] &= ~3;

            // With null graphics drawText counts the wrapped lines of the question.
            menuState[ 14 ] = 1 + drawText( null, menuState[ 13 ], 0, 0, 0xb | ( textLineHeight << 8 ), viewWidth, 0 );

            if( menuState[ 14 ] > pageRows ) {
                menuState[ 17 ] = 18;
            } else {
                menuState[ 17 ] = ( viewHeight - ( 1 + menuState[ 14 ] ) * textLineHeight ) >> 1;
            }

            menuState[ 18 ] = 0;
            // From here [14] is the number of options, always 2.
            menuState[ 14 ] = 2;
        }
        else if( ( menuState[ 3 ] & 0x20000 ) != 0 )
        {
            // [11] packs [14] as line limit in the top byte, the page rows as draw budget and the
            // view width as wrap width.
            menuState[ 11 ] = ( menuState[ 14 ] & 0xff ) << 24 | ( pageRows & 0xff ) << 16 | viewWidth;
            menuState[ 15 ] = 0;
            menuState[ 14 ] = drawText( null, menuState[ 13 ], 0, 0, 0xb | ( textLineHeight << 8 ), menuState[ 11 ], 0 );
            if( menuState[ 14 ] >= pageRows )
            {
                menuState[ 17 ] = 18 + textLineHeight;
                
                // With 10 lines and 6 rows per page, [14] becomes 4 scroll steps and flag 0x40000
                // enables scrolling.
                menuState[ 14 ] -= pageRows;
                menuState[ 3 ] |= 0x40000;
            } else {
                menuState[ 17 ] = ( viewHeight - ( menuState[ 19 ] + menuState[ 14 ] * textLineHeight ) ) >> 1;
                menuState[ 14 ] = 0;
            }
        }

        if( menuState[ 22 ] > 0 )
        {
            // [29] packs the ticker line count high and its first line low; [26] is the x position
            // in 8.8 fixed point starting at the right edge and [27] the x at which the line has
            // fully left.
            menuState[ 29 ] = ( menuState[ 21 ] & 0xffff ) << 16 | menuState[ 20 ] & 0xffff;
            menuState[ 28 ] = 0;

            menuState[ 26 ] = viewWidth << 8;
            menuState[ 27 ] = -measureLine( menuState[ 20 ] + menuState[ 28 ] ) << 8;
        }

        // Sets bit 0 (active), 0x20 (fill background) and 0x40.
        menuState[ 3 ] |= 0x61;

        // Keys held when the screen opened do not act on it.
        heldKeys = 0;

        // paintMenu sets this bit again, so updateMenu cannot leave before the screen was drawn
        // once.
        GameCanvas.flags &= ~0x40;
    }
    
    public static boolean updateMenu()
    {
        if( menuState == null ) return false;
        // Frame counter of the screen.
        menuState[ 24 ]++;

        if( ( menuState[ 3 ] & 1 ) == 0 ) return false;

        // Flag 0x8000000 reruns the state view setup each frame.
        if( ( menuState[ 3 ] & 0x8000000 ) != 0 )
        {
            initStateView();
            return false;
        }

        if( ( menuState[ 3 ] & 0x10000000 ) != 0 )
        {
            onIdle();
        }

        // [7] counts frames down; at zero it may finish a state load and, with 0x10, accept.
        if( menuState[ 7 ] > 0 ) {
            menuState[ 7 ]--;

            if( menuState[ 7 ] <= 0 ) {
                menuState[ 7 ] = 0;

                if( ( menuState[ 3 ] & 0x800000 ) != 0 ) {
                    finishStateLoad();            
                }

                if( ( menuState[ 3 ] & 0x10 ) != 0 ) {
                    menuState[ 3 ] |= 2;
                }
            }
        }

        // The screen is left only after a paint and after accept (bit 2) or cancel (bit 4).
        if( ( ( GameCanvas.flags & 0x40 ) != 0 ) && ( ( menuState[ 3 ] & 6 ) != 0 ) )
        {
            GameCanvas.flags |= 0xa;
            menuState[ 3 ] &= ~1;

            // Cancel goes to [1] when it is not -1; accept, or cancel without a target, goes to
            // [0].
            if( ( ( menuState[ 3 ] & 2 ) == 0 ) && ( menuState[ 1 ] != -1 ) ) {
                GameCanvas.nextState = menuState[ 1 ];
            } else {
                GameCanvas.nextState = menuState[ 0 ];
            }

            // The menu is cleared before the -1 check, so menuState is null when this returns
            // true.
            clearMenu();
            
            if( GameCanvas.nextState == -1 ) {
                GameCanvas.flags |= 0x100;
                return true;
            }
        }

        return false;
    }

    public static void paintMenu( Graphics g)
    {
        int rowCount, i;
        rowCount = 0;

        if( menuState == null ) return;
        if( ( menuState[ 3 ] & 1 ) == 0 ) return;

        // Tells updateMenu that the screen has been drawn.
        GameCanvas.flags |= 0x40;

        if( ( menuState[ 3 ] & 0x20 ) != 0 ) {
            g.setColor( menuState[ 8 ] );
            g.fillRect( 0, 0, screenWidth, screenHeight );

            // Flag 0x200 fills the background every frame; otherwise once, until a key sets 0x20
            // again.
            if( ( menuState[ 3 ] & 0x200 ) == 0 ) {
                menuState[ 3 ] &= ~0x20;
            }
        }
        if( ( menuState[ 3 ] & 0x40000 ) != 0 )
        {
            // Arrows show only when the text can scroll further up or down.
            if( menuState[ 15 ] > 0 ) {
                drawUpDownArrow( g, viewWidth - 3 - 1, 21, 3, -1, 0xff0000 );
            }

            if( menuState[ 15 ] < menuState[ 14 ] ) {
                drawUpDownArrow( g, viewWidth - 3 - 1, ( viewHeight - 20 ) + 1, 3, 1, 0xff0000 );
            }
        }
        // Caption bar
        if( ( menuState[ 3 ] & 0x1000 ) != 0 )
        {
            if( ( menuState[ 3 ] & 0x20000000 ) == 0 ) {
                drawBottomBar( g, viewWidth, viewHeight, false );
            }
            if( menuState[ 5 ] != -1 ) drawText( g, menuState[ 5 ], viewWidth >> 1, 1 + ( ( 18 - textLineHeight ) >> 1 ), 3 | 8, 0, 0 ); // Title text
            // Scrolling ticker text
            if( menuState[ 22 ] > 0 ) {
                // The ticker shows when [22] - 1 has bit 1 set: [22] 3 shows it, [22] 1 does not.
                if( ( ( menuState[ 22 ] - 1 ) & 2 ) != 0 )
                {
                    i = 0;
                    int count = menuState[ 29 ] >> 16;
                    int tickerY = viewHeight - 12;
                    menuState[ 26 ] -= 1 << ( 8 + 2 );
                    // Once the line has fully left, the next line starts at the right edge,
                    // wrapping to the first after the last.
                    if( menuState[ 26 ] < menuState[ 27 ] )
                    {
                        i = 1;
                        menuState[ 28 ]++;
                        if( menuState[ 28 ] >= count ) {
                            menuState[ 28 ] = 0;
                        }

                        menuState[ 26 ] = viewWidth << 8;
                        menuState[ 27 ] = -measureLine( ( menuState[ 29 ] & 0xffff ) + menuState[ 28 ] ) << 8;
                    }
                    int tickerX = menuState[ 26 ] >> 8;
                    drawText( g, menuState[ 28 ] + ( menuState[ 29 ] & 0xffff ), tickerX, tickerY, 0, 0, 0 );
                }
            }
        }
        
        if( ( menuState[ 3 ] & 0x400 ) != 0 ) paintState( g );

        if( ( menuState[ 3 ] & 0x8 ) != 0 ) // Aux icon or image
        {
            if( ( menuState[ 3 ] & 0x80 ) != 0 )
            {
                // The image slides down 4 pixels per frame until it reaches [19].
                if( menuState[ 10 ] < menuState[ 19 ] ) menuState[ 10 ] += 4;
                int width = auxImages.images[ 0 ].getWidth();
                g.drawImage( auxImages.images[ 0 ], originX + ( ( viewWidth - width ) >> 1 ), originY + menuState[ 10 ], Graphics.TOP | Graphics.LEFT );
            } else {

                drawImageAligned( g, auxImages, (byte)( 0x1 | 0x2 | 0x4 | 0x8 ) );
            }

        }
        
        // List mode
        if( ( menuState[ 3 ] & 0x2000 ) != 0 )
        {
            // Paint each entry
            rowCount = 0;
            int entryX = menuState[ 16 ] + 2;
            int entryY = menuState[ 17 ] + 2;
            for( i = 0; i < menuItems.length; i++ )
            {
                if( i == menuState[ 18 ] ) {
                    // The pointer is the 12 by 12 cell at x 24 of the sheet, set left of the
                    // selected row.
                    g.drawRegion( arrowImages.images[ 0 ], 24, 0, 12, 12, 0, originX - 3 + ( entryX - 14 ), originY + ( entryY ) - 5 + ( textLineHeight >> 1 ), Graphics.TOP | Graphics.LEFT );
                }

                drawText( g, menuItems[ i ] & 0xff, entryX, entryY, 0, 0, 0 );

                // Rows are textLineHeight + 5 apart, matching the height used by layoutMenu.
                entryY += textLineHeight + 5;
                rowCount++;
            }

        } else if( ( menuState[ 3 ] & 0x4000 ) != 0 ) // Two-choice prompt
        {
            int x = viewWidth;
            int y = menuState[ 17 ] - 4;
            int lineHeight = textLineHeight;

            // drawText returns the y below the question, because the format's top byte is 0.
            y = drawText( g, menuState[ 13 ], x >> 1, y, 0xb | ( textLineHeight << 8 ), x, 0 ) + ( ( lineHeight >> 1 ) + 1 );
            x = ( viewWidth - measureLine( 2 ) ) / 2 - 14;
            g.drawRegion( arrowImages.images[ 0 ], 24, 0, 12, 12, 0, originX + ( x - 7 ), originY + ( y ) + ( ( lineHeight + 1 - 12 ) >> 1 ) + ( menuState[ 18 ] == 0 ? 0 : 1 ) * ( textLineHeight + 4 + 1 ), Graphics.TOP | Graphics.LEFT );
            x += 14;
            drawText( g, 1, x, y, 0, 0, 0 );
            y += lineHeight + 1 + 4;
            drawText( g, 2, x, y, 0, 0, 0 );

        } else if( ( menuState[ 3 ] & 0x20000 ) != 0 ) // Paged text
        {
            // Lines before [15] are skipped, which scrolls the page; [23] keeps the y below it.
            menuState[ 23 ] = drawText( g, menuState[ 13 ], viewWidth >> 1, menuState[ 17 ], textLineHeight << 8 | 0xb, menuState[ 11 ], menuState[ 15 ] );
        }
        
        if( ( menuState[ 3 ] & 0x800 ) != 0 ) paintState( g );

        if( ( menuState[ 3 ] & 0x4000000 ) != 0 ) // Side arrows
        {
            i = 15;
            if( arrowImages != null )
            {
                g.setColor( menuState[ 8 ] );
                // Transform 2 is Sprite.TRANS_MIRROR, so the left arrow is the right one flipped.
                g.drawRegion( arrowImages.images[ 0 ], 24, 0, 12, 12, 2, originX + ( ( viewWidth >> 1 ) - ( ( viewWidth - 24 ) >> 1 ) - 12 ), originY + i, Graphics.TOP | Graphics.LEFT );
                g.drawRegion( arrowImages.images[ 0 ], 24, 0, 12, 12, 0, originX + ( ( viewWidth >> 1 ) + ( ( viewWidth - 24 ) >> 1 ) ), originY + i, Graphics.TOP | Graphics.LEFT );
            }
            
        }
        
        // 0x40 is cleared after each paint unless 0x100 keeps it.
        if( ( menuState[ 3 ] & 0x100 ) == 0 ) menuState[ 3 ] &= ~0x40;
        // Flag 0x200000 accepts on its own after the first paint.
        if( ( menuState[ 3 ] & 0x200000 ) != 0 ) menuState[ 3 ] |= 2;

    }

    /**
     * Every handled key ends by setting 0x60, so the next paint fills the
     * background again.
     */
    public static void handleKey( int key )
    {
        if( menuState == null ) return;
        if( ( menuState[ 3 ] & 1 ) == 0 ) return;

        if( ( menuState[ 3 ] & 0x400000 ) != 0 ) {
            // The state handler shown always returns false, so the general handling below still
            // runs.
            if( handleKey( key, heldKeys ) == true ) return;
        }

        // -21 and star are the cancel keys.
        if( ( key == -21 ) || ( key == Canvas.KEY_STAR ) )
        {
            // Without the 0x180000 flags or the [4] bit 1, star accepts only when [4] bit 2 allows
            // it.
            if( ( ( menuState[ 3 ] & 0x180000 ) == 0 ) &&
                ( ( menuState[ 4 ] & 2 ) == 0 ) )
            {
                if( ( menuState[ 4 ] & 4 ) != 0 )
                {
                    menuState[ 3 ] |= 2;
                }
            } else
            {
                menuState[ 3 ] |= 4;
            }
        } else
        {
            // heldKeys must equal 4 exactly, so up pressed together with another key is ignored.
            if( heldKeys == 4 )
            {
                if( ( menuState[ 3 ] & 0x10000 ) != 0 )
                {
                    menuState[ 18 ]--;
                    if( menuState[ 18 ] < 0 ) {
                        // Moving up from the first row wraps to the last.
                        menuState[ 18 ] = menuState[ 14 ] - 1;
                    }
                } else if( ( menuState[ 3 ] & 0x40000 ) != 0 ) {
                    if( menuState[ 15 ] > 0 ) menuState[ 15 ]--;
                } else if( ( menuState[ 3 ] & 0x4000 ) != 0 )
                {
                    menuState[ 18 ] = 0;
                }
            } else if( heldKeys == 8 )
            {
                if( ( menuState[ 3 ] & 0x10000 ) != 0 )
                {
                    menuState[ 18 ]++;
                    if( menuState[ 18 ] >= menuState[ 14 ] ) menuState[ 18 ] = 0;
                } else if( ( menuState[ 3 ] & 0x40000 ) != 0 )
                {
                    if( menuState[ 15 ] < menuState[ 14 ] ) menuState[ 15 ]++;
                } else if( ( menuState[ 3 ] & 0x4000 ) != 0 )
                {
                    menuState[ 18 ] = 1;
                }
            } else if( ( ( key == -22 ) || ( heldKeys == 1 ) ) && ( ( menuState[ 3 ] & 0x80000 ) == 0 ) ) {
                if( ( menuState[ 4 ] & 1 ) != 0 ) {
                    menuState[ 3 ] |= 2;
                } else if( ( menuState[ 3 ] & 0x2000 ) != 0 ) {
                    // The high byte of the chosen item is the next state; (3 << 8) | 5 leads to
                    // state 3.
                    menuState[ 0 ] = menuItems[ menuState[ 18 ] ] >> 8;
                    menuState[ 3 ] |= 2;
                } else if( ( menuState[ 3 ] & 0x14000 ) != 0 ) {
                    handleSelect();
                }
            }
        }

        // Sets 0x20 and 0x40 so the next paint fills and redraws.
        menuState[ 3 ] |= 0x60;
    }

    /**
     * Only level 2 builds entries; other levels leave menuItems as it is.
     */
    public static void initItemTable()
    {
        switch( GameCanvas.state )
        {
        case 2:
                menuItems = new short[5];

                menuItems[0] = (4 << 8) | 4;
                menuItems[1] = (3 << 8) | 5;
                menuItems[2] = (10 << 8) | 6;
                menuItems[3] = (6 << 8) | 7;
                menuItems[4] = (7 << 8) | 8;
            break;
        }
    }

    
    public static void handleSelect()
    {
        // State 4 picks a save slot; states 5, 7 and 9 are yes/no questions whose first answer is
        // row 0.
        switch( GameCanvas.state )
        {
            case 4:
                 currentSlot = menuState[ 18 ];
                 // Loads the slot when menuState[11] allows it and bit 0 of the slot's first byte
                 // is set. Otherwise fresh data is written into the slot with loadSaveSlot(.., 1)
                 // and the header is rewritten.
                 if( ( menuState[ 11 ] != 0 ) && ( ( readBlockBits( currentSlot, 0, 8 ) & 1 ) != 0 ) ) {
                     loadSaveSlot( currentSlot, 0 );
                     // The stored level in [25] and [26] becomes the current level in [27] and
                     // [28].
                     saveState[ 25 + 2 ] = saveState[ 25 ];
                     saveState[ 25 + 3 ] = saveState[ 25 + 1 ];
                 } else {
                     resetConfig();
                     loadSaveSlot( currentSlot, 1 );
                     writeHeader();
                 }
                 // The checksum is checked again after the header may have been rewritten.
                 menuState[ 11 ] = verifyChecksum() ? 1 : 0;

                 // Either branch leaves for state 8.
                 menuState[ 0 ] = 8;
                 menuState[ 3 ] |= 2;
                 break;

            case 5:
            case 7:
            case 9:
                if( menuState[ 18 ] == 0 )
                {
                    if( GameCanvas.state == 5 ) {
                        // Clearing byte 0 of the slot clears its in-use bit 0, which empties the
                        // slot.
                        writeBlockBits( selectedSlot, 0, 0, 8 );
                        writeHeader();
                        menuState[ 0 ] = 4;
                    }
                    menuState[ 3 ] |= 2;
                } else if( GameCanvas.state == 9 )
                {
                    // The second answer to the sound question turns the music off.
                    if( !musicOff ) toggleMusic();
                    menuState[ 3 ] |= 2;
                } else {
                    // The other answer cancels only when the screen has a cancel target.
                    if( menuState[ 1 ] != -1 ) menuState[ 3 ] |= 4;
                }
                
                break;

            default:
                break;
        }
    }

	public static void initStateView() {
		if(GameCanvas.state == 1) {
			arrowImages = loadImages(47, 0);
			menuState[19] = 0;
		}
		else if(GameCanvas.state == 2) {
			// The layer argument -1 makes a recoloured tile sheet skip the transparency chunk;
			// only the first layer of the resource is loaded.
			loadNextLayer(192, -1);
			// The view is as large as the whole map so the picture is shown in one piece.
			setViewSize(0, layerInfo[4], layerInfo[5]);
			setOffset(layers[0], 0, 0);
			setLayerPosition(0, 0, 0, true, false);
		}
		else if(GameCanvas.state == 7) {
			loadNextLayer(193, -1);
			setViewSize(0, layerInfo[4], layerInfo[5]);
			setLayerPosition(0, 0, 0, true, false);
		}
		else if(GameCanvas.state == 6) {
			menuState[14] = lineTable.length - 3;
			menuState[15] = 3;
			// GameCanvas flag 0x4000, set when game mode 4 ends, makes accept lead to state 2.
			if((GameCanvas.flags & 0x4000) != 0) {
				menuState[0] = 2;
				GameCanvas.flags &= ~0x4000;
			}

			// The first run of '~' in the text is replaced with the app's version property.
			fillPlaceholder(0, 0, 0, GameCanvas.app.getAppProperty("MIDlet-Version"));
		}
		else if(GameCanvas.state == 4) {
			loadNextLayer(194, -1);
			setViewSize(0, layerInfo[4], layerInfo[5]);
			setLayerPosition(0, 0, 0, true, false);
		}
		else if(GameCanvas.state == 10) {
			menuItems = new short[1];
			menuItems[0] = 4;
			menuState[14] = menuItems.length;
		}
	}

	public static void finishStateLoad() {
		if(GameCanvas.state == 6) {
			// Each step shows the next three lines for 36 frames.
			menuState[3] |= 0x60;
			menuState[7] = 36;
			menuState[15] += 3;
			// Past the last line the screen accepts and closes.
			if(menuState[15] >= lineTable.length) {
				menuState[3] |= 2;
			}
		}
		else if(GameCanvas.state == 1) {
			// Clears 0x1000000, which ends the short display of the alt text.
			menuState[3] &= 0xfeffffff;
		}
	}

	public static void onIdle() {
	}

	public static boolean handleKey(int key, byte keyBits) {
		if(GameCanvas.state == 4) {
			if(key == Canvas.KEY_NUM0) {
				// 0 on a used slot leads to the delete question, state 5, remembering the slot.
				if(menuState[11] != 0 && (readBlockBits(menuState[18], 0, 8) & 1) != 0) {
					selectedSlot = menuState[18];
					menuState[0] = 5;
					menuState[3] |= 2;
				}
			}
			else if(GameCanvas.state == 4 && (key == -21 || key == Canvas.KEY_STAR)) {
				menuState[3] |= 4;
			}
		}
		else if(GameCanvas.state == 1) {
			if(key == Canvas.KEY_POUND) {
				// # shows the alt text for 36 frames; the countdown ends in finishStateLoad, which
				// clears it.
				menuState[3] |= 0x1800000;
				menuState[7] = 36;
			}
		}
		else if(GameCanvas.state == 10) {
			if(key == -22 || key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
				// Accept writes the header, which stores optionFlags.
				writeHeader();
			}
			else if(keyBits == 16 || keyBits == 32) {
				switch(menuItems[menuState[18]] & 0xff) {
				case 4:
					optionFlags ^= 1;
					break;
				}
			}
		}

		return false;
	}

	public static void paintState(Graphics graphics) {
		switch(GameCanvas.state) {
		case 1:
			int width = arrowImages.images[0].getWidth();
			int baseY = viewHeight - textLineHeight;
			graphics.setColor(menuState[0]);
			// A band above the bottom holds the bar image and its text.
			graphics.fillRect(originX, originY + baseY - 1 - 17, viewWidth, textLineHeight + 3);
			graphics.drawImage(arrowImages.images[0], originX + (viewWidth - width >> 1), originY + baseY - 9, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0);
			int marginX = originX;
			// Black fills the margins around the centred view, as renderHud does.
			if(marginX > 0) {
				graphics.fillRect(0, 0, marginX + 1, screenHeight);
				graphics.fillRect(screenWidth - marginX - 1, 0, marginX + 1, screenHeight);
			}

			int marginY = originY;
			if(marginY > 0) {
				graphics.fillRect(0, 0, screenWidth, marginY + 1);
				graphics.fillRect(0, screenHeight - marginY - 1, screenWidth, marginY + 1);
			}

			int textY = viewHeight - textLineHeight;
			if((menuState[3] & 0x1000000) != 0 && altText != null) {
				// drawText reads activeText, so the alt text is swapped in and countLines rebuilds
				// lineTable for it, then the old text and table are rebuilt again.
				char[] savedChars = activeText;
				activeText = altText;
				countLines();
				drawText(graphics, 0, viewWidth >> 1, textY - 17, textLineHeight << 8 | 0xb, viewWidth, 0);
				activeText = savedChars;
				countLines();
			}
			else {
				// Limits 0x10000 give a draw budget of one line.
				drawText(graphics, 10, viewWidth >> 1, textY - 17, textLineHeight << 8 | 0xb, 0x10000 | viewWidth, 0);
			}
			break;
		case 2:
			// >> binds looser than -, so the layer is centred: (viewWidth - mapWidth) / 2.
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
					graphics.drawRegion(arrowImages.images[0], 24, 0, 12, 12, 0, originX + offsetX - 6, originY + offsetY, Graphics.TOP | Graphics.LEFT);
				}

				// A slot in use has bit 0 of its first byte set and a valid checksum.
				if(menuState[11] != 0 && (readBlockBits(slot, 0, 8) & 1) != 0) {
					// Bytes 2 and 3 of the slot form a little-endian value; byte 1 plus one
					// follows, as the HUD shows saveState[1] + 1.
					int slotHealth = ((readBlockBits(slot, 3, 8) & 0xff) << 8) + (readBlockBits(slot, 2, 8) & 0xff);
					drawNumber(graphics, (readBlockBits(slot, 1, 8) & 0xff) + 1, drawText(graphics, 7, drawNumber(graphics, slotHealth, drawText(graphics, 6, offsetX + 7, offsetY + 2, 0x10000, 0, 0), offsetY + 2, 0, false, -1), offsetY + 2, 0x10000, 0, 0), offsetY + 2, 0, false, -1);
					drawText(graphics, 8, drawNumber(graphics, readBlockBits(slot, 4, 8) & 0xff, offsetX + 52, offsetY + 3, 0, false, 14), offsetY + 3, 0x10000, 0, 0);
				}
				else {
					drawText(graphics, 5, offsetX + 8 + (33 - measureLine(5) >> 1), offsetY + 2, 0, 0, 0);
				}

				// Slots are 12 pixels apart.
				offsetY += 12;
			}
			break;
		case 6:
			// Three rows of textLineHeight + 2, centred vertically; format 11 centres each row
			// horizontally.
			int rowTop = viewHeight - 3 * (textLineHeight + 2) >> 1;
			int row = 0;

			while(menuState[15] + row < lineTable.length && row < 3) {
				drawText(graphics, menuState[15] + row, viewWidth >> 1, rowTop, 11, 0, 0);
				++row;
				rowTop += textLineHeight + 2;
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

			for(int idx = 0; idx < menuItems.length; ++idx) {
				int lineWidth = measureLine(menuItems[idx]);
				if(lineWidth > maxWidth) {
					maxWidth = lineWidth;
				}
			}

			// Widest label plus widest value plus the gaps and arrows; the row is centred with it.
			int menuWidth = maxWidth + Math.max(widthA, widthB) + 6 + 10 + 12;
			int menuX = viewWidth - menuWidth >> 1;
			int rowGap = 11;
			int rowY = 18 + (viewHeight - 36 - menuItems.length * rowGap >> 1);
			int item = 0;
			// keeps its value from the previous row when an option has no case of its own
			int valueText = 0;

			while(item < menuItems.length) {
				int itemX = menuX;
				drawText(graphics, menuItems[item], itemX, rowY, 0, 0, 0);
				// Arrows are drawn only for the selected row; with null graphics drawSideArrow
				// only returns the next x.
				int valueX = drawSideArrow(menuState[18] == item ? graphics : null, itemX + (maxWidth + 10), rowY + 1, 3, -1, 0xff0000);
				valueX += 4;
				switch(menuItems[item]) {
				case 4:
					valueText = (optionFlags & 1) != 0 ? 1 : 2;
					break;
				default:
					break;
				}

				int iconX = drawText(graphics, valueText, valueX, rowY, 0x10000, 0, 0);
				iconX += 4;
				drawSideArrow(menuState[18] == item ? graphics : null, iconX, rowY + 1, 3, 1, 0xff0000);
				++item;
				rowY += rowGap;
			}
		}

	}

	public static void drawBottomBar(Graphics graphics, int width, int y, boolean plain) {
		if(arrowImages == null) {
			return;
		}
		// Enough 12-pixel tiles to cover the width, rounded up: width 128 takes 11.
		int tiles = (width + 12 - 1) / 12;
		int tileX = 0;
		int tile = 0;
		while(tile < tiles) {
			if(!plain) {
				graphics.drawRegion(arrowImages.images[0], 12, 0, 12, 18, 0, originX + tileX, originY, Graphics.TOP | Graphics.LEFT);
			}

			// The bottom bar uses transform 1, a vertical flip of the top bar tile, placed 18
			// pixels above y.
			graphics.drawRegion(arrowImages.images[0], 12, 0, 12, 18, 1, originX + tileX, originY + y - 18, Graphics.TOP | Graphics.LEFT);
			++tile;
			tileX += 12;
		}

		if(!plain) {
			// End caps: the plain cap at the left, the mirrored cap at the right edge.
			graphics.drawRegion(arrowImages.images[0], 0, 0, 12, 18, 0, originX, originY, Graphics.TOP | Graphics.LEFT);
			graphics.drawRegion(arrowImages.images[0], 0, 0, 12, 18, 2, originX + width - 12, originY, Graphics.TOP | Graphics.LEFT);
		}

	}

	public static void runLoadStep() {
		// Loading is spread over frames, one step per updateGameState call in mode 0.
		switch(loadStep) {
		case 0:
			// Step 0 builds the fixed banks and the player once per game.
			allocateArrays();
			buildSpriteTables();
			initTextQueue(10);
			initPlayer();
			break;
		case 1:
			loadCurrentLevel();
			// This needs mapEntryCount and mapEntries from the level load just above.
			initRecordArrays();
			break;
		case 2:
			// The image pass runs before the entity pass; both visit the same records in the same
			// order.
			scanRecords(false, false, true);
			scanRecords(false, false, false);
			updateSpriteFlags();
			break;
		case 3:
			// restartLevel calls updateGameMode, which leaves mode 0 and ends loading.
			spriteSlots = null;
			restartLevel();
			break;
		}

		// scanRecords may step loadStep back so that this increment repeats a step.
		++loadStep;
	}

	public static void initRecordArrays() {
		int count = 0;
		int srcIndex = 0;

		for(int k = 0; k < mapEntryCount; ++k) {
			int flags = mapEntries[srcIndex] & 57344;
			// 57344 masks the kind bits; kind 0x8000 units and kind 0xC000 items without bit 12
			// are counted, the same test scanRecords uses, so every placed entity has a slot.
			if(flags == 32768 || flags == 49152 && (mapEntries[srcIndex] & 4096) == 0) {
				++count;
			}

			srcIndex += 5;
		}

		entityInfo = new int[count];
		entityState = new int[count];
		entityFlagBit = new int[count];
		entityX = new short[count];
		entityY = new short[count];

		for(int k = 0; k < count; ++k) {
			// Bit 0 marks an entity locked; slots placeRecord never fills keep it, so they are
			// never spawned.
			entityInfo[k] = 1;
		}

		for(int k = 0; k < 16; ++k) {
			// Sixteen enemy actors in slots 2 to 17.
			actors[2 + k] = new Enemy(2 + k);
		}

		for(int k = 0; k < loadOrder.length; ++k) {
			// Per-level bank slots start empty.
			loadOrder[k] = -1;
		}

		// Indexed by unit index, or item index plus 63 for items.
		typeImages = new ImageSet[95];

		for(int k = 0; k < typeImages.length; ++k) {
			typeImages[k] = null;
		}

		spriteSlots = new byte[42];

		for(int k = 0; k < spriteSlots.length; ++k) {
			spriteSlots[k] = -1;
		}

		recordCursor = 0;
		loadedBankCount = 0;
		followUpRecord = -1;
		entityCount = 0;
	}

	public static void allocateArrays() {
		imageBanks = new ImageSet[16];
		spriteFrames = new Object[16];
		actorParams = new int[7];
		counts = new int[16];
		effectImages = new ImageSet[9];
		actors = new Sprite[18];
		spriteAnimations = new Object[14];
		loadOrder = new byte[8];
		// clearArrays only nulls and zeroes the fresh arrays here.
		clearArrays();
	}

	public static void clearArrays() {
		int k;
		if(imageBanks != null) {
			for(k = 0; k < imageBanks.length; ++k) {
				// effectImages share sets with imageBanks, so releasing one set empties both.
				releaseImages(imageBanks[k]);
				imageBanks[k] = null;
			}
		}

		if(spriteFrames != null) {
			for(k = 0; k < spriteFrames.length; ++k) {
				spriteFrames[k] = null;
			}
		}

		if(actorParams != null) {
			for(k = 0; k < actorParams.length; ++k) {
				actorParams[k] = 0;
			}
		}

		if(counts != null) {
			for(k = 0; k < counts.length; ++k) {
				counts[k] = 0;
			}
		}

		if(effectImages != null) {
			for(k = 0; k < effectImages.length; ++k) {
				releaseImages(effectImages[k]);
				effectImages[k] = null;
			}
		}

		if(spriteAnimations != null) {
			for(k = 0; k < spriteAnimations.length; ++k) {
				spriteAnimations[k] = null;
			}
		}

		// Count of sprites that need redrawing, reset with the banks.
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

			// Enemy and bank arrays are emptied before they are dropped below.
			clearArrays();
		}

		if(typeImages != null) {
			for(k = 0; k < typeImages.length; ++k) {
				releaseImages(typeImages[k]);
				typeImages[k] = null;
			}

			typeImages = null;
		}

		actors = null;
		imageBanks = null;
		spriteFrames = null;
		actorParams = null;
		counts = null;
		effectImages = null;
		spriteAnimations = null;
		loadOrder = null;
	}

	public static void loadTables() {
		// Each table comes from its own resource id; loadText must run last here.
		unitInfo = loadInts(348);
		itemInfo = loadInts(354);
		spriteResources = loadShorts(351);
		directionAnims = loadByteTable(355);
		directionTable = loadByteTable(356);
		unitTypeTable = loadByteTable(347);
		itemData = loadByteTable(353);
		eventData = loadByteTable(345);
		remapTable = loadShorts(350);
		eventTable = loadShorts(349);
		actionTable = loadByteTable(346);
		loadText(230);
		// loadText builds new arrays, so these keep the name table after later loads.
		nameChars = activeText;
		nameLines = lineTable;
	}

	public static void unloadTables() {
		unitInfo = null;
		itemInfo = null;
		spriteResources = null;
		directionAnims = null;
		directionTable = null;
		unitTypeTable = null;
		itemData = null;
		eventData = null;
		// buffer is dropped with the tables too.
		buffer = null;
		remapTable = null;
		eventTable = null;
		actionTable = null;
		nameChars = null;
		nameLines = null;
	}

	public static void buildSpriteTables() {
		int offset = 0;

		for(int n = 0; n < 6; ++n) {
			// The first six rows of spriteResources load the fixed banks 0 to 5.
			imageBanks[n] = loadImages(spriteResources[offset + 0], 0);
			// spriteResources rows are four shorts: image id, frame chunk id and raw cell id.
			offset += 4;
		}

		// Bank 7 is the digit strip the HUD and floating numbers draw from.
		imageBanks[6] = loadImages(86, 0);
		imageBanks[7] = loadImages(85, 0);
		// effectImages refer to the same sets as the fixed banks.
		effectImages[1] = imageBanks[3];
		effectImages[3] = imageBanks[0];
		effectImages[4] = imageBanks[1];
		effectImages[5] = imageBanks[4];
		effectImages[6] = imageBanks[4];
		effectImages[7] = imageBanks[4];
		effectImages[8] = imageBanks[4];
		int rowOffset = 0;

		for(int m = 0; m < 6; ++m) {
			// The second short of each row names the frame regions, the third the animation.
			spriteFrames[m] = loadChunk(spriteResources[rowOffset + 1]);
			rowOffset += 4;
		}

		int rowOffsetB = 0;

		for(int p = 0; p < 6; ++p) {
			spriteAnimations[p] = loadRaw(spriteResources[rowOffsetB + 2]);
			rowOffsetB += 4;
		}

		// The HUD icons use bank 1 with its regions and animation.
		iconSprite = new Sprite();
		iconSprite.bank = imageBanks[1];
		iconSprite.regions = (byte[])spriteFrames[1];
		iconSprite.frameData = (byte[])spriteAnimations[1];
		actors[0] = new GrapplePlayer();
		// The player gets bank 0, its regions and animation 0.
		initSprite(0, 0, 0, null, null, 0);
		actorParams[0] = 0;
		actorParams[1] = 0;
		// actorParams 0 and 1 are both 0 for the first state load.
		actors[0].loadState(actorParams);
	}

	public static void scanRecords(boolean resume, boolean noRemap, boolean useImages) {
		int flagBit = -1;
		if(!resume) {
			// A fresh pass rewinds every cursor and empties the bank map. So the image pass and
			// the entity pass give the same records the same slot n, pairing imageBanks[8 + n]
			// with spriteAnimations[6 + n].
			recordCursor = 0;
			loadedBankCount = 0;
			followUpRecord = -1;
			entityCount = 0;

			for(int k = 0; k < spriteSlots.length; ++k) {
				spriteSlots[k] = -1;
			}
		}

		// each map entry spans five shorts
		int limit = mapEntryCount * 5;

		// recordCursor is a cursor into mapEntries that lives between calls. When resume is true it is
		// not rewound, so a later call picks up at the next record.
		while(recordCursor < limit) {
			int kind = mapEntries[recordCursor] & 57344;
			if(kind != 32768 && (kind != 49152 || (mapEntries[recordCursor] & 4096) != 0)) {
				recordCursor += 5;
				continue;
			}

			boolean skip = false;
			int type;
			int index;
			if(kind == 32768) {
				type = 1;
				short entry = mapEntries[recordCursor];
				// Units keep their index in bits 5 to 10 (mask 2016) and a record number in the
				// low 5 bits.
				index = (entry & 2016) >> 5;
				// Unit index 29 is never placed.
				if(index == 29) {
					skip = true;
				}
				else {
					// Units with bit 0 clear in unitInfo may be remapped through findEntryValue
					// unless noRemap; others become type 2.
					if((unitInfo[index * 4 + 3] & 1) == 0 && !noRemap) {
						type = 1;
						if(findEntryValue(1, index) >= 0) {
							index = findEntryValue(1, index);
						}
					}
					else {
						type = 2;
					}

					// The level id minus 133 picks the table entry; adding the record number gives
					// the unit's save flag bit.
					flagBit = unitRecordIndex((saveState[27] & 255) - 133, (entry & 31) >> 0);
					// A unit with bit 1 in unitInfo sets 2048, which makes renderHud draw the boss
					// bar.
					if((unitInfo[index * 4 + 3] & 2) != 0) {
						stateFlags |= 2048;
					}

					// A set bit means the unit was already beaten; 4096 then hides the boss bar.
					if(getBit(saveState, flagBit, 0, 1, objectFlagsOffset)) {
						if((stateFlags & 2048) != 0) {
							stateFlags |= 4096;
						}

						skip = true;
					}
				}
			}
			else {
				type = 3;
				short entry = mapEntries[recordCursor];
				// Items keep their index in bits 6 to 10 (mask 1984) and a record number in the
				// low 6 bits.
				index = (entry & 1984) >> 6;
				if((itemInfo[index * 2 + 1] & 16384) != 0) {
					skip = true;
				}

				flagBit = itemRecordIndex((saveState[27] & 255) - 133, (entry & 63) >> 0);
				// Item bits start at byte 31, the first section after the fixed save fields.
				if(getBit(saveState, flagBit, 0, 1, 31)) {
					skip = true;
				}
			}

			if(skip) {
				recordCursor += 5;
			}
			else {
				++recordCursor;
				// The record's box follows: left, top, right, bottom.
				short left = mapEntries[recordCursor++];
				short top = mapEntries[recordCursor++];
				// The left and right edges are summed and halved. For example 10 and 30 give an
				// edgeSum of 40 and a centerX of 20.
				int edgeSum = left + mapEntries[recordCursor++];
				int bottom = mapEntries[recordCursor++];
				int centerX = edgeSum >> 1;
				// The entity stands on the row just above the box bottom.
				bottom--;
				// With resume true, the scan stops after the first record that loads a new bank.
				// loadStep is stepped back one, so the increment in runLoadStep repeats this
				// step and only one bank loads per call.
				if(placeRecord(type, index, centerX, bottom, true, flagBit, useImages) && resume) {
					--loadStep;
					break;
				}

				if(followUpRecord != -1) {
					if(placeRecord(1, followUpRecord, 0, 0, false, flagBit, useImages)) {
						if(resume) {
							followUpRecord = -1;
							--loadStep;
							break;
						}
					}

					followUpRecord = -1;
				}
			}
		}

	}

	public static boolean placeRecord(int type, int index, int x, int y, boolean commit, int flagBit, boolean useImages) {
		boolean added = false;
		int mapped;
		int mask;
		if(type != 1 && type != 2) {
		  // Items take their piece id from byte 0 of a 5-byte itemData row, units from byte 0 of a
		  // 16-byte unitTypeTable row.
		  mapped = itemData[index * 5 + 0] & 255;
		  // The 63 offset places item images after the unit images in typeImages.
		  mask = 63;
		}
		else {
			mapped = unitTypeTable[index * 16 + 0] & 255;
		  mask = 0;
		}

		// spriteSlots maps a piece id to its loaded slot, with -1 meaning not loaded. It has 42
		// entries, so mapped must stay below 42.
		int bank = spriteSlots[mapped];
		if(type == 1) {
		  // byte 13 of the unit row links another unit; -1 means none, any other value is used
		  // unsigned.
		  followUpRecord = unitTypeTable[index * 16 + 13];
		  if(followUpRecord != -1) {
			followUpRecord &= 255;
		 	}
		}

		int spriteRef;
		// Slots are handed out in first-seen order, at most 8 per pass. That matches loadOrder's 8
		// entries and the per-level halves of imageBanks (8..15) and spriteAnimations (6..13).
		if(bank == -1 && loadedBankCount < 8) {
		  // A piece seen first in this pass takes the next bank slot; the image pass loads its
		  // images and regions, the entity pass its animation.
		  loadOrder[loadedBankCount] = (byte)mapped;
		  if(useImages) {
			imageBanks[8 + loadedBankCount] = loadImages(spriteResources[mapped * 4 + 0], 0);
			spriteFrames[8 + loadedBankCount] = loadChunk(spriteResources[mapped * 4 + 1]);
		  }
		  else {
			spriteRef = spriteResources[mapped * 4 + 2];
			// An animation id of -1 leaves the slot empty.
			spriteAnimations[6 + loadedBankCount] = spriteRef == -1 ? null : loadRaw(spriteRef);
		  }

		  spriteSlots[mapped] = (byte)loadedBankCount;
		  bank = loadedBankCount++;
		  // true reports that a new bank was loaded, which scanRecords uses to stop a resumed
		  // scan.
		  added = true;
		}

		if(useImages) {
		  // Type-3 glyphs are shifted up by 63. Index 31 lands in slot 94, the last of the 95 in
		  // typeImages.
		  if(typeImages[index + mask] == null) {
			  int colorIdx;
				if(type != 1 && type != 2) {
				colorIdx = itemInfo[index * 2 + 0];
				}
				else {
					colorIdx = unitInfo[index * 4 + 0];
				}

				if(colorIdx == -1) {
					// An image id of -1 shares the bank; otherwise a recoloured copy is built with
					// the palette and no transparency chunk.
					typeImages[index + mask] = imageBanks[8 + bank];
				}
				else {
					typeImages[index + mask] = loadImageSet(imageBanks[8 + bank], loadPalette(colorIdx), -1);
				}
			}
		}
		else if(commit) {
		  int extra = 0;
		  if(type == 1) {
			// Twice byte 6 of the unit row goes into the upper half of entityState, which a
			// spawned sprite receives as hitPoints.
			extra = 2 * (unitTypeTable[index * 16 + 6] & 255);
			applyStatus(1, null);
		  }

			entityX[entityCount] = (short)x;
			entityY[entityCount] = (short)y;
			// bank, type and index packed into one word
			entityInfo[entityCount] = (bank & 255) << 24 | (type & 255) << 16 | (index & 255) << 8 | 0;
			// Only the low byte of flagBit goes into this word; the full value is kept in
			// entityFlagBit.
			entityState[entityCount] = extra << 16 | (flagBit & 255) << 8 | 0;
			entityFlagBit[entityCount] = flagBit;
			++entityCount;
		}

		return added;
	}

    /**
     * Marks the sprite's entity slot with bit 0x1.
     */
    public static void lockSprite(Enemy s) {
        // -1 marks a sprite with no map entity, as allocUnit mode 1 sets.
        if (s.entitySlot == -1) return;
        // Locked entities are never despawned or respawned here, and their position is no longer
        // written back.
        entityInfo[s.entitySlot] |= 0x0001;
    }

    /**
     * Marks the entities lying in zones that overlap the current view, despawns the
     * sprites of entities that are no longer marked and spawns sprites for newly
     * marked ones.
     */
    public static void updateVisibleSprites() {
        // entityInfo packs per-entity flags: 0x1 locked, 0x2 has a live sprite, 0x4 inside a visible
        // zone this pass, 0x10 excluded from spawning. Bits 8-15, 16-23 and 24-31 are passed to
        // allocUnit on spawn.
        int x1 = layerInfo[10];
        // The view rectangle in map pixels: position from layerInfo 10 and 11, size from 12 and
        // 13.
        int y1 = layerInfo[11];
        int x2 = x1 + layerInfo[12];
        int y2 = y1 + layerInfo[13];

        // The visible mark is rebuilt on every call.
        for (int k = 0; k < entityInfo.length; k++)
            entityInfo[k] &= ~0x4;

        int entryPos = 0;
        entityCount = 0;
        for (int i = 0; i < mapEntryCount; ++i) {
            // Zones are entries of kind 0; an entity is marked only if a zone overlapping the view
            // holds it.
            if ((mapEntries[entryPos] & 0xE000) == 0) {
                entryPos++;
                short left = mapEntries[entryPos++];
                short top = mapEntries[entryPos++];
                short right = mapEntries[entryPos++];
                short bottom = mapEntries[entryPos++];
                if (x2 >= left && y2 >= top && x1 <= right && y1 <= bottom) {
                    for (int k = 0; k < entityInfo.length; k++) {
                        // Locked or already marked entities are skipped.
                        if ((entityInfo[k] & 0x5) != 0 || entityX[k] < left || entityX[k] > right || entityY[k] < top || entityY[k] > bottom) continue;
                        entityInfo[k] |= 0x4;
                    }
                }
            } else entryPos += 5;
        }

        for (int k = 0; k < entityInfo.length; k++) {
            // A sprite is removed when its entity is not locked, has a live sprite and is no
            // longer marked.
            if ((entityInfo[k] & 0x1) != 0 || (entityInfo[k] & 0x2) == 0 || (entityInfo[k] & 0x4) != 0) continue;
            int actorIndex = entityState[k] & 0xFF;
            Enemy s = (Enemy) actors[actorIndex];
            // Sprites with typeFlags 0x100000 are never removed here.
            if ((s.typeFlags & 0x100000) != 0) continue;
            if ((s.typeFlags & 0x10000) != 0 && s.state == 12) {
                // A sprite in state 12 with flag 0x10000 is moved by timer times velocity first,
                // so it is stored where that move would end.
                s.worldX += s.timer * s.velocityX;
                s.worldY += s.timer * s.velocityY;
            }
            // The upper 16 bits of entityState keep the sprite's hitPoints across despawn; the
            // low byte holds the actor index while a sprite exists.
            entityState[s.entitySlot] &= 0xFFFF;
            entityState[s.entitySlot] |= (s.hitPoints << 16);
            // World positions carry 8 fraction bits, so >> 8 gives pixels.
            entityX[k] = (short)(s.worldX >> 8);
            entityY[k] = (short)(s.worldY >> 8);
            s.deactivate();
            applyStatus(-1, null);
            entityInfo[k] &= ~0x2;
        }

        for (int k = 0; k < entityInfo.length; k++) {
            // A sprite is created when the entity is not locked, has none and is marked.
            if ((entityInfo[k] & 0x1) != 0 || (entityInfo[k] & 0x2) != 0 || (entityInfo[k] & 0x4) == 0) continue;

            int bank = (entityInfo[k] >> 24) & 0xFF;
            int type = (entityInfo[k] >> 16) & 0xFF;
            int index = (entityInfo[k] >> 8) & 0xFF;
            // Entities with 0x10 are kept out by updateSpriteFlags.
            if ((entityInfo[k] & 0x10) != 0) continue;

            int newIdx = allocUnit(entityX[k] << 8, entityY[k] << 8, 1, type, index, bank, 0);
            // -1 means all sixteen actors are busy; the rest stay unspawned until a later call.
            if (newIdx == -1) return;

            Enemy s = (Enemy) actors[newIdx];
            s.entitySlot = (byte) k;
            s.saveFlagBit = entityFlagBit[k];
            // hitPoints come back from the upper half of entityState, which the despawn branch
            // keeps up to date.
            s.hitPoints  = entityState[k] >> 16;
            entityState[k] &= ~0xFF;
            // The low byte now holds the actor index, which the despawn branch reads.
            entityState[k] |= newIdx & 0xFF;
            entityInfo[k] |= 0x2;
        }
    }

    public static void releaseSprites() {
        if (typeImages != null) {
            for (int k = 0; k < typeImages.length; ++k) {
                releaseImages(typeImages[k]);
                typeImages[k] = null;
            }
            typeImages = null;
        }
        // actors must still exist here, since each enemy slot is cast and read.
        for (int k = 0; k < 16; ++k) {
            Enemy s = (Enemy) actors[2 + k];
            if (s != null) {
                s.deactivate();
                s.dispose();
                actors[2 + k] = null;
            }
        }
        // The per-level halves are freed: animations 6 to 13, regions and banks 8 to 15.
        for (int k = 0; k < 8; ++k) {
            spriteAnimations[6 + k] = null;
            spriteFrames[8 + k] = null;
            releaseImages(imageBanks[8 + k]);
            imageBanks[8 + k] = null;
        }
        entityInfo = null;
        entityState = null;
        entityFlagBit = null;
        entityX = null;
        entityY = null;
    }

    public static void initSprite(int spriteIdx, int frameIdx, int imageIdx, ImageSet bankOverride, ImageSet shadow, int kind) {
        // frameIdx picks the bank and the region table, imageIdx the animation data.
        actors[spriteIdx].actorKind = kind;
        actors[spriteIdx].bank       = imageBanks[frameIdx];
        actors[spriteIdx].regions = (byte[]) spriteFrames[frameIdx];
        actors[spriteIdx].frameData = (byte[]) spriteAnimations[imageIdx];
        // A non-null bankOverride replaces the image set taken from imageBanks.
        if (bankOverride != null) actors[spriteIdx].bank = bankOverride;
        actors[spriteIdx].speed = 2;
        // reset runs after the bank override so it sees the final images.
        actors[spriteIdx].reset(0xFFFF0000);
    }

    public static void initTextQueue(int size) {
        // textQueuePos holds x in the high 16 bits and y in the low 16; -1 marks a free slot.
        // textQueueInfo packs timer or velocity in bits 0-7, textType in 8-13, mode in 14-15 and id
        // in 16-31.
        textQueuePos = new int[size];
        textQueueInfo = new int[size];
        for (int i=0; i<textQueuePos.length; i++)
            textQueuePos[i] = -1;
        textQueueCursor = 0; risingTextCount = 0; landingTextCount = 0;
    }

    public static void enqueueText(int id, int x, int y, int textType, int range, int speed, int stageMode) {
        // With three numbers already rising, the cursor moves to the next slot whose mode is 0 and
        // that slot is reused.
        if (stageMode == 0 && risingTextCount >= 3) {
            for (int i=0; i<textQueuePos.length; i++) {
                if (((textQueueInfo[textQueueCursor]>>14)&3) != 0) {
                    textQueueCursor++;
                    if (textQueueCursor >= textQueuePos.length) textQueueCursor = 0;
                    continue;
                }
                break;
            }
        } else {
            // Landing entries are capped at seven; further ones are dropped.
            if (stageMode != 0 && landingTextCount >= 7) return;
            // The cursor moves to the next free slot; if every slot is busy it ends where it
            // started and that slot is overwritten.
            for (int i=0; i<textQueuePos.length; i++) {
                if (textQueuePos[textQueueCursor] != -1) {
                    textQueueCursor++;
                    if (textQueueCursor >= textQueuePos.length) textQueueCursor = 0;
                    continue;
                }
                break;
            }
        }
        if (stageMode == 0) {
            // A live number whose slot is reused is already counted.
            if (textQueuePos[textQueueCursor] == -1) risingTextCount++;
            // A rising number lives 10 frames; it starts speed pixels higher and x moves by a
            // random amount of up to half the range either way, range 8 giving -4 to +4.
            textQueueInfo[textQueueCursor] = 10;
            y -= speed;
            x += randomRange(0, range)-(range>>1);
            textQueuePos[textQueueCursor] = ((x)<<16)|(y&0xFFFF);
        } else {
            // A landing entry keeps speed as its upward velocity and id as the ground y.
            textQueueInfo[textQueueCursor] = speed & 0xFF;
            textQueuePos[textQueueCursor] = (x<<16) | (y&0xFFFF);
            landingTextCount++;
        }
        textQueueInfo[textQueueCursor] |= ((((stageMode&3) << 6)|(textType & 0x3F)) << 8);
        // Only the magnitude of id is kept.
        textQueueInfo[textQueueCursor] |= (Math.abs(id)&0xFFFF)<<16;
    }

    public static void drawTextQueue(Graphics g) {
        int dx = 0;
        for (int i=0; i<textQueuePos.length; i++) {
            if (textQueuePos[i] == -1)
                continue;

            int x = (textQueuePos[i]>>16);
            // The y half is sign-extended, so positions above the map work.
            int y = (short)(textQueuePos[i]&0xFFFF);
            int screenX =  GameCore.originX + GameCanvas.mapOffsetX + toLocalX(0,x);
            int screenY =  GameCore.originY + GameCanvas.mapOffsetY + toLocalY(0,y);
            int id = (textQueueInfo[i]&0xFFFF0000)>>16, counter;
            int mode = (textQueueInfo[i]>>14) & 0x03;
            int textType = (textQueueInfo[i]>>8) & 0x3F;

            // rising number
            if (mode == 0) {
                counter = (textQueueInfo[i] & 0xFF);
                // With null graphics drawNumber only fills digitChars and returns the digit count.
                int digits = drawNumber(null, id, 0, 0, 0, false, -1);

                dx = 0;
                while (--digits >= 0) {
                    // Each digit is a 6x7 cell at x (digit - '0') * 6, with textType as the source
                    // row. The 4-pixel advance overlaps glyphs by 2.
                    g.drawRegion(GameCore.imageBanks[7].images[0], (digitChars[digits]-'0')*6, textType, 6, 7, 0, screenX+dx, screenY, Graphics.TOP | Graphics.LEFT);
                    dx += 4;
                }

                // After ten frames the slot is freed; until then the number rises 3 pixels per
                // frame.
                if (--counter <= 0) {
                    counter = 0;
                    textQueuePos[i] = -1;
                    risingTextCount--;
                } else {
                    y -= 3;
                    textQueuePos[i] &= ~0xFFFF;
                    textQueuePos[i] += (y&0xFFFF);
                    textQueueInfo[i] &= ~0xFF;
                    textQueueInfo[i] += (counter&0xFF);
                }
            } else {
                // The velocity is read as a signed byte, so 6 moves y by -6, -4, -2, 0, then +2
                // and so on, an arc.
                counter = (byte)(textQueueInfo[i] & 0xFF);
                switch (textType) {
                    // The drift is -2 for type 0 and +2 for type 1.
                    case 0: dx = -2; break;
                    case 1: dx = 2; break;
                    case 2: dx = -3; break;
                    case 3: dx = 3; break;
                }
                // Each frame y moves by the velocity, the velocity drops by 2 and x drifts by dx.
                y -= counter; counter -= 2; x += dx;
                GameCore.drawSprite(g, GameCanvas.mapOffsetX + GameCore.toLocalX(0,x), GameCanvas.mapOffsetY + GameCore.toLocalY(0,y),
                        23, GameCanvas.frameCount&1, true, 0, (byte[]) GameCore.spriteAnimations[2], (byte[]) GameCore.spriteFrames[2], GameCore.imageBanks[2]);
                // On reaching the ground y a random drop unit is spawned there and the slot freed.
                if (y >= id) {
                    allocUnit(x<<8, y<<8, 6, -1, -1, 0, -1);
                    textQueuePos[i] = -1;
                    landingTextCount--;
                } else {
                    textQueueInfo[i] &= ~0xFF;
                    textQueueInfo[i] += (counter&0xFF);

                    textQueuePos[i] = (x<<16) | (y&0xFFFF);
                }
            }
        }
    }

    /**
     * Recomputes each entity's flag bit 0x10 from the lookup entry of its type and id.
     */
    public static void updateSpriteFlags() {
        for (int i = 0; i < entityInfo.length; i++) {
            if ((entityInfo[i] & 0x1) != 0)
                continue;

            int type = (entityInfo[i] >> 16) & 0xFF;
            int index = (entityInfo[i] >> 8) & 0xFF;
            int tableId = -1;
            // Types 1, 2 and 3 use lookup tables 1, 4 and 2.
            if (type == 1) tableId = 1;
            if (type == 2) tableId = 4;
            if (type == 3) tableId = 2;

            if (tableId != -1) {
                int entry = findEntryValue(tableId,index);
                switch(entry) {
                    // -2 excludes the entity, -1 allows it.
                    case -2:
                        entityInfo[i] |= 0x10;
                        break;
                    case -1:
                        entityInfo[i] &= ~0x10;
                        break;
                    default:
                        // A type 2 entry that names a level is excluded except in that level,
                        // saveState[27].
                        if (type == 2) {
                            if ((saveState[27]&0xFF) != entry) {
                                entityInfo[i] |= 0x10;
                                break;
                            }

                        }
                        entityInfo[i] &= ~0x10;
                        break;
                }
            }
        }
    }

    public static void cleanupState() {
        // fullRelease false also drops the layers and effect image 2.
        releaseLevel(false);
        reset();
        releaseCache();
        releaseAll();
        player = null;
        // Mode 0 means the next game start loads from scratch.
        GameCanvas.gameMode = 0;
        System.gc();
    }

    public static void clearSelection() {
        pendingAction = -1;
        player = null;
        // Both the config rows and the game tables are needed before a new game or menu.
        loadConfigData();
        loadTables();
    }

    public static void reinitLayout() {
        releaseBuffers();
        releaseConfigData();
        unloadTables();
    }

    public static void centerView() {
        GameCanvas.flags &= ~0x4000;
        pendingLevel = 0;
        bossMaxHealth = 1;
        // 0x403 sets bit 0 (clear held keys at restart), bit 1 (recompute HUD bars) and 0x400
        // (clear the screen).
        stateFlags = 0x403;
        GameCanvas.gameMode = 0;
        // Mode 0 with loadStep 0 makes updateGameState run the full load.
        loadStep = 0;
        viewWidth = Math.min(128, screenWidth);
        viewHeight = Math.min(128, screenHeight);
        // The view is centred; a 176 by 208 screen gives a 128 by 128 view at (24, 40).
        originX = (screenWidth - viewWidth) >> 1;
        originY = (screenHeight - viewHeight) >> 1;
    }

    public static void releaseLevel(boolean fullRelease) {
        drawOrder = null;
        // A full release keeps the layers and effect image 2.
        if (!fullRelease) {
            reset();
            releaseImages(effectImages[2]);
            effectImages[2] = null;
        }
        releaseSprites();

        // 0x400 makes renderHud clear the screen next frame.
        stateFlags |= 0x400;
        // System.gc runs only when no save was written.
        if (!commitPendingSave()) System.gc();
    }

    public static boolean commitPendingSave() {
        // 0x20000 is a save request set elsewhere in the game.
        if ((stateFlags & 0x20000) != 0) {
            stateFlags &= ~0x20000;

            // The current level becomes the stored level for the next load.
            saveState[25] = saveState[27];
            saveState[26] = -1;

            saveGame();
            return true;
        }
        return false;
    }

    public static boolean tryEnterState(int stateBits) {
        // Requests with 0x800 are refused (true) unless 0x200000 is set.
        if ((stateBits & 0x800) != 0 && (stateFlags & 0x200000) == 0) return true;
        // The low 11 bits give the level; 0x0812 gives 18.
        pendingLevel = stateBits & 0x07FF;
        // 0x8 makes updateGameState switch to mode 7, which loads pendingLevel; 0x400 clears the
        // screen.
        stateFlags |= 0x0408;
        stateFlags &= ~0x203000;
        player.status &= ~0x28220;
        return false;
    }

    /**
     * Sets up the map render region using the current view/offset constants,
     * then builds cell flags for layer 0 at its origin.
     */
    public static void loadCurrentLevel() {
        // saveState[27] is the current level id as an unsigned byte; -1 means none.
        if (saveState[27] == -1) return;
        // Clears the boss and event bits 0x800, 0x1000, 0x2000 and 0x10000 of the level just left.
        stateFlags &= ~0x18A00;
        // Event kind 3 for entering this level.
        applyEffectBonus(3, saveState[27]&0xFF);
        saveState[30] = 0;
        // One bit per level records a first visit.
        if (!getBit(saveState, (saveState[27]&0xFF) - 133, 0, 1, visitedLevelsOffset)) {
            setBit(saveState, (saveState[27]&0xFF) - 133, 0, 1, visitedLevelsOffset);
            saveState[4] += 0;
        }
        while (loadNextLayer(saveState[27]&0xFF, -1));

        // The view is clamped to the map by setViewSize.
        setViewSize(0, viewWidth, viewHeight);
        // A map smaller than the view is centred; a 96-pixel map in a 128-pixel view gets 16.
        GameCanvas.mapOffsetX = (viewWidth - layerInfo[12]) >> 1;
        GameCanvas.mapOffsetY = (viewHeight - layerInfo[13]) >> 1;
        // The screen position of the map sets the buffer alignment used by refreshRegion.
        setOffset(layers[0], originX + GameCanvas.mapOffsetX, originY + GameCanvas.mapOffsetY);
        buildCellFlags(0);
        actionDelay = 0;
        animTick = 0;

        // The level header's start action is an offset from action 228.
        if (startAction == -1)
            pendingAction = -1;
        else
            pendingAction = 228 + startAction;
    }

    public static void initPlayer() {
        player = (GrapplePlayer) actors[0];
        player.respawn();
        // Level 2 gives 2 * 3 * 100 = 600.
        maxExp = (saveState[1] & 0xFF) * ((saveState[1] & 0xFF) + 1) * 100;
        // Bit 1 makes renderHud recompute the bars.
        stateFlags |= 0x2;
    }

    public static void restartLevel() {
        // Clears the pause bit 0x4.
        stateFlags &= ~0x4;
        stateFlags |= 0x2;
        drawOrder = new int[20];
        drawCount = 0;
        // The player is placed before the sprites are spawned around the view.
        player.placeOnMap();
        updateVisibleSprites();
        textQueueCursor = 0; risingTextCount = 0; landingTextCount = 0;
        for (int i=0; i<textQueuePos.length; i++)
            textQueuePos[i] = -1;

        // Picks the play mode from the level id, which ends loading.
        updateGameMode();

        // Bit 0, set by centerView, clears keys held from the menu on the first start.
        if ((stateFlags & 0x1) != 0)
            heldKeys = 0;

        stateFlags &= ~0x1;
        // The image file stays cached for the level.
        clearCache(2);
        if (pendingAction == -1)
            System.gc();
        // 0x1000 marks a beaten boss: the level tune is skipped, the marked tiles are opened and
        // 0x200000 is set.
        if ((stateFlags & 0x1000) == 0)
            playMusic(levelMusic, true);
        if ((stateFlags & 0x1000) != 0) {
            drawMarkedTiles();
            stateFlags |= 0x200000;
        }
        dirty = false;
    }

    public static void handleGameKey(int key) {
        // An open dialog takes every key.
        if ((stateFlags & 0x80) != 0) {

            handleDialogKey(key);
        } else if (GameCanvas.gameMode == 1 || GameCanvas.gameMode == 10) {
            // Inside this branch the mode is 1 or 10, so only mode 1 queues action 0xF4 here.
            if ((key == -21 || key == Canvas.KEY_STAR) && GameCanvas.gameMode != 9 && GameCanvas.gameMode != 10) {
                actionDelay = 0;
                pendingAction = 0xF4;
            } else if (key == -22 || (heldKeys&0x1) != 0) {
                // Fire starts the touched trigger only when no dialog is open and 0x800000 is set,
                // which renderHud sets after a screen clear.
                if (touchedTrigger != -1 && (stateFlags & 0x80) == 0 && (stateFlags & 0x800000) != 0) {
                    actionDelay = 0;
                    // Only the low 12 bits of touchedTrigger are added to the base id 228.
                    pendingAction = 228 + ((touchedTrigger & 0xFFFF) & 0xFFF);

                    int entryValue = findEntryValue(0, pendingAction);
                    // A lookup of -2 or an action already done blocks it and sets player status
                    // 0x2000; a value of 0 or more replaces the action.
                    if (entryValue == -2 || getBit(saveState, pendingAction - 228, 0, 1, actionFlagsOffset)) {
                        pendingAction = -1;
                        player.status |= 0x2000;
                    } else if (entryValue > -1) {
                        pendingAction = entryValue;
                    }
                } else if ((player.status&0x20) != 0)
                    player.status |= 0x2000;
            } else if (key == Canvas.KEY_NUM0) {
                // cycle to the next slot whose bit is set in saveState[0]
                player.status &= ~0x8220;
                // saveState[15] is the chosen slot and saveState[0] the bits of slots that are
                // enabled.
                int slot = saveState[15];
                // Picks the next slot above the current one whose bit is set in saveState[0],
                // among slots 0 to 3. With bits 0b1010, slot 1 goes to 3. From slot 3 it wraps to
                // 0 without checking bit 0.
                while (++slot < 4) {
                    if ((saveState[0]&(1<<slot)) != 0) {
                        saveState[15] = (byte) slot;
                        break;
                    }
                }
                if (slot >= 4) {
                    slot = 0;
                    saveState[15] = (byte) slot;
                }
                // The HUD and player images are refreshed for the new slot.
                stateFlags |= 2;
                player.applyImages(false);
            }
        }
    }

    /**
     * Per-frame update of the current game mode: updates the player and the active
     * sprites, builds the draw order and handles mode transitions. Returns true when
     * the mode handler ended the frame early.
     */
    public static boolean updateGameState() {
        // Flag 0x4000 restarts the level tune once.
        if ((stateFlags & 0x4000) != 0) {
            stateFlags &= ~0x4000;
            playMusic(levelMusic, true);
        }
        // The block runs when no dialog is open or the dialog asked for a redraw; unknown modes
        // leave it through break frame.
        frame:
        if ((stateFlags & 0x80) == 0 || (stateFlags & 0x80) != 0 && (dirtyFlags & 0x1) != 0) {
            switch (GameCanvas.gameMode) {
                case 0: {
                    // Loading runs one step per call.
                    runLoadStep();
                    return true;
                }

                case 1: case 10: {
                } break;

                case 4: {
                    // Mode 4 leads to menu state 6 with GameCanvas flag 0x4000.
                    GameCanvas.nextState      = 0x6;
                    GameCanvas.flags |= (0xA|0x4000);
                    cleanupState();
                    return true;
                }

                case 8: {
                    // Mode 8 saves any pending save and returns to menu state 1.
                    commitPendingSave();
                    GameCanvas.nextState      = 1;
                    GameCanvas.flags |= 0xa;
                    cleanupState();
                    return true;
                }

                case 5: {
                    releaseLevel(false);
                    byte savedLevel = saveState[25];
                    // The level in saveState[25] is read before loading and written back
                    // afterwards, so it wins over the level held in the save slot.
                    loadSaveSlot(currentSlot, 0);
                    saveState[27] = savedLevel;
                    // The previous level comes from the stored value.
                    saveState[28] = saveState[26];

                    player.respawn();
                    // loadStep 1 reloads only the level, keeping the banks and player.
                    loadStep = 1;
                    GameCanvas.gameMode = 0;
                    stateFlags &= ~0x10;
                    return true;
                }

                case 7: {
                    stateFlags &= ~0x8;
                    releaseLevel(false);
                    saveState[28] = saveState[27];
                    // Mode 7 stores the current level as previous and switches to pendingLevel.
                    saveState[27] = (byte)(pendingLevel&0xFF);

                    loadStep = 1;
                    GameCanvas.gameMode = 0;
                    return true;
                }

                case 9: {
                    // Mode 9 sets player status 2 and hides the HUD with 0x100000.
                    player.status  = 2;
                    stateFlags |= 0x100000;
                } break;

                default:
                    break frame;
            }

            // Bit 0x4 pauses all updates.
            if ((stateFlags & 0x4) == 0) {
                if ((stateFlags & 0x80) != 0) {
                    // With a dialog open only the paint order is rebuilt; nothing moves.
                    drawCount = 0;
                    drawOrder[drawCount++] = (0 | (toLocalY(0, player.worldY>>8)&0xFFFF));
                    for (int i = 0; i < 16; i++) {
                        Enemy s = (Enemy)actors[2+i];
                        // Sprites with depth 1024 or more are painted later by renderHud, above
                        // the sorted ones.
                        if ((s.status & 0x10) != 0 && s.depth < 1024)
                            drawOrder[drawCount++] = (0x10000|(2+i&0xFF)<<24|(s.depth&0xFFFF));
                    }
                    stateFlags |= 0x40;
                } else {
                    if ((stateFlags & 0x10) != 0) {
                        // A timed effect ends when its countdown falls below zero.
                        effectDuration--;
                        if (effectDuration < 0) {
                            effectDuration = 0;
                            setTimedEffect(false, 0x00000000, false);
                        }
                    }


                    drawCount = 0;
                    if ((stateFlags&0x4) == 0) player.update();

                    player.updateCamera();
                    // Screen positions in 8.8 fixed point: map offset plus position relative to
                    // the view.
                    player.posX = ((GameCanvas.mapOffsetX<<8) + GameCore.toLocalXFixed(0, player.worldX));
                    player.posY = ((GameCanvas.mapOffsetY<<8) + GameCore.toLocalYFixed(0, player.worldY));
                    drawOrder[drawCount++] = (0 | (toLocalY(0, player.worldY>>8)&0xFFFF));
                    for (int i = 0; i < 16; i++) {
                        Enemy s = (Enemy)actors[2+i];
                        if ((s.status&0x10) != 0) {
                            // Sprites are frozen while paused or while 0x100 waits.
                            if ((stateFlags & (0x4|0x100)) == 0)
                                s.update();

                            if ((s.status&0x10) != 0) {
                                s.posX = ((GameCanvas.mapOffsetX<<8) + GameCore.toLocalXFixed(0, s.worldX));
                                s.posY = ((GameCanvas.mapOffsetY<<8) + GameCore.toLocalYFixed(0, s.worldY));
                                // Actor kinds 1 to 3 write their position back to their entity,
                                // unless it is locked or the sprite is in state 19.
                                if ((s.actorKind == 3 || s.actorKind == 1 || s.actorKind == 2)
                                        && s.entitySlot != -1 && (entityInfo[s.entitySlot]&0x1) == 0 && s.state != 19) {
                                    entityX[s.entitySlot] = (short)(s.worldX >> 8);
                                    entityY[s.entitySlot] = (short)(s.worldY >> 8);
                                }
                                if (s.depth < 1024)
                                    drawOrder[drawCount++] = (0x10000|(2+i&0xFF)<<24|(s.depth&0xFFFF));
                            }
                        }
                    }

                    if (GameCanvas.gameMode == 10) {
                        // A count of 250 or more is capped; -6 is 250 as an unsigned byte.
                        if ((saveState[30] & 0xFF) >= 250)
                            saveState[30] = -6;

                        animTick++;
                        // After 120 ticks or at the cap the timed level ends with action 245, or
                        // 265 in level 203.
                        if (animTick > 120 || (saveState[30] & 0xFF) >= 250) {
                            animTick = 0;
                            stateFlags |= 0x200000;
                            if ((saveState[27] & 0xFF) != 203) {
                                startLevel(245);
                            } else {
                                startLevel(265);
                            }
                        }
                    }

                    if ((stateFlags & 0x100) != 0) {
                        // A deferred start waits until the player clears status 0x800, then
                        // freezes enemies and opens the dialog.
                        if ((player.status&0x800) == 0) {
                            if ((stateFlags & 0x10) == 0) {
                                stateFlags |= 0x01000000;
                                setTimedEffect(true, 100000000, false);
                            }
                            player.state = 0;
                            stateFlags &= ~0x100;
                            stateFlags |= 0x80;
                            player.status               |= 0x2;
                            openDialog(pendingLevel, -1, screenWidth);
                        }
                    } else {
                        // actionDelay counts down; the queued action runs at 0 unless 0x200 holds
                        // it.
                        --actionDelay;
                        if ((stateFlags & 0x200) == 0 && actionDelay <= 0) {
                            actionDelay = 0;
                            applyPendingAction();
                        }
                    }


                    stateFlags |= 0x40;
                    // 0x8 from tryEnterState switches to mode 7 for the next call.
                    if ((stateFlags & 0x8) != 0) {
                        // Mode 7 loads pendingLevel on the next call and stores the previous level
                        // in saveState[28].
                        GameCanvas.gameMode = 7;
                    }
                }
            }
        }

        if ((stateFlags & 0x80) != 0) {
            // updateDialog returns true only when the dialog has ended.
            if(!updateDialog()){
                // State 31 runs the event effects once, then pages through the text.
                if (dialogState == 31) {
                	runStepEvents();
                    dialogState = 33;
                } else if (dialogState == 32) {
                        // State 32 runs the answer; the confirmation flag is true when the
                        // highlight in bits 16 to 23 is 0.
                        executeCommand(dialogTextId, cursorPos>>8&0xFF, cursorPos&0xFF, ((cursorPos>>16&0xFF)==0));
                }
            } else {
                endLevel();
            }
        }
        return false;
    }

    public static void renderHud(Graphics graphics) {
        // A clear request fills the screen black and sets 0x800000.
        if ((stateFlags & 1024) != 0) {
            stateFlags &= -1025;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            stateFlags |= 8388608;
        }
        // The map is drawn only in play modes and when 0x40 asks for it.
        if ((GameCanvas.gameMode == 1 || GameCanvas.gameMode == 9 || GameCanvas.gameMode == 10) && (stateFlags & 64) != 0) {
            paintLayer(0, graphics, originX + GameCanvas.mapOffsetX, originY + GameCanvas.mapOffsetY, false);
            // Sorted sprites are drawn over the map, then floating text, then deep sprites.
            paintSpriteQueue(graphics);
            drawTextQueue(graphics);
            for (int typeIndex = 0; typeIndex < 16; typeIndex++) {
                Enemy sprite = (Enemy) actors[2 + typeIndex];
                if ((sprite.status & 16) != 0 && sprite.depth >= 1024) {
                    sprite.paint(graphics);
                }
            }
            graphics.setColor(0);
            int shiftX = originX + GameCanvas.mapOffsetX;
            // The margins outside the map are filled black on every side.
            if (shiftX > 0) {
                graphics.fillRect(0, 0, shiftX + 1, screenHeight);
                graphics.fillRect(screenWidth - shiftX - 1, 0, shiftX + 1, screenHeight);
            }
            int shiftY = originY + GameCanvas.mapOffsetY;
            if (shiftY > 0) {
                graphics.fillRect(0, 0, screenWidth, shiftY + 1);
                graphics.fillRect(0, screenHeight - shiftY - 1, screenWidth, shiftY + 1);
            }
            if ((stateFlags & 1048576) == 0) {
                // The HUD is drawn in screen space, so the origin is cleared while it is painted
                int savedOriginX = originX;
                int savedOriginY = originY;
                originY = 0;
                originX = 0;
                iconSprite.drawFrame(graphics, 0, 0, 0, 0, true, 0);
                if (saveState[15] != 0) {
                    player.chainA.drawFrame(graphics, 7, 10, 0, saveState[15], true, 0);
                }
                if ((stateFlags & 2) != 0) {
                    // The bar is 21 pixels wide; maxExp 600, base 200 and value 400 give 200 * 21
                    // / 400 = 10. A zero span gives 0.
                    energyBarWidth = maxExp - readInt(saveState, 9) == 0 ? 0 : (readInt(saveState, 5) - readInt(saveState, 9)) * 21 / (maxExp - readInt(saveState, 9));
                    // The other bar scales the short at offset 2 by the player's maximum to 21
                    // pixels.
                    healthBarWidth = readShort(saveState, 2) * 21 / player.maxHealth;
                }
                // Digits are formatted into digitChars in reverse order and drawn from the digit strip
                int healthX = 12;
                int healthY = 0;
                int healthDigits = drawNumber(null, readShort(saveState, 2), 0, 0, 0, false, -1);
                // Numbers are right-aligned to two digits: one digit starts at x + 3, two at x -
                // 1.
                int healthDrawX = healthX + (4 * (2 - healthDigits) - 1);
                while (--healthDigits >= 0) {
                    graphics.drawRegion(imageBanks[7].images[0], (digitChars[healthDigits] - 48) * 6, 0, 6, 7, 0, originX + healthDrawX, originY + healthY, Graphics.TOP | Graphics.LEFT);
                    healthDrawX += 4;
                }
                int levelX = 12;
                int levelY = 6;
                int levelDigits = drawNumber(null, 1 + (saveState[1] & 255), 0, 0, 0, false, -1);
                int levelDrawX = levelX + (4 * (2 - levelDigits) - 1);
                while (--levelDigits >= 0) {
                    graphics.drawRegion(imageBanks[7].images[0], (digitChars[levelDigits] - 48) * 6, 0, 6, 7, 0, originX + levelDrawX, originY + levelY, Graphics.TOP | Graphics.LEFT);
                    levelDrawX += 4;
                }
                int panelX = originX + screenWidth - 53;
                iconSprite.drawFrame(graphics, panelX, 0, 0, 1, true, 0);
                panelX += 9;
                int counterY = 2;
                int firstDigits = drawNumber(null, saveState[13] & 255, 0, 0, 0, false, -1);
                int firstDrawX = panelX + (4 * (2 - firstDigits) - 1);
                while (--firstDigits >= 0) {
                    graphics.drawRegion(imageBanks[7].images[0], (digitChars[firstDigits] - 48) * 6, 0, 6, 7, 0, originX + firstDrawX, originY + counterY, Graphics.TOP | Graphics.LEFT);
                    firstDrawX += 4;
                }
                int secondX = originX + screenWidth - 34 + 7;
                int secondDigits = drawNumber(null, saveState[14] & 255, 0, 0, 0, false, -1);
                int secondDrawX = secondX + (4 * (2 - secondDigits) - 1);
                while (--secondDigits >= 0) {
                    graphics.drawRegion(imageBanks[7].images[0], (digitChars[secondDigits] - 48) * 6, 0, 6, 7, 0, originX + secondDrawX, originY + counterY, Graphics.TOP | Graphics.LEFT);
                    secondDrawX += 4;
                }
                int thirdX = originX + screenWidth - 34 + 24;
                int thirdDigits = drawNumber(null, saveState[24] & 255, 0, 0, 0, false, -1);
                int thirdDrawX = thirdX + (4 * (2 - thirdDigits) - 1);
                while (--thirdDigits >= 0) {
                    graphics.drawRegion(imageBanks[7].images[0], (digitChars[thirdDigits] - 48) * 6, 0, 6, 7, 0, originX + thirdDrawX, originY + counterY, Graphics.TOP | Graphics.LEFT);
                    thirdDrawX += 4;
                }
                int moneyDigits = drawNumber(null, readInt(saveState, 20), 0, 0, 0, false, -1);
                // This number is right-aligned so it ends 3 pixels before the screen edge.
                int moneyDrawX = originX + screenWidth - 34 + 31 - moneyDigits * 4;
                int moneyY = 11;
                while (--moneyDigits >= 0) {
                    graphics.drawRegion(imageBanks[7].images[0], (digitChars[moneyDigits] - 48) * 6, 0, 6, 7, 0, originX + moneyDrawX, originY + moneyY, Graphics.TOP | Graphics.LEFT);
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
                    // Item bits come in pairs; the first bit of pair i is tested, bit 2 for i = 1.
                    if (getBit(saveState, 0 + starIndex, 0, 2, itemBitsOffset)) {
                        iconSprite.drawFrame(graphics, centerX + 9 - 3, 0, 0, 2 + starIndex, true, 0);
                    }
                    centerX += 9;
                }
                // This bar is drawn in world space, so it uses the saved origin. bossMaxHealth must
                // be nonzero.
                if ((stateFlags & 2048) != 0 && (stateFlags & 4096) == 0) {
                    int barX = 0;
                    int barTop = savedOriginY + viewHeight - 4;
                    graphics.setColor(16777215);
                    graphics.fillRect(savedOriginX + barX - 1, barTop - 1, viewWidth - 0 + 4, 5);
                    graphics.setColor(16711680);
                    graphics.fillRect(savedOriginX + barX, barTop, viewWidth - 0 + 2, 3);
                    graphics.setColor(16776960);
                    graphics.fillRect(savedOriginX + barX + 1, barTop + 1, (viewWidth - 0) * bossHealth / bossMaxHealth, 1);
                }
                if (GameCanvas.gameMode == 10) {
                    int timerX = (screenWidth >> 1) - 12;
                    int timerY = 12;
                    // Ticks are shown as seconds, 12 ticks each; animTick 30 leaves 90, shown as
                    // 07 and then 50.
                    int wholeDigits = drawNumber(null, (120 - animTick) / 12, 0, 0, 2, false, -1);
                    while (--wholeDigits >= 0) {
                        graphics.drawRegion(imageBanks[7].images[0], (digitChars[wholeDigits] - 48) * 6, 0, 6, 7, 0, originX + timerX, originY + timerY, Graphics.TOP | Graphics.LEFT);
                        timerX += 4;
                    }
                    // Separator glyph between the whole and fractional part
                    graphics.drawRegion(imageBanks[7].images[0], 60, 0, 6, 7, 0, originX + timerX, originY + timerY, Graphics.TOP | Graphics.LEFT);
                    timerX += 4;
                    int wholePart = (120 - animTick) / 12 << 8;
                    // The fraction is (90 * 256 / 12 - 7 * 256) * 100 >> 8 = 128 * 100 >> 8 = 50;
                    // both parts are padded to two digits.
                    int fractionDigits = drawNumber(null, ((120 - animTick << 8) / 12 - wholePart) * 100 >> 8, 0, 0, 2, false, -1);
                    while (--fractionDigits >= 0) {
                        graphics.drawRegion(imageBanks[7].images[0], (digitChars[fractionDigits] - 48) * 6, 0, 6, 7, 0, originX + timerX, originY + timerY, Graphics.TOP | Graphics.LEFT);
                        timerX += 4;
                    }
                }
                originX = savedOriginX;
                originY = savedOriginY;
            }

            // Clears bit 1 so the bars are recomputed only on request.
            stateFlags &= -3;
        }

        if ((stateFlags & 128) != 0) {
            // The dialog box sits at the screen bottom, drawn in screen space.
            drawDialogBox(graphics, 0, -originX, -originY + screenHeight - areaHeight);
            paintMessageBar(graphics);
        }

    }

    public static void paintSpriteQueue(Graphics graphics) {
        if (drawCount != 0) {
            // Exchange sort ascending on the signed low 16 bits, so sprites lower on screen are
            // painted later, on top.
            for (int iOuter = 0; iOuter < drawCount - 1; ++iOuter) {
                for (int iInner = iOuter + 1; iInner < drawCount; ++iInner) {
                    int queueOuter = drawOrder[iOuter];
                    int queueInner = drawOrder[iInner];
                    if ((short) (queueOuter & '\uffff') > (short) (queueInner & '\uffff')) {
                        drawOrder[iOuter] = queueInner;
                        drawOrder[iInner] = queueOuter;
                    }
                }
            }

            for (int queueIndex = 0; queueIndex < drawCount; ++queueIndex) {
                int queueValue = drawOrder[queueIndex];
                int spriteKind = queueValue >> 16 & 255;
                // The top byte is the actor slot, set only for enemies.
                int spriteSlot = queueValue >> 24;
                switch (spriteKind) {
                    case 0:
                        player.paint(graphics);
                        break;
                    case 1:
                        ((Enemy) actors[spriteSlot]).paint(graphics);
                }
            }
        }

    }

    public static void setTimedEffect(boolean type, int value, boolean flag) {
        if (type) {
            if (value <= 0) {
                return;
            }

            // A positive duration starts the effect and sets bit 0x10, which updateGameState
            // counts down.
            effectDuration = value;
            stateFlags |= 16;
            // With flag, player status 2 is set and 32 records that it must be cleared again.
            if (flag && (player.status & 2) == 0) {
                stateFlags |= 32;
                player.status |= 2;
            }
        } else {
            if ((stateFlags & 32) != 0) {
                player.status &= -3;
            }

            // Clears 0x10 and 0x20.
            stateFlags &= -49;
        }

        for (int i = 0; i < 16; ++i) {
            Enemy sprite = (Enemy) actors[2 + i];
            // Every live enemy gets status bit 2 set or cleared with the effect.
            if ((sprite.status & 16) != 0) {
                if (type) {
                    sprite.status |= 2;
                } else {
                    sprite.status &= -3;
                }
            }
        }

    }

    public static int allocUnit(int x, int y, int action, int itemIndex, int value, int extra, int mode) {
        for (int slot = 0; slot < 16; ++slot) {
            Enemy sprite = (Enemy) actors[2 + slot];
            // The first actor without status 0x10 is free and is given the action.
            if ((sprite.status & 16) == 0) {
                switch (action) {
                    case 1:
                        if (mode == 0) {
                            sprite.spawnAs(x, y, itemIndex, value);
                        } else if (mode == 1) {
                            // unitTypeTable has 16-byte rows, and byte 13 links to another item (-1
                            // means none). The linked item's byte 0 must appear in loadOrder.
                            byte refType = unitTypeTable[itemIndex * 16 + 13];
                            if (refType == -1) {
                                return -1;
                            }

                            int linkedItem = refType & 255;
                            int recipeKind = unitTypeTable[linkedItem * 16 + 0] & 255;
                            int recipeRef = -1;

                            // The linked unit spawns only if its piece has a bank loaded this
                            // level.
                            for (int iItem = 0; iItem < loadOrder.length; ++iItem) {
                                if (loadOrder[iItem] == recipeKind) {
                                    recipeRef = iItem;
                                    break;
                                }
                            }

                            if (recipeRef == -1) {
                                return -1;
                            }

                            sprite.spawnAs(x, y, action, linkedItem);
                            // 0x400 marks a linked spawn, which countSelectedUnits counts; it has
                            // no entity.
                            sprite.status |= 1024;
                            sprite.entitySlot = -1;
                        }
                        break;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                    case 14:
                    case 15:
                        sprite.setAction(action, x, y, value, mode, extra);
                        break;
                    case 6:
                        int effectVal;
                        if (itemIndex == -1) {
                            // Action 6 with no item picks one of 16 eventData entries at random;
                            // -1 there spawns nothing.
                            effectVal = randomRange(0, 15);
                            effectVal = eventData[effectVal];
                        } else {
                            effectVal = itemIndex;
                        }

                        if (effectVal == -1) {
                            return -1;
                        }

                        sprite.setAction(action, x, y, value, effectVal, 0);
                        break;
                    case 10:
                    case 11:
                        sprite.setAction(action, x, y, extra, itemIndex, value);
                        break;
                    case 12:
                        sprite.setAction(action, x, y, value, itemIndex, 0);
                }

                // Returns the actor index, 2 to 17.
                return 2 + slot;
            }
        }

        return -1;
    }

    public static boolean hasFreeSlot() {
        for (int slot = 0; slot < 16; ++slot) {
            Enemy sprite = (Enemy) actors[2 + slot];
            if ((sprite.status & 16) == 0) {
                return true;
            }
        }

        return false;
    }

    public static int countSelectedUnits() {
        int result = 0;

        for (int slot = 0; slot < 16; ++slot) {
            Enemy sprite = (Enemy) actors[2 + slot];
            // 1040 is 0x410: live (0x10) and linked (0x400).
            if ((sprite.status & 1040) == 1040) {
                ++result;
            }
        }

        return result;
    }

    public static int countUnitsOfType(int unitType) {
        int result = 0;

        for (int slot = 0; slot < 16; ++slot) {
            Enemy sprite = (Enemy) actors[2 + slot];
            if ((sprite.status & 16) != 0 && sprite.actorKind == unitType) {
                ++result;
            }
        }

        return result;
    }

    public static void updateGameMode() {
        int modeValue = saveState[27] & 255;
        // A few level ids select mode 9 and hide the HUD, others mode 10 with its timer, the rest
        // mode 1.
        if (modeValue != 169 && modeValue != 204) {
            stateFlags &= -1048577;
            if (modeValue != 147 && modeValue != 173 && modeValue != 182 && modeValue != 203) {
                GameCanvas.gameMode = 1;
            } else {
                GameCanvas.gameMode = 10;
            }
        } else {
            GameCanvas.gameMode = 9;
            stateFlags |= 1048576;
        }

    }

    public static void applyPendingAction() {
        if (pendingAction != -1) {
            triggerAction(pendingAction);
            // Each queued action runs once.
            pendingAction = -1;
        }

    }

    public static void triggerAction(int actionIndex) {
        int startNow = 1;
        // readFlag marks once-only actions: done ones do not start again, new ones are marked
        // done.
        if (readFlag(actionIndex)) {
            if (getBit(saveState, actionIndex - 228, 0, 1, actionFlagsOffset)) {
                startNow = 0;
            } else {
                setBit(saveState, actionIndex - 228, 0, 1, actionFlagsOffset);
            }
        }

        // Once-only actions already have their bit set here, so only repeatable actions in 238 to
        // 259 reach the threshold check.
        if (!getBit(saveState, actionIndex - 228, 0, 1, actionFlagsOffset) && actionIndex >= 238 && actionIndex < 260) {
            int flagIndex = (actionIndex - 238) * 16;
            byte triggerType = actionTable[0 + flagIndex];
            byte limitValue = actionTable[4 + flagIndex];
            byte limitIndex = actionTable[1 + flagIndex];
            int levelValue = actionTable[5 + flagIndex] & 255;
            // A type-4 row fires once saveState[limitIndex] reaches the row's threshold. It
            // stores the row's level value in saveState[30], which runStepEvents later resets,
            // and then starts action 245 instead.
            if (triggerType == 4 && limitValue <= saveState[limitIndex]) {
                saveState[30] = (byte) levelValue;
                setBit(saveState, actionIndex - 228, 0, 1, actionFlagsOffset);
                saveState[4] += 2;
                actionIndex = 245;
            }
        }

        if (startNow != 0) {
            // Once-only actions that were already done do not start.
            startLevel(actionIndex);
        }

    }

    public static void startLevel(int levelId) {
        boolean deferred = false;
        animTick = 0;
        // -33313 is ~0x8220, the same bits handleGameKey clears.
        player.status &= -33313;

        for (int stageIndex = 0; stageIndex < 1; ++stageIndex) {
            // One action id listed at eventData[20] is deferred: the player animates first and the
            // dialog opens later.
            if ((eventData[20 + stageIndex] & 255) == levelId) {
                deferred = true;
                break;
            }
        }

        if (deferred) {
            player.state = 5;
            player.applyImages(true);
            player.chainA.flip = 0;
            player.chainA.setAnimation(150);
            player.status |= 2048;
            pendingLevel = levelId;
            // 0x100 makes updateGameState open the dialog once player status 0x800 clears.
            stateFlags |= 256;
        } else {
            if ((stateFlags & 16) == 0) {
                // Enemies freeze during the dialog; 0x1000000 tells endLevel to undo it.
                stateFlags |= 16777216;
                setTimedEffect(true, 100000000, false);
            }

            stateFlags |= 128;
            player.status |= 2;
            openDialog(levelId, -1, screenWidth);
        }

    }

    public static void endLevel() {
        boolean applyBonus = true;
        player.applyImages(false);
        if ((stateFlags & 16777216) != 0) {
            stateFlags &= -16777217;
            setTimedEffect(false, 0, false);
        }

        player.status &= -3;
        updateGameMode();
        // Dialog 289 reloads the slot (mode 5); flag 0x40000 saves and quits (mode 8).
        if (dialogTextId == 289) {
            GameCanvas.gameMode = 5;
        } else if ((stateFlags & 262144) != 0) {
            GameCanvas.gameMode = 8;
            stateFlags &= -262145;
        }

        stateFlags &= -129;
        // Clears the dialog bit 0x80 and asks for a screen clear.
        stateFlags |= 1024;
        // dirty is set by executeCommand and cleared only on success, so a failed command skips
        // the bonus.
        if (dirty) {
            applyBonus = false;
        }

        if (applyBonus) {
            applyEffectBonus(0, dialogTextId);
            updateSpriteFlags();
        }

        // Clears 0x800000 so triggers wait for the next screen clear.
        stateFlags &= -8388609;
        clearCache(2);
        System.gc();
    }

    public static void runStepEvents() {
        if (activeText != null) {
            // Flag 0x2000 lets the tune of speaker 11 or 12 play once until the flag is cleared.
            if ((stateFlags & 0x2000) == 0) {
                if (speakerId == 11) {
                    stateFlags |= 0x2000;
                    playMusic(10, false);
                } else if (speakerId == 12) {
                    stateFlags |= 0x2000;
                    playMusic(13, false);
                }
            }
            if (dialogTextId >= 238 && dialogTextId < 260) {
                // Action rows are 16 bytes starting at action 238.
                int eventBase = (dialogTextId - 238) * 16;
                int triggerType = actionTable[0 + eventBase] & 255;
                int msgType = actionTable[2 + eventBase] & 255;
                byte multiplierIndex = actionTable[7 + eventBase];
                int amount = actionTable[5 + eventBase] & 255;
                if ((saveState[27] & 255) == 147) {
                    amount = 3;
                }

                if ((saveState[27] & 255) == 182) {
                    amount = 15;
                }

                int multiplier;
                if (multiplierIndex == -1) {
                    multiplier = 1;
                } else {
                    // Byte 7 names a save byte that multiplies the amount; -1 means 1.
                    multiplier = saveState[multiplierIndex] & 255;
                }

                // The reward is written into the first run of '~' in the dialog text.
                fillPlaceholder(0, 0, multiplier * amount, null);
                if (triggerType == 3 && msgType == 20) {
                    addMoney(multiplier * amount);
                }

                // Resets the value the type-4 trigger stored.
                saveState[30] = 0;
            }

        }
    }

    public static void paintMessageBar(Graphics graphics) {
        if (speakerId >= 0) {
            // The name bar sits right above the dialog box.
            int barBottom = screenHeight - areaHeight;
            // speakerId indexes nameLines, and a negative value means no message.
            if (nameLines != null && speakerId < nameLines.length) {
                char[] tempText = activeText;
                int[] tempWidths = lineTable;
                // drawText reads activeText and lineTable. These are swapped to the message
                // table for this call and restored right after.
                activeText = nameChars;
                lineTable = nameLines;
                int barTop = barBottom - (textLineHeight + 2);
                graphics.setColor(7424473);
                graphics.fillRect(0, barTop, screenWidth, textLineHeight + 2);
                graphics.setColor(16777215);
                graphics.drawRect(0, barTop, screenWidth - 1, textLineHeight + 2);
                // Offsets cancel the origin that drawChars adds, so the bar is drawn in screen
                // space.
                drawText(graphics, speakerId, 3 - originX, barTop + 1 - originY, 0, 0, 0);
                activeText = tempText;
                lineTable = tempWidths;
            }
        }

    }

    public static void executeCommand(int typeId, int pane, int optionCount, boolean confirmed) {
        boolean result = false;
        dirty = true;
        // Action rows are 16 bytes from action 238, as in runStepEvents.
        int eventBase = (typeId - 238) * 16;
        byte flagType = actionTable[0 + eventBase];
        byte refIndexA = actionTable[1 + eventBase];
        int valueA;
        // Offset 20 is the 4-byte money value; other offsets are single save bytes.
        if (refIndexA == 20) {
            valueA = readInt(saveState, refIndexA);
        } else {
            valueA = saveState[refIndexA];
        }

        byte refIndexB = actionTable[2 + eventBase];
        int valueB;
        if (refIndexB == 20) {
            valueB = readInt(saveState, refIndexB);
        } else {
            valueB = saveState[refIndexB];
        }

        byte refIndexC = actionTable[3 + eventBase];
        int maxValue = actionTable[4 + eventBase] & 255;
        int costValue = actionTable[5 + eventBase] & 255;
        int stepValue = actionTable[6 + eventBase] & 255;
        // The multiplier comes from the row of dialogTextId, not typeId. So dialogTextId must also lie in
        // 238..259.
        byte levelMultiplier = actionTable[7 + (dialogTextId - 238) * 16];
        int multiplier;
        if (levelMultiplier == -1) {
            multiplier = 1;
        } else {
            multiplier = saveState[levelMultiplier];
        }

        // Each pane owns a byte pair at offsets 8+2(pane-1) and 9+2(pane-1) of the row.
        // Panes 1 to 4 stay inside the 16-byte row; pane 2 uses bytes 10 and 11.
        int offsetValue = (pane - 1) * 2 + eventBase;
        if (confirmed) {
            // animTick gathers the answers: each pane adds byte 8 of its pair when confirmed, byte
            // 9 otherwise.
            animTick += actionTable[8 + offsetValue];
        } else {
            animTick += actionTable[9 + offsetValue];
        }

        // While panes remain, command 2 moves to the next pane.
        if (pane < optionCount) {
            command = 2;
        } else {
            // The last pane succeeds when the cost can be paid, the target is under its maximum
            // and the answers add up to byte 6.
            if (valueA >= costValue * multiplier && valueB < maxValue && animTick == stepValue) {
                result = true;
                if (flagType == 1 || flagType == 0) {
                    if (refIndexA == 20) {
                        addMoney(-costValue * multiplier);
                    } else {
                        saveState[refIndexA] -= costValue * multiplier;
                    }

                    if (refIndexB == 20) {
                        // With money as target, byte 3 is the amount added; otherwise -1 adds one
                        // and any other value copies that save byte.
                        addMoney(refIndexC);
                    } else if (refIndexC == -1) {
                        saveState[refIndexB]++;
                    } else {
                        saveState[refIndexB] = saveState[refIndexC];
                    }
                }

                dirty = false;
                // Nonzero slot bytes turn on their slot bits.
                updateFlagsFromMemory();
            }

            if (flagType == 0) {
                // For type 0 rows the answer total picks: 0 quit, 1 save and quit, 3 save.
                switch (animTick) {
                    case 0:
                        stateFlags |= 262144;
                        break;
                    case 1:
                        stateFlags |= 262144;
                        saveGame();
                        break;
                    case 3:
                        saveGame();
                }
            }

            // updateDialog reads 3 as success and 4 as failure.
            if (result) {
                command = 3;
            } else {
                command = 4;
            }

            player.updateStats();
        }

    }

    public static void updateFlagsFromMemory() {
        for (int slotIndex = 0; slotIndex < 5; ++slotIndex) {
            // Nonzero bytes 16..20 set bits 1..5 of saveState[0]. For example, slot 2 sets 1<<3.
            // These bits are never cleared here.
            if (saveState[slotIndex + 16] != 0) {
                saveState[0] = (byte) (saveState[0] | 1 << slotIndex + 1);
            }
        }

    }

    public static int calcDamage(int atk, int boost, int def, int resistMask, boolean crit, int elemType, int elemIdx, int isMagic) {
        // damageKind reports the path taken: 0 plain, 7 when the element multiplier applied, 21 when
        // the base was negative (this overrides 7).
        damageKind = 0;
        int classBonus = 0;
        int multiplier = 1;
        // Element rules apply only to magic with a resistance mask and an element.
        if(resistMask != -1 && elemIdx != 0 && isMagic == 1) {
            int elemMult = 0;
            switch(elemIdx) {
            case 1:
                // Within a pair the second bit wins: the first gives -2, the second +2.
                if((resistMask & 0x1) != 0) elemMult = -2;
                if((resistMask & 0x2) != 0) elemMult = 2;
                break;
            case 2:
                if((resistMask & 0x4) != 0) elemMult = -2;
                if((resistMask & 0x8) != 0) elemMult = 2;
                break;
            case 3:
                if((resistMask & 0x10) != 0) elemMult = -2;
                if((resistMask & 0x20) != 0) elemMult = 2;
                break;
            }
            if(elemMult != 0) {
                int level = 2 + saveState[16 + (elemIdx - 1)];
                // Element 1 with byte 16 at 1, defence 100 and +2 gives level 3: 9 * (2048 / 2) >>
                // 10 = 9, plus 1, so 10.
                multiplier = (level * level * ((elemMult << 10) / (1 + def / 100)) >> 10) + elemMult / 2;
                damageKind = 7;
            }
            // The bonus is -1 or +1 with an element, 0 without.
            classBonus = elemMult / 2;
        }
        // Attack 100, boost 10, defence 1, no element and multiplier 1 give (20 + 10) * 10 / 20 *
        // 2 + 1 = 31; defence must not be zero.
        int base = (((atk / 5) + boost) * boost) * (1 + elemType / 30) / def / 20 * (1 + multiplier) + elemType / (def * 10) + multiplier;
        int absBase = Math.abs(base);
        int minV;
        int maxV;
        if (!crit) {
            // A normal hit takes 50 to 75 percent of the base, 15 to 23 for 31; a critical hit 90
            // to 100 percent.
            minV = 50 * absBase / 100;
            maxV = 75 * absBase / 100;
        } else {
            minV = 90 * absBase / 100;
            maxV = 100 * absBase / 100;
        }
        int result = randomRange(minV, maxV);
        if (base < 0) {
            // A negative base turns the result into healing or the reverse, with the bonus still
            // added.
            result = -result + classBonus;
            damageKind = 21;
        } else {
            result += classBonus;
        }
        if (result > 999) {
            result = 999;
        } else if (result < -999) {
            result = -999;
        }
        return result;
    }

    public static void applyStatus(int elemIdx, Enemy actor) {
        // Only a real actor, a negative element and typeFlags bit 1 (a boss) count.
        if (actor == null || elemIdx >= 0 || (actor.typeFlags & 2) == 0) {
            return;
        }
        // Sets bit saveFlagBit of the bit field that starts at byte objectFlagsOffset.
        setBit(saveState, actor.saveFlagBit, 0, 1, objectFlagsOffset);
        // Score byte 4 gains 3.
        saveState[4] += 3;
        stateFlags |= 0x1000;
        // Beating the boss opens the marked cells.
        drawMarkedTiles();
        // Event kind 1 is a defeat, keyed by the actor's type id.
        applyEffectBonus(1, actor.typeId);
        updateSpriteFlags();
    }

    public static void resetTimer(int typeId) {
        // Type ids from 6 queue action 290 at once.
        if (typeId >= 6) {
            actionDelay = 0;
            pendingAction = 290;
        }
    }

    public static void drawMarkedTiles() {
        for (int i = 0; i < cellFlags.length; i++) {
            int flags = cellFlags[i] & 0xFF;
            // Cells of kind 2 become kind 0 with index plus one; flags 0x0A become 0x0C.
            if ((flags & 0x3) == 2) {
                cellFlags[i] = (byte) (((flags >> 2) + 1) << 2 | 0x0);
                int y = i / layerInfo[1];
                int x = i - y * layerInfo[1];
                // Tile 63 is painted into the open cell.
                setTile(layers[0], x, y, 63, 0, false);
            }
        }
    }

    public static void applyEffectBonus(int eventKind, int eventId) {
        for (int entry = 0; entry < 31; entry++) {
            int base = entry * 3;
            // 31 triples of kind, id and delta.
            short kindKey = eventTable[base];
            short idKey = eventTable[base + 1];
            short delta = eventTable[base + 2];
            // Each of the 31 triples is (kind key, id key, delta). The loop does not stop at a
            // match, so a changed saveState[29] can match a later entry in the same call.
            if (idKey == eventId && kindKey == eventKind) {
                // saveState[29] is the current step; the matching entry adds its delta and 2 score
                // points.
                if (saveState[29] == entry) {
                    saveState[29] += delta;
                    saveState[4] += 2;
                    stateFlags |= 0x200000;
                }
                else if (delta <= 0) {
                    // At another step only entries with delta 0 or less apply, subtracting delta.
                    saveState[29] -= delta;
                    stateFlags |= 0x200000;
                }
            }
        }
    }

    public static int findEntryValue(int kind, int id) {
        short value = -1;
        // 38 columns per row of remapTable.
        for (int column = 0; column < 38; column++) {
            short kindKey = remapTable[column];
            // remapTable holds rows of 38: row 0 keys kind, row 1 keys id, and row 2 +
            // saveState[29] holds the value. Returns -1 when no column matches.
            if (remapTable[column + 38] == id && kindKey == kind) {
                value = remapTable[column + (2 + saveState[29]) * 38];
                break;
            }
        }
        return value;
    }

    public static void addMoney(int amount) {
        int money = readInt(saveState, 20);
        // The amount is capped above at 99999.
        if (money + amount > 99999) {
            money = 99999;
        } else {
            money += amount;
        }
        writeInt(saveState, 20, money);
    }

    public static void initSaveLayout() {
        optionFlags = 1;
        // Resource 43 lists the sizes of the save's bit sections.
        ByteReader byteReader = openResource(43);
        if (byteReader != null) {
            GameCore.dataBuffer = readBytes(byteReader, GameCore.readLength(byteReader));
            byteReader.data = null;
            GameCore.setBitBuffer(GameCore.dataBuffer);
            // Header bits in order: level count (8), action flags (8), first section (16), object
            // flags (16).
            GameCore.levelCount = GameCore.readBits(8);
            GameCore.actionFlagCount = GameCore.readBits(8);
            GameCore.firstSectionBits = GameCore.readBits(16);
            GameCore.objectFlagCount = GameCore.readBits(16);
            GameCore.itemSlotCount = 3;
        }
        // each section is a bit field rounded up to whole bytes
        GameCore.blockSize = 31 + (1 * GameCore.firstSectionBits + 7 >> 3);
        GameCore.actionFlagsOffset = GameCore.blockSize;
        GameCore.blockSize += (1 * GameCore.actionFlagCount + 7) >> 3;
        GameCore.objectFlagsOffset = GameCore.blockSize;
        GameCore.blockSize += (1 * GameCore.objectFlagCount + 7) >> 3;
        GameCore.itemBitsOffset = GameCore.blockSize;
        GameCore.blockSize += (2 * GameCore.itemSlotCount + 7) >> 3;
        GameCore.visitedLevelsOffset = GameCore.blockSize;
        GameCore.blockSize += (1 * GameCore.levelCount + 7) >> 3;
        // Three slots of blockSize; rawBytes adds the 8-byte header.
        GameCore.slotsByteCount = 3 * GameCore.blockSize;
        GameCore.rawBytes = new byte[GameCore.slotsByteCount + 8];
        GameCore.saveState = new byte[GameCore.blockSize];
        // saveState starts as a new game.
        GameCore.resetConfig();
    }

    public static void releaseBuffers() {
        dataBuffer = null;
        saveState = null;
        rawBytes = null;
    }

    public static boolean verifyChecksum() {
        // The header is read from bit 0 of rawBytes.
        GameCore.setBitBuffer(GameCore.rawBytes);
        GameCore.bitOffset = 0;
        byte magic0 = (byte)GameCore.readBits(8);
        byte magic1 = (byte)GameCore.readBits(8);
        byte magic2 = (byte)GameCore.readBits(8);
        GameCore.optionFlags = (byte)GameCore.readBits(8);
        // The checksum sits at header bytes 4 to 7 as two 16-bit halves, high half first.
        // optionFlags is taken from byte 3 even when the leading bytes do not match.
        int storedSum = (GameCore.readBits(16) << 16) + GameCore.readBits(16);
        if (magic0 == 6 && magic1 == 2 && magic2 == -124) {
            // The sum covers all three slots.
            return GameCore.checksum(8, GameCore.slotsByteCount) == storedSum;
        }
        return false;
    }

    public static void loadSaveSlot(int slot, int mode) {
        GameCore.setBitBuffer(GameCore.rawBytes);
        // + binds tighter than <<, so this is (8 + slot * blockSize) * 8 bits, past the 8-byte
        // header. Only mode 0 (read into saveState) and mode 1 (write from saveState) do
        // anything.
        GameCore.bitOffset = 8 + slot * GameCore.blockSize << 3;
        if (mode == 0) {
            // Mode 0 reads one slot into saveState.
            for (int i = 0; i < blockSize; i++) {
                GameCore.saveState[i] = (byte)GameCore.readBits(8);
            }
        }
        else if (mode == 1) {
            // Mode 1 writes saveState into one slot.
            for (int j = 0; j < blockSize; j++) {
                GameCore.writeBits(GameCore.saveState[j] & 0xFF, 8);
            }
        }
    }

    public static void flushSave() {
        // The stored record is read into rawBytes first, so saveGame writes one slot over the
        // other slots as stored.
        GameCore.loadRecord(GameCore.rawBytes);
    }

    public static int readBlockBits(int slot, int offset, int bitCount) {
        GameCore.setBitBuffer(GameCore.rawBytes);
        // Byte offset of the slot as a bit position. The whole sum is shifted.
        GameCore.bitOffset = 8 + slot * GameCore.blockSize + offset << 3;
        return GameCore.readBits(bitCount);
    }

    public static void writeBlockBits(int slot, int offset, int value, int bitCount) {
        GameCore.setBitBuffer(GameCore.rawBytes);
        // Same position as readBlockBits.
        GameCore.bitOffset = 8 + slot * GameCore.blockSize + offset << 3;
        GameCore.writeBits(value, bitCount);
    }

    public static void writeHeader() {
        GameCore.setBitBuffer(GameCore.rawBytes);
        GameCore.bitOffset = 0;
        GameCore.writeBits(6, 8);
        GameCore.writeBits(2, 8);
        GameCore.writeBits(-124, 8);
        GameCore.writeBits(GameCore.optionFlags, 8);
        // The checksum covers the slots as they are now.
        int sum = GameCore.checksum(8, GameCore.slotsByteCount);
        GameCore.writeBits(sum >> 16, 16);
        GameCore.writeBits(sum & 0xFFFF, 16);
        // The whole buffer, header and slots, is written to the record.
        GameCore.saveRecord(GameCore.rawBytes);
    }

    public static void saveGame() {
        flushSave();
        // The current slot overwrites its stored copy, and the header gets a new checksum.
        loadSaveSlot(currentSlot, 1);
        writeHeader();
    }

    public static int checksum(int start, int length) {
        int sum = 0;
        for (int i = start; i < start + length; i++) {
            // Bytes are summed as signed values.
            sum += GameCore.rawBytes[i];
        }
        return sum;
    }

    public static boolean readFlag(int flagId) {
        GameCore.setBitBuffer(GameCore.dataBuffer);
        // Flags are numbered from 228. They follow the header and two tables of levelCount 16-bit
        // entries, so flag 228 is the first bit of byte 6 + 4 * levelCount.
        GameCore.bitOffset = (6 + 4 * GameCore.levelCount << 3) + (flagId - 228);
        return GameCore.readBits(1) != 0;
    }

    public static int itemRecordIndex(int index, int base) {
        GameCore.setBitBuffer(GameCore.dataBuffer);
        // Entry index of the first 16-bit table, at byte 6 + 2 * index, added to base.
        GameCore.bitOffset = 6 + 2 * index << 3;
        return base + GameCore.readBits(16);
    }

    public static int unitRecordIndex(int index, int base) {
        GameCore.setBitBuffer(GameCore.dataBuffer);
        // The second table starts after the levelCount entries of the first.
        GameCore.bitOffset = 6 + GameCore.levelCount * 2 + 2 * index << 3;
        return base + GameCore.readBits(16);
    }

    public static void resetConfig() {
        // Zero everything, then set the new-game values.
        for (int i = 0; i < GameCore.saveState.length; i++) {
            GameCore.saveState[i] = 0;
        }
        // Only slot bit 0 is enabled at the start.
        GameCore.saveState[0] = 1;
        GameCore.saveState[1] = 0;
        GameCore.saveState[4] = 0;
        GameCore.saveState[13] = 1;
        GameCore.saveState[14] = 1;
        GameCore.saveState[15] = 0;
        GameCore.saveState[16] = 0;
        GameCore.saveState[17] = 0;
        GameCore.saveState[18] = 0;
        GameCore.saveState[19] = 0;
        GameCore.saveState[25] = -56; // 200
        GameCore.saveState[26] = -1;
        GameCore.saveState[27] = -56; // 200
        GameCore.saveState[28] = -1;
        GameCore.writeInt(GameCore.saveState, 20, 0);
        GameCore.saveState[24] = 0;
        GameCore.writeInt(GameCore.saveState, 9, 0);
        GameCore.writeInt(GameCore.saveState, 5, 0);
        // maxExp is level * (level + 1) * 100, where level is saveState[1], so level 0 gives 0.
        // Offset 2 stores level + 1.
        GameCore.maxExp = (GameCore.saveState[1] & 0xFF) * ((GameCore.saveState[1] & 0xFF) + 1) * 100;
        GameCore.writeShort(GameCore.saveState, 2, (short)((GameCore.saveState[1] & 0xFF) + 1));
    }

    public static void drawImageAligned(Graphics graphics, ImageSet imageSet, byte align) {
        int w = imageSet.images[0].getWidth();
        int h = imageSet.images[0].getHeight();
        int x = 0;
        int y = 0;
        // Both bits 1 and 4 centre vertically; both 2 and 8 centre horizontally.
        if((align & 0x5) == 5) {
            y = (viewHeight - h) >> 1;
        }
        if((align & 0xa) == 0xa) {
            x = (viewWidth - w) >> 1;
        }
        x += originX;
        y += originY;
        graphics.drawImage(imageSet.images[0], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setKeyState(int key, boolean pressed) {
        byte keyBits = GameCore.heldKeys;
        int mask = 0;
        // Fire and 5 map to bit 1; the arrows to 4, 8, 16 and 32.
        if(key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            mask = 1;
        } else if(key == Canvas.UP) {
            mask = 4;
        } else if(key == Canvas.DOWN) {
            mask = 8;
        } else if(key == Canvas.LEFT) {
            mask = 16;
        } else if(key == Canvas.RIGHT) {
            mask = 32;
        } else if(key == Canvas.KEY_NUM1) {
            // KEY_NUM1, 3, 7 and 9 set two bits at once: 16|4, 32|4, 16|8 and 32|8.
            mask = 20;
        } else if(key == Canvas.KEY_NUM3) {
            mask = 36;
        } else if(key == Canvas.KEY_NUM7) {
            mask = 24;
        } else if(key == Canvas.KEY_NUM9) {
            mask = 40;
        }
        // Bit 1 is cleared for every other id even when pressed is true. Unknown ids get mask 0 and
        // only clear bit 1.
        if(key != Canvas.FIRE && key != Canvas.KEY_NUM5) {
            keyBits = (byte)(keyBits & ~1);
        }
        if(pressed) {
            keyBits = (byte)(keyBits | mask);
        } else {
            keyBits = (byte)(keyBits & ~mask);
        }
        if(GameCore.heldKeys != keyBits) {
            GameCore.heldKeys = keyBits;
        }
    }

    public static int randomRange(int min, int max) {
        // Inclusive range: 0 and 15 give 16 values. max must not be below min.
        return min + (Math.abs(random.nextInt()) % (max - min + 1));
    }

    public static int drawSprite(Graphics graphics, int x, int y, int id, int frame, boolean useOffset, int transform, byte[] animData, byte[] moduleData, ImageSet imageSet) {
        // Each id has a 4-byte entry whose byte 1 is the frame count. frame is clamped to the last
        // frame; negative values are not clamped.
        int pos = id << 2;
        // Frame count minus one is the last frame.
        int lastFrame = (animData[pos + 1] & 0xFF) - 1;
        if(frame >= lastFrame) {
            frame = lastFrame;
        }
        // The frame's record follows the id's entry header and frame list; its position is the
        // stored frame index times 4.
        pos += 3 + (animData[pos + 1] & 0xFF) + ((animData[pos + 3 + frame] & 0xFF) << 2);
        // Frame record: flag byte, x offset, y offset, then the region index.
        int frameFlags = animData[pos++] & 0xFF;
        int flip = 0;
        // Bit 0 maps to TRANS_MIRROR (2) and bit 1 to TRANS_MIRROR_ROT180 (1), a vertical flip.
        // XOR with transform toggles each flip, and both together give TRANS_ROT180 (3).
        if((frameFlags & 0x1) != 0) {
            flip |= 2;
        }
        if((frameFlags & 0x2) != 0) {
            flip |= 1;
        }
        // The frame's flips are combined with the caller's transform.
        int drawTransform = flip ^ transform;
        // boxX and boxY receive the top-left corner the sprite is drawn at.
        boxX = originX + x;
        boxY = originY + y;
        if(!useOffset) {
            // Without offsets the two offset bytes are skipped.
            pos += 2;
        } else {
            // This is read before pos advances, so it takes the module index after the two offset
            // bytes, and +2 selects that module's width. A flipped sprite mirrors its offset
            // around the module.
            int widthPos = ((animData[pos +  2] & 0xFF) << 2) + 2;
            byte offsetX = animData[pos++];
            if((transform & 2) != 0) {
                boxX -= offsetX + ((moduleData[widthPos] & 0xFF) << 1);
            } else {
                boxX += offsetX;
            }
            if((transform & 1) != 0) {
                boxY -= (animData[pos++] + ((moduleData[widthPos + 1] & 0xFF) << 1));
            } else {
                boxY += animData[pos++];
            }
        }
        // Region rows are 4 bytes of x, y, width and height, stored halved.
        pos = (animData[pos] & 0xFF) << 2;
        int width = (moduleData[pos + 2] & 0xFF) << 1;
        int srcX = (moduleData[pos++] & 0xFF) << 1;
        int srcY = (moduleData[pos++] & 0xFF) << 1;
        int srcWidth = (moduleData[pos++] & 0xFF) << 1;
        int srcHeight = (moduleData[pos++] & 0xFF) << 1;
        graphics.drawRegion(imageSet.images[0], srcX, srcY, srcWidth, srcHeight, drawTransform, boxX, boxY, Graphics.TOP | Graphics.LEFT);
        // Returns the region width in pixels.
        return width;
    }

    public static int readInt(byte[] data, int off) {
        // Little-endian: byte off is the lowest.
        return ((data[off + 3] & 0xFF) << 24) + ((data[off + 2] & 0xFF) << 16) + ((data[off + 1] & 0xFF) << 8) + (data[off] & 0xFF);
    }

    public static int readShort(byte[] data, int off) {
        return ((data[off + 1] & 0xFF) << 8) + (data[off] & 0xFF);
    }

    public static void writeInt(byte[] data, int off, int i) {
        data[off + 3] = (byte)((i >> 24) & 0xFF);
        data[off + 2] = (byte)((i >> 16) & 0xFF);
        data[off + 1] = (byte)((i >> 8) & 0xFF);
        data[off] = (byte)(i & 0xFF);
    }

    public static void writeShort(byte[] data, int off, short i) {
        // Little-endian, like readShort.
        data[off] = (byte)(i & 0xFF);
        data[off + 1] = (byte)((i >> 8) & 0xFF);
    }

    public static boolean getBit(byte[] data, int x, int y, int w, int off) {
        // Bit x * w + y from the top bit of byte off; x 5, w 1, y 0 tests 0x04 of byte off.
        int i = x * w + y;
        return (data[off + (i >> 3)] & (1 << (7 - i % 8))) != 0;
    }

    public static void setBit(byte[] data, int x, int y, int w, int off) {
        int i = x * w + y;
        // Only sets bits; nothing here clears one.
        data[off + (i >> 3)] |= (1 << (7 - i % 8));
    }

    public static void initText() {
        // One spare pixel between dialog lines.
        cellHeight = 0 + 1;
        // Font sheet image id 48.
        fontImage = loadImages(2 * 24, 0);
        textLineHeight = 7;
        // Room for a ten-digit number.
        digitChars = new char[10];
        revealLimit = 0;
    }

    public static void releaseText() {
        releaseImages(fontImage);
        fontImage = null;
        releaseImages(iconFont);
        iconFont = null;
        digitChars = null;
        clearTextBuffers();
    }

    public static void clearTextBuffers() {
        activeText = null;
        lineTable = null;
    }

    public static int loadText(int id) {
        ByteReader byteReader = openResource(id);
        byte[] array = readBytes(byteReader, readLength(byteReader));
        byteReader.data = null;
        // The resource is decoded into chars and the lines are indexed.
        activeText = decodeChars(array, array.length);
        return countLines();
    }

    public static int countLines() {
        if(activeText == null) {
            return 0;
        }
        int length = activeText.length;
        int j = 0;
        int lineCount = 0;
        // Each '\n' ends a line and the first NUL ends the last one. Text after the last '\n' with
        // no NUL is not counted, and with no lines lineTable keeps its old contents.
        while(j < length) {
            char c = activeText[j++];
            if(c == '\n') {
                lineCount++;
            } else if(c == 0) {
                lineCount++;
                break;
            }
        }
        if(lineCount > 0) {
            // each entry holds the line start in the low 16 bits and its length in the high bits
            lineTable = new int[lineCount];
            int lineIndex = 0;
            j = 0;
            lineTable[lineIndex] = 0;
            while(j < length) {
                char c2 = activeText[j++];
                if(c2 == '\n' || c2 == 0) {
                    lineTable[lineIndex] |= (j - lineTable[lineIndex] - 1 << 16);
                    lineIndex++;
                    if(lineIndex < lineCount) {
                        lineTable[lineIndex] = j;
                    }
                    if(c2 == 0) {
                        break;
                    }
                }
            }
        }
        return lineCount;
    }

    public static int measureLine(int line) {
        if(activeText == null || line >= activeText.length) {
            return 0;
        }
        // Length in the high bits, start in the low 16.
        int nChars = lineTable[line] >> 16;
        int start = lineTable[line] & 0xFFFF;
        int lineWidth = 0;
        for(int k = 0; k < nChars; k++) {
            // Codes count from '!': a space gives -1 and '@' gives 31.
            int code = activeText[start + k] - 33;
            // '@' and the letter after it make an icon of 13 pixels, counted only when an icon
            // font is loaded.
            if(code == 31) {
                k++;
                if(iconFont != null) {
                    lineWidth += 13;
                }
            } else if(code >= 0) {
                // Ordinary chars take 4 pixels; '§' and '~' take none.
                if(code < 90 || ((activeText[start + k] != '\u00a7') && (activeText[start + k] != '~'))) {
                    lineWidth += 4;
                }
            } else if(code == -1) {
                // A space takes 2 pixels.
                lineWidth += 2;
            }
        }
        return lineWidth;
    }

    public static int drawText(Graphics graphics, int first, int x, int y, int format, int limits, int skipLines) {
        // limits packs the line limit in the top byte (0 or negative means all lines), a draw
        // budget in the next byte (0 means none), and the wrap width in the low 16 bits (0 draws
        // line first unwrapped). format packs alignment (11 centres horizontally, 15 centres both
        // ways), the line gap, and the return choice: 0 returns y, otherwise the last drawChars
        // value. Lines before skipLines are counted but not drawn. With graphics null, the line
        // count is returned.
        int lineLimit = limits >> 24;
        int remaining = limits >> 16 & 0xFF;
        int width = limits & 0xFFFF;
        // count is the end line: first plus the limit, or the table end.
        int count = lineLimit > 0 && first + lineLimit <= lineTable.length ? first + lineLimit : lineTable.length;
        int chars = lineTable[first] >> 16;
        int off = lineTable[first] & 0xFFFF;
        int lines = 0, endX = y;
        int align = format & 0xFF;
        int lineGap = format >> 8 & 0xFF;
        if(width != 0) { // break lines
            for(; first < count; first++) {
                int breakAt = -1;
                endX = x;
                // An empty line still moves y down and counts against the budget.
                if(chars == 0) {
                    if(graphics != null && (count == 0 || (count != 0 && lines >= skipLines))) {
                        y += lineGap;
                        if(count != 0 && remaining != 0 && --remaining <= 0) {
                            return (format >> 16 & 0xFF) == 0 ? y : endX;
                        }
                    }
                    lines++;
                }
                int segStart = 0;
                while(segStart < chars) {
                    int drawY = y;
                    int lineWidth = 0;
                    int penX = 0;
                    endX = 0;
                    int i = segStart;
                    while(i < chars) {
                        // Control chars below 31 take no width.
                        if(activeText[off + i] >= 31) {
                            if((activeText[off + i] != '\u00a7') && (activeText[off + i] != '~')) {
                                // '@' and its letter are measured as 12 pixels.
                                if(activeText[off + i] == '@') {
                                    i++;
                                    penX += 12;
                                }
                                else if(activeText[off + i] == ' ') {
                                    // At a space the line so far can end; breakAt is the char
                                    // before it.
                                    lineWidth = penX;
                                    breakAt = i - 1;
                                    penX += 2;
                                }
                                else {
                                    penX += 4;
                                }
                                // With width 40 the tenth 4-pixel char reaches the limit.
                                if(penX >= width) {
                                    break;
                                }
                            }
                        }
                        i++;
                    }
                    if(i >= chars) {
                        breakAt = chars - 1;
                        lineWidth = penX;
                    }
                    // With no space in this segment, a word wider than the wrap width is cut
                    // before the character that overflowed, and the next segment starts there.
                    else if(breakAt < segStart) {
                        breakAt = i - 1;
                        lineWidth = penX - 4;
                        i = -1;
                    }
                    if(graphics != null && (count == 0 || (count != 0 && lines >= skipLines))) {
                        int len = breakAt - segStart + 1;
                        switch(align) {
                            case 11: penX = x - (lineWidth >> 1); break;
                            case 15: penX = x - (lineWidth >> 1); drawY = y - ((lineGap) >> 1); break;
                        }
                        endX = drawChars(graphics, activeText, off + segStart, len, penX, drawY);
                        y += lineGap;
                        if(count != 0 && remaining != 0 && --remaining <= 0) {
                            return (format >> 16 & 0xFF) == 0 ? y : endX;
                        }
                    }
                    // After a space the next segment starts past it (+2); after a cut word at the
                    // cut (+1).
                    segStart = breakAt + (i < 0 ? 1 : 2);
                    lines++;
                }
                if(first + 1 < count) {
                    chars = lineTable[first + 1] >> 16;
                    off = lineTable[first + 1] & 0xFFFF;
                }
            }
        } else {// ignore line breaks
            endX = x;
            int w = measureLine(first);
            switch(align) {
                case 11: x = x - (w >> 1); break;
                // Format 15 also centres the line vertically.
                case 15: x = x - (w >> 1); y -= ((textLineHeight + 1) >> 1); break;
            }
            if(graphics != null) {
                endX = drawChars(graphics, activeText, off, chars, x, y);
            }
            // Unwrapped lines advance by textLineHeight + 1.
            y += textLineHeight + 1;
        }
        return graphics != null ? (format >> 16 & 0xFF) == 0 ? y : endX : lines;
    }

	// Text and number drawing, glyph lookup, placeholder filling, the message box state
	// and some resource loaders.
	public static int drawChars(Graphics g, char[] text, int start, int count, int x, int y) {
		// Positions are view-relative; the origin is added here.
		x += originX;
		y += originY;
		int end = start + count;
		// Reset per call, so the flag reflects this call only.
		revealCapped = false;
		for (int ci = start; ci < end; ci++) {
			int code = (text[ci] & 0xFF) - 33;
			if (code == 31) {
				ci++;
				// The letter after '@' picks a 12-pixel icon; 'a' is the first.
				int icon = text[ci] - 97;
				if (iconFont != null) {
					g.drawRegion(iconFont.images[0], icon * 12, 0, 12, 12, 0, x, y - 2, Graphics.TOP | Graphics.LEFT);
					x += 13;
				}
			} else if (code >= 0) {
				int glyph;
				if (code >= 90) {
					if (text[ci] == '§' || text[ci] == '~')
						continue;
					// Codes of 90 and up go through charToGlyph.
					glyph = charToGlyph(text[ci]);
				} else
					glyph = code;
				// Glyph cells are 6 pixels wide; 'A' is code 32 at x 192.
				glyph *= 6;
				// Past the reveal cap, chars are not drawn but still advance x. revealCapped tells the
				// caller the cap was reached.
				if (revealLimit != 0 && charsDrawn >= revealLimit)
					revealCapped = true;
				else
					g.drawRegion(fontImage.images[0], glyph, 0, 6, 8, 0, x, y, Graphics.TOP | Graphics.LEFT);
				charsDrawn++;
				// Chars advance 4 pixels, which overlaps the 6-pixel cells by 2.
				x += 4;
			} else if (code == -1)
				x += 2;
		}
		// Returns the x after the text, view-relative.
		return x-originX;
	}
	public static int drawUpDownArrow(Graphics g, int startX, int startY, int size, int step, int color) {
		startX += originX;
		startY += originY;
		int offset = 0;
		if(g!=null){
			g.setColor(color);
			// Size 3 draws two lines, full then narrowed by one each side; step 1 puts the short
			// one below, pointing down.
			for (int i = 0; i < (size >> 1)+1; i++) {
				g.drawLine(startX + i, startY+offset, startX + size - i, startY + offset);
				offset += step;
			}
		}
		// Returns the x after the arrow.
		return startX-originX + size;
	}
	public static int drawSideArrow(Graphics g, int startX, int startY, int size, int step, int color) {
		// With null graphics it returns the x the arrow would end at.
		int offset = (size >> 1) * step;
		startX += originX;
		startY += originY;
		if(g!=null){
			g.setColor(color);
			offset = 0;
			for (int i = 0; i < (size >> 1)+1; i++) {
				// Vertical lines of shrinking height make a left or right arrow.
				g.drawLine(startX+offset, startY+i, startX+offset, startY + size - i);
				offset+=step;
			}
		}
		return startX-originX  + Math.abs(offset);

	}
	public static int drawNumber(Graphics g, int number, int x, int y, int digits, boolean f, int width) {
		int digitCount = 0;

		// Zero gives one digit; negative numbers give none.
		if (number == 0)
			digitChars[digitCount++] = '0';
		else
			while (number > 0) {
				digitChars[digitCount++] = (char) ('0' + number % 10);
				number /= 10;
			}
		// Leading zeros pad up to digits; 7 with digits 2 gives "07".
		if (digits > 0 && digits - digitCount > 0)
			for (int i = 0; i < Math.min(digits - digitCount, 10); i++)
				digitChars[digitCount++] = '0';
		if (g != null) {
			x += originX;
			y += originY;
			if (width != -1)
				x += width - (digitCount * 4) >> 1;
			while (--digitCount >= 0) {
				// Digits use the main font; '0' is at x 90.
				int glyph = (digitChars[digitCount] - 33) * 6;
				g.drawRegion(fontImage.images[0], glyph, 0, 6, 8, 0, x, y, Graphics.TOP | Graphics.LEFT);
				x += 4;
			}
			// Returns the x after the number, or the digit count when graphics is null.
			return x - originX;
		}
		return digitCount;
	}

	public static int charToGlyph(char ch) {
		switch (ch) {
			// Each accented char has its own font cell.
			case 'ä':
				return 90;
			case 'ö':
				return 91;
			case 'ü':
				return 93;
			case 'ñ':
				return 92;
			case '¡':
				return 95;
			case '°':
				return 96;
			case '±':
				return 97;
			case 'à':
				return 94;
			case 'ß':
				return 101;
			case 'ç':
				return 103;
			case '²':
				return 119;
			case 'é':
				return 105;
			case 'ê':
				return 106;
			case 'â':
				return 102;
			case 'ú':
				return 112;
			case 'ô':
				return 111;
			case 'î':
				return 108;
			case 'è':
				return 104;
			case 'û':
				return 113;
			case 'í':
				return 110;
			case 'ù':
				return 121;
			case 'á':
				return 120;
			case 'ë':
				return 107;
			case 'ì':
				return 118;
			case 'ò':
				return 115;
			case 'ó':
				return 109;
			case '´':
				return 116;
			case '~':
				return 114;
			case 'Ä':
				return 122;
			case 'Ö':
				return 123;
			case 'Ü':
				return 125;
			case 'Ñ':
				return 124;
			case 'À':
				return 126;
			case 'Â':
				return 127;
			case 'Ç':
				return 128;
			case 'É':
				return 129;
			case 'È':
				return 130;
			case 'Ê':
				return 131;
			case 'Ë':
				return 132;
			case 'Î':
				return 133;
			case 'Ó':
				return 134;
			case 'Ô':
				return 135;
			case 'Ú':
				return 136;
			case 'Û':
				return 137;
			case 'Á':
				return 138;
			case 'Ù':
				return 139;
			case 'Ò':
				return 117;
			case 'Ì':
				return 98;
			case 'Í':
				return 99;
			case 'Ï':
				return 100;
		}

		// Unknown chars use cell 30, the cell of '?'.
		return 30;
	}
	public static void fillPlaceholder( int start, int placeholderCode, int value, String text) {
		int	i,runIndex;
		int j=0,k=0; char ch;boolean filled=false,inRun=false;
		if(text==null){
			// With no text the number's digits come from digitChars, least significant first.
			j=drawNumber(null, value, 0, 0, 0, true, -1);
		}

		for(i=start,runIndex=0;i<lineTable.length;i++){
			for(k=0;k<(lineTable[i]>>16);k++){
				// lineTable packs a line's length in the high 16 bits and its start in
				// activeText in the low 16.
				ch=activeText[(lineTable[i]&0xFFFF)+k];
				if(ch=='~'){
					// runIndex counts runs of '~' seen before; the run numbered placeholderCode is
					// filled.
					if(runIndex==placeholderCode){
						filled=true;
						if(text==null){
							// Digits fill from the most significant: 42 in "~~~" gives '4', '2',
							// then '§'.
							j--;
							if(j>=0){
								activeText[(lineTable[i]&0xFFFF)+k]=digitChars[j];
							}else{
								// Unused marks become '§', which is drawn as nothing.
								activeText[(lineTable[i]&0xFFFF)+k]='§';
							}
						}else{
							if(j<text.length()){  activeText[(lineTable[i]&0xFFFF)+k]=text.charAt(j++); }else{
								activeText[(lineTable[i]&0xFFFF)+k]='§';
							}
						}
					}else{
						inRun=true;
					}
				}else{

					// The first char after the filled run ends the search.
					if(filled)break;
					if(inRun){ runIndex++;  inRun=false;}
				}
			}
			if(filled)break;
		}
	}
	public static void releaseCache() {
		if (iconSprite != null) {
			iconSprite.dispose();
			iconSprite = null;
		}
	}

	public static byte[] loadByteTable(int index) {
		ByteReader ds = openReader(index);
		byte[] buf;
		int size;
		// Layout: a skipped int, a little-endian count, then the bytes.
		readInt(ds);//skip the leading int
		size= (ds.data[ds.pos++]&0xFF) + (ds.data[ds.pos++]&0xFF) * 256 + (ds.data[ds.pos++]&0xFF) * 65536 + (ds.data[ds.pos++]&0xFF) * 16777216;


		buf =readBytes(ds,size);

		ds.data = null;
		ds = null;
		return buf;
	}

	public static short[] loadShorts(int index) {
		ByteReader is = openReader(index);
		readInt(is);//skip the leading int
		int size=(is.data[is.pos++]&0xFF) + (is.data[is.pos++]&0xFF) * 256 + (is.data[is.pos++]&0xFF) * 65536 + (is.data[is.pos++]&0xFF) * 16777216;
		short[] buf = new short[size];

		for (int i = 0; i < size; i++) {
			// Little-endian, read as a signed short.
			buf[i] = (short) (is.data[is.pos++] &0xFF);
			buf[i] += (short) (((is.data[is.pos++]&0xFF) * 256));
		}
		is.data = null;
		is = null;
		return buf;
	}

	public static int[] loadInts(int index) {
		ByteReader is = openReader(index);
		readInt(is);//skip the leading int
		int size= (is.data[is.pos++]&0xFF) + (is.data[is.pos++]&0xFF) * 256 + (is.data[is.pos++]&0xFF) * 65536 + (is.data[is.pos++]&0xFF) * 16777216;

		int[] buf = new int[size];

		for (int i = 0; i < size; i++) {

			// Little-endian 32-bit values.
			buf[i] = is.data[is.pos++] &0xFF;
			buf[i] += (is.data[is.pos++]&0xFF)  * 256;
			buf[i] += (is.data[is.pos++]&0xFF) * 65536;
			buf[i] += (is.data[is.pos++]&0xFF) * 16777216;
		}
		is.data = null;
		is = null;
		return buf;
	}

	public static ByteReader openResource(int index) {

		return openReader(index);
	}

	public static byte[] loadPalette(int index) {

		ByteReader is = openReader(index);
		readInt(is);//skip the leading int
		// 16 RGB entries of three bytes.
		int size=48;
		byte[] palette = new byte[48];


		byte[] buf =readBytes(is,size);

		// the first entry is written without its alpha byte
		writePixel24(palette, 0, (-16777216 | (buf[0] & 0xff & 255) << 16 | (buf[1] & 0xff & 255) << 8 | buf[2] & 0xff & 255) & 0xFFFFFF);
        for (int i = 1; i < 16; i++) {
			writePixel24(palette, i, -16777216 | (buf[i * 3] & 0xff & 255) << 16 | (buf[i * 3 + 1] & 0xff & 255) << 8 | buf[i * 3 + 2] & 0xff & 255);
        }

		is.data = null;
		is = null;
		return palette;
	}

	public static byte[] loadChunk(int index) {
		ByteReader is = openReader(index);
		byte[] buffer = null;
		byte[] header = new byte[7];

		// A 7-byte header is skipped.
		for (int i = 0; i < 7; i++) {
			header[i] = is.data[is.pos++];
		}
		// The rest of the resource follows the header.
		int size = readLength(is) - 7;
		buffer = readBytes(is,size);
		is.data = null;
		is = null;
		return buffer;
	}

	public static byte[] loadRaw(int index) {
		ByteReader ds = openReader(index);

		byte[] bytes = null;
		int length = readLength(ds);

		// The whole resource, from pos 0.
		bytes=readBytes(ds,length);
		ds.data = null;
		ds = null;
		return bytes;


	}

	public static char[] decodeChars(byte[] data, int length) {
		// Type 0 means raw bytes. Otherwise, a width byte indexBits and a big-endian 16-bit count
		// follow, then a table of type bytes at offset 4, with the bit stream right after it.
		int pos = 0, tableStart = 4, count, i;
		char[] result = null;
		byte type = data[pos++];
		if (type == 0) {
			result = new char[length + 1];
			// Type 0 copies length - 1 bytes after the type byte; the end is filled with NULs.
			for (i = 0; i < length - 1; i++)
				result[i] = (char) ((data[pos++]&0xFF) & 255);
			result[length] = '\0';
		} else {
			byte indexBits = data[pos++];
			count = ((data[pos++]&0xFF) << 8);
			count += (data[pos++]&0xFF);
			result = new char[count + 1];
			setBitBuffer(data);
			// type is the table size, so the bit stream starts right after the table.
			bitOffset = (tableStart + type) << 3;
			for (i = 0; i < count; i++) {
				// A set flag bit reads an index of indexBits bits; with indexBits 3, "1 011" gives
				// entry 3.
				if (readBits(1) != 0)// fixed-width table index
					result[i] = (char) ((data[tableStart + readBits(indexBits)] & 0xFF) & 255);
				else// unary-coded table index
				{
					int tableIndex = 0;
					// The number of zeros before a 1 is the table index; at indexBits it stops without
					// reading a closing bit.
					while (tableIndex < indexBits && readBits(1) == 0)
						tableIndex++;
					// "01" gives entry 0 and "001" entry 1.
					result[i] = (char) ((data[tableStart + tableIndex] & 0xFF) & 255);
				}
			}
			// NUL-terminated for countLines.
			result[i] = '\0';
		}

		return result;
	}


	public static void updateHeight() {
		// Three lines of textLineHeight + cellHeight each, plus 4 px; 8 and 2 give 34.
		areaHeight = 4 + (textLineHeight + cellHeight) * 3;
	}


	public static void openDialog(int stringIndex, int startLine, int width) {
		areaWidth = width;
		// -1 shows the whole text; otherwise one line from startLine.
		dialogFirstLine = startLine;
		dialogTextId = stringIndex;
		// State 30 makes the next updateDialog load and measure the text.
		dialogState = 30;
		dirtyFlags = 0;
        speakerId = -1;
		// 1 starts the typewriter reveal.
		revealCount = 1;
	}

	public static void handleDialogKey(int key) {
		if (dialogState == 33) {
			// Down works only with no choice; the first press shows the page in full, the next
			// turns it.
			if ((cursorPos == 0 && heldKeys == 8) || heldKeys == 1 || key == -22 || key == -21) {
				if (revealCount != 0)
					revealCount = 0;
				else {
					dialogPage++;
					revealCount = 1;
				}
				dirtyFlags |= 1;
			} else if (cursorPos != 0x1000000 && heldKeys == 16) {
				// Left highlights the first answer, right the second.
				cursorPos &= 0xFFFF;
				dirtyFlags |= 1;
			} else if (cursorPos != 0x1000000 && heldKeys == 32) {
				cursorPos = (1 << 16) | (cursorPos & 0xFFFF);
				dirtyFlags |= 1;
			}
		}
	}

	/**
	 * States: 30 loads and measures, 33 pages through the text, 32 waits for a command, 38 ends
	 * and returns true. dialogPageCount is the page count and dialogPage the current page.
	 */
	public static boolean updateDialog() {
		switch (dialogState) {
			case 30:
			{
				// The dialog text replaces activeText.
				loadText(dialogTextId);
				cursorPos = 0;
				dialogPageCount = drawLines(null, 0, 0, 0);
				dialogPage = 0;
				dirtyFlags |= 1;
				dialogState = 31;
				break;
			}
			case 32:
				if (command != 0) {
					int low = cursorPos & 0xFF;
					int high = (cursorPos >> 8) & 0xFF;
					// The letters after "@z" give counts, 'a' being 0.
					int colA = (activeText[2] | 32) - 'a';
					int colB = (activeText[3] | 32) - 'a';
					if (command == 1) {
						// Command 1 ends; 5 leaves for state 34.
						dialogState = 38;
						break;
					}
					if (command == 5) {
						dialogState = 34;
						break;
					}
					if (command == 2) {
						high++;
						cursorPos = (low & 0xFF) | ((high & 0xFF) << 8);
					} else {
						// A result shows one line: success from 3 when the first count is not 0,
						// failure from 3 plus that count.
						cursorPos = (1 << 24);
						if (command == 3 && colA != 0)
							dialogFirstLine = 3;
						else if (command == 4 && colB != 0)
							dialogFirstLine = 3 + colA;
					}
					dialogPageCount = drawLines(null, 0, 0, 0);
					dialogPage = 0;
					dirtyFlags |= 1;
					dialogState = 33;
					command = 0;
				}
				break;
			case 33:
				if (dialogPage >= dialogPageCount) {
					int low = cursorPos & 0xFF;
					// With answers pending, pane 0 moves to pane 1; later panes wait for a command
					// in state 32.
					if (low != 0) {
						int high = (cursorPos >> 8) & 0xFF;
						if (high <= low) {
							if (high == 0) {
								high++;
								cursorPos = (low & 0xFF) | ((high & 0xFF) << 8);
								dialogPageCount = drawLines(null, 0, 0, 0);
								dialogPage = 0;
								dirtyFlags |= 1;
								break;
							}
							dialogState = 32;
							break;
						}
					}
					// No more pages ends the dialog.
					dialogState = 38;
				}
				break;
			case 38:
				endDialog();
				return true;
			default:
				break;
		}
		return false;
	}

	public static void endDialog() {
		clearTextBuffers();
		// Also clears the line mask for the next text.
		visibleLineMask = 0;
		dirtyFlags = 0;
	}

	public static void drawDialogBox(Graphics g, int param2, int startX, int startY) {
		// 整个对话窗口的背景色
		g.setColor(0x7149D9);
		g.fillRect(originX + startX, originY + startY, areaWidth, areaHeight);
		g.setColor(0xFFFFFF);
		g.drawRect(originX + startX, originY + startY, areaWidth - 1, areaHeight - 1);

		dirtyFlags &= ~1;
		// The shown page is clamped to the last.
		int shownIndex = dialogPage;
		if (shownIndex >= dialogPageCount)
			shownIndex = dialogPageCount - 1;
		drawLines(g, startX + 4, startY + 2, shownIndex);
		if (revealCount != 0) {
			// The reveal grows by two chars per frame.
			revealCount += 2;
		}
		// The more-pages arrow blinks off one frame in eight.
		if (dialogPageCount > 1 && dialogPage < dialogPageCount - 1 && (GameCanvas.frameCount & 7) != 0) {
			drawUpDownArrow(g, startX + areaWidth - 3 - 2, startY + areaHeight - 3 + 1, 3, 1, 0xFF0000);
		}

	}

	public static int drawLines(Graphics g, int x1, int y1, int page) {
		int lineLimit, pane = 0, highlight = 0, width, firstLine, maxY, optionCount = 0;

		// text starting with "@z" carries its page layout in the next characters
		if ((cursorPos & (1 << 24)) == 0 && lineTable[0] >> 16 >= 7 && activeText[0] == '@' && (activeText[1] | 32) == 'z') {
			// Header letters: [2] and [3] are the result line counts, [4] the pane 0 line count
			// and [5] the answer count.
			int colA = (activeText[2] | 32) - 'a';
			int colB = (activeText[3] | 32) - 'a';
			int paneCount = (activeText[4] | 32) - 'a';
			optionCount = (activeText[5] | 32) - 'a';
			pane = (cursorPos >> 8) & 0xFF;
			highlight = (cursorPos >> 16) & 0xFF;
			if (pane == 0) {
				// Pane 0 shows the intro after the result lines and sets the answer count and
				// highlight 1.
				firstLine = 3 + colA + colB;
				lineLimit = paneCount;
				cursorPos = (1 << 16) | optionCount;
			} else {
				// Past the last pane nothing is laid out.
				if (pane > optionCount)
					return -1;
				firstLine = 3 + paneCount + colA + colB + (pane - 1);
				// A per-pane line count comes from header char 6 + pane when present; otherwise 1.
				if (4 + pane >= lineTable[0] >> 16)
					lineLimit = 1;
				else
					lineLimit = (activeText[6 + pane] | 32) - 'a';
			}
		} else if (dialogFirstLine == -1) {
			firstLine = 0;
			lineLimit = -1;
		} else {
			firstLine = dialogFirstLine;
			lineLimit = 1;
		}
		// Lines wrap 8 pixels inside the box.
		maxY = layoutLines(g, x1, y1, page, areaWidth - 8, firstLine, lineLimit);
		if (g != null && optionCount != 0 && pane > 0 && dialogPage >= dialogPageCount - 1) {
			x1 -= 4;

			if (highlight == 0)
				drawSideArrow(g, x1 + 4, maxY + 1, 3, 1, 0xFF0000);
			drawChars(g, activeText, lineTable[1] & 0xFFFF, lineTable[1] >> 16, x1 + 4 + 3, maxY);

			width = measureLine(2);

			if (highlight == 1)
				drawSideArrow(g, x1 + areaWidth - 4 - width - 3, maxY + 1, 3, 1, 0xFF0000);
			drawChars(g, activeText, lineTable[2] & 0xFFFF, lineTable[2] >> 16, x1 + areaWidth - 4 - width, maxY);
		}
		return maxY;
	}

	/**
	 * Lays the active lines out in pages of three wrapped lines, 4 px per char and 2 per space.
	 * With g null it only counts pages; otherwise it draws only that page and returns the y
	 * below it. lineLimit -1 means through the last line, else the number of lines from
	 * startIndex.
	 */
	public static int layoutLines(Graphics g, int x, int y, int page, int lineWidth, int startIndex, int lineLimit) {
		int pageDone = 0;
		boolean stopDrawing = false;
		int i = startIndex;
		// The last line is inclusive, or -1 for the table end.
		int lastLine = lineLimit == -1 ? -1 : startIndex + lineLimit - 1;
		charsDrawn = 0;
		// revealCount caps the characters drawn for the typewriter reveal. drawDialogBox raises it by
		// 2 each frame, and a page finished under the cap sets it to 0 so the page stays whole.
		revealLimit = revealCount;
		int pageCount = 0;
		int pageBreak = 0;
		int pageLine = 0;
		do {
			int lineEnd = lineTable[i] >> 16, start = lineTable[i] & 0xFFFF;
			int segStart = 0;
			int breakAt = 0;
			// A nonzero visibleLineMask is a bitmask of line indices; lines whose bit is clear are
			// skipped entirely.
			if (visibleLineMask != 0 && ((visibleLineMask & (1 << i)) == 0))
				segStart = lineEnd;

			lines:
			while (segStart < lineEnd) {
				pageDone = 0;
				int usedWidth = 0;
				int scan = segStart;
				while (true) {
					if (scan < lineEnd) {
						if (activeText[start + scan] == '@') {
							scan++;
							int cw = 0;
							// '@' takes no width.
							if (usedWidth + cw < lineWidth) {
								usedWidth += cw;
								// pageLine counts lines within the page. An '@' on a page's first
								// line sets speakerId from the next letter and is skipped. Later on the
								// page it ends the page without advancing segStart, so that line starts
								// the next page and the tag is read there.
								if (pageLine == 0) {
									if (g != null)
										speakerId = (activeText[start + scan] | 32) - 'a';
									scan++;
									continue;
								}
								pageBreak = 1;
							}
						} else {
							int cw;
							if (activeText[start + scan] == ' ') {
								cw = 2;
								// breakAt is the char before the latest space, so segStart = breakAt + 2
								// resumes past the space.
								breakAt = scan - 1;
							} else
								cw = 4;
							if (usedWidth + cw < lineWidth) {
								usedWidth += cw;
								scan++;
								continue;
							}
						}
					}
					// At the end of the line all of it is taken.
					if (scan >= lineEnd)
						breakAt = lineEnd - 1;
					if (pageBreak == 0) {
						if (g != null && pageCount == page) {
							drawChars(g, activeText, start + segStart, breakAt - segStart + 1, x, y);
							if (revealCapped)
								stopDrawing = true;
							y += textLineHeight + cellHeight;
						}
						// Skips the space after breakAt; at the line end it goes past it and ends
						// the loop.
						segStart = breakAt + 2;
					}
					// Three lines per page.
					if (++pageLine < 3 && pageBreak == 0)
						continue lines;
					pageLine = 0;
					pageBreak = 0;
					pageCount++;
					pageDone = 1;
					if (g != null && pageCount > page)
						break;
					continue lines;
				}
				break;
			}
			if (g != null && pageCount > page)
				break;
			i++;
		} while ((lastLine == -1 && i < lineTable.length) || (lastLine != -1 && i <= lastLine));

		// A page drawn in full turns the reveal off so it stays whole.
		if (g != null && !stopDrawing)
			revealCount = 0;
		// A partly filled last page still counts.
		if (pageDone == 0)
			pageCount++;
		charsDrawn = 0;
		revealLimit = 0;
		return g == null ? pageCount : y;
	}

	public static void onStart() {

	}

	public static void onStop() {

	}

	public static void reset() {
		mapEntries = null;
		mapEntryCount = 0;
		cellFlags = null;
		savedFlags = null;
		if (layerImages != null) {
			for (int i = 0; i < layerImages.length; i += 1) {
				// One image set per layer.
				for (int j = 0; j < 1; j++) {
					releaseImages(layerImages[i+j]);
					layerImages[i+j] = null;
				}
			}
			layerImages = null;
		}

		if (layers != null) {
			for (int i = 0; i < layers.length; i += 1) {
				if (layers[i] != null) {
					clearLayer(layers[i]);
				}
				layers[i] = null;
			}
			layers = null;
		}

		layerInfo = null;
	}

	public static void setViewSize(int layer, int x, int y) {
		int base = layer * 35;
		if (layer == 0) {
			// Layer 0 is clamped to the map size.
			if (x > layerInfo[base + 4]) {
				x = layerInfo[base + 4];
			}
			if (y > layerInfo[base + 5]) {
				y = layerInfo[base + 5];
			}
		}
		layerInfo[base + 12] = x;
		layerInfo[base + 13] = y;
		// The largest position; a 320-pixel map and 128-pixel view give 192.
		layerInfo[base + 8] = layerInfo[base + 4] - layerInfo[base + 12];
		layerInfo[base + 9] = layerInfo[base + 5] - layerInfo[base + 13];
	}

	public static void setLayerPosition(int layer, int x, int y, boolean useCenter, boolean useBounds) {
		int base = layer * 35;
		int slot = layer * 1;

		layerInfo[base + 10] = x;
		layerInfo[base + 11] = y;

		// With useCenter false x and y are a centre point.
		if (!useCenter) {
			layerInfo[base + 10] -= (layerInfo[base + 12] >> 1);
			layerInfo[base + 11] -= (layerInfo[base + 13] >> 1);
		}

		// With useBounds the position is clamped between 0 and the largest position.
		if (useBounds) {
			if(layerInfo[base+10] < 0){
				layerInfo[base+10] = 0;
			}else if(layerInfo[base+10] > layerInfo[base+8]){
				layerInfo[base+10] = layerInfo[base+8];
			}
			if(layerInfo[base+11] < 0){
				layerInfo[base+11] = 0;
			}else if(layerInfo[base+11] > layerInfo[base+9]){
				layerInfo[base+11] = layerInfo[base+9];
			}
		}

		// setViewport draws whatever the move exposes.
		setViewport(layers[slot], layerInfo[base + 10], layerInfo[base + 11], layerInfo[base + 12], layerInfo[base + 13]);
	}

	public static void paintLayer(int layer, Graphics g, int x, int y, boolean centre) {
		int base = layer * 35;
		int slot = layer * 1;
		if (centre) {
			// Centres by (x - width) >> 1; 176 and 128 give 24.
			x = x - (layerInfo[base + 12]) >> 1;
			y = y - (layerInfo[base + 13]) >> 1;
		}
		drawLayer(layers[slot], g, x, y);
	}

	public static int toLocalX(int layer, int x) {
		// Map to view coordinates.
		return x - layerInfo[layer * 35 + 10];
	}

	public static int toLocalY(int layer, int y) {
		return y - layerInfo[layer * 35 + 11];
	}

	public static int toLocalXFixed(int layer, int x) {
		// Fraction bits are dropped, then restored as zero.
		return ((x >> 8) - layerInfo[layer * 35 + 10]) << 8;
	}

	public static int toLocalYFixed(int layer, int y) {
		return ((y >> 8) - layerInfo[layer * 35 + 11]) << 8;
	}

	public static boolean buildCellFlags(int layer) {
		int base = layer * 35;
		cellFlags = new byte[layerInfo[base + 3]];
		for (int i = 0; i < cellFlags.length; i++) {
			// All cells start as kind 1, the same as outside the map.
			cellFlags[i] = 1;
		}
		int flags = 0;
		int type = 0;
		// Later passes overwrite earlier ones: kind-0 zones clear cells, kind-0x2000 entries set
		// kind 1 or 3, kind-0 entries with bit 12 set the value 4, kind-0xC000 entries with bit 12
		// set kind 2.
		for (int pass = 0; pass < 4; pass += 1) {
			switch (pass) {
				case 0:
					type = 0;
					flags = 0;
					break;
				case 1:
					type = 8192;
					flags = 1;
					break;
				case 2:
					type = 0;
					flags = 4;
					break;
				case 3:
					type = 49152;
					flags = 2;
					break;
			}
			int offset = 0;
			int count = 0;
			while(count < mapEntryCount) {
				if ((mapEntries[offset] & 57344) == type) {
					if (pass == 2 && ((mapEntries[offset] & 4096) == 0)
							|| (pass == 3) && ((mapEntries[offset] & 4096) == 0)) {
						offset += 5;
					} else {
						if (pass == 1) {
							// Bit 0 of the entry picks 3 instead of 1.
							if ((mapEntries[offset] & 1) == 0) {
								flags = 1;
							} else {
								flags = 3;
							}
						}

						// 8191 drops the kind bits and keeps bit 12 and the index.
						int entryIndex = mapEntries[offset++] & 8191;
						if (pass == 3) {
							// The item index in bits 6 to 10 goes to bits 2 to 6; index 5 gives 2
							// | 20 = 22.
							flags = (flags & 3)
									| (((entryIndex & 1984) >> 6) << 2);
						}
						int minCellX = mapEntries[offset++] / layerInfo[base + 6];
						int minCellY = mapEntries[offset++] / layerInfo[base + 7];
						// The end cell is rounded at half a tile; tile 16 and a box from 0 to 40
						// cover cells 0 to 2.
						int maxX = (mapEntries[offset++] + (layerInfo[base + 6] >> 1)) / layerInfo[base + 6];
						int maxY = (mapEntries[offset++] + (layerInfo[base + 7] >> 1)) / layerInfo[base + 7];
						if (minCellX >= layerInfo[base + 1])
							minCellX = layerInfo[base + 1];
						if (maxX >= layerInfo[base + 1])
							maxX = layerInfo[base + 1];
						if (minCellY >= layerInfo[base + 2])
							minCellY = layerInfo[base + 2];
						if (maxY >= layerInfo[base + 2])
							maxY = layerInfo[base + 2];
						for (int cellY = minCellY; cellY < maxY; cellY++) {
							for (int cellX = minCellX; cellX < maxX; cellX++) {
								int cell = (cellY * layerInfo[base + 1] + cellX);
								cellFlags[cell] = (byte) flags;
							}
						}
					}
				} else {
					offset += 5;
				}
				count++;
			}
		}
		return true;
	}

	public static void setCellFlag(int layer, int x, int y, byte flag) {
		int base = layer * 35;
		// Fixed-point positions; the cell is clamped to the map edge.
		int cellX = x >> 8;
		int cellY = y >> 8;
		cellX = cellX / layerInfo[base + 6];
		cellY = cellY / layerInfo[base + 7];
		if (cellX < 0) {
			cellX = 0;
		} else if (cellX >= layerInfo[base + 1]) {
			cellX = layerInfo[base + 1] - 1;
		}
		if (cellY < 0) {
			cellY = 0;
		} else if (cellY >= layerInfo[base + 2]) {
			cellY = layerInfo[base + 2] - 1;
		}
		int cell = (cellY * layerInfo[base + 1] + cellX);
		cellFlags[cell] = flag;
	}

	public static int getCellFlag(int layer, int x, int y) {
		int base = layer * 35;
		int cellX = x >> 8;
		int cellY = y >> 8;
		cellX = cellX / layerInfo[base + 6];
		cellY = cellY / layerInfo[base + 7];
		if (cellX < 0 || (cellX > (layerInfo[base + 1] - 1)) || cellY < 0
				|| (cellY > (layerInfo[base + 2] - 1))) {
			// Outside the map reads as kind 1.
			return 1;
		} else {
			int cell = (cellY * layerInfo[base + 1] + cellX);
			return cellFlags[cell] & 3;
		}
	}

	public static int getNeighbourMask(int layer, int x, int y, boolean flag) {
		// All bits start set; each open cell clears its own: 16 own cell, 1 above, 4 below, 2
		// right, 8 left.
		int mask = -1;
		int base = layer * 35;
		int cellX = (x >> 8) / layerInfo[base + 6];
		int cellY = (y >> 8) / layerInfo[base + 7];
		if (cellX < layerInfo[base + 1] && cellY < layerInfo[base + 2]) {
			int cell = (cellY * layerInfo[base + 1]) + cellX;
			// Kind 0 is open; kind 3 only when flag is true.
			if (((cellFlags[cell] & 3) == 0)
					|| (((cellFlags[cell] & 3) == 3) && flag)) {
				mask &= ~16;
			}
		}
		if (--cellY >= 0 && cellX < layerInfo[base + 1]) {
			int cell = (cellY * layerInfo[base + 1]) + cellX;
			if (((cellFlags[cell] & 3) == 0)
					|| (((cellFlags[cell] & 3) == 3) && flag)) {
				mask &= ~1;
			}
		}
		if ((cellY += 2) < layerInfo[base + 2] && cellX < layerInfo[base + 1]) {
			int cell = (cellY * layerInfo[base + 1]) + cellX;
			if (((cellFlags[cell] & 3) == 0)
					|| (((cellFlags[cell] & 3) == 3) && flag)) {
				mask &= ~4;
			}
		}
		cellY--;
		if ((++cellX) < layerInfo[base + 1] && cellY >= 0 && cellY < layerInfo[base + 2]) {
			int cell = (cellY * layerInfo[base + 1]) + cellX;
			if (((cellFlags[cell] & 3) == 0)
					|| (((cellFlags[cell] & 3) == 3) && flag)) {
				mask &= ~2;
			}
		}
		if ((cellX -= 2) >= 0 && cellX < layerInfo[base + 1] && cellY >= 0 && cellY < layerInfo[base + 2]) {
			int cell = (cellY * layerInfo[base + 1]) + cellX;
			if (((cellFlags[cell] & 3) == 0)
					|| (((cellFlags[cell] & 3) == 3) && flag)) {
				mask &= ~8;
			}
		}
		return mask;
	}

	public static int findObjectsInRect(int x1, int y1, int x2, int y2) {
		int left = x1 >> 8;
		int right = x2 >> 8;
		int top = y1 >> 8;
		int bottom = y2 >> 8;
		int pos = 0;
		int objIndex = 0;
		touchedAreaId = -1;
		firstObjectIndex = -1;
		touchedTrigger = -1;
		int result = 0;
		while (objIndex < mapEntryCount) {
			// Kinds 0, 0x2000, 0x8000 and 0xE000 are skipped.
			int type = mapEntries[pos] & 57344;
			if (type == 0 || type == 8192 || type == 57344
					|| type == 32768) {
				pos += 5;
				objIndex++;
				continue;
			}
			int idx = mapEntries[pos++] & 8191;
			int tx1 = mapEntries[pos++];
			int ty1 = mapEntries[pos++];
			int tx2 = mapEntries[pos++];
			int ty2 = mapEntries[pos++];

			if(right >= tx1 && bottom >= ty1 && left <= tx2 && top <= ty2){
				switch (type) {
				case 16384:
					// The first kind-0x4000 entry without bit 12.
					if (firstObjectIndex == -1 && (idx & 4096) == 0) {
						firstObjectIndex = idx;
						result++;
					}
					break;
				case 24576:
					if (touchedAreaId == -1) {
						touchedAreaId = idx;
						result++;
					}
					break;
				case 40960:
					if (touchedTrigger == -1) {
						// The entry number high, the id low; handleGameKey uses the low 12 bits.
						touchedTrigger = (objIndex << 16) | (idx & 0xFFFF);
						result++;
					}
					break;
				default:
					break;
				}
			}
			objIndex++;
		}
		// At most three: one per kind found.
		return result;
	}

	public static boolean loadNextLayer(int levelId, int layer) {
		int layerIndex;
		int pos;
		// The first call reads the header; later calls resume from loadCursor.
		if (levelData == null) {
			startAction = -1;
			levelMusic = -1;
			ByteReader reader = openResource(levelId);
			if (reader == null)
				return false;
			levelData = readBytes(reader, readLength(reader));
			reader.data = null;
			layerIndex = 0;
			pos = 0;
			loadCursor = 0;
			// Header: 16-bit big-endian flags, layer count, a 16-bit start action if bit 0, a tune
			// byte if bit 1.
			int headerFlags = (levelData[pos] & 255) << 8 | (levelData[pos + 1] & 255);
			pos += 2;
			layerCount = levelData[pos++] & 255;
			if ((headerFlags & 1) != 0) {
				startAction = (levelData[pos] & 255) << 8 | (levelData[pos + 1] & 255);
				pos += 2;
			}
			if ((headerFlags & 2) != 0) {
				levelMusic = levelData[pos++] & 255;
			}
			layers = new Bitmap16[layerCount * 1];
			layerImages = new ImageSet[layerCount * 1];
			layerInfo = new int[layerCount * 35];
			// layerInfo[0] holds flag bits that loadLayer adds to.
			layerInfo[0] = 1;
		} else {
			pos = loadCursor & 65535;
			layerIndex = loadCursor >> 16;
		}
		if (layerCount == 0) {
			return false;
		}

		int slot = layerIndex * 1;
		// Each layer: 16-bit palette info, 16-bit map id, 8-bit image id, then a 16-bit palette id
		// if bit 0 of the info is set.
		int paletteInfo = (levelData[pos] & 255) << 8 | (levelData[pos + 1] & 255);
		pos += 2;
		int imageType = (levelData[pos] & 255) << 8 | (levelData[pos + 1] & 255);
		pos += 2;
		int albumType = levelData[pos++] & 255;
		ImageSet tileImages = loadImages(albumType, 0);
		if ((paletteInfo & 1) != 0) {
			paletteInfo = (levelData[pos] & 255) << 8 | (levelData[pos + 1] & 255);
			pos += 2;
			byte[] palette = loadPalette(paletteInfo);
			// The layer argument goes to loadImageSet as data_len; -1 recolours without
			// transparency.
			layerImages[slot] = loadImageSet(tileImages, palette, layer);
			releaseImages(tileImages);
		} else {
			layerImages[slot] = tileImages;
		}
		loadLayer(layerIndex, imageType, layerImages[slot]);
		layerInfo[layerIndex * 35 + 34] = albumType;
		if (layerIndex == 0) {
			// Map entries follow layer 0.
			pos = readSegments(levelData, pos);
		}

		// Returns false after the last layer and drops the bytes.
		if ((layerIndex += 1) >= layerCount) {
			levelData = null;
			return false;
		}
		loadCursor = layerIndex << 16 | pos & 65535;
		return true;
	}

	private static boolean loadLayer(int layer, int imageType, ImageSet tileImages) {
		int j = 0;
		int k = 0;
		int l = 0;
		int i1 = 0;
		int base = layer * 35;
		int slot = layer * 1;
		ByteReader reader = openResource(imageType);
		byte data[] = readBytes(reader, readLength(reader));
		reader.data = null;
		setBitBuffer(data);
		// The bit stream starts after the 7-byte header, at bit 56.
		bitOffset = 56;
		int mapWidth = data[0] & 255;
		int mapHeight = data[1] & 255;
		byte fmtLayer = data[2];
		byte tileBits = data[3];
		byte flagsB = data[4];
		layerInfo[base + 6] = data[5];
		layerInfo[base + 7] = data[6];
		// With flag bit 0 the tile sizes are powers of two: 4 gives 16.
		if ((flagsB & 1) != 0) {
			layerInfo[base + 6] = 1 << layerInfo[base + 6];
			layerInfo[base + 7] = 1 << layerInfo[base + 7];
		}
		byte attrBits = 2;
		// Flag bit 1 adds a third attribute bit.
		if ((flagsB & 2) != 0) {
			layerInfo[base + 0] |= 2;
			attrBits += 1;
		}
		layerInfo[base + 17] = 0;
		// Slots set: 1 and 2 map size in cells, 3 cell count, 4 and 5 pixel size, 6 and 7 tile
		// size.
		layerInfo[base + 1] = mapWidth;
		layerInfo[base + 2] = mapHeight;
		layerInfo[base + 3] = mapWidth * mapHeight;
		layerInfo[base + 4] = mapWidth * layerInfo[base + 6];
		layerInfo[base + 5] = mapHeight * layerInfo[base + 7];
		layers[slot] = new Bitmap16(layerInfo[base + 1], layerInfo[base + 2], tileImages, layerInfo[base + 6], layerInfo[base + 7]);
		layerInfo[base + 10] = 0;
		layerInfo[base + 11] = 0;
		l = 0;
		i1 = 0;
		if (fmtLayer > 0) {
			layerInfo[base + 0] |= 4;
			// Slot 14 is tiles per sheet row, slot 15 is fmtLayer + 1.
			layerInfo[base + 14] = (tileImages.images[0].getWidth()) / (layerInfo[base + 6]);
			int tileRows = (tileImages.images[0].getHeight()) / (layerInfo[base + 7]);
			l = (fmtLayer + 1) * (layerInfo[base + 6]);
			i1 = layerInfo[base + 7];
			layerInfo[base + 15] = l / layerInfo[base + 6];

			for (int row = 0; row < layerInfo[base + 2]; row++) {
				for (int col = 0; col < layerInfo[base + 1]; col++) {
					int transform = 0;
					int tile = readBits(tileBits);
					int attr = readBits(attrBits);
					if (tile != 0) {
						if ((attr & 3) != 0) {
							// Attribute bit 0 mirrors (transform 2), bit 1 flips (transform 1).
							if ((attr & 1) != 0) {
								transform |= 2;
							}
							if ((attr & 2) != 0) {
								transform |= 1;
							}
						}
					}
					// bit 2 of the attribute marks a cell that is left empty
					if ((attr & 4) == 0) {
						setTile(layers[slot], col, row, tile, transform, true);
					}
				}
			}
		} else {
			layerInfo[base + 0] &= -5;
			for (int row = 0; row < layerInfo[base + 2]; row++) {
				for (int col = 0; col < layerInfo[base + 1]; col++) {
					int tile = readBits(tileBits);
					setTile(layers[slot], col, row, tile, 0, true);
				}
			}
		}
		// The map bytes are released from the shared bit reader.
		setBitBuffer((byte[]) null);
		return true;
	}

	public static int readSegments(byte[] data, int pos) {

		// 读取分段边界
		mapEntryCount = data[pos++] & 255;
		mapEntries = new short[mapEntryCount * 5];
		for (int j = 0, base = 0; j < mapEntryCount; j++, base += 5) {
			mapEntries[base] = (short) ((data[pos++] & 255) << 8 | (data[pos++] & 255));
			// x and y are stored halved and doubled here; x 10 gives 20.
			mapEntries[base + 1] = (short) ((((data[pos] & 255) << 8 | (data[pos + 1] & 255)) << 1));
			pos += 2;
			mapEntries[base + 2] = (short) ((((data[pos] & 255) << 8 | (data[pos + 1] & 255)) << 1));
			pos += 2;
			// Right and bottom are the start plus twice the stored size; x 10 and width 5 give 20
			// to 30.
			mapEntries[base + 3] = (short) (mapEntries[base + 1] + ((data[pos++] & 255) << 1));
			mapEntries[base + 4] = (short) (mapEntries[base + 2] + ((data[pos++] & 255) << 1));
		}
		return pos;
	}

	public static int collectCellsInRect(int layer, int out[], int x1, int y1, int x2, int y2) {
		int base = layer * 35;
		int count = 0;
		int left = x1 >> 8;
		int right = x2 >> 8;
		int top = y1 >> 8;
		int bottom = y2 >> 8;
		// The rectangle is inclusive and clamped to the map.
		int minCellX = left / layerInfo[base + 6];
		int minCellY = top / layerInfo[base + 7];
		int maxCellX = right / layerInfo[base + 6];
		int maxCellY = bottom / layerInfo[base + 7];
		if (minCellX < 0) {
			minCellX = 0;
		} else if (minCellX >= layerInfo[base + 1]) {
			minCellX = layerInfo[base + 1] - 1;
		}
		if (maxCellX < 0) {
			maxCellX = 0;
		} else if (maxCellX >= layerInfo[base + 1]) {
			maxCellX = layerInfo[base + 1] - 1;
		}
		if (minCellY < 0) {
			minCellY = 0;
		} else if (minCellY >= layerInfo[base + 2]) {
			minCellY = layerInfo[base + 2] - 1;
		}
		if (maxCellY < 0) {
			maxCellY = 0;
		} else if (maxCellY >= layerInfo[base + 2]) {
			maxCellY = layerInfo[base + 2] - 1;
		}
		for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
			for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
				int cell = (cellY * layerInfo[base + 1] + cellX);
				int flags = cellFlags[cell] & 255;
				// Only kind-2 cells are collected.
				if ((flags & 3) == 2) {
					if (out == null) {
						count++;
						// With out null the inner break leaves the row, so each row with a kind-2
						// cell counts once.
						break;
					}
					if (count >= out.length) {
						break;
					}
					// Each result packs the cell number above its six-bit index.
					out[count++] = (cell << 8) | (flags >> 2);
				}
			}
		}
		return count;
	}
}
