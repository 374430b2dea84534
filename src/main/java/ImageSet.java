/*
 * Groups a fixed number of MIDP images, with baseId starting at -1.
 */
import javax.microedition.lcdui.Image;

public class ImageSet {
    public Image[] images;
    public int baseId;

    public ImageSet(final int count) {
        this.images = new Image[count];
        this.baseId = -1;
    }
}
