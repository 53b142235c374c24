/*
 * Base for screen tests. Each test gets a fresh ScreenHost and a local HTTP server that answers
 * every path with page(path), and opens a screen with launch. The helpers that drive the screen
 * each end with run, so started services and looper work settle before assertions. waitFor adds
 * real sleeps because some work finishes on other threads. The assert helpers bundle checks that
 * several screens share, and @After closes the screen before it stops the server.
 */
package com.zenroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenroZo.AudioService.PlayerState;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the screen tests share: a host whose player takes every track as two seconds long, a
 * stand-in stream server on 127.0.0.1, the open screen, and the user's taps, clicks, menus and
 * waits on it.
 */
abstract class ScreenTestBase {

    /** The stream server's status page: online, 3 listeners (2 unique), peak 7, max 32, 128 kbps. */
    static final String STATUS_PAGE = "<html><body>3,1,7,32,2,128,Band - Song</body></html>";

    ScreenHost host;
    ActivityController<AndromoActivity> controller;
    AndromoActivity screen;
    HttpServer server;
    /** The stand-in stream server's address, "http://127.0.0.1:port/". */
    String base;

    @Before
    public void hostAndStreamServer() throws Exception {
        // Robolectric plays nothing, and an asset reaches the player as a fresh file descriptor,
        // so every data source gets the same media info: two seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = new ScreenHost();
        // Port 0 lets the system choose a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The header must carry the UTF-8 byte count, not the character count, because exactly
            // these bytes are written.
            byte[] bytes = page(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Read after start, so base carries the port that was actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void closeScreenAndStopServer() throws Exception {
        // LocalBroadcastManager outlives the test: the screen's receivers must go with it.
        if (null != controller) {
            close();
        }
        // stop(0) closes at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** The stand-in stream server's page at that path: the status page. */
    String page(String path) {
        // Every path gets the same page; a subclass can override this to serve other pages.
        return STATUS_PAGE;
    }

    /** Opens the screen and waits up to 10 s for its list. */
    void launch(Intent intent) throws Exception {
        controller = host.launch(intent);
        screen = controller.get();
        // The list counts as loaded once the RecyclerView has at least one laid-out child.
        waitFor(() -> rows().getChildCount() > 0);
    }

    void close() throws Exception {
        // Runs pause, stop, destroy in the order a screen is left. The null keeps
        // closeScreenAndStopServer from closing twice, and run then delivers anything the teardown
        // started.
        controller.pause().stop().destroy();
        controller = null;
        run();
    }

    void run() throws Exception {
        host.run();
        // The 20 ms of looper time also runs messages posted with short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the app for up to 10 s until done, then asserts it is. */
    void waitFor(BooleanSupplier done) throws Exception {
        // At most 200 rounds with a 50 ms real sleep each, about 10 s, and each round also
        // advances the looper by 20 ms. done is checked before each sleep, so a condition already
        // met costs no waiting.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            run();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        // Child indexes equal adapter positions only while the list shows its first row at the
        // top.
        return rows().getChildAt(position);
    }

    String title(int position) {
        return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
    }

    AudioItem item(int position) {
        // Reads the adapter's data rather than a row view, so it also works for rows that are not
        // laid out.
        return ((PlaylistAdapter) rows().getAdapter()).getItem(position);
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    boolean shown(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    void click(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        run();
    }

    void tapRow(int position) throws Exception {
        row(position).performClick();
        run();
    }

    void menu(int itemId) throws Exception {
        // Goes through the shadow, so the activity's menu-item handler runs without the menu being
        // opened.
        shadowOf(screen).clickMenuItem(itemId);
        run();
    }

    /** Long-presses the row and picks the entry with that label from its context menu. */
    void contextMenu(int position, int label) throws Exception {
        // The long press must report that it was handled, and the context menu is taken to be the
        // latest dialog, an AlertDialog with a list.
        assertTrue(row(position).performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = screen.getString(label);
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are compared by their string form against the label resolved from resources,
            // so the text must match exactly.
            if (wanted.equals(String.valueOf(entries.getItemAtPosition(i)))) {
                shadowOf(entries).performItemClick(i);
                run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + wanted);
    }

    String preference(String key) {
        // Mode 0 is private. Returns null when the key was never written.
        return screen.getSharedPreferences("com.zenroZo.AudioActivity", 0).getString(key, null);
    }

    /** The text of the share intent the screen started. */
    String shared() {
        // Takes the next started activity off the shadow's queue, so two calls read two different
        // starts.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Drags the seek bar to 1.5 s, and asserts the player and the elapsed time follow. */
    void assertTheSeekBarSeeks() throws Exception {
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a user drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        run();
        // The 1500 to 1599 ms window allows playback to move on during run's 20 ms of looper time.
        // The text expects 1500 ms to show as "0:01".
        assertTrue(host.player.getPosition() >= 1500 && host.player.getPosition() < 1600);
        assertEquals("0:01", text(R.id.time_current));
    }

    /** Asserts the player plays the row's track, and the controls and the list follow it. */
    void assertPlaysRow(int position, int otherPosition) {
        assertEquals(PlayerState.Playing, host.player.getState());
        assertEquals(title(position), host.player.getCurrentItem().title);
        assertEquals(title(position), text(R.id.track_title));
        // The 2000 ms from the media info provider shows as "0:02", and the seek bar's max is that
        // duration in ms.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // Only the playing row may be activated; the other position must not be.
        assertTrue(row(position).isActivated() && !row(otherPosition).isActivated());
    }

    /** Pauses and plays with the buttons: the elapsed time blinks while paused, not after. */
    void assertPauseAndPlayButtons() throws Exception {
        click(R.id.pause);
        assertEquals(PlayerState.Paused, host.player.getState());
        assertTrue(shown(R.id.play));
        View elapsed = screen.findViewById(R.id.time_current);
        // Two half-second samples taken while paused must differ in visibility, so the elapsed
        // time toggles within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != elapsed.getVisibility());

        click(R.id.play);
        assertEquals(PlayerState.Playing, host.player.getState());
        assertTrue(shown(R.id.pause));
        // After a full second of playing, the elapsed time must be visible, so the blinking has
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    /** Stops with the menu: the player stops and the controls are reset. */
    void assertStopFromTheMenu() throws Exception {
        menu(R.id.stop);
        assertEquals(PlayerState.Stopped, host.player.getState());
        assertTrue(shown(R.id.play));
        // "0:00" shows that the position went back to the start.
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * Recreates the screen, as on a configuration change, runs the app as launch does, and waits
     * up to 10 s for its list.
     */
    void recreate() throws Exception {
        // recreate replaces the activity instance, so screen must be read again or the helpers
        // would query the destroyed one.
        controller.recreate();
        screen = controller.get();
        run();
        waitFor(() -> rows().getChildCount() > 0);
    }

    /** Picks Track info for the row and waits up to 10 s for the details dialog. */
    Dialog trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title_text check tells the details dialog apart from the context-menu dialog
            // that was latest just before.
            return (null != dialog) && dialog.isShowing()
                    && (null != dialog.findViewById(R.id.title_text));
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The details dialog after recreation. */
    Dialog detailsShownAgain() {
        // Android shows a managed dialog again after recreation; Robolectric leaves that to us.
        screen.showDialog(2);
        return ShadowDialog.getLatestDialog();
    }

    static String detail(Dialog details, int viewId) {
        return ((TextView) details.findViewById(viewId)).getText().toString();
    }

    /** Asserts the details show the live stream's song and figures from STATUS_PAGE. */
    static void assertStatusPage(Dialog details, String title) {
        // Lines are compared using the platform line separator, with a blank line between the
        // title and the song.
        String nl = System.getProperty("line.separator");
        assertEquals(title + nl + nl + "Band - Song", detail(details, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 7"
                        + nl + "Max listeners: 32" + nl + "Bitrate: 128 kbps",
                detail(details, R.id.shoutcast_text));
    }

    /**
     * Picks a sound entry from the row's context menu while the app may not write settings:
     * asserts the rationale, the settings screen and the storage request, grants each, and waits
     * for the track to become the default sound of that type.
     */
    void setSoundGrantingPermissions(int position, int label, int type) throws Exception {
        // Mounted storage and a denied write-settings op set up the path under test: the rationale
        // dialog comes first, then the settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(position, label);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                shadowOf(ask).getMessage());
        // Accepting the rationale must start the system's manage-write-settings screen for a
        // result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result comes back, so the screen sees the grant when it
        // checks on return.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // The screen is then expected to ask for storage access. The grant goes into the
        // application shadow before the result callback, so a later permission check agrees with
        // it.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertSoundSet(type);
    }

    /** Waits up to 10 s for SetRingtoneService to make a track the default sound of that type. */
    void assertSoundSet(int type) throws Exception {
        // The URI stays null until a default of that type has been set.
        waitFor(() -> null != RingtoneManager.getActualDefaultRingtoneUri(screen, type));
    }
}
