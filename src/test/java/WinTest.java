import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Jobs 19 (locked exit) and 22 (win): the east door of 201 (bit 0x800) stays shut until the
 * area's guardian falls (flag 0x200000); behind it the cut-scene level 204, where the boss
 * (type 18) finishing in mode 9 leads to mode 4, the credits and the main menu.
 */
public class WinTest {

    private static int level() {
        return GameCore.saveState[27] & 0xFF;
    }

    private static void walk(int key, int times) {
        for (int i = 0; i < times && level() != 204; i++) {
            GameDriver.walk(key, 400);
        }
    }

    @Test
    public void lockedExitThenCutSceneWins() {
        GameDriver.enterGame();
        GameCore.saveState[24] = 9; // spare lives against the enemy of 201
        walk(GameDriver.RIGHT, 12);
        GameDriver.await("level 201", () -> level() == 201 && GameCanvas.gameMode == 1);
        walk(GameDriver.RIGHT, 14); // against the locked door
        assertEquals(201, level());
        assertEquals(0, GameCore.stateFlags & 0x200000);

        // Left of the guardian, facing it; a charged chain kills it.
        GrapplePlayer h = GameCore.player;
        Enemy guard = null;
        for (int i = 2; i < 18; i++) if (((Enemy) GameCore.actors[i]).typeId == 3) guard = (Enemy) GameCore.actors[i];
        int guardX = guard.worldX >> 8, guardY = guard.worldY >> 8;
        GameDriver.walk(GameDriver.LEFT, () -> h.worldX >> 8 <= guardX - 20);
        GameDriver.walk(GameDriver.DOWN, () -> h.worldY >> 8 >= guardY - 1);
        GameDriver.walk(GameDriver.RIGHT, 100);
        for (int i = 0; i < 3 && (GameCore.stateFlags & 0x200000) == 0; i++) {
            GameDriver.walk(GameDriver.FIRE, 1500);
        }
        GameDriver.await("the area cleared", () -> (GameCore.stateFlags & 0x200000) != 0);

        GameDriver.walk(GameDriver.UP, 600);
        walk(GameDriver.RIGHT, 8);
        GameDriver.await("the cut-scene", () -> level() == 204 && GameCanvas.gameMode == 9);
        GameDriver.awaitState(6); // the boss's animation ends: mode 4, credits
        GameDriver.awaitState(2); // then the main menu
    }
}
