/*
 * Pressing # on the help pages ends the MIDlet and stops the game loop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HashKeyTest {
    @Test
    public void hashEndsTheMidletFromTheMenus() throws Exception {
        Phone.start(0, false);
        Phone.open(3);
        Phone.waitFor("the help pages", () -> Phone.on(9));
        Phone.lastKey('#');
        Phone.waitFor("the MIDlet to end", () -> App.instance == null);
        assertTrue(GameScreen.stopped);
    }
}
