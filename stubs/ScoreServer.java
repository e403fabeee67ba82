// Stand-in for the game's online high-score server, which can't be had: it keeps the scores sent to it
// per game in memory and ranks them, and answers the MIDlet's NetworkLoader on this machine.
// Start: java stubs/ScoreServer.java [port]   (default 8765; then run the MIDlet with -Dscores.url=http://localhost:8765/)
//   ?op=hello                            answers ok
//   ?op=submit&name=N&scores=a,b,...     the player's two figures per game (10 numbers, game by game);
//                                        a game with no score and no win leaves its table alone
//   ?op=scores&name=N                    per game a line "count", then "rank score wins own name" rows:
//                                        the top ten and, below them, the sender's own row
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    static final int GAMES = 5;
    // per game: name -> {score, wins}
    static final List<Map<String, int[]>> scores = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (int g = 0; g < GAMES; g++)
            scores.add(new HashMap<>());
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> q = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String answer = answer(q);
            byte[] body = (answer == null ? "bad request\n" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score server on http://localhost:" + port + "/");
    }

    static synchronized String answer(Map<String, String> q) {
        String op = q.getOrDefault("op", ""), name = q.getOrDefault("name", "");
        if (op.equals("hello"))
            return "ok\n";
        if (op.equals("submit") && !name.isEmpty() && q.containsKey("scores")) {
            String[] figures = q.get("scores").split(",");
            if (figures.length != GAMES * 2)
                return null;
            for (int g = 0; g < GAMES; g++) {
                int[] row = {Integer.parseInt(figures[g * 2]), Integer.parseInt(figures[g * 2 + 1])};
                if (row[0] > 0 || row[1] > 0)
                    scores.get(g).put(name, row);
            }
            return "ok\n";
        }
        if (!op.equals("scores"))
            return null;
        StringBuilder out = new StringBuilder();
        for (int g = 0; g < GAMES; g++) {
            List<Map.Entry<String, int[]>> table = new ArrayList<>(scores.get(g).entrySet());
            table.sort((a, b) -> a.getValue()[0] != b.getValue()[0] ? b.getValue()[0] - a.getValue()[0]
                : a.getValue()[1] != b.getValue()[1] ? b.getValue()[1] - a.getValue()[1] : a.getKey().compareTo(b.getKey()));
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < table.size(); r++) {
                boolean own = table.get(r).getKey().equals(name);
                if (r < 10 || own)
                    rows.add((r + 1) + " " + table.get(r).getValue()[0] + " " + table.get(r).getValue()[1] + " " + (own ? 1 : 0) + " " + table.get(r).getKey());
            }
            out.append(rows.size()).append('\n');
            for (String row : rows)
                out.append(row).append('\n');
        }
        return out.toString();
    }
}
