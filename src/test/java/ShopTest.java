import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the shop (event 238, row: 30 gold for +1 of saveState[16], the chain's mode-1 level, max 3). */
public class ShopTest {

    private static int gold() {
        return GameCore.readInt(GameCore.saveState, 20);
    }

    /** Opens the shop, pages to its prompt, answers Buy; returns the reply line shown. */
    private static int buy() {
        GameDriver.press(GameDriver.FIRE); // opens the shop
        GameDriver.press(GameDriver.FIRE); // intro page whole
        GameDriver.press(GameDriver.FIRE); // pane 1, Buy highlighted
        GameDriver.press(GameDriver.FIRE); // page whole
        GameDriver.press(GameDriver.FIRE); // answer Buy
        int reply = GameCore.dialogFirstLine;
        GameDriver.closeDialog();
        return reply;
    }

    /** The chain's hit (collideWithObjects mode 1) on level 200's first enemy; returns the damage. */
    private static int chainHit() {
        Enemy e = (Enemy) GameCore.actors[2];
        e.maxHealth = e.hitPoints = 500; // set-up: no hit kills it
        GameCore.player.collideWithObjects(e.worldX + e.quad[0], e.worldY + e.quad[1],
                e.worldX + e.quad[2], e.worldY + e.quad[3], null, 1);
        return 500 - e.hitPoints;
    }

    @Test
    public void buyingNeedsThePriceAndStrengthensTheChainInMode1() {
        GameDriver.enterGame();
        GameDriver.walk(GameDriver.DOWN, 1200);
        GameDriver.walk(GameDriver.LEFT, 300); // at the counter
        assertEquals(0, gold());
        assertEquals(4, buy()); // refusal line
        assertEquals(0, gold());
        assertEquals(0, GameCore.saveState[16]);
        int before = chainHit();

        GameCore.addMoney(40); // set-up: gold as if picked up
        assertEquals(3, buy()); // success line
        assertEquals(10, gold());
        assertEquals(1, GameCore.saveState[16]);
        GameDriver.press(GameDriver.ZERO); // mode 1, unlocked by the purchase
        assertEquals(1, GameCore.saveState[15]);
        // A hit rolls 50-75 % of its base, so only a raised base gives more than twice the first.
        assertTrue("the upgraded chain hits harder in mode 1", chainHit() > 2 * before);
    }
}
