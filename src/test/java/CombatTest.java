import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {
    /** The value of a rising number (enqueueText mode 0) showing, or -1. */
    static int shownNumber() {
        for (int i = 0; i < GameCore.textQueuePos.length; i++) {
            int s = GameCore.textQueueInfo[i];
            if (GameCore.textQueuePos[i] != -1 && ((s >> 14) & 3) == 0) return s >>> 16;
        }
        return -1;
    }

    @Test
    public void chainHitShowsDamageKillGivesExperienceLevelAndDrops() {
        GameDriver.enterGame();
        GameCore.saveState[24] = 9; // spare lives, so a touch does not end the run
        Enemy e = (Enemy) GameCore.actors[2];
        assertEquals(1, e.typeId);
        assertEquals(6, e.maxHealth);
        Enemy shooter = (Enemy) GameCore.actors[3];
        int shooterExperience = 2 * shooter.maxHealth;
        GameDriver.hold(GameDriver.RIGHT, 8);
        int hp = e.hitPoints;
        attackUntil(e, () -> e.hitPoints < hp);
        // The number shown is the damage dealt; health stops at 0.
        assertEquals("the damage shows", hp - e.hitPoints, Math.min(hp, shownNumber()));
        int before = attackUntil(e, () -> e.actorKind != 1);
        // 2 x maxHealth experience; level 0 -> 1 at 0, next at 1 * 2 * 100; health refilled.
        int gained = GameCore.readInt(GameCore.saveState, 5) - before;
        if (shooter.actorKind != 1 && gained == 12 + shooterExperience) {
            gained -= shooterExperience; // the same chain also killed the shooter
        }
        assertEquals(12, gained);
        assertEquals(1, GameCore.saveState[1]);
        assertEquals(200, GameCore.maxExp);
        assertEquals(2, GameCore.readShort(GameCore.saveState, 2));
        // The hero steps away, so it does not pick the drops up as they land.
        GameDriver.hold(e.worldX > GameCore.player.worldX ? GameDriver.LEFT : GameDriver.RIGHT, 8);
        GameDriver.await("the drops", () -> {
            for (int i = 2; i < 18; i++) if (((Enemy) GameCore.actors[i]).actorKind == 6) return true;
            return false;
        });
    }

    @Test
    public void anUnseenWalkerRestsAfterItsWalk() {
        GameDriver.enterGame();
        Enemy e = (Enemy) GameCore.actors[2];
        GameCanvas.paused = true; // the test runs the enemy's frames
        GameDriver.sleep(300);
        try {
            for (int i = 0; i < 200 && e.state != 2; i++) e.update();
            assertEquals("the walker walks", 2, e.state);
            e.timer = 2; // two tiles to walk, too few to come into the hero's sight
            for (int i = 0; i < 200 && e.state == 2; i++) e.update();
            assertEquals("the walker rests again", 1, e.state);
            assertEquals("the walker has not seen the hero", 0, e.status & 64);
        } finally {
            GameCanvas.paused = false;
        }
    }

    /** FIRE presses charge the chain (stamina) and fire it, A and B in turn; every few charges
     * the hero steps back into the enemy's row and the chain's reach, facing it. Returns the
     * experience before the step that ended the attack. */
    private static int attackUntil(Enemy e, java.util.function.BooleanSupplier done) {
        GrapplePlayer h = GameCore.player;
        int experience = GameCore.readInt(GameCore.saveState, 5);
        for (int i = 0; !done.getAsBoolean(); i++) {
            experience = GameCore.readInt(GameCore.saveState, 5);
            assertTrue("the chain hits in time", i < 400);
            if (i % 20 == 0) {
                int dy = (e.worldY - h.worldY) >> 8;
                int dx = (e.worldX - h.worldX) >> 8;
                if (Math.abs(dx) > 40) {
                    GameDriver.hold(dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT, (Math.abs(dx) - 30) / 4);
                }
                if (Math.abs(dy) > 6) {
                    GameDriver.hold(dy > 0 ? GameDriver.DOWN : GameDriver.UP, Math.abs(dy) / 3);
                }
                GameDriver.hold(e.worldX > h.worldX ? GameDriver.RIGHT : GameDriver.LEFT, 1);
            }
            GameDriver.hold(GameDriver.FIRE, 1);
            GameDriver.frames(1);
        }
        // The experience before the step that ended the attack.
        return experience;
    }
}
