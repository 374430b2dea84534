import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 15: `*` in play opens the game menu (event 244): "Quit to the title?" then "Save the
 * game?". Yes/No quits, No/Yes saves, Yes/Yes saves and quits. The saved progress shows on
 * continuing: the intro of level 200 plays only while its once-only flag is unsaved.
 */
public class GameMenuTest {

    private static void menu(int quitKey, int saveKey) {
        GameDriver.press(GameDriver.STAR);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE); // "Quit to the title?"
        GameDriver.press(quitKey);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE); // "Save the game?"
        GameDriver.press(saveKey);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.closeDialog();
    }

    /** Title -> main menu -> slots -> continue slot 0; true when the intro dialog replays. */
    private static boolean continueShowsIntro() {
        GameDriver.awaitState(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("level 200", () -> GameCanvas.state >= 11 && GameCanvas.gameMode == 1);
        GameDriver.sleep(1000);
        boolean intro = (GameCore.stateFlags & 0x80) != 0 && GameCore.dialogTextId == 228;
        GameDriver.closeDialog();
        return intro;
    }

    @Test
    public void quitSaveAndSaveQuit() {
        GameDriver.enterGame();
        menu(GameDriver.LEFT, GameDriver.RIGHT); // quit, no save
        assertTrue("quit without save: intro again", continueShowsIntro());

        menu(GameDriver.RIGHT, GameDriver.LEFT); // save, play on
        assertEquals(11, GameCanvas.state);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals("intro flag in the saved slot", 1, GameCore.readBlockBits(0, GameCore.actionFlagsOffset, 1));

        menu(GameDriver.LEFT, GameDriver.LEFT); // save and quit
        assertTrue("saved: no intro", !continueShowsIntro());
    }
}
