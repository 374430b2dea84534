/*
 * Renders text, numbers and a paged dialog box for a Java ME game on the Nokia DirectGraphics API,
 * and loads little-endian resource data, all through static state. Dialog text sits in textChars,
 * split into lines by lineTable; fillPlaceholders patches it, and glyphs come from a cached pak
 * file, a glyph table or the system font. A dialog runs as a state machine: initDialog picks the
 * text and sets state 30, dialogKeyPressed turns pages or moves the selection, updateDialog
 * advances the state once per frame, and drawDialog repaints when bit 0 of dialogFlags is set.
 * Every method first compares one integrity token with a Guard.keys entry and returns early with
 * null, 0 or false on a mismatch.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameEngine {

    public static Random random;
    public static int timer;
    public static int mode;
    public static int tick;
    public static int step;
    public static int phase;
    public static int level;
    public static int stage;
    public static int score;
    public static int counter;
    public static int cursor;
    public static int selection;
    public static int delay;
    public static int speed;
    public static int status;
    public static int result;
    public static int lastKey;
    public static int frame;
    /**
     * Screen offset added to every x and y that the arrow, number and dialog drawing methods
     * compute, so callers pass coordinates relative to it.
     */
    public static int offsetX;
    public static int offsetY;
    public static byte keyAction;
    /**
     * Scratch buffer written by drawNumber with the least significant digit first;
     * fillPlaceholders reads it backwards to get the digits in reading order.
     */
    public static char[] digitBuffer;
    public static char[] textChars;
    // each entry: line length in the high 16 bits, offset into textChars in the low 16 bits
    public static int[] lineTable;
    public static int arrowColor;
    public static int textLineHeight;
    public static int textLineGap;
    public static Sprite digitSprite;
    public static AnimationPlayer currentGameState;
    public static int dialogState;
    public static int dialogFlags;
    public static int dialogTextId;
    public static int dialogLine;
    public static int choiceState;
    public static int dialogPage;
    public static int dialogPageCount;
    public static int dialogSelection;
    public static int dialogCounter;
    public static int choiceResult;
    public static int dialogWidth;
    public static int dialogHeight;
    public static byte[] cacheData;
    static int[] bitMasks;
    /**
     * Per-row 4444 ARGB pixel value, indexed by glyph row, so each row of a glyph can take its own
     * colour.
     */
    static short[] offsetTable;
    static int glyphRows;
    /**
     * Row count of a pak glyph; it is also part of the pak file name that loadPakData builds.
     */
    static int packFlags;
    static int glyphWidth;
    static int defaultGlyphWidth;
    static int glyphRecordPad;
    static int firstGlyphChar;
    static int tableGlyphChar;

    // integrity values compared against Guard.keys
    public static int drawToken = 1619;
    public static int initToken = 16661;
    public static int keyGate2 = 26846;
    public static int keyCharMap = 62092;
    public static int keyGate4 = 25572;
    public static int keyGate5 = 6439;
    public static int cellToken = 26322;
    public static int keyGate7 = 25738;

    /**
     * Loads the pak file once and keeps it in cacheData, so a later change to packFlags does not
     * load another file. With packFlags 12 the name ends in "_12.pak". The resource is read in
     * 1024-byte chunks until read returns -1. A missing resource or a read error is caught, the
     * trace is printed and null is returned; cacheData stays null, so the next call tries again.
     */
    public static byte[] loadPakData() {
        if (drawToken != Guard.keys[0]) {
            return null;
        }
        if (cacheData != null){
            return cacheData;
        }
        try {
            DataInputStream pakFile = new DataInputStream("a".getClass().getResourceAsStream(new StringBuffer("/minisoyo_en_").append(packFlags).append(".pak").toString()));
            byte[] temp = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int len = 0;
            while ((len = pakFile.read(temp)) != -1){
                output.write(temp, 0, len);
            }
            cacheData = output.toByteArray();
            pakFile.close();
            output.close();
            return cacheData;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // <= 0 and > -255: built-in glyph in the pak file, -255: unknown, > 0: glyph table entry + 1
    public static int glyphIndex(String text) {
        if (keyGate4 != Guard.keys[4]) {
            return 0;
        }
        // Only the first character decides the range, so text must be non-empty or charAt(0)
        // throws. The built-in range must span fewer than 255 characters, or its last code would
        // equal the -255 unknown marker.
        Hashtable glyphTable = glyphIndexTable();
        if (text.charAt(0) < firstGlyphChar) {
            return -255;
        }
        if (text.charAt(0) < tableGlyphChar) {
            // The first built-in character maps to 0 and the next ones to -1, -2 and so on, so
            // negating the code gives the record number.
            return 0 - (text.charAt(0) - firstGlyphChar);
        }
        Integer entry = (Integer) glyphTable.get(text);
        if (entry == null) {
            return -255;
        }
        return entry.intValue() + 1;
    }

    /**
     * Draws one glyph at (x, y) and returns the pixel advance for the next glyph. The value from
     * glyphIndex chooses between the pak file, the system font with an outline, and the glyph
     * table.
     */
    public static int drawGlyph(Graphics g, String text, int x, int y, int anchor) {
        if (cellToken != Guard.keys[6]) {
            return 0;
        }
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        int index = glyphIndex(text);
        if (index <= 0 && index > -255) {
            try {
                // Each pak record is packFlags + glyphRecordPad bytes long: a width byte, then one
                // bitmask byte per row. With index -3, packFlags 11 and glyphRecordPad 2, the
                // record starts at byte 39.
                int pos = (0 - index) * (packFlags + glyphRecordPad);
                byte[] pakData = loadPakData();
                byte width = pakData[pos++];
                short[] pixels = new short[width * packFlags];
                for (int m = 0; m < packFlags; m++) {
                    byte bits = pakData[pos++];
                    if (bits != 0) {
                        for (int n = 0; n < width; n++) {
                            // Column n is lit when its bitMasks bit is set; unlit pixels stay 0,
                            // which drawPixels with transparency on leaves see-through in the 4444
                            // ARGB format.
                            if ((bits & bitMasks[n]) == bitMasks[n]) {
                                pixels[m * width + n] = offsetTable[m];
                            }
                        }
                    }
                }
                directGraphics.drawPixels(pixels, true, 0, width, x, y, width, packFlags, 0, 4444);
                return width;
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the pak data could not be loaded or the record lies past its end, nothing is
                // drawn and defaultGlyphWidth still advances the caller's position.
                return defaultGlyphWidth;
            }
        }
        if (index == -255) {
            // no glyph: draw with the system font and a dark outline
            g.setColor(2117632);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.setColor(16777215);
            g.drawString(text, x, y, anchor);
            return g.getFont().stringWidth(text);
        }
        // Table entries are stored as their position plus one, so this restores the zero-based
        // table position.
        index--;
        try {
            short[] pixels = new short[glyphWidth * glyphRows];
            // Each table glyph uses two bytes per row: the first covers columns 0-7, the second
            // the columns from 8 onward.
            int pos = index * 2 * glyphRows;
            byte[] fontData = glyphData();
            for (int m = 0; m < glyphRows; m++) {
                byte bits = fontData[pos++];
                if (bits != 0) {
                    for (int n = 0; n < 8; n++) {
                        if ((bits & bitMasks[n]) == bitMasks[n]) {
                            pixels[m * glyphRows + n] = offsetTable[m];
                        }
                    }
                }
                bits = fontData[pos++];
                if (bits != 0) {
                    for (int n = 0; n < glyphRows - 8; n++) {
                        if ((bits & bitMasks[n]) == bitMasks[n]) {
                            pixels[m * glyphRows + n + 8] = offsetTable[m];
                        }
                    }
                }
            }
            directGraphics.drawPixels(pixels, true, 0, glyphWidth, x, y, glyphWidth, glyphRows, 0, 4444);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A table glyph always advances by glyphWidth, even when loading or drawing it throws.
        return glyphWidth;
    }

    /**
     * Draws a downward-pointing triangle as (size >> 1) + 1 horizontal lines, each two pixels
     * shorter than the last and step pixels lower. With size 6 and step 1 that makes 4 lines of
     * widths 7, 5, 3 and 1.
     */
    public static void drawDownArrow(Graphics g, int x, int y, int size, int step) {
        if (keyGate4 != Guard.keys[4]) {
            return;
        }
        int dy = 0;
        int left = x + offsetX;
        int top = y + offsetY;
        g.setColor(arrowColor);
        for (int n = 0; n < (size >> 1) + 1; n++) {
            g.drawLine(left + n, top + dy, left + size - n, top + dy);
            dy += step;
        }
    }

    /**
     * Draws the same triangle sideways with vertical lines, pointing right when step is positive.
     * It returns the x just past the tip in caller coordinates: with size 6 and step 1, dx ends at
     * 4, so it returns x + 4.
     */
    public static int drawSideArrow(Graphics g, int x, int y, int size, int step) {
        if (keyGate4 != Guard.keys[4]) {
            return 0;
        }
        int dx = 0;
        int left = x + offsetX;
        int top = y + offsetY;
        g.setColor(arrowColor);
        for (int n = 0; n < (size >> 1) + 1; n++) {
            g.drawLine(left + dx, top + n, left + dx, top + size - n);
            dx += step;
        }
        return left - offsetX + Math.abs(dx);
    }

    /**
     * With a Graphics it draws the digits from the digit sprite and returns the right edge in
     * caller coordinates. With null it only fills digitBuffer and returns the digit count, padding
     * included.
     */
    public static int drawNumber(Graphics g, int value, int x, int y, int minDigits, boolean zeroPad, int centerWidth) {
        if (keyGate4 != Guard.keys[4]) {
            return 0;
        }
        int digitCount = 0;
        // digits are stored least significant first
        if (value != 0) {
            for (; value > 0; value /= 10) {
                digitBuffer[digitCount++] = (char) (48 + value % 10);
            }
        } else {
            digitBuffer[digitCount++] = '0';
        }
        // Left padding with '0' is capped at 10 digits; for example, value 7 with minDigits 3
        // gives "007".
        if (minDigits > 0 && minDigits - digitCount > 0) {
            for (int n = 0; n < Math.min(minDigits - digitCount, 10); n++) {
                digitBuffer[digitCount++] = '0';
            }
        }
        if (g != null) {
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            if (centerWidth != -1) {
                // The subtraction binds before the shift, so the number is centred in centerWidth:
                // 3 digits in a width of 30 give (30 - 18) >> 1 = 6.
                drawX += centerWidth - digitCount * 6 >> 1;
            }
            while (--digitCount >= 0) {
                // Digit cells in the sprite are 6 pixels wide and indexed from character code 33,
                // so '0' (48) sits at cell 15, x = 90.
                int cellX = (digitBuffer[digitCount] - 33) * 6;
                drawSpriteRegion(g, digitSprite, drawX, drawY, 20, cellX, 0, 6, 11, 0);
                drawX += 6;
            }
            return drawX - offsetX;
        }
        return digitCount;
    }

    /**
     * Maps accented Latin characters and '~' to fixed slot numbers; every other character, plain
     * ASCII included, gets 30.
     */
    public static int charIndex(char c) {
        if (keyCharMap != Guard.keys[3]) {
            return 0;
        }
        switch (c) {
            case '~':
                return 114;
            case '\u00a1':
                return 95;
            case '\u00b0':
                return 96;
            case '\u00b1':
                return 97;
            case '\u00b2':
                return 119;
            case '\u00b4':
                return 116;
            case '\u00c0':
                return 126;
            case '\u00c1':
                return 138;
            case '\u00c2':
                return 127;
            case '\u00c4':
                return 122;
            case '\u00c7':
                return 128;
            case '\u00c8':
                return 130;
            case '\u00c9':
                return 129;
            case '\u00ca':
                return 131;
            case '\u00cb':
                return 132;
            case '\u00cc':
                return 98;
            case '\u00cd':
                return 99;
            case '\u00ce':
                return 133;
            case '\u00cf':
                return 100;
            case '\u00d1':
                return 124;
            case '\u00d2':
                return 117;
            case '\u00d3':
                return 134;
            case '\u00d4':
                return 135;
            case '\u00d6':
                return 123;
            case '\u00d9':
                return 139;
            case '\u00da':
                return 136;
            case '\u00db':
                return 137;
            case '\u00dc':
                return 125;
            case '\u00df':
                return 101;
            case '\u00e0':
                return 94;
            case '\u00e1':
                return 120;
            case '\u00e2':
                return 102;
            case '\u00e4':
                return 90;
            case '\u00e7':
                return 103;
            case '\u00e8':
                return 104;
            case '\u00e9':
                return 105;
            case '\u00ea':
                return 106;
            case '\u00eb':
                return 107;
            case '\u00ec':
                return 118;
            case '\u00ed':
                return 110;
            case '\u00ee':
                return 108;
            case '\u00f1':
                return 92;
            case '\u00f2':
                return 115;
            case '\u00f3':
                return 109;
            case '\u00f4':
                return 111;
            case '\u00f6':
                return 91;
            case '\u00f9':
                return 121;
            case '\u00fa':
                return 112;
            case '\u00fb':
                return 113;
            case '\u00fc':
                return 93;
            default:
                return 30;
        }
    }

    // replaces the n-th run of '~' in the text (starting at the given line) with a number or a string
    public static void fillPlaceholders(int startLine, int placeholderIndex, int number, String text, boolean useNumber) {
        if (drawToken != Guard.keys[0]) {
            return;
        }
        boolean done = false;
        boolean inRun = false;
        char[] fillChars = null;
        int sourceIndex;
        if (useNumber) {
            // drawNumber with no Graphics leaves the digits in digitBuffer and returns their
            // count; counting down from it yields the most significant digit first.
            sourceIndex = drawNumber(null, number, 0, 0, 0, true, -1);
        } else {
            sourceIndex = 0;
            fillChars = text.toCharArray();
        }
        int runIndex = 0;
        for (int line = startLine; line < lineTable.length; line++) {
            int length = lineTable[line] >> 16;
            int offset = lineTable[line] & 0xffff;
            for (int column = 0; column < length; column++) {
                if (textChars[offset + column] == '~') {
                    // Reaching the target run does not set inRun, so the first non-'~' after the
                    // filled run ends the scan through done.
                    if (runIndex == placeholderIndex) {
                        done = true;
                        if (useNumber) {
                            if (--sourceIndex >= 0) {
                                textChars[offset + column] = digitBuffer[sourceIndex];
                            } else {
                                textChars[offset + column] = '\u00a7';
                            }
                        } else if (sourceIndex < text.length()) {
                            textChars[offset + column] = fillChars[sourceIndex++];
                        } else {
                            textChars[offset + column] = '\u00a7';
                        }
                    } else if (!inRun) {
                        inRun = true;
                    }
                } else {
                    if (done) {
                        break;
                    }
                    if (inRun) {
                        runIndex++;
                        inRun = false;
                    }
                }
            }
            if (done) {
                return;
            }
        }
    }

    public static void releaseAnimation() {
        if (keyGate7 != Guard.keys[7]) {
            return;
        }
        // Clearing the reference after release makes a second call do nothing.
        if (currentGameState != null) {
            currentGameState.release();
            currentGameState = null;
        }
    }

    public static byte[] loadBytes(int resourceId) {
        if (drawToken != Guard.keys[0]) {
            return null;
        }
        ByteStream stream = openResource(resourceId);
        skipHeader(stream);
        // After the header comes a 4-byte little-endian length; bytes 0x10 0x02 0x00 0x00 give
        // 528. Exactly that many bytes are read next.
        byte[] bytes = readBytes(stream,
                (stream.data[stream.position++] & 0xFF) + ((stream.data[stream.position++] & 0xFF) << 8)
                + ((stream.data[stream.position++] & 0xFF) << 16) + ((stream.data[stream.position++] & 0xFF) << 24));
        // Dropping the stream's buffer lets it be collected once the copy has been taken.
        stream.data = null;
        stream = null;
        return bytes;
    }

    public static short[] loadShorts(int resourceId) {
        if (keyGate7 != Guard.keys[7]) {
            return null;
        }
        ByteStream stream = openResource(resourceId);
        skipHeader(stream);
        int count = (stream.data[stream.position++] & 0xFF) + ((stream.data[stream.position++] & 0xFF) << 8)
                + ((stream.data[stream.position++] & 0xFF) << 16) + ((stream.data[stream.position++] & 0xFF) << 24);
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            // Each value is a little-endian 16-bit pair whose high byte is added as a signed
            // short: bytes 0xFF 0xFF give 255 + (-256) = -1.
            values[i] = (short) (stream.data[stream.position++] & 0xFF);
            values[i] += (short) ((stream.data[stream.position++] & 0xFF) << 8);
        }
        stream.data = null;
        stream = null;
        return values;
    }

    public static int[] loadInts(int resourceId) {
        if (initToken != Guard.keys[1]) {
            return null;
        }
        ByteStream stream = openResource(resourceId);
        skipHeader(stream);
        int count = (stream.data[stream.position++] & 0xFF) + ((stream.data[stream.position++] & 0xFF) << 8)
                + ((stream.data[stream.position++] & 0xFF) << 16) + ((stream.data[stream.position++] & 0xFF) << 24);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            // Each value is assembled from four bytes, least significant first.
            values[i] = stream.data[stream.position++] & 0xFF;
            values[i] += (stream.data[stream.position++] & 0xFF) << 8;
            values[i] += (stream.data[stream.position++] & 0xFF) << 16;
            values[i] += (stream.data[stream.position++] & 0xFF) << 24;
        }
        stream.data = null;
        stream = null;
        return values;
    }

    public static ByteStream getResource(int resourceId) {
        if (drawToken != Guard.keys[0]) {
            return null;
        }
        // Unlike the load methods, this hands back the opened stream with its header not skipped.
        return openResource(resourceId);
    }

    // reads 16 RGB entries; the first one has its alpha cleared
    public static byte[] loadPalette(int resourceId) {
        if (keyGate2 != Guard.keys[2]) {
            return null;
        }
        ByteStream stream = openResource(resourceId);
        skipHeader(stream);
        // The palette data is 16 entries of 3 bytes each (R, G, B), 48 bytes in all.
        byte[] paletteData = readBytes(stream, 48);
        byte[] palette = new byte[48];
        // Masking with 0xffffff after the OR removes the alpha byte, so only entry 0 has alpha
        // zero; entries 1-15 keep 0xff.
        setPaletteColor(palette, 0,
                (0xff000000 | (paletteData[0] & 0xFF & 0xFF) << 16 | (paletteData[1] & 0xFF & 0xFF) << 8 | paletteData[2] & 0xFF & 0xFF)
                & 0xffffff);
        for (int i = 1; i < 16; i++) {
            setPaletteColor(palette, i,
                    0xff000000 | (paletteData[i * 3] & 0xFF & 0xFF) << 16 | (paletteData[i * 3 + 1] & 0xFF & 0xFF) << 8
                    | paletteData[i * 3 + 2] & 0xFF & 0xFF);
        }
        stream.data = null;
        return palette;
    }

    public static byte[] loadBodyBytes(int resourceId) {
        if (keyGate7 != Guard.keys[7]) {
            return null;
        }
        ByteStream stream = openResource(resourceId);
        // skip the 7-byte header
        for (int i = 0; i < 7; i++) {
            // Each byte is read only to move the position forward.
            byte skipped = stream.data[stream.position++];
        }
        // The body is everything after the 7 header bytes, so the stream must be at least 7 bytes
        // long.
        byte[] bytes = readBytes(stream, streamLength(stream) - 7);
        stream.data = null;
        return bytes;
    }

    public static byte[] loadRawBytes(int resourceId) {
        if (keyCharMap != Guard.keys[3]) {
            return null;
        }
        ByteStream stream = openResource(resourceId);
        // The whole stream is copied with no header skipped.
        byte[] bytes = readBytes(stream, streamLength(stream));
        stream.data = null;
        return bytes;
    }

    // returns the UTF string as a zero-terminated char array
    public static char[] readUtfChars(byte[] utfBytes, int index) {
        if (keyGate7 != Guard.keys[7]) {
            return null;
        }
        String str = null;
        DataInputStream input = null;
        char[] chars = null;
        try {
            input = new DataInputStream(new ByteArrayInputStream(utfBytes, 0, utfBytes.length));
            // readUTF expects the standard DataInput format: a 2-byte big-endian length, then
            // modified UTF-8. A null array, a short buffer or malformed data ends in the catch and
            // gives null.
            str = input.readUTF();
            // The extra slot holds the '\000' terminator, so the result is one longer than the
            // string.
            chars = new char[str.toCharArray().length + 1];

            System.arraycopy(str.toCharArray(), 0, chars, 0, str.length());

            chars[str.length()] = '\000';
            return chars;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void updateBoxHeight() {
        if (keyGate4 != Guard.keys[4]) {
            return;
        }
        // The box fits three text lines plus 4 pixels of padding above and below; a line height of
        // 12 and a gap of 2 give 8 + 14 * 3 = 50.
        dialogHeight = 8 + (textLineHeight + textLineGap) * 3;
    }

    public static void initDialog(int textId, int startLine, int width) {
        if (cellToken != Guard.keys[6]) {
            return;
        }
        dialogWidth = width;
        dialogLine = startLine;
        dialogTextId = textId;
        // State 30 makes the next updateDialog call load the text and count its pages.
        dialogState = 30;
        dialogFlags = 0;
        dialogSelection = -1;
    }

    /**
     * Keys are handled only while pages are shown (state 33). Each handled key sets bit 0 of
     * dialogFlags so that drawDialog repaints the text.
     */
    public static void dialogKeyPressed(int keyCode) {
        if (cellToken != Guard.keys[6]) {
            return;
        }
        if (dialogState == 33) {
            // The && binds first: keyAction 8 turns the page only when no choice is pending, while
            // keyAction 1 or keyCode -6 always turn it. dialogPage may pass the page count, and
            // updateDialog treats that as the end.
            if (choiceState == 0 && keyAction == 8 || keyAction == 1 || keyCode == -6) {
                dialogPage++;
                dialogFlags |= 1;
            } else if (choiceState != 16777216 && keyAction == 16) {
                // Clearing the upper half sets the selected option to 0, the left one.
                choiceState &= 0xffff;
                dialogFlags |= 1;
            } else if (choiceState != 16777216 && keyAction == 32) {
                // Bit 16 sets the selected option to 1, the right one, and keeps the page and
                // count bits.
                choiceState = 0x10000 | choiceState & 0xffff;
                dialogFlags |= 1;
            }
        }
    }

    // 30: load text, 32: handle a choice, 33: paging, 38: finished
    public static boolean updateDialog() {
        if (keyGate4 != Guard.keys[4]) {
            return false;
        }
        switch (dialogState) {
            case 30:
                {
                    loadTextBlock(dialogTextId);
                    choiceState = 0;
                    // drawDialogText with no Graphics only measures, and its return value is kept
                    // as the page count; it also sets choiceState from any "@z" header.
                    dialogPageCount = drawDialogText(null, 0, 0, 0);
                    dialogPage = 0;
                    dialogFlags |= 1;
                    dialogState = 31;
                    break;
                }
            case 32:
                {
                    // The state waits here until choiceResult is set to a nonzero value.
                    if (choiceResult == 0) {
                        break;
                    }
                    int optionCount = choiceState & 0xff;
                    int choicePage = choiceState >> 8 & 0xff;
                    // Header letters encode counts as (letter | 0x20) - 'a', so 'a' or 'A' gives 0
                    // and 'c' gives 2.
                    int titleLines = (textChars[2] | 0x20) - 97;
                    int bodyLines = (textChars[3] | 0x20) - 97;
                    if (choiceResult == 1) {
                        dialogState = 38;
                        break;
                    }
                    if (choiceResult == 5) {
                        dialogState = 34;
                        break;
                    }
                    if (choiceResult == 2) {
                        choicePage++;
                        choiceState = (choicePage & 0xff) << 8 | optionCount & 0xff;
                    } else {
                        choiceState = 16777216;
                        if (choiceResult == 3 && titleLines != 0) {
                            dialogLine = 3;
                        } else if (choiceResult == 4 && bodyLines != 0) {
                            dialogLine = 3 + titleLines;
                        }
                    }
                    dialogPageCount = drawDialogText(null, 0, 0, 0);
                    dialogPage = 0;
                    dialogFlags |= 1;
                    dialogState = 33;
                    choiceResult = 0;
                    break;
                }
            case 33:
                {
                    // Stays here until the reader has turned past the last page.
                    if (dialogPage < dialogPageCount) {
                        break;
                    }
                    int optionCount = choiceState & 0xff;
                    if (optionCount != 0) {
                        int choicePage = choiceState >> 8 & 0xff;
                        if (choicePage <= optionCount) {
                            // After the prompt pages (choice page 0), the first choice page is
                            // laid out and paging starts again in this state.
                            if (choicePage == 0) {
                                choicePage++;
                                choiceState = (choicePage & 0xff) << 8 | optionCount & 0xff;
                                dialogPageCount = drawDialogText(null, 0, 0, 0);
                                dialogPage = 0;
                                dialogFlags |= 1;
                                break;
                            }
                            // On a choice page within range, state 32 waits for choiceResult; past
                            // the last page, or with no options, the dialog finishes.
                            dialogState = 32;
                            break;
                        }
                    }
                    dialogState = 38;
                    break;
                }
            case 38:
                // This is the only path that returns true, and it runs once, when the dialog has
                // finished.
                closeDialog();
                return true;
            default:
                break;
        }
        return false;
    }

    public static void closeDialog() {
        if (keyGate5 != Guard.keys[5]) {
            return;
        }
        // Bit 0 of dialogFlags and the counter are cleared along with the text, so a closed dialog
        // asks for no repaint.
        clearText();
        dialogCounter = 0;
        dialogFlags = 0;
    }

    public static void drawDialog(Graphics g, int anchor, int x, int y) {
        if (keyGate5 != Guard.keys[5]) {
            return;
        }
        // While paging, the box background is repainted only when a repaint is pending; in the
        // other states it is repainted every call.
        if (dialogState != 33 || (dialogFlags & 1) != 0) {
            g.setColor(7424473);
            g.fillRect(offsetX + x, offsetY + y, dialogWidth, dialogHeight);
            g.setColor(16777215);
            g.drawRect(offsetX + x, offsetY + y, dialogWidth - 1, dialogHeight - 1);
        }
        if ((dialogFlags & 1) != 0) {
            dialogFlags &= ~1;
            int shownPage = dialogPage;
            // dialogPage can already be past the last page after the final key press, so it is
            // clamped so the last page stays drawn.
            if (shownPage >= dialogPageCount) {
                shownPage = dialogPageCount - 1;
            }
            drawDialogText(g, x + 4, y + 4, shownPage);
        }
        // The arrow in the lower right shows that more pages follow the current one.
        if (dialogPageCount > 1 && dialogPage < dialogPageCount - 1) {
            drawDownArrow(g, x + dialogWidth - 6 - 2, y + dialogHeight - 6 + 1, 6, 1);
        }
    }

    public static int drawDialogText(Graphics g, int x, int y, int page) {
        if (keyGate5 != Guard.keys[5]) {
            return 0;
        }
        int choiceCount = 0;
        int choicePage = 0;
        int selected = 0;
        int lineCount;
        int firstLine;
        // text starting with "@z" carries letter-coded line counts for a prompt with choices
        if ((choiceState & 0x1000000) == 0 && lineTable[0] >> 16 >= 7 && textChars[0] == '@' && (textChars[1] | 0x20) == 122) {
            int titleLines = (textChars[2] | 0x20) - 97;
            int bodyLines = (textChars[3] | 0x20) - 97;
            lineCount = (textChars[4] | 0x20) - 97;
            choiceCount = (textChars[5] | 0x20) - 97;
            choicePage = choiceState >> 8 & 0xff;
            selected = choiceState >> 16 & 0xff;
            if (choicePage == 0) {
                // Choice page 0 shows the prompt lines after the title and body, and it resets
                // choiceState to that count with the right option selected.
                firstLine = 3 + titleLines + bodyLines;
                choiceState = 0x10000 | choiceCount;
            } else {
                if (choicePage > choiceCount) {
                    return -1;
                }
                firstLine = 3 + lineCount + titleLines + bodyLines + (choicePage - 1);
                // A header too short to hold a letter for this page gives one line.
                if (6 + choicePage >= lineTable[0] >> 16) {
                    lineCount = 1;
                } else {
                    lineCount = (textChars[6 + choicePage] | 0x20) - 97;
                }
            }
        } else if (dialogLine == -1) {
            firstLine = 0;
            lineCount = -1;
        } else {
            firstLine = dialogLine;
            lineCount = 1;
        }
        int textBottom = drawTextLines(g, x, y, page, dialogWidth - 8, firstLine, lineCount);
        // The two option labels appear only when drawing on the last page of a choice page.
        if (g != null && choiceCount != 0 && choicePage > 0 && dialogPage >= dialogPageCount - 1) {
            // Undoing the 4-pixel text inset puts the labels relative to the box edge: the left
            // label at +12 with its arrow at +6, and the right label aligned to 6 pixels from the
            // right edge with its arrow 6 pixels before it.
            x -= 4;
            if (selected == 0) {
                drawSideArrow(g, x + 6, textBottom + 2, 6, 1);
            }
            drawChars(g, textChars, lineTable[1] & 0xffff, lineTable[1] >> 16, x + 6 + 6, textBottom);
            int rightWidth = lineWidth(2);
            if (selected == 1) {
                drawSideArrow(g, x + dialogWidth - 6 - rightWidth - 6, textBottom + 2, 6, 1);
            }
            drawChars(g, textChars, lineTable[2] & 0xffff, lineTable[2] >> 16, x + dialogWidth - 6 - rightWidth, textBottom);
        }
        return textBottom;
    }
}
