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

    /** Runs on the display's event thread, between two frames, and waits for it. */
    static void serially(Runnable r) {
        final boolean[] done = {false};
        Display.getDisplay(GameCanvas.engine).callSerially(() -> {
            r.run();
            done[0] = true;
        });
        waitFor(() -> done[0], 10);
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
