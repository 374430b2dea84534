/*
 * Fixed-size image array with a current index that starts at -1.
 */
import javax.microedition.lcdui.Image;

public final class ImageBank {
    public int currentIndex;
    public Image[] images;

    public ImageBank(int count) {
        images = new Image[count];
        currentIndex = -1;
    }
}
