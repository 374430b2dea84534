import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A class extended from Canvas, which handles the main functionalities.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static MainApp app;

    /**
     * The canvas.
     */
    public static GameCanvas instance = null;
    /**
     * The display.
     */
    public static Display display = null;
    /**
     * Set once the main loop has exited.
     */
    public static volatile boolean finished = false;

    /**
     * The current game state.
     */
    public static int state;
    /**
     * The next game state.
     */
    public static int nextState;
    /**
     * The in-game mode: 0 loading, 1 play, 4 ending, 5 reload after game over, 7 level change,
     * 8 save and quit, 9 cut-scene, 10 countdown.
     */
    public static int gameMode;
    /**
     * The frame counter.
     */
    public static int frameCount;
    public static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * Canvas flags:
     * <p>
     * 0x1: A frame is being updated or painted.
     * <p>
     * 0x2: Request canvas state change.
     * <p>
     * 0x8: Ignore key input.
     * <p>
     * 0x100: Quit on the next state change request.
     * <p>
     * 0x20000: Cleared after the next frame.
     */
    public static int flags;
    public static byte soundOn;
    public static boolean paused = false;
    public static boolean running = false;
    public static boolean endingRequested = false;
    public static boolean debugMode = false;

    public GameCanvas(MainApp midlet) {
        super();
        this.setFullScreenMode(true);
        app = midlet;
    }

    /**
     * Screen size must be known before GameCore.init, and state 9 is set before the loop thread
     * starts so the first frame runs in it.
     */
    public static void init() {
        System.gc();
        GameCore.screenWidth = GameCanvas.getViewWidth();
        GameCore.screenHeight = GameCanvas.getViewHeight();
        GameCore.init(app, GameCore.screenWidth, GameCore.screenHeight, 12, 12);
        GameCore.playerListener = instance;
        GameCore.initSaveLayout();
        GameCore.flushSave();
        // The saved header brings back the option byte; a new record store keeps the default.
        if (!GameCore.verifyChecksum()) {
            GameCore.optionFlags = 1;
        }
        GameCore.initText();
        GameCore.updateHeight();

        flags = 0x10;
        GameCore.clearSelection();
        setState(9);
        startThread();
    }

    private static void releaseResources() {
        GameCore.stopMusic();
        GameCore.reinitLayout();
        GameCore.releaseText();
        GameCore.releaseBuffers();
        GameCore.release();
        paused = true;
        instance = null;
        display = null;
    }

    /**
     * Calls when shutting the Canvas down.
     */
    public static void shutdown() {
        // Only signals the loop; the wait below keeps resources alive until run has set finished.
        stopThread();

        // Wait for the thread to finish before clearing information
        while (!finished) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {
            }
        }

        // States below 11 are scene states and the rest game states; each has its own release.
        if (state < 11) {
            GameCore.clearMenu();
        } else {
            GameCore.cleanupState();
        }

        releaseResources();
    }

    /**
     * Thread's main basic event
     */
    public final void run() {
        // Main canvas loop
        finished = false;

        while (running) {
            // Bit 0x1 stays set until the frame is painted, so no new update starts before paint
            // runs.
            if (paused || (flags & 0x1) != 0x0) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } else {
                flags |= 0x1;
                long startTime = System.currentTimeMillis();

                if ((flags & 0x2) == 0x0) {

                    // Read before the update, so a 0x20000 set during this update survives into
                    // the next frame.
                    boolean keyEvent = (flags & 0x20000) != 0x0;

                    GameCanvas.frameCount++;
                    boolean skipPaint;

                    if (state < 11) {
                        skipPaint = GameCore.updateMenu();
                    } else {
                        skipPaint = GameCore.updateGameState();
                    }

                    // A false result asks for a repaint and paint clears 0x1; true skips painting
                    // and clears it here.
                    if (!skipPaint) {
                        instance.repaint();
                    } else {
                        flags &= ~0x1;
                    }

                    if (keyEvent) {
                        flags &= ~0x20000;
                    }

                    // A 30 ms update sleeps the remaining 53 ms.
                    long elapsed = System.currentTimeMillis() - startTime;

                    try {
                        // 12 FPS.
                        if (elapsed < 83L) {
                            Thread.sleep(83L - elapsed);
                        }

                    } catch (InterruptedException ex) {
                    }
                } else {
                    // A state change replaces a frame; with 0x100 set, the loop quits and releases
                    // everything instead.
                    flags &= ~0x2;
                    if ((flags & 0x100) != 0x0) {
                        stopThread();
                        releaseResources();
                        break;
                    }

                    setState(GameCanvas.nextState);
                    flags &= ~0x1;
                }
            }
        }

        // Lets shutdown stop waiting.
        GameCanvas.finished = true;
        GameCanvas.app.notifyDestroyed();
    }

    /**
     * Paint the image.
     *
     * @param graphics The graphic object.
     */
    public final void paint(Graphics graphics) {
        // Draws only a frame the loop has prepared, clipped to the fixed screen size.
        if (!paused && (flags & 0x1) != 0x0) {
            graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            if (state < 11) {
                GameCore.paintMenu(graphics);
            } else {
                GameCore.renderHud(graphics);
            }

            flags &= ~0x1;
        }
    }

    /**
     * The board function - Key press event.
     */
    public final void keyPressed(int key) {
        if ((flags & 0x8) != 0x0) {
            return;
        }

        // Soft keys.
        if (key == -21 || key == -22 || key == 21 || key == 22) {
            // Only -21 or 21 passes, and only in game states with soundOn set; it requests the
            // ending and is then handled as a normal key. Other soft keys are dropped.
            if ((key != -21 && key != 21)
                    || state < 11 || state == 8 || soundOn == 0) {
                return;
            }
            endingRequested = true;
            if (!finished) {
                GameCore.stopMusic();
            }
        }

        int gameKey = GameCanvas.translateKey(key);
        GameCore.setKeyState(gameKey, true);

        if (state < 11) {
            // # toggles music, except in state 9 or, in game states, once an ending is requested.
            if (state != 9 && gameKey == Canvas.KEY_POUND) {
                GameCore.toggleMusic();
            }
        } else if (!endingRequested && gameKey == Canvas.KEY_POUND) {
            GameCore.toggleMusic();
        }

        if (state < 11) {
            GameCore.handleKey(gameKey);
        } else {
            GameCore.handleGameKey(gameKey);
        }
    }

    /**
     * The board function - Key release event.
     */
    public final void keyReleased(int key) {
        if ((flags & 0x8) != 0x0) {
            return;
        }

        // Only the negative soft key codes are ignored here; 21 and 22 still report a release.
        if (key == -21 || key == -22) {
            return;
        }

        int gameKey = GameCanvas.translateKey(key);
        GameCore.setKeyState(gameKey, false);
    }

    /**
     * Together with getViewHeight, the view is never smaller than 176 by 204 pixels.
     */
    private static int getViewWidth() {
        return Math.max(176, instance.getWidth());
    }

    private static int getViewHeight() {
        return Math.max(204, instance.getHeight());
    }

    private static void startThread() {
        stopThread();
        running = true;
        new Thread(instance).start();
    }

    private static void stopThread() {
        running = false;
    }

    /**
     * Show status handler - On show.
     */
    public final void showNotify() {
        // On return the held key is cleared, play resumes and, for states below 11, a menu redraw
        // is requested.
        paused = false;
        endingRequested = false;
        GameCore.heldKeys = 0;
        if (GameCore.menuState != null) {
            GameCore.menuState[3] |= 0x60;
        }

        if ((GameCore.stateFlags & 0x80) != 0) {
            GameCore.dirtyFlags |= 0x1;
        }

        if (state < 11) {
            GameCore.requestMenuRedraw(true);
        }
    }

    /**
     * The canvas hide notify.
     */
    public final void hideNotify() {
        // Music stops unless the loop has already ended.
        if (!finished) {
            GameCore.stopMusic();
        }

        // In state 11 with stateFlags bit 0x400 the game only pauses; other game states also request
        // the ending, which freezes the animations and # until the game is shown again.
        if (state == 11 && (GameCore.stateFlags & 0x400) != 0) {
            paused = true;
            return;
        }

        if (state >= 11) {
            endingRequested = true;
        }

        paused = true;
    }

    /**
     * PlayerListener function.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            GameCore.requestMenuRedraw(false);
        }

        return;
    }

    public static void setState(int newState) {
        state = newState;
        frameCount = 0;
        // Each new state starts with key input enabled and frameCount at zero.
        flags &= ~0x8;
        if (state < 11) {
            GameCore.initMenu();
            GameCore.clearCache(2);
            System.gc();
        } else {
            GameCore.centerView();
        }
    }

    /**
     * Maps raw key codes to the game's key codes.
     *
     * @param keyCode The raw key code.
     */
    private static int translateKey(int keyCode) {
        int result;
        switch (keyCode) {
            case -22:
            case 22:
                result = -22;
                break;

            case -21:
            case 21:
                result = -21;
                break;

            // 6 is the value getGameAction gives for DOWN.
            case -6:
                result = Canvas.DOWN;
                break;

            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                result = keyCode;
                break;

            // Other keys become game actions, or 0 when the device maps none.
            default:
                result = GameCanvas.instance.getGameAction(keyCode);
                break;
        }

        return result;
    }
}
