/*
 * Drives startup through states 9, 0, 1 and 2, first letting the splash time out and then skipping
 * it with *. The second test opens the credits and checks that their text carries the build's
 * version and turns its pages unaided.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void promptSplashTitleMenuAndSkippingTheSplash() {
        GameDriver.start();
        GameDriver.awaitState(9);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(0);
        // The splash leaves by itself.
        GameDriver.awaitState(1);
        GameDriver.press(GameDriver.POUND);
        assertTrue("# shows the version line", (GameCore.menuState[3] & 0x1000000) != 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(2);

        GameDriver.restart();
        GameDriver.awaitState(9);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(0);
        // Timed from the moment state 0 is seen, so the 1500 ms bound covers only the splash.
        long shown = System.currentTimeMillis();
        GameDriver.press(GameDriver.STAR);
        GameDriver.awaitState(1);
        assertTrue("* skips the 2 s splash", System.currentTimeMillis() - shown < 1500);
    }

    @Test
    public void creditsFillTheVersionAndTurnTheirPages() {
        GameDriver.start();
        GameDriver.toMenu();
        // Two UP presses from the menu's first entry select the credits.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(6);
        // Read through the MIDlet API from the running app's descriptor; a null here fails at
        // once.
        String version = GameCanvas.app.getAppProperty("MIDlet-Version");
        assertNotNull("the build's version", version);
        String text = new String(GameCore.activeText);
        // The whole credits text is the failure message, so a missing version or any leftover '~'
        // shows what was drawn.
        assertTrue(text, text.indexOf('~') < 0 && text.contains(version));
        int page = GameCore.menuState[15];
        // No key is pressed: the page index must rise by itself.
        GameDriver.await("the next page", () -> GameCore.menuState[15] > page);
        GameDriver.press(GameDriver.STAR);
        GameDriver.awaitState(2);
    }
}
