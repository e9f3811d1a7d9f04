import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts SHBase in MicroEmulator headless, in this JVM, and presses its keys. */
class Phone {

    static GameCanvas canvas;

    /** The running game, started on the first call and waited for until its splash. */
    static GameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "SHBase"});
            waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.state == 14, 60);
            canvas = GameCanvas.instance;
        }
        return canvas;
    }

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
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    static void press(int keyCode) {
        serially(() -> canvas.keyPressed(keyCode));
        serially(() -> canvas.keyReleased(keyCode));
    }

    static void action(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    static void fire() {
        action(Canvas.FIRE);
    }
}
