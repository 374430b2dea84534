/*
 * Runs the game as a MIDlet: the constructor creates and initializes the single GameCanvas only if
 * none exists yet, startApp shows it on the display, and destroyApp shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

    public MainApp() {
        // The check keeps a second construction from building another canvas and running init
        // again.
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas(this);
            GameCanvas.init();
        }
    }

    public void startApp() {
        GameCanvas.display = null;
        GameCanvas.display = Display.getDisplay(this);
        GameCanvas.display.setCurrent(GameCanvas.instance);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();
    }
}
