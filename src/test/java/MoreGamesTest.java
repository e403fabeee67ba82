/*
 * Checks that choosing yes on the panel behind main-menu item 4 ends the MIDlet and sends its page
 * request through the emulator's messages.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    @Test
    public void yesEndsTheMidletAndOpensTheDecodedPage() throws Exception {
        Vector<String> messages = new Vector<>();
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        Phone.start(0, true);
        Phone.open(4);
        Phone.waitFor("the more games panel", () -> Phone.on(5));
        Phone.key(Phone.LEFT);
        // lastKey skips the frame waits that key does, since the MIDlet handles no keys after this
        // one.
        Phone.lastKey(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> App.instance == null);
        Phone.waitFor("the platform request", () -> messages.toString().contains("https://example.com/more-games"));
        assertTrue(App.openWebPage);
    }
}
