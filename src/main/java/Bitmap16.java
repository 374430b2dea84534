/**
 * A grid of cells with one short per cell; params copies its sizes.
 */
public class Bitmap16 {
    public ImageSet imageBank;
    public short[] pixels;
    public int pitch;
    public int[] params;
    public int scaleX;
    public int scaleY;
    public int clipX;
    public int clipY;
    public int originX;
    public int originY;
    public int colCount;
    public int rowCount;
    public int cellWidth;
    public int cellHeight;
    public int stride;

    public Bitmap16(final int colCount, final int rowCount, final ImageSet imageBank, final int cellWidth, final int cellHeight) {
        this.imageBank = imageBank;
        // One short per cell, stored row by row in colCount * rowCount slots.
        this.pixels = new short[colCount * rowCount];
        this.params = new int[24];
        this.params[0] = colCount;
        this.params[1] = rowCount;
        this.params[2] = cellWidth;
        this.params[3] = cellHeight;
        this.params[5] = (this.params[4] = 0);
        this.params[7] = (this.params[6] = 1);
        // Full size in pixels. For example, 20 columns of 16-pixel cells give 320. Entries 12 to
        // 23 stay 0.
        this.params[8] = colCount * cellWidth;
        this.params[9] = rowCount * cellHeight;
        this.params[10] = Integer.MAX_VALUE;
        this.params[11] = Integer.MAX_VALUE;
    }
}
