/*
 * Runs the game as a MIDlet, tying the platform lifecycle to one game canvas. The constructor
 * builds and loads a sound manager, kept in a static field, before handing it and the display to
 * the canvas; startApp loads the menu texts before starting the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SHBase extends MIDlet {
    Display display;
    GameCanvas controller;
    static SoundManager soundManager;

    public SHBase() {
        display = Display.getDisplay(this);
        GameUtils.logInfo("SHBase creator...");

        soundManager = new SoundManager();
        soundManager.initSounds();
        controller = new GameCanvas(display, this, soundManager);
    }

    public void startApp() throws MIDletStateChangeException {
        SpeedballMenu.loadTexts();
        GameUtils.logInfo("*** App started ***");
        controller.startCanvas();
    }

    public void pauseApp() {
        GameUtils.logInfo("*** App pause request ***");
        controller.pauseGame();
        // The canvas is paused first, then notifyPaused tells the platform the pause is complete.
        notifyPaused();
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        controller.destroyCanvas();
        GameUtils.logInfo("*** App destroyed ***");
    }

    public void quit() {
        try {
            // Runs the same teardown the platform would call, then notifyDestroyed; any failure is
            // logged, not thrown.
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception ex) {
            GameUtils.logInfo("*** Exception exitting app ***");
            GameUtils.logException(ex);
        }
    }

}
