import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void theRightSoftKeyOnTheSplashEndsTheMIDlet() {
        GameCanvas canvas = Phone.start();
        Phone.splash();
        // -7 is the right soft key, as the test's name says.
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> !canvas.running, 10));
        // the loop ends before it calls quit(): give quit() its time
        assertTrue(Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof SHBase), 10));
    }
}
