import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Text and number drawing, glyph lookup, placeholder filling, the message box state
// and some resource loaders.
// Members used here, declared in other parts:
//   public static ByteReader openReader(int index)
//   public static int readLength(ByteReader reader)
//   public static int readInt(ByteReader reader)
//   public static byte[] readBytes(ByteReader reader, int count)
//   public static void clearTextBuffers()
//   public static void setBitBuffer(byte[] data)
//   public static int readBits(int count)
//   public static void writePixel24(byte[] buf, int pos, int value)
//   public static int measureLine(int index)
//   public static int loadText(int index)
public class GameCore {
	private static MIDlet midlet;
	public static int mapWidth, height, frameCounter = 0;
	public static int bitOffset;
	public static byte[] bitBuffer;
	public static ImageFont arrowImages;
	public static short[] animTable;
	public static byte[] buffer;
	public static byte[] mapData;
	public static int[] intTable;
	public static Object[] frameData;
	public static int[] table, counts;
	public static Object[] imageBuffers;
	public static ImageFont[] cachedGlyphs;
	public static Hud player;
	public static boolean dirty;
	public static int originX, originY;
	public static int boxX, boxY;
	public static byte alertKind;
	public static int difficulty = 0;
	public static char[] digitChars;
	public static ImageFont iconFont, bigSprite;
	public static char[] activeText;
	public static int[] activeWidths;
	public static int cellWidth, cellHeight, charsDrawn, animTick2;
	public static boolean gameOver;
	public static Actor cache = null;
	public static int dialogState;
	public static int dirtyFlags;
	public static int areaX, indent, cursorPos, index, hitX, hitY, attackTimer, command;
	public static int areaWidth, areaHeight, cursorBlink;
	public static TileLayer[] layers = null;

	public static int drawChars(Graphics g, char[] text, int start, int count, int x, int y) {
		x += originX;
		y += originY;
		int end = start + count;
		gameOver = false;
		for (int ci = start; ci < end; ci++) {
			// Codes start at '!'. Code 31 is '@', whose next letter picks a 12x12 icon ('a' is 0);
			// that letter is consumed even without iconFont.
			int code = (text[ci] & 0xFF) - 33;
			if (code == 31) {
				ci++;
				int f = text[ci] - 97;
				if (iconFont != null) {
					g.drawRegion(iconFont.images[0], f * 12, 0, 12, 12, 0, x, y - 2, 20);
					x += 13;
				}
			} else if (code >= 0) {
				int glyph;
				// Codes from 90 up ('{' onward) go through charToGlyph; '§' and '~' are
				// placeholder leftovers and draw nothing.
				if (code >= 90) {
					if (text[ci] == '§' || text[ci] == '~')
						continue;
					glyph = charToGlyph(text[ci]);
				} else
					glyph = code;
				glyph *= 6;
				// Past the reveal cap, chars are not drawn but still advance x. gameOver tells the
				// caller the cap was reached.
				if (animTick2 != 0 && charsDrawn >= animTick2)
					gameOver = true;
				else
					g.drawRegion(bigSprite.images[0], glyph, 0, 6, 8, 0, x, y, 20);
				charsDrawn++;
				x += 4;
			} else if (code == -1)
				x += 2;
		}
		return x-originX;
	}
	public static int drawHorizontalBar(Graphics g, int startX, int startY, int w, int sp, int color) {
		startX += originX;
		startY += originY;
		int e = 0;
		if(g!=null){
			g.setColor(color);
			for (int i = 0; i < (w >> 1)+1; i++) {
				g.drawLine(startX + i, startY+e, startX + w - i, startY + e);
				e += sp;
			}
		}
		return startX-originX + w;
	}
	public static int drawVerticalBar(Graphics g, int startX, int startY, int w, int sp, int color) {
		int e = (w >> 1) * sp;
		startX += originX;
		startY += originY;
		if(g!=null){
			g.setColor(color);
			e = 0;
			for (int i = 0; i < (w >> 1)+1; i++) {
				g.drawLine(startX+e, startY+i, startX+e, startY + w - i);
				e+=sp;
			}
		}
		return startX-originX  + Math.abs(e);

	}
	public static int drawNumber(Graphics g, int number, int x, int y, int digits, boolean f, int w) {
		int j = 0;

		// Digits are stored least significant first, followed by at most 10 zeros of padding, and
		// drawn backwards. A negative number gives no digits, only padding.
		if (number == 0)
			digitChars[j++] = '0';
		else
			while (number > 0) {
				digitChars[j++] = (char) ('0' + number % 10);
				number /= 10;
			}
		if (digits > 0 && digits - j > 0)
			for (int i = 0; i < Math.min(digits - j, 10); i++)
				digitChars[j++] = '0';
		if (g != null) {
			x += originX;
			y += originY;
			if (w != -1)
				x += w - (j * 4) >> 1;
			while (--j >= 0) {
				int glyph = (digitChars[j] - 33) * 6;
				g.drawRegion(bigSprite.images[0], glyph, 0, 6, 8, 0, x, y, 20);
				x += 4;
			}
			return x - originX;
		}
		// With g null, nothing is drawn; it returns the digit count and leaves the digits in
		// digitChars.
		return j;
	}

