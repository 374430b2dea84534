import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HealTest {

    private static int health() {
        return GameCore.readShort(GameCore.saveState, 2);
    }

    @Test
    public void theSpringsHealPickUpsRestoreHealth() {
        GameDriver.toLevel201();
        GrapplePlayer h = GameCore.player;
        // Level 9 gives a maximum of 10; one point of it left.
        GameCore.saveState[1] = 9;
        h.updateStats();
        GameCore.writeShort(GameCore.saveState, 2, (short) 1);
        int lives = GameCore.saveState[24];
        GameDriver.frames(2);
        assertEquals("the HUD's health bar: 1 * 21 / 10 pixels", 2, healthBar());
        // The spring of level 201 lies at map pixels 192..204, 216..228.
        GameDriver.walk(GameDriver.RIGHT, () -> h.worldX >> 8 >= 198);
        GameDriver.walk(GameDriver.DOWN, () -> h.worldY >> 8 >= 220 || health() > 1);
        GameDriver.await("a heal pick-up", () -> health() > 1);
        assertEquals("healed by a pick-up, not by a spare life", lives, GameCore.saveState[24]);
        // Half the maximum a pick-up: 1 + 5.
        assertEquals(6, health());
        assertEquals("the HUD's health bar grows", health() * 21 / h.maxHealth, healthBar());
    }

    /** The red pixels of the HUD's health bar (21 pixels wide at most, from x 21 on row 2). */
    private static int healthBar() {
        int[] row = new int[21];
        GameDriver.screen().getRGB(row, 0, 21, 21, 2, 21, 1);
        int red = 0;
        for (int pixel : row) {
            if ((pixel & 0xFFFFFF) == 0xFF0000) {
                red++;
            }
        }
        return red;
    }
}
