/*
 * Stand-in for the internet radio stream server that the app's shipped playlists point at (its
 * host cannot be had here). Like such a server it publishes, on one host and port:
 *   /  and  /;...   the live stream: an endless 440 Hz tone as 8 kHz 16-bit mono WAV (128 kbit/s),
 *                   sent in real time;
 *   /7.html         the one-line status page: current listeners, stream status, peak, max,
 *                   unique listeners, bitrate, song title; computed from its own open streams;
 *   /listen.pls     a .pls list naming the stream;
 *   /tone.wav       a five-second tone file for download.
 * It listens on 127.0.0.1 only. Settings (system property, else environment variable):
 *   streamserver.port  / STREAM_SERVER_PORT   port, default 8000
 *   streamserver.title / STREAM_SERVER_TITLE  song title on the status page
 * Start: java stubs/streamserver/StreamServer.java   (stop with Ctrl-C)
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

public class StreamServer {

    static final int SAMPLE_RATE = 8000;
    static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;
    static final int MAX_LISTENERS = 32;
    static final double TONE_HZ = 440;

    private final String songTitle;
    /** Addresses of the open stream connections, one entry per connection. */
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    StreamServer(String songTitle) {
        this.songTitle = songTitle;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(setting("streamserver.port", "STREAM_SERVER_PORT", "8000"));
        String title = setting("streamserver.title", "STREAM_SERVER_TITLE", "Stand-in tone - 440 Hz");
        StreamServer stream = new StreamServer(title);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stream::handle);
        // each open stream keeps its own thread
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Stream server: " + base + "/  status " + base + "/7.html  list "
                + base + "/listen.pls  file " + base + "/tone.wav");
    }

    static String setting(String property, String env, String defaultValue) {
        String value = System.getProperty(property, System.getenv(env));
        return (null != value) ? value : defaultValue;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("/7.html".equals(path)) {
                send(exchange, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if ("/listen.pls".equals(path)) {
                send(exchange, "audio/x-scpls", playlist(exchange).getBytes(StandardCharsets.UTF_8));
            } else if ("/tone.wav".equals(path)) {
                int samples = SAMPLE_RATE * 5;
                byte[] file = new byte[44 + samples * 2];
                System.arraycopy(wavHeader(samples * 2), 0, file, 0, 44);
                tone(file, 44, 0, samples);
                send(exchange, "audio/wav", file);
            } else if ("/".equals(path) || path.startsWith("/;")) {
                stream(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    synchronized String statusPage() {
        int unique = new HashSet<>(listeners).size();
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + unique + "," + BITRATE_KBPS + "," + songTitle + "</body></html>";
    }

    String playlist(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (null == host) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/;\nTitle1=" + songTitle
                + "\nLength1=-1\nVersion=2\n";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * Sends the tone in real time, at most two seconds ahead, until the listener goes away.
     */
    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(0xFFFFFFFFL));
            int chunk = SAMPLE_RATE / 10;
            byte[] buffer = new byte[chunk * 2];
            long start = System.nanoTime();
            for (long sent = 0; ; sent += chunk) {
                long aheadMillis = sent * 1000 / SAMPLE_RATE - (System.nanoTime() - start) / 1000000;
                if (aheadMillis > 2000) {
                    Thread.sleep(aheadMillis - 2000);
                }
                tone(buffer, 0, sent, chunk);
                out.write(buffer);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    /** Writes count samples of the tone, from sample number first, as 16-bit little-endian. */
    static void tone(byte[] buffer, int offset, long first, int count) {
        for (int i = 0; i < count; i++) {
            double t = (double) (first + i) / SAMPLE_RATE;
            short sample = (short) (Math.sin(2 * Math.PI * TONE_HZ * t) * 8000);
            buffer[offset + 2 * i] = (byte) sample;
            buffer[offset + 2 * i + 1] = (byte) (sample >> 8);
        }
    }

    /** A 44-byte WAV header for mono 16-bit PCM; an endless stream gives the largest size. */
    static byte[] wavHeader(long dataBytes) {
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        putInt(header, 4, Math.min(dataBytes + 36, 0xFFFFFFFFL));
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        putInt(header, 20, 1 | (1 << 16));                // PCM, one channel
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE * 2);              // bytes per second
        putInt(header, 32, 2 | (16 << 16));               // block align, bits per sample
        put(header, 36, "data");
        putInt(header, 40, dataBytes);
        return header;
    }

    private static void put(byte[] header, int offset, String text) {
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, header, offset, text.length());
    }

    private static void putInt(byte[] header, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            header[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
