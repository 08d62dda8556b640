/*
 * Stand-in for the sample tracks' servers, which can't be had here (JDK only):
 *   GET /media/NAME  one of the files of the media folder, with its length and type
 *   GET /stream      a live stream: the stream file sent again and again, paced at its byte rate
 *   GET /7.html      Shoutcast-style statistics of that stream: current listeners, status,
 *                    peak listeners, maximum listeners, distinct clients, bitrate, file name
 * Run: java stubs/server/StandInServer.java [port] [media folder]   (defaults 8765 stubs/server/media)
 */
package com.daldaro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {
    static final String STREAM_FILE = "radio_tone.wav";
    static final int MAX_LISTENERS = 32;
    /** A stream connection ends after this many seconds at the latest. */
    static final int MAX_STREAM_SECONDS = 600;

    private final HttpServer server;
    private final File media;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> clients = ConcurrentHashMap.newKeySet();

    public StandInServer(int port, File media) throws IOException {
        this.media = media;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/media/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatistics);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(media, exchange.getRequestURI().getPath().substring("/media/".length()));
        if (!file.isFile() || !file.getParentFile().equals(media)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(media, STREAM_FILE).toPath());
        int byteRate = byteRate(audio);
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        // No icy- headers or in-stream metadata are sent, unlike a Shoutcast server. The stream is
        // only the WAV file's bytes looped.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int second = 0, offset = 0; second < MAX_STREAM_SECONDS; second++) {
                for (int sent = 0; sent < byteRate; sent++, offset = (offset + 1) % audio.length) {
                    out.write(audio[offset]);
                }
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    private void serveStatistics(HttpExchange exchange) throws IOException {
        int bitrate = byteRate(Files.readAllBytes(new File(media, STREAM_FILE).toPath())) * 8 / 1000;
        // The status field is always 1 and the last field is the stream file's name. A Shoutcast
        // server reports its real source status and the current song title there.
        String body = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners.get() + ",1,"
                + peak.get() + "," + MAX_LISTENERS + "," + clients.size() + "," + bitrate + "," + STREAM_FILE + "</body></html>";
        send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The byte rate field of a WAV header. */
    private static int byteRate(byte[] wav) {
        return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File media = new File(args.length > 1 ? args[1] : "stubs/server/media").getAbsoluteFile();
        new StandInServer(port, media);
        System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + media);
    }
}
