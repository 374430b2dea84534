import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartUpTest {

    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    @Test
    public void promptSplashTitleMenu() {
        GameDriver.awaitState(9);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(0);
        // The splash leaves by itself.
        GameDriver.awaitState(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(2);
        assertEquals(2, GameCanvas.state);
    }
}
