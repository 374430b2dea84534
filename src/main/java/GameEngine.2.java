/*
 * Drives a game's screen flow from a per-screen int array and supplies helpers for tile scrolling,
 * PNG palette patching, image sets and bit-level I/O. loadLevelData2 fills keyBuffer, and
 * initLevel copies the 9-byte record for GameState.screenIndex into paletteIndices, whose element
 * 3 holds feature flags; setupLevel then loads images and computes layout. updateLevel and
 * drawLevel run each frame and do nothing until setupLevel sets bit 0x1. drawLevel raises
 * GameState flag 0x40, and updateLevel switches screens only after seeing it, then calls
 * unloadLevel, which nulls paletteIndices. Every method first compares a static token field with
 * an IntegrityCheck.tokens entry and returns early on mismatch.
 */
import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine
{
  
  /**
   * Must equal IntegrityCheck.tokens[0] for initLevel and setupLevel to run.
   */
  public static int drawToken = 1619;
  
  /**
   * Must equal IntegrityCheck.tokens[1] for createImageSet, recolorImageSet, setBitBuffer and
   * updateLevel to run; on mismatch the first two return null.
   */
  public static int initToken = 16661;
  
  public static int screenWidth;
  
  public static int screenHeight;
  
  /**
   * Horizontal wrap modulus of the scroll buffer; scrollLayer keeps every buffer x in
   * 0..bufferWidth-1 with it.
   */
  private static int bufferWidth;
  
  private static int bufferHeight;
  
  public static int cameraX;
  
  /**
   * Full screen width; initLevel copies it into screenWidth, which screen 1 caps at 240.
   */
  public static int screenWidth2;
  
  public static int screenHeight2;
  
  /**
   * Centring offsets set by initLevel when screenWidth/screenHeight are smaller than the full
   * screen; drawLevel adds them to image positions.
   */
  public static int offsetX;
  
  public static int offsetY;
  
  /**
   * Used by drawTile to blit one tile before backLayer's first image is copied onto frontGraphics.
   */
  private static DirectGraphics backDirect;
  
  private static ImageSet backLayer;
  
  private static Graphics frontGraphics;
  
  public static boolean paused;
  
  public static int currentLevel;
  
  public static ImageSet iconSheet;
  
  public static ImageSet menuImage;
  
  public static AnimationPlayer currentGame;
  
  public static AnimationPlayer currentGameState;
  
  public static char[] altText;
  
  public static ImageSet[] finishAction;
  
  public static Object[] dataChunks;
  
  public static Object[] dataChunksAlt;
  
  public static ImageSet[] cachedImages;
  
  /**
   * Screen records of 9 bytes each, indexed by GameState.screenIndex * 9 in initLevel; null after
   * unloadLevelData.
   */
  public static byte[] keyBuffer;
  
  public static Player2 activeScene;
  
  public static int lineHeight;
  
  public static int fontSize;
  
  public static int offsetShift;
  
  public static int timer;
  
  static int pendingValue;
  
  static int pendingState;
  
  /**
   * Per-screen state of 32 ints; element 3 is a bit set of features. A null value makes
   * setupLevel, updateLevel and drawLevel return at once.
   */
  public static int[] paletteIndices;
  
  public static short[] itemList;
  
  /**
   * Bit cursor into bitBuffer shared by readBits and writeBits, so interleaved calls advance the
   * same position.
   */
  public static int bitPos;
  
  public static int chapter;
  
  public static int commandCount;
  
  public static int bonusCount;
  
  public static byte keyBits;
  
  public static int recordSize;
  
  public static int gameMode;
  
  public static int frameTick;
  
  public static int hitCount;
  
  public static int animIndex;
  
  public static int bubbleHead;
  
  public static byte[] bitBuffer;
  
  public static boolean loaded;
  
  public static Random random;
  
  public static int loadIndex;
  
  public static int ammo;
  
  public static int actorIndex;
  
  public static int damageOffset;
  
  public static int keyCode;
  
  public static int levelIndex2;
  
  public static int colCount;
  
  /**
   * Must equal IntegrityCheck.tokens[2] for scrollLayer, resetMap and drawLevel to run.
   */
  public static int keyGate2 = 26846;
  
  /**
   * Must equal IntegrityCheck.tokens[3] for readBits and collectGarbage to run.
   */
  public static int keyCharMap = 62092;
  
  /**
   * Must equal IntegrityCheck.tokens[4] for drawTile to run.
   */
  public static int keyGate4 = 25572;
  
  /**
   * Must equal IntegrityCheck.tokens[5] for setImage to run.
   */
  public static int keyGate5 = 6439;
  
  /**
   * Must equal IntegrityCheck.tokens[6] for releaseImageSet, embedPngChunk, setPaletteEntry,
   * loadLevelData2 and unloadLevelData to run.
   */
  public static int cellToken = 26322;
  
  /**
   * Must equal IntegrityCheck.tokens[7] for writeBits, loadMap and unloadLevel to run.
   */
  public static int keyGate7 = 25738;
  
  // Scrolls a wrapping tile buffer and redraws the newly exposed column and/or row of tiles
  private static void scrollLayer(TileLayer layer, int dx, int dy, int viewX, int viewY, int viewWidth, int viewHeight, int edgeFlags)
  {
    if (keyGate2 != IntegrityCheck.tokens[2])
    {
      return;
    }

    int drawY = 0;
    int drawX = 0;
    int row = 0;
    int column = 0;
    int redraw = 0;
    int newColumn = 0;
    int newRow = 0;
    int tileWidth = layer.dims[2];
    int tileHeight = layer.dims[3];
    // Adding the modulus before % keeps the result non-negative for a move smaller than the
    // buffer: scrollX 10, dx -16, bufferWidth 256 gives 250.
    layer.scrollX = (layer.scrollX + dx + bufferWidth) % bufferWidth;
    layer.scrollY = (layer.scrollY + dy + bufferHeight) % bufferHeight;
    if (dx > 0)
    {
      // A new column is needed only once the view's right edge reaches the right bound of what was
      // drawn before, and bit 2 of edgeFlags is clear.
      newColumn = viewX >= layer.right - viewWidth && (edgeFlags & 2) == 0 ? 1 : 0;
      column = (viewX + viewWidth) / tileWidth;
      // Buffer x of the view's right edge, wrapped; the new column is drawn there.
      drawX = (layer.scrollX + viewWidth + bufferWidth) % bufferWidth;
    }
    else if (dx < 0)
    {
      // Moving left draws only when the view starts before the drawn left bound and bit 1 of
      // edgeFlags is clear.
      newColumn = viewX < layer.left && (edgeFlags & 1) == 0 ? 1 : 0;
      column = viewX / tileWidth;
      drawX = layer.scrollX;
    }
    if (dx != 0)
    {
      // Splits the view across the wrap seam: the part from scrollX to the buffer end, then the
      // rest from buffer x 0. With bufferWidth 256, scrollX 250 and viewWidth 240, wrapWidth is 6
      // and overflowWidth is 234.
      layer.wrapWidth = bufferWidth - layer.scrollX;
      if (layer.wrapWidth >= viewWidth)
      {
        layer.wrapWidth = viewWidth;
        layer.overflowWidth = 0;
      }
      else
      {
        layer.overflowWidth = viewWidth - layer.wrapWidth;
      }
      if (newColumn != 0)
      {
        row = viewY / tileHeight;
        int lastRow = (viewY + viewHeight - 1) / tileHeight;
        drawY = layer.scrollY;
        // dims[0] is the map width in tiles, so row * dims[0] is the first cell of that row.
        int cell = row * layer.dims[0];
        for (int r = row; r <= lastRow; r++)
        {
          // Low byte of a cell is the 1-based tile index and high byte the transform passed to
          // drawTile.
          short tile = layer.tiles[cell + column];
          drawTile(layer, drawX, drawY, tile & 0xFF, (tile & 0xFF00) >> 8);
          cell += layer.dims[0];
          // Steps down one tile and wraps to the top of the buffer past bufferHeight.
          drawY = (drawY + tileHeight + bufferHeight) % bufferHeight;
        }
        redraw = 1;
      }
    }
    if (dy > 0)
    {
      // Vertical counterpart of the column test; bit 4 of edgeFlags blocks rows below and bit 8
      // rows above.
      newRow = viewY >= layer.bottom - viewHeight && (edgeFlags & 4) == 0 ? 1 : 0;
      row = (viewY + viewHeight) / tileHeight;
      drawY = (layer.scrollY + viewHeight + bufferHeight) % bufferHeight;
    }
    else if (dy < 0)
    {
      newRow = viewY < layer.top && (edgeFlags & 8) == 0 ? 1 : 0;
      row = viewY / tileHeight;
      drawY = layer.scrollY;
    }
    if (dy != 0)
    {
      layer.wrapHeight = bufferHeight - layer.scrollY;
      if (layer.wrapHeight >= viewHeight)
      {
        layer.wrapHeight = viewHeight;
        layer.overflowHeight = 0;
      }
      else
      {
        layer.overflowHeight = viewHeight - layer.wrapHeight;
      }
      if (newRow != 0)
      {
        int firstColumn = viewX / tileWidth;
        int lastColumn = (viewX + viewWidth - 1) / tileWidth;
        // The row starts at buffer x scrollX; drawTile snaps each x down to a tile boundary.
        int columnX = layer.scrollX;
        int cell = row * layer.dims[0];
        for (int col = firstColumn; col <= lastColumn; col++)
        {
          short tile = layer.tiles[cell + col];
          drawTile(layer, columnX, drawY, tile & 0xFF, (tile & 0xFF00) >> 8);
          columnX = (columnX + tileWidth + bufferWidth) % bufferWidth;
        }
        redraw = 1;
      }
    }
    if (redraw != 0)
    {
      // The drawn bounds are refreshed only after a column or row was drawn. Left and top round
      // down to a tile edge, while right and bottom round up: viewX 37, viewWidth 100 and
      // tileWidth 16 give left 32 and right 144, because 137 % 16 is 9.
      layer.left = viewX / tileWidth * tileWidth;
      layer.top = viewY / tileHeight * tileHeight;
      layer.right = (viewX + viewWidth + ((viewX + viewWidth) % tileWidth <= 0 ? 0 : tileWidth)) / tileWidth * tileWidth;
      layer.bottom = (viewY + viewHeight + ((viewY + viewHeight) % tileHeight <= 0 ? 0 : tileHeight)) / tileHeight * tileHeight;
    }
  }
  
  // Draws one tile (1-based index into the tileset) into the back buffer at its grid cell
  private static void drawTile(TileLayer layer, int x, int y, int tileIndex, int transform)
  {
    if (keyGate4 != IntegrityCheck.tokens[4])
    {
      return;
    }

    int tileWidth = layer.dims[2];
    int tileHeight = layer.dims[3];
    // Converts the 1-based tile index to 0-based, so index 1 is the tileset's top-left tile.
    tileIndex--;
    // Snaps the buffer position to the tile grid so partly scrolled positions still land on whole
    // cells.
    int cellX = x / tileWidth * tileWidth;
    int cellY = y / tileHeight * tileHeight;
    // Tiles are numbered row by row across the tileset image: with a 128-pixel-wide sheet and
    // 16-pixel tiles, 8 fit per row, so tile 11 (10 after the decrement) is read from x 32, y 16.
    int tilesPerRow = layer.tileset.images[0].getWidth() / tileWidth;
    int srcY = tileIndex / tilesPerRow * tileHeight;
    int srcX = tileIndex % tilesPerRow * tileWidth;
    // The blit into the back buffer must come before copying backLayer, or the previous tile would
    // be drawn.
    blitTile(backDirect, layer.tileset, srcX, srcY, tileWidth, tileHeight, transform);
    frontGraphics.drawImage(backLayer.images[0], cellX, cellY, Graphics.TOP | Graphics.LEFT);
  }
  
  public static void setImage(ImageSet set, int index, Image image)
  {
    if (keyGate5 != IntegrityCheck.tokens[5])
    {
      return;
    }

    set.images[index] = image;
  }
  
  public static void releaseImageSet(ImageSet set)
  {
    if (cellToken != IntegrityCheck.tokens[6])
    {
      return;
    }

    // A null set or an already released set is ignored; otherwise each slot is cleared and then
    // the array itself.
    if (set != null && set.images != null)
    {
      for (int i = 0; i < set.images.length; i++)
      {
        set.images[i] = null;
      }
      set.images = null;
      return;
    }
  }
  
  public static ImageSet createImageSet(int width, int height)
  {
    if (initToken != IntegrityCheck.tokens[1])
    {
      return null;
    }
    // A single mutable, blank image of the requested size.
    ImageSet set = new ImageSet(1);
    setImage(set, 0, Image.createImage(width, height));
    return set;
  }
  
  public static ImageSet recolorImageSet(ImageSet set, byte[] palette, int transparentCount)
  {
    if (initToken != IntegrityCheck.tokens[1])
    {
      return null;
    }

    // Builds a new set of the same size; the source set is left unchanged and is used only for its
    // length and baseId.
    int count = set.images.length;
    ImageSet recolored = new ImageSet(count);
    for (int j = 0; j < count; j++)
    {
      // Each image is rebuilt from entry baseId + j, with its PNG palette replaced before
      // decoding.
      byte[] data = embedPngChunk(loadEntry(set.baseId + j), palette, transparentCount);
      setImage(recolored, j, Image.createImage(data, 0, data.length));
    }
    return recolored;
  }
  
  // Replaces the PLTE data of a PNG and optionally inserts a tRNS chunk, fixing up the CRCs
  public static byte[] embedPngChunk(byte[] png, byte[] palette, int transparentCount)
  {
    if (cellToken != IntegrityCheck.tokens[6])
    {
      return null;
    }

    // length field of the PLTE chunk
    int offset = 33;
    int paletteLength = ((png[offset] & 0xFF) << 24) + ((png[offset + 1] & 0xFF) << 16) + ((png[offset + 2] & 0xFF) << 8)
        + (png[offset + 3] & 0xFF);
    byte[] output;
    if (transparentCount != -1)
    {
      // tRNS chunk: 4 length bytes, 4 type bytes, transparentCount + 1 alpha bytes and 4 CRC
      // bytes. For transparentCount 3 this is 16 bytes with length 4 and alpha FF FF FF 00, so
      // palette entries 0 to 2 are opaque and entry 3 is fully transparent.
      byte[] chunk = new byte[13 + transparentCount];
      for (int i = 0; i < chunk.length; i++)
      {
        chunk[i] = 0;
      }
      chunk[3] = (byte) (transparentCount + 1);
      // chunk type "tRNS"
      chunk[4] = 116;
      chunk[5] = 82;
      chunk[6] = 78;
      chunk[7] = 83;
      int i;
      for (i = 8; i < 8 + transparentCount; i++)
      {
        chunk[i] = -1;
      }
      chunk[i++] = 0;
      output = new byte[png.length + chunk.length];
      // The chunk is spliced in at 93, which is where the PLTE chunk ends when its palette is 48
      // bytes (41 + 48 + 4 CRC bytes).
      System.arraycopy(png, 0, output, 0, 93);
      System.arraycopy(chunk, 0, output, 93, chunk.length);
      System.arraycopy(png, 93, output, 93 + chunk.length, png.length - 93);
      // The palette lies before offset 93, so the insertion does not move it and it is copied to
      // 41 in both branches.
      System.arraycopy(palette, 0, output, 41, paletteLength);
      // The CRC covers the chunk type and data (from index 4, chunk[3] + 4 bytes) and is stored
      // big-endian in the chunk's last 4 bytes within output.
      int crc = computeCrc(chunk, 4, chunk[3] + 4);
      output[93 + chunk.length - 4] = (byte) ((crc & ~0xFFFFFF) >> 24);
      output[93 + chunk.length - 3] = (byte) ((crc & 0xFF0000) >> 16);
      output[93 + chunk.length - 2] = (byte) ((crc & 0xFF00) >> 8);
      output[93 + chunk.length - 1] = (byte) (crc & 0xFF);
    }
    else
    {
      output = new byte[png.length];
      System.arraycopy(png, 0, output, 0, png.length);
      System.arraycopy(palette, 0, output, 41, paletteLength);
    }
    // The PLTE CRC spans its type at 37 and the new palette data, so it must be recomputed after
    // the palette copy; it is written just after the data.
    int crc = computeCrc(output, 37, paletteLength + 4);
    output[41 + paletteLength] = (byte) ((crc & ~0xFFFFFF) >> 24);
    output[41 + paletteLength + 1] = (byte) ((crc & 0xFF0000) >> 16);
    output[41 + paletteLength + 2] = (byte) ((crc & 0xFF00) >> 8);
    output[41 + paletteLength + 3] = (byte) (crc & 0xFF);
    return output;
  }
  
  // Writes a 24-bit RGB value into a packed palette
  public static void setPaletteEntry(byte[] palette, int index, int rgb)
  {
    if (cellToken != IntegrityCheck.tokens[6])
    {
      return;
    }

    // Three bytes per entry in R, G, B order: index 2 with rgb 0x336699 writes 0x33, 0x66 and 0x99
    // at bytes 6, 7 and 8.
    int pos = index * 3;
    palette[pos] = (byte) ((rgb & 0xFF0000) >> 16);
    palette[pos + 1] = (byte) ((rgb & 0xFF00) >> 8);
    palette[pos + 2] = (byte) (rgb & 0xFF);
  }
  
  public static void setBitBuffer(byte[] data)
  {
    if (initToken != IntegrityCheck.tokens[1])
    {
      return;
    }

    // Resets the cursor so the next readBits or writeBits starts at the first bit of data.
    bitBuffer = data;
    bitPos = 0;
  }
  
  public static int readBits(int count)
  {
    if (keyCharMap != IntegrityCheck.tokens[3])
    {
      return 0;
    }

    int value = 0;
    int mask = 0;
    // Bits are read most significant first, both within each byte and within the result, and may
    // cross byte boundaries. With bitPos 5 and count 3 over byte 00000110, bits 5, 6 and 7 are 1,
    // 1 and 0, giving 6.
    for (int i = 1; i <= count; i++)
    {
      int index = bitPos >> 3;
      // 1 << (7 - bit offset in the byte): offset 0 is the byte's top bit.
      mask = 1 << 7 - (bitPos - (index << 3));
      value += ((bitBuffer[index] & mask) != 0 ? 1 : 0) << count - i;
      bitPos++;
    }
    return value;
  }
  
  public static void writeBits(int value, int count)
  {
    if (keyGate7 != IntegrityCheck.tokens[7])
    {
      return;
    }

    int mask = 0;
    int index = 0;
    for (int i = 1; i <= count; i++)
    {
      index = bitPos >> 3;
      mask = 1 << 7 - (bitPos - (index << 3));
      // Writes the low count bits of value, highest first; any bits above count are ignored.
      if ((value & 1 << count - i) != 0)
      {
        bitBuffer[index] |= mask;
      }
      else
      {
        // 0xFF ^ mask clears just that bit and leaves the rest of the byte as it was.
        bitBuffer[index] &= (0xFF ^ mask);
      }
      bitPos++;
    }
  }
  
  public static void collectGarbage()
  {
    if (keyCharMap != IntegrityCheck.tokens[3])
    {
      return;
    }

    try
    {
      System.gc();
      // The 40 ms pause gives the collector time to run; an interruption is ignored.
      Thread.sleep(40L);
    }
    catch (Exception ex)
    {
    }
  }
  
  public static void loadMap(int index, boolean play)
  {
    if (keyGate7 != IntegrityCheck.tokens[7])
    {
      return;
    }

    // Equivalent to index != -1 && (!play || currentLevel != index): with play set, asking for the
    // current level does nothing, while play false always restarts it.
    if (index != -1 && (!play || (play && currentLevel != index)))
    {
      paused = play;
      closePlayer();
      playMusic(GameState.midlet, "/m" + index);
      currentLevel = index;
    }
  }
  
  public static void resetMap()
  {
    if (keyGate2 != IntegrityCheck.tokens[2])
    {
      return;
    }

    closePlayer();
    paused = false;
    // Setting -1 makes the next loadMap(n, true) for any valid n go ahead.
    currentLevel = -1;
  }
  
  public static void loadLevelData2()
  {
    if (cellToken != IntegrityCheck.tokens[6])
    {
      return;
    }

    // initLevel reads from keyBuffer, so this must run first.
    keyBuffer = readResourceBytes(370);
  }
  
  public static void unloadLevelData()
  {
    if (cellToken != IntegrityCheck.tokens[6])
    {
      return;
    }

    keyBuffer = null;
  }
  
  public static void initLevel()
  {
    if (drawToken != IntegrityCheck.tokens[0])
    {
      return;
    }

    // Default to the full screen; only screen 1 below shrinks and centres it.
    screenWidth = screenWidth2;
    screenHeight = screenHeight2;
    offsetX = 0;
    offsetY = 0;
    
    paletteIndices = new int[32];
    
    // Record layout by byte: 0 and 1 are the next-screen choices used by updateLevel, 2 a title
    // text, 3 a menu image, 4 the map for loadMap, 5 selects the fill colour, 6 body text, 7
    // element 14, 8 a text to load. Bytes 3 and 8 are masked to 0..255; the others stay signed so
    // -1 survives.
    int offset = GameState.screenIndex * 9;
    paletteIndices[0] = keyBuffer[(offset + 0)];
    paletteIndices[1] = keyBuffer[(offset + 1)];
    
    paletteIndices[5] = keyBuffer[(offset + 2)];
    paletteIndices[6] = (keyBuffer[(offset + 3)] & 0xFF);
    paletteIndices[13] = keyBuffer[(offset + 6)];
    paletteIndices[14] = keyBuffer[(offset + 7)];
    paletteIndices[9] = (keyBuffer[(offset + 8)] & 0xFF);
    
    paletteIndices[25] = keyBuffer[(offset + 4)];
    // A -1 in byte 4 leaves the current map alone, since loadMap ignores -1.
    loadMap(paletteIndices[25], true);
    if (keyBuffer[(offset + 5)] == 0) {
      paletteIndices[8] = 6890278;
    } else {
      paletteIndices[8] = 0;
    }
    
    switch (GameState.screenIndex)
    {
    case 0:
      // Element 3 is 0x18 here: bit 0x8 loads the menu image, and with bit 0x10 and countdown 32
      // in element 7, updateLevel sets bit 0x2 after 32 updates, which moves to the screen in
      // record byte 0.
      paletteIndices[3] = 24;
      paletteIndices[7] = 32;
      paletteIndices[4] = 5;
      break;
    case 1:
      // Caps the play area at 240 by 240 and centres it: a 320-wide screen gives screenWidth 240
      // and offsetX 40.
      screenWidth = Math.min(240, screenWidth2);
      screenHeight = Math.min(240, screenHeight2);
      offsetX = screenWidth2 - screenWidth >> 1;
      offsetY = screenHeight2 - screenHeight >> 1;
      
      paletteIndices[3] = 272631688;
      paletteIndices[4] = 3;
      
      String data = "01.00.01";
      // Copies the string into a char array with a trailing '\0' terminator.
      altText = new char[data.length() + 1];
      int j;
      for (j = 0; j < data.length(); j++) {
        altText[j] = data.charAt(j);
      }
      altText[j] = '\000';
      break;
    case 2: 
      paletteIndices[3] = 13312;
      paletteIndices[4] = 2;
      break;
    case 3: 
      paletteIndices[3] = 135168;
      paletteIndices[4] = 3;
      break;
    case 4: 
      paletteIndices[3] = 4265216;
      
      paletteIndices[18] = 0;
      paletteIndices[14] = 3;
      
      paletteIndices[11] = (verifyHeader() ? 1 : 0);
      paletteIndices[21] = 2;
      paletteIndices[22] = 3;
      
      paletteIndices[20] = (GameState.screenIndex == 4 ? 11 : 9);
      break;
    case 5: 
      paletteIndices[3] = 20480;
      break;
    case 6: 
      paletteIndices[3] = 8389632;
      paletteIndices[4] = 4;
      paletteIndices[7] = 48;
      break;
    case 7: 
      paletteIndices[3] = 21504;
      break;
    case 8: 
      paletteIndices[3] = 2228224;
      break;
    case 9: 
      paletteIndices[3] = 536891392;
      break;
    default:
      break;
    }
    
    setupLevel();
  }
  
  public static void unloadLevel()
  {
    if (keyGate7 != IntegrityCheck.tokens[7])
    {
      return;
    }

    altText = null;
    
    releaseImageSet(iconSheet);
    iconSheet = null;
    
    // Both releasing each set and nulling its field are needed, since setupLevel reloads these
    // fields only for screens whose flags ask for them.
    releaseImageSet(menuImage);
    menuImage = null;
    if (currentGame != null)
    {
      releaseImageSet(currentGame.imageBank);
      currentGame.release();
      currentGame = null;
    }
    releaseResources();
    
    // Nulling the state array turns setupLevel, updateLevel and drawLevel into no-ops until
    // initLevel runs again.
    paletteIndices = null;
    itemList = null;
    
    clearText();
  }
  
  public static void setupLevel()
  {
    if (drawToken != IntegrityCheck.tokens[0])
    {
      return;
    }

    // Rows of text that fit between the 72 pixels of top and bottom margins, less one:
    // screenHeight 240 and lineHeight 16 give 168 / 16 - 1 = 9.
    int maxVisibleItems = (screenHeight - 72) / lineHeight - 1;
    if (paletteIndices == null)
    {
      return;
    }
    if ((paletteIndices[3] & 0x1000) != 0) {
      iconSheet = loadImageSet(66, 0);
    }
    if ((paletteIndices[3] & 0x8) != 0)
    {
      menuImage = loadImageSet(paletteIndices[6], 0);
      if ((paletteIndices[3] & 0x80) != 0) {
        // Bit 0x80 starts the menu image fully above the screen; drawLevel slides it down by 4
        // pixels a frame until element 19.
        paletteIndices[10] = (-menuImage.images[0].getHeight());
      }
      // A -1 in element 19 asks for the menu image to be centred vertically.
      if (paletteIndices[19] == -1) {
        paletteIndices[19] = (screenHeight - menuImage.images[0].getHeight() >> 1);
      }
    }
    if ((paletteIndices[3] & 0x2000000) != 0)
    {
      // Built from slot 1 of finishAction, dataChunks and dataChunksAlt, which must already be
      // filled.
      currentGameState = new AnimationPlayer();
      currentGameState.imageBank = finishAction[1];
      currentGameState.regionTable = ((byte[])dataChunks[1]);
      currentGameState.frameData = ((byte[])dataChunksAlt[1]);
    }
    if (paletteIndices[9] != 0) {
      loadText(paletteIndices[9]);
    }
    if ((paletteIndices[3] & 0xC00) != 0) {
      enterState();
    }
    if ((paletteIndices[3] & 0x2000) != 0)
    {
      paletteIndices[3] |= 0x10000;
      
      paletteIndices[18] = 0;
      // initPalette must leave itemList non-null, since its length is used at once.
      initPalette();
      
      paletteIndices[14] = itemList.length;
      if (paletteIndices[14] > maxVisibleItems) {
        paletteIndices[17] = 42;
      } else {
        // Centres the list vertically with rows of lineHeight + 13, matching the step drawLevel
        // uses: 3 items, lineHeight 16 and screenHeight 240 give (240 - 87) >> 1 = 76.
        paletteIndices[17] = (screenHeight - paletteIndices[14] * (lineHeight + 13) >> 1);
      }
      paletteIndices[16] = 0;
      
      int width = 0;
      for (int i = 0; i < itemList.length; i++)
      {
        width = measureLine(itemList[i] & 0xFF);
        if (width > paletteIndices[16]) {
          paletteIndices[16] = width;
        }
      }
      // Widest item is centred, so all items share one left x.
      paletteIndices[16] = (screenWidth - paletteIndices[16] >> 1);
    }
    else if ((paletteIndices[3] & 0x4000) != 0)
    {
      paletteIndices[4] &= 0xFFFFFFFE;
      paletteIndices[4] |= 0x2;
      
      // drawText with a null Graphics is used only for its return value, a line count of the
      // prompt text, from which the block is centred.
      paletteIndices[14] = (1 + drawText(null, paletteIndices[13], 0, 0, (lineHeight << 8) + 11, screenWidth, 0));
      if (paletteIndices[14] > maxVisibleItems) {
        paletteIndices[17] = 36;
      } else {
        paletteIndices[17] = (screenHeight - (1 + paletteIndices[14]) * lineHeight >> 1);
      }
      paletteIndices[18] = 0;
      
      // Element 14 is then reused as the option count, two, and element 18 as the selected option.
      paletteIndices[14] = 2;
    }
    else if ((paletteIndices[3] & 0x20000) != 0)
    {
      // Packs element 14's low byte in bits 24 to 31, the visible row count in bits 16 to 23 and
      // screenWidth below, as the width argument to drawText.
      paletteIndices[11] = (((paletteIndices[14] & 0xFF) << 24) | ((maxVisibleItems & 0xFF) << 16) | screenWidth);
      paletteIndices[15] = 0;
      paletteIndices[14] = drawText(null, paletteIndices[13], 0, 0, (lineHeight << 8) + 11, paletteIndices[11], 0);
      // Text longer than a page starts below the top margin, and element 14 becomes the number of
      // extra lines to scroll; bit 0x40000 makes drawLevel show the scroll arrows.
      if (paletteIndices[14] >= maxVisibleItems)
      {
        paletteIndices[17] = (36 + lineHeight);
        paletteIndices[14] -= maxVisibleItems;
        paletteIndices[3] |= 262144;
      }
      else
      {
        paletteIndices[17] = (screenHeight - (paletteIndices[19] + paletteIndices[14] * lineHeight) >> 1);
        paletteIndices[14] = 0;
      }
    }
    if (paletteIndices[22] > 0)
    {
      // Ticker state: element 29 packs the text count (element 21) in the high half and the first
      // text id (element 20) in the low half; 28 is the current text, 26 its x in 8.8 fixed point
      // starting at the right edge, 27 minus its width, the point where it has fully left the
      // screen.
      paletteIndices[29] = ((paletteIndices[21] & 0xFFFF) << 16 | paletteIndices[20] & 0xFFFF);
      paletteIndices[28] = 0;
      paletteIndices[26] = (screenWidth << 8);
      paletteIndices[27] = (-measureLine(paletteIndices[20] + paletteIndices[28]) << 8);
    }
    // Bit 0x1 activates update and draw, 0x20 requests a background fill and 0x40 is cleared again
    // after drawing unless 0x100 is set.
    paletteIndices[3] |= 0x61;
    
    keyBits = 0;
    
    // Clearing GameState flag 0x40 means no screen change can happen until drawLevel has run once
    // for this screen.
    GameState.flags &= 0xFFFFFFBF;
  }
  
  public static boolean updateLevel()
  {
    if (initToken != IntegrityCheck.tokens[1])
    {
      return false;
    }

    if (paletteIndices == null) {
      return false;
    }
    // Element 24 counts every update, even while the screen is inactive.
    paletteIndices[24] += 1;
    if ((paletteIndices[3] & 0x1) == 0) {
      return false;
    }
    if ((paletteIndices[3] & 0x8000000) != 0)
    {
      enterState();
      return false;
    }
    if ((paletteIndices[3] & 0x10000000) != 0) {
      advanceScroll();
    }
    // Element 7 is a countdown; on reaching zero it may run updateAnimation and, with bit 0x10,
    // request a screen change through bit 0x2.
    if (paletteIndices[7] > 0)
    {
      paletteIndices[7] -= 1;
      if (paletteIndices[7] <= 0)
      {
        paletteIndices[7] = 0;
        if ((paletteIndices[3] & 0x800000) != 0) {
          updateAnimation();
        }
        if ((paletteIndices[3] & 0x10) != 0) {
          paletteIndices[3] |= 0x2;
        }
      }
    }
    // A change needs a drawn frame (GameState flag 0x40) and a request in bit 0x2 or 0x4. Bit 0x2,
    // or a -1 in element 1, goes to element 0; bit 0x4 alone goes to element 1.
    if (((GameState.flags & 0x40) != 0) && ((paletteIndices[3] & 0x6) != 0))
    {
      GameState.flags |= 10;
      paletteIndices[3] &= 0xFFFFFFFE;
      if (((paletteIndices[3] & 0x2) != 0) || (paletteIndices[1] == -1)) {
        GameState.nextScreen = paletteIndices[0];
      } else {
        GameState.nextScreen = paletteIndices[1];
      }
      // The target is saved in GameState.nextScreen first, because unloadLevel nulls
      // paletteIndices.
      unloadLevel();
      // A next screen of -1 sets GameState flag 256 and returns true, with no screen left to load.
      if (GameState.nextScreen == -1)
      {
        GameState.flags |= 256;
        return true;
      }
    }
    return false;
  }
  
  public static void drawLevel(Graphics g)
  {
    if (keyGate2 != IntegrityCheck.tokens[2])
    {
      return;
    }

    if ((paletteIndices == null) || ((paletteIndices[3] & 0x1) == 0)) {
      return;
    }
    // Lets the next updateLevel act on a pending screen change.
    GameState.flags |= 64;
    if ((paletteIndices[3] & 0x20) != 0)
    {
      // Fills the whole screen, ignoring the centring offsets; without bit 0x200 the fill happens
      // only on the first frame.
      g.setColor(paletteIndices[8]);
      g.fillRect(0, 0, screenWidth2, screenHeight2);
      if ((paletteIndices[3] & 0x200) == 0) {
        paletteIndices[3] &= 0xFFFFFFDF;
      }
    }
    if ((paletteIndices[3] & 0x40000) != 0)
    {
      // Arrows appear only where there is more to scroll: up when element 15 is past the top, down
      // while it is below the limit in element 14.
      if (paletteIndices[15] > 0) {
        drawHorizontalBar(g, screenWidth - 6 - 1, 41, 6, -1);
      }
      if (paletteIndices[15] < paletteIndices[14]) {
        drawHorizontalBar(g, screenWidth - 6 - 1, screenHeight - 40 + 1, 6, 1);
      }
    }
    if ((paletteIndices[3] & 0x1000) != 0)
    {
      if ((paletteIndices[3] & 0x20000000) == 0) {
        paintTrack(g, screenWidth, screenHeight, false);
      }
      if (paletteIndices[5] != -1) {
        drawText(g, paletteIndices[5], screenWidth >> 1, (36 - lineHeight >> 1) + 1, 11, 0, 0);
      }
      // (element 22 - 1) & 2 decides whether the ticker runs; screen 4 sets element 22 to 3, so 2
      // & 2 shows it.
      if ((paletteIndices[22] > 0) && ((paletteIndices[22] - 1 & 0x2) != 0))
      {
        if ((paletteIndices[3] & 0x20000000) == 0) {
          paintTrack(g, screenWidth, screenHeight, true);
        }
        int areaCount = paletteIndices[29] >> 16;
        int tickerY = screenHeight - 24;
        // Moves the ticker 4 pixels a frame (1024 in 8.8 fixed point). On a 240-wide screen a
        // 100-pixel text starts at 61440 and passes -25600 after 85 frames, when the next text
        // starts at the right edge and the index wraps after the last text.
        paletteIndices[26] -= 1024;
        if (paletteIndices[26] < paletteIndices[27])
        {
          paletteIndices[28] += 1;
          if (paletteIndices[28] >= areaCount) {
            paletteIndices[28] = 0;
          }
          paletteIndices[26] = (screenWidth << 8);
          paletteIndices[27] = (-measureLine((paletteIndices[29] & 0xFFFF) + paletteIndices[28]) << 8);
        }
        int tickerX = paletteIndices[26] >> 8;
        drawText(g, paletteIndices[28] + (paletteIndices[29] & 0xFFFF), tickerX, tickerY, 0, 0, 0);
      }
    }
    // paint runs before the menu and text layers for bit 0x400 and after them for bit 0x800, which
    // decides what draws on top.
    if ((paletteIndices[3] & 0x400) != 0) {
      paint(g);
    }
    if ((paletteIndices[3] & 0x8) != 0) {
      if ((paletteIndices[3] & 0x80) != 0)
      {
        // Slides the menu image down 4 pixels a frame until it reaches element 19.
        if (paletteIndices[10] < paletteIndices[19]) {
          paletteIndices[10] += 4;
        }
        int menuWidth = menuImage.images[0].getWidth();
        g.drawImage(menuImage.images[0], offsetX + (screenWidth - menuWidth >> 1), offsetY + paletteIndices[10], Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        drawSprite(g, menuImage, (byte)15);
      }
    }
    int itemY;
    if ((paletteIndices[3] & 0x2000) != 0)
    {
      itemY = paletteIndices[17] + 6;
      for (int i = 0; i < itemList.length; i++)
      {
        // The cursor icon is drawn 24 pixels left of the item column, beside the selected row in
        // element 18.
        if (i == paletteIndices[18]) {
          drawClipped(g, iconSheet, offsetX - 6 + paletteIndices[16] - 24, offsetY + itemY - 11 + (lineHeight >> 1), 20, 48, 0, 24, 24, 0);
        }
        drawText(g, itemList[i] & 0xFF, paletteIndices[16] + 0, itemY, 0, 0, 0);
        itemY += lineHeight + 13;
      }
    }
    else if ((paletteIndices[3] & 0x4000) != 0)
    {
      int iconMargin = 15 << 1;
      itemY = paletteIndices[17];
      int optionY = drawText(g, paletteIndices[13], screenWidth >> 1, itemY - 12, (lineHeight << 8) + 11, screenWidth, 0);
      optionY += ((lineHeight >> 1) + 7);
      int textX = (screenWidth - measureLine(2)) / 2 - iconMargin;
      // The cursor moves down one option row, lineHeight + 13, when element 18 is not 0.
      drawClipped(g, iconSheet, offsetX + textX - 15, offsetY + optionY + (1 + lineHeight - 24 >> 1) + (paletteIndices[18] != 0 ? 1 : 0) * (13 + lineHeight + 0), 20, 48, 0, 24, 24, 0);
      
      drawText(g, 1, textX + iconMargin, optionY, 0, 0, 0);
      drawText(g, 2, textX + iconMargin, optionY + (13 + lineHeight + 1), 0, 0, 0);
    }
    else if ((paletteIndices[3] & 0x20000) != 0)
    {
      // Element 15 is the scroll position passed in; the return value is kept in element 23.
      paletteIndices[23] = drawText(g, paletteIndices[13], screenWidth >> 1, paletteIndices[17], (lineHeight << 8) + 11, paletteIndices[11], paletteIndices[15]);
    }
    if ((paletteIndices[3] & 0x800) != 0) {
      paint(g);
    }
    int iconY;
    if ((paletteIndices[3] & 0x4000000) != 0)
    {
      iconY = screenHeight - 30;
      if (iconSheet != null)
      {
        g.setColor(paletteIndices[8]);
        
        // Two icons 24 pixels wide are placed at the left and right edges of the play area, both
        // taken from the same sheet cell; the left call passes 2 as the last argument, the right
        // one 0.
        int leftIconX = offsetX + (screenWidth >> 1) - (screenWidth - 48 >> 1) - 24;
        drawClipped(g, iconSheet, leftIconX, offsetY + iconY, 20, 48, 0, 24, 24, 2);
        
        int rightIconX = offsetX + (screenWidth >> 1) + (screenWidth - 48 >> 1);
        drawClipped(g, iconSheet, rightIconX, offsetY + iconY, 20, 48, 0, 24, 24, 0);
      }
    }
    if ((paletteIndices[3] & 0x100) == 0) {
      paletteIndices[3] &= 0xFFFFFFBF;
    }
    // Bit 0x200000 requests a screen change after every drawn frame, which the next updateLevel
    // carries out.
    if ((paletteIndices[3] & 0x200000) != 0) {
      paletteIndices[3] |= 0x2;
    }
  }
}
