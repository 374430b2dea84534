/**
 * Holds a grid of tile numbers, one short per cell in columns times rows, plus a layerInfo array
 * that describes the layer. The constructor fills layerInfo with the grid size, cell size and
 * pixel size; for example, 20 columns of 16-pixel cells give layerInfo[8] = 320. It also sets
 * entries 10 and 11 to Integer.MAX_VALUE.
 */
public final class TileMap {
    public int startColumn;
    public int startRow;
    public int endColumn;
    public int endRow;
    public int scrollX;
    public int scrollY;
    public int drawX;
    public int drawY;
    public ImageBank images;
    public int[] layerInfo;
    public short[] tiles;
    public int tileWidth;
    public int tileHeight;
    public int tileSizeX;
    public int tileSizeY;

    public TileMap(int columns, int rows, ImageBank bank, int cellWidth, int cellHeight) {
        images = bank;
        tiles = new short[columns * rows];

        // [0] columns, [1] rows, [2] cell width, [3] cell height, [8] pixel width, [9] pixel height
        layerInfo = new int[24];

        layerInfo[0] = columns;
        layerInfo[1] = rows;
        layerInfo[2] = cellWidth;
        layerInfo[3] = cellHeight;
        layerInfo[5] = 0;
        layerInfo[4] = 0;

        layerInfo[7] = 1;
        layerInfo[6] = 1;

        layerInfo[8] = columns * cellWidth;
        layerInfo[9] = rows * cellHeight;

        layerInfo[10] = 0x7fffffff;
        layerInfo[11] = 0x7fffffff;
    }
}
