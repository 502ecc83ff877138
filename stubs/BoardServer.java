// The agile board server's stand-in, for running the app on this machine: the real board can't be
// had here. It does the board's side of each request that VideoPromptsUpload makes and nothing
// more: it stores the parts it is sent, joins them into pieces on a send, and answers as the board
// does. The JDK alone; it listens on loopback.
//
//   java stubs/BoardServer.java PORT DIR [COOKIE]
//
// With COOKIE, a request whose Cookie header does not hold it is answered 401, as a signed-out board.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoardServer {

    private static final Pattern PART = Pattern.compile("/api/video-prompts/([0-9a-f-]+)/pieces/(\\d+)/parts/(\\d+)");
    private static final Pattern SEND = Pattern.compile("/api/video-prompts/(tickets/)?([0-9a-f-]+)/send");
    private static final Pattern PIECE = Pattern.compile("\"parts\"\\s*:\\s*(\\d+)\\s*,\\s*\"bytes\"\\s*:\\s*(\\d+)");
    private static final Pattern NOTE = Pattern.compile("\"note\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);
        String cookie = args.length > 2 ? args[2] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir, cookie, port);
            } catch (Exception e) {
                answer(exchange, 500, "{\"error\":\"The board stand-in failed: " + e.getClass().getSimpleName() + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Board stand-in on http://localhost:" + port + ", storing prompts under " + dir.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange, Path dir, String cookie, int port) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String held = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null && (held == null || !held.contains(cookie))) {
            answer(exchange, 401, "{\"error\":\"Signed out of the board.\"}");
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher part = PART.matcher(path);
        Matcher send = SEND.matcher(path);
        if ("PUT".equals(method) && part.matches()) {
            Path folder = Files.createDirectories(dir.resolve(part.group(1)));
            Files.write(folder.resolve("piece-" + part.group(2) + "-part-" + part.group(3)), body);
            answer(exchange, 200, "{}");
        } else if ("POST".equals(method) && send.matches()) {
            boolean ticket = send.group(1) != null;
            String id = send.group(2);
            Path folder = dir.resolve(id);
            String request = new String(body, StandardCharsets.UTF_8);
            List<long[]> pieces = new ArrayList<>();
            for (Matcher piece = PIECE.matcher(request); piece.find(); ) {
                pieces.add(new long[] {Long.parseLong(piece.group(1)), Long.parseLong(piece.group(2))});
            }
            String missing = missing(folder, pieces);
            if (missing != null) {
                // A ticket's parts may not be here yet: 409 asks the app to upload them.
                answer(exchange, ticket ? 409 : 400, "{\"error\":\"" + missing + "\"}");
                return;
            }
            long bytes = 0;
            for (int i = 0; i < pieces.size(); i++) {
                try (OutputStream out = Files.newOutputStream(folder.resolve("piece-" + i))) {
                    for (int p = 0; p < pieces.get(i)[0]; p++) out.write(Files.readAllBytes(folder.resolve("piece-" + i + "-part-" + p)));
                }
                bytes += pieces.get(i)[1];
            }
            // The note and the duration are kept beside the pieces, as sent.
            Files.write(folder.resolve("prompt.json"), body);
            Matcher note = NOTE.matcher(request);
            System.out.println((ticket ? "ticket " : "prompt ") + id + ": " + pieces.size() + " pieces, "
                    + bytes + " bytes, note " + (note.find() ? note.group(1) : "none"));
            answer(exchange, 200, ticket ? "{\"status\":\"sent\"}"
                    : "{\"status\":\"sent\",\"sessionUrl\":\"http://localhost:" + port + "/sessions/" + id + "\"}");
        } else {
            answer(exchange, 404, "{\"error\":\"The board has no " + method + " " + path + "\"}");
        }
    }

    /** What is missing for the declared pieces, or null when every part is here and adds up. */
    private static String missing(Path folder, List<long[]> pieces) throws IOException {
        if (pieces.isEmpty()) return "No pieces were declared.";
        for (int i = 0; i < pieces.size(); i++) {
            long size = 0;
            for (int p = 0; p < pieces.get(i)[0]; p++) {
                Path stored = folder.resolve("piece-" + i + "-part-" + p);
                if (!Files.exists(stored)) return "Piece " + (i + 1) + " part " + p + " was not uploaded.";
                size += Files.size(stored);
            }
            if (size != pieces.get(i)[1]) {
                return "Piece " + (i + 1) + " has " + size + " of its " + pieces.get(i)[1] + " bytes.";
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
    }
}
