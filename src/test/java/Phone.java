import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts SHBase in MicroEmulator headless, in this JVM, and presses its keys. */
class Phone {

    /**
     * Set once by start() and shared by every test in this JVM, so each test begins wherever the
     * last one left the game.
     */
    static GameCanvas canvas;

    /** The running game, started on the first call and waited for until its splash. */
    static GameCanvas start() {
        if (canvas == null) {
            // The system class loader makes the game's classes the test's own, so
            // GameCanvas.instance and SoundManager.instance are the objects the tests read.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "SHBase"});
            // State 14 is the splash. If it is not reached within 60 s, canvas stays as instance
            // left it.
            waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.state == 14, 60);
            canvas = GameCanvas.instance;
            // Without an audio line MicroEmulator's MIDI player never reaches the intro's end, and the
            // intro would hold back every effect: stop it, as its end would on a phone.
            waitFor(() -> SoundManager.instance.introPlayed, 10);
            serially(() -> SoundManager.instance.intro.stop());
        }
        return canvas;
    }

    /**
     * Returns false on timeout or interrupt and never throws. The condition is checked before the
     * clock, so one already true returns true even for 0 seconds.
     */
    static boolean waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Runs on the display's event thread, between two frames, and waits for it; its failure is the caller's. */
    static void serially(Runnable r) {
        // Arrays, because the lambda can only capture effectively final locals.
        final Throwable[] failure = {null};
        final boolean[] done = {false};
        Display.getDisplay(GameCanvas.engine).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done[0] = true;
        });
        if (!waitFor(() -> done[0], 60)) {
            throw new AssertionError("the event thread did not run it");
        }
        // Errors such as JUnit's AssertionError are thrown as they are, so they stay test
        // failures. Anything else is wrapped.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    static void press(int keyCode) {
        // Press and release run as two event-thread calls, so the press handler has finished
        // before the release.
        serially(() -> canvas.keyPressed(keyCode));
        serially(() -> canvas.keyReleased(keyCode));
    }

    /** Holds the key down for a few frames, as a player does in a match. */
    static void hold(int keyCode) {
        serially(() -> canvas.keyPressed(keyCode));
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        serially(() -> canvas.keyReleased(keyCode));
    }

    static void action(int gameAction) {
        // Goes through the game action, so the tests do not depend on the emulated device's key
        // codes.
        press(canvas.getKeyCode(gameAction));
    }

    static void fire() {
        action(Canvas.FIRE);
    }

    static void down() {
        action(Canvas.DOWN);
    }

    /** Waits until no sound plays and SoundManager's cool-down after the last one is over. */
    static boolean soundReady() {
        SoundManager sound = SoundManager.instance;
        // Example: with the last sound busy at tick 10, this waits until tick 14.
        return waitFor(() -> !sound.isPlaying() && sound.tick - sound.lastBusyTick >= 4, 10);
    }

    /** Back to the splash from wherever the last test left the game. */
    static void splash() {
        start();
        if (canvas.state != 14) {
            serially(() -> canvas.showSplash());
        }
        waitFor(() -> canvas.state == 14, 10);
    }

    /** From the splash to the main menu's row, selected. */
    static void menuRow(int row) {
        splash();
        fire();
        waitFor(() -> canvas.state == 16, 10);
        for (int i = 0; i < row; i++) {
            down();
        }
        fire();
    }

    /** From the splash into a match of the main menu's row 0 (exhibition), 1 (knockout) or 2 (league), started afresh. */
    static SpeedballMenu newMatch(int row) {
        menuRow(row);
        // Menu state 1 is the restore question. Down then fire answers its second row.
        if (canvas.menu.menuState == 1) { // a backup an earlier test left: not restored
            down();
            fire();
        }
        // An exhibition takes one fire more than the other modes.
        if (row == 0) {
            fire();
        }
        fire();
        fire();
        // State 18 with gameState 1: the match screen, with play under way.
        waitFor(() -> canvas.state == 18 && SoccerGame.gameState == 1, 30);
        return canvas.menu;
    }

    /** Lets the match under way kick off, then ends it on this score, and waits for the menu after it. */
    static void playOut(int home, int away) {
        waitFor(() -> canvas.state == 18 && SoccerGame.gameState == 1, 60);
        // All three fields are set in one event-thread call, so the frame that sees the timer at 0
        // also sees this score.
        serially(() -> {
            canvas.game.matchTimer = 0;
            canvas.game.scores[0] = home;
            canvas.game.scores[1] = away;
        });
        waitFor(() -> canvas.state == 16, 60);
    }
}
