/*
 * Holds one level's tile layers, zone rectangles and per-cell collision grid in static state, and
 * lays out or draws wrapped text. loadLevelStep is called repeatedly: the first call reads the
 * level header and allocates the per-layer arrays, each call builds one layer through loadLayer,
 * and the layer 0 record also carries the zone table read by readZones. buildCollisionMap then
 * stamps zones into collisionMap, which the collision, blocked-side and marker queries read using
 * coordinates with 8 fractional bits. The view and draw methods read and write each layer's 35-int
 * slot in layerData, and unloadLevel releases it all. Every method first compares one guardKey
 * field with the matching GuardKeys.values entry and returns a default value when they differ.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameEngine {
    public static Random random;
    public static int loadState;
    public static int stateY;
    public static int stateR;
    public static int stateL;
    public static int stateK;
    public static int stateJ;
    public static int stateI;
    public static int stateH;
    public static int stateG;
    public static int stateF;
    public static int stateAf;
    public static int stateAe;
    public static int stateAd;
    /**
     * Holds the text of every entry; each lineTable entry names a length and start offset inside
     * this array.
     */
    public static char[] textChars;
    // Each entry: length in the high 16 bits, offset into textChars in the low 16 bits
    public static int[] lineTable;
    public static int lineHeight;
    public static int lineSpacing;
    /**
     * Set while laying out text by a '@' code; the letter after '@' is case-folded, so 'a' and 'A'
     * give 0 and 'c' gives 2.
     */
    public static int colorIndex;
    /**
     * Zero lays out every entry; otherwise only entries whose bit (1 << entry) is set, and the
     * others are skipped as empty.
     */
    public static int lineMask;
    // 35 ints per layer
    public static int[] layerData;
    public static Bitmap16[] layerMaps;
    public static ImageSet[] layerImages;
    /**
     * One byte per map cell in row-major order; the low two bits are the cell kind and the bits
     * above carry a marker number. Kind 1 is the fill value and is also what getCollision reports
     * outside the map.
     */
    public static byte[] collisionMap;
    private static byte[] auxBuffer;
    /**
     * Number of zones in zones, which holds five shorts per zone; the top three bits of the first
     * short are the zone type and the low 13 bits its id, and the edges are pixel coordinates.
     */
    public static int zoneCount;
    // 5 shorts per zone: type/id, left, top, right, bottom
    public static short[] zones;
    /**
     * triggerZone, eventZone and linkZone are written by queryZones and are -1 when no overlapping
     * zone of that type was found.
     */
    public static int triggerZone;
    public static int eventZone;
    public static int linkZone;
    public static int levelOptionWord;
    public static int levelOptionByte;
    public static int layerCount;
    /**
     * Non-null only while a multi-call level load is in progress; loadLevelStep sets it to null
     * after the last layer.
     */
    private static byte[] levelData;
    /**
     * Carries the next layer index in the high 16 bits and the byte position in levelData in the
     * low 16 bits between loadLevelStep calls.
     */
    private static int loadCursor;
    static int stateP;
    static int stateA;
    /**
     * Each method compares one of these with the same-index entry of GuardKeys.values and does
     * nothing when they differ.
     */
    public static int guardKey0 = 1619;
    public static int guardKey1 = 16661;
    public static int guardKey2 = 26846;
    public static int guardKey3 = 62092;
    public static int guardKey4 = 25572;
    public static int guardKey5 = 6439;
    public static int guardKey6 = 26322;
    public static int guardKey7 = 25738;

    /**
     * Draws the requested wrapped line of text, or counts the wrapped lines when graphics is null.
     */
    public static int drawText(Graphics graphics, int x, int y, int targetLine, int maxWidth, int firstEntry, int entryCount) {
        if (guardKey3 != GuardKeys.values[3]) {
            return 0;
        }
        // Becomes 1 when the last laid-out row closed a block, so the final count below does not
        // add a partial block twice.
        int lineEnded = 0;
        int entry = firstEntry;
        // An entryCount of -1 means run to the end of lineTable; otherwise the inclusive last
        // entry, e.g. first 3 and count 2 gives entries 3 and 4.
        int lastEntry = entryCount != -1 ? firstEntry + entryCount - 1 : -1;
        int line = 0;
        // pass counts rows within the current block of up to three rows; it is not reset per
        // entry, so a block can span entries.
        int pass = 0;
        // Set when a color code is met on a row other than the first of a block.
        int overflow = 0;
        do {
            int length = lineTable[entry] >> 16;
            int offset = lineTable[entry] & 0xffff;
            int start = 0;
            int breakAt = 0;
            // Setting start to length makes the row loop below skip this entry entirely.
            if (lineMask != 0 && (lineMask & 1 << entry) == 0) {
                start = length;
            }
            lines: while (start < length) {
                lineEnded = 0;
                int width = 0;
                int pos = start;
                // Below start - 1 means no space has been seen in this segment yet.
                breakAt = start - 2;
                while (true) {
                    if (pos < length) {
                        if (textChars[offset + pos] == '@') {
                            // '@' followed by a letter selects the text color
                            pos++;
                            int advance = 0;
                            if (width + advance < maxWidth) {
                                width += advance;
                                // A color code takes effect only on the first row of a block.
                                if (pass == 0) {
                                    colorIndex = (textChars[offset + pos] | 0x20) - 97;
                                    pos++;
                                    continue;
                                }
                                // The row is neither drawn nor advanced past, the block is closed
                                // below, and the same text is laid out again as the first row of
                                // the next block, where the color is applied.
                                overflow = 1;
                            }
                        } else {
                            int advance;
                            if (textChars[offset + pos] == ' ') {
                                // Every character advances 6 pixels, so the strict test below fits
                                // at most 6 characters into maxWidth 40: after 6 characters width
                                // is 36 and 36 + 6 is not below 40.
                                advance = 6;
                                breakAt = pos - 1;
                            } else {
                                advance = 6;
                            }
                            if (width + advance < maxWidth) {
                                width += advance;
                                pos++;
                                continue;
                            }
                        }
                    }
                    // Worked example with maxWidth 40 and "HELLO WORLD": the space at 5 sets
                    // breakAt 4, 'W' no longer fits, "HELLO" is drawn and start becomes 6; "WORLD"
                    // then reaches the end, breakAt is 10 and start becomes 12, ending the entry.
                    if (pos >= length) {
                        breakAt = length - 1;
                    } else if (breakAt < start - 1) {
                        // No space fits, so a word wider than maxWidth is cut before the
                        // character that overflows.
                        breakAt = pos - 1;
                    }
                    // A drawn row moves y down by lineHeight + lineSpacing, so rows of one block
                    // are stacked vertically.
                    if (overflow == 0) {
                        if (graphics != null && line == targetLine) {
                            drawChars(graphics, textChars, offset + start, breakAt - start + 1, x, y);
                            y += lineHeight + lineSpacing;
                        }
                        // Skips the break character and the space after it; a cut word goes on
                        // at the character after the break.
                        start = breakAt + (breakAt + 1 < length && textChars[offset + breakAt + 1] != ' ' ? 1 : 2);
                    }
                    // Up to three rows make one block; an overflowing color code closes the block
                    // early.
                    if (++pass < 3 && overflow == 0) {
                        continue lines;
                    }
                    pass = 0;
                    overflow = 0;
                    line++;
                    lineEnded = 1;
                    // When drawing, layout stops once the requested block is complete, and both
                    // enclosing loops are left by the breaks that follow.
                    if (graphics != null && line > targetLine) {
                        break;
                    }
                    continue lines;
                }
                break;
            }
            if (graphics != null && line > targetLine) {
                break;
            }
            entry++;
        } while (lastEntry == -1 && entry < lineTable.length || lastEntry != -1 && entry <= lastEntry);
        // Counts a last block that ended with fewer than three rows.
        if (lineEnded == 0) {
            line++;
        }
        // Drawing returns the y just below the last drawn row; counting returns the number of
        // blocks.
        return graphics != null ? y : line;
    }

    public static void idleStep() {
        if (guardKey7 != GuardKeys.values[7]) {
            return;
        }
    }

    public static void idleCheck() {
        if (guardKey4 != GuardKeys.values[4]) {
            return;
        }
    }

    /**
     * Releases everything created by loadLevelStep and buildCollisionMap; view, draw and collision
     * methods index layerData and collisionMap, so a new level must be loaded before they are used
     * again.
     */
    public static void unloadLevel() {
        if (guardKey4 != GuardKeys.values[4]) {
            return;
        }
        zones = null;
        zoneCount = 0;
        collisionMap = null;
        auxBuffer = null;
        if (layerImages != null) {
            for (int layer = 0; layer < layerImages.length; layer++) {
                for (int sub = 0; sub < 1; sub++) {
                    freeImageSet(layerImages[layer + sub]);
                    layerImages[layer + sub] = null;
                }
            }
            layerImages = null;
        }
        if (layerMaps != null) {
            for (int layer = 0; layer < layerMaps.length; layer++) {
                if (layerMaps[layer] != null) {
                    freeMap(layerMaps[layer]);
                }
                layerMaps[layer] = null;
            }
            layerMaps = null;
        }
        layerData = null;
    }

    /**
     * Sets the visible window size of a layer and derives its largest scroll offsets; only layer 0
     * has the window clamped to the map's pixel size.
     */
    public static void setViewSize(int layer, int width, int height) {
        if (guardKey5 != GuardKeys.values[5]) {
            return;
        }
        int base = 35 * layer;
        if (layer == 0) {
            if (width > layerData[base + 4]) {
                width = layerData[base + 4];
            }
            if (height > layerData[base + 5]) {
                height = layerData[base + 5];
            }
        }
        layerData[base + 12] = width;
        layerData[base + 13] = height;
        // Largest view position on each axis; e.g. a 640-pixel-wide map with a 176-pixel view
        // gives 464, and a clamped layer 0 view of the full width gives 0.
        layerData[base + 8] = layerData[base + 4] - layerData[base + 12];
        layerData[base + 9] = layerData[base + 5] - layerData[base + 13];
    }

    /**
     * Stores the layer's view origin, optionally treating x and y as the view centre and keeping
     * the origin inside the map, then passes the window to the layer's map.
     */
    public static void setViewPosition(int layer, int x, int y, boolean topLeft, boolean clamp) {
        if (guardKey7 != GuardKeys.values[7]) {
            return;
        }
        int base = layer * 35;
        int slot = layer * 1;
        layerData[base + 10] = x;
        layerData[base + 11] = y;
        // Centre to top-left: a view 176 wide centred on x 300 starts at 212.
        if (!topLeft) {
            layerData[base + 10] -= layerData[base + 12] >> 1;
            layerData[base + 11] -= layerData[base + 13] >> 1;
        }
        // Clamping uses the largest scroll offsets computed by setViewSize, so that must have been
        // called for the layer first.
        if (clamp) {
            if (layerData[base + 10] < 0) {
                layerData[base + 10] = 0;
            } else if (layerData[base + 10] > layerData[base + 8]) {
                layerData[base + 10] = layerData[base + 8];
            }
            if (layerData[base + 11] < 0) {
                layerData[base + 11] = 0;
            } else if (layerData[base + 11] > layerData[base + 9]) {
                layerData[base + 11] = layerData[base + 9];
            }
        }
        setMapView(layerMaps[slot], layerData[base + 10], layerData[base + 11], layerData[base + 12], layerData[base + 13]);
    }

    public static void drawLayer(int layer, Graphics graphics, int x, int y, boolean centered) {
        if (guardKey0 != GuardKeys.values[0]) {
            return;
        }
        int base = layer * 35;
        int slot = layer * 1;
        if (centered) {
            // Subtraction binds tighter than the shift, so x becomes (x - viewWidth) / 2: a screen
            // width of 240 and a view 176 wide gives an offset of 32.
            x = x - layerData[base + 12] >> 1;
            y = y - layerData[base + 13] >> 1;
        }
        drawMap(layerMaps[slot], graphics, x, y);
    }

    /**
     * Converts a map pixel coordinate to one relative to the layer's current view origin.
     */
    public static int toViewX(int layer, int x) {
        if (guardKey2 != GuardKeys.values[2]) {
            return 0;
        }
        return x - layerData[35 * layer + 10];
    }

    public static int toViewY(int layer, int y) {
        if (guardKey6 != GuardKeys.values[6]) {
            return 0;
        }
        return y - layerData[35 * layer + 11];
    }

    /**
     * Same conversion for values with 8 fractional bits; the fraction is dropped, e.g. 0x1280
     * (pixel 18 and a half) with view x 10 gives (18 - 10) << 8 = 0x800.
     */
    public static int toViewXFixed(int layer, int x) {
        if (guardKey6 != GuardKeys.values[6]) {
            return 0;
        }
        return (x >> 8) - layerData[35 * layer + 10] << 8;
    }

    public static int toViewYFixed(int layer, int y) {
        if (guardKey1 != GuardKeys.values[1]) {
            return 0;
        }
        return (y >> 8) - layerData[35 * layer + 11] << 8;
    }

    /**
     * Rebuilds collisionMap for a layer from the zones, starting from all cells of kind 1; later
     * phases overwrite cells written by earlier ones.
     */
    public static boolean buildCollisionMap(int layer) {
        if (guardKey5 != GuardKeys.values[5]) {
            return false;
        }
        int base = 35 * layer;
        collisionMap = new byte[layerData[base + 3]];
        for (int cell = 0; cell < collisionMap.length; cell++) {
            collisionMap[cell] = 1;
        }
        int value = 0;
        int type = 0;
        // Phase 0 clears type-0 zones to kind 0; phase 1 writes type 0x2000 zones as kind 1 or 3;
        // phase 2 writes type-0 zones with bit 0x1000 as value 4 (kind 0 with bit 2 set); phase 3
        // writes type 0xC000 zones with bit 0x1000 as kind 2 markers.
        for (int phase = 0; phase < 4; phase++) {
            switch (phase) {
                case 0:
                    type = 0;
                    value = 0;
                    break;
                case 1:
                    type = 8192;
                    value = 1;
                    break;
                case 2:
                    type = 0;
                    value = 4;
                    break;
                case 3:
                    type = 49152;
                    value = 2;
                    break;
                default:
                    break;
            }
            int pos = 0;
            int zone = 0;
            while (zone < zoneCount) {
                if ((zones[pos] & 0xe000) == type) {
                    // Phases 2 and 3 only take zones whose id has bit 0x1000 set; others are
                    // skipped by stepping over their five shorts.
                    if (phase == 2 && (zones[pos] & 0x1000) == 0 || phase == 3 && (zones[pos] & 0x1000) == 0) {
                        pos += 5;
                        zone++;
                        continue;
                    }
                    // Bit 0 of the zone's first short chooses kind 3 instead of kind 1.
                    if (phase == 1) {
                        if ((zones[pos] & 1) == 0) {
                            value = 1;
                        } else {
                            value = 3;
                        }
                    }
                    int id = zones[pos++] & 0x1fff;
                    if (phase == 3) {
                        // Keeps kind 2 in the low bits and puts id bits 6 to 10 above them; e.g.
                        // id 0x10C0 gives 2 | (3 << 2) = 14.
                        value = value & 3 | (id & 0x7c0) >> 6 << 2;
                    }
                    // Left and top edges round down and right and bottom edges round to the
                    // nearest cell, and the end is exclusive: with 16-pixel tiles, edges 20 and 60
                    // cover columns 1 to 3.
                    int colStart = zones[pos++] / layerData[base + 6];
                    int rowStart = zones[pos++] / layerData[base + 7];
                    int colEnd = (zones[pos++] + (layerData[base + 6] >> 1)) / layerData[base + 6];
                    int rowEnd = (zones[pos++] + (layerData[base + 7] >> 1)) / layerData[base + 7];
                    // Clamping to the column and row counts rather than the last index keeps the
                    // exclusive loops inside the grid; a start at the count gives an empty range.
                    if (colStart >= layerData[base + 1]) {
                        colStart = layerData[base + 1];
                    }
                    if (colEnd >= layerData[base + 1]) {
                        colEnd = layerData[base + 1];
                    }
                    if (rowStart >= layerData[base + 2]) {
                        rowStart = layerData[base + 2];
                    }
                    if (rowEnd >= layerData[base + 2]) {
                        rowEnd = layerData[base + 2];
                    }
                    for (int row = rowStart; row < rowEnd; row++) {
                        for (int col = colStart; col < colEnd; col++) {
                            collisionMap[row * layerData[base + 1] + col] = (byte) value;
                        }
                    }
                } else {
                    pos += 5;
                }
                zone++;
            }
        }
        return true;
    }

    /**
     * Writes one cell for a point with 8 fractional bits; the point is clamped to the nearest edge
     * cell, so the write always lands inside the map.
     */
    public static void setCollision(int layer, int x, int y, byte value) {
        if (guardKey0 != GuardKeys.values[0]) {
            return;
        }
        int base = 35 * layer;
        int px = x >> 8;
        int py = y >> 8;
        int col = px / layerData[base + 6];
        int row = py / layerData[base + 7];
        if (col < 0) {
            col = 0;
        } else if (col >= layerData[base + 1]) {
            col = layerData[base + 1] - 1;
        }
        if (row < 0) {
            row = 0;
        } else if (row >= layerData[base + 2]) {
            row = layerData[base + 2] - 1;
        }
        int cell = row * layerData[base + 1] + col;
        collisionMap[cell] = value;
    }

    /**
     * Returns the kind (low two bits) of the cell under a point with 8 fractional bits, or 1 when
     * the cell is outside the map.
     */
    public static int getCollision(int layer, int x, int y) {
        if (guardKey7 != GuardKeys.values[7]) {
            return 0;
        }
        int base = 35 * layer;
        int px = x >> 8;
        int py = y >> 8;
        // Integer division truncates toward zero, so pixels just left of or above the map (e.g.
        // -15 to -1 with 16-pixel tiles) still map to column or row 0.
        int col = px / layerData[base + 6];
        int row = py / layerData[base + 7];
        if (col >= 0 && col <= layerData[base + 1] - 1 && row >= 0 && row <= layerData[base + 2] - 1) {
            int cell = row * layerData[base + 1] + col;
            return collisionMap[cell] & 3;
        }
        return 1;
    }

    /**
     * Returns a bit mask with the bits of passable neighbouring cells cleared:
     * 0x10 centre, 1 above, 4 below, 2 right, 8 left.
     */
    public static int getBlockedSides(int layer, int x, int y, boolean passThrough) {
        if (guardKey4 != GuardKeys.values[4]) {
            return 0;
        }
        // All bits start set; each passable cell clears its bit, and bits above 0x1F stay set, so
        // callers look only at the low five bits.
        int result = -1;
        int base = 35 * layer;
        int col = (x >> 8) / layerData[base + 6];
        int row = (y >> 8) / layerData[base + 7];
        if (col < layerData[base + 1] && row < layerData[base + 2]) {
            int cell = row * layerData[base + 1] + col;
            // A cell is passable when its kind is 0, or kind 3 when passThrough is true.
            if ((collisionMap[cell] & 3) == 0 || (collisionMap[cell] & 3) == 3 && passThrough) {
                result &= ~0x10;
            }
        }
        // Neighbours outside the map are never cleared, so map edges count as blocked.
        if (--row >= 0 && col < layerData[base + 1]) {
            int cell = row * layerData[base + 1] + col;
            if ((collisionMap[cell] & 3) == 0 || (collisionMap[cell] & 3) == 3 && passThrough) {
                result &= ~1;
            }
        }
        // row now names the cell below the centre cell.
        row += 2;
        if (row < layerData[base + 2] && col < layerData[base + 1]) {
            int cell = row * layerData[base + 1] + col;
            if ((collisionMap[cell] & 3) == 0 || (collisionMap[cell] & 3) == 3 && passThrough) {
                result &= ~4;
            }
        }
        // Back to the centre row and one column to the right.
        row--;
        col++;
        if (row >= 0 && row < layerData[base + 2] && col < layerData[base + 1]) {
            int cell = row * layerData[base + 1] + col;
            if ((collisionMap[cell] & 3) == 0 || (collisionMap[cell] & 3) == 3 && passThrough) {
                result &= ~2;
            }
        }
        // One column left of the centre.
        col -= 2;
        if (row >= 0 && row < layerData[base + 2] && col >= 0 && col < layerData[base + 1]) {
            int cell = row * layerData[base + 1] + col;
            if ((collisionMap[cell] & 3) == 0 || (collisionMap[cell] & 3) == 3 && passThrough) {
                result &= ~8;
            }
        }
        // Example: centre passable and only the cell above blocked gives low bits 0x01.
        return result;
    }

    /**
     * Finds, for a box with 8 fractional bits, the first overlapping zone of each of three types
     * and returns how many of those types matched, 0 to 3.
     */
    public static int queryZones(int x1, int y1, int x2, int y2) {
        if (guardKey5 != GuardKeys.values[5]) {
            return 0;
        }
        int left = x1 >> 8;
        int right = x2 >> 8;
        int top = y1 >> 8;
        int bottom = y2 >> 8;
        int pos = 0;
        int zone = 0;
        eventZone = -1;
        triggerZone = -1;
        linkZone = -1;
        int found = 0;
        while (zone < zoneCount) {
            int type = zones[pos] & 0xe000;
            // Zone types 0, 0x2000, 0x8000 and 0xE000 are stepped over whole; types other than the
            // three handled below are read but ignored.
            if (type != 0 && type != 8192 && type != 57344 && type != 32768) {
                int id = zones[pos++] & 0x1fff;
                short zoneLeft = zones[pos++];
                short zoneTop = zones[pos++];
                short zoneRight = zones[pos++];
                short zoneBottom = zones[pos++];
                // Overlap is inclusive on all four edges, so boxes that only touch a zone edge
                // count.
                if (right >= zoneLeft && bottom >= zoneTop && left <= zoneRight && top <= zoneBottom) {
                    switch (type) {
                        case 16384:
                            // A trigger zone counts only when its id has bit 0x1000 clear.
                            if (triggerZone == -1 && (id & 0x1000) == 0) {
                                triggerZone = id;
                                found++;
                            }
                            break;
                        case 24576:
                            if (eventZone == -1) {
                                eventZone = id;
                                found++;
                            }
                            break;
                        case 40960:
                            if (linkZone == -1) {
                                // Packs the zone's index in zones into the high 16 bits and its id
                                // into the low 16 bits.
                                linkZone = zone << 16 | id & 0xffff;
                                found++;
                            }
                            break;
                        default:
                            break;
                    }
                }
                zone++;
                continue;
            }
            pos += 5;
            zone++;
        }
        return found;
    }

    /**
     * Loads one layer of the level per call; returns true while more layers remain.
     */
    public static boolean loadLevelStep(int levelId, int paletteArg) {
        // Call repeatedly until it returns false; each true return means the next call loads the
        // next layer.
        if (guardKey6 != GuardKeys.values[6]) {
            return false;
        }
        int layer;
        int pos;
        // The first call opens the level resource and reads its header: a big-endian flags word, a
        // layer-count byte, then an optional word (flag bit 0) and an optional byte (flag bit 1);
        // -1 marks an option that is absent.
        if (levelData == null) {
            levelOptionWord = -1;
            levelOptionByte = -1;
            Resource res = openResource(levelId);
            if (res == null) {
                return false;
            }
            levelData = readResource(res, resourceSize(res));
            res.data = null;
            layer = 0;
            pos = 0;
            loadCursor = 0;
            int headerFlags = (levelData[pos] & 0xff) << 8 | levelData[pos + 1] & 0xff;
            pos += 2;
            layerCount = levelData[pos++] & 0xff;
            if ((headerFlags & 1) != 0) {
                levelOptionWord = (levelData[pos] & 0xff) << 8 | levelData[pos + 1] & 0xff;
                pos += 2;
            }
            if ((headerFlags & 2) != 0) {
                levelOptionByte = levelData[pos++] & 0xff;
            }
            layerMaps = new Bitmap16[layerCount * 1];
            layerImages = new ImageSet[layerCount * 1];
            layerData = new int[layerCount * 35];
            // Pre-sets layer 0's flag word; loadLayer only ORs bits into or clears bits from this
            // slot.
            layerData[0] = 1;
        } else {
            pos = loadCursor & 0xffff;
            layer = loadCursor >> 16;
        }
        if (layerCount == 0) {
            return false;
        }
        int slot = layer * 1;
        // Each layer record is a flags word, a map resource id word and an image set id byte,
        // followed by a palette id word when flag bit 0 is set.
        int layerFlags = (levelData[pos] & 0xff) << 8 | levelData[pos + 1] & 0xff;
        pos += 2;
        int mapId = (levelData[pos] & 0xff) << 8 | levelData[pos + 1] & 0xff;
        pos += 2;
        int imageId = levelData[pos++] & 0xff;
        ImageSet images = loadImageSet(imageId, 0);
        // With a palette the recolored copy is kept and the original image set is freed; otherwise
        // the loaded set is used as is.
        if ((layerFlags & 1) != 0) {
            int paletteId = (levelData[pos] & 0xff) << 8 | levelData[pos + 1] & 0xff;
            pos += 2;
            byte[] palette = loadBytes(paletteId);
            layerImages[slot] = recolorImageSet(images, palette, paletteArg);
            freeImageSet(images);
            images = null;
        } else {
            layerImages[slot] = images;
        }
        images = null;
        loadLayer(layer, mapId, layerImages[slot]);
        layerData[layer * 35 + 34] = imageId;
        if (layer == 0) {
            // The zone table follows the layer 0 record only, so readZones advances pos past it
            // before the next record.
            pos = readZones(levelData, pos);
        }
        layer++;
        // After the last layer levelData is dropped, so the next call starts a fresh load.
        if (layer >= layerCount) {
            levelData = null;
            return false;
        }
        // Only the low 16 bits of pos are kept, so all layer records must lie within the first
        // 65536 bytes of the level data.
        loadCursor = layer << 16 | pos & 0xffff;
        return true;
    }

    /**
     * Reads one layer's map resource and fills its slot in layerData: 0 flags, 1 and 2 columns and
     * rows, 3 cell count, 4 and 5 pixel size, 6 and 7 tile size, 8 and 9 largest scroll, 10 and 11
     * view origin, 12 and 13 view size, 14 and 15 animation tile counts, 34 image set id.
     */
    private static boolean loadLayer(int layer, int mapId, ImageSet images) {
        if (guardKey1 != GuardKeys.values[1]) {
            return false;
        }
        int base = layer * 35;
        int slot = layer * 1;
        Resource res = openResource(mapId);
        byte[] data = readResource(res, resourceSize(res));
        res.data = null;
        // Tile indexes and attributes after the header bytes are read through readBits from this
        // buffer, which is cleared again at the end.
        setReadBuffer(data);
        loadState = 56;
        // Columns and rows are read as unsigned bytes, so they range from 0 to 255.
        int cols = data[0] & 255;
        int rows = data[1] & 255;
        byte animFrames = data[2];
        byte tileBits = data[3];
        byte mapFlags = data[4];
        // Tile width and height come from bytes 5 and 6; when map flag bit 0 is set they are
        // exponents, so a stored 4 means 16 pixels.
        layerData[base + 6] = data[5];
        layerData[base + 7] = data[6];
        if ((mapFlags & 1) != 0) {
            // tile sizes are stored as powers of two
            layerData[base + 6] = 1 << layerData[base + 6];
            layerData[base + 7] = 1 << layerData[base + 7];
        }
        // Map flag bit 1 widens the per-cell attribute field from 2 to 3 bits and is recorded as
        // bit 2 of the layer flags.
        int attrBits = 2;
        if ((mapFlags & 2) != 0) {
            layerData[base + 0] |= 2;
            attrBits++;
        }
        layerData[base + 17] = 0;
        layerData[base + 1] = cols;
        layerData[base + 2] = rows;
        // Pixel size is tiles times tile size, e.g. 40 columns of 16-pixel tiles give 640.
        layerData[base + 3] = cols * rows;
        layerData[base + 4] = cols * layerData[base + 6];
        layerData[base + 5] = rows * layerData[base + 7];
        layerMaps[slot] = new Bitmap16(layerData[base + 1], layerData[base + 2], images, layerData[base + 6], layerData[base + 7]);
        layerData[base + 10] = 0;
        layerData[base + 11] = 0;
        // When animFrames is positive each cell carries attribute bits after its tile index, and
        // bit 4 of the layer flags records this; otherwise only tile indexes are stored.
        if (animFrames > 0) {
            layerData[base + 0] |= 4;
            layerData[base + 14] = images.frames[0].getWidth() / layerData[base + 6];
            int tilesDown = images.frames[0].getHeight() / layerData[base + 7];
            int animWidth = (animFrames + 1) * layerData[base + 6];
            int animHeight = layerData[base + 7];
            // Holds animFrames + 1, the number of tiles in one animation strip.
            layerData[base + 15] = animWidth / layerData[base + 6];
            for (int row = 0; row < layerData[base + 2]; row++) {
                for (int col = 0; col < layerData[base + 1]; col++) {
                    int tile = readBits(tileBits);
                    int attr = readBits(attrBits);
                    int flip = 0;
                    // Attribute bit 0 sets flip bit 2 and attribute bit 1 sets flip bit 1; flips
                    // apply only to non-zero tiles.
                    if (tile != 0 && (attr & 3) != 0) {
                        if ((attr & 1) != 0) {
                            flip |= 2;
                        }
                        if ((attr & 2) != 0) {
                            flip |= 1;
                        }
                    }
                    // Attribute bit 2 leaves the cell unset.
                    if ((attr & 4) == 0) {
                        setMapTile(layerMaps[slot], col, row, tile, flip);
                    }
                }
            }
        } else {
            layerData[base + 0] &= ~4;
            for (int row = 0; row < layerData[base + 2]; row++) {
                for (int col = 0; col < layerData[base + 1]; col++) {
                    int tile = readBits(tileBits);
                    setMapTile(layerMaps[slot], col, row, tile, 0);
                }
            }
        }
        setReadBuffer((byte[]) null);
        return true;
    }

    /**
     * Reads a count byte and then seven bytes per zone into zones, returning the position just
     * after the table.
     */
    public static int readZones(byte[] data, int pos) {
        if (guardKey5 != GuardKeys.values[5]) {
            return 0;
        }
        zoneCount = data[pos++] & 0xff;
        zones = new short[zoneCount * 5];
        int zone = 0;
        int base = 0;
        while (zone < zoneCount) {
            zones[base] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
            // Stored positions are in units of two pixels, so they are doubled.
            zones[base + 1] = (short) (((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff) << 1);
            pos += 2;
            zones[base + 2] = (short) (((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff) << 1);
            pos += 2;
            // Width and height bytes are doubled and added to the left and top edges, e.g. stored
            // left 10 and width 8 give edges 20 and 36.
            zones[base + 3] = (short) (zones[base + 1] + ((data[pos++] & 0xff) << 1));
            zones[base + 4] = (short) (zones[base + 2] + ((data[pos++] & 0xff) << 1));
            zone++;
            base += 5;
        }
        return pos;
    }

    /**
     * Collects kind 2 cells inside a box with 8 fractional bits; with out null it only counts.
     */
    public static int findMarkers(int layer, int[] out, int x1, int y1, int x2, int y2) {
        if (guardKey6 != GuardKeys.values[6]) {
            return 0;
        }
        int base = 35 * layer;
        int left = x1 >> 8;
        int right = x2 >> 8;
        int top = y1 >> 8;
        int bottom = y2 >> 8;
        // The box becomes an inclusive cell range clamped into the grid, so a box partly or wholly
        // outside still scans edge cells.
        int colStart = left / layerData[base + 6];
        int rowStart = top / layerData[base + 7];
        int colEnd = right / layerData[base + 6];
        int rowEnd = bottom / layerData[base + 7];
        if (colStart < 0) {
            colStart = 0;
        } else if (colStart >= layerData[base + 1]) {
            colStart = layerData[base + 1] - 1;
        }
        if (colEnd < 0) {
            colEnd = 0;
        } else if (colEnd >= layerData[base + 1]) {
            colEnd = layerData[base + 1] - 1;
        }
        if (rowStart < 0) {
            rowStart = 0;
        } else if (rowStart >= layerData[base + 2]) {
            rowStart = layerData[base + 2] - 1;
        }
        if (rowEnd < 0) {
            rowEnd = 0;
        } else if (rowEnd >= layerData[base + 2]) {
            rowEnd = layerData[base + 2] - 1;
        }
        int count = 0;
        for (int row = rowStart; row <= rowEnd; row++) {
            for (int col = colStart; col <= colEnd; col++) {
                int cell = row * layerData[base + 1] + col;
                int value = collisionMap[cell] & 0xff;
                if ((value & 3) == 2) {
                    // The break leaves only the column loop, so when counting, the result is the
                    // number of rows that contain a marker.
                    if (out == null) {
                        count++;
                        break;
                    }
                    // Once out is full, further markers are skipped and the count stays at
                    // out.length.
                    if (count >= out.length) {
                        break;
                    }
                    // Packs the cell index above the marker number from buildCollisionMap, e.g.
                    // cell 37 with value 14 gives 37 << 8 | 3 = 9475.
                    out[count++] = cell << 8 | value >> 2;
                }
            }
        }
        return count;
    }
}
