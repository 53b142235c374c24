/*
 * Tests AudioCacheService without a running system: a local HttpServer serves the downloads,
 * Robolectric builds the service and it is bound by hand, and runStartedServices plays the
 * system's part by dispatching every started intent. await repeats that dispatch with main-looper
 * idling until a condition holds, because under Robolectric neither started services nor posted
 * callbacks run on their own. Broadcasts are collected in received and matched by action suffix,
 * and intents for services outside the cache are kept in played. Each test starts with no map
 * registered for CACHE_FILE and with java.io.tmpdir set to the app's cache directory.
 */
package com.zenroZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.zenroZo.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService driven by its intents and bound as a screen binds it, downloading from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the extras the service reads and sends.
     */
    private static final String X = "com.zenroZo.extra.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * 3000 zero bytes, the body of every ordinary download; tests compare the cached file with it.
     */
    private static final byte[] BODY = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Helper services, created on their first intent, one per class name, and reused for later
     * intents.
     */
    private final Map<String, Service> workers = new HashMap<>();
    private final List<Intent> played = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds back the second part of a /slow response until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private HttpServer server;
    private String accept;
    private String tmpdir;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Android sets java.io.tmpdir to the app's cache directory; Robolectric leaves the host's.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Drops any map registered for CACHE_FILE, so entries from earlier tests are not seen.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        // Port 0 lets the system pick a free port; start() reads it back for each URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // /page paths answer as HTML so the service's MIME check can be tested; everything
            // else answers as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean slow = path.startsWith("/slow");
            // /slow paths announce 5 MiB (5 << 20 bytes), send 3 MiB and then wait on release for
            // up to 10 s before the last 2 MiB, so the download stays DOWNLOADING for as long as a
            // test needs.
            exchange.sendResponseHeaders(200, slow ? 5 << 20 : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (slow) {
                    out.write(new byte[3 << 20]);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[2 << 20]);
                } else {
                    out.write(BODY);
                }
            } catch (Exception e) {
                // The client stopped reading
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.zenroZo.AudioCache.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        bind();
    }

    @After
    public void tearDown() {
        // Frees a /slow handler that may still be waiting, so its thread ends before the server
        // stops.
        release.countDown();
        controller.destroy();
        // Workers were built outside the controller, so they are destroyed by hand.
        for (Service worker : workers.values()) {
            worker.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Binds the service as the screens do: take it from the binder, select the cache file. */
    private void bind() {
        ComponentName name = new ComponentName(app, AudioCacheService.class);
        // Makes bindService hand out the service's own binder, so onServiceConnected receives the
        // ServiceBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(null));
        app.bindService(new Intent().setComponent(name), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName n, IBinder b) {
                cache = ((ServiceBinder<AudioCacheService>) b).serviceRef.get();
                cache.selectCache(CACHE_FILE);
            }

            @Override
            public void onServiceDisconnected(ComponentName n) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(app).getNextStartedService(); // Robolectric lists the bind as a start
        // Runs the posted onServiceConnected, so cache is set and CACHE_FILE selected when bind
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system: hands each started service its intent; anything else is a started player. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Intents for the service under test go to the controller's instance, so state changed
            // through cache is the state the intents see.
            Service service = name.equals(AudioCacheService.class.getName()) ? controller.get() : null;
            // && binds tighter than ||: another class whose name starts with
            // com.zenroZo.AudioCache gets a worker, and FileDownloader always does.
            if (name.startsWith("com.zenroZo.AudioCache") && service == null || name.equals(FileDownloader.class.getName())) {
                service = workers.computeIfAbsent(name, n -> Robolectric.buildService(classOf(n)).create().get());
            }
            if (service == null) {
                // Nothing handles these; the autoplay test only checks that AudioService's PLAY
                // intent was started.
                played.add(intent);
            } else {
                // startId rises with each delivery, as the system's does.
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Up to 500 rounds with a 20 ms pause each, about 10 s, before the final assert fails the
        // test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private String start(String action, String path, boolean autoplay) {
        // The URL is also the key the tests look cache items up by.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        Intent intent = new Intent("com.zenroZo.AudioCache.action." + action).setClass(app, AudioCacheService.class);
        intent.putExtra(X + "FROM_URI", url);
        if (autoplay) {
            Intent play = new Intent("com.zenroZo.audio.action.PLAY").setClassName(app, "com.zenroZo.AudioService");
            intent.putExtra(X + "AUTOPLAY", true);
            // When the service sends this, runStartedServices records the PLAY intent in played.
            intent.putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        }
        app.startService(intent);
        return url;
    }

    private String download(String path, boolean autoplay) throws Exception {
        String url = start("DOWNLOAD", path, autoplay);
        await(() -> cache.getItem(url).state == CacheState.DOWNLOADED);
        return url;
    }

    private Intent last(String broadcast) {
        Intent last = null;
        for (Intent intent : received) {
            // Keeps overwriting, so the latest match wins; null when none came.
            last = intent.getAction().endsWith(broadcast) ? intent : last;
        }
        return last;
    }

    /** How many AudioCache broadcasts of this kind came; ERROR counts those naming a file or message. */
    private int count(String broadcast) {
        int n = 0;
        for (Intent intent : received) {
            // An absent FILE extra gives null, which still counts; only an empty string is left
            // out.
            boolean generic = "".equals(intent.getStringExtra(X + "FILE"));
            n += intent.getAction().endsWith(broadcast) && !generic ? 1 : 0;
        }
        return n;
    }

    @Test
    public void downloadLandsInCacheDirectoryAndAutoplays() throws Exception {
        String url = download("/a.mp3", true);
        File file = new File(cache.getFilePath(url));
        // Files land in an audio folder inside the app's cache directory.
        assertEquals(new File(app.getCacheDir(), "audio").getPath(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        assertEquals("audio/*", accept);
        // Autoplay starts AudioService's PLAY action exactly once after the download ends.
        await(() -> count("DOWNLOADED") == 1 && played.size() == 1);
        assertEquals("com.zenroZo.audio.action.PLAY", played.get(0).getAction());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        String slow = start("DOWNLOAD", "/slow.mp3", false);
        // The slow response makes sure the download is still running when cancel is called.
        await(() -> cache.getItem(slow).state == CacheState.DOWNLOADING);
        cache.cancelDownload(slow);
        runStartedServices();
        // Frees the blocked server handler before the next download uses the server.
        release.countDown();
        // The same downloader then takes the next download, which is not reported as cancelled.
        String next = download("/b.mp3", false);
        assertEquals(CacheState.CANCELLED, cache.getItem(slow).state);
        assertFalse(cache.isCached(slow));
        assertTrue(new File(cache.getFilePath(next)).exists());
        // Cancelling must not be reported as an error naming a file.
        assertEquals(0, count("ERROR"));
    }

    @Test
    public void refusedMimeTypeIsAnError() throws Exception {
        String url = start("DOWNLOAD", "/page.mp3", false);
        await(() -> cache.getItem(url).state == CacheState.ERROR);
        // The refused body must not be left in the cache.
        assertFalse(new File(cache.getFilePath(url)).exists());
        await(() -> count("ERROR") == 1);
        // The error names the MIME type the server sent.
        assertTrue(last("ERROR").getStringExtra(X + "FILE").contains("text/html"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = download("/a.mp3", false);
        File file = new File(cache.getFilePath(url));
        start("DELETE", "/a.mp3", false);
        await(() -> count("DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // Deleting returns the entry to READY instead of removing it.
        assertEquals(CacheState.READY, cache.getItem(url).state);
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedResetsTheEntry() throws Exception {
        String url = download("/a.mp3", false);
        // Taken before the service goes away, so the test can check what the finishing delete does
        // to this map.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        start("DELETE", "/a.mp3", false);
        // The DELETE reaches the service now; the service is destroyed and replaced before await
        // lets the rest run, so the delete ends without it.
        runStartedServices();
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        await(() -> count("DELETED") == 1);
        assertFalse(map.isCached(url));
        // The old map still receives the result: the URL is no longer cached and its entry is
        // READY.
        assertEquals(CacheState.READY, map.getState(url));
    }

    @Test
    public void mapIsSavedAndLoadedBack() throws Exception {
        String url = download("/a.mp3", false);
        await(() -> count("SAVED") == 1); // saved when the last download ends
        // A PLAYING state, set by hand, must survive the save and the load.
        cache.setState(url, CacheState.PLAYING);
        app.startService(new Intent("com.zenroZo.AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        await(() -> count("SAVED") == 2);
        String fileName = cache.getFileName(url);

        // A new process: no map registered. LOAD_CACHE registers the file's map; binding selects it.
        controller.destroy();
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        Intent load = new Intent("com.zenroZo.AudioCache.action.LOAD_CACHE").setClass(app, AudioCacheService.class);
        app.startService(load.putExtra(X + "FILENAME", CACHE_FILE));
        // LOAD_CACHE registers the map asynchronously, so the test waits for it before binding.
        await(() -> AudioCacheService.getCacheMap(CACHE_FILE) != null);
        bind();
        CacheItem item = cache.getItem(url);
        assertEquals(CacheState.PLAYING, item.state);
        // The loaded entry is expected to be pinned and to keep its saved file name, whose file
        // still exists.
        assertTrue(item.pinned);
        assertEquals(fileName, item.savedFileName);
        assertTrue(new File(cache.getFilePath(item.savedFileName)).exists());
    }

    @Test
    public void downloadOfACachedFileTakesNoForegroundHold() throws Exception {
        download("/a.mp3", false);
        await(() -> count("SAVED") == 1);
        start("DOWNLOAD", "/a.mp3", false);
        await(() -> count("ALREADY_IN_CACHE") == 1);
        // A URL that is already cached ends with ALREADY_IN_CACHE and leaves the service out of
        // the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The next download is the last to end again, so its end saves the map.
        download("/b.mp3", false);
        await(() -> count("SAVED") == 2);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String slow = start("DOWNLOAD", "/slow.mp3", false);
        await(() -> cache.getItem(slow).state == CacheState.DOWNLOADING);
        // The selected cache changes while /slow runs; the finished download must still be
        // recorded in CACHE_FILE.
        cache.selectCache("other.dat");
        release.countDown();
        await(() -> count("DOWNLOADED") == 1); // sent when the updater has saved
        assertFalse(cache.containsItem(slow));
        // A fresh map loaded from the file shows what was saved, independent of the map the
        // service now has selected.
        AudioCacheMap saved = new AudioCacheMap(1024, null);
        saved.load(app, CACHE_FILE);
        assertTrue(saved.isCached(slow));
        assertEquals(CacheState.DOWNLOADED, saved.getState(slow));
    }

    @Test
    public void mapBeyondItsSizeDeletesTheOldestEntrysFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 1, with a listener that records each deletion as URL and success flag.
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, ok) -> deleted.add(uri + " " + ok));
        // The cache directory may not exist yet, and createNewFile needs it.
        new File(map.getCacheDirectory()).mkdirs();
        File file = new File(map.createFilePath("http://h/a.mp3"));
        assertTrue(file.createNewFile());
        map.setFilePath("http://h/a.mp3", file.getPath());
        // A second entry exceeds the capacity, so the older entry for a.mp3 is dropped and its
        // file deleted, with success reported.
        map.setState("http://h/b.mp3", CacheState.QUEUED);
        assertFalse(file.exists());
        assertFalse(map.containsItem("http://h/a.mp3"));
        assertEquals("[http://h/a.mp3 true]", deleted.toString());
    }
}
