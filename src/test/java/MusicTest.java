/*
 * Checks the music: POUND toggles musicOff in the main menu and in play but not in the sound
 * question, each scene plays its own tune, the sound question's second answer sets musicOff, and
 * hideNotify and showNotify pause and resume the loop, stop and restart the tune, clear held keys
 * and mark the scene for a redraw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MusicTest {

    /**
     * Scene config rows are 9 bytes and byte 4 names the tune; in scene 2 that is configData[22].
     */
    private static int sceneTune() {
        return GameCore.configData[GameCanvas.state * 9 + 4];
    }

    @Test
    public void poundTogglesTheMusicAndEachScenePlaysItsTune() {
        GameDriver.start();
        GameDriver.awaitState(9);
        // Compared with the value at the start, so the test holds whichever way the music starts.
        boolean off = GameCore.musicOff;
        GameDriver.press(GameDriver.POUND);
        assertEquals("# is ignored in the sound question", off, GameCore.musicOff);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(1);
        assertEquals(sceneTune(), GameCore.currentMusic);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(2);
        assertEquals(sceneTune(), GameCore.currentMusic);
        GameDriver.press(GameDriver.POUND);
        assertEquals(!off, GameCore.musicOff);
        GameDriver.press(GameDriver.POUND);
        assertEquals(off, GameCore.musicOff);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await("play", () -> GameCanvas.gameMode == 1);
        GameDriver.press(GameDriver.POUND);
        assertEquals("# toggles the music in play", !off, GameCore.musicOff);
    }

    @Test
    public void theSoundQuestionsSecondAnswerTurnsTheMusicOff() {
        GameDriver.start();
        GameDriver.awaitState(9);
        // DOWN moves to the second answer before FIRE takes it.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(0);
        assertTrue(GameCore.musicOff);
    }

    @Test
    public void hidingStopsTheTuneAndShowingBringsItBack() {
        GameDriver.start();
        GameDriver.toMenu();
        // Runs on the event thread, where the platform delivers notifications, as a real hide
        // would be.
        GameDriver.onEventThread(() -> GameCanvas.instance.hideNotify());
        assertTrue(GameCanvas.paused);
        assertEquals(-1, GameCore.currentMusic);
        // A key left held, which showNotify must clear.
        GameCore.heldKeys = 4;
        boolean[] redraw = new boolean[1];
        GameDriver.onEventThread(() -> {
            GameCanvas.instance.showNotify();
            // Read in the same event-thread call, before a paint can take the redraw bits away.
            redraw[0] = (GameCore.menuState[3] & 0x60) == 0x60; // before the next paint
        });
        assertFalse(GameCanvas.paused);
        assertEquals("held keys are cleared", 0, GameCore.heldKeys);
        assertEquals(sceneTune(), GameCore.currentMusic);
        assertTrue("the scene is redrawn", redraw[0]);
    }

    @Test
    public void afterHidingInPlayTheHeroAnimatesAndPoundTogglesTheMusic() throws Exception {
        GameDriver.enterGame();
        // frameIndex is private to Sprite, so it is read by reflection as a byte.
        Field frame = Sprite.class.getDeclaredField("frameIndex");
        frame.setAccessible(true);
        GameDriver.onEventThread(() -> GameCanvas.instance.hideNotify());
        GameDriver.onEventThread(() -> GameCanvas.instance.showNotify());
        Set<Integer> frames = new HashSet<>();
        GameDriver.keyDown(GameDriver.RIGHT);
        // Two frames let the walk start before the frames are sampled.
        GameDriver.frames(2);
        for (int i = 0; i < 12; i++) {
            frames.add((int) frame.getByte(GameCore.player));
            GameDriver.frames(1);
        }
        GameDriver.keyUp(GameDriver.RIGHT);
        assertTrue("the walking hero changes frames", frames.size() > 1);
        boolean off = GameCore.musicOff;
        GameDriver.press(GameDriver.POUND);
        assertEquals("# toggles the music in play", !off, GameCore.musicOff);
    }
}
