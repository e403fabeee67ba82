/*
 * Drives each solitaire game through the emulated phone's keys and checks the ints it saves in
 * GameData.progress and the win counts in GameData.bestScores. Tests run in name order on one
 * started phone, so the sound, options and saved slots that one test leaves are what the next one
 * finds. Most tests write a position into a slot, open that game so it resumes, send keys, then
 * compare the slot with a string that ints expands.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The games played by keys from the main menu. A position is written as a slot's saved game (progress at
// its base: {1, moves, passes, 0} then the piles, see GameData.sync); the game started from the selector
// resumes it. The cursor starts on the first pile (stock or free cell) and arrows go to the nearest pile.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardGamesTest {
    /**
     * The same array as GameData.progress, so writing through pr changes the game's saved
     * positions directly.
     */
    static final int[] pr = GameData.progress;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Started once for the whole class; no test starts it again.
        Phone.start(0, true);
    }

    // After a failure, back to the main menu from a game
    @After
    public void leaveTheGame() throws Exception {
        // A test that already ended in a menu is left there.
        if (App.gameRunning)
            menu();
    }

    // u d l r: arrows, f: fire, b: back, *: new deal
    static void keys(String s) throws Exception {
        // The first six letters map to phone key codes; '*' falls through to 42, its character
        // code, so "*f" sends the new-deal key and then fire.
        for (char c : s.toCharArray())
            Phone.key("udlrfb*".indexOf(c) < 6 ? new int[]{Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT_SOFT}["udlrfb".indexOf(c)] : 42);
    }

    // Opens the selector (menu 0) or Help (menu 3) and slides to the game
    static void open(int menu, int item) throws Exception {
        Phone.open(menu);
        // Screen 11 is the selector and 9 the help pages.
        Phone.waitFor("the games", () -> Phone.on(menu == 0 ? 11 : 9));
        while (MainMenu.selectedItem != item) {
            keys("r");
            // Each press waits for the slide to settle, so selectedItem is read on a page at rest
            // before the next press.
            Phone.waitFor("the slide", () -> MainMenu.slideOffset == 0);
        }
    }

    static void play(int menu, int item) throws Exception {
        open(menu, item);
        keys("f");
        // Fire on the shown page starts its game.
        Phone.waitFor("the game", () -> App.gameRunning);
    }

    static void menu() throws Exception {
        // Mode 1 shows up in the tests below once a pile is picked with fire; one extra back is
        // sent in that mode before the one that leaves the game.
        keys(GameData.mode == 1 ? "bb" : "b");
        Phone.waitFor("the main menu", () -> Phone.on(2) && !App.gameRunning);
    }

    static int base(int item) {
        // Each record slot owns 100 ints. The asserts below place Klondike (item 1) at 0, FreeCell
        // (item 2) at 100, Golf (item 0) at 200, Pyramid (item 3) at 300 and Spider (item 4) at
        // 400.
        return MainMenu.recordSlot(item) * 100;
    }

    static void resume(int item, int moves, String piles) throws Exception {
        // resume(3, 900, "0 0 0 1 12 0*28") writes 1, 900, 0, 0, then 0, 0, 0, 1, 12 and 28 zeros
        // at 300; only p.length ints are overwritten, the rest of the slot keeps its old values.
        int[] p = ints("1 " + moves + " 0 0 " + piles);
        System.arraycopy(p, 0, pr, base(item), p.length);
        // The game started from the selector picks up the written position.
        play(0, item);
    }

    static int[] slot(int item, int n) {
        return Arrays.copyOfRange(pr, base(item), base(item) + n);
    }

    static void check(int item, String expected) {
        // Only as many ints as the expected string expands to are compared, so the slot's tail is
        // not checked.
        int[] e = ints(expected);
        assertArrayEquals(e, slot(item, e.length));
    }

    // Numbers, a..b for a run up or down, a*n for n times a
    static int[] ints(String s) {
        List<Integer> v = new ArrayList<>();
        for (String w : s.split(" ")) {
            // A word splits on ".." or "*": "12..2" gives a 12 and b 2, "0*6" gives a 0 and b 6, a
            // plain "24" gives one part.
            String[] r = w.split("\\.\\.|\\*");
            int a = Integer.parseInt(r[0]), b = r.length > 1 ? Integer.parseInt(r[1]) : a;
            // A run counts both ends, so "12..2" yields 11 numbers 12 down to 2; a*n yields n
            // copies, so "0*6" is six zeros. An empty word would fail to parse, so callers join
            // parts with single spaces.
            for (int i = 0; i <= (w.contains("*") ? b - 1 : Math.abs(b - a)); i++)
                v.add(w.contains("*") ? a : a + (b < a ? -i : i));
        }
        return v.stream().mapToInt(Integer::intValue).toArray();
    }

    // A Random whose deal's swaps (i from the top down, nextInt(i + 1)) leave the deck as t
    static Random rig(int[] t) {
        // a follows the deck as the shuffle holds it, starting from 0..51 in order; t must hold
        // each card of that range once, or the search below runs off the end.
        int[] a = new int[t.length];
        for (int i = 0; i < a.length; i++)
            a[i] = i;
        return new Random() {
            public int nextInt(int n) {
                // Each call is the swap for position n - 1: finding where card t[n - 1] now sits
                // and returning that index makes the swap put it at n - 1.
                int j = 0;
                while (a[j] != t[n - 1])
                    j++;
                // The same swap is mirrored in a. With t = {1, 0}: nextInt(2) finds card 0 at 0, a
                // becomes {1, 0}, and nextInt(1) then returns 0.
                a[j] = a[n - 1];
                a[n - 1] = t[n - 1];
                return j;
            }
        };
    }

    @Test
    public void a_playDealsTheSelectedGame() throws Exception {
        // Item 4's slot starts at 400; clearing its first int shows that starting the game dealt
        // and saved.
        pr[400] = 0;
        play(0, 4);
        assertTrue(pr[400] > 0);
        // The piles start at 404, after the four-int head. m is how many distinct cards the
        // difficulty deals: 13, 26 or 52.
        int k = 404, d = GameData.difficulty, m = d == 0 ? 13 : d == 1 ? 26 : 52, seen[] = new int[52];
        for (int p = 0; p < 19; p++) {
            int n = pr[k++];
            // 50 cards in the first pile, none in the next eight, six in piles 9 to 12 and five in
            // the last six: 50 + 24 + 30 = 104 cards.
            assertEquals(p == 0 ? 50 : p < 9 ? 0 : p < 13 ? 6 : 5, n);
            if (p > 8)
                assertEquals(n - 1 << 8, pr[k++]);
            while (n-- > 0)
                seen[pr[k++]]++;
        }
        for (int c = 0; c < 52; c++)
            assertEquals(c < m ? 104 / m : 0, seen[c]);
        menu();
    }

    @Test
    public void b_savedGameResumes() throws Exception {
        play(0, 1);
        // A new deal, then one fire, which counts as the first move.
        keys("*f");
        int[] saved = slot(1, 100);
        assertEquals(1, saved[1]);
        menu();
        // Leaving the game and opening it again leaves the slot untouched until a key is played.
        assertArrayEquals(saved, slot(1, 100));
        play(0, 1);
        assertArrayEquals(saved, slot(1, 100));
        keys("f");
        assertEquals(2, pr[1]);
        // pr[4] is the first pile's count; the fire on the pile under the starting cursor takes
        // from it.
        assertTrue(pr[4] < saved[4]);
        menu();
    }

    @Test
    public void c_optionsDealAnew() throws Exception {
        // The selector's key path depends on which choice is set, so each run flips it to the
        // other one.
        boolean three = GameData.firstSetting;
        // A practice game from Help item 1, so the check below shows the new deal is not one.
        play(3, 1);
        menu();
        open(0, 1);
        keys(three ? "dfb" : "drfb");
        Phone.waitFor("the question", () -> Phone.on(4));
        // Left then fire answers yes; the panels open on no.
        keys("lf");
        Phone.waitFor("the new deal", () -> App.gameRunning);
        assertEquals("the game after yes", 1, MainMenu.selectedItem);
        assertFalse("after a practice game", GameData.practice);
        assertEquals(!three, GameData.firstSetting);
        check(1, "1 0 0 0 24");
        keys("f");
        // With the deal reset to 24 cards in the first pile, one fire leaves 23 or 21 depending on
        // the choice that was set.
        assertEquals(three ? 23 : 21, pr[4]);
        menu();
        int[] saved = slot(1, 100);
        open(0, 1);
        keys(three ? "drfb" : "dfb");
        Phone.waitFor("the question", () -> Phone.on(4));
        // This time fire answers no: the game setting and the saved deal stay as they were.
        keys("f");
        Phone.waitFor("the selector", () -> Phone.on(11));
        assertEquals(!three, GameData.firstSetting);
        // Item 37's check mark keeps the choice made in the selector although the refused setting
        // did not change.
        assertEquals(three, BaseScreen.isItemChecked(BaseScreen.screens[11], 37));
        assertArrayEquals(saved, slot(1, 100));
        keys("bb");
        Phone.waitFor("the main menu", () -> Phone.on(2));
    }

    @Test
    public void d_practiceWinsNothing() throws Exception {
        // The copies let the test prove a practice win changes neither the saved positions nor the
        // scores.
        int[] saved = pr.clone(), scores = GameData.bestScores.clone(), t = new int[52], used = new int[13];
        // Golf's deck: the waste t[0], column c from the bottom t[1 + 5c..], the stock the rest. Ranks from the
        // waste's Ace up to the King, down to the Ace and up again, each column's cards played from its top.
        boolean[] in = new boolean[52];
        for (int k = 0; k < 36; k++) {
            // Ranks run 0 up to 12 for k from 0 to 12, back down to 0 by k = 24, then up to 11 by
            // k = 35; used counts the suits taken per rank, so card r + 13 * suit is never taken
            // twice (no rank is used more than three times).
            int r = k <= 12 ? k : k <= 24 ? 24 - k : k - 24, c = used[r]++ * 13 + r;
            // k = 0 is the waste; k = 1 lands at t[5], the top of column 0, and k = 5 at t[1], its
            // bottom, so each column's five cards come in the order they are played.
            t[k == 0 ? 0 : 5 * ((k - 1) / 5) + 5 - (k - 1) % 5] = c;
            in[c] = true;
        }
        // The 16 cards left over fill the stock from t[36], in ascending order.
        for (int c = 0, i = 36; c < 52; c++)
            if (!in[c])
                t[i++] = c;
        open(3, 0);
        // The rigged Random serves only the deal that the next fire starts, and is swapped back
        // straight after.
        MathUtil.rnd = rig(t);
        keys("f");
        Phone.waitFor("the game", () -> App.gameRunning);
        MathUtil.rnd = new Random();
        assertTrue(GameData.practice);
        assertEquals(3, GameData.mode);
        keys("d");
        // Five fires clear a column, then right moves to the next, over the seven columns.
        for (int c = 0; c < 7; c++)
            keys("fffffr");
        assertEquals(2, GameData.mode);
        assertArrayEquals(scores, GameData.bestScores);
        assertArrayEquals(saved, pr);
        menu();
    }

    @Test
    public void e_winKeepsTheBestScore() throws Exception {
        // Cleared first so the score kept after a win is the one this test sets.
        GameData.bestScores[6] = 0;
        int wins = GameData.bestScores[7];
        for (int m = 900; m <= 950; m += 50) {
            // The second win takes more moves than the first, yet the kept score stays at 99, and
            // bestScores[7] counts each win.
            resume(3, m, "0 0 0 1 12 0*28");
            keys("df");
            // A won game clears its slot's first int.
            assertEquals(0, pr[300]);
            assertEquals(99, GameData.bestScores[6]);
            assertEquals(++wins, GameData.bestScores[7]);
            menu();
        }
    }

    @Test
    public void f_stateRoundTrip() throws Exception {
        play(0, 2);
        keys("*");
        menu();
        // The progress saved after a new deal and a run of distinct scores are written, then every
        // field is overwritten, so only loadSettings can bring them back.
        int[] saved = pr.clone(), scores = {9, 8, 7, 6, 5, 4, 3, 2, 1, 10};
        System.arraycopy(scores, 0, GameData.bestScores, 0, 10);
        GameData.difficulty = 2;
        GameData.firstSetting = true;
        GameData.secondSetting = false;
        App.saveSettings();
        // The values set before the save stay in force for the tests that follow.
        Arrays.fill(pr, 0);
        Arrays.fill(GameData.bestScores, 0);
        GameData.difficulty = 0;
        GameData.firstSetting = false;
        GameData.secondSetting = true;
        App.loadSettings();
        assertArrayEquals(saved, pr);
        assertArrayEquals(scores, GameData.bestScores);
        assertEquals(2, GameData.difficulty);
        assertTrue(GameData.firstSetting && !GameData.secondSetting);
    }

    @Test
    public void g_soundStaysAsSetThroughAGame() throws Exception {
        play(3, 0);
        // a call hides the game for a second: the canvas is not shown
        Field shownOn = Displayable.class.getDeclaredField("currentDisplay");
        shownOn.setAccessible(true);
        Object display = shownOn.get(GameScreen.instance);
        shownOn.set(GameScreen.instance, null);
        // The game counts idle frames while hidden and goes below zero once it is shown again.
        Phone.waitFor("the pause while hidden", () -> GameScreen.idleCounter > 0);
        shownOn.set(GameScreen.instance, display);
        Phone.waitFor("the resume once shown", () -> GameScreen.idleCounter < 0);
        assertEquals("no menu music in a game after a call", -1, (int) (Integer) Phone.field(App.class, "currentTrack"));
        menu();
        // Key 0 turns all sound off in the menus.
        Phone.key('0');
        play(3, 0);
        menu();
        // The next key 0 turns sound back on for the tests that follow.
        assertFalse("sound turned off stays off after a game", App.musicEnabled || App.effectsEnabled);
        Phone.key('0');
    }

    @Test
    public void golf() throws Exception {
        int wins = GameData.bestScores[5];
        // Golf's slot is at 200; the asserts below read it back through check(0, ...).
        resume(0, 5, "0 1 4 1 16 1 28 0*5");
        keys("drf");
        // The keys so far change nothing in the position written.
        check(0, "1 5 0 0 0 1 4 1 16 1 28 0*5");
        keys("lf");
        // One fire moves the card 16 onto the pile that held 4, whose count goes from 1 to 2, and
        // counts move 6.
        check(0, "1 6 0 0 0 2 4 16 0 1 28 0*5");
        keys("rf");
        // The next fire wins: the slot's first int is cleared and the win is counted.
        assertEquals(0, pr[200]);
        assertEquals(wins + 1, GameData.bestScores[5]);
        menu();
    }

    @Test
    public void klondike() throws Exception {
        int wins = GameData.bestScores[1];
        String found = " 13 0..12 13 13..25 13 26..38 0*6 ";
        // found holds three complete suits of 13 cards each; the last pile with two cards carries
        // 256, which is (2 - 1) << 8.
        resume(1, 0, "0 0 0 0 11 39..49" + found + "2 256 51 50 0*6");
        keys("rrdflf");
        // A pile is picked, yet the position is still as written.
        assertEquals(1, GameData.mode);
        check(1, "1 0 0 0 0 0 0 0 11 39..49" + found + "2 256 51 50 0*6");
        // Back drops the pick; the move then puts 50 on the 11-card pile, the two-card pile drops
        // to one card with 0 in its extra int, and the move count becomes 1.
        keys("brfuf");
        check(1, "1 1 0 0 0 0 0 0 12 39..50" + found + "1 0 51 0*6");
        keys("dfuf");
        // The slot's first int cleared after a win.
        assertEquals(0, pr[0]);
        assertEquals(wins + 1, GameData.bestScores[1]);
        menu();
    }

    @Test
    public void freeCell() throws Exception {
        String cells = "1 0 1 1 1 2 1 3 0*4 ", rest = " 1 13 1 14 1 15 1 16 1 17";
        // The four free cells hold cards 0 to 3.
        resume(2, 0, cells + "3 8 20 45 1 35 1 33" + rest);
        keys("dfrf");
        assertEquals(1, GameData.mode);
        check(2, "1 0 0 0 " + cells + "3 8 20 45 1 35 1 33" + rest);
        keys("rf");
        // One move takes 45 from the three-card column onto the column that held 33.
        check(2, "1 1 0 0 " + cells + "2 8 20 1 35 2 33 45" + rest);
        menu();
        int wins = GameData.bestScores[3];
        // A second position that one move can win, with cards 39 to 50 in one pile.
        resume(2, 0, "1 51 0 0 0 12 39..50 0*11");
        keys("frrrrf");
        // FreeCell's slot is at 100.
        assertEquals(0, pr[100]);
        assertEquals(wins + 1, GameData.bestScores[3]);
        menu();
        open(0, 2);
        int[] top = new int[1], bottom = new int[1];
        // With FreeCell's slot cleared, two pixels of the preview panel, 40 pixels apart in the
        // first column, are compared.
        MainMenu.panelImage.getRGB(top, 0, 1, 45, 100, 1, 1);
        MainMenu.panelImage.getRGB(bottom, 0, 1, 45, 140, 1, 1);
        assertEquals("no game: the preview shows a deal's seven cards in the first column", top[0], bottom[0]);
        keys("b");
        Phone.waitFor("the main menu", () -> Phone.on(2));
    }

    @Test
    public void pyramid() throws Exception {
        int wins = GameData.bestScores[7];
        // Pyramid's slot is at 300.
        resume(3, 0, "0 1 5 0 0*21 1 4 1 20 1 32 0*5");
        keys("dfrrf");
        assertEquals(1, GameData.mode);
        check(3, "1 0 0 0 0 1 5 0 0*21 1 4 1 20 1 32 0*5");
        keys("lf");
        // The move clears cards 4 and 20 from their piles and puts them into one pile at the end
        // of the slot, and counts move 1.
        check(3, "1 1 0 0 0 1 5 0 0*23 1 32 0 0 0 0 2 4 20");
        keys("fulf");
        assertEquals(0, pr[300]);
        assertEquals(wins + 1, GameData.bestScores[7]);
        menu();
    }

    @Test
    public void spider() throws Exception {
        int wins = GameData.bestScores[9];
        // Spider's slot is at 400; the run 12..2 puts eleven cards in one pile.
        resume(4, 0, "0 0*8 11 0 12..2 1 0 1 1 0 0 0*14");
        keys("drrfllf");
        assertEquals(1, GameData.mode);
        check(4, "1 0 0 0 0 0*8 11 0 12..2 1 0 1 1 0 0 0*14");
        keys("rf");
        // One move puts the card 0 on the pile that held one card, leaving the next pile empty.
        check(4, "1 1 0 0 0 0*8 11 0 12..2 2 0 1 0 0 0 0*14");
        keys("flf");
        // Spider's slot cleared after its win and bestScores[9] counts it.
        assertEquals(0, pr[400]);
        assertEquals(wins + 1, GameData.bestScores[9]);
        menu();
    }
}
