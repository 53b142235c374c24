/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, while cancel requests are handled at once in onStartCommand on the main thread. Each
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * helpers can report progress to other components without a service instance. The last loaded or
 * expanded playlist is kept in a static field, and EXPAND and SAVE read it, so a LOAD (or
 * setCurrentPlaylist) must come first. Results go out as local broadcasts, and AudioService is
 * told directly about loaded and expanded playlists.
 */
package com.zenroZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to load, expand and save playlists, and to pass them on to {@link AudioService}.
 */
public class Audio601211_PlaylistManager extends IntentService {
    // Intent parameters
    private static final String ACTION_PREFIX = "com.zenroZo.Audio601211.PlaylistManager.";
    /**
     * Extra keys are built on this prefix, and the literal keys in onHandleIntent and
     * createLoadIntent spell out the same text, so they must change together.
     */
    private static final String EXTRA_PREFIX = "com.zenroZo.PlaylistManager.extra.";

    // Service actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcasts
    private static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // Extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save so that onStartCommand and onDestroy, running on the main
     * thread, can reach the storage in use and mark it cancelled.
     */
    private volatile Playlist.PlaylistStorage playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set, every later intent handled by this same instance sees it as cancelled.
     */
    private volatile boolean cancelled;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Current Playlist (the last one loaded or expanded)
    private static Playlist currentPlaylist;

    public Audio601211_PlaylistManager() {
        super("Audio601211_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio601211_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Quit if {@link #ACTION_CANCEL} action received.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, because queued intents wait until the
        // current load or expansion finishes. The cancel intent is still passed to super and
        // queued, where onHandleIntent matches no action for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                // Lets the load branch see the cancel through isCancelled once loadPlaylist
                // returns.
                playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels any running load or expansion; a running save is left to finish.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())
                )
        {
            playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Convenience method to check if we're currently busy expanding a playlist outside this Service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to check if we're currently busy loading or expanding a playlist
     * outside this Service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to check if we're currently busy saving or expanding a playlist
     * outside this Service.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads/expands/saves a {@link Playlist}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validating the filename so LOADING is persisted even for a request
                // that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms, which is 24 hours.
                long maxPlaylistAgeMillis = intent.getLongExtra(
                        "com.zenroZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // broadcastError leaves out a null filename, so receivers of a null-filename error
                // get only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                // Cancellation wins over any result, including a cancelled expander left from an
                // earlier EXPAND request.
                if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // Include the filename so receivers know what we were loading
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status says why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the store reports failure without throwing.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpanded = Audio601211_PlaylistManager.getCurrentPlaylist();
                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String unexpandedPlaylistId = unexpanded.id;
                // A missing id stays 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must pass all four ids.
                int contentFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // With a null filename the extra is still read; if it is true, savePlaylist gets
                // null and reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(expandedFilename) ?
                        false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                } else if (unexpanded != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so a cancel arriving during addTracks or build can reach
                        // it.
                        expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);
                        if (expander != null) {
                            String[] contentFiles = res.getStringArray(contentFilesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            // The expanded playlist keeps the source playlist's id, name and these
                            // properties; only the tracks come from resources.
                            expander.directory = unexpanded.directory;
                            expander.trackType = unexpanded.trackType;
                            expander.reciter = unexpanded.reciter;
                            expander.rewaya = unexpanded.rewaya;
                            expanded = expander.addTracks(contentFiles, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked before the result, so a playlist built after a cancel is thrown away.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, before currentPlaylist is
                    // switched to it.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so status goes on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        savePlaylist(expanded, expandedFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                Playlist playlist = Audio601211_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        // Assigned before loading so a cancel can mark it while load is still running.
        playlistStore = new Playlist.PlaylistStorage();
        if (playlistStore != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the
                // playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // A non-positive maximum age means any age is accepted
                    long age = currentTimeMillis - playlistStore.timestamp;
                    // With the default 86,400,000 ms and a timestamp 25 hours old, age is
                    // 90,000,000, so the playlist is STALE and null is returned. A timestamp in
                    // the future gives a negative age and is also stale; a maximum of 0, as
                    // createLoadIntent sends, accepts any age.
                    boolean isStale = maxPlaylistAgeMillis > 0 &&
                            (age < 0 || age > maxPlaylistAgeMillis);

                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance; the persisted copy serves readStatus in other
        // components.
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.zenroZo.Audio601211.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after sees the new value;
                // blocking here is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = null;
        SharedPreferences sp = ctx.getSharedPreferences("com.zenroZo.Audio601211.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // The stored name must match a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field like a load's store, so onDestroy sees it, though status SAVING
            // keeps it from being cancelled there.
            playlistStore = new Playlist.PlaylistStorage(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returns so the success path does not fall into the error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached both on bad input and on an IOException while writing.
        broadcastError(filename, null);
    }

    // Intent factories
    static Intent createLoadIntent(Context ctx, String filename) {
        // Explicit component, so the intent starts this service only.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio601211_PlaylistManager.class);
        intent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", filename);
        // Zero turns off the staleness check in loadPlaylist, so a playlist of any age loads.
        intent.putExtra("com.zenroZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast name here starts with this prefix, so callers can build them the
     * same way.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
