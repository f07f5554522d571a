// Stand-in for the radio station, which can't be had here: a small HTTP server on this machine
// (the JDK's own) that plays a playlist over time and answers the station API that the app calls.
// It serves no audio stream. Run: java stubs/Station.java stubs/playlist.txt [port] [seconds a track]
//   GET /api/NowPlaying  {"current_track":{"title":…,"artwork_url":…,"artwork_url_large":…}}
//   GET /api/History     {"tracks":[{"title":…,"artwork_url":…},…]}, played before the current one,
//                        newest first
//   GET /art/…, /logo.png  the placeholder image art.png beside the playlist
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Station {
    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        long trackMillis = args.length > 2 ? Long.parseLong(args[2]) * 1000 : 30000;
        start(Paths.get(args[0]), port, trackMillis);
        System.out.println("Station on http://localhost:" + port + "/api/");
    }

    public static HttpServer start(Path playlist, int port, final long trackMillis) throws IOException {
        final List<String> titles = new ArrayList<>();
        for (String line : Files.readAllLines(playlist, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                titles.add(line.trim());
            }
        }
        final byte[] image = Files.readAllBytes(playlist.resolveSibling("art.png"));
        final String base = "http://localhost:" + port;
        final long started = System.currentTimeMillis();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/NowPlaying", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                long played = (System.currentTimeMillis() - started) / trackMillis;
                int current = (int) (played % titles.size());
                reply(exchange, "application/json", ("{\"current_track\":{\"title\":" + quote(titles.get(current))
                        + ",\"artwork_url\":" + quote(base + "/art/" + current + ".png")
                        + ",\"artwork_url_large\":" + quote(base + "/art/" + current + "-large.png") + "}}")
                        .getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/api/History", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                long played = (System.currentTimeMillis() - started) / trackMillis;
                StringBuilder tracks = new StringBuilder();
                // Each title at most once: the last round of the playlist before the current track.
                for (long i = played - 1; i >= 0 && i > played - titles.size(); i--) {
                    int index = (int) (i % titles.size());
                    tracks.append(tracks.length() == 0 ? "" : ",").append("{\"title\":").append(quote(titles.get(index)))
                            .append(",\"artwork_url\":").append(quote(base + "/art/" + index + ".png")).append("}");
                }
                reply(exchange, "application/json", ("{\"tracks\":[" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
            }
        });
        HttpHandler imageHandler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, "image/png", image);
            }
        };
        server.createContext("/art/", imageHandler);
        server.createContext("/logo.png", imageHandler);
        server.start();
        return server;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }
}
