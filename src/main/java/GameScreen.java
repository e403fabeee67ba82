/*
 * A full-screen canvas that drives the game's frame loop: a background thread waits on the shared
 * `thread` object, either for a timeout or for `wake()`, does backlight and music pause/resume
 * housekeeping, then asks for a repaint. `paint()` does the per-frame work: it starts pending
 * music and applies screen state changes, then either lets `GameData` draw the card game or feeds
 * one buffered key press to `BaseScreen`, draws, and consumes one buffered release. Key events
 * arrive on the UI thread and are buffered in static flags, so each frame handles at most one
 * press and one release. `paintState` and `wakeFlag`, guarded by the `thread` monitor, keep the
 * loop and `paint()` from overlapping.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
    public static GameScreen instance;
    public static boolean stopped;
    public static int startTask;
    public static Thread thread;
    /**
     * 0 lets the next paint run, 1 while paint is drawing, 2 once it has finished; volatile
     * because the loop thread and the UI thread both read it.
     */
    public static volatile int paintState;
    /**
     * Set by the loop when it finds paint still running (`paintState` 1); paint's finally block
     * then notifies the loop.
     */
    public static boolean paintWaiting;
    public static boolean wakeFlag;
    public static boolean timedWait;
    public static int keyCode;
    public static int gameAction;
    public static int lastActionCode;
    public static int pendingKeyCode;
    public static int pendingReleasedKey;
    public static int pendingReleasedKey2;
    /**
     * `hasPendingPress` marks `keyCode` as awaiting handling; `hasPendingKey` parks a second press
     * in `pendingKeyCode` until the first is consumed, and the release flags work the same way.
     */
    public static boolean hasPendingKey;
    public static boolean hasPendingRelease;
    public static boolean hasPendingPress;
    public static boolean hasPendingReleaseAck;
    /**
     * `currentState` is the screen being run and `targetState` the one requested;
     * `applyStateChanges` moves current to target, where -3 starts the card game, -1 starts the
     * menu and becomes -2, and -2 runs the `BaseScreen` screens.
     */
    public static int currentState;
    public static int targetState;
    public static int state;

    private static int lastSoftKeyPressed = 0;

    public static int framePeriod = 35;
    public static int frameDelay = 15;
    /**
     * Computed once at class load as 35 - 15 = 20 ms, so later changes to `framePeriod` or
     * `frameDelay` do not update it. A timed frame is a 20 ms wait plus a 15 ms sleep, about 35
     * ms.
     */
    public static int waitTimeout = framePeriod - frameDelay;

    /**
     * After a pause it is set to 20, so playback resumes on the 20th frame with the display shown.
     * From 0 it goes negative and does not hit zero again until it is reset.
     */
    public static int idleCounter;

    /**
     * Counts frames with the display hidden. Starting at 5, the sixth such frame since the last
     * reset takes it below 0 and pauses playback.
     */
    public static int retryCounter = 5;

    public GameScreen(boolean timed) {
        setFullScreenMode(true);
        currentState = 0;
        timedWait = timed;
        startTask = -1;
        instance = this;
        // `startTask` is -1 here, so this thread enters the frame loop rather than a one-off task.
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        // Read before notifying, because `startThread` returns as soon as it is notified and could
        // then change `startTask`.
        int task = startTask;

        synchronized (instance) {
            instance.notifyAll();
        }

        // A task thread runs once and ends; any failure exits the app.
        if (task >= 0) {
            try {
                runStart(task);
            } catch (Throwable thr) {
                App.exitApp();
                return;
            }
            return;
        }

        while (true) {
            if (stopped) {
                break;
            }

            synchronized (thread) {
                // If a wake arrived while the loop was busy, it skips waiting so the notify is not
                // lost.
                if (!wakeFlag) {
                    try {
                        if (timedWait) {
                            thread.wait(waitTimeout);
                        } else {
                            thread.wait();
                        }
                    } catch (Exception ie) {
                    }
                }
            }

            if (App.menuActive && App.display.getCurrent() != null && !App.display.getCurrent().isShown()) {
                MainMenu.closePanel();
            }

            if (App.sonyEricsson) {
                Display.getDisplay(App.instance).flashBacklight(5000);
                Display.getDisplay(App.instance).flashBacklight(0);
            }

            if (App.ready && !stopped) {
                Displayable current;
                if ((current = App.display.getCurrent()) != null && current.isShown()) {
                    // Only counts down while the display is shown; the else branch handles hidden
                    // frames.
                    if (--idleCounter == 0) {
                        App.resumePlayback();
                        retryCounter = 5;
                        if (App.menuActive) {
                            App.playTrack(0);
                        }
                    }
                } else {
                    --retryCounter;
                    if (retryCounter < 0) {
                        retryCounter = 5;
                        GlobalFlags.pressed = false;
                        MainMenu.isSliding = false;
                        App.pausePlayback();
                        idleCounter = 20;
                    }
                }
            }

            // Repaints only in timed mode or after a wake, and only if paint is not mid-frame. The
            // sleep gives paint time to run, and an interrupt skips straight to the next
            // iteration.
            if ((timedWait || wakeFlag) && !(paintWaiting = (paintState == 1))) {
                paintState = 0;
                repaint(0, 0, 240, 320);
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException ie) {
                    continue;
                }
            }
        }
    }

    public static void wake() {
        // The unlocked check avoids a redundant notify when a wake is already pending; notify ends
        // the loop's wait.
        if (!wakeFlag) {
            synchronized (thread) {
                wakeFlag = true;
                thread.notify();
            }
        }

        // Give up CPU so the thread actually runs.
        Thread.yield();
    }

    public static Thread startThread(int task) {
        // Sets the task and then waits on `instance` until the new thread has read it and
        // notified, so the caller knows the thread has started.
        Thread t = new Thread(instance);
        startTask = task;

        synchronized(instance) {
            t.start();
            try {
                instance.wait();
            } catch (Exception e) {
            }
        }

        return t;
    }

    public static void setTimedWait(boolean timed) {
        timedWait = timed;

        // Notify anyone waiting that the timing mode changed.
        synchronized (thread) {
            // Ends an untimed `wait()` so the new mode takes effect at once.
            thread.notify();
        }
    }

    public final void paint(Graphics g) {
        // System-triggered repaints between frames, or those while a frame is in progress, return
        // without drawing.
        if (!(timedWait || wakeFlag) || paintState != 0) {
            return;
        }

        try {
            //--- Lock paint entry.
            synchronized (thread) {
                paintState = 1;
            }

            // ---- Check flag: start track playback
            if (App.startRequested && System.currentTimeMillis() - App.lastPlayTime >= 100L) {
                App.startRequested = false;
                App.playTrack(App.pendingTrack);
            }

            // ---- Handle transitions between screen states
            applyStateChanges();

            if (App.gameRunning) {
                // While a card game runs, GameData draws the whole screen.
                GameData.draw(g);
            } else {
                // Copy pending input flags into active input registers
                if (!hasPendingPress && hasPendingKey) {
                    hasPendingPress = true;
                    hasPendingKey = false;
                    keyCode = pendingKeyCode;
                }

                if (hasPendingPress) {
                    // `mapGameAction` returns `lastActionCode` when it is nonzero, so the action
                    // recorded at key time wins over the raw mapping.
                    updateCurrent(keyCode, mapGameAction(keyCode));
                    hasPendingPress = false;
                }

                drawCurrent(g);

                // Process key releases one tick later
                if (!hasPendingReleaseAck && hasPendingRelease) {
                    hasPendingReleaseAck = true;
                    hasPendingRelease = false;
                    pendingReleasedKey = pendingReleasedKey2;
                }

                if (hasPendingReleaseAck) {
                    // The mapped value is discarded; `resetFlags` does the release work for the
                    // current state.
                    mapGameAction(pendingReleasedKey);
                    resetFlags();
                    hasPendingReleaseAck = false;
                }
            }
        } catch (Throwable t) {
        } finally {
            // Always reopens the gate for the next frame, even after an exception was swallowed
            // above; the loop sets `paintState` back to 0 before the next repaint.
            synchronized (thread) {
                wakeFlag = false;
                paintState = 2;
                // If a thread is waiting for paint complete, notify it.
                if (paintWaiting && !wakeFlag) {
                    Thread.yield();
                    thread.notify();
                }
            }
        }
    }

    // Translates raw key codes into keypad codes and game actions.
    private static boolean mapKeyCode(int key) {
        // Cleared first so that unlisted codes leave it 0, return false, and are dropped by the
        // caller; `gameAction` keeps its old value in that case. Keys become keypad codes such as
        // 48 to 57 for '0' to '9', 35 for '#' and 42 for '*'; for example, 1072 and 1074 both
        // become 52 ('4') with action 2, which is `Canvas.LEFT`.
        keyCode = 0;
        switch (key) {
            case -11:
                keyCode = -11;
                gameAction = 13;
                break;
            case -8:
            case 1076:
                keyCode = -8;
                gameAction = 13;
                break;
            case -5:
                keyCode = -5;
                gameAction = 8;
                break;
            case -4:
                keyCode = 35;
                gameAction = 35;
                break;
            case -3:
                keyCode = 42;
                gameAction = 42;
                break;
            case -2:
                keyCode = -2;
                gameAction = 6;
                break;
            case -1:
                keyCode = -1;
                gameAction = 1;
                break;
            case 13:
            case 46:
                keyCode = -5;
                gameAction = 8;
                break;
            case 32:
                keyCode = 48;
                gameAction = 48;
                break;
            case 1072:
            case 1074:
                keyCode = 52;
                gameAction = 2;
                break;
            case 1075:
            case 1096:
                keyCode = 51;
                gameAction = 51;
                break;
            case 1077:
            case 1085:
                keyCode = 50;
                gameAction = 1;
                break;
            case 1080:
            case 1084:
                keyCode = 56;
                gameAction = 6;
                break;
            case 1082:
            case 1091:
                keyCode = 49;
                gameAction = 49;
                break;
            case 1083:
            case 1086:
                keyCode = 54;
                gameAction = 5;
                break;
            case 1087:
            case 1088:
                keyCode = 53;
                gameAction = 8;
                break;
            case 1089:
            case 1095:
                keyCode = 55;
                gameAction = 55;
                break;
            case 1090:
            case 1100:
                keyCode = 57;
                gameAction = 57;
                break;
        }
        if (keyCode != 0) {
            return true;
        }
        return false;
    }

    public final void keyPressed(int keyCode) {
        if (stopped)
            return;
        // The parameter shadows the static field, so `this.keyCode` is the shared field. The
        // previous value is saved so that a press arriving while one is pending can be parked and
        // the field restored.
        int queued = this.keyCode;

        if (App.sonyEricsson) {
            // Remap the device's key codes
            if (!mapKeyCode(keyCode)) {
                return;
            }
        } else {
            // Other devices use raw key code
            this.keyCode = keyCode;
        }
        // Every second press of -11 is swallowed, clearing the key and action;
        // `lastSoftKeyPressed` alternates between 1 and 0.
        if (App.sonyEricsson && keyCode == -11) {
            if (lastSoftKeyPressed != 0) {
                lastSoftKeyPressed = 0;
                this.keyCode = 0;
                gameAction = 0;
                return;
            }
            this.keyCode = -11;
            gameAction = 13;
            lastSoftKeyPressed = 1;
        }

        lastActionCode = gameAction;

        // During a card game every key except '#' and '0' goes straight to `GameData`, with no
        // buffering.
        if (App.gameRunning && this.keyCode != '#' && this.keyCode != 48) {
            GameData.handleKeyPressed(this.keyCode);
            return;
        }

        // '0' toggles sound on menu screens other than `screens[18]`.
        if (App.menuActive && this.keyCode == 48 && BaseScreen.currentScreen != BaseScreen.screens[18]) {
            App.toggleSound();
            return;
        }

        // '#' exits the app except on menu screen `screens[18]`.
        if (this.keyCode == '#') {
            if (App.menuActive && BaseScreen.currentScreen == BaseScreen.screens[18])
                return;

            App.exitApp();
            return;
        }

        if (!hasPendingPress) {
            hasPendingPress = true;
        } else {
            hasPendingKey = true;
            pendingKeyCode = this.keyCode;
            this.keyCode = queued;
        }

        return;
    }

    public final void keyReleased(int keyCode) {
        // Remap the device's key codes; other devices reuse the last pressed key
        if (App.sonyEricsson && !mapKeyCode(keyCode)) {
            return;
        }
        lastActionCode = gameAction;

        // --- While a card game runs, hand the release straight to GameData.
        if (App.gameRunning) {
            GameData.handleKeyReleased(this.keyCode);
            return;
        }

        // --- Queue logic: mimic multi-tick key buffering.
        if (!hasPendingReleaseAck) {
            hasPendingReleaseAck = true;
            pendingReleasedKey = this.keyCode;
            return;
        }
        hasPendingRelease = true;
        pendingReleasedKey2 = this.keyCode;
    }

    public final int mapGameAction(int raw) {
        int mapped;

        // A nonzero recorded action short-circuits the table, so the table is used only when
        // `lastActionCode` is 0.
        if ((mapped = lastActionCode) != 0)
        return mapped;

        switch(raw) {
            default:
                // Unlisted codes fall back to `Canvas.getGameAction`; if it throws, `mapped` (0
                // here) is returned.
                try {
                    return getGameAction(raw);
                } catch (Exception e) {
                    return mapped;
                }
            case 48:
                return 48;
            case 35:
                return 0;
            case 52:
                return 2;
            case 55:
                return 55;
            case 50:
                return 1;
            case 49:
                return 49;
            case 51:
                return 51;
            case 53:
                // '5' maps to 8, which is `Canvas.FIRE`, as do 1, 2, 5 and 6 for '2', '4', '6' and
                // '8' (UP, LEFT, RIGHT, DOWN).
                return 8;
            case
                56:
                    return 6;
            case 57:
                    return 57;
            case 54:
                return 5;

            case 42:
                return 42;
            case -7:
            case -8:
                return 13;
            case -6:
                return 8;
            case -11:
                return 13;
        }
    }

    public static void applyStateChanges() throws Exception {
        // Leaving -2 releases menu resources only when no card game session exists. `Assets` are
        // released on every change, and exceptions propagate to paint's catch.
        while (currentState != targetState) {
            switch (currentState) {
                case -2:
                    if (GameData.session == null) {
                        MainMenu.releaseResources();
                    }
                    break;
            }

            Assets.release();
            switch ((currentState = targetState)) {
                case -3:
                    GameData.loaded = false;

                    if (App.gameData == null) {
                        App.gameData = new GameData();
                    }

                    GameData.reset();
                    GameData.start();
                    break;
                case -1:
                    MainMenu.startMenu();
                    // Setting both to -2 makes the loop end after this pass, so a request for -1
                    // lands on -2 in one call.
                    currentState = targetState = -2;
                    break;
            }

            // Drops input buffered before the change so it is not delivered to the new screen.
            hasPendingReleaseAck = false;
            hasPendingRelease = false;
            hasPendingPress = false;
            hasPendingKey = false;
        }
    }

    private static void runStart(int task) throws Exception {
        switch(task)
        {
            // Only task 0 does anything; other values end the thread at once.
            case 0:
                MainMenu.reset();
                break;
        }
    }

    private static void drawCurrent(Graphics g) throws Throwable {
        switch (currentState) {
            // Only state -2 draws a screen here; the footer is drawn whenever the menu is active,
            // whatever the state.
            case -2:
                BaseScreen.draw(g);
                break;
        }

        if (App.menuActive) {
            MainMenu.drawFooter(g);
        }
    }

    private static void updateCurrent(int keyCode, int gameAction) throws Exception {
        switch(currentState) {
            case -2:
                BaseScreen.handleKey(keyCode, gameAction);
                break;
        }
    }

    private static void resetFlags() {
        switch(currentState) {
            // Clears press and slide state on menu screens when a key release is consumed.
            case -2:
                GlobalFlags.pressed = false;
                MainMenu.isSliding = false;
                break;
        }
    }

    public final void showNotify() {
        // Clears the same flags as a key release when the canvas is shown again, so no press stays
        // stuck.
        GlobalFlags.pressed = false;
        MainMenu.isSliding = false;
    }
}
