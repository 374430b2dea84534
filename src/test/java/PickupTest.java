/*
 * Plays the first level from the start to check its pickups and weapon modes, then checks the gold
 * ceiling on its own. Each `GameDriver.walk` moves the player until its condition holds. Checks
 * read `GameCore.saveState` straight after each walk or key press.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PickupTest {

    @Test
    public void hudItemWeaponLevelModesCrateAndLife() {
        GameDriver.enterGame();
        GrapplePlayer h = GameCore.player;
        GameCore.saveState[24] = 5; // spare lives against stray shots
        // `worldY >> 8` drops the low 8 bits, so the condition compares whole units only.
        GameDriver.walk(GameDriver.DOWN, () -> h.worldY >> 8 >= 222);
        // Stops as soon as bit 0x80 of `stateFlags` rises or x reaches 150, so the walk ends even
        // if that bit never comes.
        GameDriver.walk(GameDriver.RIGHT, () -> (GameCore.stateFlags & 0x80) != 0 || h.worldX >> 8 >= 150);
        assertTrue("HUD item in slot 0", GameCore.getBit(GameCore.saveState, 0, 0, 2, GameCore.itemBitsOffset));
        GameDriver.walk(GameDriver.RIGHT, () -> (GameCore.stateFlags & 0x80) != 0);
        assertEquals("weapon-mode level", 1, GameCore.saveState[16]);
        assertEquals(290, GameCore.dialogTextId);
        // At most five FIRE presses, and none once bit 0x80 clears.
        for (int i = 0; i < 5 && (GameCore.stateFlags & 0x80) != 0; i++) GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.ZERO);
        assertEquals("only mode 0 is unlocked", 0, GameCore.saveState[15]);
        // Bit 1 of `saveState[0]` is the only change needed before ZERO cycles modes.
        GameCore.saveState[0] |= 2; // mode 1 unlocked, as a purchase does (updateFlagsFromMemory)
        // 0 steps 0 -> 1 -> 0; the chain images follow.
        GameDriver.press(GameDriver.ZERO);
        assertEquals(1, GameCore.saveState[15]);
        assertSame(GameCore.imageBanks[4], h.chainA.bank);
        GameDriver.press(GameDriver.ZERO);
        assertEquals(0, GameCore.saveState[15]);
        assertSame(GameCore.imageBanks[2], h.chainA.bank);
        GameDriver.hold(GameDriver.RIGHT, 12);
        assertTrue("the crate at x 204 blocks", h.worldX >> 8 < 204);
        int lives = GameCore.saveState[24];
        GameDriver.walk(GameDriver.UP, () -> h.worldY >> 8 <= 118);
        // Either a gained life or passing x 170 ends the walk, so a missed pickup fails the assert
        // below rather than hanging.
        GameDriver.walk(GameDriver.LEFT, () -> GameCore.saveState[24] > lives || h.worldX >> 8 < 170);
        assertEquals("extra life", lives + 1, GameCore.saveState[24]);
    }

    @Test
    public void goldIsCappedAt99999() {
        GameDriver.start();
        GameCore.writeInt(GameCore.saveState, 20, 99990);
        // 99990 plus 50 would be 100040, so the stored total must stop at 99999.
        GameCore.addMoney(50);
        assertEquals(99999, GameCore.readInt(GameCore.saveState, 20));
    }
}
