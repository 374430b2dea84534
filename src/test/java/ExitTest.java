import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 19 and 20: an exit loads the other level with the hero at the door back; a save zone
 * (0x6000 id 2) saves only at the next level change.
 */
public class ExitTest {

    private static int level() {
        return GameCore.saveState[27] & 0xFF;
    }

    private static void walkUntilLevel(int key, int id) {
        for (int i = 0; i < 15 && level() != id; i++) {
            GameDriver.walk(key, 400);
        }
        GameDriver.await("level " + id, () -> level() == id && GameCanvas.gameMode == 1);
    }

    @Test
    public void exitsAndSaveZone() {
        GameDriver.enterGame();
        walkUntilLevel(GameDriver.RIGHT, 201);
        assertEquals(200, GameCore.saveState[28] & 0xFF);
        // At the arrival point in front of the west door (30..42, 162..174 in map pixels).
        assertEquals(36, GameCore.player.worldX >> 8);
        assertEquals(168, GameCore.player.worldY >> 8);

        GameDriver.walk(GameDriver.UP, 1500); // onto the save zone
        assertTrue("save pending", (GameCore.stateFlags & 0x20000) != 0);
        assertEquals("not saved yet", 200, GameCore.readBlockBits(0, 25, 8));

        GameDriver.walk(GameDriver.DOWN, 1500);
        walkUntilLevel(GameDriver.LEFT, 200);
        assertEquals(0, GameCore.stateFlags & 0x20000);
        // At the arrival point for 201, in front of the east door (198..210, 162..174).
        assertEquals(204, GameCore.player.worldX >> 8);
        assertEquals(168, GameCore.player.worldY >> 8);
        // A new start reads the slot back from the record store.
        GameDriver.restart();
        assertEquals("saved at the level change", 201, GameCore.readBlockBits(0, 25, 8));
    }
}
