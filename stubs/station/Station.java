/*
 * Stand-in for the radio station's server (its now-playing and history API, the track artwork and
 * the logo), which cannot be had here. JDK only; Launch and the tests start it in-process.
 * The current track comes from a playlist file, one "Artist - Title" a line, and moves on every
 * SECONDS_PER_TRACK seconds by the clock; the history is the tracks before it, newest first.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

public class Station {

    private static final int SECONDS_PER_TRACK = 30;
    private static final int HISTORY_SIZE = 5;

    private final HttpServer server;
    private final String baseUrl;
    private final List<String> playlist;

    /**
     * Listens on 127.0.0.1 at the port of baseUrl, the app's api_url setting.
     */
    public Station(String baseUrl, Path playlistFile) throws IOException {
        this.baseUrl = baseUrl;
        playlist = Files.readAllLines(playlistFile, StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(baseUrl).getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Index of the track on air now, counted through the playlist by the clock. */
    private long onAir() {
        return System.currentTimeMillis() / 1000 / SECONDS_PER_TRACK;
    }

    private String track(long index) {
        return playlist.get((int) (index % playlist.size()));
    }

    private String artwork(long index, String size) {
        return baseUrl + "/art/" + (index % playlist.size()) + "-" + size + ".png";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        long now = onAir();
        if (path.equals("/NowPlaying")) {
            send(exchange, "application/json", ("{\"current_track\":{\"title\":" + quote(track(now))
                    + ",\"artwork_url_large\":" + quote(artwork(now, "large")) + "}}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/History")) {
            StringBuilder tracks = new StringBuilder();
            for (long i = now - 1; i >= now - HISTORY_SIZE; i--) {
                tracks.append(tracks.length() == 0 ? "" : ",").append("{\"title\":").append(quote(track(i)))
                        .append(",\"artwork_url\":").append(quote(artwork(i, "small"))).append("}");
            }
            send(exchange, "application/json", ("{\"tracks\":[" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/art/") || path.equals("/logo.png")) {
            send(exchange, "image/png", image(path.hashCode()));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /** A plain square in a colour of its own for each image path. */
    private static byte[] image(int seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(seed & 0xFFFFFF).brighter().getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

}
