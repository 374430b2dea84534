import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: the shop (event 238, row: 30 gold for +1 of configBytes[16], max 3). */
public class ShopTest {

    private static int gold() {
        return GameCore.readInt(GameCore.configBytes, 20);
    }

    /** Opens the shop, pages to its prompt, answers Buy; returns the reply line shown. */
    private static int buy() {
        GameDriver.press(GameDriver.FIRE); // opens the shop
        GameDriver.press(GameDriver.FIRE); // intro page whole
        GameDriver.press(GameDriver.FIRE); // pane 1, Buy highlighted
        GameDriver.press(GameDriver.FIRE); // page whole
        GameDriver.press(GameDriver.FIRE); // answer Buy
        int reply = GameCore.indent;
        GameDriver.closeDialog();
        return reply;
    }

    @Test
    public void buyingNeedsThePrice() {
        GameDriver.enterGame();
        GameDriver.walk(GameDriver.DOWN, 1200);
        GameDriver.walk(GameDriver.LEFT, 300); // at the counter
        assertEquals(0, gold());
        assertEquals(4, buy()); // refusal line
        assertEquals(0, gold());
        assertEquals(0, GameCore.configBytes[16]);

        GameCore.addMoney(40); // set-up: gold as if picked up
        assertEquals(3, buy()); // success line
        assertEquals(10, gold());
        assertEquals(1, GameCore.configBytes[16]);
    }
}
