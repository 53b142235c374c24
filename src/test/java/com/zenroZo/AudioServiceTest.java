/*
 * Drives the player service the way the screens do: it is started and bound once, then given
 * command intents, and every local broadcast it sends is recorded. Robolectric's
 * `ShadowMediaPlayer` stands in for media playback, using the durations and preparation delays
 * registered per file. `send` routes each intent through `startService` and the controller's
 * `startCommand`, then runs the main looper so the resulting state changes and broadcasts happen
 * before the asserts. `states()` turns the recorded STATE_CHANGED broadcasts into the order of
 * states the tests compare.
 */
package com.zenroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenroZo.AudioService.PlayerState;
import com.zenroZo.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player service, started, bound and driven with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Each path is registered with the media shadow in setup: 1000 ms long, with no preparation
     * delay.
     */
    private static final String[] FILES = {"/music/one.mp3", "/music/two.mp3", "/music/three.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper in arrival order. Tests read its last entry or
     * filter it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Incremented per `send`, so each command gets a new start id, as a real system would give.
     */
    private int startId;

    @Before
    public void bindAsTheScreensDo() {
        for (String file : FILES) {
            // `MediaInfo(1000, 0)` is a duration of 1000 ms and a preparation delay of 0 ms. The
            // shadow player therefore prepares at once and reaches the end after 1000 ms of looper
            // time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Intent start = new Intent("com.zenroZo.audio.action.START", null, app, AudioService.class);
        // Player type 0 is also checked on every state broadcast in `states()`.
        start.putExtra("com.zenroZo.extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Robolectric's `bindService` is answered with the binder from the created service's own
        // `onBind`, so the connection below hands back that same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), controller.get().onBind(start));
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is unwrapped to the live service object, so tests can call its
                // methods directly.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter("com.zenroZo.broadcast.STATE_CHANGED");
        filter.addAction("com.zenroZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.zenroZo.broadcast.POSITION_CHANGED");
        filter.addAction("com.zenroZo.broadcast.TRACK_CHANGED");
        filter.addAction("com.zenroZo.broadcast.ERROR");
        // CATEGORY_DEFAULT is added to the filter as well as the actions, so the service's
        // broadcasts are expected to carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Runs the queued bind callback so `service` is set before any test starts.
        idle();
        // Drops the start intents recorded during setup, so `getNextStartedService` in `send` and
        // in the autoplay test returns only intents that the test itself caused.
        shadowOf(app).clearStartedServices();
    }

    private static Playlist playlist(RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio601206/playlist_1", "Test");
        builder.repeatMode = repeatMode;
        // `new String[3]` gives three null descriptions. All three tracks are of type "file" and
        // match the registered `FILES`.
        return builder.addTracks(FILES, new String[] {"One", "Two", "Three"}, new String[3],
                new String[] {"file", "file", "file"}).build();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the intent as a screen does (startService) and lets the service handle it. */
    private void send(Intent intent) {
        app.startService(intent);
        // The intent recorded by `startService` is given to the existing service instance, as a
        // real start would be.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        idle();
    }

    private Intent command(String action) {
        return new Intent(action, null, app, service.getClass());
    }

    private void playTrack(Playlist list, int index) {
        service.setPlaylist(list);
        // Playback starts from the given track index rather than an earlier starting index.
        service.startIndex = 0;
        service.setAutoResume(false);
        Intent play = command(service.getPlayAction());
        play.putExtra("com.zenroZo.extra.TRACK_INDEX", index);
        send(play);
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if ("com.zenroZo.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                // Every state broadcast must name player type 0, so a wrong type fails inside
                // `states()` rather than later.
                assertEquals(0, intent.getIntExtra("com.zenroZo.extra.PLAYER_TYPE", -1));
                states.add(intent.getStringExtra("com.zenroZo.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playPauseAndResumeWithStateBroadcastsAndNotification() {
        assertEquals("com.zenroZo.audio.action.PLAY", service.getPlayAction());
        playTrack(playlist(RepeatMode.OFF), 1);

        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The track change is broadcast before the now-playing text: index 0 is TRACK_CHANGED and
        // index 1 carries "Two".
        assertEquals("com.zenroZo.broadcast.TRACK_CHANGED", broadcasts.get(0).getAction());
        assertEquals("Two", broadcasts.get(1).getStringExtra("com.zenroZo.extra.NOW_PLAYING_TEXT"));

        send(command(service.getPauseAction()));
        assertTrue(service.isPaused());
        // Play on the paused track resumes it without preparing it again.
        playTrack(service.getPlaylist(), 1);
        assertTrue(service.isPlaying());
        // The states are Preparing and Playing, then Paused, then Playing again. There is no
        // second Preparing, which shows the resume did not reload the track.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());

        service.seekTo(400);
        idle();
        assertEquals(400, service.getPosition());
        // The seek's POSITION_CHANGED is expected to be the newest broadcast.
        Intent position = broadcasts.get(broadcasts.size() - 1);
        assertEquals(400, position.getIntExtra("com.zenroZo.extra.SEEK_POSITION", -1));

        send(command(service.getStopAction()));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After stop the position reads -1, and the service leaves the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseWhilePreparingHoldsTheTrackUntilPlay() {
        // Re-registers track one with a 500 ms preparation delay. Preparing is still under way
        // when the pause arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[0]),
                new ShadowMediaPlayer.MediaInfo(1000, 500));
        playTrack(playlist(RepeatMode.OFF), 0);
        send(command(service.getPauseAction()));
        // 600 ms is past the 500 ms preparation delay, so preparation has finished by now. The
        // service must still report paused rather than start playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(service.isPaused());

        playTrack(service.getPlaylist(), 0);
        assertTrue(service.isPlaying());
        // Playing appears only after the explicit play. No Playing state was broadcast between
        // Preparing and Paused.
        assertEquals(List.of("Preparing", "Paused", "Playing"), states());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist(RepeatMode.ALL_TRACKS);
        playTrack(list, 2);
        // With ALL_TRACKS, `next` from the last index (2) wraps to 0, and `previous` from 0 wraps
        // back to 2 ("Three").
        send(command(service.getNextAction()));
        assertEquals(0, list.getCurrentIndex());
        assertEquals("One", service.getCurrentItem().title);
        send(command(service.getPreviousAction()));
        assertEquals("Three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.OFF);
        // With repeat off, `next` from the last track stops the player instead of wrapping.
        send(command(service.getNextAction()));
        assertTrue(service.isStopped());
    }

    @Test
    public void trackEndRepeatsOneTrackAndStopsAfterTheLastWhenOff() {
        Playlist list = playlist(RepeatMode.ONE_TRACK);
        playTrack(list, 1);
        // 1100 ms passes the 1000 ms duration once. ONE_TRACK replays "Two", which gives a second
        // Preparing/Playing pair.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());

        list.repeatMode = RepeatMode.OFF;
        // The mode is changed on the playlist object itself, and the service reads it at the next
        // track end. "Two" (index 1) moves on to "Three", and the end of "Three" stops the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Three", service.getCurrentItem().title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndStops() {
        // The media shadow throws this IOException when the data source is set for track one.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[0]), new IOException("gone"));
        playTrack(playlist(RepeatMode.ALL_TRACKS), 0);
        assertTrue(service.isStopped());
        // The ERROR broadcast is the newest one, and its message names the track by title.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.zenroZo.broadcast.ERROR", error.getAction());
        assertEquals("Unable to play One", error.getStringExtra("com.zenroZo.extra.ERROR_MESSAGE"));
    }

    @Test
    public void autoplayLoadsThePlaylistThroughItsManagerThenPlays() throws Exception {
        Playlist saved = playlist(RepeatMode.OFF);
        // The playlist is written to the same file name that the load intent below reads.
        new Playlist.PlaylistStorage(saved).save(app, "Audio601206_playlist.json");

        // The intent the screens hand to the download cache, which sends it when the file is in.
        Intent play = new Intent("com.zenroZo.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.zenroZo.extra.TRACK_INDEX", 2);
        play.putExtra("com.zenroZo.extra.PLAYER_TYPE", 0);
        play.putExtra("com.zenroZo.extra.PLAYLIST_ID", saved.id);
        play.putExtra("com.zenroZo.extra.PLAYLIST_MANAGER_PREFIX",
                Audio601206_PlaylistManager.getActionPrefix());
        play.putExtra("com.zenroZo.extra.TITLE", "Three");
        // The load intent is wrapped in a PendingIntent, so the service can start the manager
        // without knowing its class.
        play.putExtra("com.zenroZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio601206_PlaylistManager.createLoadIntent(app, "Audio601206_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        send(play);
        // No playlist is loaded yet, so the play cannot start. The service stays stopped and
        // starts the playlist manager's LOAD intent instead.
        assertTrue(service.isStopped());

        Intent load = shadowOf(app).getNextStartedService();
        assertEquals("com.zenroZo.Audio601206.PlaylistManager.action.LOAD", load.getAction());
        // The manager's `onHandleIntent` is called directly on the test thread, so the load
        // finishes before `idle` delivers its result to the player.
        Robolectric.buildService(Audio601206_PlaylistManager.class, load).create().get()
                .onHandleIntent(load);
        idle();
        assertEquals(saved.id, service.getPlaylist().id);
        // Track index 2 from the play intent is applied to the loaded list once it arrives, which
        // gives "Three".
        assertEquals("Three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
