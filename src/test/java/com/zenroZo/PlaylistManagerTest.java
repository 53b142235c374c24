/*
 * Exercises the four playlist managers' LOAD, SAVE, EXPAND and CANCEL intents against a local HTTP
 * server, and records every broadcast they send. Each manager is an anonymous subclass whose
 * resources are replaced by `arrays()`, so its track arrays come from the `files` field set by
 * each test. `start` creates a new service with one intent and clears the recorded broadcasts,
 * then `await` polls the main looper until the named broadcast appears. The server counts `.m3u`
 * requests, and it blocks any path under `/slow` on two latches, so a test can cancel while a
 * download is in progress.
 */
package com.zenroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The four playlist managers, started by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The four screen ids. Each test loops over all of them, so the managers are checked the same
     * way.
     */
    private static final String[] NUMBERS = {"600313", "601206", "601208", "601211"};
    /**
     * Prefix shared by all extra names the managers read and write.
     */
    private static final String EXTRA = "com.zenroZo.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private HttpServer server;
    private String base;
    /**
     * Counted down by the server when a `/slow` request arrives, so the test knows the expansion
     * has reached that entry.
     */
    private CountDownLatch listRequested;
    /**
     * Holds the `/slow` response until the test has sent CANCEL.
     */
    private CountDownLatch releaseList;
    private String[] files;
    /**
     * Proves that cancelling stops before the next entry is fetched: the `.m3u` after the slow
     * `.pls` must never be requested.
     */
    private final AtomicInteger m3uRequests = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. `base` reads the actual port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The `.pls` has two entries and only the first has a title. Any other path gets a
            // one-entry M3U titled "Radio C".
            String body = path.endsWith(".pls")
                    ? "[playlist]\nNumberOfEntries=2\nFile1=http://radio/a\nTitle1=Radio A\nFile2=http://radio/b\n"
                    : "#EXTM3U\n#EXTINF:-1,Radio C\nhttp://radio/c\n";
            if (path.endsWith(".m3u")) {
                m3uRequests.incrementAndGet();
            }
            if (path.startsWith("/slow")) {
                listRequested.countDown();
                try {
                    releaseList.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String n : NUMBERS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                // Each manager broadcasts under its own action prefix. With 4 managers × 5
                // broadcasts, the filter holds 20 actions.
                filter.addAction("com.zenroZo.Audio" + n + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                received.add(broadcast);
            }
        }, filter);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void loadFreshStaleMissingAndAnyAge() throws Exception {
        for (String n : NUMBERS) {
            String file = "Audio" + n + "_playlist.json";
            // The first load for each manager finds no file and reports NOT_FOUND. The max age of
            // 86400000 ms is one day.
            assertEquals("NOT_FOUND", start(n, load(n, file, 86400000L)).await("PLAYLIST_NOT_LOADED")
                    .getStringExtra(EXTRA + "STATUS"));

            setCurrent(n, new Playlist.PlaylistBuilder("Audio" + n + "/playlist_1", "list")
                    .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""},
                            new String[] {"asset"}).build());
            start(n, action(n, "SAVE").putExtra(EXTRA + "FILENAME", file)).await("PLAYLIST_SAVED");
            // The current playlist is cleared before loading, so a passing load must come from the
            // saved file.
            setCurrent(n, null);

            Intent loaded = start(n, load(n, file, 86400000L)).await("PLAYLIST_LOADED");
            assertEquals("Audio" + n + "/playlist_1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("a.mp3", current(n).getItem(0).url);

            // Sleeping 20 ms makes the copy older than the 10 ms maximum age used next, so that
            // load reports STALE.
            Thread.sleep(20);
            assertEquals("STALE", start(n, load(n, file, 10L)).await("PLAYLIST_NOT_LOADED")
                    .getStringExtra(EXTRA + "STATUS"));
            // A maximum age of 0 loads the copy however old it is.
            start(n, load(n, file, 0L)).await("PLAYLIST_LOADED");
        }
    }

    @Test
    public void expandPutsListEntriesInPlaceSavesAndBroadcasts() throws Exception {
        // By `arrays()`, index 0 becomes type "asset", index 3 becomes "file", and the `.pls` and
        // `.m3u` become "playlist" entries, which the manager downloads.
        files = new String[] {"a.mp3", base + "/radio.pls", base + "/radio.m3u", base + "/b.mp3"};
        // Only the first expanded URL needs media info, since the player below starts that track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio/a"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        for (String n : NUMBERS) {
            Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
            template.id = "Audio" + n + "/playlist_1";
            setCurrent(n, template.build());
            // A play waiting for this list (the download cache's autoplay) starts once it is expanded.
            player.withIntent(new Intent("com.zenroZo.audio.action.PLAY")
                    .putExtra("com.zenroZo.extra.PLAYLIST_ID", template.id)
                    .putExtra("com.zenroZo.extra.TRACK_INDEX", 1)).startCommand(0, 1);
            start(n, expand(n)).await("PLAYLIST_EXPANDED");
            await("PLAYLIST_SAVED");

            Playlist expanded = current(n);
            // The expanded list is the same object the player now holds, and index 1 is the first
            // `.pls` entry.
            assertSame(expanded, player.get().getPlaylist());
            assertEquals("Radio A", player.get().getCurrentItem().title);
            // The two-entry `.pls` and the one-entry `.m3u` replace their single rows in place, so
            // 4 inputs become 5 entries. Only indexes 1 to 3 are live.
            String[] urls = {"a.mp3", "http://radio/a", "http://radio/b", "http://radio/c", base + "/b.mp3"};
            assertEquals(urls.length, expanded.size());
            for (int i = 0; i < urls.length; i++) {
                assertEquals(urls[i], expanded.getItem(i).url);
                assertEquals(i > 0 && i < 4, expanded.getItem(i).source.isLive());
            }
            assertEquals("Radio A", expanded.getItem(1).title);
            assertEquals("Radio C", expanded.getItem(3).title);
            assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(4).isDownloadable());

            Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
            // SAVE_AFTER_EXPANDING wrote the expanded list to the manager's file. Reading it back
            // gives the same 5 entries.
            storage.load(app, "Audio" + n + "_playlist.json");
            assertEquals(urls.length, storage.getPlaylist(app).size());
        }
        player.destroy();
    }

    @Test
    public void cancelStopsExpandingBetweenEntries() throws Exception {
        files = new String[] {base + "/slow.pls", base + "/radio.m3u"};
        for (String n : NUMBERS) {
            listRequested = new CountDownLatch(1);
            releaseList = new CountDownLatch(1);
            setCurrent(n, new Playlist.PlaylistBuilder("Audio" + n + "/playlist_1", "list").build());
            // The expansion runs in the manager while the test thread waits for the server to
            // receive the `/slow` request.
            start(n, expand(n));
            assertTrue(listRequested.await(10, TimeUnit.SECONDS));
            // CANCEL goes to the same service instance while its EXPAND is still blocked on the
            // download. The download is then released, so the manager sees the cancel before the
            // next entry.
            controller.withIntent(action(n, "CANCEL")).startCommand(0, 2);
            releaseList.countDown();
            assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
            // The cancelled expansion leaves the current list empty, and the `.m3u` entry is never
            // requested.
            assertEquals(0, current(n).size());
            assertEquals(0, m3uRequests.get());
        }
    }

    /**
     * The service from the latest `start`. The cancel test sends its second intent to it.
     */
    private ServiceController<? extends IntentService> controller;

    private PlaylistManagerTest start(String n, Intent intent) {
        // Broadcasts are cleared on every start, so `await` cannot match a result from an earlier
        // intent or manager.
        received.clear();
        // A new manager instance is created and started per intent, with start id 1. The `return
        // this` lets `.await` be chained.
        controller = ServiceController.of(manager(n), intent).create().startCommand(0, 1);
        return this;
    }

    private Intent await(String broadcast) throws InterruptedException {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds in
        // all. This catches broadcasts the manager sends from off the main thread.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // Matched by suffix, so the same name works for any of the four managers'
                // prefixes.
                if (intent.getAction().endsWith("broadcast." + broadcast)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + broadcast + " in " + received);
    }

    private Intent action(String n, String action) {
        return new Intent("com.zenroZo.Audio" + n + ".PlaylistManager.action." + action);
    }

    private Intent load(String n, String file, long maxAge) {
        return action(n, "LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String n) {
        return action(n, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", "Audio" + n + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // The screens' track arrays, with "playlist" entries pointing at the test's server
    private Resources arrays() {
        Resources res = app.getResources();
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] types = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    // The first `.mp3` is an asset and later ones are downloadable files. Anything
                    // else is a list to expand.
                    types[i] = files[i].endsWith(".mp3") ? (i == 0 ? "asset" : "file") : "playlist";
                }
                // The resource ids 1 to 4 are the ones `expand` passes. Titles and descriptions
                // are four "T" strings, which covers every `files` array of up to four entries.
                return (id == 1) ? files : (id == 4) ? types : new String[] {"T", "T", "T", "T"};
            }
        };
    }

    private IntentService manager(String n) {
        switch (n) {
            case "600313": return new Audio600313_PlaylistManager() {
                @Override public Resources getResources() { return arrays(); } };
            case "601206": return new Audio601206_PlaylistManager() {
                @Override public Resources getResources() { return arrays(); } };
            case "601208": return new Audio601208_PlaylistManager() {
                @Override public Resources getResources() { return arrays(); } };
            default: return new Audio601211_PlaylistManager() {
                @Override public Resources getResources() { return arrays(); } };
        }
    }

    /**
     * The managers keep their current playlist in static state, and 600313 uses different accessor
     * names from the other three, so each case calls its own pair.
     */
    private static void setCurrent(String n, Playlist playlist) {
        switch (n) {
            case "600313": Audio600313_PlaylistManager.setPlaylist(playlist); break;
            case "601206": Audio601206_PlaylistManager.setCurrentPlaylist(playlist); break;
            case "601208": Audio601208_PlaylistManager.setCurrentPlaylist(playlist); break;
            default: Audio601211_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private static Playlist current(String n) {
        switch (n) {
            case "600313": return Audio600313_PlaylistManager.getPlaylist();
            case "601206": return Audio601206_PlaylistManager.getCurrentPlaylist();
            case "601208": return Audio601208_PlaylistManager.getCurrentPlaylist();
            default: return Audio601211_PlaylistManager.getCurrentPlaylist();
        }
    }
}
