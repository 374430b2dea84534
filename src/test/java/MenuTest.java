/*
 * Checks the main menu, scene 2: UP and DOWN wrap the highlight kept in menuState[18], and each of
 * the five entries opens its scene and comes back to scene 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void entriesWrapOpenTheirScenesAndBackOut() {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.press(GameDriver.UP);
        assertEquals("UP wraps to the last entry", 4, GameCore.menuState[18]);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("DOWN wraps to the first entry", 0, GameCore.menuState[18]);
        // Entry i opens scenes[i]; the DOWN presses count from entry 0, so the loop relies on the
        // menu coming back with the first entry highlighted.
        int[] scenes = {4, 3, 10, 6, 7};
        for (int entry = 0; entry < scenes.length; entry++) {
            for (int i = 0; i < entry; i++) {
                GameDriver.press(GameDriver.DOWN);
            }
            GameDriver.press(GameDriver.FIRE);
            GameDriver.awaitState(scenes[entry]);
            if (scenes[entry] == 3) {
                // The help scene's top line is menuState[15]; one DOWN must raise it.
                int top = GameCore.menuState[15];
                GameDriver.press(GameDriver.DOWN);
                assertTrue("help scrolls", GameCore.menuState[15] > top);
            }
            if (scenes[entry] == 7) {
                // The exit prompt backs out through its second answer.
                GameDriver.press(GameDriver.DOWN);
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.press(GameDriver.STAR);
            }
            GameDriver.awaitState(2);
        }
    }
}
