import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BreakTest {

    @Test
    public void theChainBreaksABreakableCell() {
        GameDriver.toLevel201();
        GrapplePlayer h = GameCore.player;
        // The breakable cell of level 201: column 10, row 10 (map pixels 120..132, 120..132).
        Bitmap16 map = GameCore.layers[0];
        int cell = 10 * map.params[0] + 10;
        int tile = map.cells[cell] & 0xFF;
        // The chain flies sideways: into the cell's row, then to its left, facing it.
        GameDriver.walk(GameDriver.UP, () -> h.worldY >> 8 <= 126);
        GameDriver.walk(GameDriver.RIGHT, () -> h.worldX >> 8 >= 96);
        for (int i = 0; (map.cells[cell] & 0xFF) == tile; i++) {
            assertTrue("the chain breaks the cell in time", i < 300);
            GameDriver.hold(GameDriver.FIRE, 1);
            GameDriver.frames(1);
        }
        assertNotEquals(tile, map.cells[cell] & 0xFF);
    }
}
