import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCore {

	public static Actor cache = null;

	public static int dialogNotes = 0;

	public static int animTick2;

	// bit position used by readBits() while a layer's tile data is decoded
	public static int bitOffset;
	public static int animTick;
	public static int scratchValue;
	public static ImageFont font;
	public static byte[] dataBuffer;
	public static byte[] workBuffer;
	public static ImageFont[] fonts;
	public static char[] charBuffer;

	// 35 ints of state per layer
	public static int[] layerInfo = null;

	public static TileLayer layers[] = null;
	public static ImageFont layerImages[] = null;

	public static byte[] cellFlags = null;
	private static byte[] savedFlags = null;

	public static boolean gameOver;

	// 5 shorts per entry: type and index, then the bounding box
	public static int entityCount = 0;
	public static short[] mapEntries = null;

	public static int pendingB = -1;
	public static int pendingC = -1;
	public static int pendingD = -1;

	public static int pendingSlot = -1;
	public static int pixelHeight = -1;

	private static MIDlet midlet;
	public static int layerCount = 0;
	private static byte[] paletteBytes = null;
	private static int state = 0;

	public static void reset() {
		mapEntries = null;
		entityCount = 0;
		cellFlags = null;
		savedFlags = null;
		if (layerImages != null) {
			for (int i = 0; i < layerImages.length; i += 1) {
				for (int j = 0; j < 1; j++) {
					// Images are released before the references are dropped.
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

	/**
	 * Only layer 0 is clamped to the map size. Slots 8 and 9 become the largest scroll offset, so
	 * a 320-pixel map with a 240-pixel view gives 80.
	 */
	public static void setViewSize(int layer, int x, int y) {
		int s = layer * 35;
		if (layer == 0) {
			if (x > layerInfo[s + 4]) {
				x = layerInfo[s + 4];
			}
			if (y > layerInfo[s + 5]) {
				y = layerInfo[s + 5];
			}
		}
		layerInfo[s + 12] = x;
		layerInfo[s + 13] = y;
		layerInfo[s + 8] = layerInfo[s + 4] - layerInfo[s + 12];
		layerInfo[s + 9] = layerInfo[s + 5] - layerInfo[s + 13];
	}

	public static void setLayerPosition(int layer, int x, int y, boolean useCenter, boolean useBounds) {
		int i = layer * 35;
		int j = layer * 1;

		layerInfo[i + 10] = x;
		layerInfo[i + 11] = y;

		// When useCenter is false, x and y are treated as the view's centre. Clamping relies on
		// setViewSize having set slots 8 and 9.
		if (!useCenter) {
			layerInfo[i + 10] -= (layerInfo[i + 12] >> 1);
			layerInfo[i + 11] -= (layerInfo[i + 13] >> 1);
		}

		if (useBounds) {
			if(layerInfo[i+10] < 0){
				layerInfo[i+10] = 0;
			}else if(layerInfo[i+10] > layerInfo[i+8]){
				layerInfo[i+10] = layerInfo[i+8];
			}
			if(layerInfo[i+11] < 0){
				layerInfo[i+11] = 0;
			}else if(layerInfo[i+11] > layerInfo[i+9]){
				layerInfo[i+11] = layerInfo[i+9];
			}
		}

		setViewport(layers[j], layerInfo[i + 10], layerInfo[i + 11], layerInfo[i + 12], layerInfo[i + 13]);
	}

	public static void paintLayer(int layer, Graphics g, int i, int j, boolean k) {
		int l = layer * 35;
		int i1 = layer * 1;
		if (k) {
			i = i - (layerInfo[l + 12]) >> 1;
			j = j - (layerInfo[l + 13]) >> 1;
		}
		drawLayer(layers[i1], g, i, j);
	}

	public static int toLocalX(int i, int x) {
		return x - layerInfo[i * 35 + 10];
	}

	public static int toLocalY(int i, int y) {
		return y - layerInfo[i * 35 + 11];
	}

	public static int toLocalXFixed(int i, int x) {
		// The fractional bits are dropped. For example, 18.5 pixels with an offset of 10 gives
		// 8.0.
		return ((x >> 8) - layerInfo[i * 35 + 10]) << 8;
	}

	public static int toLocalYFixed(int i, int y) {
		return ((y >> 8) - layerInfo[i * 35 + 11]) << 8;
	}

	public static boolean buildCellFlags(int layer) {
		int b = layer * 35;
		cellFlags = new byte[layerInfo[b + 3]];
		for (int i = 0; i < cellFlags.length; i++) {
			cellFlags[i] = 1;
		}
		int flags = 0;
		int type = 0;
		// Passes run in a fixed order and later passes overwrite cells set by earlier ones. Cells
		// that no entry covers keep 1.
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
			while(count < entityCount) {
				if ((mapEntries[offset] & 57344) == type) {
					// Passes 2 and 3 only take entries whose index has bit 4096 set.
					if (pass == 2 && ((mapEntries[offset] & 4096) == 0)
							|| (pass == 3) && ((mapEntries[offset] & 4096) == 0)) {
						offset += 5;
					} else {
						if (pass == 1) {
							if ((mapEntries[offset] & 1) == 0) {
								flags = 1;
							} else {
								flags = 3;
							}
						}

						int type2 = mapEntries[offset++] & 8191;
						if (pass == 3) {
							// Bits 6 to 10 of the index are stored above the two low flag bits.
							// collectCellsInRect later reads them back with >> 2.
							flags = (flags & 3)
									| (((type2 & 1984) >> 6) << 2);
						}
						int minCellX = mapEntries[offset++] / layerInfo[b + 6];
						int minCellY = mapEntries[offset++] / layerInfo[b + 7];
						// Left and top edges round down and right and bottom edges round to the
						// nearest cell, and both are exclusive. For example, with 16-pixel tiles,
						// a box from x 20 to 40 covers cells 1 and 2, because (40 + 8) / 16 = 3.
						int maxX = (mapEntries[offset++] + (layerInfo[b + 6] >> 1)) / layerInfo[b + 6];
						int maxY = (mapEntries[offset++] + (layerInfo[b + 7] >> 1)) / layerInfo[b + 7];
						if (minCellX >= layerInfo[b + 1])
							minCellX = layerInfo[b + 1];
						if (maxX >= layerInfo[b + 1])
							maxX = layerInfo[b + 1];
						if (minCellY >= layerInfo[b + 2])
							minCellY = layerInfo[b + 2];
						if (maxY >= layerInfo[b + 2])
							maxY = layerInfo[b + 2];
						for (int m = minCellY; m < maxY; m++) {
							for (int n = minCellX; n < maxX; n++) {
								int v = (m * layerInfo[b + 1] + n);
								cellFlags[v] = (byte) flags;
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
		int i = layer * 35;
		int cellX = x >> 8;
		int cellY = y >> 8;
		cellX = cellX / layerInfo[i + 6];
		cellY = cellY / layerInfo[i + 7];
		// Out-of-range positions are clamped onto the edge cell rather than ignored.
		if (cellX < 0) {
			cellX = 0;
		} else if (cellX >= layerInfo[i + 1]) {
			cellX = layerInfo[i + 1] - 1;
		}
		if (cellY < 0) {
			cellY = 0;
		} else if (cellY >= layerInfo[i + 2]) {
			cellY = layerInfo[i + 2] - 1;
		}
		int v = (cellY * layerInfo[i + 1] + cellX);
		cellFlags[v] = flag;
	}

	public static int getCellFlag(int layer, int x, int y) {
		int i = layer * 35;
		int cellX = x >> 8;
		int cellY = y >> 8;
		cellX = cellX / layerInfo[i + 6];
		cellY = cellY / layerInfo[i + 7];
		// Cells outside the map read as 1, the same as the default fill. Integer division
		// truncates toward zero, so small negative pixels still map to cell 0.
		if (cellX < 0 || (cellX > (layerInfo[i + 1] - 1)) || cellY < 0
				|| (cellY > (layerInfo[i + 2] - 1))) {
			return 1;
		} else {
			int v = (cellY * layerInfo[i + 1] + cellX);
			return (int) (cellFlags[v] & 3);
		}
	}

	/**
	 * Starts with every bit set. A bit is cleared when that cell is passable: flag 0, or flag 3
	 * when flag is true. The bits are 16 for the centre, 1 up, 4 down, 2 right and 8 left.
	 */
	public static int getNeighbourMask(int layer, int x, int y, boolean flag) {
		int mask = -1;
		int i = layer * 35;
		int cellX = (x >> 8) / layerInfo[i + 6];
		int cellY = (y >> 8) / layerInfo[i + 7];
		if (cellX < layerInfo[i + 1] && cellY < layerInfo[i + 2]) {
			int v = (cellY * layerInfo[i + 1]) + cellX;
			if (((cellFlags[v] & 3) == 0)
					|| (((cellFlags[v] & 3) == 3) && flag)) {
				mask &= ~16;
			}
		}
		if (--cellY >= 0) {
			int v = (cellY * layerInfo[i + 1]) + cellX;
			if (((cellFlags[v] & 3) == 0)
					|| (((cellFlags[v] & 3) == 3) && flag)) {
				mask &= ~1;
			}
		}
		if ((cellY += 2) < layerInfo[i + 2]) {
			int v = (cellY * layerInfo[i + 1]) + cellX;
			if (((cellFlags[v] & 3) == 0)
					|| (((cellFlags[v] & 3) == 3) && flag)) {
				mask &= ~4;
			}
		}
		// Returns to the original row before the right and left checks.
		cellY--;
		if ((++cellX) < layerInfo[i + 1] && cellY >= 0) {
			int v = (cellY * layerInfo[i + 1]) + cellX;
			if (((cellFlags[v] & 3) == 0)
					|| (((cellFlags[v] & 3) == 3) && flag)) {
				mask &= ~2;
			}
		}
		if ((cellX -= 2) >= 0 && cellX < layerInfo[i + 1] && cellY >= 0) {
			int v = (cellY * layerInfo[i + 1]) + cellX;
			if (((cellFlags[v] & 3) == 0)
					|| (((cellFlags[v] & 3) == 3) && flag)) {
				mask &= ~8;
			}
		}
		return mask;
	}

	/**
	 * Input coordinates are 8-bit fixed point, and entry boxes are in pixels. Overlap is inclusive
	 * on all edges. Only the first hit of each of the three kinds is kept.
	 */
	public static int findObjectsInRect(int x1, int y1, int x2, int y2) {
		int i = x1 >> 8;
		int j = x2 >> 8;
		int k = y1 >> 8;
		int l = y2 >> 8;
		int index = 0;
		int objIndex = 0;
		pendingB = -1;
		pendingC = -1;
		pendingD = -1;
		int result = 0;
		while (objIndex < entityCount) {
			int t = mapEntries[index] & 57344;
			if (t == 0 || t == 8192 || t == 57344
					|| t == 32768) {
				index += 5;
				objIndex++;
				continue;
			}
			int idx = mapEntries[index++] & 8191;
			int tx1 = mapEntries[index++];
			int ty1 = mapEntries[index++];
			int tx2 = mapEntries[index++];
			int ty2 = mapEntries[index++];

			if(j >= tx1 && l >= ty1 && i <= tx2 && k <= ty2){
				switch (t) {
				case 16384:
					if (pendingC == -1 && (idx & 4096) == 0) {
						pendingC = idx;
						result++;
					}
					break;
				case 24576:
					if (pendingB == -1) {
						pendingB = idx;
						result++;
					}
					break;
				case 40960:
					if (pendingD == -1) {
						// Packs the entry's ordinal into the high 16 bits and its index into the
						// low 16.
						pendingD = (objIndex << 16) | (idx & 0xFFFF);
						result++;
					}
					break;
				default:
					break;
				}
			}
			objIndex++;
		}
		return result;
	}

	/**
	 * Loads one layer per call and returns true while more layers remain. The segment table is
	 * read only after the first layer's record.
	 */
	public static boolean loadNextLayer(int type, int layer) {
		int j;
		int m;
		if (paletteBytes == null) {
			pendingSlot = -1;
			pixelHeight = -1;
			ByteReader reader = openReader2(type);
			if (reader == null)
				return false;
			paletteBytes = readBytes(reader, readLength(reader));
			reader.data = null;
			j = 0;
			m = 0;
			state = 0;
			int tmp = (paletteBytes[m] & 255) << 8 | (paletteBytes[m + 1] & 255);
			m += 2;
			layerCount = paletteBytes[m++] & 255;
			// Header bit 0 adds a 2-byte slot value and bit 1 adds a 1-byte height. These fields
			// are read in that order.
			if ((tmp & 1) != 0) {
				pendingSlot = (paletteBytes[m] & 255) << 8 | (paletteBytes[m + 1] & 255);
				m += 2;
			}
			if ((tmp & 2) != 0) {
				pixelHeight = paletteBytes[m++] & 255;
			}
			layers = new TileLayer[layerCount * 1];
			layerImages = new ImageFont[layerCount * 1];
			layerInfo = new int[layerCount * 35];
			layerInfo[0] = 1;
		} else {
			m = state & 65535;
			j = state >> 16;
		}
		if (layerCount == 0) {
			return false;
		}

		int i1 = j * 1;
		int tmpi = (paletteBytes[m] & 255) << 8 | (paletteBytes[m + 1] & 255);
		m += 2;
		int imageType = (paletteBytes[m] & 255) << 8 | (paletteBytes[m + 1] & 255);
		m += 2;
		int albumType = paletteBytes[m++] & 255;
		ImageFont imageFont = loadImages(albumType, 0);
		// When a palette is given, the recoloured set replaces the loaded one, and the loaded set
		// is released.
		if ((tmpi & 1) != 0) {
			tmpi = (paletteBytes[m] & 255) << 8 | (paletteBytes[m + 1] & 255);
			m += 2;
			byte[] iImgLoadPalette = loadPalette(tmpi);
			layerImages[i1] = loadImageSet(imageFont, iImgLoadPalette, layer);
			releaseImages(imageFont);
		} else {
			layerImages[i1] = imageFont;
		}
		loadLayer(j, imageType, layerImages[i1]);
		layerInfo[j * 35 + 34] = albumType;
		if (j == 0) {
			m = readSegments(paletteBytes, m);
		}

		if ((j += 1) >= layerCount) {
			// Dropping the descriptor makes the next call start over from the header.
			paletteBytes = null;
			return false;
		}
		// The resume state keeps the layer index in the upper 16 bits and the descriptor offset in
		// the lower 16, so the descriptor must stay under 65536 bytes.
		state = j << 16 | m & 65535;
		return true;
	}

	private static boolean loadLayer(int type, int imageType, ImageFont imageFont) {
		int j = 0;
		int k = 0;
		int l = 0;
		int i1 = 0;
		int j1 = type * 35;
		int tmpi = type * 1;
		ByteReader ImImgBa = openReader2(imageType);
		byte data[] = readBytes(ImImgBa, readLength(ImImgBa));
		ImImgBa.data = null;
		setBitBuffer(data);
		// Skips the 7-byte header, which is 56 bits, before the tile bits.
		bitOffset = 56;
		byte mapWidth = data[0];
		byte mapHeight = data[1];
		byte fmtLayer = data[2];
		byte flagsA = data[3];
		byte flagsB = data[4];
		layerInfo[j1 + 6] = data[5];
		layerInfo[j1 + 7] = data[6];
		if ((flagsB & 1) != 0) {
			// With bit 0 of flagsB set, the header holds log2 of the tile size, so a stored 4
			// gives a 16-pixel tile.
			layerInfo[j1 + 6] = 1 << layerInfo[j1 + 6];
			layerInfo[j1 + 7] = 1 << layerInfo[j1 + 7];
		}
		byte flags = 2;
		// Bit 1 of flagsB widens each cell's attribute from 2 to 3 bits, which adds the empty-cell
		// bit.
		if ((flagsB & 2) != 0) {
			layerInfo[j1 + 0] |= 2;
			flags += 1;
		}
		layerInfo[j1 + 17] = 0;
		layerInfo[j1 + 1] = mapWidth;
		layerInfo[j1 + 2] = mapHeight;
		layerInfo[j1 + 3] = mapWidth * mapHeight;
		layerInfo[j1 + 4] = mapWidth * layerInfo[j1 + 6];
		layerInfo[j1 + 5] = mapHeight * layerInfo[j1 + 7];
		layers[tmpi] = new TileLayer(layerInfo[j1 + 1], layerInfo[j1 + 2], imageFont, layerInfo[j1 + 6], layerInfo[j1 + 7]);
		layerInfo[j1 + 10] = 0;
		layerInfo[j1 + 11] = 0;
		l = 0;
		i1 = 0;
		if (fmtLayer > 0) {
			layerInfo[j1 + 0] |= 4;
			layerInfo[j1 + 14] = (imageFont.images[0].getWidth()) / (layerInfo[j1 + 6]);
			int k1 = (imageFont.images[0].getHeight()) / (layerInfo[j1 + 7]);
			l = (fmtLayer + 1) * (layerInfo[j1 + 6]);
			i1 = layerInfo[j1 + 7];
			layerInfo[j1 + 15] = l / layerInfo[j1 + 6];

			for (int row = 0; row < layerInfo[j1 + 2]; row++) {
				for (int l1 = 0; l1 < layerInfo[j1 + 1]; l1++) {
					int tileWH = 0;
					int tile = readBits(flagsA);
					boolean flag = tile != 0;
					int i2 = readBits(flags);
					if (flag) {
						if ((i2 & 3) != 0) {
							// Attribute bit 0 maps to 2 and bit 1 maps to 1. They are only applied
							// when the tile is nonzero.
							if ((i2 & 1) != 0) {
								tileWH |= 2;
							}
							if ((i2 & 2) != 0) {
								tileWH |= 1;
							}
						}
					}
					// bit 2 of the attribute marks a cell that is left empty
					if ((i2 & 4) == 0) {
						setTile(layers[tmpi], l1, row, tile, tileWH, true);
					}
				}
			}
		} else {
			// -5 clears only bit value 4.
			layerInfo[j1 + 0] &= -5;
			for (int l1 = 0; l1 < layerInfo[j1 + 2]; l1++) {
				for (int i2 = 0; i2 < layerInfo[j1 + 1]; i2++) {
					int j2 = readBits(flagsA);
					setTile(layers[tmpi], i2, l1, j2, 0, true);
				}
			}
		}
		setBitBuffer((byte[]) null);
		return true;
	}

	public static int readSegments(byte[] data, int i) {

		// 读取分段边界
		entityCount = data[i++] & 255;
		mapEntries = new short[entityCount * 5];
		for (int j = 0, l = 0; j < entityCount; j++, l += 5) {
			// Each entry is 7 bytes: 2 for type and index, 2 for x, 2 for y, 1 for width and 1 for
			// height. Positions and sizes are stored halved. Slots 3 and 4 hold right and bottom
			// edges, not sizes. For example, x bytes 0 and 10 with width 8 give a left edge of 20
			// and a right edge of 36.
			mapEntries[l] = (short) ((data[i++] & 255) << 8 | (data[i++] & 255));
			mapEntries[l + 1] = (short) ((((data[i] & 255) << 8 | (data[i + 1] & 255)) << 1));
			i += 2;
			mapEntries[l + 2] = (short) ((((data[i] & 255) << 8 | (data[i + 1] & 255)) << 1));
			i += 2;
			mapEntries[l + 3] = (short) (mapEntries[l + 1] + ((data[i++] & 255) << 1));
			mapEntries[l + 4] = (short) (mapEntries[l + 2] + ((data[i++] & 255) << 1));
		}
		return i;
	}

	public static int collectCellsInRect(int slot, int out[], int x1, int y1, int x2, int y2) {
		int s = slot * 35;
		int count = 0;
		int k = x1 >> 8;
		int l = x2 >> 8;
		int i1 = y1 >> 8;
		int j1 = y2 >> 8;
		int k1 = k / layerInfo[s + 6];
		int l1 = i1 / layerInfo[s + 7];
		int i2 = l / layerInfo[s + 6];
		int j2 = j1 / layerInfo[s + 7];
		if (k1 < 0) {
			k1 = 0;
		} else if (k1 >= layerInfo[s + 1]) {
			k1 = layerInfo[s + 1] - 1;
		}
		if (i2 < 0) {
			i2 = 0;
		} else if (i2 >= layerInfo[s + 1]) {
			i2 = layerInfo[s + 1] - 1;
		}
		if (l1 < 0) {
			l1 = 0;
		} else if (l1 >= layerInfo[s + 2]) {
			l1 = layerInfo[s + 2] - 1;
		}
		if (j2 < 0) {
			j2 = 0;
		} else if (j2 >= layerInfo[s + 2]) {
			j2 = layerInfo[s + 2] - 1;
		}
		for (int l2 = l1; l2 <= j2; l2++) {
			for (int i3 = k1; i3 <= i2; i3++) {
				int k3 = (l2 * layerInfo[s + 1] + i3);
				int l3 = cellFlags[k3] & 255;
				if ((l3 & 3) == 2) {
					// With no output array, this counts at most one matching cell per row.
					if (out == null) {
						count++;
						break;
					}
					if (count >= out.length) {
						break;
					}
					// Packs the cell index above the 8-bit value stored by pass 3.
					out[count++] = (k3 << 8) | (l3 >> 2);
				}
			}
		}
		return count;
	}
}
