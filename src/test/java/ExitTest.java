/*
 * Ends the MIDlet from the main menu's exit panel by answering yes, and checks the game loop
 * stopped and no web page was opened.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void yesOnTheExitPanelEndsTheMidlet() throws Exception {
        Phone.start(0, true);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the exit panel", () -> Phone.on(6));
        Phone.key(Phone.LEFT);
        Phone.lastKey(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> App.instance == null);
        assertTrue(GameScreen.stopped);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof App);
        assertFalse("no web page", App.openWebPage);
    }
}
