import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {
    /** The value of a rising number (enqueueText mode 0) showing, or -1. */
    static int shownNumber() {
        for (int i = 0; i < GameCore.entityDir.length; i++) {
            int s = GameCore.entitySpeed[i];
            if (GameCore.entityDir[i] != -1 && ((s >> 14) & 3) == 0) return s >>> 16;
        }
        return -1;
    }

    @Test
    public void chainHitShowsDamageKillGivesExperienceLevelAndDrops() {
        GameDriver.enterGame();
        GameCore.configBytes[24] = 9; // spare lives, so a touch does not end the run
        Enemy e = (Enemy) GameCore.actors[2];
        assertEquals(1, e.typeId);
        assertEquals(6, e.maxHealth);
        GameDriver.hold(GameDriver.RIGHT, 8);
        int hp = e.prevY;
        // FIRE presses charge the chain (stamina) and fire it, A and B in turn.
        for (int i = 0; i < 300 && e.prevY == hp; i++) {
            GameDriver.hold(GameDriver.FIRE, 1);
            GameDriver.frames(1);
        }
        assertTrue("the chain hit", e.prevY < hp);
        // The number shown is the damage dealt; health stops at 0.
        assertEquals("the damage shows", hp - e.prevY, Math.min(hp, shownNumber()));
        GameDriver.await("the kill", () -> e.tileX != 1);
        // 2 x maxHealth experience; level 0 -> 1 at 0, next at 1 * 2 * 100; health refilled.
        assertEquals(12, GameCore.readInt(GameCore.configBytes, 5));
        assertEquals(1, GameCore.configBytes[1]);
        assertEquals(200, GameCore.maxExp);
        assertEquals(2, GameCore.readShort(GameCore.configBytes, 2));
        GameDriver.await("the drops", () -> {
            for (int i = 2; i < 18; i++) if (((Enemy) GameCore.actors[i]).tileX == 6) return true;
            return false;
        });
    }
}
