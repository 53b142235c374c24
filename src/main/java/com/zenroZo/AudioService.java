/*
 * Owns one MediaPlayer at a time and plays the tracks of the playlist it is given. It reacts to
 * the start commands and to the player's prepared, completion and error callbacks. Every state
 * change goes through setState, which copies the state into the playlist and broadcasts it; track
 * changes, the now-playing text, seeks and errors are broadcast as well. A PLAY naming a playlist
 * the service does not hold is parked in pendingPlay while a PendingIntent loads that playlist.
 * The static hooks, called from worker threads, then hand the playlist back on the main thread to
 * finish the request.
 */
package com.zenroZo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zenroZo.Playlist.AdvanceReason;
import com.zenroZo.Playlist.RepeatMode;
import com.zenroZo.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the screens' playlists in the background. The screens bind it with the START action and
 * drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports every change as a
 * local broadcast and shows the playing track in a foreground notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** What the player is doing. */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    /**
     * The get*Action methods hand these strings out, so screens build their command intents from
     * them.
     */
    private static final String ACTION_PLAY = "com.zenroZo.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.zenroZo.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.zenroZo.audio.action.STOP";
    private static final String ACTION_NEXT = "com.zenroZo.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.zenroZo.audio.action.PREVIOUS";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, reached by the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** The screens always set it to 0, a track's start, which is where every track starts. */
    public int startIndex;

    /**
     * Set by a short loss of focus while playing, or by setAutoResume; cleared when focus returns
     * and playback resumes.
     */
    private boolean autoResume;
    private Playlist playlist;
    /**
     * Replaced for each track by playTrack and released by releasePlayer; callbacks from an
     * earlier player fail the mp == player checks.
     */
    private MediaPlayer player;
    /** The player has its track ready, so it may start, pause and seek. */
    private boolean prepared;
    /**
     * Changed only through setState, so the playlist's copy and the STATE_CHANGED broadcast stay
     * in step with it.
     */
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * Taken from the PLAYER_TYPE extra of any command that has one and kept otherwise; the service
     * only echoes it in STATE_CHANGED.
     */
    private int playerType;

    // A PLAY request for a playlist the service does not hold waits here until it is loaded.
    private Intent pendingPlay;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /**
     * A short loss of audio focus pauses and, with auto-resume on, plays on when focus returns;
     * a lasting loss pauses for good.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int change) {
                    // Focus gain resumes playback only when autoResume is set and the player is
                    // paused; a pause the user asked for leaves autoResume as it was.
                    if (change == AudioManager.AUDIOFOCUS_GAIN) {
                        if (autoResume && (state == PlayerState.Paused)) {
                            autoResume = false;
                            resume();
                        }
                    } else if (state == PlayerState.Playing) {
                        pause();
                        // Example: AUDIOFOCUS_LOSS_TRANSIENT or LOSS_TRANSIENT_CAN_DUCK while
                        // playing pauses and sets autoResume, so the next GAIN plays on; a plain
                        // AUDIOFOCUS_LOSS clears it.
                        autoResume = (change != AudioManager.AUDIOFOCUS_LOSS);
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static playlist hooks; onDestroy clears it only if no newer instance
        // has taken its place.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Notification channels exist only from API 26; this one must be created before
        // showNotification posts to it, and low importance shows the player without a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing but return.
        String action = (null != intent) ? intent.getAction() : null;
        if (null != action) {
            // The current playerType is the default, so a command without the extra keeps it.
            playerType = intent.getIntExtra("com.zenroZo.extra.PLAYER_TYPE", playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else {
                // Any other command drops a play request still waiting for its playlist.
                pendingPlay = null;
                if (ACTION_PAUSE.equals(action)) {
                    pause();
                } else if (ACTION_STOP.equals(action)) {
                    stop();
                } else if (ACTION_NEXT.equals(action)) {
                    if (null != playlist) {
                        // NEXT moves on as a manual skip; if that leaves no valid index,
                        // playCurrent stops the player.
                        playlist.advance(AdvanceReason.MANUAL);
                        playCurrent();
                    }
                } else if (ACTION_PREVIOUS.equals(action)) {
                    if (null != playlist) {
                        playlist.previous();
                        playCurrent();
                    }
                }
            }
        }
        // Not sticky: a service killed by the system is not restarted with a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Releases the player and gives up focus even when stop() never ran.
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        // A newer instance may already be stored here, and it must not be cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager's worker thread when a saved playlist was loaded: a play
     * request waiting for this playlist starts its track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile field is read once, so the check and the posted task refer to the same
        // service.
        final AudioService service = instance;
        if ((null == service) || (null == playlist)) {
            return;
        }
        // The hook runs on a worker thread; posting to the main looper keeps pendingPlay, the
        // playlist and the player on one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent play = service.pendingPlay;
                // By the time the task runs, the service may be gone or the request dropped or
                // replaced; only a request still waiting for this playlist's id goes on.
                if ((instance == service) && (null != play)
                        && playlist.id.equals(play.getStringExtra("com.zenroZo.extra.PLAYLIST_ID"))) {
                    service.setPlaylist(playlist);
                    // play() now finds the playlist id matching and plays the requested track in
                    // it.
                    service.play(play);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread when a playlist was expanded: as for a loaded
     * one, a play request waiting for this playlist starts its track.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list that PLAY, NEXT and PREVIOUS work on; null leaves the service with none. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (null != playlist) {
            // The new playlist starts out with the service's current state.
            playlist.playerState = state;
        }
    }

    /** Whether playback paused by a short loss of audio focus goes on when focus returns. */
    public void setAutoResume(boolean enabled) {
        autoResume = enabled;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPlayingOrPreparing() {
        return (state == PlayerState.Playing) || (state == PlayerState.Preparing);
    }

    /** True while the track is read over the network rather than from the app or a file. */
    public boolean isStreaming() {
        // Any url starting with http in any case counts, so https and HTTP do too; asset tracks
        // never count.
        return hasTrack() && !currentItem.isAsset() && (null != currentItem.url)
                && currentItem.url.regionMatches(true, 0, "http", 0, 4);
    }

    /** True while a track is loaded in the player: preparing, playing or paused. */
    public boolean hasTrack() {
        return (null != player) && (null != currentItem);
    }

    /** The title of the track in the player; empty when none. */
    public String getNowPlayingText() {
        return (hasTrack() && (null != currentItem.title)) ? currentItem.title : "";
    }

    /** The position in the track in ms, -1 when no prepared track. */
    public int getPosition() {
        // Only a prepared player may be asked for its position or length; before prepare and after
        // release these return -1.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, -1 when unknown (no prepared track, or a live stream). */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before the track is prepared is dropped, and nothing is broadcast.
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast("com.zenroZo.broadcast.POSITION_CHANGED");
            intent.putExtra("com.zenroZo.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Sets the repeat mode of the service's playlist, which it follows at a track's end. */
    public void setRepeatMode(RepeatMode mode) {
        if (null != playlist) {
            // Without a playlist the mode is lost, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public RepeatMode getRepeatMode() {
        return (null != playlist) ? playlist.repeatMode : RepeatMode.OFF;
    }

    public ShuffleMode getShuffleMode() {
        return (null != playlist) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a callback from a player already released by playTrack or stop.
        if (mp != player) {
            return;
        }
        // Must be set before resume(), which checks it to choose between starting the track and
        // waiting.
        prepared = true;
        // A track paused while it was being prepared waits for PLAY
        if (state == PlayerState.Preparing) {
            resume();
        }
    }

    /** At a track's end the playlist moves on per its repeat mode; past the last it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // With no playlist there is no next track, so playback stops.
        if (null == playlist) {
            stop();
            return;
        }
        // The playlist chooses the next index by its own modes; an index past the end makes
        // playCurrent stop.
        playlist.advance(AdvanceReason.TRACK_ENDED);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            failed(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * PLAY with a PLAYLIST_ID (the download cache's autoplay) plays in that playlist, loading it
     * first when the service holds another. Otherwise it plays TRACK_INDEX (-1 or a bad index: the
     * current track, else the first); that track resumes when paused and goes on when playing.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra("com.zenroZo.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.zenroZo.extra.PLAYLIST_ID");
        // Any earlier parked request is dropped, so the newest PLAY wins.
        pendingPlay = null;
        if (null != playlistId) {
            // The playlist is already held: findTrack keeps the index unless the TITLE extra names
            // a different track.
            if ((null != playlist) && playlistId.equals(playlist.id)) {
                playTrack(findTrack(index, intent.getStringExtra("com.zenroZo.extra.TITLE")));
                return;
            }
            // Parked until a hook brings the playlist with this id, or another command drops it;
            // without a load intent it just waits.
            pendingPlay = intent;
            PendingIntent load = intent.getParcelableExtra("com.zenroZo.extra.PLAYLIST_LOAD_INTENT");
            if (null != load) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent can never bring the playlist, so the request is
                    // dropped.
                    pendingPlay = null;
                }
            }
            return;
        }
        if (null == playlist) {
            return;
        }
        // Example: index -1 with current index 3 plays track 3; with no valid current index it
        // tries 0, and an empty playlist then makes playTrack stop.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        boolean sameTrack = AudioItem.isSameTrack(playlist.getItem(index), currentItem);
        // Paused on this very track: it resumes where it stopped rather than being loaded again.
        if ((state == PlayerState.Paused) && sameTrack) {
            resume();
        } else if (isPlayingOrPreparing() && sameTrack) {
            // Already playing or preparing this track: only the playlist's index is updated, and
            // playback is not restarted.
            playlist.setCurrentIndex(index);
        } else {
            playTrack(index);
        }
    }

    /**
     * The index of the requested track: index itself unless the playlist holds another title
     * there, in which case the first track with that title (index when none has it).
     */
    private int findTrack(int index, String title) {
        AudioItem item = playlist.getItem(index);
        // A null title, or a title equal to that of the track at index, keeps index; a null item
        // falls through to the title search.
        if ((null == title) || ((null != item) && title.equals(item.title))) {
            return index;
        }
        for (int i = 0; i < playlist.size(); i++) {
            // Example: index 2 holds "B" and the title is "A", found at 0 and 5, so 0 is returned.
            if (title.equals(playlist.getItem(i).title)) {
                return i;
            }
        }
        // No track has the title, so the index is kept even if it is invalid; playTrack then stops
        // when no item is there.
        return index;
    }

    private void playCurrent() {
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Makes the track at index current and prepares it; it starts once prepared. */
    private void playTrack(int index) {
        // The index is set before the item is read, so a bad index leaves the playlist at it and
        // playback stops.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        if (null == item) {
            stop();
            return;
        }
        // The old player is released first; its late callbacks then fail the mp == player checks.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the screen is off; it needs the
        // WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset urls are relative to the playlist's folder: folder "tracks" and url
                // "a.mp3" open "tracks/a.mp3"; with no folder the url is used as it is.
                String path = ((null == folder) || folder.isEmpty()) ? item.url : folder + "/" + item.url;
                // openFd works only for assets stored uncompressed in the APK; for others it
                // throws an IOException, which fails the track.
                AssetFileDescriptor asset = getAssets().openFd(path);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                            asset.getLength());
                } finally {
                    // Closed right after setDataSource, which has taken the descriptor, offset and
                    // length it needs.
                    asset.close();
                }
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException | RuntimeException e) {
            failed(item);
            return;
        }
        // TRACK_CHANGED and the new title go out before the state turns Preparing.
        broadcastManager.sendBroadcast(newBroadcast("com.zenroZo.broadcast.TRACK_CHANGED"));
        sendNowPlayingText();
        setState(PlayerState.Preparing);
        // Preparing asynchronously keeps a stream from blocking the main thread; onPrepared starts
        // the track later.
        player.prepareAsync();
    }

    private void resume() {
        // Only a paused or preparing player can resume; when stopped or already playing this does
        // nothing.
        if ((null == player) || ((state != PlayerState.Paused) && (state != PlayerState.Preparing))) {
            return;
        }
        if (!prepared) {
            // paused before it was prepared: it starts once prepared
            setState(PlayerState.Preparing);
            return;
        }
        // Focus is requested each time playback starts, so focusListener hears of any later loss.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayerState.Playing);
        // Foreground state and the notification come only with actual playback; pause leaves
        // foreground and stop removes the notification.
        showNotification();
    }

    private void pause() {
        // Nothing to pause when stopped or already paused.
        if (!isPlayingOrPreparing()) {
            return;
        }
        // An unprepared player may not be paused; the Paused state alone makes onPrepared hold the
        // track back.
        if (prepared) {
            player.pause();
        }
        setState(PlayerState.Paused);
        // The notification stays, but the paused service may now be stopped by the system.
        stopForeground(false);
    }

    private void stop() {
        // Clearing the parked request keeps a playlist that arrives later from starting playback
        // after STOP.
        pendingPlay = null;
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        // currentItem is kept, but with the player gone hasTrack is false, so the now-playing text
        // sent next is empty.
        setState(PlayerState.Stopped);
        sendNowPlayingText();
        stopForeground(true);
        // The service stops itself, but it stays alive while screens are still bound to it.
        stopSelf();
    }

    /** A track that cannot be played stops the player and is reported with an ERROR. */
    private void failed(AudioItem item) {
        // Stops first, so the ERROR broadcast comes after STATE_CHANGED Stopped.
        stop();
        Intent intent = newBroadcast("com.zenroZo.broadcast.ERROR");
        intent.putExtra("com.zenroZo.extra.ERROR_MESSAGE", getString(R.string.error_playing_track,
                ((null != item) && (null != item.title)) ? item.title : ""));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (null != player) {
            player.release();
            player = null;
            // Until a new track is prepared, position and duration read -1 and seeks are dropped.
            prepared = false;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (null != playlist) {
            // The playlist is kept at the same state as the service.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("com.zenroZo.broadcast.STATE_CHANGED");
        intent.putExtra("com.zenroZo.extra.STATE", newState.name());
        intent.putExtra("com.zenroZo.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast("com.zenroZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.zenroZo.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Puts the service in the foreground with the playing track's text; a tap opens the app. */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        // A package without a launch activity gets a notification with no tap action.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (null != open) {
            open.putExtra("fromNotification", true);
            // FLAG_IMMUTABLE exists only from API 23; newer platforms require a PendingIntent to
            // say whether it is mutable.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        Notification notification = builder.build();
        // From API 29 the call names the media playback type, which must also be declared for the
        // service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
