import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest {
    @Test
    public void spareLifeThenDyingEvent289AndReload() {
        GameDriver.enterGame();
        GrapplePlayer h = GameCore.player;
        int x0 = h.worldX, y0 = h.worldY;
        GameCore.configBytes[24] = 1; // one spare life
        // Step into the row of the shooter (type 2) and wait for its shots.
        Enemy shooter = (Enemy) GameCore.actors[3];
        assertEquals(2, shooter.typeId);
        GameDriver.hold(GameDriver.RIGHT, 8);
        stayInTheShootersRow(h, shooter, () -> GameCore.configBytes[24] == 0);
        assertEquals("a spare life refills health", h.maxHealth, GameCore.readShort(GameCore.configBytes, 2));
        stayInTheShootersRow(h, shooter, () -> h.state == 4);
        GameDriver.await("event 289", () -> GameCore.areaX == 289 && (GameCore.dirtyFlags2 & 0x80) != 0);
        for (int i = 0; i < 5 && (GameCore.dirtyFlags2 & 0x80) != 0; i++) GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the reload", () -> GameCanvas.gameMode == 1 && h.state != 4);
        assertEquals(200, GameCore.configBytes[27] & 0xFF);
        assertEquals(x0, h.worldX);
        assertEquals(y0, h.worldY);
        assertEquals(1, GameCore.readShort(GameCore.configBytes, 2));
    }

    /** Keeps the hero in the shooter's row until the condition holds. */
    private static void stayInTheShootersRow(GrapplePlayer h, Enemy shooter, java.util.function.BooleanSupplier hit) {
        long end = System.currentTimeMillis() + 60000;
        while (!hit.getAsBoolean()) {
            assertTrue("hit in time", System.currentTimeMillis() < end);
            if (h.worldY < shooter.worldY - 256) {
                GameDriver.hold(GameDriver.DOWN, 1);
            } else if (h.worldY > shooter.worldY + 256) {
                GameDriver.hold(GameDriver.UP, 1);
            } else {
                GameDriver.frames(1);
            }
        }
    }
}
