import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts MainApp once per JVM in MicroEmulator's headless mode and drives the
 * canvas with key presses, as a player would.
 */
final class GameDriver {
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int STAR = 42;
    static final int POUND = 35;
    static final int ZERO = 48;

    private static boolean started;

    private GameDriver() {
    }

    static synchronized void start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainApp"});
            started = true;
        }
        await("the loop to run", () -> GameCanvas.running);
    }

    /** Presses and releases a key, letting the loop run a few frames in between. */
    static void press(int key) {
        if (GameCanvas.state < 11) {
            // A scene takes keys once it is set up (menuState[3] bit 0).
            await("the scene to take keys", () -> GameCore.menuState != null && (GameCore.menuState[3] & 1) != 0);
        }
        GameCanvas.instance.keyPressed(key);
        sleep(250);
        GameCanvas.instance.keyReleased(key);
        sleep(250);
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state
                        + ", mode " + GameCanvas.gameMode + ")");
            }
            sleep(20);
        }
    }

    static void awaitState(int state) {
        await("state " + state, () -> GameCanvas.state == state);
    }

    /** Paints the current frame into an image, as the display would. */
    static Image screen() {
        Image image = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
        GameCanvas.instance.paint(image.getGraphics());
        return image;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
