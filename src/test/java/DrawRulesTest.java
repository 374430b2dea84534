import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of the text wrap and the frame timing, run on their own data without the emulator. */
public class DrawRulesTest {
    @Test(timeout = 10000)
    public void aWordWiderThanTheWrapWidthIsCutAndTheLinesGoOn() {
        GameCore.activeText = "ABCDEFGHIJKLMNOPQRSTUVWXYZ AB".toCharArray();
        GameCore.lineTable = new int[] {GameCore.activeText.length << 16};
        // Letters are 4 px wide: at a width of 40, 9 of them fit a line. "AB" fits after the rest.
        assertEquals(4, GameCore.drawText(null, 0, 0, 0, 0, 40, 0));
    }

    @Test
    public void aFrameLongerThan127TicksEnds() {
        Sprite s = new Sprite();
        // One animation, not looping, two frames: a timed one of 200 ticks (event tick 7), then
        // a plain one.
        s.frameData = new byte[] {0, 2, 0, 0, 2, 4, 0, 0, 0, (byte) 200, 7, 0, 0, 0, 0, 0, 0};
        s.setAnimation(0);
        for (int i = 0; i < 199; i++) s.advance();
        assertEquals("still on the timed frame", 7, Sprite.getFrameDuration(s));
        s.advance();
        assertEquals("on the plain frame", 0, Sprite.getFrameDuration(s));
        s.advance();
        assertTrue("the animation has ended", Sprite.isAnimationDone(s));
    }
}
