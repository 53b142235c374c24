package com.zenroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.provider.Settings;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenroZo.AudioService.PlayerState;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio601206 screen, each run from the screen opened by its launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio601206Test extends ScreenTestBase {

    private HttpServer server;

    @Before
    public void open() throws Exception {
        launch(host.launcherIntent());
    }

    @After
    public void stopServer() {
        if (null != server) {
            server.stop(0);
        }
    }

    @Test
    public void opensWithTitlePlaylistControlsAndEmptyAdSlot() {
        assertEquals("Audio 601206", screen.getActionBar().getTitle());
        assertEquals(3, rows().getChildCount());
        assertEquals("Tone A", title(0));
        assertEquals("The stand-in stream server's live stream",
                ((TextView) row(2).findViewById(android.R.id.text2)).getText());
        assertEquals("No track selected", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        tapRow(1);

        assertEquals(PlayerState.Playing, host.player.getState());
        assertEquals("Tone E", host.player.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }
    @Test
    public void pauseAndPlayButtonsDriveThePlayerAndTheTimeBlinksWhilePaused() throws Exception {
        tapRow(0);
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
        assertEquals("Tone A", host.player.getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void nextAndPreviousGoThroughThePlayerOrMoveTheSelection() throws Exception {
        // The player holds another screen's list: the buttons only move this list's selection.
        host.player.setPlaylist(new Playlist.PlaylistBuilder("Other/playlist_1", "Other")
                .addTracks(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""},
                        new String[] {"asset"}).build());
        click(R.id.next);
        assertTrue(row(0).isActivated());
        assertEquals(PlayerState.Stopped, host.player.getState());

        tapRow(0);
        click(R.id.next);
        assertEquals("Tone E", host.player.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", host.player.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        run();
        assertTrue(host.player.getPosition() >= 1500 && host.player.getPosition() < 1600);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleFromButtonAndMenuIsKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        close();
        launch(host.launcherIntent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
    }

    @Test
    public void repeatCyclesFromTheButtonIsSetByTheMenuAndIsFollowedAtATracksEnd()
            throws Exception {
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tapRow(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        run();
        assertEquals(PlayerState.Playing, host.player.getState());
        assertEquals("Tone A", host.player.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
    }

    @Test
    public void stopFromTheMenuStopsThePlayer() throws Exception {
        tapRow(0);
        menu(R.id.stop);
        assertEquals(PlayerState.Stopped, host.player.getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }
    @Test
    public void shareTellsThePlayingTrackElseTheCurrentRowElseTheAppName() throws Exception {
        menu(R.id.share);
        assertEquals("Listening to Audio", shared());

        host.player.setPlaylist(null);
        click(R.id.next);
        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());

        tapRow(2);
        menu(R.id.share);
        assertEquals("Listening to Live stream http://127.0.0.1:8000/", shared());
    }

    @Test
    public void trackInfoShowsAnAssetsTitleAndDescription() throws Exception {
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog details = waitForDetails();
        assertEquals("Tone A", ((TextView) details.findViewById(R.id.title_text)).getText());
        assertEquals("A short A tone",
                ((TextView) details.findViewById(R.id.description_text)).getText());
        assertEquals(View.GONE, details.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,7,32,2,128,Band - Song</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The live row points at this test's server instead of the stream server's port.
        item(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog details = waitForDetails();
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Band - Song",
                ((TextView) details.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 7"
                        + nl + "Max listeners: 32" + nl + "Bitrate: 128 kbps",
                ((TextView) details.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void shareFromTheContextMenuTellsTheTrack() throws Exception {
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", shared());
    }

    @Test
    public void theInfoDialogAndTheStatusTextAreKeptAcrossRecreation() throws Exception {
        tapRow(1);
        contextMenu(0, R.string.audio_context_menu_track_info);
        waitForDetails();

        controller.recreate();
        screen = controller.get();
        run();
        assertEquals("Tone E", text(R.id.track_title));
        // Android shows a managed dialog again after recreation; Robolectric leaves that to us.
        screen.showDialog(2);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", ((TextView) details.findViewById(R.id.title_text)).getText());
        assertEquals("A short A tone",
                ((TextView) details.findViewById(R.id.description_text)).getText());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceBound() throws Exception {
        close();
        launch(host.launcherIntent().putExtra("AutoPlayTrack", 2));
        assertEquals(PlayerState.Playing, host.player.getState());
        assertEquals("Live stream", host.player.getCurrentItem().title);
        assertEquals("Live stream", text(R.id.track_title));
    }
    @Test
    public void aTrackBecomesRingtoneNotificationAndAlarmSoundOnceThePermissionsAreGiven()
            throws Exception {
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
        assertSoundSet(RingtoneManager.TYPE_RINGTONE);

        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(RingtoneManager.TYPE_ALARM);
    }

    /** Waits up to 10 s for SetRingtoneService to make a track the default sound of that type. */
    private void assertSoundSet(int type) throws Exception {
        waitFor(() -> null != RingtoneManager.getActualDefaultRingtoneUri(screen, type));
    }
    @Test
    public void audio600313IsTheSameScreenUnderItsOlderId() throws Exception {
        close();
        launch(new Intent(host.app, Audio600313.class));
        assertEquals("Audio 601206", screen.getActionBar().getTitle());
        tapRow(2);
        assertEquals("Live stream", host.player.getCurrentItem().title);
    }
}
