import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// The online high scores. The score server's address is the system property scores.url; Online is enabled
// when it is set. Requests are HTTP GETs of address?op=...; any failure shows MainMenu's error page.
public class NetworkLoader {
    public static boolean enabled;
    public static String url;
    // The last server that answered, kept in the settings
    public static String lastUrl;

    public static void init() {
        url = System.getProperty("scores.url");
        enabled = url != null && url.length() > 0;
    }

    public static void openUrl(String u) {
        lastUrl = request(u, "hello", "") != null ? u : lastUrl;
    }

    // Without an address of its own the loader turns to the last server that answered
    public static void openDefault(String host) {
        if (lastUrl != null && lastUrl.length() > 0)
            openUrl(lastUrl);
        else
            MainMenu.loadState = 1;
    }

    // Sends the player's name and the two best figures of each record slot
    public static void submitScore() {
        StringBuffer s = new StringBuffer("submit&scores=");
        for (int i = -1; ++i < GameData.bestScores.length;)
            s.append(i > 0 ? "," : "").append(GameData.bestScores[i]);
        request(lastUrl, s.toString(), GameData.playerName);
    }

    // Reads each game's table: per record slot a line "count", then count lines "rank fig0 fig1 own name"
    public static void downloadScores() {
        String s = request(lastUrl, "scores", GameData.playerName);
        if (s == null)
            return;
        try {
            for (int slot = -1; ++slot < 5;) {
                int item = -1;
                while (MainMenu.recordSlot(++item) != slot) {
                }
                int n = Integer.parseInt(s.substring(0, s.indexOf('\n')).trim());
                GameData.scoreTable[item] = new int[n][4];
                GameData.scoreNames[item] = new String[n];
                for (int j = -1; ++j < n;) {
                    s = s.substring(s.indexOf('\n') + 1);
                    for (int k = -1; ++k < 4;) {
                        GameData.scoreTable[item][j][k] = Integer.parseInt(s.substring(0, s.indexOf(' ')));
                        s = s.substring(s.indexOf(' ') + 1);
                    }
                    GameData.scoreNames[item][j] = s.substring(0, s.indexOf('\n'));
                }
                GameData.scoreCounts[item] = n;
                s = s.substring(s.indexOf('\n') + 1);
            }
        } catch (RuntimeException badAnswer) {
            MainMenu.loadState = 1;
        }
    }

    // The answer's text, or null after showing the error page
    public static String request(String address, String op, String name) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(address + "?op=" + op + "&name=" + encode(name));
            if (c.getResponseCode() != HttpConnection.HTTP_OK)
                throw new Exception();
            return new String(ResourcePack.read(in = c.openInputStream()), "UTF-8");
        } catch (Exception e) {
            MainMenu.loadState = 1;
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (c != null)
                    c.close();
            } catch (Exception e) {
            }
        }
    }

    public static String encode(String s) throws Exception {
        byte[] utf = s.getBytes("UTF-8");
        StringBuffer b = new StringBuffer();
        for (int i = -1; ++i < utf.length;) {
            char c = (char) utf[i];
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')
                b.append(c);
            else
                b.append('%').append(Integer.toHexString(0x100 | utf[i] & 0xff).substring(1));
        }
        return b.toString();
    }
}
