/*
 * Tests the online high-score screens against a score server run as a child process, on one phone
 * started for the whole class. The tests share that phone, the server and GameData's static
 * tables, so NAME_ASCENDING fixes their order: c1 sets bestScores that d1 then resets, and e1
 * stops the server for good. f1 skips the screens and draws a table straight into an image.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Online high scores against the score server stand-in (stubs/ScoreServer.java) started on this machine
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static Process server;
    static String url;

    @BeforeClass
    public static void startServerAndPhone() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket closes again so the child process
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The relative path needs the project root as working directory; inheritIO shows the
        // server's output with the test's.
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", "" + port).inheritIO().start();
        url = "http://localhost:" + port + "/";
        // ask gives an empty string until the server listens, so this polls for its hello answer.
        Phone.waitFor("the score server", () -> ask("hello").equals("ok\n"));
        // Seeds P1 to P11 with fifth and sixth figures of 101 to 111 and one win; these form the
        // Golf table, P11 first, with only the top ten returned.
        for (int i = 1; i <= 11; i++)
            ask("submit&name=P" + i + "&scores=0,0,0,0," + (100 + i) + ",1,0,0,0,0");
        // Set before Phone.start, since the MIDlet runs in this same JVM and takes the server
        // address from this property.
        System.setProperty("scores.url", url);
        Phone.start(0, true);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Returns the reply body as UTF-8 text, or an empty string on any failure, so callers can poll
     * with it.
     */
    static String ask(String op) {
        try (InputStream in = new URL(url + "?op=" + op).openStream()) {
            return new String(ResourcePack.read(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    static void backToOnlineMenu() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the online menu", () -> Phone.on(14));
    }

    @Test
    public void a1ViewScoresLoadsEachGamesTable() throws Exception {
        Phone.open(2);
        Phone.waitFor("the online menu", () -> Phone.on(14));
        Phone.open(0);
        // loadState 4 means the tables have loaded; e1 waits for 2, the error page on the same
        // screen 12.
        Phone.waitFor("the tables", () -> Phone.on(12) && MainMenu.loadState == 4);
        assertEquals("Golf's top ten", 10, GameData.scoreCounts[0]);
        assertEquals("P11", GameData.scoreNames[0][0]);
        // A row is rank, score, wins and own flag: P11 ranks first with 111 and one win and isn't
        // the sender.
        assertArrayEquals(new int[]{1, 111, 1, 0}, GameData.scoreTable[0][0]);
        assertEquals("no Klondike scores yet", 0, GameData.scoreCounts[1]);
        int game = MainMenu.selectedItem;
        Phone.key(Phone.LEFT);
        Phone.waitFor("the slide", () -> MainMenu.slideOffset == 0);
        assertNotEquals(game, MainMenu.selectedItem);
        backToOnlineMenu();
    }

    @Test
    public void b1AnEmptyNameFallsBackToPlayer() throws Exception {
        Phone.open(1);
        Phone.waitFor("the name entry", () -> Phone.on(18));
        assertEquals("", App.textInput.getText());
        Phone.key(Phone.FIRE);
        Phone.waitFor("the send question", () -> Phone.on(15));
        assertEquals("PLAYER", GameData.playerName);
        backToOnlineMenu();
    }

    @Test
    public void c1ATypedNameIsSentWithTheScoresAndShownAsTheOwnRow() throws Exception {
        // These become the fifth and sixth figures sent: a Golf score of 50 with two wins.
        GameData.bestScores[4] = 50;
        GameData.bestScores[5] = 2;
        Phone.open(1);
        Phone.waitFor("the name entry", () -> Phone.on(18));
        while (App.textInput.getText().length() > 0)
            Phone.key(Phone.LEFT);
        // '*' turns to capitals so '2' gives A, the second '*' turns back, two taps of '6' give n,
        // and RIGHT ends that letter so the next two taps start a second n.
        for (int k : new int[]{'*', '2', '*', '6', '6', Phone.RIGHT, '6', '6'})
            Phone.key(k);
        assertEquals("Ann", App.textInput.getText());
        Phone.key(Phone.FIRE);
        Phone.waitFor("the send question", () -> Phone.on(15));
        assertEquals("Ann", GameData.playerName);
        // LEFT moves to yes before FIRE, the same pair that resets the scores in d1.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the tables", () -> Phone.on(12) && MainMenu.loadState == 4);
        // 50 ranks twelfth behind the eleven seeded players, so the top ten come back plus Ann's
        // own row, flagged 1, at index 10.
        assertEquals(11, GameData.scoreCounts[0]);
        assertArrayEquals(new int[]{12, 50, 2, 1}, GameData.scoreTable[0][10]);
        assertEquals("Ann", GameData.scoreNames[0][10]);
        assertTrue(ask("scores&name=Ann").contains("12 50 2 1 Ann"));
        backToOnlineMenu();
    }

    @Test
    public void d1ResetScoresClearsThemOnYesOnly() throws Exception {
        Phone.open(2);
        Phone.waitFor("the reset question", () -> Phone.on(16));
        // FIRE alone answers no; LEFT then FIRE below answers yes and zeroes all ten figures.
        Phone.key(Phone.FIRE);
        Phone.waitFor("the online menu", () -> Phone.on(14));
        assertEquals("no keeps them", 50, GameData.bestScores[4]);
        Phone.open(2);
        Phone.waitFor("the reset question", () -> Phone.on(16));
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the online menu", () -> Phone.on(14));
        assertArrayEquals(new int[10], GameData.bestScores);
    }

    @Test
    public void e1WithTheServerDownViewScoresShowsTheErrorPage() throws Exception {
        server.destroy();
        server.waitFor();
        Phone.open(0);
        Phone.waitFor("the error page", () -> Phone.on(12) && MainMenu.loadState == 2);
        backToOnlineMenu();
    }

    // drawScoreTable's drawing of the Golf table on the score panel; its text is bright, the panel dark
    static Image table(int[][] rows, String[] names) throws Exception {
        GameData.scoreTable[0] = rows;
        GameData.scoreNames[0] = names;
        GameData.scoreCounts[0] = rows.length;
        MainMenu.selectedItem = 0;
        Image panel = Image.createImage(220, 195);
        panel.getGraphics().drawImage(Assets.getImage(ErrorCodes.PANEL_BACKGROUND), 0, 0, 0);
        // drawScoreTable is not public and is static, so it is found by reflection and invoked on
        // null.
        Method draw = MainMenu.class.getDeclaredMethod("drawScoreTable", javax.microedition.lcdui.Graphics.class);
        draw.setAccessible(true);
        draw.invoke(null, panel.getGraphics());
        return panel;
    }

    /**
     * True when any pixel in the box from (x0,y0) up to (x1,y1) has a red channel above 0x90, that
     * is bright text; an empty box gives false.
     */
    static boolean text(Image im, int x0, int y0, int x1, int y1) {
        int[] px = new int[(x1 - x0) * (y1 - y0)];
        im.getRGB(px, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        for (int p : px)
            if ((p >> 16 & 0xff) > 0x90)
                return true;
        return false;
    }

    @Test
    public void f1TheOwnRowBelowTheTopTenFollowsAGapAndLongNamesAreCut() throws Exception {
        int h = App.textFont.height;
        int[][] rows = new int[11][];
        String[] names = new String[11];
        for (int i = 0; i < 10; i++) {
            rows[i] = new int[]{i + 1, 900 - i, 1, 0};
            names[i] = "P" + i;
        }
        // Rank 15 does not follow 10, so dots mark the gap and push the own row down; rank 11
        // below follows directly and leaves that lowered area empty.
        rows[10] = new int[]{15, 10, 1, 1};
        names[10] = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        Image gap = table(rows, names);
        assertTrue("the dots of the gap", text(gap, 80, 163, 140, 163 + h));
        assertTrue("the own row under them", text(gap, 35, 165 + h, 60, 177 + h));
        assertFalse("the long name stops before the wins", text(gap, 162, 177, 180, 177 + h));
        rows[10] = new int[]{11, 10, 1, 1};
        assertFalse("the eleventh follows the tenth", text(table(rows, names), 35, 165 + h, 60, 177 + h));
        GameData.scoreCounts[0] = 0;
    }

    @Test
    public void g1TheKeypadTapsLettersTurnsCaseAndDeletes() throws Exception {
        Phone.open(1);
        Phone.waitFor("the name entry", () -> Phone.on(18));
        while (App.textInput.getText().length() > 0)
            Phone.key(Phone.LEFT);
        for (int k : new int[]{'7', '7', '7', '7', '7', '0', '*', '9', '*', '1'})
            Phone.key(k);
        assertEquals("the fifth tap of 7 is its digit, then a space, a capital W and a dot", "7 W.", App.textInput.getText());
        // Over a second of pause ends the pending letter, so this tap of '1' starts a new dot.
        Thread.sleep(1100);
        Phone.key('1');
        assertEquals("after a pause the same key starts a new letter", "7 W..", App.textInput.getText());
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals("7 W", App.textInput.getText());
        // Up to 23 characters are offered here; the entry stops growing at MAX_LENGTH.
        for (int i = 0; i < 20; i++) {
            Phone.key('2');
            Phone.key(Phone.RIGHT);
        }
        assertEquals(GlobalFlags.MAX_LENGTH, App.textInput.getText().length());
        backToOnlineMenu();
    }
}
