// Stand-in for the servers the app talks to, which cannot be had here. It serves on loopback, from
// the files in stubs/host/: the RSS podcast feed (feed.xml) and the MP3 files it and the track
// arrays name, a SHOUTcast-style live stream (/stream) that loops stream.mp3, and that stream's
// /7.html status line counted from the stream's own live connections.
package net.ixrevio.quranmp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StandInHost {

    /** The port that the app's string arrays name. */
    public static final int PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 32;

    private static StandInHost running;

    private final HttpServer server;
    private final File root;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    private StandInHost(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in host");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the host on PORT, serving stubs/host/ under the working folder, unless this process
     * already serves it (a test sandbox's class loader may have started it before).
     */
    public static synchronized void start() throws IOException {
        if (running == null) {
            try {
                running = new StandInHost(new File("stubs/host"));
            } catch (BindException alreadyServing) {
                // served by a copy of this class loaded by another class loader
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                sendStatus(exchange);
            } else if (path.equals("/stream")) {
                sendStream(exchange);
            } else {
                sendFile(exchange, new File(root, path.substring(1)));
            }
        } finally {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type",
                file.getName().endsWith(".xml") ? "application/rss+xml" : "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        if (!"HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseBody().write(body);
        }
    }

    /** Loops stream.mp3 to the listener until it hangs up. */
    private void sendStream(HttpExchange exchange) throws IOException {
        byte[] source = Files.readAllBytes(new File(root, "stream.mp3").toPath());
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Only icy-br is sent and no icy-metaint, so the stream carries no in-band title
            // metadata, unlike a SHOUTcast server when the client asks for it.
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Writes the whole of stream.mp3 and then sleeps a second, whatever the file's length,
            // instead of pacing bytes to the advertised bitrate as a real SHOUTcast stream does.
            while (true) {
                out.write(source);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException hungUp) {
            // the listener left
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** SHOUTcast's status line: listeners, status, peak, max, unique, bitrate, song title. */
    private void sendStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // Stream status is always 1 and the maximum is a fixed 32 that sendStream never
            // checks, whereas a SHOUTcast server reports its own state and turns listeners away
            // past its maximum.
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + "," + streamTitle();
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private String streamTitle() throws IOException {
        return new String(Files.readAllBytes(new File(root, "stream.txt").toPath()),
                StandardCharsets.UTF_8).trim();
    }
}