	public static int charToGlyph(char ch) {
		switch (ch) {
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

		// 30 is the glyph of '?' (63 - 33).
		return 30;
	}
	/**
	 * Fills the placeholderCode-th run of '~', counted from 0 across lines from start. Spare '~'
	 * become '§', and a longer value is cut to the run's length, so "~~~" with 42 becomes "42§".
	 */
	public static void fillPlaceholder( int start, int placeholderCode, int value, String text) {
		int	i,c;
		int j=0,k=0; char ch;boolean b=false,b2=false;
		if(text==null){
			j=drawNumber(null, value, 0, 0, 0, true, -1);
		}

		for(i=start,c=0;i<activeWidths.length;i++){
			for(k=0;k<(activeWidths[i]>>16);k++){
				// activeWidths packs a line's length in the high 16 bits and its start in
				// activeText in the low 16.
				ch=activeText[(activeWidths[i]&0xFFFF)+k];
				if(ch=='~'){
					if(c==placeholderCode){
						b=true;
						if(text==null){
							j--;
							if(j>=0){
								// Counting j down writes the most significant digit first.
								activeText[(activeWidths[i]&0xFFFF)+k]=digitChars[j];
							}else{
								activeText[(activeWidths[i]&0xFFFF)+k]='§';
							}
						}else{
							if(j<text.length()){  activeText[(activeWidths[i]&0xFFFF)+k]=text.charAt(j++); }else{
								activeText[(activeWidths[i]&0xFFFF)+k]='§';
							}
						}
					}else{
						b2=true;
					}
				}else{

					if(b)break;
					if(b2){ c++;  b2=false;}
				}
			}
			if(b)break;
		}
	}
	public static void releaseCache() {
		if (cache != null) {
			cache.dispose();
			cache = null;
		}
	}

	public static byte[] loadBytes2(int index) {
		ByteReader ds = openReader(index);
		byte[] buf;
		int size;
		readInt(ds);//skip the leading int
		// The count is a little-endian 32-bit value after the skipped int.
		size= (int) ((ds.data[ds.pos++]&0xFF) + (ds.data[ds.pos++]&0xFF) * 256 + (ds.data[ds.pos++]&0xFF) * 65536 + (ds.data[ds.pos++]&0xFF) * 16777216);


		buf =readBytes(ds,size);

		ds.data = null;
		ds = null;
		return buf;
	}

	public static short[] loadShorts(int index) {
		ByteReader is = openReader(index);
		readInt(is);//skip the leading int
		int size=(int) ((is.data[is.pos++]&0xFF) + (is.data[is.pos++]&0xFF) * 256 + (is.data[is.pos++]&0xFF) * 65536 + (is.data[is.pos++]&0xFF) * 16777216);
		short[] buf = new short[size];

		for (int i = 0; i < size; i++) {
			// Each value is a signed little-endian 16-bit value; the short cast makes a high byte
			// above 0x7F negative.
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
		int size= (int) ((is.data[is.pos++]&0xFF) + (is.data[is.pos++]&0xFF) * 256 + (is.data[is.pos++]&0xFF) * 65536 + (is.data[is.pos++]&0xFF) * 16777216);

		int[] buf = new int[size];

		for (int i = 0; i < size; i++) {

			// The top byte times 16777216 wraps into the sign bit, giving a signed 32-bit value.
			buf[i] = is.data[is.pos++] &0xFF;
			buf[i] += (is.data[is.pos++]&0xFF)  * 256;
			buf[i] += (is.data[is.pos++]&0xFF) * 65536;
			buf[i] += (is.data[is.pos++]&0xFF) * 16777216;
		}
		is.data = null;
		is = null;
		return buf;
	}

	public static ByteReader openReader2(int index) {

		return openReader(index);
	}

	public static byte[] loadPalette(int index) {

		ByteReader is = openReader(index);
		readInt(is);//skip the leading int
		// 16 colours of 3 bytes each. -16777216 is 0xFF000000, the opaque alpha.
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

	public static byte[] loadChunk(int offset) {
		ByteReader is = openReader(offset);
		byte[] buffer = null;
		byte[] header = new byte[7];

		for (int i = 0; i < 7; i++) {
			header[i] = is.data[is.pos++];
		}
		// The stored length includes the 7 header bytes just read.
		int size = readLength(is) - 7;
		buffer = readBytes(is,size);
		is.data = null;
		is = null;
		return buffer;
	}

	public static byte[] loadRaw(int offset) {
		ByteReader ds = openReader(offset);

		byte[] bytes = null;
		int length = readLength(ds);

		bytes=readBytes(ds,length);
		ds.data = null;
		ds = null;
		return bytes;


	}

	public static char[] decodeChars(byte[] data, int length) {
		// Type 0 means raw bytes. Otherwise, a width byte ch and a big-endian 16-bit count follow,
		// then a table of type bytes at offset 4, with the bit stream right after it.
		int pos = 0, r = 4, c, i;
		char[] result = null;
		byte type = data[pos++];
		if (type == 0) {
			result = new char[length + 1];
			for (i = 0; i < length - 1; i++)
				result[i] = (char) ((data[pos++]&0xFF) & 255);
			result[length] = '\0';
		} else {
			byte ch = data[pos++];
			c = ((data[pos++]&0xFF) << 8);
			c += (data[pos++]&0xFF);
			result = new char[c + 1];
			setBitBuffer(data);
			bitOffset = (r + type) << 3;
			for (i = 0; i < c; i++) {
				if (readBits(1) != 0)// fixed-width table index
					result[i] = (char) ((data[r + readBits(ch)] & 0xFF) & 255);
				else// unary-coded table index
				{
					int cc = 0;
					// The number of zeros before a 1 is the table index; at ch it stops without
					// reading a closing bit.
					while (cc < ch && readBits(1) == 0)
						cc++;
					result[i] = (char) ((data[r + cc] & 0xFF) & 255);
				}
			}
			result[i] = '\0';
		}

		return result;
	}


	public static void updateHeight() {
		// Three lines of cellWidth + cellHeight each, plus 4 px; 8 and 2 give 34.
		areaHeight = 4 + (cellWidth + cellHeight) * 3;
	}


	public static void reset(int stringIndex, int param2, int width) {
		areaWidth = width;
		indent = param2;
		areaX = stringIndex;
		dialogState = 30;
		dirtyFlags = 0;
        hitY = -1;
		cursorBlink = 1;
	}

	public static void handleKey3(int key) {
		if (dialogState == 33) {
			// While a page is still revealing, a press shows it whole; the next press moves to the
			// next page and restarts the reveal.
			if ((cursorPos == 0 && alertKind == 8) || alertKind == 1 || key == -22 || key == -21) {
				if (cursorBlink != 0)
					cursorBlink = 0;
				else {
					index++;
					cursorBlink = 1;
				}
				dirtyFlags |= 1;
			} else if (cursorPos != 0x1000000 && alertKind == 16) {
				cursorPos &= 0xFFFF;
				dirtyFlags |= 1;
			} else if (cursorPos != 0x1000000 && alertKind == 32) {
				cursorPos = (1 << 16) | (cursorPos & 0xFFFF);
				dirtyFlags |= 1;
			}
		}
	}

	/**
	 * States: 30 loads and measures, 33 pages through the text, 32 waits for a command, 38 ends
	 * and returns true. hitX is the page count and index the current page.
	 */
	public static boolean updateState() {
		switch (dialogState) {
			case 30:
			{
				loadText(areaX);
				cursorPos = 0;
				hitX = drawLines(null, 0, 0, 0);
				index = 0;
				dirtyFlags |= 1;
				dialogState = 31;
				break;
			}
			case 32:
				if (command != 0) {
					int low = cursorPos & 0xFF;
					int high = (cursorPos >> 8) & 0xFF;
					int colA = (activeText[2] | 32) - 'a';
					int colB = (activeText[3] | 32) - 'a';
					if (command == 1) {
						dialogState = 38;
						break;
					}
					if (command == 5) {
						dialogState = 34;
						break;
					}
					// Command 2 opens the next pane; otherwise a single reply line is shown,
					// chosen by colA and colB.
					if (command == 2) {
						high++;
						cursorPos = (low & 0xFF) | ((high & 0xFF) << 8);
					} else {
						cursorPos = (1 << 24);
						if (command == 3 && colA != 0)
							indent = 3;
						else if (command == 4 && colB != 0)
							indent = 3 + colA;
					}
					hitX = drawLines(null, 0, 0, 0);
					index = 0;
					dirtyFlags |= 1;
					dialogState = 33;
					command = 0;
				}
				break;
			case 33:
				if (index >= hitX) {
					int low = cursorPos & 0xFF;
					if (low != 0) {
						int high = (cursorPos >> 8) & 0xFF;
						if (high <= low) {
							// Pane 0 means the intro just ended, so pane 1 starts.
							if (high == 0) {
								high++;
								cursorPos = (low & 0xFF) | ((high & 0xFF) << 8);
								hitX = drawLines(null, 0, 0, 0);
								index = 0;
								dirtyFlags |= 1;
								break;
							}
							dialogState = 32;
							break;
						}
					}
					dialogState = 38;
				}
				break;
			case 38:
				finish();
				return true;
			default:
				break;
		}
		return false;
	}

	public static void finish() {
		clearTextBuffers();
		attackTimer = 0;
		dirtyFlags = 0;
	}

	public static void drawFrame(Graphics g, int param2, int startX, int startY) {
		// 整个对话窗口的背景色
		g.setColor(0x7149D9);
		g.fillRect(originX + startX, originY + startY, areaWidth, areaHeight);
		g.setColor(0xFFFFFF);
		g.drawRect(originX + startX, originY + startY, areaWidth - 1, areaHeight - 1);

		dirtyFlags &= ~1;
		int shownIndex = index;
		if (shownIndex >= hitX)
			shownIndex = hitX - 1;
		drawLines(g, startX + 4, startY + 2, shownIndex);
		if (cursorBlink != 0) {
			cursorBlink += 2;
		}
		// The red marker shows while more pages follow, hidden one tick in eight.
		if (hitX > 1 && index < hitX - 1 && (GameContext.tick & 7) != 0) {
			drawHorizontalBar(g, startX + areaWidth - 3 - 2, startY + areaHeight - 3 + 1, 3, 1, 0xFF0000);
		}

	}

	/**
	 * Returns the page count when g is null, or -1 for a pane above the option count.
	 */
	public static int drawLines(Graphics g, int x1, int y1, int lines) {
		int j, p = 0, q = 0, w, b, maxY, selected = 0;

		// text starting with "@z" carries its page layout in the next characters
		if ((cursorPos & (1 << 24)) == 0 && activeWidths[0] >> 16 >= 7 && activeText[0] == '@' && (activeText[1] | 32) == 'z') {
			// Header letters are case-insensitive through | 32 and give numbers as offsets from
			// 'a', so 'c' is 2.
			int colA = (activeText[2] | 32) - 'a';
			int colB = (activeText[3] | 32) - 'a';
			int paneCount = (activeText[4] | 32) - 'a';
			selected = (activeText[5] | 32) - 'a';
			// cursorPos packs the option count in the low byte, the current pane in byte 1 and the
			// highlighted option in byte 2 (0 left, 1 right). Bit 24 is set while a reply line
			// shows, and it turns this header off.
			p = (cursorPos >> 8) & 0xFF;
			q = (cursorPos >> 16) & 0xFF;
			if (p == 0) {
				b = 3 + colA + colB;
				j = paneCount;
				cursorPos = (1 << 16) | selected;
			} else {
				if (p > selected)
					return -1;
				b = 3 + paneCount + colA + colB + (p - 1);
				if (4 + p >= activeWidths[0] >> 16)
					j = 1;
				else
					j = (activeText[6 + p] | 32) - 'a';
			}
		} else if (indent == -1) {
			b = 0;
			j = -1;
		} else {
			b = indent;
			j = 1;
		}
		maxY = layoutLines(g, x1, y1, lines, areaWidth - 8, b, j);
		// On a pane's last page, option lines 1 and 2 are drawn left- and right-aligned below the
		// text, with the red marker before the highlighted one.
		if (g != null && selected != 0 && p > 0 && index >= hitX - 1) {
			x1 -= 4;

			if (q == 0)
				drawVerticalBar(g, x1 + 4, maxY + 1, 3, 1, 0xFF0000);
			drawChars(g, activeText, activeWidths[1] & 0xFFFF, activeWidths[1] >> 16, x1 + 4 + 3, maxY);

			w = measureLine(2);

			if (q == 1)
				drawVerticalBar(g, x1 + areaWidth - 4 - w - 3, maxY + 1, 3, 1, 0xFF0000);
			drawChars(g, activeText, activeWidths[2] & 0xFFFF, activeWidths[2] >> 16, x1 + areaWidth - 4 - w, maxY);
		}
		return maxY;
	}

	/**
	 * Lays the active lines out in pages of three wrapped lines, 4 px per char and 2 per space.
	 * With g null it only counts pages; otherwise it draws only page skipCount and returns the y
	 * below it. reverseFlag -1 means through the last line, else the number of lines from
	 * startIndex.
	 */
	public static int layoutLines(Graphics g, int x, int y, int skipCount, int lineWidth, int startIndex, int reverseFlag) {
		int lineDone = 0;
		boolean stopDrawing = false;
		int i = startIndex;
		int n = reverseFlag == -1 ? -1 : startIndex + reverseFlag - 1;
		charsDrawn = 0;
		// cursorBlink caps the characters drawn for the typewriter reveal. drawFrame raises it by
		// 2 each frame, and a page finished under the cap sets it to 0 so the page stays whole.
		animTick2 = cursorBlink;
		int lineCount = 0;
		int paraFinished = 0;
		int lastSpace = 0;
		do {
			int s1 = activeWidths[i] >> 16, start = activeWidths[i] & 0xFFFF;
			int s = 0;
			int breakAt = 0;
			// A nonzero attackTimer is a bitmask of line indices; lines whose bit is clear are
			// skipped entirely.
			if (attackTimer != 0 && ((attackTimer & (1 << i)) == 0))
				s = s1;

			lines:
			while (s < s1) {
				lineDone = 0;
				int k = 0;
				int f = s;
				while (true) {
					if (f < s1) {
						if (activeText[start + f] == '@') {
							f++;
							int cw = 0;
							if (k + cw < lineWidth) {
								k += cw;
								// lastSpace counts lines within the page. An '@' on a page's first
								// line sets hitY from the next letter and is skipped. Later on the
								// page it ends the page without advancing s, so that line starts
								// the next page and the tag is read there.
								if (lastSpace == 0) {
									if (g != null)
										hitY = (activeText[start + f] | 32) - 'a';
									f++;
									continue;
								}
								paraFinished = 1;
							}
						} else {
							int cw;
							if (activeText[start + f] == ' ') {
								cw = 2;
								// breakAt is the char before the latest space, so s = breakAt + 2
								// resumes past the space.
								breakAt = f - 1;
							} else
								cw = 4;
							if (k + cw < lineWidth) {
								k += cw;
								f++;
								continue;
							}
						}
					}
					if (f >= s1)
						breakAt = s1 - 1;
					if (paraFinished == 0) {
						if (g != null && lineCount == skipCount) {
							drawChars(g, activeText, start + s, breakAt - s + 1, x, y);
							if (gameOver)
								stopDrawing = true;
							y += cellWidth + cellHeight;
						}
						s = breakAt + 2;
					}
					if (++lastSpace < 3 && paraFinished == 0)
						continue lines;
					lastSpace = 0;
					paraFinished = 0;
					lineCount++;
					lineDone = 1;
					if (g != null && lineCount > skipCount)
						break;
					continue lines;
				}
				break;
			}
			if (g != null && lineCount > skipCount)
				break;
			i++;
		} while ((n == -1 && i < activeWidths.length) || (n != -1 && i <= n));

		if (g != null && !stopDrawing)
			cursorBlink = 0;
		// A partly filled last page still counts.
		if (lineDone == 0)
			lineCount++;
		charsDrawn = 0;
		animTick2 = 0;
		return g == null ? lineCount : y;
	}

	public static void onStart() {

	}

	public static void onStop() {

	}

}
