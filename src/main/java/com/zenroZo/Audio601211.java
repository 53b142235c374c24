/*
 * Drives a playlist-based audio screen: it shows the tracks in a RecyclerView, binds to
 * AudioService for playback, and mirrors that service's state in a bottom bar of play, pause,
 * skip, seek, time and title controls. The playlist is either built directly from resource arrays
 * or, when expandable, loaded from and expanded into a saved JSON file by
 * Audio601211_PlaylistManager, whose results arrive as local broadcasts. onStart binds the service
 * and registers three receivers, and onStop undoes both, so any callback that touches audioService
 * must tolerate it being null. Shuffle and repeat modes persist in shared preferences and are
 * pushed to both the activity's playlist and the service's copy. Context-menu actions cover cache
 * downloads, per-track playback, sharing, a track-info dialog, and setting a track as ringtone,
 * notification or alarm sound through a two-step permission flow.
 */
package com.zenroZo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/*
    Audio Activity Class
 */

public class Audio601211 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuCreator {

    private static boolean debugMode = true;

    /**
     * One helper instance, held statically, is shared by every instance of this activity, and
     * isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Activity Interface Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed style key "material" to the shared helper and returns its answer
        // unchanged.
        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * Parent class names come from the resource array activity_000_classes, so the set of possible
     * parent screens is configured in resources rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources r = getResources();
        String[] classNames = r.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    /**
     * Analytics reports this screen under its localized title resource, the same one onCreate puts
     * in the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio601211_activity_title);
    }

    /**
     * Called by the base class to install the layout. audio_main must contain the music_controls
     * stub, the recycler and the contentAdLayout that onCreate looks up, because onCreate calls
     * methods on the recycler it finds there.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Instance variables ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    int appNameResId = -1;

    /**
     * Set only from onToolbarSwatchReady, and only when the swatch is not -1.
     */
    private int toolbarColor; // background color for music controls

    /**
     * normalColor tints the play, pause and skip buttons and the title and time texts. activeColor
     * tints the shuffle and repeat buttons in applyColors, and those indicators in their off
     * states. applyColors recomputes both, and onCreate calls it with -1 before any swatch
     * arrives.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;

    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType, so STREAM is only the value
     * before the first onStart.
     */
    private PlayerType downloadMode = PlayerType.STREAM;

    /**
     * Used to register and unregister the three receivers in onStart and onStop. It is fetched in
     * onCreate, so it is non-null by the time onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    // Service Connection and Broadcast Receivers ////////////////////////////////////////////////////////////////////////////////////////

    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBinding is set as soon as bindService is requested and is cleared only in onStop.
     * onStart binds only when both are false, so a pending bind is not requested twice, and onStop
     * unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Receives the AudioService instance through ServiceBinder's serviceRef and then brings the
     * screen and the service into agreement: the seek bar, the blink state, which playlist the
     * service holds, any pending autoplay request, and the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast directly, so a binder of any other type throws ClassCastException
            // here.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // serviceRef.get() can yield null. Every later use of audioService in this
            // method is guarded for that case.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            // Set before anything else, so any playTrack call from this point on sees the binding
            // as established and does not bind again.
            serviceBound = true;

            // Runs before the playlist sync below. The controls show the service's track only if
            // the activity's playlist already matches the service's; otherwise updateSeekBar
            // resets them to the no-track defaults.
            updateSeekBar();

            if (audioService != null) {
                // A paused service on this playlist restarts the blink timer, whose runnable
                // toggles the current-time view's visibility on each tick.
                if (isCurrentPlaylistPlaying() == true) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        // start blinking for pause state
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing is loaded there, so the
                // activity's playlist is handed over. A different, non-empty playlist in the
                // service is left alone, so playback of another playlist is not replaced.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // initializing service if we haven't previously been connected
                    audioService.setPlaylist(playlist);
                    // startIndex is reset to 0 and auto-resume is turned off each time this
                    // activity hands the service a playlist. playTrack and several context actions
                    // repeat the same pair.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist) == true) {
                    // same playlist: use the service's copy
                    playlist = servicePlaylist;
                    // The activity has just adopted the service's object, so both now share one
                    // current index and player state. The adapter is pointed at it so the list
                    // draws the service's selection.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the start intent wins over pendingAutoPlay. Both are
                // cleared after use, so a later reconnect does not restart playback. As in
                // refreshAdapter, the track is played only if the service is stopped, or is paused
                // on a different playlist.
                if (autoPlayTrack >= 0) {
                    // For example, with the service Playing any track, neither test passes and the
                    // request is only cleared. With the service Paused on this same playlist, the
                    // request is likewise dropped.
                    if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (playlist.isSameAs(audioService.getPlaylist()) != true))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay == true) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators read the stored preferences through getShuffleMode and getRepeatMode,
            // so they show the user's modes even when no playlist has loaded yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. The audioService reference is left as it was and is
            // nulled only in onDestroy.
            serviceBound = false;
        }
    };

    // AUDIOCACHE SUPPORT /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private AudioCacheService audioCacheService;
    /**
     * cacheBound tracks the cache binding. Each context action checks audioCacheService for null
     * before use and otherwise starts AudioCacheService with an intent.
     */
    private boolean cacheBound;

