/*
 * Drives the hero of level 200 with held keys and checks step sizes, diagonals, the map's walls
 * and the camera; positions are fixed point with 8 fraction bits, so >> 8 gives pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoveTest {
    @Test
    public void eightWaysSpeedUpWallsAndCamera() {
        GameDriver.enterGame();
        GrapplePlayer h = GameCore.player;
        int x = h.worldX;
        GameDriver.hold(GameDriver.RIGHT, 10);
        // Ten frames at 3 to 4 px a step must cover at least 25 px, 25 << 8 = 6400.
        assertTrue(h.worldX - x >= 25 << 8);
        // 1024 is 4 px in fixed point, 4 << 8.
        assertEquals("4 px a step after six steps", 1024, h.stepX);
        // The camera centres 24 px ahead of the hero (view 128 wide).
        assertEquals((h.worldX >> 8) + 24, GameCore.layerInfo[10] + (GameCore.layerInfo[12] >> 1));
        GameDriver.frames(2);
        assertEquals("back to 3 px when stopped", 768, h.stepX);
        // Each row holds a key code, then the expected signs of the x and y change while it is
        // held.
        int[][] diagonals = {{57, 1, 1}, {49, -1, -1}, {51, 1, -1}, {55, -1, 1}};
        for (int[] d : diagonals) {
            x = h.worldX;
            int y = h.worldY;
            GameDriver.hold(d[0], 4);
            assertEquals(d[1], Integer.signum(h.worldX - x));
            assertEquals(d[2], Integer.signum(h.worldY - y));
        }
        GameDriver.hold(GameDriver.LEFT, 50);
        assertEquals("the west wall (x < 12) stops the hero", 17, h.worldX >> 8);
        GameDriver.hold(GameDriver.UP, 40);
        assertEquals("the north wall stops the hero", 92, h.worldY >> 8);
        // Below the map's last row, the cells right and left are outside the map: blocked.
        int mask = GameCore.getNeighbourMask(0, h.worldX, GameCore.layerInfo[5] << 8, false);
        // Bits 2 and 8 are the right and left neighbours; other bits are not checked.
        assertEquals(2 | 8, mask & (2 | 8));
    }
}
