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
        GameCanvas.instance.keyPressed(GameDriver.DOWN);
        GameDriver.await("the shooter's row", () -> h.worldY >= shooter.worldY - 256);
        GameCanvas.instance.keyReleased(GameDriver.DOWN);
        GameDriver.await("a hit", () -> GameCore.configBytes[24] == 0);
        assertEquals("a spare life refills health", h.maxHealth, GameCore.readShort(GameCore.configBytes, 2));
        GameDriver.await("the second hit", () -> h.state == 4);
        GameDriver.await("event 289", () -> GameCore.areaX == 289 && (GameCore.dirtyFlags2 & 0x80) != 0);
        for (int i = 0; i < 5 && (GameCore.dirtyFlags2 & 0x80) != 0; i++) GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the reload", () -> GameCanvas.gameMode == 1 && h.state != 4);
        assertEquals(200, GameCore.configBytes[27] & 0xFF);
        assertEquals(x0, h.worldX);
        assertEquals(y0, h.worldY);
        assertEquals(1, GameCore.readShort(GameCore.configBytes, 2));
    }
}
