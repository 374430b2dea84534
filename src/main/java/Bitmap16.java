/**
 * Holds a grid of 16-bit cell values over a tile sheet, one short per cell for colCount times
 * rowCount cells. params records the column and row counts and cell size. It also holds two zero
 * values, two unit values, the grid's pixel width and height, and two limits set to
 * Integer.MAX_VALUE, leaving its other slots zero.
 */
public class Bitmap16 {
    public ImageSet tileSheet;
    public short[] cells;
    public int bufX;
    public int[] params;
    public int pieceW;
    public int pieceH;
    public int boundX0;
    public int boundY0;
    public int offX;
    public int offY;
    public int boundX1;
    public int boundY1;
    public int wrapW;
    public int wrapH;
    public int bufY;

    public Bitmap16(final int colCount, final int rowCount, final ImageSet imageBank, final int cellWidth, final int cellHeight) {
        this.tileSheet = imageBank;
        this.cells = new short[colCount * rowCount];
        this.params = new int[24];
        this.params[0] = colCount;
        this.params[1] = rowCount;
        this.params[2] = cellWidth;
        this.params[3] = cellHeight;
        this.params[5] = (this.params[4] = 0);
        this.params[7] = (this.params[6] = 1);
        this.params[8] = colCount * cellWidth;
        this.params[9] = rowCount * cellHeight;
        this.params[10] = Integer.MAX_VALUE;
        this.params[11] = Integer.MAX_VALUE;
    }
}
