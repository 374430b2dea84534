import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest {
    @Test
    public void spareLifeThenDyingEvent289AndReloadOfTheLastSave() {
        GameDriver.toLevel201(); // with 9 spare lives
        GameDriver.walk(GameDriver.UP, 1500); // onto the save zone of 201
        GameDriver.walk(GameDriver.DOWN, 1500);
        GameDriver.walk(GameDriver.LEFT, () -> (GameCore.saveState[27] & 0xFF) == 200);
        GameDriver.await("level 200", () -> GameCanvas.gameMode == 1); // saved: level 201, 9 spare lives
        GrapplePlayer h = GameCore.player;
        GameCore.saveState[24] = 1; // one spare life
        // Step into the row of the shooter (type 2), left of the crate, and wait for its shots.
        Enemy shooter = (Enemy) GameCore.actors[3];
        assertEquals(2, shooter.typeId);
        GameDriver.walk(GameDriver.LEFT, () -> h.worldX >> 8 <= 180);
        stayInTheShootersRow(h, shooter, () -> GameCore.saveState[24] == 0);
        assertEquals("a spare life refills health", h.maxHealth, GameCore.readShort(GameCore.saveState, 2));
        stayInTheShootersRow(h, shooter, () -> h.state == 4);
        GameDriver.await("event 289", () -> GameCore.dialogTextId == 289 && (GameCore.stateFlags & 0x80) != 0);
        for (int i = 0; i < 5 && (GameCore.stateFlags & 0x80) != 0; i++) GameDriver.press(GameDriver.FIRE);
        GameDriver.await("the reload", () -> GameCanvas.gameMode == 1 && h.state != 4);
        // The last save comes back: its level, its spare lives, the hero at that level's start.
        assertEquals(201, GameCore.saveState[27] & 0xFF);
        assertEquals(9, GameCore.saveState[24]);
        assertEquals(108, h.worldX >> 8);
        assertEquals(168, h.worldY >> 8);
        assertEquals(1, GameCore.readShort(GameCore.saveState, 2));
    }

    /** Keeps the hero in the shooter's row and near it until the condition holds. */
    private static void stayInTheShootersRow(GrapplePlayer h, Enemy shooter, java.util.function.BooleanSupplier hit) {
        long end = System.currentTimeMillis() + 60000;
        while (!hit.getAsBoolean()) {
            assertTrue("hit in time", System.currentTimeMillis() < end);
            if (Math.abs(h.worldX - shooter.worldX) > 48 << 8) {
                GameDriver.hold(h.worldX < shooter.worldX ? GameDriver.RIGHT : GameDriver.LEFT, 1);
            } else if (h.worldY < shooter.worldY - 256) {
                GameDriver.hold(GameDriver.DOWN, 1);
            } else if (h.worldY > shooter.worldY + 256) {
                GameDriver.hold(GameDriver.UP, 1);
            } else {
                GameDriver.frames(1);
            }
        }
    }
}
