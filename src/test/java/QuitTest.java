import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void theRightSoftKeyOnTheSplashEndsTheMIDlet() {
        GameCanvas canvas = Phone.start();
        Phone.splash();
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> !canvas.running, 10));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SHBase);
    }
}
