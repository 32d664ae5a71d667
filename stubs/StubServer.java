/*
 * Stand-in for the remote servers that the app's track list names. It is not the app's code and
 * not a real station: a small HTTP server on this machine that serves the files of a folder (the
 * remote track and the podcast feed, whose enclosures point back here) at a line rate, a live
 * stream at /stream that counts its current, peak and unique listeners, and the Shoutcast v1
 * status page /7.html computed from those counters, the bitrate and the song title given to it.
 *
 * Run: java stubs/StubServer.java [port] [bitrate kbps] [song title...]   (folder stubs/files)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
    private static final int MAX_LISTENERS = 100;

    private final HttpServer server;
    private final Path folder;
    private final int bitrate;
    private final String songTitle;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    public StubServer(int port, Path folder, int bitrate, String songTitle) throws IOException {
        this.folder = folder;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", this::file);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Bytes a second at the server's bitrate. */
    private int lineRate() {
        return bitrate * 1000 / 8;
    }

    private void file(HttpExchange exchange) throws IOException {
        Path path = folder.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!path.startsWith(folder) || !Files.isRegularFile(path)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = path.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(path));
        try (InputStream in = Files.newInputStream(path); OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[Math.max(1, lineRate() / 10)];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
                out.flush();
                pause(100);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] silence = new byte[Math.max(1, lineRate() / 10)];
            while (true) {
                out.write(silence);
                out.flush();
                pause(100);
            }
        } catch (IOException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
        }
        byte[] page = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        int bitrate = args.length > 1 ? Integer.parseInt(args[1]) : 128;
        String title = args.length > 2 ? String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)) : "Fox Radio Live";
        Path folder = Paths.get(System.getProperty("stubs.files", "stubs/files")).toAbsolutePath().normalize();
        new StubServer(port, folder, bitrate, title).start();
        System.out.println("StubServer on http://localhost:" + port + "/ serving " + folder);
    }
}
