package com.zenroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenroZo.AudioService.PlayerState;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Audio601208 and Audio601211 screens, each run from the screen its launcher
 * entry opens. The stream server's address in the screens' lists is this test's server here.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest extends ScreenTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {"601208"}, new Object[] {"601211"});
    }

    private final String id;
    /** Audio601211's list has a remote .pls entry, expanded by its playlist manager. */
    private final boolean expandable;
    private HttpServer server;
    private String base;
    private final AtomicInteger listRequests = new AtomicInteger();
    private volatile CountDownLatch listHeld = new CountDownLatch(0);
    private int live;

    public AudioScreensTest(String id) {
        this.id = id;
        this.expandable = "601211".equals(id);
    }

    @Before
    public void open() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host.services.put(Audio601211_PlaylistManager.class.getName(), ServiceController.of(
                new Audio601211_PlaylistManager() {
                    @Override
                    public Resources getResources() {
                        return atTestServer(super.getResources());
                    }
                }, null).create().get());
        launch(launcherIntent());
        live = rows().getChildCount() - 1;
        item(live).url = expandable ? item(live).url : base;
    }

    @After
    public void closeAndStopServer() throws Exception {
        listHeld.countDown();
        closeScreen();
        server.stop(0);
    }

    /** The stream server's .pls (held while listHeld is up) and status page. */
    private void serve(HttpExchange exchange) throws java.io.IOException {
        String page = "<html><body>3,1,7,32,2,128,Band - Song</body></html>";
        if (exchange.getRequestURI().getPath().endsWith(".pls")) {
            listRequests.incrementAndGet();
            try {
                listHeld.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            page = "[playlist]\nNumberOfEntries=1\nFile1=" + base + ";\nTitle1=Test FM\n";
        }
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The screens' arrays with the stream server's address replaced by this test's server. */
    private Resources atTestServer(Resources res) {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int arrayId) {
                String[] entries = super.getStringArray(arrayId);
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = entries[i].replace("http://127.0.0.1:8000/", base);
                }
                return entries;
            }
        };
    }

    /** The intent of this screen's launcher entry, which is labelled with its title. */
    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        PackageManager pm = host.app.getPackageManager();
        for (ResolveInfo entry : pm.queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals("com.zenroZo.Audio" + id)) {
                assertEquals("Audio " + id, entry.loadLabel(pm).toString());
                return new Intent(main).setClassName(host.app, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new AssertionError("no launcher entry for Audio" + id);
    }

    @Test
    public void opensWithTitlePlaylistControlsAndEmptyAdSlot() {
        assertEquals("Audio " + id, screen.getActionBar().getTitle());
        assertEquals(expandable ? 2 : 3, rows().getChildCount());
        assertEquals(expandable ? "Station Ident" : "Morning Tone", title(0));
        assertEquals(expandable ? "Test FM" : "Live stream", title(live));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void aTappedRowPlaysTheButtonsAndStopDriveItAndTheTimeBlinksWhilePaused()
            throws Exception {
        tapRow(1);
        assertEquals(PlayerState.Playing, host.player.getState());
        assertEquals(title(1), host.player.getCurrentItem().title);
        assertEquals(title(1), text(R.id.track_title));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(row(1).isActivated() && !row(0).isActivated());

        click(R.id.pause);
        assertEquals(PlayerState.Paused, host.player.getState());
        assertTrue(shown(R.id.play));
        View elapsed = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != elapsed.getVisibility());

        click(R.id.play);
        assertEquals(PlayerState.Playing, host.player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        menu(R.id.stop);
        assertEquals(PlayerState.Stopped, host.player.getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextPreviousAndTheSeekBar() throws Exception {
        host.player.setPlaylist(null);
        click(R.id.next);
        assertTrue(row(0).isActivated());
        assertEquals(PlayerState.Stopped, host.player.getState());

        tapRow(0);
        click(R.id.next);
        assertEquals(title(1), host.player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(title(0), host.player.getCurrentItem().title);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        run();
        assertTrue(host.player.getPosition() >= 1500 && host.player.getPosition() < 1600);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAndGivenToThePlayer() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
    }

    @Test
    public void shareTellsThePlayingTrackElseTheCurrentRowElseTheAppName() throws Exception {
        host.player.setPlaylist(null);
        menu(R.id.share);
        assertEquals("Listening to Audio", shared());
        click(R.id.next);
        menu(R.id.share);
        assertEquals("Listening to " + title(0), shared());
        tapRow(live);
        menu(R.id.share);
        assertEquals("Listening to " + title(live) + " " + item(live).url, shared());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to " + title(0), shared());
    }

    @Test
    public void trackInfoShowsAnAssetsTextsAndALiveStreamsStatusPage() throws Exception {
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog details = waitForDetails();
        assertEquals(title(0), ((TextView) details.findViewById(R.id.title_text)).getText());
        assertEquals(item(0).description,
                ((TextView) details.findViewById(R.id.description_text)).getText());
        assertEquals(View.GONE, details.findViewById(R.id.shoutcast_text).getVisibility());
        details.findViewById(android.R.id.button1).performClick();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every showDialog. Dropping it makes the next one be created and prepared.
        screen.removeDialog(2);

        contextMenu(live, R.string.audio_context_menu_track_info);
        details = waitForDetails();
        String nl = System.getProperty("line.separator");
        assertEquals(title(live) + nl + nl + "Band - Song",
                ((TextView) details.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 7"
                        + nl + "Max listeners: 32" + nl + "Bitrate: 128 kbps",
                ((TextView) details.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void aTrackBecomesRingtoneAndAlarmSoundOnceThePermissionsAreGiven() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        waitFor(() -> null != RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        waitFor(() -> null != RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void anExpandableListIsLoadedWhenUnderADayOldElseExpandedAndRefreshExpandsItAgain()
            throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        if (!expandable) {
            assertNull(refresh);
            assertEquals(0, listRequests.get());
            return;
        }
        // Opened with no saved copy: expanded from the stream server's list, then saved.
        assertEquals(1, listRequests.get());
        waitFor(() -> Audio601211_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // Leaving saves the list again (made old first, so the new save shows).
        age();
        close();
        waitFor(() -> savedAt() > System.currentTimeMillis() - 86400000L);
        age();
        launch(launcherIntent());
        assertEquals(2, listRequests.get());
        waitFor(() -> Audio601211_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        close();
        launch(launcherIntent());
        assertEquals(2, listRequests.get());
        assertEquals("Test FM", title(1));

        listHeld = new CountDownLatch(1);
        MenuItem busy = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        menu(R.id.refresh);
        waitFor(() -> listRequests.get() == 3);
        assertTrue(busy.getActionView() instanceof ProgressBar);
        listHeld.countDown();
        waitFor(() -> null == busy.getActionView());
        assertEquals(2, rows().getChildCount());
    }

    private File savedCopy() {
        return new File(host.app.getFilesDir(), "Audio601211_playlist.json");
    }

    private long savedAt() {
        try {
            return new JSONObject(new String(Files.readAllBytes(savedCopy().toPath()), "UTF-8"))
                    .getLong("timestamp");
        } catch (Exception e) {
            return 0;
        }
    }

    /** Makes the saved copy two days old. */
    private void age() throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedCopy().toPath()), "UTF-8"));
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(savedCopy().toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void theInfoDialogAndTheStatusTextAreKeptAcrossRecreation() throws Exception {
        tapRow(1);
        contextMenu(0, R.string.audio_context_menu_track_info);
        waitForDetails();
        String first = title(0);

        controller.recreate();
        screen = controller.get();
        waitFor(() -> rows().getChildCount() > 0);
        assertEquals(title(1), text(R.id.track_title));
        // Android shows a managed dialog again after recreation; Robolectric leaves that to us.
        screen.showDialog(2);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(first, ((TextView) details.findViewById(R.id.title_text)).getText());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceBound() throws Exception {
        String wanted = title(live);
        close();
        launch(launcherIntent().putExtra("AutoPlayTrack", live));
        waitFor(() -> PlayerState.Playing == host.player.getState());
        assertEquals(wanted, host.player.getCurrentItem().title);
        assertEquals(wanted, text(R.id.track_title));
    }
}
