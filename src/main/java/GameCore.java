import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCore {

    private static MIDlet midlet;
    private static int[] indexTable;
    private static byte[] imageBytes;
    private static int currentSection;
    private static int[] offsets;
    private static byte[] data;
    private static int[] imageOffsets;
    private static byte[] imageData;
    private static int[] crcTable;
    public static int mapWidth;
    public static int height;
    private static ImageFont activeView = null;
    private static Graphics currentGraphics = null;
    private static int bufferWidth;
    private static int bufferHeight;
    public static int frameCounter = 0;
    private static int[] menuSlots = null;
    private static int[] colTable = null;
    private static int[] flagTable = null;
    public static Random random = null;
    public static int bitOffset;
    public static byte[] bitBuffer;
    public static ImageFont arrowImages;
    public static ImageFont auxImages;
    public static Actor activeMenu;
    public static int[] menuState;
    public static short[] shortBuffer;
    public static int selectedSlot;
    public static char[] altText = null;
    public static byte[] configData = null;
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
    public static byte[] buffer;
    public static byte[] mapData;
    public static char[] fontChars;
    public static int[] intTable;
    public static Actor[] actors;
    public static ImageFont[] imageBanks;
    public static Object[] frameData;
    public static int[] table;
    public static int[] counts;
    public static ImageFont[] animFrames;
    public static Object[] imageBuffers;
    public static byte[] loadOrder;
    public static ImageFont[] cachedGlyphs;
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
    public static int[] entityDir;
    public static int[] entitySpeed;
    public static int cacheWidth;
    public static int cacheHeight;
    public static int cacheCount;
    public static int dirtyFlags2;
    public static int lastX;
    public static int pendingLevel;
    public static int effectDuration;
    public static Hud player;
    public static int healthBarWidth;
    public static int energyBarWidth;
    public static int maxExp;
    public static int[] drawOrder;
    public static int drawCount;
    public static int idleTimer;
    public static int gravity;
    public static int bonusTimer2;
    public static int health;
    public static int animTick;
    public static boolean dirty;
    public static byte[] dataBuffer;
    public static byte[] configBytes;
    public static byte[] rawBytes;
    public static int blockSize;
    public static int menuCount;
    public static int cursorX;
    public static int cursorY;
    public static int fadeLevel;
    public static int cameraX;
    public static int bgOffset;
    public static int countA;
    public static int bonusTimer;
    public static int bitsA;
    public static int animPhase;
    public static int pairCount;
    public static int bossPhase;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int extraCount;
    public static int originX;
    public static int originY;
    public static int boxX;
    public static int boxY;
    public static byte alertKind;
    public static int difficulty = 0;
    public static char[] digitChars;
    public static ImageFont iconFont;
    public static ImageFont bigSprite;
    public static char[] activeText;
    public static int[] activeWidths;
    public static int cellWidth;
    public static int cellHeight;
    public static int charsDrawn;
    public static int animTick2;
    public static boolean gameOver;
    public static Actor cache = null;
    private static short[] shortBuffer2 = null;
    private static Object[] objectBuffer = null;
    public static int dialogState;
    public static int dirtyFlags;
    public static int areaX;
    public static int indent;
    public static int cursorPos;
    public static int index;
    public static int hitX;
    public static int hitY;
    public static int attackTimer;
    public static int command;
    public static int areaWidth;
    public static int areaHeight;
    public static int cursorBlink;
    public static int[] layerInfo = null;
    public static TileLayer[] layers = null;
    public static ImageFont[] layerImages = null;
    public static byte[] cellFlags = null;
    private static byte[] savedFlags = null;
    public static int itemCount = 0;
    public static short[] mapEntries = null;
    public static int firstObjectIndex = -1;
    public static int selectedB = -1;
    public static int selectedC = -1;
    public static int pendingSlot = -1;
    public static int pixelHeight = -1;
    public static int layerCount = 0;
    private static byte[] paletteBytes = null;
    private static int loadCursor = 0;

    public static void clearCache(int mode) {
        offsets = null;
        data = null;
        currentSection = -1;
        // Mode 2 drops only the non-image section and keeps the image file. currentSection = -1
        // forces the next access to reload.
        if (mode != 2) {
            imageOffsets = null;
            imageData = null;
        }
    }

    public static void start(MIDlet owner) {
        midlet = owner;
        // The "/h" offset table length sets how many index entries findEntry scans, and its bytes
        // hold those 3-byte entries.
        readResource("/h");
        indexTable = offsets;
        imageBytes = data;
        currentSection = -1;
    }

    public static void clearMaps() {
        indexTable = null;
        imageBytes = null;
        clearCache(-1);
    }

    // Loads the resource file holding the given id; image files ('i') are kept apart from the others.
    private static void loadSection(int id) {
        String prefix = "/";
        int entry = findEntry(id);
        char kind;
        String path = prefix + (kind = (char) (entry >> 16 & 255));
        if (kind == 'i') {
            // The image file is read once and kept until clearCache is called with a mode other
            // than 2.
            if (imageOffsets == null) {
                // readResource overwrites offsets and data, so the current non-image section is
                // saved and restored around loading the image file.
                int[] savedOffsets = offsets;
                byte[] savedData = data;
                readResource(path);
                imageOffsets = offsets;
                imageData = data;
                offsets = savedOffsets;
                data = savedData;
            }
        } else {
            int section = entry & '\uffff';
            // Sections are keyed by their first id; a different id in the same section reuses the
            // loaded data.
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
            // This is a 32-bit little-endian count. The table holds count + 1 offsets, and the
            // last one marks the end of the data.
            int count = (in.readByte() & 255) + ((in.readByte() & 255) << 8) + ((in.readByte() & 255) << 16) + ((in.readByte() & 255) << 24);
            ++count;
            offsets = new int[count];

            int n;
            for (n = 0; n < offsets.length; ++n) {
                offsets[n] = (in.readByte() & 255) + ((in.readByte() & 255) << 8) + ((in.readByte() & 255) << 16) + ((in.readByte() & 255) << 24);
            }

            // The data block spans from the first offset to the end offset. For example, offsets
            // {8, 20, 50} give 42 bytes.
            data = new byte[offsets[n - 1] - offsets[0]];
            int filled = 0;
            int spare = 0;

            int read;
            // A single read may return fewer bytes than asked, so the loop continues until the
            // block is full or the stream ends.
            do {
                read = in.read(data, filled, data.length - filled);
                filled += read;
            } while (read != -1 && filled < data.length);
        } catch (IOException e) {
        }

        Object discarded = null;
        System.gc();
        return true;
    }

    // Returns the resource kind in bits 16..23 and the first id of its section in the low 16 bits.
    private static int findEntry(int id) {
        byte kind = 0;
        int first = 0;
        int spare = 0;
        int count = indexTable.length;

        // Scans 3-byte entries (a 2-byte little-endian first id, then a kind byte) and expects the
        // first ids to ascend. It stops at the first entry not below id and steps back one entry
        // when id falls inside the previous section.
        for (int n = 0; n < count; ++n) {
            int start = (imageBytes[(n + 0) * 3 + 0] & 255)
                    + ((imageBytes[(n + 0) * 3 + 0 + 1] & 255) << 8);
            if (id > start) {
                first = start;
            } else {
                if (id < start) {
                    --n;
                } else {
                    first = start;
                }

                kind = imageBytes[(n + 0) * 3 + 2];
                break;
            }
        }

        // If no entry stops the scan, kind stays 0.
        return (kind & 255) << 16 | first & '\uffff';
    }

    public static ImageFont loadImages(int firstId, int lastIndex) {
        loadSection(firstId);
        // Loads lastIndex + 1 consecutive ids from firstId, taken from the image file tables.
        int count = lastIndex + 1;
        ImageFont font = new ImageFont(count);

        for (int n = 0; n < count; ++n) {
            byte[] bytes = extract(firstId + n, imageOffsets, imageData);
            setImage(font, n, Image.createImage(bytes, 0, bytes.length));
        }

        font.id = firstId;
        return font;
    }

    public static ByteReader openReader(int id) {
        loadSection(id);
        return new ByteReader(extract(id, offsets, data), id);
    }

    public static int readLength(ByteReader reader) {
        return getLength(reader.entry);
    }

    public static int readInt(ByteReader reader) {
        // Little-endian 32-bit value; advances pos by 4.
        return (reader.bytes[reader.pos++] & 255)
                + ((reader.bytes[reader.pos++] & 255) << 8)
                + ((reader.bytes[reader.pos++] & 255) << 16)
                + ((reader.bytes[reader.pos++] & 255) << 24);
    }

    public static byte[] readBytes(ByteReader reader, int length) {
        Object discarded = null;
        byte[] result = new byte[length];
        System.arraycopy(reader.bytes, reader.pos, result, 0, result.length);
        reader.pos += length;
        return result;
    }

    public static byte[] loadBytes(int id) {
        loadSection(id);
        return extract(id, imageOffsets, imageData);
    }

    private static int getLength(int id) {
        int entry = findEntry(id);
        int slot = id - (entry & '\uffff');
        // A slot's length runs to the next non-zero offset. For example, offsets {100, 140, 0,
        // 190} give slot 1 a length of 190 - 140 = 50.
        int[] table = (char) (entry >> 16 & 255) == 'i' ? imageOffsets : offsets;
        return (table[slot + 1] == 0 ? table[slot + 2] : table[slot + 1]) - table[slot];
    }

    private static byte[] extract(int id, int[] table, byte[] source) {
        byte[] result = new byte[getLength(id)];
        // Offsets are absolute in the file, while the data block starts at table[0], hence the
        // subtraction.
        System.arraycopy(source, table[id - (findEntry(id) & '\uffff')] - table[0], result, 0, result.length);
        return result;
    }

    // Standard CRC-32 lookup table (reflected polynomial 0xEDB88320).
    public static void buildCrcTable() {
        crcTable = new int[256];

        for (int n = 0; n < 256; ++n) {
            int value = n;

            for (int bit = 8; bit > 0; --bit) {
                if ((value & 1) == 1) {
                    value = value >>> 1 ^ -306674912;
                } else {
                    value >>>= 1;
                }
            }

            crcTable[n] = value;
        }
    }

    public static int crc32(byte[] bytes, int offset, int length) {
        // The register starts at all ones and is complemented at the end, so a length of 0 returns
        // 0. buildCrcTable must run first.
        int crc = -1;

        while (true) {
            int remaining = length--;
            if (remaining == 0) {
                return ~crc;
            }

            crc = crc >>> 8 ^ crcTable[(crc ^ bytes[offset++]) & 255];
        }
    }

    public static void init(MIDlet owner, int width, int screenH, int tileW, int tileH) {
        // start must run before any loading, because it sets the midlet used to open resources and
        // reads the index.
        start(owner);
        random = new Random();
        buildCrcTable();
        mapWidth = width;
        height = screenH;
        initBuffer(tileW, tileH);
    }

    public static void release() {
        random = null;
        bitBuffer = null;
        crcTable = null;
        releaseBuffer();
        clearMaps();
    }

    public static void loadRecord(byte[] target) {
        try {
            // An empty store is first seeded with the caller's buffer, so a fresh install reads
            // back its own defaults from record 1.
            RecordStore store = RecordStore.openRecordStore("savGF", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(target, 0, target.length);
            }

            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            // Copies target.length bytes. On any exception, it is swallowed and target keeps its
            // prior contents.
            System.arraycopy(record, 0, target, 0, target.length);
            Object discarded = null;
            Object discardedStore = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public static void saveRecord(byte[] source) {
        try {
            RecordStore store = RecordStore.openRecordStore("savGF", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(source, 0, source.length);
            } else {
                // Saves always use record 1, which is the only record loadRecord reads.
                store.setRecord(1, source, 0, source.length);
            }

            store.closeRecordStore();
            Object discarded = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    // Off-screen ring buffer sized to the screen plus a margin of tiles.
    public static void initBuffer(int tileW, int tileH) {
        // The buffer is built only once; later calls with another tile size keep the first buffer
        // until releaseBuffer. mapWidth and height must already be set.
        if (activeView == null) {
            // Width covers the screen in whole tiles, plus one tile for a partial remainder and
            // two spare tiles so a scroll of up to one tile never overwrites visible pixels. For
            // example, a width of 180 with 16-pixel tiles gives (11 + 2 + 1) * 16 = 224. Keeping
            // it a multiple of the tile size lets drawTile snap buffer coordinates to the grid.
            bufferWidth = (mapWidth / tileW + 2 + (mapWidth % tileW > 0 ? 1 : 0)) * tileW;
            bufferHeight = (height / tileH + 2 + (height % tileH > 0 ? 1 : 0)) * tileH;
            activeView = createBuffer(bufferWidth, bufferHeight);
            currentGraphics = activeView.images[0].getGraphics();
        }

    }

    public static void releaseBuffer() {
        releaseImages(activeView);
        activeView = null;
    }

    public static void clearLayer(TileLayer layer) {
        layer.font = null;
        layer.cells = null;
        layer.params = null;
    }

    public static void setTile(TileLayer layer, int column, int row, int tile, int transform, boolean storeOnly) {
        // Cells store the transform in the high byte and the tile number in the low byte.
        // params[0] is the number of columns per row.
        layer.cells[row * layer.params[0] + column] = (short) ((transform & 255) << 8 | tile & 255);
        if (!storeOnly) {
            int tileW = layer.params[2];
            int tileH = layer.params[3];
            column *= tileW;
            row *= tileH;
            int viewX = layer.params[4] / tileW * tileW;
            int viewY = layer.params[5] / tileH * tileH;
            // Converts map pixels to ring-buffer pixels relative to the tile-aligned view origin.
            // Adding the buffer size keeps the modulo non-negative for tiles left of or above the
            // view.
            column = layer.bufX + (column - viewX) + bufferWidth;
            row = layer.bufY + (row - viewY) + bufferHeight;
            column %= bufferWidth;
            row %= bufferHeight;
            drawTile(layer, column, row, tile & 255, (tile & '\uff00') >> 8);
        }

    }

    public static void setViewport(TileLayer layer, int x, int y, int viewW, int viewH) {
        if (viewW > mapWidth) {
            viewW = mapWidth;
        }

        if (viewH > height) {
            viewH = height;
        }

        // Integer.MAX_VALUE marks "no previous position", which makes the next update redraw the
        // full region. Otherwise the old unclipped position is kept, so update can measure dx and
        // dy.
        if (layer.params[10] != Integer.MAX_VALUE) {
            layer.params[10] = layer.params[4];
            layer.params[11] = layer.params[5];
        }

        layer.params[4] = x;
        layer.params[5] = y;
        layer.params[6] = viewW;
        layer.params[7] = viewH;
        update(layer);
    }

    // Draws the ring buffer in up to four pieces to undo its wrap-around.
    public static void drawLayer(TileLayer layer, Graphics g, int x, int y) {
        // Draws only when the view overlaps the map (params[8] and params[9] are its pixel size).
        // A negative view position shifts the drawing right or down by the uncovered amount.
        if (layer.params[4] + layer.params[6] > 0 && layer.params[4] < layer.params[8] && layer.params[5] + layer.params[7] > 0 && layer.params[5] < layer.params[9]) {
            if (layer.params[4] < 0) {
                x -= layer.params[4];
            }

            if (layer.params[5] < 0) {
                y -= layer.params[5];
            }

            if (layer.pieceW > 0 && layer.pieceH > 0) {
                // The pieces are, in order: the main block, the part wrapped from the buffer top,
                // the corner wrapped on both axes, and the part wrapped from the buffer left.
                // Anchor 20 is TOP | LEFT.
                g.drawRegion(activeView.images[0], layer.bufX, layer.bufY, layer.pieceW, layer.pieceH, 0, x, y, 20);
            }

            if (layer.pieceW > 0 && layer.wrapH > 0) {
                g.drawRegion(activeView.images[0], layer.bufX, 0, layer.pieceW, layer.wrapH, 0, x, y + layer.pieceH, 20);
            }

            if (layer.wrapW > 0 && layer.wrapH > 0) {
                g.drawRegion(activeView.images[0], 0, 0, layer.wrapW, layer.wrapH, 0, x + layer.pieceW, y + layer.pieceH, 20);
            }

            if (layer.wrapW > 0 && layer.pieceH > 0) {
                g.drawRegion(activeView.images[0], 0, layer.bufY, layer.wrapW, layer.pieceH, 0, x + layer.pieceW, y, 20);
            }

        }
    }

    public static void setOffset(TileLayer layer, int offX, int offY) {
        layer.offX = offX;
        layer.offY = offY;
    }

    private static void update(TileLayer layer) {
        int tileW = layer.params[2];
        int tileH = layer.params[3];
        int x = layer.params[4];
        int y = layer.params[5];
        int viewW = layer.params[6];
        int viewH = layer.params[7];
        // Nothing happens while the view lies entirely off the map or has not moved.
        if (x < layer.params[8] && y < layer.params[9] && x + viewW > 0 && y + viewH > 0) {
            int dx = x - layer.params[10];
            int dy = y - layer.params[11];
            if (dx != 0 || dy != 0) {
                // bit 1: left edge, 2: right edge, 4: bottom edge, 8: top edge clipped
                int clipFlags = 0;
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

                // A move of at most one tile on each axis is handled by shifting the ring buffer
                // and drawing the exposed edge. A larger jump redraws the whole visible region.
                if (Math.abs(dx) <= tileW && Math.abs(dy) <= tileH) {
                    scroll(layer, dx, dy, x, y, viewW, viewH, clipFlags);
                } else {
                    refreshRegion(layer, x, y, viewW, viewH);
                }

                layer.params[10] = x;
                layer.params[11] = y;
            }
        }
    }

    private static void refreshRegion(TileLayer layer, int x, int y, int viewW, int viewH) {
        int tileW = layer.params[2];
        int tileH = layer.params[3];
        int firstColumn = x / tileW;
        int lastColumn = (x + viewW - 1) / tileW;
        int firstRow = y / tileH;
        int lastRow = (y + viewH - 1) / tileH;
        int cell = firstRow * layer.params[0];
        // The buffer origin is offX rounded up to a whole tile. For example, offX 5 with 16-pixel
        // tiles gives 16.
        layer.bufX = (layer.offX + tileW - 1) / tileW * tileW;
        layer.bufY = (layer.offY + tileH - 1) / tileH * tileH;
        int drawY = layer.bufY;

        for (int row = firstRow; row <= lastRow; ++row) {
            int drawX = layer.bufX;

            for (int column = firstColumn; column <= lastColumn; ++column) {
                short tile = layer.cells[cell + column];
                drawTile(layer, drawX, drawY, tile & 255, (tile & '\uff00') >> 8);
                drawX += tileW;
            }

            cell += layer.params[0];
            drawY += tileH;
        }

        // The origin then moves to the view's sub-tile offset. For example, x = 37 with 16-pixel
        // tiles draws from column 2 and adds 5.
        layer.bufX += x % tileW;
        layer.bufY += y % tileH;
        layer.pieceW = viewW;
        layer.pieceH = viewH;
        layer.wrapH = 0;
        layer.wrapW = 0;
        layer.boundX0 = x / tileW * tileW;
        layer.boundY0 = y / tileH * tileH;
        // Right bound, rounded up to a whole tile. For example, x 37 and width 100 end at 137,
        // which rounds up to 144.
        layer.boundX1 = (x + viewW + ((x + viewW) % tileW > 0 ? tileW : 0)) / tileW * tileW;
        layer.boundY1 = (y + viewH + ((y + viewH) % tileH > 0 ? tileH : 0)) / tileH * tileH;
    }

    // Shifts the ring buffer by less than one tile and draws only the newly exposed column and row.
    private static void scroll(TileLayer layer, int dx, int dy, int x, int y, int viewW, int viewH, int clipFlags) {
        int destY = 0;
        int destX = 0;
        int row = 0;
        int column = 0;
        boolean redrawn = false;
        boolean needColumn = false;
        boolean needRow = false;
        int tileW = layer.params[2];
        int tileH = layer.params[3];
        // Adding the buffer size before the modulo keeps the origin non-negative when dx or dy is
        // negative, as long as the step is smaller than the buffer.
        layer.bufX = (layer.bufX + dx + bufferWidth) % bufferWidth;
        layer.bufY = (layer.bufY + dy + bufferHeight) % bufferHeight;
        if (dx > 0) {
            // A new right column is needed only once the view's right edge reaches the
            // tile-aligned area already drawn. It is never needed when the view is clipped at the
            // map's right edge.
            needColumn = x >= layer.boundX1 - viewW && (clipFlags & 2) == 0;
            column = (x + viewW) / tileW;
            // This pixel position is not tile-aligned; drawTile snaps it to the tile grid of the
            // buffer.
            destX = (layer.bufX + viewW + bufferWidth) % bufferWidth;
        } else if (dx < 0) {
            needColumn = x < layer.boundX0 && (clipFlags & 1) == 0;
            column = x / tileW;
            destX = layer.bufX;
        }

        if (dx != 0) {
            // This is the part of the view that fits before the buffer's right edge. Any remainder
            // wraps to column 0 and is drawn by drawLayer as the second piece.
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

                for (int r = row; r <= lastRow; ++r) {
                    short tile = layer.cells[cell + column];
                    drawTile(layer, destX, destY, tile & 255, (tile & '\uff00') >> 8);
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
                    drawTile(layer, drawX, destY, tile & 255, (tile & '\uff00') >> 8);
                    drawX = (drawX + tileW + bufferWidth) % bufferWidth;
                }

                redrawn = true;
            }
        }

        // Bounds move only when an edge was drawn, so small moves inside the covered area keep
        // comparing against the old bounds.
        if (redrawn) {
            layer.boundX0 = x / tileW * tileW;
            layer.boundY0 = y / tileH * tileH;
            layer.boundX1 = (x + viewW + ((x + viewW) % tileW > 0 ? tileW : 0)) / tileW * tileW;
            layer.boundY1 = (y + viewH + ((y + viewH) % tileH > 0 ? tileH : 0)) / tileH * tileH;
        }
    }

    // Tile numbers are 1-based indexes into the layer's tile sheet.
    private static void drawTile(TileLayer layer, int x, int y, int tile, int transform) {
        int tileW = layer.params[2];
        int tileH = layer.params[3];
        --tile;
        x = x / tileW * tileW;
        y = y / tileH * tileH;
        // For example, a 128-pixel-wide sheet with 16-pixel tiles has 8 tiles per row, so tile 11
        // is taken from srcX 32, srcY 16.
        int perRow = layer.font.images[0].getWidth() / tileW;
        int srcY = tile / perRow * tileH;
        int srcX = tile % perRow * tileW;
        // Only the low two bits of the transform are used, which selects among the Sprite
        // transforms 0 to 3.
        currentGraphics.drawRegion(layer.font.images[0], srcX, srcY, tileW, tileH, transform & 3, x, y, 20);
    }

    public static void setImage(ImageFont font, int slot, Image image) {
        font.images[slot] = image;
    }

    public static void releaseImages(ImageFont font) {
        if (font != null && font.images != null) {
            for (int n = 0; n < font.images.length; ++n) {
                font.images[n] = null;
            }

            font.images = null;
        }

    }

    public static ImageFont createBuffer(int width, int bufHeight) {
        ImageFont font = new ImageFont(1);
        setImage(font, 0, Image.createImage(width, bufHeight));
        return font;
    }
}
