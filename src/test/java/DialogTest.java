import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 12 and 13: talk zones open dialogs; the box reveals, pages, names the speaker, takes LEFT/RIGHT. */
public class DialogTest {

    @Test
    public void talkOpensPagedDialogAndPromptTakesLeftRight() {
        GameDriver.enterGame();
        // Walk from the start to the elder's talk zone (event 229).
        GameDriver.walk(GameDriver.UP, 1000);
        GameDriver.walk(GameDriver.RIGHT, 1000);
        GameDriver.walk(GameDriver.UP, 1000);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(229, GameCore.dialogTextId);
        assertTrue("box open", (GameCore.stateFlags & 0x80) != 0);
        assertTrue("text still revealing", GameCore.revealCount > 0);
        assertEquals(2, GameCore.dialogPageCount); // four lines, three a page
        // The bar names the speaker: line speakerId of the names text 230.
        int line = GameCore.nameLines[GameCore.speakerId];
        assertEquals("Elder", new String(GameCore.nameChars, line & 0xFFFF, line >> 16));
        GameDriver.press(GameDriver.FIRE); // shows the page whole
        assertEquals(0, GameCore.revealCount);
        assertEquals(0, GameCore.dialogPage);
        GameDriver.press(GameDriver.FIRE); // next page, revealed anew
        assertEquals(1, GameCore.dialogPage);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE); // past the last page: closed
        assertEquals(0, GameCore.stateFlags & 0x80);

        // The in-game menu is an '@z' prompt: LEFT/RIGHT move the highlight (byte 2 of cursorPos).
        GameDriver.press(GameDriver.STAR);
        assertEquals(244, GameCore.dialogTextId);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE); // to pane 1, "Quit to the title?"
        assertEquals(1, GameCore.cursorPos >> 8 & 0xFF);
        assertEquals(0, GameCore.cursorPos >> 16 & 0xFF);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameCore.cursorPos >> 16 & 0xFF);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameCore.cursorPos >> 16 & 0xFF);
        // No, then No to "Save the game?": the menu closes and play goes on.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameCore.cursorPos >> 8 & 0xFF);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.closeDialog();
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(11, GameCanvas.state);
    }
}
