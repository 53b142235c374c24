/*
 * Shows an audio playlist in a list with music controls and drives AudioService, both by direct
 * calls on the bound instance and by action intents for play, pause, stop and skip. onStart binds
 * the service and registers three local broadcast receivers, and onStop removes them again. When
 * the connection arrives, the activity's playlist is reconciled with the service's and a requested
 * auto-play track is started. Fixed playlists are built from resource arrays; expandable ones go
 * through Audio601206_PlaylistManager, which loads, expands and saves a JSON file and answers by
 * broadcast. Shuffle and repeat modes persist in preferences, and a per-track context menu sets
 * system sounds through a permission flow, shares tracks, fetches track info behind a progress
 * dialog and manages cached downloads.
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

import com.zenroZo.AudioService.PlayerState;
import com.zenroZo.Playlist.AdvanceReason;
import com.zenroZo.Playlist.RepeatMode;
import com.zenroZo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, track-click listener and context-menu creator, so the
 * control buttons and the playlist adapter all call back into the methods below.
 */
public class Audio601206 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuCreator {

    // Preferences
    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes live in this fixed-name preferences file. It is separate from
        // the activity-private file that getPreferences returns to restoreListPosition and
        // saveListPosition, so the two kinds of state never share keys.
        return getSharedPreferences("com.zenroZo.AudioActivity", Context.MODE_PRIVATE);
    }

    private static boolean enabled = true;
    /**
     * One static helper serves every instance of the activity; isParentReachable asks it about
     * this activity with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so the parent chain changes by
        // editing that array.
        return Audio601206.this.getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio601206_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // onCreate expects this layout to contain the music_controls stub, the recycler list and
        // the contentAdLayout container.
        setContentView(R.layout.audio_main);
    }


    // Services
    private AudioService audioService;
    /**
     * Assigned only by cacheConnection. While it is null, the download and delete context actions
     * fall back to starting AudioCacheService with explicit intents, and cancel (group 13) does
     * nothing.
     */
    private AudioCacheService cacheService;


    // Service connection things
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set when bindService is called and cleared in onStop. It keeps onStart from binding twice
     * while a connection is still outstanding. onStop unbinds when either this or serviceBound is
     * set, because bindService has already registered playerConnection before onServiceConnected
     * runs.
     */
    private boolean bindPending = false;


    // Color things
    private int accentColor = -536870913;
    /**
     * Background taken from the toolbar swatch; onToolbarSwatchReady paints the music controls bar
     * with it.
     */
    private int toolbarColor;
    /**
     * The shuffle and repeat indicators use this tint in their neutral state. applyColors derives
     * it from accentColor through the toolbar theme. applyColors(-1) in onCreate overwrites the
     * starting value only when a toolbar theme resolves.
     */
    private int toolbarTint = -536870913;


    // UI Components
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists. It is saved
     * across recreation, and several paths compare it with the no_track string to decide whether
     * the title may be overwritten.
     */
    private String statusText;


    // Music controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view of the track-info details dialog, inflated anew in each onCreateDialog.
     * refreshTrackInfoViews fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;


    // What we're playing
    private Playlist playlist;


    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType cacheActivityPlayerType = PlayerType.STREAM;


    /**
     * Dropped when the cache service disconnects.
     */
    private CacheController pendingRequest;


    // Receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart and then unregistered and nulled in
     * onStop. The null checks therefore give exactly one registration per started period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    // Async Tasks
    private CacheStateSyncTask cacheTask;


    // Playlist adapter things
    protected RecyclerView recyclerView;
    /**
     * The layout manager is both the source (saveListPosition) and the target
     * (restoreListPosition) of the saved scroll position.
     */
    protected LinearLayoutManager layoutManager;


    /**
     * One Toast is reused by showToast, which changes its text and shows it again instead of
     * making a new Toast per message.
     */
    private Toast toast = null;
    /**
     * -1 marks the app name resource as not yet looked up. onCreate fills it once from AppInfo,
     * and both share paths use it for their fallback text.
     */
    int appNameResId = -1;

    /**
     * Flipped on each blinker tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created together with the activity on the main thread, so the runnables posted here
     * (track-info results and dialog removal) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * These switches gate the context menu groups and the share action. They start true, and
     * nothing in this class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;


    // Expandable playlist things
    private boolean playlistExpandable;
    /**
     * Taken from the inflated menu only when needRefreshAction is true; otherwise it is null. The
     * refresh spinner needs it to attach a ProgressBar as the item's action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was requested before refreshItem existed; onCreateOptionsMenu starts
     * the spinner once the item is found. The flag survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded, so the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;


    // Things parsed from Intent
    private int autoPlayTrack = -1;
    /**
     * When true, refreshPlaylist or onServiceConnected start track 0 if the player is idle.
     * onCreate sets it false before choosing the playlist.
     */
    private boolean needsAutoStart;
    /**
     * Display rotation at creation, or -1 when the window manager returns no display.
     */
    private int rotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single local broadcast manager is shared by the three receivers that onStart registers
        // and onStop unregisters.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio601206_activity_title);

        // Add the Music Controls layout to the activity
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from a stub. With setInflatedId(View.NO_ID), the
        // inflated root keeps the id given in its own layout instead of taking the stub's id. The
        // stub is hidden if inflation returns null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields so setPlayPauseVisible can swap them. Each listener
        // is attached only if the layout has that button, and every click is handled in onClick.
        if (playButton == null) {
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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }


        // The list needs a RecyclerView with id recycler; later code uses it without a null check.
        // setHasFixedSize tells the view that adapter changes will not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == appNameResId) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Retained dialog state
        boolean wasShowing = false;
        // Restores what onSaveInstanceState wrote. The keys must stay identical on both sides,
        // including the spelling "LastBad7Html".
        if (null != savedInstanceState) {
            wasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowing;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still running at save time counts as showing track info. This makes the
            // playlist load below ask for an age of 0 instead of a day.
            if (null != pendingItem) {
                wasShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A non-null restored status is pushed to the title view at once, so the title is not
            // blank before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the flags that control the refresh item and its spinner. When the playlist
            // manager is busy, these restored values are kept, because that branch recomputes them
            // only when there is no saved state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (null != intent) {
            // AutoPlayTrack names a track index to start once both the playlist and the service
            // are ready; -1 means no request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Figure out what we're using as the playlist, loading as
        // necessary
        needsAutoStart = false;
        // When the playlist manager is not already loading or expanding, the activity picks the
        // source itself: expandable playlists are loaded through the manager, and fixed ones are
        // built here from resources. Otherwise the manager's pending broadcast will hand the
        // playlist to PlaylistManagerReceiver.
        if (!Audio601206_PlaylistManager.isLoadingOrExpanding(Audio601206.this)) {
            playlistExpandable = Playlist.isExpandable(Audio601206.this,
                    R.array.Audio601206_track_types, R.array.Audio601206_track_files);

            if (playlistExpandable) {
                // We need the Refresh button
                needRefreshAction = true;

                // Load the saved playlist; any age is accepted while track info is shown
                long preferredAge;
                if (showingTrackInfo || wasShowing) {
                    preferredAge = 0L;
                } else {
                    preferredAge = DateUtils.DAY_IN_MILLIS;
                }
                // The manager answers with PLAYLIST_LOADED, which installs the playlist, or with
                // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
                loadPlaylist(preferredAge);

            } else {
                // The playlist is fixed
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                // The same id is set in expandPlaylist, so the fixed and expanded paths label
                // their playlists alike.
                pb.id = "Audio601206/playlist_1";
                // The four resource arrays are parallel, with one entry per track at the same
                // index in each.
                pb = pb.fromResources(this,
                        R.array.Audio601206_track_files,
                        R.array.Audio601206_track_titles,
                        R.array.Audio601206_track_descriptions,
                        R.array.Audio601206_track_types);
                pb.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The modes come from getPlaylistMode and getRepeatMode, which read the saved
                // preferences before any playlist exists.
                pb.shuffleMode = getPlaylistMode();
                pb.repeatMode = getRepeatMode();
                pb.ownerClassName = this.getClass().getName();
                playlist = pb.build();

                // audioService is normally still null here, so refreshPlaylist only sets up the
                // adapter and scroll position. Any auto-play waits for onServiceConnected.
                refreshPlaylist();
            }

        } else {
            // Only on a fresh start are the flags computed here; after recreation, the values
            // restored from the bundle are kept.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(Audio601206.this,
                        R.array.Audio601206_track_types, R.array.Audio601206_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Re-shows the spinner for an expansion begun earlier. refreshItem is usually still
            // null this early, so startRefreshAnimation only sets startProgressWhenReady.
            if (Audio601206_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyColors to reset the accent to the toolbar theme's primary text color.
        applyColors(-1);
    }

    /**
     * -1 means reset the accent to the toolbar theme's primary text color, and accentColor stays
     * unchanged when no toolbar theme resolves. Any other value is used as the accent. As an int,
     * opaque white is also -1, so it is read as a reset. Afterwards toolbarTint is derived and
     * both colors are applied to the controls.
     */
    private void applyColors(int c) {
        if (-1 == c) {
            // Reset the basic accent color to the theme's original primary color
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (0 != toolbarThemeResId) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }

        } else {
            accentColor = c;
        }

        // toolbarTint starts as accentColor and is replaced by ThemeUtils.getTintColor, computed
        // in the toolbar theme context, when that theme exists.
        toolbarTint = accentColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (0 != toolbarThemeResId) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
        }

        // Update music controls to use the color
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (null != iv) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (null != iv) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (null != tv) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (null != tv) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (null != iv) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (null != iv) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != iv) {
            iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != iv) {
            iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (null != tv) {
            tv.setTextColor(accentColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int newBackgroundColor, int newPrimaryTextColor) {
        if (-1 != newBackgroundColor) {
            toolbarColor = newBackgroundColor;
            // Looked up by the id the controls stub carried; the cast expects a LinearLayout.
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (null != ll) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(newPrimaryTextColor);

    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start, so a change made elsewhere takes effect when
        // the user returns.
        cacheActivityPlayerType = PodcastPreferences.getPlayerType(this);

        // The bind sends the START action with player type 0. BIND_AUTO_CREATE creates the service
        // if it is not running, and playerConnection receives the instance.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent start =
                    new Intent("com.zenroZo.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.zenroZo.extra.PLAYER_TYPE", 0);
            bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // AudioServiceReceiver gets the service's state, title, position, track and error
        // broadcasts, but acts only while the service plays this screen's playlist.
        if (null == audioServiceReceiver) {
            IntentFilter localFilter = new IntentFilter("com.zenroZo.broadcast.STATE_CHANGED");
            localFilter.addAction("com.zenroZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.zenroZo.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.zenroZo.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.zenroZo.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }

        if (null == ringtoneReceiver) {
            // SetRingtoneService reports success or failure here after setAsSound starts it.
            IntentFilter localFilter = new IntentFilter("com.zenroZo.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.zenroZo.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, localFilter);
            }
        }

        if (null == playlistReceiver) {
            // The playlist manager actions carry this activity's own prefix, so only this screen's
            // manager broadcasts match the filter.
            IntentFilter localFilter = new IntentFilter("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, localFilter);
            }
        }

        // On the first start audioService is still null and the UI shows the no-track state;
        // onServiceConnected calls this again. After a stop and restart, the field still holds the
        // earlier service, since only onDestroy clears it.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio601206_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long preferredAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(preferredAge);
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

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position before leaving the list to ensure
        // it's up-to-date when we return
        saveListPosition();

        // onRetainCustomNonConfigurationInstance sets this flag, and each pause clears it.
        isRetaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding, so a second background write is not started.
        if (playlistExpandable) {
            if (!Audio601206_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads playlist and cacheService off the main thread; it is cancelled with
        // interruption here, and its loop checks isCancelled.
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }


        // Stop listening to the player, also when the bind has not connected yet
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister local receivers
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling titleView and seekBar makes setTrackTitle, refreshPlayerUi and the Stopped state
        // look the views up again after a restart.
        titleView = null;
        seekBar = null;

        // The playlist receiver was just unregistered, so an EXPANDED broadcast could no longer
        // stop the spinner. It is removed here and startProgressWhenReady is cleared.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata task, forgets the requested item and stops the blink before
        // super.onDestroy. The service reference is dropped only here.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        blinker.stop();

        audioService = null;

        super.onDestroy();
    }

    private boolean isRetaining;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // mark.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item means a fetch was running when state was saved; onCreate reads it back
        // and counts it as showing track info.
        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing. Otherwise the
        // key is not written, and onCreate's default of 0 applies.
        if (showingTrackInfo && (null != trackInfoView)) {
            // Store the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The track-info strings may be null; putString stores the null and getString in onCreate
        // returns it.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    private void expandPlaylist() {
        // Sent to the playlist manager service from the application context, carrying the resource
        // array ids of the track data and the file name.
        Intent intent = new Intent("com.zenroZo.Audio601206.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio601206_PlaylistManager.class);

        // Before the service starts, the manager's current playlist is set to a builder-made
        // playlist with this screen's id, modes and owner, built without fromResources.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id = "Audio601206/playlist_1";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = this.getClass().getName();
        Audio601206_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.zenroZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601206_track_files);
        intent.putExtra("com.zenroZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601206_track_titles);
        intent.putExtra("com.zenroZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601206_track_descriptions);
        intent.putExtra("com.zenroZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Audio601206_track_types);
        // This is the same file name that loadPlaylist and savePlaylist use, so a later load reads
        // the expanded result. SAVE_AFTER_EXPANDING asks the manager to save it once expansion
        // ends.
        intent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", "Audio601206_playlist.json");
        intent.putExtra("com.zenroZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
        // onStop.
        startRefreshAnimation();
    }

    private void refreshPlaylist() {
        // Calls made before recyclerView exists do nothing, leaving the auto-play fields
        // untouched.
        if (null == recyclerView) {
            return;
        }

        // The adapter is created once, with this activity as its track-click listener and
        // context-menu creator. Later playlists replace its data through setPlaylist, so the same
        // adapter stays attached.
        if (null == recyclerView.getAdapter()) {

            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio601206));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Apply the saved list position, if any
        restoreListPosition();

        // Start the requested track if the player is stopped, or paused on another playlist
        if ((null != playlist) && (null != audioService)) {
            // This block is reached only with both a playlist and a service. While either is null,
            // autoPlayTrack and needsAutoStart stay set for onServiceConnected or a later call.
            boolean isPlayingMatchingPlaylist;
            // A requested track gets one try. It starts only when the service is stopped, or
            // paused on a different playlist, and autoPlayTrack is cleared either way. Example:
            // with autoPlayTrack 3 and the service playing any list, neither condition holds, so
            // track 3 is dropped without starting.
            if (autoPlayTrack >= 0) {
                isPlayingMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingMatchingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without a pending auto-start request the method returns here, leaving
                // needsAutoStart untouched.
                if (!needsAutoStart) {
                    return;
                }
                isPlayingMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingMatchingPlaylist)) {
                    playTrack(0);
                }
            }
            needsAutoStart = false;
        }
    }


    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {

        if (null != playlist) {
            // The playlist's cursor moves first, even when no service is available to play the
            // track.
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter, so a RecyclerView with an adapter is
        // required. When the adapter returns no item, or the service is not set, nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selection = (null != adapter) ? adapter.getItem(position) : null;

        if ((null != selection) && (null != audioService)) {
            // Before the play action is sent with TRACK_INDEX, the service gets this playlist,
            // startIndex 0 and auto-resume off, so it plays the chosen position of this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent start =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            start.putExtra("com.zenroZo.extra.TRACK_INDEX", position);
            startService(start);
            // Makes setTrackTitle look up the title view again on its next call.
            titleView = null;

            // When the connection has dropped, the same play intent is used to bind again, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Applies the mode to the service, the activity playlist, the indicator and the preferences,
     * in that order, then shows the optional toast. A null or empty toast text shows nothing.
     * commit writes the preference synchronously.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((null != toast) && (toast.length() > 0)) {
            showToast(toast);
        }

    }

    private void setPlaylistMode(ShuffleMode playlistMode, String toast) {
        if (null != playlist) {
            playlist.shuffleMode = playlistMode;
            // Switching to SHUFFLE reorders the activity's playlist. SEQUENTIAL only changes the
            // mode field here and does not restore any earlier order.
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = ((null != audioService) ?
                audioService.getPlaylist() : null);
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when hasSameOrder says its order
                // differs from the activity's, or when there is no activity list. A list already
                // in the activity's order is not shuffled again.
                if  (((null != playlist) && (false == servicePlaylist.hasSameOrder(playlist)))
                        || (null == playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFS_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if ((null != toast) && (toast.length() > 0)) {
            showToast(toast);
        }

    }

    /**
     * readSavedRepeatMode returns a mode whenever the preferences object exists, and OFF when
     * nothing is stored. So the fallback to the playlist, then the service, then OFF runs only
     * when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        String expected = "";
        RepeatMode repeat = readSavedRepeatMode();
        if (null != repeat) {
            expected = repeat.name();
        }

        if (expected.length() == 0) {
            if (null != playlist) {
                repeat = playlist.repeatMode;
            } else if (null != audioService) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Follows the same rule as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private ShuffleMode getPlaylistMode() {
        String expected = "";
        ShuffleMode shuffle = readSavedPlaylistMode();
        if (null != shuffle) {
            expected = shuffle.name();
        }

        if (expected.length() == 0) {
            if (null != playlist) {
                shuffle = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // A missing key yields OFF's name. valueOf throws IllegalArgumentException for a
            // stored string that names no RepeatMode constant.
            String name = prefs.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name());
            return RepeatMode.valueOf(name);
        }
        return null;
    }

    private ShuffleMode readSavedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // A missing key yields SEQUENTIAL's name; as above, an unknown stored name makes
            // valueOf throw.
            String name = prefs.getString(PREFS_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            return ShuffleMode.valueOf(name);
        }
        return null;
    }

    /**
     * Reads listIndex from the activity's own preferences and scrolls there. The default 0 is the
     * top of the list. saveListPosition writes this value in onPause and before a refresh.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {
        if (null != layoutManager) {
            // Save the list position
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            listPosition = (listPosition != -1) ? listPosition : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listPosition);
                    if (null != playlist) {
                        // The player state name and current index are saved next to the scroll
                        // position, under playerState and currentTrack.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (null != menuItem) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != menuItem) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested earlier
        // through startProgressWhenReady starts now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, /* setIconsVisible */ false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat items follow the saved
        // modes. The repeat choice starts at OFF and changes only for ONE_TRACK or ALL_TRACKS.
        MenuItem playlistModeMenu = menu.findItem(R.id.shuffle_mode);
        if (null != playlistModeMenu) {
            SubMenu sub = playlistModeMenu.getSubMenu();
            if (null != sub) {
                int id = (getPlaylistMode() == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = sub.findItem(id);
                if (null != modeItem) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (null != repeatModeMenu) {
            SubMenu sub = repeatModeMenu.getSubMenu();
            if (null != sub) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = sub.findItem(id);
                if (null != modeItem) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ret stays false for items not handled here, so they go to super. The two shuffle cases
        // also leave it false, so after switching the mode they reach super too.
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first, so refreshPlaylist can restore it once the
                // expanded playlist arrives.
                saveListPosition();

                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();

                ret = true;
                break;
            }

            case R.id.stop:
                if (null != audioService) {
                    Intent start = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(start);
                }
                ret = true;
                break;

            // This option only ever reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(Audio601206.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat choices are applied only when a playlist exists; without one they fall
            // through to super.
            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            }

            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, skipped when it equals the
                // no-track string, plus the item URL when shouldShareUri allows. Otherwise the
                // activity playlist's current item goes through describeTrack. Example:
                // now-playing "Song A" with a shareable URL u gives listening_to("Song A"), a
                // space, then u.
                if ((null != audioService) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((null != title) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((null != currentItem) && (currentItem.shouldShareUri())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                // If neither source gave text, the message falls back to listening_to with the app
                // name.
                if (0 == text.length()) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(share);

                ret = true;
                break;
            }

            default:
                break;
        }
        return (ret ? ret : super.onOptionsItemSelected(item));
    }

    private boolean isPlayingCurrentPlaylist() {
        // Returns false when either the service or the playlist is missing; otherwise it asks the
        // activity playlist whether it isSameAs the service's.
        return ((null != audioService) && (null != playlist)) ?
                playlist.isSameAs(audioService.getPlaylist()) :
                false;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry encodes its action in the group id (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info) and the track position in the item id. onContextItemSelected
        // decodes both. An invalid position or a missing playlist gives an empty menu. Track info
        // is offered only for a non-null item, and ringtone only on phone-capable devices.
        if ((null != playlist) && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);

            // Set the header
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);

                // Group 6: track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1: ringtone
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Group 2: notification sound
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Group 3: alarm sound
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Group 4: share
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int selected = menuItem.getItemId();

        // An item id of -1 carries no position and goes straight to super. Groups handled below
        // return true, and unknown groups go to super.
        if (selected != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Sound groups need write-settings access first. With it,
                        // requestStorageForSound checks the storage permission. Without it, the
                        // user goes through requestWriteSettingsForSound, and onActivityResult
                        // resumes with the storage step.
                        if (canWriteSettings()) {
                            requestStorageForSound(1, selected);
                        } else {
                            requestWriteSettingsForSound(1, selected);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(2, selected);
                        } else {
                            requestWriteSettingsForSound(2, selected);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(3, selected);
                        } else {
                            requestWriteSettingsForSound(3, selected);
                        }
                    }
                    break;
                }

                case 4: {
                    Intent share = null;
                    if (shareContextEnabled) {
                        if (null != playlist) {
                            // Share describes the selected row through describeTrack; a missing
                            // playlist or item shows an error toast and starts nothing.
                            AudioItem audioItem = playlist.getItem(selected);
                            if (null != audioItem) {
                                String text = describeTrack(audioItem);
                                if (0 == text.length()) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (null != share) {
                            startActivity(share);
                        }
                    }
                    break;
                }

                // Track info
                case 6: {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(selected);
                        if (null != audioItem) {
                            // Stores the item and shows the progress dialog; onPrepareDialog
                            // starts the metadata fetch for pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }

                // Download and play
                case 11: {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(selected);
                        // Only downloadable, non-live items qualify. The play intent is not
                        // started here; it is passed to the download as a PendingIntent.
                        if ((null != audioItem) && (audioItem.isDownloadable()) && (false == audioItem.source.isLive())) {
                            // Each PendingIntent gets its own request code from IdGenerator. With
                            // flags 0, an intent that differs only in extras would otherwise
                            // resolve to the existing PendingIntent and keep its old extras.
                            int uniqueId = IdGenerator.nextId();

                            Intent playIntent = new Intent("com.zenroZo.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.zenroZo.extra.TRACK_INDEX", selected);
                            playIntent.putExtra("com.zenroZo.extra.PLAYER_TYPE", 0);
                            if (null != playlist) {
                                playIntent.putExtra("com.zenroZo.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.zenroZo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio601206_PlaylistManager.getActionPrefix());
                            if ((null != audioItem.title) && (!audioItem.title.isEmpty())) {
                                playIntent.putExtra("com.zenroZo.extra.TITLE", audioItem.title);
                            }

                            // A second PendingIntent, built from the manager's load intent for
                            // this screen's playlist file, is attached as PLAYLIST_LOAD_INTENT.
                            Intent selectIntent = Audio601206_PlaylistManager.createLoadIntent(this,
                                    "Audio601206_playlist.json");
                            PendingIntent load = PendingIntent.getService(this,
                                    IdGenerator.nextId(), selectIntent, 0);
                            playIntent.putExtra("com.zenroZo.extra.PLAYLIST_LOAD_INTENT", load);

                            PendingIntent pending = PendingIntent.getService(this, uniqueId,
                                    playIntent, 0);
                            // With the cache service bound, the download goes through it directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent starts AudioCacheService.
                            if (null != pending) {
                                if (null != cacheService) {
                                    cacheService.download(audioItem.url, false, true, pending);
                                } else {
                                    Intent download = new Intent("com.zenroZo.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.zenroZo.extra.FROM_URI", audioItem.url);
                                    download.putExtra("com.zenroZo.extra.AUTOPLAY", true);
                                    download.putExtra("com.zenroZo.extra.AUTOPLAY_INTENT", pending);
                                    startService(download);
                                }
                                // Analytics
                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                }

                // Download without playing
                case 12: {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(selected);
                        // Uses the same guard as group 11, but asks for the download without
                        // auto-play.
                        if ((null != audioItem) && (audioItem.isDownloadable()) && (false == audioItem.source.isLive())) {
                            if (null != cacheService) {
                                cacheService.downloadAudio(audioItem.url);
                            } else {
                                Intent download = new Intent("com.zenroZo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.zenroZo.extra.FROM_URI", audioItem.url);
                                download.putExtra("com.zenroZo.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                }

                // Cancel download
                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((null != playlist) && (null != cacheService)) {
                        AudioItem audioItem = playlist.getItem(selected);
                        if (null != audioItem) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                // Play
                case 14: {
                    playTrack(selected);
                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    // Same action as group 14.
                    playTrack(selected);
                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause
                case 16: {
                    if ((null != audioService) && (null != playlist)) {
                        // Pause acts only when the service plays this playlist and the chosen row
                        // is its current track; other rows are ignored.
                        boolean isSameSource = playlist.isSameAs(audioService.getPlaylist());
                        if (isSameSource && playlist.isCurrentIndex(selected)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;

                }

                // Stop
                case 17: {
                    if ((null != audioService) && (null != playlist)) {
                        // Same rule as pause: stop acts only on the current track of the playlist
                        // the service is playing.
                        boolean isSameSource = playlist.isSameAs(audioService.getPlaylist());
                        if (isSameSource && playlist.isCurrentIndex(selected)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                }

                // Rewind to the start of the track
                case 18: {
                    // Needs both the service and the playlist. For the current track, playback
                    // seeks to 0 and, when the cache is bound, the cached size for its URI is set
                    // to 0. For any other row only the cached size is reset, and only with the
                    // cache bound. The list is redrawn if anything changed.
                    boolean changed = false;
                    if ((null != audioService) && (null != playlist)) {
                        boolean isSameSource = playlist.isSameAs(audioService.getPlaylist());
                        if (isSameSource && playlist.isCurrentIndex(selected)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (null != cacheService) {
                                cacheService.setSize(playlist.getTrackUri(selected), 0);
                            }
                            changed = true;

                        } else if (null != cacheService) {
                            cacheService.setSize(playlist.getTrackUri(selected), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete the cached file
                case 19: {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(selected);
                        if (null != audioItem) {
                            // Deletes through the bound cache service, or else by starting it with
                            // a DELETE intent for the item's URL.
                            if (null != cacheService) {
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent delete = new Intent("com.zenroZo.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.zenroZo.extra.FROM_URI", audioItem.url);
                                startService(delete);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * These hold the sound type (1 ringtone, 2 notification, 3 alarm) and the track position
     * across the asynchronous permission and settings flows; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * The sound type doubles as the permission request code, so onRequestPermissionsResult can map
     * codes 1 to 3 back to a ringtone type. If the permission is already granted, the request goes
     * straight to setAsSound and the pending fields are cleared.
     */
    private void requestStorageForSound(int soundType, int selected) {
        pendingPermissionType = soundType;
        pendingPermissionItem = selected;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, a dialog explains first. OK requests
            // the permission; Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio601206.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(Audio601206.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }

        } else {
            switch (soundType) {
                case 1:
                    setAsSound(selected, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(selected, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(selected, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }

    }

    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing the dialog any other way reaches the cancel listener instead.
        new android.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types from requestStorageForSound, and only a
        // grant calls setAsSound with the remembered item. The pending fields are cleared
        // afterwards for every code, including those passed to super.
        switch (requestCode) {

            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Remembers the request, then explains it. OK opens the system write-settings screen for this
     * package with REQUEST_WRITE_SETTINGS, whose result onActivityResult handles; Cancel or back
     * clears the request.
     */
    private void requestWriteSettingsForSound(int soundType, int selected) {
        pendingPermissionType = soundType;
        pendingPermissionItem = selected;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.zenroZo"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // API < 23 is considered to have the required permission
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Managed dialog ids handled in onCreateDialog and onPrepareDialog; any other id goes to the
     * superclass.
     */
    static final int DIALOG_TRACK_INFO_DETAILS = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys in the getPrefs file; each mode is stored as its enum constant name and read back with
     * valueOf.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * True from the moment the details dialog is shown until it is confirmed or cancelled; saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the details text, restored by refreshTrackInfoViews after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the details dialog's text. They are built in onTrackInfoReady,
     * kept in the bundle and drawn by refreshTrackInfoViews.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null while the progress dialog is working.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    MetadataTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata came back null or empty. volatile makes each
     * write visible to other threads at once.
     */
    volatile String lastBadHtml;


    /**
     * Clears the task fields at once, then on the main thread replaces the progress dialog with
     * the details dialog. With metadata, the song title follows the item title after two line
     * separators; for example, "News" and "Song A" give "News", a blank line, then "Song A".
     * Without metadata only the item title is used.
     */
    void onTrackInfoReady(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    Audio601206.this.removeDialog(DIALOG_PROGRESS);

                    // Compared by reference with TrackMetadata.empty(), as the empty-result paths
                    // pass that same call's value.
                    if ((null != trackMetadata) && (trackMetadata != TrackMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator +
                                    lineSeparator + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(trackMetadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied, so refreshTrackInfoViews hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog reuses a dialog created earlier, and onPrepareDialog refills its
                    // views from the fields just set.
                    showDialog(DIALOG_TRACK_INFO_DETAILS);
                    isNewHtml(audioItem.url);
                }
            });
        }

    }

    private boolean isNewHtml(String url) {
        // True only for a non-null URL that differs from lastBadHtml; a null URL counts as not
        // new.
        boolean isNew = ((null != url) && (false == url.equals(lastBadHtml)));

        return isNew;
    }

    /**
     * The fetch is over: drops the running track-info task and the item it was for.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Drops the details dialog built before, so the next showDialog(DIALOG_TRACK_INFO_DETAILS)
     * builds it afresh in onCreateDialog with a new track info view.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO_DETAILS);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case DIALOG_TRACK_INFO_DETAILS: {
                // Each creation inflates a new view into trackInfoView, replacing the reference
                // that refreshTrackInfoViews and onSaveInstanceState use.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops the dialog from being restored as
                                // showing after recreation, and stops onPrepareDialog from
                                // refilling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_PROGRESS: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface progressDialog) {
                        // Cancelling stops the task and removes the dialog, so the next showDialog
                        // builds a fresh one. With no task running, the cancel only dismisses the
                        // dialog.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audio601206.this.removeDialog(DIALOG_PROGRESS);
                        }

                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_DETAILS: {
                if ((showingTrackInfo) && (null != trackInfoView)) {
                    refreshTrackInfoViews();
                }
                break;

            }

            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                if (null != item) {
                    // Live streams are fetched by URL unless that exact URL last failed; then the
                    // empty result is reported at once, without a network task. A failed fetch
                    // records its URL in lastBadHtml.
                    if (item.source.isLive()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            MetadataTask.Callback streamCallback = new MetadataTask.Callback() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    // Remember streams whose metadata could not be read
                                    if ((null == metadata) || (metadata == TrackMetadata.empty())) {
                                        lastBadHtml = item.url;
                                    }
                                    onTrackInfoReady(item, metadata);
                                }
                            };

                            ItemInfoTask task = new ItemInfoTask(streamCallback);
                            // The task is recorded before execute, so the cancel listener and
                            // onDestroy can reach it.
                            trackInfoTask = task;
                            task.execute(new String[] {item.url});

                        } else {
                            // We've already seen this one and failed to get the metadata
                            onTrackInfoReady(item, TrackMetadata.empty());
                        }

                    } else {
                        pendingItem = item;
                        MetadataTask.Callback fileCallback = new MetadataTask.Callback() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                onTrackInfoReady(item, metadata);
                            }
                        };
                        // Assets open through the asset manager, prefixed with the playlist folder
                        // when one is set; folder "tracks" and URL "a.mp3" open "tracks/a.mp3". If
                        // opening fails, the fields are cleared and an empty result is posted, so
                        // the progress dialog still gives way to the details.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(fileCallback);
                            trackInfoTask = task;
                            try {
                                String trackUrl = item.url;
                                String folder = playlist.folder;
                                trackUrl = ((null != folder) && !"".equals(folder)) ?
                                        folder + "/" + trackUrl : trackUrl;

                                AssetFileDescriptor afd = getAssets().openFd(trackUrl);
                                task.execute(new AssetFileDescriptor[] {afd});

                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTrackInfoReady(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            // Other non-live items are read by FileInfoTask from their URL.
                            FileInfoTask task = new FileInfoTask(fileCallback);
                            trackInfoTask = task;
                            task.execute(new String[] {item.url});
                        }
                    }

                } else {
                    // With no item, the progress dialog is removed through the handler, after the
                    // current show has finished.
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio601206.this.removeDialog(DIALOG_PROGRESS);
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
     * Fills the details dialog's view from the trackInfo fields.
     */
    void refreshTrackInfoViews() {
        // Each section (artist, album, year, stream status and description) shows its heading,
        // divider and text only when its text is non-empty, and hides all three otherwise. Missing
        // views are skipped. The title falls back to the no-title string.
        if (null != trackInfoView) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (null != titleText) {
                if ((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                if (null != artistHeading) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (null != artistLine) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (null != artistText) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != artistHeading) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (null != artistLine) {
                    artistLine.setVisibility(View.GONE);
                }
                if (null != artistText) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                if (null != albumHeading) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (null != albumLine) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (null != albumText) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != albumHeading) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (null != albumLine) {
                    albumLine.setVisibility(View.GONE);
                }
                if (null != albumText) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                if (null != yearHeading) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (null != yearLine) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (null != yearText) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != yearHeading) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (null != yearLine) {
                    yearLine.setVisibility(View.GONE);
                }
                if (null != yearText) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                if (null != shoutcastHeading) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (null != shoutcastLine) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (null != shoutcastText) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != shoutcastHeading) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (null != shoutcastLine) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (null != shoutcastText) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                if (null != descriptionHeading) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (null != descriptionLine) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (null != descriptionText) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (null != scrollView) {
                        // The scroll is posted so it runs after the new text has been laid out. An
                        // immediate scrollTo would be clamped to the content size measured before
                        // the text changed.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (null != descriptionHeading) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (null != descriptionLine) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (null != descriptionText) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent result) {
        // Returning from the write-settings screen resumes the stored sound request with the
        // storage step if access is now granted; otherwise the request is dropped. Every result
        // also reaches super.
        if (REQUEST_WRITE_SETTINGS == requestCode) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1)
                        && (pendingPermissionItem != -1)) {
                    requestStorageForSound(pendingPermissionType,
                            pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    private boolean isPhoneCapable() {
        // Reports false only for PHONE_TYPE_NONE; with no TelephonyManager it assumes a phone.
        boolean isPhoneCapable = true;
        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        if (null != telMgr) {
            int phoneType = telMgr.getPhoneType();
            switch (phoneType) {
                case (TelephonyManager.PHONE_TYPE_NONE):
                    isPhoneCapable = false;
                    break;

                default:
                    break;
            }
        }
        return isPhoneCapable;
    }

    private void setAsSound(int selected, int ringtoneType) {
        // Checks, in order: external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and for ringtones the device can make calls. Each failure
        // shows its own toast.
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem audioItem = playlist.isValidIndex(selected) ?
                        playlist.getItem(selected) :
                        null;
                if (null != audioItem) {
                    if (audioItem.source.isLive()) {
                        CharSequence text = getString(R.string.unable_to_set_live_stream,
                                getRingtoneLabel(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                    } else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        // Setting the ringtone may take a few seconds,
                        // so we'll call a service to do that work
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService gets the item, the playlist folder and the ringtone
                        // type; its result broadcasts reach SetRingtoneReceiver.
                        intent.putExtra("com.zenroZo.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zenroZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenroZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            CharSequence text = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }

    }

    private String getRingtoneLabel(int ringtoneType) {
        String label = null;
        // Covers only the three types the context menu produces; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; a read-only mount reports a different state and counts as
        // not mounted.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Builds the title followed by the album, artist and year that exist in parentheses, then
     * appends the URL after a space when shouldShareUri allows. With no title, the URL alone is
     * used. Example: title "Song", album "Blue", no artist, year "1999", URL not shared gives
     * "Song (Blue, 1999)". The result is always wrapped in listening_to, even when empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (null != audioItem) {
            String itemTitle = audioItem.title;
            if ((null != itemTitle) && (itemTitle.length() > 0)) {
                String album, artist, year;
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;

                boolean haveAlbum = (null != album) && (album.length() > 0);
                boolean haveArtist = (null != artist) && (artist.length() > 0);
                boolean haveYear = (null != year) && (year.length() > 0);
                // The parenthesized part appears only when at least one of album, artist or year
                // is non-empty, and its parts are joined by commas.
                if (haveAlbum || haveArtist || haveYear) {
                    itemTitle += " (";
                    if (haveAlbum) {
                        itemTitle += album;
                        if (haveArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (haveArtist) {
                        itemTitle += artist;
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                text = itemTitle;

                if (audioItem.shouldShareUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.url;
                }
                text = itemTitle;

            } else {
                String itemLink = audioItem.url;
                if ((null != itemLink) && (itemLink.length() > 0)) {
                    text = audioItem.url;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }


    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            // Play hands the playlist to the service and plays its current index (0 when there is
            // no playlist), with player type 0.
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent start =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    start.putExtra("com.zenroZo.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    start.putExtra("com.zenroZo.extra.PLAYER_TYPE", 0);
                    startService(start);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent pause =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(pause);
                }

            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent stop =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stop);
                }

            } else if (id == R.id.prev) {
                // Skipping goes to the service when it is playing this playlist. Otherwise only
                // the local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    // Send the intent to skip backward
                    Intent skip =
                            new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(skip);
                } else {
                    if (null != playlist) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Send the intent to skip forward
                    Intent skip =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(skip);
                } else {
                    if (null != playlist) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }

            }

        }
    }

    // Refresh animation support
    private void startRefreshAnimation() {
        // If the menu item does not exist yet, the request is deferred through
        // startProgressWhenReady until onCreateOptionsMenu.
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Removing the action view returns the item to its normal icon; the deferred flag is
        // cleared either way.
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, so a binder of any other type fails here.
            audioService =
                    (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are reconciled, so it shows the service's
            // state at once.
            refreshPlayerUi();

            // A paused service on this playlist restarts the blinking time display.
            if ((null != audioService)
                    && (true == isPlayingCurrentPlaylist())) {
                if (audioService.getState() == PlayerState.Paused) {
                    if (null != blinker) {
                        blinker.start();
                    }
                }
            }

            // When the service already has a non-empty playlist that isSameAs this one, the
            // activity adopts the service's object, so both share one list and its cursor. An
            // empty or missing service playlist is replaced by the activity's. A different
            // non-empty playlist is left in place.
            if ((null != playlist) && (null != audioService)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null != servicePlaylist) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // A requested auto-play track that arrives before the service has bound is started
                // here, by the same rule as in refreshPlaylist, which can start it only once
                // audioService is set. Both flags are cleared so the track does not start a second
                // time.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsAutoStart = false;
                } else if (needsAutoStart) {
                    playTrack(0);
                    needsAutoStart = false;
                }
            }

            // The indicators follow the saved modes once the service is known.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            // Once connected, the cache service is switched to the shared cache file, and
            // mergeAndDelete is called with this screen's own cache file name.
            cacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio601206_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Each tick toggles the current-time view. resetBlink stops the blinker and leaves the view
     * visible, and the Paused state starts it.
     */
    private BlinkHandler blinker =
            new BlinkHandler(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {

                        if (blinkState) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkState = !blinkState;
                    }
                }
            });

    /**
     * While the service plays, this reads the position once a second and reposts itself through
     * seekBar. It ends when playback stops, seekBar is null or the service is gone. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public final void run() {

                    if (audioService == null) return;

                    if (seekBar != null) {
                        // Progress
                        int currentPosition =
                                audioService.getPosition();
                        if (-1 != currentPosition) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormat.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }

                }

            };


    // Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // including errors.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zenroZo.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.zenroZo.extra.STATE");
                intent.getIntExtra("com.zenroZo.extra.PLAYER_TYPE", 0);

                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch (PlayerState.valueOf(state)) {
                    // Preparing shows pause, resets the bar to 0 and takes the title from the
                    // service.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        resetBlink();

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar may have been nulled in onStop, so it is looked up again.
                        if (null == seekBar) {
                            seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        setPlayPauseVisible(false);
                        resetBlink();

                        // The title is blanked unless it already shows the no-track string.
                        if ((null != statusText) &&
                                (false == statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        resetBlink();

                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after any state change, so the rows reflect the new player
                // state.
                if (null != recyclerView) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;

            } else if ("com.zenroZo.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int newPosition = intent.getIntExtra("com.zenroZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                }

                return;

            } else if ("com.zenroZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zenroZo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. When the service is stopped and the
                // title shows something else, the title is blanked instead.
                if ((null == text) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((null != audioService) && (PlayerState.Stopped == audioService.getState()) &&
                        (null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }

                setTrackTitle(text);
                return;

            } else if ("com.zenroZo.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used for now
                return;

            } else if ("com.zenroZo.broadcast.ERROR".equals(action)) {
                // Error messages appear in the title line.
                String msg = intent.getStringExtra("com.zenroZo.extra.ERROR_MESSAGE");
                if (null != msg) {
                    setTrackTitle(msg);
                }
                return;

            } else {
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both results are received and ignored.
            if ("com.zenroZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Not currently used
                return;
            }

            if ("com.zenroZo.SetRingtoneService.ERROR".equals(action)) {
                // Not currently used
                return;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingMatchingPlaylist;
            Playlist loadedPlaylist;

            if ("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service has no
                // playlist or its playlist isSameAs the current one, and false without a service.
                isPlayingMatchingPlaylist = (null != audioService)
                        && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));

                // The saved modes override those of the loaded file. A null loaded playlist leaves
                // everything unchanged.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();

                loadedPlaylist = Audio601206_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Because playlist already holds the loaded list, syncServicePlaylist compares
                    // the service's list with the new one in both of its checks.
                    syncServicePlaylist(playlist);

                    refreshPlaylist();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    // On a match, the service gets the new list even when syncServicePlaylist
                    // returned early.
                    if (isPlayingMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    if ((null != audioService) && (true == isPlayingCurrentPlaylist())) {
                        if (audioService.getState() == PlayerState.Paused) {
                            if (null != blinker) {
                                blinker.start();
                            }
                        }
                    }
                }
                return;

            } else if ("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))  {
                // Go and generate / save the playlist now
                expandPlaylist();
                return;

            } else if ("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like the loaded case, except that nothing is saved here, since
                // expandPlaylist asked the manager to save after expanding. The spinner stops even
                // when no playlist came back.
                isPlayingMatchingPlaylist = (null != audioService)
                        && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();

                loadedPlaylist = Audio601206_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylist();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;

            } else if ("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Not used for now
                return;

            } else if ("com.zenroZo.Audio601206.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, which is stopping the spinner. A status that
                // names no PlaylistStatus constant makes valueOf throw.
                String status = intent.getStringExtra("com.zenroZo.PlaylistManager.extra.STATUS");
                if (null != status) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            // Not used for now
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            // Not used for now
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }


    final class CacheStateSyncTask extends AsyncTask<Object, String, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            // Brings the cache service's per-item state in line with saved files and with the
            // player, and reports whether anything changed.
            boolean anythingChanged = false;
            String url = null;
            CacheItem cachedItem = null;
            int count = 0;

            if ((null != playlist) && (null != cacheService)) {
                // With saved copies disabled, no saved file counts as existing.
                final boolean keepSavedCopies =
                        CacheSettings.isEnabled();
                final boolean downloadQueued =
                        CacheSettings.downloadQueued();
                if (null != audioService) {
                    boolean isPlayingCurrentPlaylist;
                    Playlist serverPlaylist = audioService.getPlaylist();
                    isPlayingCurrentPlaylist = playlist.isSameAs(serverPlaylist);

                    // When the service plays another playlist, rows are matched against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = (
                            isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    // Sync the cache state and presentation state
                    count = playlist.size();
                    // The loop checks isCancelled on every pass, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (null != item) {
                            url = item.url;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (cacheService.isCached(url)) {
                                cachedItem = cacheService.getItem(url);
                                // A pinned item with no saved copy gets setFlag(url, false). An
                                // unpinned DOWNLOADED item gets setFlag(url, true) when its saved
                                // file exists and is reset to NONE otherwise.
                                if (cachedItem.pinned) {
                                    boolean savedFileExists = false;
                                    if ((keepSavedCopies) && (null != cacheService)) {
                                        savedFileExists = ((null != cachedItem.savedFileName)
                                                && (cachedItem.savedFileName.length() > 0)
                                                && new File(
                                                cacheService.getFilePath(
                                                        cachedItem.savedFileName))
                                                .exists());
                                    }
                                    if (false == savedFileExists) {
                                        cacheService.setFlag(url, false);
                                        anythingChanged = true;
                                    }
                                } else {
                                    if (cachedItem.state
                                            == CacheItem.CacheState.DOWNLOADED) {
                                        boolean savedFileExists = false;
                                        if ((keepSavedCopies) && (null != cacheService)) {
                                            savedFileExists = ((null != cachedItem.savedFileName)
                                                    && (cachedItem.savedFileName.length() > 0)
                                                    && new File(
                                                    cacheService.getFilePath(
                                                            cachedItem.savedFileName))
                                                    .exists());
                                        }
                                        if (savedFileExists) {
                                            cacheService.setFlag(url, true);
                                        } else {
                                            cacheService.setState(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        anythingChanged = true;
                                    }
                                }


                                CacheItem.CacheState cacheState = cachedItem.state;
                                // Queued items start downloading only when queued downloads are
                                // allowed and the item is downloadable and not live.
                                if (downloadQueued
                                        && (cacheState
                                        == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (false == item.source.isLive())) {
                                        cacheService.downloadAudio(item.url);
                                    }

                                } else if ((cacheState
                                        == CacheItem.CacheState.PLAYING) ||
                                        (cacheState
                                                == CacheItem.CacheState.STREAMING)) {
                                    // An entry marked PLAYING or STREAMING that is not the current
                                    // track of this playlist is set to STOPPED.
                                    if ((false == isPlayingCurrentPlaylist) ||
                                            (false == isCurrentItem)) {
                                        cacheService.setState(url,
                                                CacheItem.CacheState.STOPPED);
                                        anythingChanged = true;
                                    }
                                }
                            }

                            // The player's state is written for the current item whether or not
                            // that item is cached.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService
                                                .setState(
                                                        url,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService
                                                .setState(
                                                        url,
                                                        CacheItem.CacheState.PLAYING);
                                    }

                                    anythingChanged = true;

                                } else if (audioService.isPaused()) {
                                    cacheService.setState(url,
                                            CacheItem.CacheState.PAUSED);
                                    anythingChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    // Sync the cache state, only
                    count = playlist.size();
                    // Without a service, only the saved-copy part of the sync runs.
                    for (int i = 0; (i < count)
                            && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (null != item) {
                            url = item.url;
                            if (cacheService.isCached(url)) {
                                cachedItem = cacheService
                                        .getItem(url);
                                if (cachedItem.pinned) {
                                    boolean savedFileExists = false;
                                    if ((keepSavedCopies) && (null != cacheService)) {
                                        savedFileExists = ((null != cachedItem.savedFileName)
                                                && (cachedItem.savedFileName.length() > 0)
                                                && new File(
                                                        cacheService.getFilePath(cachedItem.savedFileName))
                                                .exists());
                                    }
                                    if (false == savedFileExists) {
                                        cacheService.setFlag(url, false);
                                        anythingChanged = true;
                                    }
                                } else {
                                    if (cachedItem.state
                                            == CacheItem.CacheState.DOWNLOADED) {
                                        boolean savedFileExists = false;
                                        if ((keepSavedCopies) && (null != cacheService)) {
                                            savedFileExists = ((null != cachedItem.savedFileName)
                                                    && (cachedItem.savedFileName.length() > 0)
                                                    && new File(
                                                    cacheService.getFilePath(cachedItem.savedFileName))
                                                    .exists());
                                        }
                                        if (savedFileExists) {
                                            cacheService.setFlag(url, true);
                                        } else {
                                            cacheService.setState(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        anythingChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return anythingChanged;
        }

        @Override
        protected void onPostExecute(Boolean anythingChanged) {
            // A cancelled task leaves the list alone; otherwise the list is redrawn only when
            // something changed.
            if (!isCancelled()) {
                if ((anythingChanged) && (null != recyclerView)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    private void refreshPlayerUi() {
        // Finds the seek bar again on every call. When the service plays this playlist, the bar
        // spans the track duration, the position and total time are shown, and the updater starts
        // if playing. Otherwise the controls reset to 0:00, play and the no-track title, and the
        // list is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((null != audioService) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(
                            audioService.getDuration());

                    // The title is overwritten only when the view is missing or nothing meaningful
                    // is shown, so an error message set by the receiver stays.
                    if ((null == titleView) || (null == statusText)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition =
                            audioService.getPosition();
                    if (-1 != currentPosition) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (-1 != totalTime) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add event listener
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (null != audioService) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                setPlayPauseVisible(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long preferredAge) {
        // Asks the manager to load the saved JSON file, with preferredAge as the maximum age in
        // milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.zenroZo.Audio601206.PlaylistManager.action.LOAD", null,
                this, Audio601206_PlaylistManager.class);
        loadIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", "Audio601206_playlist.json");
        loadIntent.putExtra("com.zenroZo.PlaylistManager.extra.MAX_AGE_MILLISECS", preferredAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zenroZo.Audio601206.PlaylistManager.action.SAVE", null, this,
                Audio601206_PlaylistManager.class);
        saveIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", "Audio601206_playlist.json");
        // The playlist is placed in the manager's current-playlist slot before the SAVE intent
        // starts.
        Audio601206_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayPauseVisible(boolean isPlayingOrPreparing) {
        // Pause shows only when the flag is true and the service plays this playlist; play shows
        // otherwise. For example, while another screen's list is playing, play stays visible. The
        // buttons are looked up lazily.
        boolean shouldShowPause = isPlayingOrPreparing
                && (isPlayingCurrentPlaylist());

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(ShuffleMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) {
            // SHUFFLE only recolors the current drawable with accentColor. SEQUENTIAL also resets
            // the drawable and uses toolbarTint.
            switch (playlistMode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != iv) {
            // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF share the plain repeat
            // icon and differ by color: accentColor when on, toolbarTint when off. In ALL_TRACKS,
            // the second setColorFilter replaces the first.
            switch (repeatMode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (null != msg) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    private void setTotalTime(String text) {
        // The time views are found on first use and cached in fields.
        if (null == totalTimeView) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so later comparisons against it
        // still see the intended title.
        statusText = text;
        if (null == titleView) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (null != titleView) {
            titleView.setText(text);
        }
    }

    private void resetBlink() {
        if (null != blinker) {
            // Acts only once currentTimeView exists. The view is made visible because the blinker
            // may have stopped while it was hidden.
            if (null != currentTimeView) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.beginUpdate();
                // When the service's list matches the activity's, the new list is handed over with
                // its own cursor. Otherwise the service's list must at least be the same playlist
                // as the new one, or the method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if it still points at the service's current
                    // item; otherwise that item is searched for in the new list, first as an item
                    // and then by URL. Example: the service plays X, its list's cursor is at 2 and
                    // holds another track, and X is at 5 in the new list, so the cursor becomes 5.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1)
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A track not found leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list also takes the player's state. When the service has no playlist,
                // the new list is handed over as it is.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
