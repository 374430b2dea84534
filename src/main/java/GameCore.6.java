import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCore {
    private static MIDlet midlet;
    public static int appState;
    private static ImageFont cachedImages = null;
    public static int frameCounter = 0;
    public static Random random = null;
    public static int bitOffset;
    public static ImageFont primaryImages;
    public static ImageFont secondaryImages;
    public static int frameCounter2;
    public static short[] pieceTable;
    public static byte[] compressedData;
    public static byte[] byteTableA;
    public static short[] animTable;
    public static short[] effectTable;
    public static byte[] buffer;
    public static char[] fontChars;
    public static int[] intTable;
    public static Actor[] actors;
    public static ImageFont[] imageBanks;
    public static ImageFont[] animFrames;
    public static int dirtyFlags2;
    public static int lastX;
    public static int maxExp;
    public static int idleTimer;
    public static int gravity;
    public static int bonusTimer2;
    public static boolean stateFlag;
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
    public static int viewWidth;
    public static int viewHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    public static int boxX;
    public static int boxY;
    public static byte alertKind;
    public static char[] digitChars;
    public static ImageFont iconFont;
    public static ImageFont bigSprite;
    public static char[] activeText;
    public static int[] activeWidths;
    public static int cellWidth;
    public static int cellHeight;
    public static int animTick2;
    public static boolean textFlag;
    public static int[] layerInfo = null;
    public static TileLayer[] layers = null;
    public static byte[] cellFlags = null;

    public static int calcDamage(int atk, int boost, int def, int r10, boolean crit, int elemType, int elemIdx, int isMagic) {
        // lastX reports the path taken: 0 plain, 7 when the element multiplier applied, 21 when
        // the base was negative (this overrides 7).
        lastX = 0;
        int classBonus = 0;
        int multiplier = 1;
        // Element scaling applies only to magic with a nonzero element and a resistance mask other
        // than -1. Each element owns two mask bits. When both are set, +2 wins because it is
        // tested last.
        if(r10 != -1 && elemIdx != 0 && isMagic == 1) {
            int elemMult = 0;
            switch(elemIdx) {
            case 1:
                if((r10 & 0x1) != 0) elemMult = -2;
                if((r10 & 0x2) != 0) elemMult = 2;
                break;
            case 2:
                if((r10 & 0x4) != 0) elemMult = -2;
                if((r10 & 0x8) != 0) elemMult = 2;
                break;
            case 3:
                if((r10 & 0x10) != 0) elemMult = -2;
                if((r10 & 0x20) != 0) elemMult = 2;
                break;
            }
            if(elemMult != 0) {
                int level = 2 + configBytes[16 + (elemIdx - 1)];
                // Fixed point with 10 fraction bits: elemMult is scaled by 1024, divided by a
                // defence step, multiplied by level squared and scaled back. With elemMult 2, def
                // 50 and a stored level of 0: 4 * 2048 >> 10 = 8, plus 1, gives 9.
                multiplier = (level * level * ((elemMult << 10) / (1 + def / 100)) >> 10) + elemMult / 2;
                lastX = 7;
            }
            classBonus = elemMult / 2;
        }
        // Java evaluates this left to right, so each division truncates before the next multiply.
        // def must be nonzero because it is a divisor twice.
        int base = (((atk / 5) + boost) * boost) * (1 + elemType / 30) / def / 20 * (1 + multiplier) + elemType / (def * 10) + multiplier;
        int absBase = Math.abs(base);
        int minV;
        int maxV;
        // Plain hits roll 50-75% of the magnitude and critical hits 90-100%. The sign is restored
        // afterwards, so the roll is always on a non-negative range.
        if (!crit) {
            minV = 50 * absBase / 100;
            maxV = 75 * absBase / 100;
        } else {
            minV = 90 * absBase / 100;
            maxV = 100 * absBase / 100;
        }
        int result = randomRange(minV, maxV);
        if (base < 0) {
            result = -result + classBonus;
            lastX = 21;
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

    public static void applyStatus(int elemIdx, ActorSprite actor) {
        // Acts only for a non-null actor with flag bit 2 set and a negative elemIdx.
        if (actor == null || elemIdx >= 0 || (actor.flags & 2) == 0) {
            return;
        }
        // Sets bit eventId of the bit field that starts at byte fadeLevel.
        setBit(configBytes, actor.eventId, 0, 1, fadeLevel);
        configBytes[4] += 3;
        dirtyFlags2 |= 0x1000;
        drawMarkedTiles();
        applyEffectBonus(1, actor.index);
        updateSpriteFlags();
    }

    public static void resetTimer(int n) {
        if (n >= 6) {
            idleTimer = 0;
            gravity = 290;
        }
    }

    public static void drawMarkedTiles() {
        for (int i = 0; i < cellFlags.length; i++) {
            int flags = cellFlags[i] & 0xFF;
            if ((flags & 0x3) == 2) {
                // Low bits equal to 2 mark a pending cell. The count in bits 2 to 7 rises by one
                // and the mark is cleared, so each cell is handled once. A count of 63 wraps to 0
                // through the byte cast.
                cellFlags[i] = (byte) (((flags >> 2) + 1) << 2 | 0x0);
                // cellFlags is row-major with row width layerInfo[1].
                int y = i / layerInfo[1];
                int x = i - y * layerInfo[1];
                setTile(layers[0], x, y, 63, 0, false);
            }
        }
    }

    public static void applyEffectBonus(int n0, int n1) {
        for (int n = 0; n < 31; n++) {
            int n2 = n * 3;
            short n3 = effectTable[n2];
            short n4 = effectTable[n2 + 1];
            short n5 = effectTable[n2 + 2];
            // Each of the 31 triples is (n0 key, n1 key, delta). The loop does not stop at a
            // match, so a changed configBytes[29] can match a later entry in the same call.
            if (n4 == n1 && n3 == n0) {
                if (configBytes[29] == n) {
                    configBytes[29] += n5;
                    configBytes[4] += 2;
                    dirtyFlags2 |= 0x200000;
                }
                else if (n5 <= 0) {
                    configBytes[29] -= n5;
                    dirtyFlags2 |= 0x200000;
                }
            }
        }
    }

    public static int findEntryValue(int n0, int n1) {
        short n2 = -1;
        for (int n = 0; n < 38; n++) {
            short n3 = animTable[n];
            // animTable holds rows of 38: row 0 keys n0, row 1 keys n1, and row 2 +
            // configBytes[29] holds the value. Returns -1 when no column matches.
            if (animTable[n + 38] == n1 && n3 == n0) {
                n2 = animTable[n + (2 + configBytes[29]) * 38];
                break;
            }
        }
        return n2;
    }

    public static void addMoney(int n) {
        int n2 = readInt(configBytes, 20);
        // Capped at 99999, with no floor for negative amounts.
        if (n2 + n > 99999) {
            n2 = 99999;
        } else {
            n2 += n;
        }
        writeInt(configBytes, 20, n2);
    }

    public static void initSaveLayout() {
        bossPhase = 1;
        ByteReader byteReader = openReader2(43);
        // If resource 43 does not open, the counts keep their previous values (zero on first use)
        // and the layout is still built from them.
        if (byteReader != null) {
            GameCore.dataBuffer = readBytes(byteReader, GameCore.readLength(byteReader));
            byteReader.source = null;
            GameCore.setBitBuffer(GameCore.dataBuffer);
            // These four fields fill 48 bits, that is 6 bytes, which is why the table and flag
            // readers start at byte 6.
            GameCore.countA = GameCore.readBits(8);
            GameCore.bonusTimer = GameCore.readBits(8);
            GameCore.bitsA = GameCore.readBits(16);
            GameCore.animPhase = GameCore.readBits(16);
            GameCore.pairCount = 3;
        }
        // each section is a bit field rounded up to whole bytes
        GameCore.blockSize = 31 + (1 * GameCore.bitsA + 7 >> 3);
        GameCore.cursorY = GameCore.blockSize;
        GameCore.blockSize += (1 * GameCore.bonusTimer + 7) >> 3;
        GameCore.fadeLevel = GameCore.blockSize;
        GameCore.blockSize += (1 * GameCore.animPhase + 7) >> 3;
        GameCore.cameraX = GameCore.blockSize;
        GameCore.blockSize += (2 * GameCore.pairCount + 7) >> 3;
        GameCore.bgOffset = GameCore.blockSize;
        GameCore.blockSize += (1 * GameCore.countA + 7) >> 3;
        // Three slots. rawBytes adds the 8-byte header in front.
        GameCore.menuCount = 3 * GameCore.blockSize;
        GameCore.rawBytes = new byte[GameCore.menuCount + 8];
        GameCore.configBytes = new byte[GameCore.blockSize];
        GameCore.resetConfig();
    }

    public static void releaseBuffers() {
        dataBuffer = null;
        configBytes = null;
        rawBytes = null;
    }

    public static boolean verifyChecksum() {
        GameCore.setBitBuffer(GameCore.rawBytes);
        GameCore.bitOffset = 0;
        byte b = (byte)GameCore.readBits(8);
        byte b2 = (byte)GameCore.readBits(8);
        byte b3 = (byte)GameCore.readBits(8);
        GameCore.bossPhase = (byte)GameCore.readBits(8);
        // The checksum sits at header bytes 4 to 7 as two 16-bit halves, high half first.
        // bossPhase is taken from byte 3 even when the leading bytes do not match.
        int n = (GameCore.readBits(16) << 16) + GameCore.readBits(16);
        if (b == 6 && b2 == 2 && b3 == -124) {
            return GameCore.checksum(8, GameCore.menuCount) == n;
        }
        return false;
    }

    public static void loadSaveSlot(int n, int n2) {
        GameCore.setBitBuffer(GameCore.rawBytes);
        // + binds tighter than <<, so this is (8 + n * blockSize) * 8 bits, past the 8-byte
        // header. Only mode 0 (read into configBytes) and mode 1 (write from configBytes) do
        // anything.
        GameCore.bitOffset = 8 + n * GameCore.blockSize << 3;
        if (n2 == 0) {
            for (int i = 0; i < blockSize; i++) {
                GameCore.configBytes[i] = (byte)GameCore.readBits(8);
            }
        }
        else if (n2 == 1) {
            for (int j = 0; j < blockSize; j++) {
                GameCore.writeBits(GameCore.configBytes[j] & 0xFF, 8);
            }
        }
    }

    public static void flushSave() {
        GameCore.loadRecord(GameCore.rawBytes);
    }

    public static int readBlockBits(int n, int n2, int n3) {
        GameCore.setBitBuffer(GameCore.rawBytes);
        // Byte n2 of slot n as a bit position. The whole sum is shifted.
        GameCore.bitOffset = 8 + n * GameCore.blockSize + n2 << 3;
        return GameCore.readBits(n3);
    }

    public static void writeBlockBits(int n, int n2, int n3, int n4) {
        GameCore.setBitBuffer(GameCore.rawBytes);
        GameCore.bitOffset = 8 + n * GameCore.blockSize + n2 << 3;
        GameCore.writeBits(n3, n4);
    }

    public static void writeHeader() {
        GameCore.setBitBuffer(GameCore.rawBytes);
        GameCore.bitOffset = 0;
        GameCore.writeBits(6, 8);
        GameCore.writeBits(2, 8);
        GameCore.writeBits(-124, 8);
        GameCore.writeBits(GameCore.bossPhase, 8);
        int n = GameCore.checksum(8, GameCore.menuCount);
        GameCore.writeBits(n >> 16, 16);
        GameCore.writeBits(n & 0xFFFF, 16);
        GameCore.saveRecord(GameCore.rawBytes);
    }

    public static void saveGame() {
        flushSave();
        // The slot is copied after flushSave and before writeHeader, so the stored checksum covers
        // the new slot contents.
        loadSaveSlot(cursorX, 1);
        writeHeader();
    }

    public static int checksum(int n, int n2) {
        int n3 = 0;
        for (int i = n; i < n + n2; i++) {
            // Bytes are summed signed, so 0x01 and 0xFF add to 0. Overflow wraps.
            n3 += GameCore.rawBytes[i];
        }
        return n3;
    }

    public static boolean readFlag(int n) {
        GameCore.setBitBuffer(GameCore.dataBuffer);
        // Flags are numbered from 228. They follow the header and two tables of countA 16-bit
        // entries, so flag 228 is the first bit of byte 6 + 4 * countA.
        GameCore.bitOffset = (6 + 4 * GameCore.countA << 3) + (n - 228);
        return GameCore.readBits(1) != 0;
    }

    public static int readSpriteOffset(int n, int n2) {
        GameCore.setBitBuffer(GameCore.dataBuffer);
        // Entry n of the first 16-bit table, at byte 6 + 2n, added to n2.
        GameCore.bitOffset = 6 + 2 * n << 3;
        return n2 + GameCore.readBits(16);
    }

    public static int readSpriteOffsetB(int n, int n2) {
        GameCore.setBitBuffer(GameCore.dataBuffer);
        // The second table starts after the countA entries of the first.
        GameCore.bitOffset = 6 + GameCore.countA * 2 + 2 * n << 3;
        return n2 + GameCore.readBits(16);
    }

    public static void resetConfig() {
        for (int i = 0; i < GameCore.configBytes.length; i++) {
            GameCore.configBytes[i] = 0;
        }
        GameCore.configBytes[0] = 1;
        GameCore.configBytes[1] = 0;
        GameCore.configBytes[4] = 0;
        GameCore.configBytes[13] = 1;
        GameCore.configBytes[14] = 1;
        GameCore.configBytes[15] = 0;
        GameCore.configBytes[16] = 0;
        GameCore.configBytes[17] = 0;
        GameCore.configBytes[18] = 0;
        GameCore.configBytes[19] = 0;
        GameCore.configBytes[25] = -56; // 200
        GameCore.configBytes[26] = -1;
        GameCore.configBytes[27] = -56; // 200
        GameCore.configBytes[28] = -1;
        GameCore.writeInt(GameCore.configBytes, 20, 0);
        GameCore.configBytes[24] = 0;
        GameCore.writeInt(GameCore.configBytes, 9, 0);
        GameCore.writeInt(GameCore.configBytes, 5, 0);
        // maxExp is level * (level + 1) * 100, where level is configBytes[1], so level 0 gives 0.
        // Offset 2 stores level + 1.
        GameCore.maxExp = (GameCore.configBytes[1] & 0xFF) * ((GameCore.configBytes[1] & 0xFF) + 1) * 100;
        GameCore.writeShort(GameCore.configBytes, 2, (short)((GameCore.configBytes[1] & 0xFF) + 1));
    }

    public static void drawImageAligned(Graphics graphics, ImageFont font, byte b0) {
        int w = font.images[0].getWidth();
        int h = font.images[0].getHeight();
        int x = 0;
        int y = 0;
        // Both 0x1 and 0x4 must be set to centre vertically, and both 0x2 and 0x8 to centre
        // horizontally. Anchor 20 is TOP | LEFT.
        if((b0 & 0x5) == 5) {
            y = (screenHeight - h) >> 1;
        }
        if((b0 & 0xa) == 0xa) {
            x = (screenWidth - w) >> 1;
        }
        x += originX;
        y += originY;
        graphics.drawImage(font.images[0], x, y, 20);
    }

    public static void setFlag(int n0, boolean b) {
        byte b2 = GameCore.alertKind;
        int b3 = 0;
        if(n0 == 8 || n0 == 53) {
            b3 = 1;
        } else if(n0 == 1) {
            b3 = 4;
        } else if(n0 == 6) {
            b3 = 8;
        } else if(n0 == 2) {
            b3 = 16;
        } else if(n0 == 5) {
            b3 = 32;
        } else if(n0 == 49) {
            // The ids 49, 51, 55 and 57 set two bits at once: 16|4, 32|4, 16|8 and 32|8.
            b3 = 20;
        } else if(n0 == 51) {
            b3 = 36;
        } else if(n0 == 55) {
            b3 = 24;
        } else if(n0 == 57) {
            b3 = 40;
        }
        // Bit 1 is cleared for every other id even when b is true. Unknown ids get mask 0 and only
        // clear bit 1.
        if(n0 != 8 && n0 != 53) {
            b2 = (byte)(b2 & ~1);
        }
        if(b) {
            b2 = (byte)(b2 | b3);
        } else {
            b2 = (byte)(b2 & ~b3);
        }
        if(GameCore.alertKind != b2) {
            GameCore.alertKind = b2;
        }
    }

    public static int randomRange(int min, int max) {
        // Needs max >= min, because a modulus of zero throws. randomRange(5, 7) yields 5, 6 or 7.
        return min + (Math.abs(random.nextInt()) % (max - min + 1));
    }

    public static int drawSprite(Graphics graphics, int x, int y, int id, int n4, boolean sprites, int n5, byte[] array3, byte[] array4, ImageFont font) {
        // Each id has a 4-byte entry whose byte 1 is the frame count. n4 is clamped to the last
        // frame; negative values are not clamped.
        int n6 = id << 2;
        int n7 = (array3[n6 + 1] & 0xFF) - 1;
        if(n4 >= n7) {
            n4 = n7;
        }
        n6 += 3 + (array3[n6 + 1] & 0xFF) + ((array3[n6 + 3 + n4] & 0xFF) << 2);
        int n8 = array3[n6++] & 0xFF;
        int n9 = 0;
        // Bit 0 maps to TRANS_MIRROR (2) and bit 1 to TRANS_MIRROR_ROT180 (1), a vertical flip.
        // XOR with n5 toggles each flip, and both together give TRANS_ROT180 (3).
        if((n8 & 0x1) != 0) {
            n9 |= 2;
        }
        if((n8 & 0x2) != 0) {
            n9 |= 1;
        }
        int n10 = n9 ^ n5;
        boxX = originX + x;
        boxY = originY + y;
        if(!sprites) {
            n6 += 2;
        } else {
            // This is read before n6 advances, so it takes the module index after the two offset
            // bytes, and +2 selects that module's width. A flipped sprite mirrors its offset
            // around the module.
            int n14 = ((array3[n6 +  2] & 0xFF) << 2) + 2;
            byte b = array3[n6++];
            if((n5 & 2) != 0) {
                boxX -= b + ((array4[n14] & 0xFF) << 1);
            } else {
                boxX += b;
            }
            if((n5 & 1) != 0) {
                boxY -= (array3[n6++] + ((array4[n14 + 1] & 0xFF) << 1));
            } else {
                boxY += array3[n6++];
            }
        }
        // Module entries are 4 bytes (x, y, width, height), each stored halved and doubled here.
        // The width in pixels is returned.
        n6 = (array3[n6] & 0xFF) << 2;
        int n15 = (array4[n6 + 2] & 0xFF) << 1;
        int n16 = (array4[n6++] & 0xFF) << 1;
        int n17 = (array4[n6++] & 0xFF) << 1;
        int n18 = (array4[n6++] & 0xFF) << 1;
        int n19 = (array4[n6++] & 0xFF) << 1;
        graphics.drawRegion(font.images[0], n16, n17, n18, n19, n10, boxX, boxY, 20);
        return n15;
    }

    public static int readInt(byte[] data, int off) {
        // Little-endian: bytes 0x10, 0x27, 0, 0 read as 10000.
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
        data[off] = (byte)(i & 0xFF);
        data[off + 1] = (byte)((i >> 8) & 0xFF);
    }

    public static boolean getBit(byte[] data, int x, int y, int w, int off) {
        int i = x * w + y;
        // Bits count from the top of each byte. x = 3, w = 1, y = 0 tests 0x10 of byte off.
        return (data[off + (i >> 3)] & (1 << (7 - i % 8))) != 0;
    }

    public static void setBit(byte[] data, int x, int y, int w, int off) {
        int i = x * w + y;
        data[off + (i >> 3)] |= (1 << (7 - i % 8));
    }

    public static void initText() {
        cellHeight = 0 + 1;
        bigSprite = loadImages(2 * 24, 0);
        cellWidth = 7;
        digitChars = new char[10];
        animTick2 = 0;
    }

    public static void releaseText() {
        releaseImages(bigSprite);
        bigSprite = null;
        releaseImages(iconFont);
        iconFont = null;
        digitChars = null;
        clearTextBuffers();
    }

    public static void clearTextBuffers() {
        activeText = null;
        activeWidths = null;
    }

    public static int loadText(int id) {
        ByteReader byteReader = openReader2(id);
        byte[] array = readBytes(byteReader, readLength(byteReader));
        byteReader.source = null;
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
        // no NUL is not counted, and with no lines activeWidths keeps its old contents.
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
            activeWidths = new int[lineCount];
            int n2 = 0;
            j = 0;
            activeWidths[n2] = 0;
            while(j < length) {
                char c2 = activeText[j++];
                if(c2 == '\n' || c2 == 0) {
                    activeWidths[n2] |= (j - activeWidths[n2] - 1 << 16);
                    n2++;
                    if(n2 < lineCount) {
                        activeWidths[n2] = j;
                    }
                    if(c2 == 0) {
                        break;
                    }
                }
            }
        }
        return lineCount;
    }

    public static int measureLine(int n) {
        if(activeText == null || n >= activeText.length) {
            return 0;
        }
        int nChars = activeWidths[n] >> 16;
        int j = activeWidths[n] & 0xFFFF;
        int lineWidth = 0;
        for(int k = 0; k < nChars; k++) {
            int n3 = activeText[j + k] - 33;
            if(n3 == 31) {
                k++;
                if(iconFont != null) {
                    lineWidth += 13;
                }
            } else if(n3 >= 0) {
                if(n3 < 90 || ((activeText[j + k] != '\u00a7') && (activeText[j + k] != '~'))) {
                    lineWidth += 4;
                }
            } else if(n3 == -1) {
                lineWidth += 2;
            }
        }
        return lineWidth;
    }

    public static int drawText(Graphics graphics, int first, int x, int y, int p5, int p6, int p7) {
        // p6 packs the line limit in the top byte (0 or negative means all lines), a draw budget
        // in the next byte (0 means none), and the wrap width in the low 16 bits (0 draws line
        // first unwrapped). p5 packs alignment (11 centres horizontally, 15 centres both ways),
        // the line gap, and the return choice: 0 returns y, otherwise the last drawChars value.
        // Lines before p7 are counted but not drawn. With graphics null, the line count is
        // returned.
        int n6 = p6 >> 24;
        int remaining = p6 >> 16 & 0xFF;
        int width = p6 & 0xFFFF;
        int count = n6 > 0 && first + n6 <= activeWidths.length ? first + n6 : activeWidths.length;
        int chars = activeWidths[first] >> 16;
        int off = activeWidths[first] & 0xFFFF;
        int lines = 0, lastY = y;
        int align = p5 & 0xFF;
        int lineGap = p5 >> 8 & 0xFF;
        if(width != 0) { // break lines
            for(; first < count; first++) {
                int lastSpaceWidth = 0;
                lastY = x;
                if(chars == 0) {
                    if(graphics != null && (count == 0 || (count != 0 && lines >= p7))) {
                        y += lineGap;
                        if(count != 0 && remaining != 0 && --remaining <= 0) {
                            return (p5 >> 16 & 0xFF) == 0 ? y : lastY;
                        }
                    }
                    lines++;
                }
                int n22 = 0; // idx
                while(n22 < chars) {
                    int drawY = y;
                    int lineWidth = 0;
                    int n24 = 0; // cur width
                    lastY = 0;
                    int i = n22;
                    while(i < chars) {
                        if(activeText[off + i] >= 31) {
                            if((activeText[off + i] != '\u00a7') && (activeText[off + i] != '~')) {
                                if(activeText[off + i] == '@') {
                                    i++;
                                    n24 += 12;
                                }
                                else if(activeText[off + i] == ' ') {
                                    // A space records the width so far and the index before it as
                                    // the break. The next segment starts two past that, skipping
                                    // the space.
                                    lineWidth = n24;
                                    lastSpaceWidth = i - 1;
                                    n24 += 2;
                                }
                                else {
                                    n24 += 4;
                                }
                                if(n24 >= width) {
                                    break;
                                }
                            }
                        }
                        i++;
                    }
                    // A line that fits entirely is drawn to its end.
                    if(i >= chars) {
                        lastSpaceWidth = chars - 1;
                        lineWidth = n24;
                    }
                    if(graphics != null && (count == 0 || (count != 0 && lines >= p7))) {
                        int len = lastSpaceWidth - n22 + 1;
                        switch(align) {
                            case 11: n24 = x - (lineWidth >> 1); break;
                            case 15: n24 = x - (lineWidth >> 1); drawY = y - ((lineGap) >> 1); break;
                        }
                        lastY = drawChars(graphics, activeText, off + n22, len, n24, drawY);
                        y += lineGap;
                        if(count != 0 && remaining != 0 && --remaining <= 0) {
                            return (p5 >> 16 & 0xFF) == 0 ? y : lastY;
                        }
                    }
                    n22 = lastSpaceWidth + 2;
                    lines++;
                }
                if(first + 1 < count) {
                    chars = activeWidths[first + 1] >> 16;
                    off = activeWidths[first + 1] & 0xFFFF;
                }
            }
        } else {// ignore line breaks
            lastY = x;
            int w = measureLine(first);
            switch(align) {
                case 11: x = x - (w >> 1); break;
                case 15: x = x - (w >> 1); y -= ((cellWidth + 1) >> 1); break;
            }
            if(graphics != null) {
                lastY = drawChars(graphics, activeText, off, chars, x, y);
            }
            // Unwrapped lines advance by cellWidth + 1.
            y += cellWidth + 1;
        }
        return graphics != null ? (p5 >> 16 & 0xFF) == 0 ? y : lastY : lines;
    }
}
