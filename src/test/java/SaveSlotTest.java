import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveSlotTest {

    private static void openSlots() {
        GameDriver.toMenu();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(4);
    }

    private static boolean used(int slot) {
        return (GameCore.readBlockBits(slot, 0, 8) & 1) != 0;
    }

    @Test
    public void newGameContinueChecksumAndDelete() {
        GameDriver.start();
        openSlots();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(11);
        GameDriver.await("level 200 to play", () -> GameCanvas.gameMode == 1);
        assertEquals(200, GameCore.saveState[27] & 0xFF);

        // Continue loads what the slot holds: a money byte set in slot 0 under a valid checksum.
        GameDriver.restart();
        GameCore.writeBlockBits(0, 20, 77, 8);
        GameCore.writeHeader();
        openSlots();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(11);
        assertEquals(77, GameCore.saveState[20]);

        // A record whose checksum is wrong is not loaded: the slot starts a new game.
        GameDriver.restart();
        GameCore.writeBlockBits(0, 20, 99, 8);
        GameCore.saveRecord(GameCore.rawBytes);
        openSlots();
        assertEquals(0, GameCore.menuState[11]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(11);
        assertEquals(0, GameCore.saveState[20]);

        // 0 on a used slot asks; the second answer backs out, the first erases and saves.
        GameDriver.restart();
        openSlots();
        GameDriver.press(GameDriver.ZERO);
        GameDriver.awaitState(5);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(4);
        assertTrue(used(0));
        GameDriver.press(GameDriver.ZERO);
        GameDriver.awaitState(5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(4);
        assertFalse(used(0));
        GameCore.flushSave();
        assertFalse("the erased slot is saved", used(0));
    }
}
