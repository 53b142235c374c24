/*
 * Robolectric tests that run the app's three metadata tasks and check the TrackMetadata each one
 * hands to its callback. Each test passes a lambda that stores the result in a one-element array.
 * load executes the task, then polls that array while idling the main looper. The live-stream
 * tests give ItemInfoTask a stream URL whose host is either a local HttpServer serving a status
 * page or a port with nothing listening. The file tests instead register tags or an exception with
 * Robolectric's shadow MediaMetadataRetriever, and any server that was started is stopped after
 * each test.
 */
package com.zenroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Set only by serveStatusPage, so it stays null in the file tests, which is why stopServer
     * checks it first.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops at once without waiting for open exchanges, so the port is freed
            // before the next test.
            server.stop(0);
        }
    }

    /** Runs the task with the callback the screens pass, and waits up to 10 s for its result. */
    @SafeVarargs
    private static <P> TrackMetadata load(MetadataTask<P> task, TrackMetadata[] result, P... params)
            throws InterruptedException {
        task.execute(params);
        // 100 polls of 100 ms make the 10 s limit; if the callback never fires, the method returns
        // null and the caller's assertions fail.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(100);
            // Idling runs whatever the task queued on Robolectric's main looper, such as its
            // callback, on this test thread; without it the result would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    private String serveStatusPage(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is answered, so the tests pass only if the task derives that path from the
        // stream URL's host and port; any other path gets the server's 404.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The returned URL names a stream path, not the status page, as a playlist entry would.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void liveStreamStatusIsReadFromTheServersStatusPage() throws Exception {
        // The seventh field itself holds a comma, so the expected title shows that the task keeps
        // everything after the sixth comma as the title.
        String stream = serveStatusPage(
                "<html><body>3,1,7,32,2,128,Band - Song, live</body></html>");
        TrackMetadata[] result = new TrackMetadata[1];
        TrackMetadata meta = load(new ItemInfoTask(m -> result[0] = m), result, stream);

        assertEquals("Band - Song, live", meta.getSongTitle());
        // The six numbers are expected in page order: current listeners, online flag, peak, max,
        // unique listeners, bitrate.
        assertEquals(3, meta.currentListeners);
        assertEquals(1, meta.online);
        assertEquals(7, meta.peakListeners);
        assertEquals(32, meta.maxListeners);
        assertEquals(2, meta.uniqueListeners);
        assertEquals(128, meta.bitrate);
    }

    @Test
    public void aPageNotInTheStatusFormatOrNoServerGivesEmpty() throws Exception {
        String stream = serveStatusPage("<html><body>Welcome, listener</body></html>");
        TrackMetadata[] result = new TrackMetadata[1];
        // assertSame expects the shared empty instance itself, not merely an equal one.
        assertSame(TrackMetadata.empty(), load(new ItemInfoTask(m -> result[0] = m), result, stream));

        int freePort;
        // Binding to port 0 and then closing the socket leaves a port with nothing listening, so
        // the task's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            freePort = socket.getLocalPort();
        }
        // A fresh array, so the result of the first run cannot end the wait loop early.
        TrackMetadata[] none = new TrackMetadata[1];
        assertSame(TrackMetadata.empty(), load(new ItemInfoTask(m -> none[0] = m), none,
                "http://127.0.0.1:" + freePort + "/"));
    }

    @Test
    public void assetTagsAreReadAndTheDescriptorClosed() throws Exception {
        File track = File.createTempFile("track", ".mp3");
        track.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(track)) {
            // The content is never read, but ParcelFileDescriptor.open needs a real file, and its
            // length sets the descriptor's range.
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(track,
                ParcelFileDescriptor.MODE_READ_ONLY), 0, track.length());
        // Robolectric's retriever decodes no file: it reports the tags registered for the source
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, track.length());
        // The tags are found only if the task's setDataSource call uses this descriptor with
        // offset 0 and the file's length, the range the AssetFileDescriptor above was built with.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The bitrate is registered in bits per second; the expected 192 below means the task
        // divides it by 1000.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");

        TrackMetadata[] result = new TrackMetadata[1];
        TrackMetadata meta = load(new AssetInfoTask(m -> result[0] = m), result, afd);

        // The expected title joins title, artist and year with the platform line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Song" + nl + "Band" + nl + "1999", meta.getSongTitle());
        assertEquals(192, meta.bitrate);
        // An invalid descriptor shows that the task closed the AssetFileDescriptor after reading
        // it.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void anUnreadableFileGivesEmpty() throws Exception {
        // The file is never created; its absolute path serves only as the shadow's lookup key.
        String path = new File("missing.mp3").getAbsolutePath();
        // The shadow throws this from setDataSource for that path, and the task is expected to
        // catch it and report empty.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("not found"));
        TrackMetadata[] result = new TrackMetadata[1];
        assertSame(TrackMetadata.empty(), load(new FileInfoTask(m -> result[0] = m), result, path));
    }
}
