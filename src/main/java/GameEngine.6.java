import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameEngine
{
    public static int currentLevel;
    public static int dataLoaded;
    public static int animIndex;
    public static Random random;
    public static int bitPos; // bit position used by readBits/writeBits
    public static int commandCount;
    public static int hitFlash;
    public static short[] edgeList;
    public static short[] eventTable;
    public static int actorCount;
    public static int phase;
    public static int eventFlags;
    public static int frameCounter;
    public static int frameTick;
    public static Player2 activeScene;
    public static int ammo;
    public static int timer;
    public static int keyCode;
    public static int cursorX;
    public static ImageSet[] frames;
    public static byte[] headerBuf;
    public static byte[] saveState;
    public static byte[] clutBytes;

    public static int recordSize;
    public static int saveAreaSize;
    public static int saveSlot;
    public static int anchorX;
    public static int borderWidth;
    public static int activeMask;
    public static int lastState2;
    public static int screenWidth;
    public static int screenHeight;
    public static int cursorY;
    public static int cursorX2;
    public static int cellCount;
    public static int viewWidth;
    public static int viewHeight;
    public static int offsetX;
    public static int offsetY;
    public static int cursorX3;
    public static int cellLimit;

    public static byte keyBits;
    public static char[] digitChars;
    public static ImageSet hudLayer;
    public static char[] markupText; // text
    public static int[] keyCodes; // per line: length << 16 | start offset
    public static int colorMain;
    public static int colorAccent;
    public static int lineHeight;
    public static int bonusIndex;
    public static ImageSet backgroundImage;
    public static boolean loaded;
    public static int[] intBuffer;
    public static Bitmap16[] layers;
    public static ImageSet[] iconLayers;
    public static byte[] byteBuffer;
    public static byte[] dataBytes;
    public static byte[] cacheData;
    public static Hashtable resourceCache;
    static int pakMajor;
    static int packFlags;
    static int glyphWidth;
    static int computeDamage;
    static int cellIndex;

    // each method only runs while its value matches the one in Config.gateValues
    public static int drawToken = 1619;
    public static int initToken = 16661;
    public static int keyGate2 = 26846;
    public static int keyCharMap = 62092;
    public static int keyGate4 = 25572;
    public static int keyGate5 = 6439;
    public static int cellToken = 26322;
    public static int keyGate7 = 25738;

    public static void renderTiles(){

        if (keyGate4 != Config.gateValues[4]) return;

        for (int i = 0; i < byteBuffer.length; i++){
            int dimms = byteBuffer[i]&0xff;

            if ((dimms&3) == 2){
                dimms = (dimms>>2)+1;
                byteBuffer[i] = (byte)((dimms)<<2);
            } else {
                continue;
            }
            int y = i/ intBuffer[1];
            int x = i - (y* intBuffer[1]);
            setTile(layers[0],x,y,254>>2,0);
        }
    }

    public static void applyEvent(int x, int y){

        if (keyGate7 != Config.gateValues[7]) return;

        for (int i = 0; i < 31; i++){
            int startPos = i * 3;
            short posX = eventTable[startPos];
            short posY = eventTable[startPos + 1];
            short eventID = eventTable[startPos+2];

            if (posY != y) continue;
            if (posX != x) continue;

            if (saveState[29] == i){
                saveState[29] += eventID;
                saveState[4] += 2;
                eventFlags |= 0x200000;
            } else if (eventID <= 0){
                saveState[29] -= eventID;
                eventFlags |= 0x200000;
            }
        }
    }

    public static int lookupValue(int key, int column){

        if (keyGate5 != Config.gateValues[5]) return 0;

        short value = -1;
        for (int i = 0; i < 0x26; i++){
            final short value_ = edgeList[i];
            if (edgeList[i+38] == column){
                if (value_ == key){
                    value = edgeList[i +(saveState[29] + 2) * 38];
                    break;
                }
            }
        }
        return value;
    }

    public static void addScore(int score) {

        if (cellToken != Config.gateValues[6]) return;

        int newScore = readInt(saveState, 20);
        newScore = newScore + score > 99999 ? 99999 : newScore+score;
        writeInt(saveState, 20, newScore);
    }

    public static void loadHeader() {

        if (keyCharMap != Config.gateValues[3]) return;

        ByteStream is = openResource(43);
        if (is != null) {
            headerBuf = readBytes(is, readSize(is));
            is.data = null;

            setBitBuffer(headerBuf);
            screenWidth = readBits(8);
            screenHeight = readBits(8);
            cursorY = readBits(16);
            cursorX2 = readBits(16);
            cellCount = 3;
        }
        recordSize = 31 + (cursorY * 1 + 7 >> 3);
        anchorX = recordSize;
        recordSize += (screenHeight * 1 + 7 >> 3);
        borderWidth = recordSize;
        recordSize += (cursorX2 * 1 + 7 >> 3);
        activeMask = recordSize;
        recordSize += (cellCount * 2 + 7 >> 3);
        lastState2 = recordSize;
        recordSize += (screenWidth * 1 + 7 >> 3);
        saveAreaSize = (recordSize * 3);
        // 8-byte header followed by three records
        clutBytes = new byte[saveAreaSize+8];
        saveState = new byte[recordSize];
        resetState();
    }

    public static void releaseBuffers() {

        if (initToken != Config.gateValues[1]) return;

        headerBuf = null;
        saveState = null;
        clutBytes = null;
    }

    public static boolean verifyHeader() {

        if (drawToken != Config.gateValues[0]) return false;

        setBitBuffer(clutBytes);
        bitPos = 0;
    	byte magic1 = (byte)readBits(8);
    	byte magic2 = (byte)readBits(8);
    	byte magic3 = (byte)readBits(8);
    	byte magic4 = (byte)readBits(8);
    	int crcHigh = readBits(16);
    	int crcLow = readBits(16);
    	int crc = (crcHigh << 16) + crcLow;
    	
    	if ((((magic1 == 6) && (magic2 == 2)) && (magic3 == -124))) {
    	    if(checksum(8,saveAreaSize) == crc){
                return true;
            }
    	}
        
    	return false;
    }

    public static void transferState(int pos, int io) {

        if (keyCharMap != Config.gateValues[3]) return;
        setBitBuffer(clutBytes); // io==0 -> load | io==1 -> write
        bitPos = ((8 + pos * recordSize) << 3);
        
        int i;
        if (io == 0) {
        	for (i = 0; i < recordSize; i++) {
                saveState[i] = (byte)readBits(8);
            }
        } else if (io == 1) {
        	for (i = 0; i < recordSize; i++) {
                writeBits(saveState[i]&0xFF,8);
            }
        }
        
    }

    public static void resetStream() {

        if (keyGate2 != Config.gateValues[2]) return;

        readSave(clutBytes);
    }

    public static int readAt(int slot, int offset, int bits) {

        if (keyGate5 != Config.gateValues[5]) return 0;

        setBitBuffer(clutBytes);
        bitPos = ((8 + slot * recordSize + offset)<< 3);
        return readBits(bits);
    }

    public static void writeAt(int slot, int offset, int value, int bits) {

        if (initToken != Config.gateValues[1]) return;

        setBitBuffer(clutBytes);
    	bitPos = (8 + (slot * recordSize + offset)<< 3);
    	writeBits(value,bits);
    }

    public static void writeHeader() {

        if (keyGate4 != Config.gateValues[4]) return;

        setBitBuffer(clutBytes);
    	bitPos = 0;
    	writeBits(6,8);
        writeBits(2,8);
        writeBits(-124,8);
        writeBits(0,8);
        int checksumVal = checksum(8,saveAreaSize);
        int checksumHighBits = (checksumVal >> 16);
        int checksumLowBits = (checksumVal&0xFFFF);
        writeBits(checksumHighBits,16);
        writeBits(checksumLowBits,16);
    	writeSave(clutBytes);
    }

    public static void saveAll() {

        if (keyGate2 != Config.gateValues[2]) return;

        resetStream();
        transferState(saveSlot, 1);
    	writeHeader();
    }

    public static int checksum(int cstart, int clen) {

        if (keyGate7 != Config.gateValues[7]) return 0;

        int total = 0;
        for (int i = cstart; i < cstart + clen; i++) total += clutBytes[i];
        return total;
    }

    public static boolean testFlag(int slot) {

        if (drawToken != Config.gateValues[0]) return false;

        setBitBuffer(headerBuf);
        bitPos = ((6 + screenWidth * 4) << 3) + (slot-247);
        return readBits(1) != 0;
    }

    public static int readShortAt(int index, int base){

        if (drawToken != Config.gateValues[0]) return 0;

        setBitBuffer(headerBuf);
        bitPos = (((6 + index * 2) << 3));
        return base + readBits(16);
    }

    public static int readOffsetShort(int index, int base) {

        if (cellToken != Config.gateValues[6]) return 0;

        setBitBuffer(headerBuf);
        bitPos = (((6 + screenWidth * 2) + index * 2) << 3);
        return base + readBits(16);
    }

    static public void resetState()
    {
        if (keyCharMap != Config.gateValues[3]) return ;

    	for (int i = 0; i < saveState.length; i++) {
    	  saveState[i] = 0;
    	}

        saveState[0] = 1;
        saveState[1] = 0;
        saveState[4] = 0x00;

        saveState[13] = 1;
        saveState[14] = 1;
        saveState[15] = 0;

        saveState[16 ] = 0;
        saveState[17 ] = 0;
        saveState[18 ] = 0;
        saveState[19 ] = 0;

        saveState[25] = (byte)0xDB;
        saveState[26] = (byte)0xFF;

        saveState[27] = (byte)0xDB;
        saveState[28] = (byte)0xFF;

        writeInt(saveState, 20, 0x00); // score
        saveState[24] = 0;
        writeInt(saveState, 9, 0);
        writeInt(saveState, 5, 0);
        timer = (saveState[1]&0xFF)*((saveState[1]&0xFF)+1)*100;

        writeShort(saveState, 2, (short)((saveState[1]&0xFF)+1));

    }

    public static void drawSprite(Graphics g, ImageSet is, byte frame){

        if (keyGate2 != Config.gateValues[2]) return;

        int x = 0, y = 0;
        int w = is.images[0].getWidth();
        int h = is.images[0].getHeight();
        if ((frame & 5) == 5){
            y = viewHeight - h >> 1;
        }
        if ((frame & 10) == 10){
            x = viewWidth - w >> 1;
        }
        x += offsetX;
        y += offsetY;
        g.drawImage(is.images[0], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setKeyFlag(int key, boolean pressed){

        if (keyGate5 != Config.gateValues[5]) return;

        byte state = keyBits;
        int mask = 0;
        if (key == 8 || key == 53) {
            mask = 1;
        }
        else if (key == 1) {
            mask = 4;
        }
        else if (key == 6) {
            mask = 8;
        }
        else if (key == 2) {
            mask = 16;
        }
        else if (key == 5) {
            mask = 32;
        }
        else if (key == 49) {
            mask = 20;
        }
        else if (key == 51) {
            mask = 36;
        }
        else if (key == 55) {
            mask = 24;
        }
        else if (key == 57) {
            mask = 40;
        }
        if (key != 8 && key != 53) state &= 0xfe;
        byte newState = pressed ? (byte)(state | mask) : (byte)(state & (0xFF - mask));
        if (keyBits != newState) keyBits = newState;
    }

    public static int randomRange(int min, int max)
    {
        if (drawToken != Config.gateValues[0]) return 0;

        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    public static int drawFrame(Graphics g, int x, int y, int imageIndex, int preferredFrame, boolean secmap, int mirrorFlags, byte[] frameData, byte[] clut, ImageSet img)
    {
        if (keyCharMap != Config.gateValues[3]) return 0;

        int  index = imageIndex << 2;
        int totalFrames = (frameData[index + 1]&0xff) - 1;
        if (preferredFrame >= totalFrames) {
            preferredFrame = totalFrames;
        }

        int pos = index + (3 + (frameData[index + 1]&0xff) + ((frameData[index + 3 + preferredFrame]&0xff) << 2));
        int flags = frameData[pos++]&0xff;
        int flip = 0;
        if ((flags & 1) != 0) {
        	flip |= 2;
        }
        if ((flags & 2) != 0){
        	flip |= 1;
        }
        flip ^= mirrorFlags;

        // drawing position
        cursorX3 = offsetX + x;
        cellLimit = offsetY + y;

        if (!secmap) {
            pos += 2;
        } else {
            int offset = ((frameData[pos + 2]&0xff) << 2);
            offset += 2;

            // x drawing position
            byte dx = frameData[pos++];
            if ((mirrorFlags & 2) != 0) {
                cursorX3 -= (dx + ((clut[offset]&0xff) << 1));
            } else {
                cursorX3 += dx;
            }

            // y drawing position
            if ((mirrorFlags & 1) != 0){
                int halfHeight = clut[offset + 1]&0xff;
                byte dy = frameData[pos++];
                cellLimit -= (dy + (halfHeight << 1));
            } else {
                cellLimit += (frameData[pos++]);
            }
        }

        int rectPos = (frameData[pos]&0xff) << 2;
        int refFramePixels = (clut[rectPos + 2]&0xff) << 1;
        int clipX = (clut[rectPos++]&0xff) << 1;
        int clipY = (clut[rectPos++]&0xff) << 1;
        int clipW = (clut[rectPos++]&0xff) << 1;
        int clipH = (clut[rectPos++]&0xff);
        
        drawClipped(g, img, cursorX3, cellLimit, 20, clipX, clipY, clipW, clipH << 1, flip);
        return refFramePixels;
    }

    public static int readInt(byte[] data, int offset) {

        if (keyGate7 != Config.gateValues[7]) return 0;

        int val = (data[offset + 3]&0xFF) << 24;
        val += (data[offset + 2]&0xFF) << 16;
        val += (data[offset + 1]&0xFF) << 8;
        val += data[offset]&0xFF;
        return val;
    }

    public static int readShort(byte[] data, int offset) {

        if (keyGate4 != Config.gateValues[4]) return 0;

        int value = (data[offset + 1]&0xFF) << 8;
        value += data[offset]&0xFF;
        return value;
    }

    public static void writeInt(byte data[], int offset, int value){

        if (keyGate7 != Config.gateValues[7]) return;

        data[offset + 3] = (byte)((value >> 24)&0xFF);
        data[offset + 2] = (byte)((value >> 16)&0xFF);
        data[offset + 1] = (byte)((value >> 8)&0xFF);
        data[offset]     = (byte)(value&0xFF);
    }

    public static void writeShort(byte[] data, int offset, short value) {

        if (keyGate4 != Config.gateValues[4]) return;

        data[offset] = (byte)(value&0xFF);
        data[offset + 1] = (byte)((value >> 8)&0xFF);
    }


    public static boolean getBit(byte data[], int x, int y, int width, int offset){

        if (keyGate4 != Config.gateValues[4]) return false;

        int bitIndex = x * width + y;
        if ((data[offset + (bitIndex >> 3)] & (1 << (7 - (bitIndex % 8)))) != 0) return true;
        else return false;
    }

    public static void setBit(byte [] data, int x, int y, int width, int offset){

        if (keyGate2 != Config.gateValues[2]) return;

        int bitIndex = x * width + y;
        data[offset + (bitIndex >> 3)] = (byte) (data[offset + (bitIndex >> 3)] | (1 << (7 - (bitIndex % 8))));

    }

    public static void initDisplay(){

        if (keyCharMap != Config.gateValues[3]) return;

        colorMain = 0xFF0000;
        colorAccent = 0x8D4AD3;
        bonusIndex = 2;
        backgroundImage = loadImageSet(64, 0);
        lineHeight = 11;
        digitChars = new char[10];
        loaded = true;
    }

    public static void releaseDisplay(){

        if (keyGate5 != Config.gateValues[5]) return;

        releaseImageSet(backgroundImage);
        backgroundImage = null;
        releaseImageSet(hudLayer);
        hudLayer = null;
        digitChars = null;
        clearText();
        loaded = false;
    }

    public static void clearText(){

        if (cellToken != Config.gateValues[6]) return;

        markupText = null;
        keyCodes = null;
    }

    public static int loadText(int id){

        if (keyGate2 != Config.gateValues[2]) return 0;

        ByteStream is = openResource(id);
        byte[] data = readBytes(is, readSize(is));
        is.data = null;

        markupText = decodeUtf(data, data.length);
        data = null;
        return splitLines();
    }

    public static int splitLines(){

        if (drawToken != Config.gateValues[0]) return 0;

        if(markupText == null) return 0;
        int c;
        int line;
        int scanPos = 0;
        int nbLines = 0;
        int len = markupText.length;
        while (scanPos < len) {
            c = markupText[scanPos++];
            if (c == '\n') {
                nbLines++;
            } else if (c == '\u0000') {
                nbLines++;
                break;
            }
        }
        if (nbLines > 0) {
            keyCodes = new int[nbLines];
            line = 0;
            int pos = 0;
            keyCodes[line] = 0;

            while (pos < len) {
                c = markupText[pos++];
                if (c == '\n' || c == '\u0000') {
                    keyCodes[line] |= (pos - keyCodes[line] - 1) << 16;
                    line++;
                    if (line < nbLines){
                        keyCodes[line] = pos;
                    }
                    if (c == '\u0000'){
                        break;
                    }
                }
            }
        }
        return nbLines;
    }

    public static int measureLine(int line){

        if (cellToken != Config.gateValues[6]) return 0;

        if (markupText != null && line < markupText.length) {
            final int len = keyCodes[line] >> 16;
            int pos = keyCodes[line] & 0xFFFF;
            int lineWidth = 0;

            for (int i = 0; i < len; i++) {
                final int charID = markupText[pos + i] - 33;
                if (charID == 31) {
                    i++;
                    if (hudLayer != null){
                        lineWidth += 25;
                    }
                } else if (charID >= 0) {
                    if (charID >= 90) {
                        if (markupText[pos + i] == '\u00a7'
                                || markupText[pos + i] == '~') {
                            continue;
                        }
                        lineWidth += 6;
                    } else {
                        lineWidth += 6;
                    }
                } else if (charID == -1) {
                    lineWidth += 6;
                }
            }
            return lineWidth;
        }
        return 0;
    }

    public static int drawText(Graphics g, int startLine, int x, int y, int anchor, int flags, int skipLines){

        if (keyGate4 != Config.gateValues[4]) return 0;

        final int lines = flags >> 24;
        int lineLimit = flags >> 16 & 0xFF;
        final int width = flags & 0xFFFF;
        final int maxLines = lines > 0 && startLine + lines <= keyCodes.length ? startLine + lines : keyCodes.length;
        int lineLength = keyCodes[startLine] >> 16;
        int lineOffset = keyCodes[startLine] & 0xFFFF;
        int printLineCount = 0;
        int startX;
        if (width != 0) {

            while (true)
            {
                int segmentStart = 0;
                int breakIndex = 0;
                startX = x;

                if (lineLength == 0) {
                    if (g != null && (maxLines == 0 || (maxLines != 0 && printLineCount >= skipLines))) {
                        y += anchor >> 8 & 255;
                        if (maxLines != 0 && lineLimit != 0 && --lineLimit <= 0){
                            return (anchor >> 16 & 255) != 0 ? startX : y;
                        }
                    }
                    printLineCount++;
                }

                while (segmentStart < lineLength) {
                    int dy = y;
                    int segmentWidth = 0;
                    int breakWidth = 0;
                    startX = 0;
                    // Below segmentStart - 1 means no space has been seen in this segment
                    // yet.
                    breakIndex = segmentStart - 2;
                    int charIdx;
                    for (charIdx = segmentStart; charIdx < lineLength; charIdx++) {
                        final char charID = markupText[lineOffset + charIdx];
                        if (charID < 31) {
                            continue;
                        }
                        if (charID != 167 && charID != 126) {
                            if (charID == '@') {
                                charIdx++;
                                segmentWidth += 24;
                            } else if (charID == ' ') {
                                breakWidth = segmentWidth;
                                breakIndex = charIdx - 1;
                                segmentWidth += 6;
                            } else {
                                segmentWidth += 6;
                            }
                            if (segmentWidth >= width) {
                                break;
                            }
                        }
                    }
                    if (charIdx >= lineLength) {
                        breakIndex = lineLength - 1;
                        breakWidth = segmentWidth;
                    } else if (breakIndex < segmentStart - 1) {
                        // No space fits, so a word wider than the width is cut before the character
                        // that overflows.
                        breakIndex = charIdx - 1;
                        breakWidth = segmentWidth - 6;
                    }
                    if (g != null && (maxLines == 0 || (maxLines != 0 && printLineCount >= skipLines))) {
                        final int segmentLength = breakIndex - segmentStart + 1;
                        int dx = x;
                        switch (anchor & 0xFF) {
                            case 11: {
                                dx = x - (breakWidth >> 1);
                                break;
                            }

                            case 15: {
                                dx = x - (breakWidth >> 1);
                                dy = y - ((anchor >> 8 & 255) >> 1);
                                break;
                            }

                            default: {
                                break;
                            }
                        }
                        startX = drawChars(g, markupText, lineOffset + segmentStart, segmentLength, dx, dy);
                        y += (anchor >> 8) & 255;
                        if (maxLines != 0 && lineLimit != 0 && --lineLimit <= 0) {
                            return (anchor >> 16 & 255) != 0 ? startX : y;
                        }
                    }
                    // Skips the space after the break; a cut word goes on at the character after
                    // the break.
                    segmentStart = breakIndex + (breakIndex + 1 < lineLength
                            && markupText[lineOffset + breakIndex + 1] != ' ' ? 1 : 2);
                    printLineCount++;
                }
                ++startLine;
                if (startLine >= maxLines) {
                    break;
                }
                lineLength = keyCodes[startLine] >> 16;
                lineOffset = keyCodes[startLine] & 0xFFFF;
            }
        } else {
            startX = x;
            int lineWidth = measureLine(startLine);
            switch (anchor & 255) {
                case 11: {
                    x -= lineWidth >> 1;
                    break;
                }

                case 15: {
                    x -= lineWidth >> 1;
                    y -= (lineHeight + 1) >> 1;
                    break;
                }

                default: {
                    break;
                }
            }

            if (g != null) {
                startX = drawChars(g, markupText, lineOffset, lineLength, x, y);
            }
            y += lineHeight + 1;
        }
        if (g != null){
            return (anchor >> 16 & 255) != 0 ? startX : y;
        }
        return printLineCount;
    }

    public static int drawChars(Graphics g, char text[], int i, int length, int x, int y){

        if (keyGate4 != Config.gateValues[4]) return 0;

        int emojiW = 0;
        x += offsetX;
        y += offsetY;
        int end = i + length;
        for (i = i; i < end; i++) {
            int id = text[i];
            if (id == 64) {
                i++;
                id = text[i] - 97;
                if (hudLayer != null) {
                    drawClipped(g, hudLayer, x, y - 2, 20, id * 24, 0, 24, 24, 0);
                    x += 25;
                }
            } else if (id >= 0) {
                if (id >= 90) {
                    if (text[i] == '\247' || text[i] == '~') {
                        continue;
                    }
                    id = charToGlyph(text[i]);
                }

                switch (id * 6) {
                    case 13:
                        break;

                    default:
                        emojiW = drawString(g, new StringBuffer().append(text[i]).toString(), x, y, 20);
                        break;
                }
                x += emojiW;
            } else if (id == -1) {
                x += 6;
            }
        }

        return x - offsetX;
    }

    public static Hashtable loadIndex(){

        if (keyGate5 != Config.gateValues[5]) return null;

        if (resourceCache != null) {
            return resourceCache;
        }
        DataInputStream dis = null;
        try {

            dis = new DataInputStream("a".getClass().getResourceAsStream("/minisoyo_index.pak"));
            pakMajor = dis.readByte();
            glyphWidth = pakMajor;
            packFlags = dis.readByte();
            final short nbFiles = dis.readShort();
            resourceCache = new Hashtable(nbFiles);

            for (int i = 0; i < nbFiles; i++) {
                final String s = dis.readUTF();
                resourceCache.put(s, new Integer(i));
            }

            return resourceCache;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (Exception e) {
            }
        }
    }

    public static byte[] loadLocalizedPak(){

        if (keyGate7 != Config.gateValues[7]) return null;

        if (dataBytes != null) return dataBytes;

        try {
            DataInputStream dis = new DataInputStream("a".getClass()
                    .getResourceAsStream(new StringBuffer().append("/minisoyo_cn_").append(pakMajor).append(".pak").toString()));

            byte[] buffer = new byte[1024];
            int count = 0;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while ((count = dis.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, count);
            }

            dataBytes = byteArrayOutputStream.toByteArray();
            dis.close();
            byteArrayOutputStream.close();
            return dataBytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
