/*
 * Checks that the options scene, 10, flips bit 0 of optionFlags and keeps it through a restart on
 * the same record store, and that the exit prompt quits the MIDlet, letting go of the display and
 * the tune.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OptionsAndExitTest {

    @Test
    public void theOptionFlipsIsSavedAndKeptAfterARestart() {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(10);
        // The starting bit is read, not assumed, since an earlier test of the JVM may have flipped
        // it.
        int before = GameCore.optionFlags & 1;
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1 - before, GameCore.optionFlags & 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.STAR);
        GameDriver.awaitState(2);

        // Quits and launches again on the same store, so the flag must come back from what was
        // saved.
        GameDriver.restart();
        assertEquals(1 - before, GameCore.optionFlags & 1);
    }

    @Test
    public void exitQuitsTheMidlet() {
        GameDriver.start();
        GameDriver.toMenu();
        // From the first entry UP wraps to the last, the exit prompt.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(7);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the MIDlet to quit", () -> GameCanvas.finished && GameCanvas.instance == null);
        // releaseResources let go of the display and the tune.
        assertNull(GameCanvas.display);
        assertNull(GameCore.musicPlayer);
    }
}