    // Service Connection and Broadcast Receivers ////////////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache named audio_cache.dat is selected first, and mergeAndDelete then receives
            // this activity's own cache file name, Audio601211_cache.dat.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio601211_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // playbackTask is dropped together with the binding.
            cacheBound = false;
            playbackTask = null;
        }
    };

    /**
     * onReceive is empty, so delivery of any broadcast to this receiver has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Cache Synchronization //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles the cache service's record of each playlist track with the files on disk and
         * with the audio service's playback state, off the UI thread, then redraws the list if
         * anything changed. The owning activity must be assigned to this field before execute,
         * since doInBackground reads its playlist and both services from it. Those three
         * references are read once at the start, so later changes in the activity do not affect a
         * running pass.
         */
        Audio601211 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Any state write sets changed, and onPostExecute uses it to decide whether to redraw
            // the list.
            boolean changed = false;

            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService audioCacheService = activity.audioCacheService;

            if (playlist != null) {
                if (audioCacheService != null) {
                    // get cache settings
                    boolean cacheEnabled = CacheSettings.isEnabled();
                    boolean downloadEnabled = CacheSettings.downloadQueued();
                    if (audioService != null) {
                        // check playback state
                        AudioItem currentItem = AudioItem.empty();
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isSamePlaylist == true) {
                            currentItem = audioService.getCurrentItem();
                        }
                        // process playlist
                        int size = playlist.size();
                        for (int trackIndex = 0; trackIndex < size; trackIndex++) {
                            // Checked once per track, so cancel(true) from onStop ends the loop at
                            // the next track boundary.
                            if (isCancelled() == true) {
                                break;
                            }
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String sourceUri = item.url;
                                boolean isSameItem = item.matches(currentItem);
                                if (audioCacheService.containsItem(sourceUri) == true) {
                                    CacheItem cacheItem = audioCacheService.getItem(sourceUri);
                                    // Example: a pinned track whose savedFileName is null or
                                    // empty, or whose file has been removed, gets setFlag(url,
                                    // false) and counts as a change. With the file present,
                                    // nothing is written for it.
                                    if (cacheItem.pinned) {
                                        // pinned item can be uncached, but can't be fully deleted
                                        boolean fileExists = false;
                                        if (cacheEnabled == true) {
                                            if (audioCacheService != null) {
                                                // get file name
                                                String filePath = cacheItem.savedFileName;
                                                // An empty or null saved name counts as a missing
                                                // file. Otherwise getFilePath maps the stored name
                                                // to the path that File.exists checks.
                                                if ((filePath != null) && (filePath.length() > 0)) {
                                                    // then cache name
                                                    filePath = audioCacheService.getFilePath(filePath);
                                                    // then cache file
                                                    File cacheFile = new File(filePath);
                                                    // then test for existence
                                                    if (cacheFile.exists() == true) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                        // if no file then unset cache state
                                        if (fileExists == false) {
                                            audioCacheService.setFlag(sourceUri, false);
                                            changed = true;
                                        }
                                    } else {
                                        // not pinned
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            // for downloaded items we need to be sure the file exists
                                            boolean fileExists = false;
                                            if (cacheEnabled == true) {
                                                if (audioCacheService != null) {
                                                    // get file name
                                                    String filePath = cacheItem.savedFileName;
                                                    if ((filePath != null) && (filePath.length() > 0)) {
                                                        // then cache name
                                                        filePath = audioCacheService.getFilePath(filePath);
                                                        // then cache file
                                                        File cacheFile = new File(filePath);
                                                        // then test for existence
                                                        if (cacheFile.exists() == true) {
                                                            fileExists = true;
                                                        }
                                                    }
                                                }
                                            }
                                            // update, either to downloaded or nothing
                                            if (fileExists == true) {
                                                audioCacheService.setFlag(sourceUri, true);
                                            } else {
                                                audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                            }
                                            // changed is set even when the flag is rewritten to
                                            // the value it already had, so every cached downloaded
                                            // track triggers a list redraw.
                                            changed = true;
                                        }
                                    }

                                    // queued items are downloaded, stale playback states are stopped
                                    CacheItem.CacheState itemState = cacheItem.state;
                                    // Queued tracks are started only when CacheSettings allows
                                    // queued downloads, and live sources or items that aren't
                                    // downloadable are skipped. A PLAYING or STREAMING record is
                                    // marked STOPPED for any track other than the one the service
                                    // is on in this playlist.
                                    if ((downloadEnabled == true) && (itemState == CacheItem.CacheState.QUEUED)) {
                                        if ((item.isDownloadable() == true) && (item.source.isLive() == false)) {
                                            audioCacheService.downloadAudio(item.url);
                                        }
                                    } else if ((itemState == CacheItem.CacheState.PLAYING)
                                            || (itemState == CacheItem.CacheState.STREAMING)) {
                                        // For example, if the service plays a track from another
                                        // playlist, isSamePlaylist is false, and every PLAYING or
                                        // STREAMING record in this list becomes STOPPED.
                                        if ((isSamePlaylist == false) || (isSameItem == false)) {
                                            audioCacheService.setState(sourceUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                // play state
                                if ((isSamePlaylist == true) && (isSameItem == true)) {
                                    // This runs for the current track whether or not the cache
                                    // already has an entry for it. Only the playing and paused
                                    // service states write anything; any other state leaves the
                                    // record as it is.
                                    if (audioService.isPlaying() == true) {
                                        if (audioService.isStreaming() == true) {
                                            audioCacheService.setState(sourceUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setState(sourceUri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audioService.isPaused() == true) {
                                        audioCacheService.setState(sourceUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // service not accessible, only check if cache still exists for downloaded items
                        // process playlist
                        int size = playlist.size();
                        // Without the audio service there is no current track. Only pinned and
                        // downloaded entries are checked against disk, by the same rules as above,
                        // and queued downloads and play states are left untouched.
                        for (int trackIndex = 0; trackIndex < size; trackIndex++) {
                            if (isCancelled() == true) {
                                break;
                            }
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String sourceUri = item.url;
                                if (audioCacheService.containsItem(sourceUri) == true) {
                                    CacheItem cacheItem = audioCacheService.getItem(sourceUri);
                                    if ((cacheItem.pinned == true) || (cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                        boolean fileExists = false;
                                        if (cacheEnabled == true) {
                                            if (audioCacheService != null) {
                                                // get file name
                                                String filePath = cacheItem.savedFileName;
                                                if ((filePath != null) && (filePath.length() > 0)) {
                                                    // then cache name
                                                    filePath = audioCacheService.getFilePath(filePath);
                                                    // then cache file
                                                    File cacheFile = new File(filePath);
                                                    // then test for existence
                                                    if (cacheFile.exists() == true) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (cacheItem.pinned == true) {
                                            // keep flag, but remove cache file association
                                            if (fileExists == false) {
                                                audioCacheService.setFlag(sourceUri, false);
                                                changed = true;
                                            }
                                        } else {
                                            // downloaded item: keep it if the file exists
                                            if (fileExists == true) {
                                                audioCacheService.setFlag(sourceUri, true);
                                            } else {
                                                audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                            }
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onPostExecute(Object changedObject) {
            // The adapter is redrawn only when the task was not cancelled and something changed,
            // and only if the activity's recycler and adapter still exist.
            boolean changed = ((Boolean) changedObject).booleanValue();
            if (isCancelled() == false) {
                if (changed == true) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Nothing is undone on cancel: every write already made to the cache service stays in
         * place.
         */
        @Override
        protected void onCancelled() {
        }
    }
    /**
     * The only reference to a running sync. onStop cancels it and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    // AUDIOSERVICE SUPPORT ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the control bar and the list from AudioService broadcasts. Every event is
         * dropped unless the service holds the same playlist as this activity, so playback of some
         * other playlist never changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only want to deal with events when an audio file is actually playing from this activity
            boolean process = true;
            if (isCurrentPlaylistPlaying() == false) {
                process = false;
            }
            if (process == false) {
                return;
            }

            if ("com.zenroZo.broadcast.STATE_CHANGED".equals(action)) {
                String audioState = intent.getStringExtra("com.zenroZo.extra.STATE");
                intent.getIntExtra("com.zenroZo.extra.PLAYER_TYPE", 0);
                // The extra must name a PlayerState constant exactly; valueOf throws
                // IllegalArgumentException for any other name.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(audioState);
                switch (newState) {
                    // On Stopped, the seek bar and time return to zero, the play button shows,
                    // blinking stops with the time visible, and the title is blanked unless it
                    // already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    // On Preparing, the title comes from the service and the pause button shows
                    // (playing = true) before any audio plays. Position and time are reset to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On Playing, updateSeekBar reads the duration and position and schedules
                    // progressUpdater every 1000 ms while the service reports playing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    // On Paused, the position stays as it is and the blink timer starts, so the
                    // current time flashes until a later state calls startBlink, which stops the
                    // timer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // force redraw of list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenroZo.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing. Nothing is shown while seekBar is
                // null, which is the case after onStop until updateSeekBar looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenroZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.zenroZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zenroZo.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Otherwise, while the service
                // is Stopped, the text is blanked unless the title already reads no-track, which
                // matches the Stopped case above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // keep the title cleared while stopped
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zenroZo.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.zenroZo.broadcast.ERROR".equals(action)) {
                // The error text replaces the title. setTrackTitle also records it in statusText,
                // so it survives recreation through the saved state.
                String errorMessage = intent.getStringExtra("com.zenroZo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Created and registered in onStart, and unregistered and nulled in onStop. The null check in
     * onStart prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // PLAYLIST SUPPORT ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected RecyclerView recyclerView;

    /**
     * Kept so the scroll position can be saved and restored.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's working playlist. It is replaced by the manager's result on LOADED or
     * EXPANDED, built from resources in onCreate when the list isn't expandable, and swapped for
     * the service's own object when onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;

    /**
     * True when the track resources need expanding. It decides whether the playlist goes through
     * the manager's load, expand and save cycle, and whether onStop and onRestart touch the saved
     * file. It is kept in the instance state.
     */
    private boolean playlistExpandable;

    private CacheController playbackTask;

    /**
     * needRefreshAction keeps the refresh menu item. startProgressWhenReady remembers a refresh
     * animation requested before the menu item existed, and onCreateOptionsMenu starts it. Both
     * are kept in the instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Found in onCreateOptionsMenu. It is null before the menu is built and when the refresh item
     * has been removed.
     */
    private MenuItem refreshMenuItem;

    // SETRINGTONE SERVICE SUPPORT ////////////////////////////////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone-set and error actions only.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // ringtone results need no handling here
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist Manager Support ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager's results. LOADED and EXPANDED both adopt the manager's
         * current playlist, keep the repeat and shuffle modes already chosen, sync the list into
         * the service and redraw. NOT_LOADED starts an expansion, and an expansion error stops the
         * refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenroZo.Audio601211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check if playing a song in the audioService
                boolean syncWithAudioService = false;
                // Decided before the field is replaced. The service is synced only if it has no
                // playlist, or if it holds the playlist this activity had before the load, so a
                // different playlist playing in the service is left alone.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        syncWithAudioService = true;
                    } else if (servicePlaylist.isSameAs(playlist)) {
                        syncWithAudioService = true;
                    }
                }
                // get repeat and shuffle
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the field is replaced. When preferences are
                // unavailable, the fallback is therefore the previous playlist's modes rather than
                // those of the loaded file.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio601211_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // re-apply repeat and shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current index and player state
                    // into the new object before handing it to the service. The loaded list is
                    // then written back through savePlaylist, which publishes it as the manager's
                    // current playlist before the SAVE request.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // set activity display to current values for playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // store playlist
                    savePlaylist();
                    if (syncWithAudioService == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // sync UI
                    updateSeekBar();
                    if ((audioService != null) && (isCurrentPlaylistPlaying() == true)) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            // start blinking if we are in a paused state
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.zenroZo.Audio601211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // not loaded, expand the list and save it again
                expandPlaylist();
            } else if ("com.zenroZo.Audio601211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check if playing a song in the audioService
                boolean syncWithAudioService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        syncWithAudioService = true;
                    } else if (servicePlaylist.isSameAs(playlist)) {
                        syncWithAudioService = true;
                    }
                }
                // get repeat and shuffle
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio601211_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // re-apply repeat and shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // set activity display to current values for playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncWithAudioService == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // reset refresh state
                stopRefreshAnimation();
            } else if ("com.zenroZo.Audio601211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist saved
            } else if ("com.zenroZo.Audio601211.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus constant. Only ERROR_EXPANDING has an effect here,
                // which is stopping the spinner.
                String errorCode = intent.getStringExtra("com.zenroZo.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // don't try again right away
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        } // onReceive
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     *    Hands the given playlist to the audio service, keeping the service's current track and state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service has no playlist, the
        // new one is handed over as is, without copying index or state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                // Both callers assign the field before calling, so this compares the service's
                // list with the new one. If they don't match but isSameAs still calls them the
                // same playlist, the service's playing track is located in the new list. A list
                // that isn't the same playlist leaves the service untouched.
                if (servicePlaylist.matches(playlist) == false) {
                    if (servicePlaylist.isSameAs(newPlaylist) == false) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if it is set and still points at the
                    // track the service is playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by URL. Example: service index 4, but
                    // the playing track sits at 2 in the new list, so the index becomes 2. A track
                    // absent from the new list gives -1, and the current index is left unchanged.
                    if ((index == -1) || (AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied into the new list whenever the service had
                // a playlist and the early return above was not taken.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     *    Only supports getting expanding the list and saving the results
     *    Caller must be sure there is a playlist before calling this call.
     */
    private void expandPlaylist() {
        Intent expandIntent;
        expandIntent = new Intent("com.zenroZo.Audio601211.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio601211_PlaylistManager.class);
        // add stuff needed to expand the track list
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio601211/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // An empty playlist carrying the id and modes is published through the manager's static
        // setCurrentPlaylist before the service starts. The track arrays, the JSON file name and
        // SAVE_AFTER_EXPANDING travel as extras. PlaylistManagerReceiver's EXPANDED branch later
        // reads getCurrentPlaylist, and this call also starts the refresh spinner.
        Audio601211_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601211_track_files);
        expandIntent.putExtra("com.zenroZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601211_track_titles);
        expandIntent.putExtra("com.zenroZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601211_track_descriptions);
        expandIntent.putExtra("com.zenroZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601211_track_types);
        expandIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", "Audio601211_playlist.json");
        expandIntent.putExtra("com.zenroZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // start service to expand list and save it
        startService(expandIntent);
        // start refresh indicator
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list. The first call creates a PlaylistAdapter with this activity
     * as track-click listener and context-menu creator; later calls only swap the playlist in. The
     * saved scroll position is then reapplied, and a pending autoplay request is served if the
     * service is available.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // create adapter
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio601211));
        }
        else {
            // reset adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore scroll position
        restoreListPosition();
        // start the playlist at the right spot if a play was requested
        if ((playlist != null) && (audioService != null)) {
            // The requested track is played only if the service is stopped,
            // or is paused on a different playlist. In any other state the request is dropped,
            // because autoPlayTrack is reset either way.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isSame != true))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending flag there is nothing to start. Returning
                // here also skips the reset below.
                if (pendingAutoPlay == false) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isSame != true))) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    // Track Play Code /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onTrackSelected(int position) {
        // ignore invalid positions
        if (position < 0) {
            return;
        }
        playTrack(position);
        // analytics
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Makes the index current in the activity's playlist, hands that playlist to the service and
     * sends a play intent carrying the index. The item is read through the adapter, so nothing
     * plays before refreshAdapter has attached one, and without a service only the index changes.
     * When not yet bound, the same intent is used to bind, and the new connection then refreshes
     * the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action,
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.zenroZo.extra.TRACK_INDEX", index);
                startService(playIntent);
                // make sure to re-set trackTitleView when the service is accessed
                trackTitleView = null;
                // serviceBinding is set so that onStart doesn't bind a second time and onStop
                // knows to unbind.
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Persistent Values ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private SharedPreferences getModePreferences() {
        // A fixed, named preferences file rather than getPreferences, so the shuffle and repeat
        // modes are stored under this name instead of per activity class. restoreListPosition and
        // saveListPosition use the per-activity file instead.
        SharedPreferences prefs = getSharedPreferences(
                "com.zenroZo.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, updates the indicator
     * and persists the mode under REPEAT_MODE. The toast shows only for a non-empty message; the
     * menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on this thread before returning.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The activity's playlist is shuffled in place. The service's playlist is shuffled separately
     * only when no activity playlist exists or hasSameOrder reports false.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Every call with SHUFFLE reshuffles, so choosing shuffle again while already shuffled
            // reorders the list again. SEQUENTIAL only changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference comes first. The fallbacks to the playlist, the service and OFF are
     * reached only when getModePreferences returns null, because readRepeatPreference supplies OFF
     * as the default for a missing key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPreference();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePreference();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. A stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatPreference() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * The key is PLAYLIST_MODE, the same one setShuffleMode writes. A stored name that isn't a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode readShufflePreference() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    // Activity Setup Code /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void restoreListPosition() {
        // Reads the per-activity preferences. listIndex is written by saveListPosition in onPause
        // and by the refresh action; before anything is saved, 0 is used.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible (for
     * example, a single row taller than the list). When a playlist exists, it also stores the
     * player state name and the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Track info

    private View trackInfoView;
    /**
     * Text for the track-info dialog. showTrackInfo fills these fields, and they are saved and
     * restored through the instance state so the dialog can be rebuilt after recreation.
     * trackInfoScrollY is reapplied to the dialog's scroll view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * pendingTrack is the item whose info is being fetched, and currentInfoTask is the lookup
     * running for it; both are cleared when the result arrives or the progress dialog is
     * cancelled. lastBadHtml holds the URL of the last live stream that returned no metadata, so
     * hasNewMetadata can skip asking it again.
     */
    AudioItem pendingTrack;
    MetadataTask currentInfoTask;
    volatile String lastBadHtml;

    // Menu Items Setup ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean shareButtonEnabled = true;

    /**
     * Inflates the options menu. Share is pinned as an always-visible action or removed, and the
     * refresh item is kept or removed according to needRefreshAction. If an animation was
     * requested while no menu existed (startProgressWhenReady), it starts here now that
     * refreshMenuItem is known. The base class then adds its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // adjust sharing button
        if (shareButtonEnabled == true) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // if share is disabled remove the menu item
            menu.removeItem(R.id.share);
        }
        // get menu item for animating refresh action
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // get base items
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     *    Called right before the menu is shown, every time it is shown.  You can use
     *    this method to efficiently enable/disable items or otherwise dynamically
     *    modify the contents.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The radio check marks follow the stored modes: SEQUENTIAL checks the off item, and any
        // other shuffle mode checks the on item.
        if (shuffleItem != null) {
            SubMenu shuffleSub = shuffleItem.getSubMenu();
            if (shuffleSub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleSub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSub = repeatItem.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any repeat mode not listed below check the off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     *    Called when an options item is clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true without reaching the base class. The shuffle items leave
        // handled false after changing the mode, so the base class still receives them. The repeat
        // items reach the base class only when there is no playlist.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // play list load and save
                saveListPosition();
                // The scroll position is saved first, so refreshAdapter's restoreListPosition can
                // return to it when the expanded list arrives.
                expandPlaylist();
                // analytics
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // When the service has a track, the share text comes from it: the now-playing text
                // wrapped in listening_to, then a space and the URL if the current item allows
                // sharing it. Otherwise the activity's current item is described, and failing
                // both, the app name is used. Example: title "Night" with a shareable URL u gives
                // the listening_to text for "Night", a space, then u.
                boolean isPlaying = false;
                String itemDesc = "";
                if (audioService != null) {
                    if (audioService.hasTrack()) {
                        isPlaying = true;
                        String itemTitle = audioService.getNowPlayingText();
                        if ((itemTitle != null) && (itemTitle.length() > 0) && (itemTitle.equals(getString(R.string.no_track)) == false)) {
                            itemDesc = getString(R.string.listening_to, itemTitle);
                        }
                        // add the stream address when the item has one
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && (currentItem.shouldShareUri() == true)) {
                            if (itemDesc.length() > 0) {
                                itemDesc += " ";
                            }
                            itemDesc += currentItem.url;
                        }
                    }
                }
                if (isPlaying == false) {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            itemDesc = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                if (itemDesc.length() == 0) {
                    itemDesc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, itemDesc);
                startActivity(share);
                handled = true;
                break;

            // Stops whatever the service is playing, whether or not it is this activity's
            // playlist.
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action,
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // App Activity Life Cycle ////////////////////////////////////////////////////////////////////////////////////////////

    private int autoPlayTrack = -1;

    /**
     * Builds the screen. It inflates the music controls into their stub, wires the control
     * buttons, sets up the list and restores the saved instance fields. It then reads the
     * AutoPlayTrack request and obtains a playlist, either by asking the manager to load or expand
     * it or by building it straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // always call this first
        super.onCreate(savedInstanceState);

        // Broadcast manager for services access from activity ///////////////////////////////////////////////////////////////

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Constant initialization ///////////////////////////////////////////////////////////////////////////////////////////

        this.setToolbarTitle(R.string.Audio601211_activity_title);

        // add music controls layout below our main content view
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With NO_ID the inflated view keeps the id given in its layout. If inflation returns
            // nothing, the stub is hidden.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // OnClickListener for play and pause buttons
        if (playButton == null) {
            // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
            // other buttons only need their click listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // layout variable initialization ////////////////////////////////////////////////////////////////////////////////////

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // content won't change
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 marks the id as not yet looked up.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // restore instance if available
        boolean savedInstanceIsShowingTrackInfo = false;
        // These keys must match onSaveInstanceState. A pending info lookup (GettingTrackInfo)
        // counts as showing track info, which below keeps a saved playlist from being accepted.
        if (savedInstanceState != null) {
            // read latest instance data
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedInstanceIsShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                savedInstanceIsShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // restore status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // if earlier we attempted to start the progress during onCreateOptionsMenu()
            // start it now
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // read latest start flags
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra. A value of 0 or more is played by
            // onServiceConnected or refreshAdapter, whichever first finds both a playlist and the
            // service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // pendingAutoPlay starts out false on every create.
        pendingAutoPlay = false;

        // get playlist /////////////////////////////////////////////////////////////////////////////////////////////////////

        // setup list
        if (Audio601211_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // The track types and files decide whether the list needs the manager's expand step.
            playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio601211_track_types,
            R.array.Audio601211_track_files);
            if (playlistExpandable == true) {
                this.needRefreshAction = true;
                // accept a saved playlist up to one day old
                long cutoffMilliseconds = 1000 * 60 * 60 * 24;
                if ((showingTrackInfo == true) || (savedInstanceIsShowingTrackInfo == true)) {
                    // when the track info dialog is restored, don't accept a saved playlist
                    cutoffMilliseconds = 0;
                }
                // The maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, or 0 when the info
                // dialog is being restored. PlaylistManagerReceiver's LOADED branch adopts the
                // result, and NOT_LOADED starts an expansion.
                loadPlaylist(cutoffMilliseconds);
            } else {
                // build list from local assets and resources, and don't expand
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio601211/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio601211_track_files,
                        R.array.Audio601211_track_titles,
                        R.array.Audio601211_track_descriptions,
                        R.array.Audio601211_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                // A non-expandable list is complete at once, so the adapter is attached here. An
                // expandable list gets its adapter when the manager reports back.
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is still busy from earlier work. The flags are recomputed only on a
            // fresh start, since a restored bundle already supplied them, and the spinner restarts
            // if that work is an expansion.
            if (savedInstanceState == null) {
                // determine how we are going to handle load events
                this.needRefreshAction = Playlist.isExpandable(this,
                R.array.Audio601211_track_types,
                R.array.Audio601211_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Audio601211_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }
        }

        // volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // content ad /////////////////////////////////////////////////////////////////////////////////////////////////

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into contentAdLayout, and onDelayedAdLoad repeats the same
        // call.
        AdManager.loadContentAd(this, adLayout);

        // track screen rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Keeps the rotation seen at creation, or -1 if no display was returned.
            displayRotation = display.getRotation();
        }

        // -1 takes the toolbar theme's text color until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Recomputes normalColor and activeColor and tints the controls. With -1, normalColor comes
     * from the toolbar theme's primary text color and is left unchanged if the attribute doesn't
     * resolve; any other value is used as is. activeColor is the theme's tint derived from
     * normalColor, or equal to normalColor when the theme isn't found. Play, pause, skip, title
     * and times get normalColor; shuffle and repeat get activeColor.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int normalThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (normalThemeId != 0) {
                Context normalContext = ThemeUtils.createThemedContext(this, normalThemeId);
                int normalTextColor = ThemeUtils.getPrimaryTextColor(normalContext);
                normalColor = normalTextColor;
            }
        } else {
            normalColor = swatchColor;
        }
        activeColor = normalColor;
        // bottom regions
        int activeThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (activeThemeId != 0) {
            Context activeContext = ThemeUtils.createThemedContext(this, activeThemeId);
            activeColor = ThemeUtils.getTintColor(activeContext, normalColor);
        }
        // set remaining colors
        ImageView playBtn = (ImageView) this.findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) this.findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView stateView = (TextView) this.findViewById(R.id.track_title);
        if (stateView != null) {
            stateView.setTextColor(normalColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(normalColor);
        }

        ImageView prevBtn = (ImageView) this.findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) this.findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationView = (TextView) this.findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int windowColor) {
        // A swatch of -1 leaves the controls' background alone. windowColor is still passed to
        // applyColors, where -1 again means theme colors.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // apply toolbar color to the music controls
            LinearLayout bottomLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(windowColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start, so a changed player-type preference takes effect without
        // recreating the activity.
        downloadMode = PodcastPreferences.getPlayerType(this);
        if ((serviceBound == false) && (serviceBinding == false)) {
            serviceBinding = true;
            // The first bind uses the START action with player type 0. If this bind was never
            // made, playTrack later binds with its play intent instead.
            Intent bindIntent = new Intent("com.zenroZo.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.zenroZo.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only while its field is null, so repeated onStart calls without
        // onStop don't register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenroZo.broadcast.STATE_CHANGED");
            filter.addAction("com.zenroZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenroZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenroZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenroZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenroZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenroZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenroZo.Audio601211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenroZo.Audio601211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenroZo.Audio601211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenroZo.Audio601211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenroZo.Audio601211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // With no service bound yet, this resets the controls to the no-track defaults;
        // onServiceConnected runs updateSeekBar again once bound.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from stopped, an expandable list is re-checked with the manager. Status
        // EXPANDED expands the list again. Status SAVED reloads the saved file if it is at most
        // DateUtils.DAY_IN_MILLIS (86,400,000 ms) old. Other statuses leave the current list as it
        // is.
        if (playlistExpandable == true) {
            AdManager.refresh();
            PlaylistStatus status = Audio601211_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overridden with an empty body that does not call the base class.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are saved each time the activity leaves the
        // foreground.
        saveListPosition();
        // Set true in onRetainCustomNonConfigurationInstance and cleared here.
        inBackground = false;
    }

    /**
     * Called by the base class for a delayed ad load; it loads the content ad into the same layout
     * as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved unless the manager reports it is already saving or expanding.
        if (playlistExpandable == true) {
            if (Audio601211_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // cancel cache synchronization
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding that has not connected yet, or has lost its service, is unbound too.
        if ((serviceBound == true) || (serviceBinding == true)) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered in pairs with onStart and their fields nulled, so the next
        // onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // trackTitleView and seekBar are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // if we stop, then stop the refresh animation.  If we restart we will
        // re-invoke the animation in onCreateOptionsMenu();
        stopRefreshAnimation();
    }

    /**
     *    Called before the activity is destroyed, either because the app is being exited
     *    or because the device is rotating.
     */
    @Override
    public void onDestroy() {
        // Cancels any running track-info lookup and forgets its track before the activity goes
        // away.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrack = null;
        blinkTimer.stop();

        // Only the reference is dropped; the binding itself was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        inBackground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves, under the same keys, the fields onCreate reads back. The info dialog's scroll
        // offset is captured only while the dialog is showing; otherwise no offset is written and
        // onCreate reads 0.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo == true) && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // if earlier we attempted to start the progress
        // hold onto that state, then start it later if we need to when
        // onCreateOptionsMenu() gets invoked
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // save status text
        outState.putString("StatusText", statusText);
    }

    /**
     *    Not required to call super, but OK to do so.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing beyond the base class; all restoring happens in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Job Management /////////////////////////////////////////////////////////////////////////////////////////////////////////

    boolean showingTrackInfo;

    private boolean pendingAutoPlay; // start playing the first track once the playlist is ready

    private boolean inBackground;

    /**
     * Handles the control bar. Play hands the activity's playlist to the service and plays its
     * current index, or 0 without a playlist; pause and stop go to whatever the service holds.
     * Previous and next act on the service only when it holds this playlist; otherwise they move
     * the activity's own index and redraw. Shuffle toggles, and repeat cycles OFF → ONE_TRACK →
     * ALL_TRACKS → OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String action = audioService.getPlayAction();
                    Intent playIntent = new Intent(action,
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.zenroZo.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.zenroZo.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    // analytics
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(action,
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action,
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying() == true) {
                    String action = audioService.getPreviousAction();
                    Intent prevIntent = new Intent(action,
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Without playback on this playlist, only the highlighted row moves and
                    // nothing is played.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying() == true) {
                    String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action,
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a valid index. Each entry uses the group id for the action
     * and the item id for the track index, which onContextItemSelected decodes. The track-info
     * entry needs an item, the ringtone entry also needs telephony, and the sound and share
     * entries depend on their enabled flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index) == true) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((ringtoneEnabled == true) && (isPhoneCapable() == true)) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled == true) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled == true) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled == true) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Pending ringtone request

    private int pendingPermissionType = -1;
    /**
     * These two fields remember which sound type and which track a permission request is for,
     * across the permission dialogs, the system settings screen and the result callbacks. -1 means
     * nothing is pending; both are reset when a request is declined, cancelled or completed.
     */
    private int pendingPosition = -1;

    /**
     *    Called when a context menu option for one of the list items is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem selected) {
        // The item id is the track index and the group id is the action, as set in
        // onCreateTrackContextMenu. An item id of -1 goes to the base class.
        int index = selected.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(selected);
        }

        int type = selected.getGroupId();

        switch (type) {

            // Download and play: once the file is cached, the cache service fires the play command
            // it receives here as a PendingIntent.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if ((item.isDownloadable() == true) && (item.source.isLive() == false)) {
                            // in order to enable auto-play after downloading an item to cache
                            // we wrap the command in a PendingIntent instance which is passed
                            // to the cache service to be auto-fired after completing the task
                            int id = IdGenerator.nextId();
                            // Each PendingIntent gets its own IdGenerator request code.
                            // PendingIntent.getService matches existing ones by request code and
                            // an intent comparison that ignores extras, so with flags 0 a shared
                            // code would hand back an earlier track's intent and its extras.
                            Playlist currentPlaylist = playlist;
                            String currentTitle = item.title;
                            // generate pending intent
                            Intent playIntent = new Intent("com.zenroZo.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.zenroZo.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.zenroZo.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zenroZo.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zenroZo.extra.PLAYLIST_MANAGER_PREFIX", Audio601211_PlaylistManager.getActionPrefix());
                            if ((currentTitle != null) && (currentTitle.isEmpty() == false)) {
                                playIntent.putExtra("com.zenroZo.extra.TITLE", currentTitle);
                            }
                            // generate playlist reload intent
                            Intent reloadIntent = Audio601211_PlaylistManager.createLoadIntent(this, "Audio601211_playlist.json");
                            // The playlist manager's load intent for the saved JSON file is
                            // wrapped as well and attached to the play intent as
                            // PLAYLIST_LOAD_INTENT.
                            PendingIntent pendingReloadIntent = PendingIntent.getService(this,
                                    IdGenerator.nextId(),
                                    reloadIntent,
                                    0);
                            playIntent.putExtra("com.zenroZo.extra.PLAYLIST_LOAD_INTENT", pendingReloadIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                    id,
                                    playIntent,
                                    0);
                            // Both routes lead to the same download: a direct call while the cache
                            // service is bound, or else a DOWNLOAD intent carrying the URL,
                            // autoplay true and the pending play intent.
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // ask audio cache service to get the audio file
                                    audioCacheService.download(item.url, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.zenroZo.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    // add current track info as a pending intent to service
                                    downloadIntent.putExtra("com.zenroZo.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.zenroZo.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zenroZo.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    // start service to retrieve audio file
                                    startService(downloadIntent);
                                }
                                // analytics
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // A plain download without autoplay; live and non-downloadable items are ignored, as
            // in case 11.
            case 12: { // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if ((item.isDownloadable() == true) && (item.source.isLive() == false)) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item.url);
                            } else {
                                Intent downloadIntent = new Intent("com.zenroZo.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.zenroZo.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.zenroZo.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: { // stop download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && (audioCacheService != null)) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            }

            // Resume and replay take the same path: playTrack with the chosen index.
            case 14: { // resume
                playTrack(index);
                // analytics
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }

            case 15: { // replay
                playTrack(index);
                // analytics
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the chosen row is the service's current track on this
            // playlist; any other selection is ignored.
            case 16: { // pause
                if (audioService != null) {
                    boolean isSamePlaylist = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
                    boolean isSamePosition = (playlist != null) && (playlist.isCurrentIndex(index));
                    if ((isSamePlaylist == true) && (isSamePosition == true)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        String action = audioService.getPauseAction();
                        Intent pauseIntent = new Intent(action,
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: { // stop
                if (audioService != null) {
                    boolean isSamePlaylist = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
                    boolean isSamePosition = (playlist != null) && (playlist.isCurrentIndex(index));
                    if ((isSamePlaylist == true) && (isSamePosition == true)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        String action = audioService.getStopAction();
                        Intent stopIntent = new Intent(action,
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // On the service's current track, restart seeks to 0. In both branches the cache
            // service, if bound, gets setSize(uri, 0) for the track, and the list is redrawn only
            // when one of those happened.
            case 18: { // restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    boolean isSamePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                    boolean isSamePosition = (playlist.isCurrentIndex(index));
                    if ((isSamePlaylist == true) && (isSamePosition == true)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getTrackUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getTrackUri(index), 0);
                        reset = true;
                    }
                    if (reset == true) {
                        // redraw the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete falls back to a DELETE intent when the cache service isn't bound.
            case 19: { // delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.url);
                        } else {
                            Intent deleteIntent = new Intent("com.zenroZo.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.zenroZo.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Cases 1 to 3 share a two-step flow. Write access to system settings comes first
            // (requestWriteSettingsPermission, resuming in onActivityResult). Storage permission
            // follows (requestStoragePermission), which calls setAsSound once both are granted.
            // The case number doubles as the permission request code.
            case 1: { // ringtone
                if (ringtoneEnabled == true) {
                    boolean haveSettingsPermission = canWriteSettings();
                    if (haveSettingsPermission == true) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: { // notification
                if (notificationEnabled == true) {
                    boolean haveSettingsPermission = canWriteSettings();
                    if (haveSettingsPermission == true) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: { // alarm
                if (alarmEnabled == true) {
                    boolean haveSettingsPermission = canWriteSettings();
                    if (haveSettingsPermission == true) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            // Share uses describeItem; an empty description is replaced by the listening_to text
            // with the app name.
            case 4: { // share
                if (shareEnabled == true) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String itemTitle = describeItem(item);
                            if (itemTitle.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameResId);
                                itemTitle = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }

                }
                break;
            }

            // Preparing the progress dialog in onPrepareDialog starts the lookup for pendingTrack.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingTrack = item;
                        showDialog(PENDING_INFO_DLG);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(selected);
        }

        // Every group handled above returns true, even when a guard skipped the action.
        return true;
    }

    /**
     * Records the request, then handles WRITE_EXTERNAL_STORAGE in one of three ways. If it is
     * already granted, the action runs at once. If the system says a rationale is due, a rationale
     * dialog is shown. Otherwise the system is asked directly. The request code is the sound type
     * (1, 2 or 3), which onRequestPermissionsResult maps back to the RingtoneManager type.
     */
    private void requestStoragePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPosition = index;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // if prior request was denied, show user the reason we need storage permission
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // ask for permission one more time
                                        ActivityCompat.requestPermissions(Audio601211.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPosition = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // initial case where the user hasn't been asked for this permission yet
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted: 1, 2 and 3 map to the ringtone, notification and alarm types, and
            // any other value does nothing. The pending fields are cleared afterwards.
            switch (type) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument;
     * cancelListener covers dismissal by cancel, such as the back button.
     */
    private void showPermissionDialog(String prompt,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestStoragePermission, and the track
        // comes from pendingPosition. A denied or empty result just drops the request, and both
        // pending fields are reset afterwards in every case.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Request codes this class doesn't use go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPosition = -1;
    }

    /**
     * Explains why write access to system settings is needed and, on OK, opens the system screen
     * for this package with request code 50. onActivityResult resumes from there with the stored
     * type and position.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPosition = index;
        String prompt = getString(R.string.write_settings_permission_request);

        showPermissionDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // open the Manage Write Settings screen for this app
                                Intent intentWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri packageUri;
                                packageUri = Uri.parse("package:" + "com.zenroZo");
                                intentWriteSettings.setData(packageUri);
                                Audio601211.this.startActivityForResult(intentWriteSettings, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23, M) there is no separate write-settings grant, so true is
     * returned; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean status = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            status = android.provider.Settings.System.canWrite(this);
        }
        else {
            status = true;
        }
        return status;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. The result code isn't
        // consulted; canWriteSettings is checked again, and a recorded request then moves on to
        // the storage step.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingPermissionType != -1) && (this.pendingPosition != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPosition);
                }
            } else {
                // permission to modify system settings was not granted
                this.pendingPermissionType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ids for the managed-dialog calls. AUDIO_INFO_DLG shows the fetched info, and
     * PENDING_INFO_DLG is the indeterminate progress dialog shown while fetching.
     */
    static final int AUDIO_INFO_DLG = 2; // dialog id passed into onCreateDialog()
    static final int PENDING_INFO_DLG = 3;

    /**
     * Receives a lookup's result, or the empty metadata when none is wanted. It clears the running
     * task and pending track at once, then, on the handler's thread, closes the progress dialog,
     * fills the trackInfo fields and shows the info dialog. Artist, album and year are always
     * cleared, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem pendingTrack, final TrackMetadata meta) {
        // cleanup
        currentInfoTask = null;
        Audio601211.this.pendingTrack = null;
        // display track info dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PENDING_INFO_DLG);
                    // dialog text handles both success and failure cases for shoutcast
                    if ((meta == null) || (meta == TrackMetadata.empty())) {
                        trackInfoTitle = pendingTrack.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Radio One" and song "Song X" give "Radio One", two
                        // line separators, then "Song X". The stream text lists online status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String lineSeparator = System.getProperty("line.separator");
                        if (meta.getSongTitle().length() > 0) {
                            trackInfoTitle = pendingTrack.title + lineSeparator + lineSeparator + meta.getSongTitle();
                        } else {
                            trackInfoTitle = pendingTrack.title;
                        }
                        // online is treated as a flag: any nonzero value reads as online.
                        trackInfoShoutcast = (meta.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, meta.peakListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, meta.maxListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, meta.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_INFO_DLG);
                    hasNewMetadata(pendingTrack.url);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. Example: after the stream at u
     * came back empty, asking about u again returns false, and onPrepareDialog shows the empty
     * info without a new lookup.
     */
    private boolean hasNewMetadata(String pendingUrl) {
        boolean status = (pendingUrl != null) && (pendingUrl.equals(lastBadHtml) == false);
        return status;
    }

    /**
     * Each managed dialog is created once here; the framework then reuses it and calls
     * onPrepareDialog before every show. The info dialog inflates a fresh trackInfoView, and both
     * of its closing paths clear showingTrackInfo, so onSaveInstanceState no longer records it as
     * open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case AUDIO_INFO_DLG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case PENDING_INFO_DLG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the lookup, forgets the track and removes the dialog, so the
                // next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // shut down the metadata gathering task
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrack = null;
                            removeDialog(PENDING_INFO_DLG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case AUDIO_INFO_DLG:
                // Refreshed only while showingTrackInfo is set, so a dialog restored after
                // recreation shows the saved fields.
                if ((showingTrackInfo == true) && (trackInfoView != null)) {
                    refreshTrackInfoViews();
                }
                break;
            // The lookup starts when the progress dialog is prepared, so each showDialog(PENDING_INFO_DLG) starts
            // a new one. Live sources use the stream lookup unless the URL is known to have no
            // metadata. Assets are opened from the APK, and everything else goes to the file task.
            case PENDING_INFO_DLG: {
                final AudioItem pendingTrack = this.pendingTrack;
                if (pendingTrack != null) {
                    if (pendingTrack.source.isLive() == true) {
                        final String pendingUrl = pendingTrack.url;
                        if (hasNewMetadata(pendingUrl) == false) {
                            // we already know this source doesn't do metadata
                            showTrackInfo(pendingTrack, TrackMetadata.empty());
                        } else {
                            this.pendingTrack = pendingTrack;
                            MetadataTask.Callback listener = new MetadataTask.Callback() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata meta) {
                                    if ((meta == null) || (meta == TrackMetadata.empty())) {
                                        lastBadHtml = pendingUrl; // url had no metadata
                                    }
                                    showTrackInfo(pendingTrack, meta);
                                }
                            };
                            ItemInfoTask task = new ItemInfoTask(listener);
                            currentInfoTask = task;
                            // The task takes the stream URL and reports through onMetadataLoaded,
                            // whose callback records an empty result in lastBadHtml before showing
                            // the dialog.
                            task.execute(new String[] { pendingUrl });
                        }
                    } else {
                        this.pendingTrack = pendingTrack;
                        MetadataTask.Callback listener = new MetadataTask.Callback() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata meta) {
                                showTrackInfo(pendingTrack, meta);
                            }
                        };
                        if (pendingTrack.isAsset() == true) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentInfoTask = task;
                            try {
                                String fileName = pendingTrack.url;
                                // Example: folder "music" and url "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder opens "a.mp3".
                                if ((playlist.folder != null) && ("".equals(playlist.folder) == false)) {
                                    fileName = playlist.folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // If the asset can't be opened, the lookup is abandoned, and the
                                // info dialog is shown with empty metadata in a runnable posted to
                                // run after this preparation returns.
                                e.printStackTrace();
                                currentInfoTask = null;
                                this.pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(pendingTrack, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            currentInfoTask = task;
                            task.execute(new String[]{pendingTrack.url});
                        }
                    }
                } else {
                    // With no track to look up, the progress dialog is removed in a posted
                    // runnable rather than during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PENDING_INFO_DLG);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Nulls the running info task and the pending track, as showTrackInfo does when a lookup
     * ends.
     */
    void clearTrackInfo() {
        currentInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Fills the info dialog's views from the trackInfo fields.
     */
    void refreshTrackInfoViews() {
        // Each section (artist, album, year, stream text, description) shows its heading, divider
        // and text only when its field is non-empty, and hides all three otherwise. An empty title
        // becomes track_has_no_title.
        if (trackInfoView != null) {
            // title
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            // artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            // album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            // year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            // Shoutcast metadata text
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            // description text
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable, so it runs after the new
                    // text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Drops the managed info dialog, so the next showDialog(AUDIO_INFO_DLG) builds it afresh in
     * onCreateDialog.
     */
    void prepareTrackInfoDialog() {
        removeDialog(AUDIO_INFO_DLG);
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE marks a device without
     * telephony.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if ((telMgr != null) && (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            capable = false;
        }
        return capable;
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index with an item, a source
     * that isn't live and, for ringtones only, telephony. Each failure shows a toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isStorageMounted() == true) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index) == true) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive() == true) {
                        String strType = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, strType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if ((isPhoneCapable() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zenroZo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenroZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenroZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String strType = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, strType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. setAsSound's callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String strType = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                strType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return strType;
    }

    // true when external storage is mounted
    private static boolean isStorageMounted() {
        // Compares with MEDIA_MOUNTED, so read-only media count as unavailable.
        boolean storageAvailable = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        return storageAvailable;
    }

    /**
     * Builds share text. A non-empty title gets artist, album and year in parentheses,
     * comma-separated with empty ones skipped, then a space and the URL if the item allows sharing
     * it. An item without a title falls back to its URL. The result is always wrapped in the
     * listening_to string. Example: title "Rain", artist "Ann", year "1999", no album gives "Rain
     * (Ann, 1999)" before wrapping; a null item wraps an empty string.
     */
    private String describeItem(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if ((hasArtist == true) || (hasAlbum == true) || (hasYear==true)) {
                    // display artist, album, year fields
                    itemTitle += " (";
                    if (hasArtist == true) {
                        itemTitle += artist;
                        if (hasAlbum == true) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear == true) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum == true) {
                        itemTitle += album;
                        if (hasYear == true) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        if (hasYear == true) {
                            itemTitle += year;
                        }
                    }
                    itemTitle += ")";
                }
                // append the stream address when the item has one
                if (item.shouldShareUri() == true) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.url;
                }
            }
            else {
                itemTitle = "";
                String itemUrl = item.url;
                if ((itemUrl != null) && (itemUrl.length() > 0)) {
                    itemTitle = item.url;
                }
            }
        }
        itemTitle = getString(R.string.listening_to, itemTitle);
        return itemTitle;
    }

    // Progress Bar ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void startRefreshAnimation() {
        // The spinner can be attached only after onCreateOptionsMenu has found the refresh item.
        // Until then the request is kept in startProgressWhenReady, which onCreateOptionsMenu
        // checks and onSaveInstanceState preserves.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the request flag as well, so a spinner isn't started later for work that has already
     * ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Views cached on first use. seekBar and trackTitleView are nulled in onStop and looked up
     * again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each flag gates both the entry in onCreateTrackContextMenu and the action in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Now Playing Indicator ////////////////////////////////////////////////////////////////////

    private String statusText; // for restoration
    /**
     * Toggled by the blink runnable: the time view takes this value's visibility and then the
     * value flips, so visibility alternates on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction, so it posts to the thread that built the activity.
     * showTrackInfo and onPrepareDialog use it to run dialog work later.
     */
    private final Handler handler = new Handler();

    // Blink handler for the current time while paused ////////////////////////////////////////////////////////////////////

    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        // Tick for the blink timer. Each call shows or hides the current-time view and flips
        // blinkVisible; startBlink stops the timer and forces the view visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself on the seek bar every 1000 ms while the service reports playing, so it stops
     * after a pause or stop. A position of -1 shows 0:00 and is passed to setProgress, which
     * clamps it to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True when a service exists and holds a playlist that isSameAs this activity's. The
     * receivers, the seek bar and previous/next use it to act only on this screen's playback.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrent = (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
        return isCurrent;
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int status = View.GONE;
        if (playing == true) {
            if (isCurrentPlaylistPlaying() == true) {
                status = View.VISIBLE;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (status == View.VISIBLE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (status == View.VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any mode other than SHUFFLE, resets the shuffle icon in activeColor; SHUFFLE
     * keeps the icon and uses normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in
     * normalColor, and ALL_TRACKS the plain icon in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(primaryColor);
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so a new message replaces the text of the one already shown rather than
     * adding another.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The text is also kept in statusText, which onSaveInstanceState stores and which the
     * receivers and updateSeekBar compare with the no-track string.
     */
    private void setTrackTitle(String trackState) {
        statusText = trackState;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackState);
        }
    }

    /**
     * Looks the seek bar up afresh and syncs the control bar with the service. When the service
     * holds this playlist and has a track, the maximum and total time come from getDuration and
     * the progress and current time from getPosition, where -1 shows 0:00. The title is filled if
     * it is missing or reads no-track, and progressUpdater is scheduled while playing. Otherwise
     * the bar is disabled and reset to 0:00 with the no-track title.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // update display if we have a track in the service
            if ((audioService != null) && (isCurrentPlaylistPlaying() == true)) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack() == true) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)) == true)) {
                        String name = audioService.getNowPlayingText();
                        setTrackTitle(name);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Attached on every call. Only user drags seek, and only while the service holds
                // this playlist; the time text follows the thumb whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying() == true) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            // if no track available then set default values
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                // update selected item if any
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes the age limit to the playlist manager as MAX_AGE_MILLISECS together with the JSON
     * file name. PlaylistManagerReceiver's LOADED and NOT_LOADED branches act on the outcome.
     */
    private void loadPlaylist(long cutoffMilliseconds) {
        Intent loadIntent;
        loadIntent = new Intent("com.zenroZo.Audio601211.PlaylistManager.action.LOAD",
                null,
                this,
                Audio601211_PlaylistManager.class);
        loadIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME",
                "Audio601211_playlist.json");
        loadIntent.putExtra("com.zenroZo.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoffMilliseconds);
        startService(loadIntent);
    }

    /**
     * The playlist travels through the manager's static current playlist, which is set before the
     * SAVE request starts the service.
     */
    private void savePlaylist() {
        Intent saveIntent;
        saveIntent = new Intent("com.zenroZo.Audio601211.PlaylistManager.action.SAVE",
                null,
                this,
                Audio601211_PlaylistManager.class);
        saveIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME",
                "Audio601211_playlist.json");
        Audio601211_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blink timer and leaves the time visible. It does nothing until setCurrentTime has
     * looked up currentTimeView.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Analytics ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTypeForAnalytics() {
        // The type name reported to analytics.
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
