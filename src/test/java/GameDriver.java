import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

    /** Starts the MIDlet, or starts it again when an earlier test of this JVM left it running. */
    static synchronized void start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            try {
                // The record store lives under user.home: a new one for each test JVM.
                System.setProperty("user.home", Files.createTempDirectory("game").toString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            launch();
            started = true;
        } else {
            restart();
        }
    }

    private static void launch() {
        // The MIDlet gets the properties of the jar's manifest, as the MIDlet-Version of the credits.
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", "target/manifest/MANIFEST.MF",
            "--appclassloader", "system", "MainApp"});
        await("the loop to run", () -> GameCanvas.running && !GameCanvas.paused);
    }

    /** Quits the MIDlet through the loop's quit request and starts it again on the same store. */
    static void restart() {
        GameCanvas.flags |= 0x100 | 0x2;
        await("the MIDlet to quit", () -> GameCanvas.finished && GameCanvas.instance == null);
        launch();
    }

    /** From the first prompt to the main menu (scene 2). */
    static void toMenu() {
        awaitState(9);
        press(FIRE);
        awaitState(0);
        press(FIRE);
        awaitState(1);
        press(FIRE);
        awaitState(2);
    }

    /**
     * Runs r on the emulator's event thread, where the platform delivers keys, paints and
     * notifications one at a time, and waits for it.
     */
    static void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        GameCanvas.display.callSerially(() -> {
            r.run();
            done.countDown();
        });
        try {
            if (!done.await(15, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread did not run the call");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void keyDown(int key) {
        onEventThread(() -> GameCanvas.instance.keyPressed(key));
    }

    /** Releases a key; once the MIDlet has quit (exit), no screen is left to take it. */
    static void keyUp(int key) {
        GameCanvas canvas = GameCanvas.instance;
        if (canvas != null && GameCanvas.display != null) {
            onEventThread(() -> canvas.keyReleased(key));
        }
    }

    /** Presses and releases a key, letting the loop run a few frames in between. */
    static void press(int key) {
        if (GameCanvas.state < 11) {
            // A scene takes keys once it is set up (menuState[3] bit 0).
            await("the scene to take keys", () -> GameCore.menuState != null && (GameCore.menuState[3] & 1) != 0);
        }
        keyDown(key);
        sleep(250);
        keyUp(key);
        sleep(250);
    }

    /** New game from the first prompt to play on level 200, intro dialog closed. */
    static void enterGame() {
        start();
        for (int st : new int[] {9, 1, 2, 4}) {
            awaitState(st);
            press(FIRE);
        }
        await("play", () -> GameCanvas.gameMode == 1 && (GameCore.stateFlags & 0x80) != 0);
        closeDialog();
        await("the intro to close", () -> (GameCore.stateFlags & 0x80) == 0);
    }

    /** A new game, then east through the door of level 200 into level 201, with spare lives. */
    static void toLevel201() {
        enterGame();
        GameCore.saveState[24] = 9; // spare lives against the enemies on the way
        walk(RIGHT, () -> (GameCore.saveState[27] & 0xFF) == 201);
        await("level 201", () -> GameCanvas.gameMode == 1);
    }

    /** Presses FIRE until the open dialog has closed: the first completes the typewriter. */
    static void closeDialog() {
        for (int i = 0; i < 8 && (GameCore.stateFlags & 0x80) != 0; i++) {
            press(FIRE);
        }
    }

    /** Holds a key until the condition holds (walking), then releases it. */
    static void walk(int key, BooleanSupplier until) {
        keyDown(key);
        await("the walk", until);
        keyUp(key);
    }

    /** Holds a key for ms milliseconds (walking), then releases it. */
    static void walk(int key, long ms) {
        keyDown(key);
        sleep(ms);
        keyUp(key);
        sleep(200);
    }

    /** Holds a key down for n frames of the loop. */
    static void hold(int key, int n) {
        keyDown(key);
        frames(n);
        keyUp(key);
    }

    static void frames(int n) {
        int end = GameCanvas.frameCount + n;
        await(n + " frames", () -> GameCanvas.frameCount >= end);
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

    /** Paints the game screen into an image, as the display would, while the loop waits. */
    static Image screen() {
        GameCanvas.paused = true;
        sleep(300); // the loop finishes its frame and waits
        Image image = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
        GameCore.renderHud(image.getGraphics());
        GameCanvas.paused = false;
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
