/*
 * Checks what Phone.start leaves: the splash state 14, a PitchRenderer as the device, a menu in
 * place and progress at 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    @Test
    public void startsThroughTheLogosAndLoadingToTheSplash() {
        GameCanvas canvas = Phone.start();
        assertEquals(14, canvas.state);
        assertTrue(canvas.device instanceof PitchRenderer);
        assertNotNull(canvas.menu);
        assertEquals(100, canvas.progress);
    }
}
