/*
 * Steps through the menus on one launched phone; the tests run in name order, so each starts where
 * the last left off. Screen numbers seen: 2 main menu, 3 sound, 6 exit panel, 9 help, 10 about.
 * Later tests check the key mapping, the saved settings in record store "gs", Assets' loading and
 * release, and MathUtil's image encoder directly.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The menus, App started headless with no score server set, in French with sound on
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void launch() throws Exception {
        Phone.launch();
    }

    static int kinds(Vector screen, int kind) {
        int n = 0;
        // Element 0 of a screen vector is skipped; each later element's first int array gives the
        // row's kind in its first int.
        for (int i = 1; i < screen.size(); i++)
            n += ((int[]) ((Vector) screen.elementAt(i)).elementAt(0))[0] == kind ? 1 : 0;
        return n;
    }

    static int currentTrack() throws Exception {
        // The private field is read through reflection; the tests treat -1 as no music.
        return (Integer) Phone.field(App.class, "currentTrack");
    }

    @Test
    public void a1StartGoesFromTheIntroThroughLanguageSoundAndLoadingToTheMainMenu() throws Exception {
        assertTrue("the intro ran to its end", MainMenu.animFrame >= MainMenu.revealFrame);
        // Six choices on the start screen; the second language test below shows choice 2 is
        // French.
        assertEquals(6, kinds(BaseScreen.screens[0], BaseScreen.OPTION));
        Phone.choose(2, true);
        assertTrue("sound on was chosen", App.musicEnabled && App.effectsEnabled);
        Phone.waitFor("the menu music", () -> currentTrack() == 0);
        assertTrue("the progress icons filled", App.loadProgress >= 6);
        assertEquals(7, kinds(BaseScreen.screens[2], BaseScreen.MENU_ITEM));
        boolean[] seen = new boolean[7];
        for (int i = 0; i < 7; i++) {
            Phone.frames(2);
            // Each row shows text 25 plus its index once two frames have passed.
            assertEquals(25 + BaseScreen.selectedIndex, MainMenu.lastTextIndex);
            seen[BaseScreen.selectedIndex] = true;
            // Seven presses from Play visit 0, 1, 3, 4, 5, 6 and 0 again, because down skips the
            // disabled Online row.
            Phone.key(Phone.DOWN);
        }
        assertTrue(App.decoded);
        assertEquals("Online is skipped without a score server, the six others are reached",
            "[true, true, false, true, true, true, true]", Arrays.toString(seen));
    }

    @Test
    public void a2TheChosenLanguageIsShown() throws Exception {
        assertEquals("Français", Assets.getRawText(10));
        assertEquals("Jouer", Assets.getText(8));
        Image play = (Image) Assets.get(ErrorCodes.MENU_LABELS);
        // The menu label image is as wide as the title font's rendering of the translated word.
        assertEquals(App.titleFont.stringWidth("Jouer"), play.getWidth());
    }

    @Test
    public void b1MenusSkipDisabledRowsAndWrapWhilePanelsStopAtTheirEnds() throws Exception {
        Phone.moveTo(1);
        Phone.key(Phone.DOWN);
        assertEquals("from Sound down skips Online", 3, BaseScreen.selectedIndex);
        Phone.moveTo(6);
        Phone.key(Phone.DOWN);
        assertEquals("from Exit down wraps to Play", 0, BaseScreen.selectedIndex);
        Phone.open(6);
        Phone.waitFor("the exit panel", () -> Phone.on(6));
        // The panel's choice: 0 for no, 1 for yes.
        assertEquals("the panel opens on no", 0, BaseScreen.getKeyState()[1]);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        // A second left stays on yes, and below a second right stays on no: panels do not wrap.
        assertEquals(1, BaseScreen.getKeyState()[1]);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(0, BaseScreen.getKeyState()[1]);
        Phone.key(Phone.FIRE);
        Phone.waitFor("no to return to the main menu", () -> Phone.on(2));
        // No returns to the main menu with Exit still selected.
        assertEquals(6, BaseScreen.selectedIndex);
    }

    @Test
    public void c1SoundOptionsTurnMusicAndEffectsOnAndOff() throws Exception {
        Phone.open(1);
        Phone.waitFor("the sound options", () -> Phone.on(3));
        Phone.waitFor("the music", () -> currentTrack() == 0);
        int[] bars = MainMenu.bars.clone();
        Phone.frames(5);
        // The bars change while the music plays.
        assertFalse("the music bars move", Arrays.equals(bars, MainMenu.bars));
        Phone.key(Phone.FIRE);
        assertFalse(App.musicEnabled);
        Phone.waitFor("the music to stop", () -> currentTrack() == -1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertFalse(App.effectsEnabled);
        Phone.key(Phone.UP);
        // Left on the music row turns it back on, as fire turned it off.
        Phone.key(Phone.LEFT);
        Phone.waitFor("the music again", () -> currentTrack() == 0);
        assertTrue(App.musicEnabled && BaseScreen.isItemChecked(BaseScreen.screens[3], 0));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.on(2));
        Phone.key('0');
        assertFalse("key 0 turns all sound off", App.musicEnabled || App.effectsEnabled);
        Phone.waitFor("the music to stop", () -> currentTrack() == -1);
        Thread.sleep(150);
        Phone.key('0');
        assertTrue("and on", App.musicEnabled && App.effectsEnabled);
        Phone.waitFor("the music", () -> currentTrack() == 0);
    }

    @Test
    public void d1HelpSlidesOverFiveRulePagesAndTheCredits() throws Exception {
        Phone.open(3);
        Phone.waitFor("the help pages", () -> Phone.on(9));
        boolean[] pages = new boolean[6];
        for (int i = 0; i < 6; i++) {
            pages[MainMenu.selectedItem] = true;
            Phone.key(Phone.RIGHT);
            // Also waits for the redraw, so the next page is fully shown before the next press.
            Phone.waitFor("the slide", () -> MainMenu.slideOffset == 0 && !MainMenu.needsRedraw);
        }
        assertEquals(6, MainMenu.itemCount);
        assertEquals("[true, true, true, true, true, true]", Arrays.toString(pages));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.on(2));
    }

    @Test
    public void e1AboutShowsTheVersionAndFireReturns() throws Exception {
        Phone.open(5);
        Phone.waitFor("the version line", () -> Phone.on(10) && MainMenu.lastTextIndex == 40);
        assertFalse(Assets.isMissing(111));
        Phone.key(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.on(2));
    }

    @Test
    public void f1SettingsAreWrittenAtPauseAndReadBackAtStart() throws Exception {
        Phone.open(1);
        // Turns effects off, then leaves Sound; the help page moved to below is the selection to
        // be saved.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.open(3);
        Phone.key(Phone.LEFT);
        Phone.waitFor("the slide", () -> MainMenu.slideOffset == 0);
        int page = MainMenu.selectedItem;
        // Pausing writes the settings; the record store then holds one record.
        MIDletBridge.getMIDletAccess(App.instance).pauseApp();
        MIDletBridge.getMIDletAccess(App.instance).startApp();
        RecordStore rs = RecordStore.openRecordStore("gs", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        // Overwriting the fields first shows that loadSettings reads each back from the store.
        MainMenu.savedLanguage = 0;
        App.effectsEnabled = true;
        MainMenu.savedSelections[1] = -1;
        App.loadSettings();
        // 2 is the language chosen at the start.
        assertEquals(2, MainMenu.savedLanguage);
        assertTrue(App.musicEnabled && !App.effectsEnabled);
        assertEquals(page, MainMenu.savedSelections[1]);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.on(2));
    }

    @Test
    public void g1PauseStopsTheMusicAndItReturnsOnResume() throws Exception {
        Phone.waitFor("the music", () -> currentTrack() == 0);
        MIDletBridge.getMIDletAccess(App.instance).pauseApp();
        assertEquals(-1, currentTrack());
        // Frames drawn while paused do not restart the music.
        Phone.frames(3);
        assertEquals(-1, currentTrack());
        MIDletBridge.getMIDletAccess(App.instance).startApp();
        Phone.waitFor("the music back", () -> currentTrack() == 0);
    }

    @Test
    public void h1KeysMapToGameActionsAndTheM600RemapsItsOwn() throws Exception {
        GameScreen screen = GameScreen.instance;
        GameScreen.lastActionCode = 0;
        // Pairs of key code and expected game action: 2 and -1 to 1, 4 and -3 to 2, 6 to 5, 8 to
        // 6, 5 and -6 to 8, -7 to 13, # to 0.
        int[][] keys = {{'2', 1}, {'4', 2}, {'6', 5}, {'8', 6}, {'5', 8}, {-6, 8}, {-7, 13}, {'#', 0}, {-3, 2}, {-1, 1}};
        for (int[] k : keys)
            assertEquals("key " + k[0], k[1], screen.mapGameAction(k[0]));
        Phone.moveTo(0);
        // With this flag the keys 1080 and 1077 move the menu down and up, and -11 acts as back.
        App.sonyEricsson = true;
        try {
            Phone.key(1080);
            assertEquals("the M600's 8 is down", 1, BaseScreen.selectedIndex);
            Phone.key(1077);
            assertEquals("its 2 is up", 0, BaseScreen.selectedIndex);
            Phone.key(1234);
            assertEquals("an unknown key does nothing", 0, BaseScreen.selectedIndex);
            Phone.key(-11);
            Phone.waitFor("its back key to ask about leaving", () -> Phone.on(6));
            Phone.key(-11);
            Phone.frames(3);
            // A second -11 straight after the first is dropped, so the exit panel stays until a
            // third press.
            assertTrue("the repeated soft key event is dropped", Phone.on(6));
            Phone.key(-11);
            Phone.waitFor("the main menu", () -> Phone.on(2));
        } finally {
            // Reset even after a failure, so later tests get the usual key mapping.
            App.sonyEricsson = false;
            GameScreen.gameAction = GameScreen.lastActionCode = 0;
        }
        Phone.moveTo(0);
        // Both keys are pressed and released before a frame runs; both must be handled in that
        // order to reach Sound from Play.
        screen.keyPressed(Phone.DOWN);
        screen.keyPressed(Phone.FIRE);
        screen.keyReleased(Phone.DOWN);
        screen.keyReleased(Phone.FIRE);
        // The wait accepts a started game or the selector too, so the assert below reports which
        // screen came up.
        Phone.waitFor("down then fire in one frame to open Sound", () -> Phone.on(3) || App.gameRunning || Phone.on(11));
        assertTrue(Phone.on(3));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.on(2));
    }

    @Test
    public void i1AssetsUnpackIdsAndReleaseByMode() throws Exception {
        int pack = ErrorCodes.ROW_LABEL_FRAMES;
        Assets.put(pack + 11, "last");
        // The pack id and its low 16 bits plus the offset reach the same entry.
        assertEquals("last", Assets.get((pack & 0xffff) + 11));
        Assets.releasePack(pack, 2);
        assertTrue(Assets.isMissing(pack + 11));
        Assets.load(159, 1);
        Assets.finishLoading();
        Image page = Assets.getImage(159);
        assertEquals(158, page.getWidth());
        // Mode 2 drops the decoded image but keeps its bytes, so getImage decodes a new image.
        Assets.release(159, 2);
        assertTrue(Assets.isMissing(159));
        assertNotNull("the bytes stay", Assets.getBytes(159));
        assertNotSame("and decode again", page, Assets.getImage(159));
        // With no arguments only the bytes go; the decoded images stay.
        Assets.release();
        assertNull(Assets.getBytes(159));
        assertFalse("release() keeps the decoded images", Assets.isMissing(159));
        Assets.load(76, 1);
        Assets.loadPack(262303, 1);
        Assets.finishLoading();
    }

    @Test
    public void j1MathUtilEncodesPngsThatDecodeToTheSamePixels() throws Exception {
        int[] argb = new int[200 * 100];
        for (int i = 0; i < argb.length; i++)
            argb[i] = (i * 2654435761L & 0xffffffffL) > 0x80000000L ? 0x80ff0000 + i : 0;
        byte[] png = MathUtil.encodeImage(argb, 200, true);
        int[] back = new int[argb.length];
        Image.createImage(png, 0, png.length).getRGB(back, 0, 200, 0, 0, 200, 100);
        assertArrayEquals("two stored deflate blocks with alpha", argb, back);
        int[] opaque = {0xff123456, 0xffabcdef, 0xff000000, 7};
        // Four values at width 3 give a one-row image, so the fourth value is left out.
        png = MathUtil.encodeImage(opaque, 3, false);
        Image small = Image.createImage(png, 0, png.length);
        small.getRGB(back, 0, 3, 0, 0, 3, 1);
        assertEquals(3, small.getWidth());
        assertEquals(1, small.getHeight());
        assertArrayEquals(Arrays.copyOf(opaque, 3), Arrays.copyOf(back, 3));
    }
}
