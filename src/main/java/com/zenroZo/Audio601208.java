/*
 * An Android screen that lists an audio playlist in a RecyclerView and drives playback through a
 * bound AudioService, with AudioCacheService handling downloads, cache records and ringtone files
 * through SetRingtoneService. The playlist comes from one of two places: onCreate builds it
 * directly from resource arrays, or, when those arrays are expandable, Audio601208_PlaylistManager
 * loads or expands it and reports back through local broadcasts that PlaylistManagerReceiver
 * handles. Playback changes come back as broadcasts to AudioServiceReceiver, which updates the
 * seek bar, times, title, play/pause buttons and the blinking paused time. The playlist field, the
 * audioService handle and the pending auto play flags are shared by the connection callbacks, the
 * receivers and the UI handlers. onStart binds the service and registers the receivers and onStop
 * undoes both, while repeat and shuffle choices persist in private SharedPreferences.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.zenroZo.Playlist.RepeatMode;
import com.zenroZo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and indicator buttons, and as PlaylistAdapter's
 * track-click listener and row context menu builder.
 */
public class Audio601208 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator {
	// context menu groups
	private static final int MENU_RINGTONE_GROUP_ID = 1;
	/**
	 * Group ids route context menu picks in onContextItemSelected, and each menu item's id is the
	 * track position. The ringtone, notification and alarm ids also serve as permission request
	 * codes in requestStorageAndSet and onRequestPermissionsResult, so they must not clash with
	 * request codes the superclass handles.
	 */
	private static final int MENU_NOTIFICATION_GROUP_ID = 2;
	private static final int MENU_ALARM_GROUP_ID = 3;
	private static final int MENU_SHARE_GROUP_ID = 4;
	private static final int MENU_TRACK_INFO_GROUP_ID = 6;
	private static final int MENU_DOWNLOAD_GROUP_ID = 11;
	private static final int MENU_PREDOWNLOAD_GROUP_ID = 12;
	private static final int MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int MENU_PLAY_NOW_GROUP_ID = 14;
	private static final int MENU_PLAY_LATER_GROUP_ID = 15;
	private static final int MENU_PAUSE_GROUP_ID = 16;
	private static final int MENU_STOP_GROUP_ID = 17;
	private static final int MENU_REWIND_GROUP_ID = 18;
	private static final int MENU_DELETE_GROUP_ID = 19;

	// context menu orders
	private static final int MENU_TRACK_INFO_ORDER = 0;
	/**
	 * Every order is 0, so items with equal order show up in the order onCreateTrackContextMenu
	 * adds them.
	 */
	private static final int MENU_RINGTONE_ORDER = 0;
	private static final int MENU_NOTIFICATION_ORDER = 0;
	private static final int MENU_ALARM_ORDER = 0;
	private static final int MENU_SHARE_ORDER = 0;

	// dialogs
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog dialogs.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// ringtone types
	private static final int TYPE_RINGTONE = 1;
	/**
	 * Sent to SetRingtoneService as the RINGTONE_TYPE extra and mapped to a display name by
	 * getRingtoneTypeName. The values 1, 2 and 4 equal RingtoneManager's TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the pending ringtone request.
	 */
	private static final int RESULT_WRITE_SETTINGS = 50;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	private static boolean enabled;
	
	static
	{
		enabled = true;
	}

	/**
	 * One helper shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio601208_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		// The layout must provide the recycler view, because onCreate calls setHasFixedSize on it
		// without a null check, and also the music_controls stub.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, set in onCreateDialog and read by
	 * refreshTrackInfoViews and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's description; it is saved in onSaveInstanceState,
	 * restored in onCreate and reapplied by refreshTrackInfoViews.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the dialog text that showTrackInfo fills in, and they survive
	 * recreation through the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. While it is set, the progress dialog is waiting, and
	 * onSaveInstanceState parcels it under "GettingTrackInfo".
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it when results arrive.
	 */
	MetadataTask metadataTask;
	/**
	 * A live track whose url equals this value skips the network fetch in onPrepareDialog and gets
	 * empty metadata.
	 */
	volatile String lastErrorHtml;
	/**
	 * True when the resource arrays describe an expandable playlist; the playlist then comes from
	 * Audio601208_PlaylistManager and is saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are present;
	 * onServiceConnected or refreshPlaylistView, whichever runs with both ready, consumes it.
	 */
	private boolean pendingAutoPlay;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when the menu has not been created yet or has no refresh
	 * action; showRefreshAction and hideRefreshAction put a spinner in it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible; the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. It can be swapped for the service's own instance on connect, or
	 * for the manager's loaded one in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private CacheController playlistLoader;
	/**
	 * Stays -1 until onCreate resolves the app name resource, which the share actions use as a
	 * fallback.
	 */
	int stationNameResId = -1;
	/**
	 * Menu group and track index waiting on a permission, with -1 meaning nothing is pending;
	 * onActivityResult replays the request only when both are set.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	
	
	// **** Player UI THINGS
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	// **** End of player UI THINGS
	
	// **** TOAST, COLORS YEAH!
	private Toast toast = null;
	/**
	 * Starting colors; applyToolbarColors sets secondaryColor every time but replaces themeColor
	 * only when the toolbar theme resolves or a non-white color is passed.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	// **** End of colors!

	// **** AudioService connection THINGS
	private boolean serviceBound = false;
	/**
	 * Set before bindService so onStart does not bind twice before onServiceConnected arrives;
	 * onStop unbinds if either flag is set and clears both.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	// **** Set Ringtone handler
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Each flag gates both adding its context menu item and acting on it in onContextItemSelected.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private SetRingtoneReceiver setRingtoneReceiver;

	// **** PlaylistManager broadcast thing!
	private PlaylistManagerReceiver playlistManagerReceiver;

	// **** AudioCacheService connection THINGS
	private boolean cacheServiceBound;
	/**
	 * When this is null, the cache context actions fall back to starting AudioCacheService with
	 * DOWNLOAD or DELETE intents, and cancel does nothing.
	 */
	private AudioCacheService audioCacheService;

	private int toolbarColor;

	/**
	 * Controls whether onCreateOptionsMenu keeps the share item, pinned to the toolbar with its
	 * icon, or removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * The visibility the next blink tick will apply; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Each tick shows or hides the current-time label in turn. The service connection and the
	 * Paused broadcast start it, and startBlink stops it.
	 */
	private BlinkHandler blinkTask = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created on the thread that builds the activity, so showTrackInfo can post results from fetch
	 * callbacks onto the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Runs once a second while audio plays, copying the service position into the seek bar and
	 * time label. It reschedules itself only while isPlaying is true, so the loop ends when
	 * playback stops, and a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// update seekbar
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	private String statusText;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is cleared
	 * once acted on.
	 */
	private int pendingAutoPlayIndex = -1;

	// **** THE real AUDIO THINGS
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs when the audio service binds: it takes the service handle, refreshes the player UI,
		// resumes blinking if paused, reconciles the two playlists and then carries out any
		// pending auto play.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// get service
			ServiceBinder<AudioService> b = (ServiceBinder<AudioService>) binder;
			// The handle can be null, so the steps below check audioService before using it.
			audioService = b.serviceRef.get();
			serviceBound = true;

			// Runs before the playlists are reconciled, so the UI reflects whatever the service
			// held at bind time.
			refreshPlayerUi();

			if (audioService != null)
			{
				// A paused service on this playlist brings back the blinking time that marks the
				// paused state.
				boolean playing = isPlayingCurrentPlaylist();
				if (playing)
				{
					AudioService.PlayerState playerState = audioService.getState();
					if (playerState == AudioService.PlayerState.Paused)
					{
						if (blinkTask != null)
						{
							blinkTask.start();
						}
					}
				}
			}

			// synchronize playlist and service's playlist
			if (playlist != null && audioService != null)
			{
				// An empty service gets this playlist. If the service already holds the same list,
				// this screen adopts the service's instance so both share one object, with one
				// cursor and one shuffle order, and the adapter points to it. A different list on
				// the service is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// service playlist is empty
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						// refresh list adapter's playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit track index from the launching intent takes precedence over the
				// plain auto play flag. Both are reset so the request runs once. As in
				// refreshPlaylist, it never interrupts audio.
				if (pendingAutoPlayIndex >= 0)
				{
					// && binds tighter than ||, so this plays when stopped, or when paused on some
					// other playlist. Paused on this playlist keeps the pause, and playing
					// anything is left undisturbed.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
					{
						playTrack(pendingAutoPlayIndex);
					}
					pendingAutoPlayIndex = -1;
					pendingAutoPlay = false;
				}
				else
				{
					if (pendingAutoPlay)
					{
						// Unlike the indexed request, this starts track 0 without checking the
						// service's state.
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}
			// Indicators are redrawn from the stored modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService handle stays until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Points the bound cache service at the shared audio_cache.dat store and hands it the
		// screen-specific store name through mergeAndDelete.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// get service
			ServiceBinder<AudioCacheService> b = (ServiceBinder<AudioCacheService>) binder;
			audioCacheService = b.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio601208_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The loader reference is dropped together with the cache connection.
			playlistLoader = null;
		}
	};
	// **** End connection service stuff

	private static String getAudioEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// **** Track selected from playlist
	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions, such as RecyclerView's -1 for a row no longer in the adapter, are
		// ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor, then looks the item up through the adapter, not the playlist;
	 * with no adapter or no item, or no service handle yet, nothing is sent. Otherwise the service
	 * gets this playlist and a play intent carrying TRACK_INDEX so it starts at that track.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		// recyclerView is set in onCreate and must be non-null here.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				// me playing on audio service too
				audioService.setPlaylist(playlist);
				// The play request below starts from the TRACK_INDEX extra, with startIndex reset
				// to 0 and auto resume turned off.
				audioService.startIndex = 0;
				audioService.setAutoResume(false);

				// ask audio service to start THIS playlist
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// For example, tapping the third row sends TRACK_INDEX 2.
				playIntent.putExtra("com.zenroZo.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Dropping the cached title view makes refreshPlayerUi look it up again and
				// rewrite the title from the service's now-playing text.
				trackTitleView = null;

				// Binds with the same play intent if the connection is not up; onServiceConnected
				// then refreshes the UI, otherwise it is refreshed right away.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerUi();
				}
			}
		}
	}
	// **** End track selected from playlist

	// **** Repeat and Shuffle THINGS
	private SharedPreferences getPlayerPrefs()
	{
		// Holds the REPEAT_MODE and PLAYLIST_MODE keys read back by readRepeatPref and
		// readShufflePref.
		return getSharedPreferences("com.zenroZo" + ".AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Pushes the mode to the service, the playlist, the indicator and preferences in that order,
	 * then shows the toast text if it is non-empty.
	 */
	private void applyRepeatMode(RepeatMode repeatMode, String showToast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getPlayerPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored mode is on disk before the toast
				// shows.
				editor.commit();
			}
		}

		if (showToast != null && showToast.length() > 0)
		{
			showToast(showToast);
		}
	}

	/**
	 * Applying SHUFFLE reshuffles this playlist on every call, even when already shuffled. The
	 * service's list is reshuffled only if its order now differs from this one's, so a single
	 * shared instance is not shuffled twice.
	 */
	private void applyShuffleMode(ShuffleMode shuffleMode, String showToast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// see if lists are same
					if (!servicePlaylist.hasSameOrder(playlist))
					{
						// For example, after onServiceConnected adopted the service's instance,
						// both references are one object, hasSameOrder is true and the second
						// shuffle is skipped.
						servicePlaylist.shuffle();
					}
				}
				else
				{
					// nothing to compare with
					servicePlaylist.shuffle();
				}
			}
		}
		// The indicator and stored mode are updated even when neither playlist exists yet.
		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getPlayerPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (showToast != null && showToast.length() > 0)
		{
			showToast(showToast);
		}
	}

	private RepeatMode getRepeatMode()
	{
		// readRepeatPref returns null only when no preferences object comes back, so the stored
		// value, or OFF when nothing was saved, normally wins over the playlist's and the
		// service's modes.
		RepeatMode repeatMode = readRepeatPref();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	private ShuffleMode getShuffleMode()
	{
		// Same precedence as getRepeatMode: stored value, then playlist, then service, then
		// SEQUENTIAL.
		ShuffleMode shuffleMode = readShufflePref();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	// **** Repeat and Shuffle preferences access
	private RepeatMode readRepeatPref()
	{
		RepeatMode repeatMode = null;
		SharedPreferences settings = getPlayerPrefs();
		if (settings != null)
		{
			String repeatModeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
			// constant.
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private ShuffleMode readShufflePref()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPlayerPrefs();
		if (settings != null)
		{
			String shuffleModeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
			// constant.
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	// **** End of Repeat and Shuffle THINGS

	// **** More activity state THINGS!
	private void restoreListScroll()
	{
		// restore list scroll position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		// getPreferences is private to this activity class; listIndex defaults to the top row.
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// remember scroll position
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// The result is -1 when no row is fully visible, for example an empty list or a row
			// taller than the screen, and that is stored as 0.
			if (firstVisibleItem == -1)
			{
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						// The player state name and cursor index are written next to the scroll
						// position.
						ed.putString("playerState", playlist.playerState.name());

						int currentTrack = playlist.getCurrentIndex();
						ed.putInt("currentTrack", currentTrack);
					}
					ed.commit();
				}
			}
		}
	}

	// **** Top menu buttons commands
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The inflated menu is then trimmed: share and refresh are kept or removed by their flags.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// override default settings
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested by showRefreshAction before the menu existed starts now that the
			// item is available.
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the radio checks follow changes made with the
		// indicator buttons.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (shuffleMenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();

				// Any mode other than SEQUENTIAL checks the "on" item.
				MenuItem selectedButton = shuffleMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedButton != null)
				{
					selectedButton.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null)
			{
				MenuItem selectedButton = null;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						selectedButton = repeatMenu.findItem(R.id.repeat_mode_single);
						break;
					}
					case ALL_TRACKS:
					{
						selectedButton = repeatMenu.findItem(R.id.repeat_mode_all);
						break;
					}
					case OFF:
					default:
					{
						selectedButton = repeatMenu.findItem(R.id.repeat_mode_off);
						break;
					}
				}
				if (selectedButton != null)
				{
					selectedButton.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that leave this false also fall through to the superclass below.
		boolean handled = false;
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Saving the scroll first lets refreshPlaylistView restore it when the expanded
				// playlist arrives.
				saveListState();
				expandPlaylist();

				getAudioEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
				// Shuffle picks stay unhandled here, so the superclass also sees them.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				applyShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Without a playlist the repeat pick is not applied and goes to the superclass.
				if (playlist != null)
				{
					applyRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					applyRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					applyRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}

			// Only shows a message; no scrolling is done.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.share:
			{
				// Text comes from the service's now-playing line plus the item url when
				// shouldShareUri allows, else from the playlist's current item through
				// describeTrack, else from the station name. A now-playing text equal to the
				// no_track string is skipped.
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, name);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.shouldShareUri())
						{
							if (shareText.length() > 0)
							{
								shareText = shareText + " ";
							}
							shareText = shareText + currentItem.url;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeTrack(currentItem);
				}
				// For example, a service track with no usable name and a url it must not share
				// leaves this empty, so the station name is used.
				if (shareText.length() == 0)
				{
					String stationName = AppInfo.getAppName(this, stationNameResId);
					shareText = getString(R.string.listening_to, stationName);
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}
		if (handled)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * "Playing" here means the service holds the same playlist by isSameAs, not that audio is
	 * actually playing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean playing = false;

		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			playing = playlist.isSameAs(servicePlaylist);
		}

		return playing;
	}

	// **** Context Menu thing
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemId)
	{
		// The item id passed in is the row position, and it becomes each menu item's id so
		// onContextItemSelected can read it back.
		if (playlist == null)
		{
			return;
		}

		// An invalid index yields a menu with no items.
		if (!playlist.isValidIndex(itemId))
		{
			return;
		}
		AudioItem item = playlist.getItem(itemId);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(MENU_TRACK_INFO_GROUP_ID, itemId, MENU_TRACK_INFO_ORDER, R.string.audio_context_menu_track_info);
		}
		else
		{
			// A missing item still gets the sound and share options under a generic header.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled)
		{
			// hasCellularPhone returns true when no TelephonyManager is available, so the ringtone
			// option shows in that case.
			if (hasCellularPhone())
			{
				menu.add(MENU_RINGTONE_GROUP_ID, itemId, MENU_RINGTONE_ORDER, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationMenuEnabled)
		{
			menu.add(MENU_NOTIFICATION_GROUP_ID, itemId, MENU_NOTIFICATION_ORDER, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled)
		{
			menu.add(MENU_ALARM_GROUP_ID, itemId, MENU_ALARM_ORDER, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled)
		{
			menu.add(MENU_SHARE_GROUP_ID, itemId, MENU_SHARE_ORDER, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Menu items not built by onCreateTrackContextMenu may carry -1 and go straight to the
		// superclass.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case MENU_RINGTONE_GROUP_ID:
			{
				if (ringtoneMenuEnabled)
				{
					// The write-settings permission is checked first, and the storage permission
					// comes after it; below API 23 canWriteSettings is true and only storage is
					// checked.
					if(!canWriteSettings())
					{
						requestWriteSettingsAndSet(MENU_RINGTONE_GROUP_ID, position);
					}
					else
					{
						requestStorageAndSet(MENU_RINGTONE_GROUP_ID, position);
					}
				}
				break;
			}

			case MENU_NOTIFICATION_GROUP_ID:
			{
				if (notificationMenuEnabled)
				{
					if(!canWriteSettings())
					{
						requestWriteSettingsAndSet(MENU_NOTIFICATION_GROUP_ID, position);
					}
					else
					{
						requestStorageAndSet(MENU_NOTIFICATION_GROUP_ID, position);
					}
				}
				break;
			}

			case MENU_ALARM_GROUP_ID:
			{
				if (alarmMenuEnabled)
				{
					if(!canWriteSettings())
					{
						requestWriteSettingsAndSet(MENU_ALARM_GROUP_ID, position);
					}
					else
					{
						requestStorageAndSet(MENU_ALARM_GROUP_ID, position);
					}
				}
				break;
			}

			case MENU_SHARE_GROUP_ID:
			{
				if (shareMenuEnabled)
				{
					Intent shareLinkIntent = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null)
						{
							String shareText = "";

							// describeTrack wraps its text in the listening_to string.
							shareText = describeTrack(shareItem);

							// fall back to the station name
							if (shareText.length() == 0)
							{
								String stationName = AppInfo.getAppName(this, stationNameResId);
								shareText = getString(R.string.listening_to, stationName);
							}
							shareLinkIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareLinkIntent.setType("text/plain");
							shareLinkIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareLinkIntent != null)
					{
						startActivity(shareLinkIntent);
					}
				}
				break;
			}

			case MENU_TRACK_INFO_GROUP_ID:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null)
					{
						// The item must be stored before showDialog, because onPrepareDialog reads
						// pendingTrackItem to start the fetch.
						pendingTrackItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case MENU_PLAY_NOW_GROUP_ID:
			{
				playTrack(position);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case MENU_PLAY_LATER_GROUP_ID:
			{
				playTrack(position);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case MENU_PAUSE_GROUP_ID:
			{
				boolean playingTrack = false;
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSameAs(servicePlaylist);
					// The row acts only when the service holds this playlist and the row is its
					// current track.
					if (samePlaylist && playlist.isCurrentIndex(position))
					{
						playingTrack = true;
					}
				}

				if (playingTrack)
				{
					// pause playing track
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}

				break;
			}

			case MENU_STOP_GROUP_ID:
			{
				boolean playingTrack = false;
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSameAs(servicePlaylist);
					if (samePlaylist && playlist.isCurrentIndex(position))
					{
						playingTrack = true;
					}
				}

				if (playingTrack)
				{
					// stop playing track
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			}

			case MENU_REWIND_GROUP_ID:
			{
				// The current track on the service is sought to 0; for any row, a bound cache
				// service has its stored size reset to 0. Rows are redrawn only if one of these
				// happened.
				if (audioService != null && playlist != null)
				{
					boolean playingTrack = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSameAs(servicePlaylist);
					if (samePlaylist && playlist.isCurrentIndex(position))
					{
						playingTrack = true;
					}

					boolean changed = false;
					if (playingTrack)
					{
						// rewind playing track
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setSize(playlist.getTrackUri(position), 0);
						}
						changed = true;
					}
					else
					{
						// playlist is not on audio service
						if (audioCacheService != null)
						{
							audioCacheService.setSize(playlist.getTrackUri(position), 0);
							changed = true;
						}
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case MENU_DOWNLOAD_GROUP_ID:
			{
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(position);
					if (downloadItem != null)
					{
						// Live sources and items that are not downloadable are skipped.
						if (downloadItem.isDownloadable() && !downloadItem.source.isLive())
						{
							// play the track once the download is complete
							int actionId = IdGenerator.nextId();

							String trackTitle = downloadItem.title;
							// Prepares a PLAY intent for AudioService that the cache service fires
							// when the download completes, so the track plays then.
							Intent playIntent = new Intent("com.zenroZo.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.zenroZo.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.zenroZo.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								playIntent.putExtra("com.zenroZo.extra.PLAYLIST_ID", playlist.id);
							}
							// The action prefix and the nested load intent let the service reload
							// this screen's playlist when it fires.
							playIntent.putExtra("com.zenroZo.extra.PLAYLIST_MANAGER_PREFIX", Audio601208_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
							{
								playIntent.putExtra("com.zenroZo.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio601208_PlaylistManager.createLoadIntent(this, "Audio601208_playlist.json");
							// Each PendingIntent gets a fresh request code from IdGenerator,
							// because the platform returns an existing PendingIntent for an equal
							// intent with the same request code instead of making a new one.
							playIntent.putExtra("com.zenroZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, actionId, playIntent, 0);
							if (autoplayIntent != null)
							{
								if (audioCacheService != null)
								{
									// The bound cache service is called directly; otherwise the
									// service is started with a DOWNLOAD intent carrying the same
									// autoplay PendingIntent.
									audioCacheService.download(downloadItem.url, false, true, autoplayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.zenroZo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.zenroZo.extra.FROM_URI", downloadItem.url);
									downloadIntent.putExtra("com.zenroZo.extra.AUTOPLAY", true);

									downloadIntent.putExtra("com.zenroZo.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}

								getAudioEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}

				break;
			}

			case MENU_PREDOWNLOAD_GROUP_ID:
			{
				if (playlist != null)
				{
					AudioItem download = playlist.getItem(position);
					if (download != null)
					{
						if (download.isDownloadable() && !download.source.isLive())
						{
							if (audioCacheService != null)
							{
								// Same download path without autoplay.
								audioCacheService.downloadAudio(download.url);
							}	
							else
							{
								Intent downloadIntent = new Intent("com.zenroZo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.zenroZo.extra.FROM_URI", download.url);
								downloadIntent.putExtra("com.zenroZo.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}

				break;
			}

			case MENU_CANCEL_DOWNLOAD_GROUP_ID:
			{
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						AudioItem cancelItem = playlist.getItem(position);
						if (cancelItem != null)
						{
							// Cancelling needs the bound cache service; there is no intent
							// fallback.
							audioCacheService.cancelDownload(cancelItem.url);
						}
					}
				}
				break;
			}

			case MENU_DELETE_GROUP_ID:
			{
				if (playlist != null)
				{
					AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem != null)
					{
						if (audioCacheService != null)
						{
							// Without a bound cache service the DELETE action is sent as a service
							// intent.
							audioCacheService.deleteCache(deleteItem.url);
						}
						else
						{
							Intent deleteIntent = new Intent("com.zenroZo.AudioCache.action.DELETE", null, this.getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.zenroZo.extra.FROM_URI", deleteItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every group handled above reports the pick as consumed.
		return true;
	}

	private void requestStorageAndSet(final int groupId, int position)
	{
		// Recorded first so the rationale dialog, the permission result and onActivityResult can
		// all recover the request.
		pendingPermissionRequest = groupId;
		pendingPermissionTrack = position;

		// Without the permission, either a rationale dialog runs first or the request goes out at
		// once; the outcome comes back through onRequestPermissionsResult with the group id as
		// request code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{

				// Explain to the user why we need to write the permission.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_NEGATIVE:
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								return;
							}
							case Dialog.BUTTON_POSITIVE:
							{
								// Uses the stored group id, which matches groupId unless another
								// request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Audio601208.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								return;
							}

							default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								return;
							}
						}
					}
				};

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String title = getString(R.string.file_save_permission_request);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionRationale(title, clickListener, cancelListener);
			}
			else
			{

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						groupId);
			}
		}
		else
		{
			// With permission held, the group maps straight to its ringtone type and the pending
			// state is cleared.
			switch (groupId)
			{
				case MENU_RINGTONE_GROUP_ID:
				{
					// permission already granted
					setRingtone(position, TYPE_RINGTONE);
					break;
				}

				case MENU_NOTIFICATION_GROUP_ID:
				{
					setRingtone(position, TYPE_NOTIFICATION);
					break;
				}

				case MENU_ALARM_GROUP_ID:
				{
					setRingtone(position, TYPE_ALARM);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Both buttons share one listener told apart by the button id, and back or an outside tap goes
	 * to cancelListener.
	 */
	private void showPermissionRationale(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.app.AlertDialog.Builder(this)
						.setMessage(title)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the menu group id. Only one permission is requested, so
		// grantResults[0] decides, and an empty array means the request was cancelled.
		switch (requestCode)
		{
			case MENU_RINGTONE_GROUP_ID:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setRingtone(pendingPermissionTrack, TYPE_RINGTONE);
				}
				
				break;
			}

			case MENU_NOTIFICATION_GROUP_ID:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setRingtone(pendingPermissionTrack, TYPE_NOTIFICATION);
					
				}
				
				break;
			}

			case MENU_ALARM_GROUP_ID:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setRingtone(pendingPermissionTrack, TYPE_ALARM);
					
				}
				
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// Pending state is cleared on every path, including after the superclass handles unknown
		// codes.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private void requestWriteSettingsAndSet(final int groupId, int position)
	{
		// Kept so onActivityResult can repeat the request after the settings screen closes.
		pendingPermissionRequest = groupId;
		pendingPermissionTrack = position;

		// Explain to the user why we need to write the permission.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_NEGATIVE:
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						return;
					}
					case Dialog.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the write-settings page for this app.
						intent.setData(Uri.parse("package:com.zenroZo"));

						// The result arrives in onActivityResult with RESULT_WRITE_SETTINGS.
						Audio601208.this.startActivityForResult(intent, RESULT_WRITE_SETTINGS);
						return;
					}
					default:
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						return;
					}
				}
			}
		};

		// Show an explanation to the user *asynchronously* -- don't block
		// this thread waiting for the user's response! After the user
		// sees the explanation, try again to request the permission.
		String title = getString(R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionRationale(title, clickListener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// From API 23 (M) on, modifying system settings needs user approval, which
		// Settings.System.canWrite reports; earlier it is granted at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Fetch callbacks land here, so the work is posted to handler to run on the UI thread. The
	 * task references are cleared at once, before the post runs.
	 */
	void showTrackInfo(final AudioItem gotTrackItem, final TrackMetadata metadata)
	{
		metadataTask = null;
		pendingTrackItem = null;

		// set up dialog data
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Null or the empty() instance gives just the item title with no statistics
					// block.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String newLineChar = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
						{
							// For example, item "Radio One" with song "Tune" gives "Radio One",
							// two line separators, then "Tune".
							trackInfoTitle = gotTrackItem.title + newLineChar + newLineChar + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = gotTrackItem.title;
						}

						trackInfoShoutcast = "";
						// The statistics block lists the online status, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = trackInfoShoutcast + getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = trackInfoShoutcast + newLineChar;
						trackInfoShoutcast = trackInfoShoutcast
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast = trackInfoShoutcast + newLineChar;
						trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast = trackInfoShoutcast + newLineChar;
						trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast = trackInfoShoutcast + newLineChar;
						trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = gotTrackItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so refreshTrackInfoViews hides those
					// sections after a fetch.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = gotTrackItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// Calling showDialog again on an existing managed dialog reruns
					// onPrepareDialog, which refreshes the views from the fields above.
					showDialog(DIALOG_TRACK_INFO);

					isNotLastErrorHtml(gotTrackItem.url);
				}
			});
		}
	}

	/**
	 * False for a null url, and false for the url recorded in lastErrorHtml.
	 */
	private boolean isNotLastErrorHtml(String url)
	{
		return url != null && !url.equals(lastErrorHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		// Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog
		// runs before each show.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				View content = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Kept so refreshTrackInfoViews and onSaveInstanceState can reach the dialog's
				// views.
				trackInfoView = content;

				result = new android.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(content)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				result = progress;
				String message = getString(R.string.getting_track_info);
				progress.setMessage(message);
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling with no recorded task just closes the dialog.
						if (metadataTask != null)
						{
							// cancel task
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}

			default:
			{
				result = super.onCreateDialog(id);
			}
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// For the progress dialog, this is where the metadata fetch starts each time the dialog is
		// shown.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					refreshTrackInfoViews();
				}

				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				// Live items fetch stream metadata by url. Assets inside the apk are read through
				// a file descriptor, and other files by path, and each fetch reports through
				// showTrackInfo.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
					// getting track info
					if (trackItem.source.isLive())
					{
						// get metadata info
						if (isNotLastErrorHtml(trackItem.url))
						{
							pendingTrackItem = trackItem;
							MetadataTask.Callback callback = new MetadataTask.Callback()
							{
								@Override
								public void onMetadataLoaded(final TrackMetadata metadata)
								{
									showTrackInfo(trackItem, metadata);
								}
							};
							// The task is recorded before execute so a cancel during the fetch can
							// stop it.
							ItemInfoTask itemInfoTask = new ItemInfoTask(callback);
							metadataTask = itemInfoTask;
							itemInfoTask.execute(new String[] { trackItem.url });

							return;
						}
						// no metadata
						showTrackInfo(trackItem, TrackMetadata.empty());
						// Live items whose url matches lastErrorHtml get the empty-metadata dialog
						// at once.
						return;
					}

					// reading from file
					pendingTrackItem = trackItem;
					MetadataTask.Callback fileCallback = new MetadataTask.Callback()
					{
						@Override
						public void onMetadataLoaded(final TrackMetadata metadata)
						{
							showTrackInfo(trackItem, metadata);
						}
					};

					if (trackItem.isAsset())
					{
						// file is inside apk
						AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
						metadataTask = assetInfoTask;
						try
						{
							String audioPath = trackItem.url;
							// playlist must be non-null here, because folder is read without a
							// check.
							String folderPath = playlist.folder;
							if (folderPath != null && !"".equals(folderPath))
							{
								// For example, folder "music" and url "a.mp3" open the asset
								// "music/a.mp3".
								audioPath = folderPath + "/" + audioPath;
							}
							// openFd throws IOException for a missing asset and for one stored
							// compressed in the apk.
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioPath) });
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// did not start task, stop waiting for it
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// no metadata
										showTrackInfo(trackItem, TrackMetadata.empty());
									}
								});
							}
							return;
						}
					}

					// file is outside apk
					FileInfoTask fileInfoTask = new FileInfoTask(fileCallback);
					// Files outside the apk are read by their url as a path.
					metadataTask = fileInfoTask;
					fileInfoTask.execute(new String[] { trackItem.url });
					return;
				}

				// No pending item: the progress dialog closes. The removal is posted so it runs
				// after the current showDialog call returns.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// close progress dialog
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							showingTrackInfo = false;
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Nulls the running metadata task and the pending item, as showTrackInfo does when a fetch
	 * ends.
	 */
	void clearTrackInfo()
	{
		metadataTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 */
	void refreshTrackInfoViews()
	{
		if (trackInfoView != null)
		{
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				// An empty or missing title shows the track_has_no_title text.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					titleText.setText(trackInfoTitle);
				}
				else
				{
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section below shows its heading, divider line and text only when its string is
			// non-empty, and is set GONE otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			// The statistics block from showTrackInfo; empty for files and for live items without
			// metadata.
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The saved scroll is restored only when a description is shown.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll runs after the queued layout of the new text;
						// ScrollView limits scrollTo to the content height it currently knows.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{

								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Drops the managed track info dialog, so the next showDialog(DIALOG_TRACK_INFO) builds it
	 * afresh in onCreateDialog.
	 */
	void prepareTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not used; the permission is checked again, and a grant replays the
		// pending request through the storage permission step.
		if (requestCode == RESULT_WRITE_SETTINGS)
		{
			// was it granted?
			if (canWriteSettings())
			{
				// repeat original request
				if(pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
				{
					requestStorageAndSet(pendingPermissionRequest, pendingPermissionTrack);							
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		// Other request codes go to the superclass too.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasCellularPhone()
	{
		// Defaults to true when the telephony service is unavailable.
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			// Tablets without a phone radio report PHONE_TYPE_NONE.
			isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhone;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zenroZo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// ringtone set
			}
			else if ("com.zenroZo.SetRingtoneService.ERROR".equals(action))
			{
				// error
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, non-live source,
	 * and a phone radio for the ringtone type. Each failure shows a message; passing all starts
	 * SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		if (isStorageMounted())
		{
			AudioItem setItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					setItem = playlist.getItem(trackIndex);
				}

				if (setItem != null)
				{
					if (setItem.source.isLive())
					{
						String ringtoneType = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneType), Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						// Notification and alarm sounds are allowed on devices without a phone
						// radio.
						if (!hasCellularPhone() && type == TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.zenroZo.SetRingtoneService.AUDIO_ITEM", setItem);
							// The folder lets the service find asset tracks kept under a
							// subfolder.
							intent.putExtra("com.zenroZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

							intent.putExtra("com.zenroZo.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneType = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneType);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String typeName = "";
		switch (type)
		{
			case TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}
			case TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}
			case TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				// Only the three TYPE constants are valid; callers pass nothing else.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeName;
	}

	private static boolean isStorageMounted()
	{
		// Read-only mounted storage reports MEDIA_MOUNTED_READ_ONLY and fails this test.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// **** End of context menu thing

	private String describeTrack(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// For example, title "Song", artist "Band" and year "1999" gives "Song (Band,
				// 1999)"; album alone gives "Song (LP)".
				if (hasArtist || hasAlbum || hasYear)
				{
					// metadata is present, add it on
					title = title + " (";
					if (hasArtist)
					{
						title = title + artist;
						if (hasAlbum)
						{
							title = title + ", " + album;
						}
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title = title + album;
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasYear)
					{
						title = title + year;
					}
					title = title + ")";
				}
				// A url that may be shared is appended after a space.
				if (item.shouldShareUri())
				{
					if (title.length() > 0)
					{
						title = title + " ";
					}
					title = title + item.url;
				}
				description = title;
			}
			else
			{
				// no title, check for url
				String url = item.url;
				// Without a title the url alone is used; with neither, the description stays
				// empty.
				if (url != null && url.length() > 0)
				{
					description = item.url;
				}
			}
		}

		// The result is always wrapped in listening_to, even when the description is empty.
		return getString(R.string.listening_to, description);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int viewId = view.getId();

		// process controls
		if (viewId == R.id.play)
		{
			// The play button hands this playlist to the service and asks it to play from the
			// playlist's cursor, or from 0 without a playlist.
			if (audioService != null)
			{
				// everyone using the service must share the same playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// ask audio service to start THIS playlist
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int headPosition = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.zenroZo.extra.TRACK_INDEX", headPosition);
				playIntent.putExtra("com.zenroZo.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getAudioEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// When the service holds this playlist, it moves tracks; otherwise only this
			// playlist's cursor moves and rows are redrawn, with no playback.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					// MANUAL marks a user-driven advance, as opposed to one at the end of a track.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// toggle between shuffled and sequential play
			ShuffleMode shuffleMode = getShuffleMode();
			// The shuffle button toggles between the two modes and shows a toast each time.
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
			{
				// set to shuffle
				applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				// set to sequential
				applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// toggle between repeat all, repeat one and repeat none
			RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode)
			{
				case OFF:
				{
					applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	// **** Refresh menu button UI THINGS
	private void showRefreshAction()
	{
		// A ProgressBar as action view replaces the refresh icon with a spinner until
		// hideRefreshAction clears it.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		}
		else
		{
			// start once the menu item exists
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// give up starting
		startProgressWhenReady = false;
	}

	// **** Track and Seekbar THINGS
	private void refreshPlayerUi()
	{
		// get seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar is looked up on each call; layouts without one skip the whole refresh.
		if (seekBar == null)
		{
			return;
		}

		// Controls are only live when this activity's playlist is the one on the service.
		// Otherwise the bar is disabled and reset, and the time stops blinking.
		boolean playingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();
		// A new change listener is installed on every refresh while the controls are live.
		if (playingCurrentPlaylist)
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				// init the seek bar
				int duration = audioService.getDuration();
				// The service's duration becomes the bar's maximum, so progress values are in the
				// service's position units.
				seekBar.setMax(duration);

				// The title is rewritten only when no view is cached, no status is known, or the
				// status is the no_track text, so text set by broadcasts stays otherwise.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// reposition seekbar
				int position = audioService.getPosition();
				// A position of -1 from the service shows as "0:00".
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// display total time
				duration = audioService.getDuration();
				if (duration != -1)
				{
					setTotalTime(TimeFormat.format(duration));
				}
				else
				{
					setTotalTime("0:00");
				}

				// get progress updates if active
				boolean playing = audioService.isPlaying();
				if (playing)
				{
					// Starts the once-a-second progressUpdater loop.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// no track info
				seekBar.setProgress(0);
			}

			SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						// User drags seek only while the service holds this playlist, but the time
						// label follows the thumb in either case.
						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			};
			seekBar.setOnSeekBarChangeListener(listener);

			// show/hide play/pause too
			boolean playing = audioService.isPlaying();
			setPlayPauseVisible(playing);
		}
		else
		// not playing current playlist
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startBlink();

			// Rows are redrawn so none shows a playing state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	// **** End of player UI

	private void loadPlaylistFromFile(long maxAgeMillis)
	{
		// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
		// PlaylistManagerReceiver handles.
		Intent playlistIntent = new Intent("com.zenroZo.Audio601208.PlaylistManager.action.LOAD", null, this, Audio601208_PlaylistManager.class);
		playlistIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", "Audio601208_playlist.json");
		// Callers pass 86,400,000 ms, one day, or 0 from onCreate when the info dialog was open or
		// being fetched.
		playlistIntent.putExtra("com.zenroZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	private void savePlaylistToFile()
	{
		Intent playlistIntent = new Intent("com.zenroZo.Audio601208.PlaylistManager.action.SAVE", null, this, Audio601208_PlaylistManager.class);
		playlistIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", "Audio601208_playlist.json");

		// hand the playlist to save to the manager
		Audio601208_PlaylistManager.setCurrentPlaylist(playlist);
		// The playlist reaches the manager through its static setter, not through the intent, so
		// the setter must run before the service starts.
		startService(playlistIntent);
	}

	// **** The UI update thing here onwards!
	private void setPlayPauseVisible(boolean isPlaying)
	{
		// The pause button shows only when audio is playing and the service holds this playlist;
		// exactly one of the two buttons is visible when both exist.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		// display pause button while playing, play button otherwise
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					// SHUFFLE only recolors; the shuffle drawable set by the other cases stays.
					shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					// ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain
					// icon, told apart by color.
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				// reuse one toast so older ones disappear
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			// One Toast object is reused, so a new message replaces the one on screen.
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		// display current time
		if (currentTimeView == null)
		{
			// The view is looked up once and cached; onStop does not clear this reference.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);

		}
	}
	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view exists; refreshPlayerUi, the receivers and
		// the saved bundle all rely on it.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Does nothing until setCurrentTime has looked up the time view. The view is made visible at
	 * once as the blink stops; the blink runs only while paused.
	 */
	private void startBlink()
	{
		// Returns early when no blink handler exists or the time view has not been looked up yet.
		if (blinkTask == null || currentTimeView == null)
		{
			return;
		}
		blinkTask.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	// align the manager's playlist with the one the audio service is playing
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service handle and a new playlist. With no playlist on the
		// service, the new one is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.beginUpdate();
				// If the service's list matches the old playlist, the cursor fix is skipped; a
				// service playing an unrelated list causes an early return, and that list stays on
				// the service.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// if same track on both lists, match index
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own cursor is trusted only if it points at the item actually
					// playing; otherwise the playing item is searched in the new list, first as an
					// item and then by url.
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								// item not found, find url instead
								currentIndex = newPlaylist.indexOfUri(currentItem.url);
							}
						}
						else
						{
							// no current track
							currentIndex = -1;
						}
					}

					// For example, if the playing track is row 5 in the reloaded list, the new
					// list's cursor moves to 5; a missing item leaves the cursor alone.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						// point my playlist to correct item
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// sync player state too
				newPlaylist.playerState = audioService.getState();
			}

			// The new list goes to the service except after the early return above.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service holds this playlist, so another screen's
			// playback leaves this UI alone.
			boolean currentPlaylist = isPlayingCurrentPlaylist();
			if (!currentPlaylist)
			{
				return;
			}

			if ("com.zenroZo.broadcast.STATE_CHANGED".equals(action))
			{
				// audio playback state has changed!
				String stateString = intent.getStringExtra("com.zenroZo.extra.STATE");
				intent.getIntExtra("com.zenroZo.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlayerState.
				AudioService.PlayerState newPlayerState = AudioService.PlayerState.valueOf(stateString);
				switch (newPlayerState)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						// Preparing shows the pause button and resets the time to "0:00" before
						// audio starts.
						setPlayPauseVisible(true);
						startBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						startBlink();
						// Stopping blanks the title unless it is already the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							// clear when playback stopped
							String updateText = "";
							setTrackTitle(updateText);
						}
						break;
					}

					case Playing:
					{
						// Playing rebuilds the whole player UI, which also restarts the progress
						// loop.
						refreshPlayerUi();
						setPlayPauseVisible(true);
						startBlink();
						break;
					}

					case Paused:
					{
						setPlayPauseVisible(false);
						if (blinkTask != null)
						{
							blinkTask.start();
						}
						break;
					}

					default:
					{
						break;
					}
				}
				// Rows are redrawn after every state change so the playing marker moves.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.zenroZo.broadcast.POSITION_CHANGED".equals(action))
			{
				// restart seekbar position
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra moves the bar to 0.
					int position = intent.getIntExtra("com.zenroZo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}

			else if ("com.zenroZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// do update UI in response to receiving broadcast
				String updateText = intent.getStringExtra("com.zenroZo.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string. Non-empty text is blanked while the
				// service is stopped, unless the title is already the no_track text.
				if (updateText == null || updateText.length() == 0)
				{
					// service returned empty string
					updateText = getString(R.string.no_track);
				}
				else
				{
					// clear the text if player is stopped
					if (audioService != null)
					{
						AudioService.PlayerState playerState = audioService.getState();
						if (playerState == AudioService.PlayerState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								updateText = "";
							}
						}
					}
				}
				setTrackTitle(updateText);
			}
			
			else if("com.zenroZo.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if("com.zenroZo.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title; a null message is ignored.
				String error = intent.getStringExtra("com.zenroZo.extra.ERROR_MESSAGE");
				if(error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zenroZo.Audio601208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided from the old playlist before it is replaced. A service with no playlist
				// counts as playing this one, and a missing service counts as not.
				boolean playingCurrentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					playingCurrentPlaylist = false;
				}
				
				// make sure nothing has changed since the load() call
				RepeatMode modeEarlier = getRepeatMode();
				// The stored repeat and shuffle modes override the ones read from the file.
				ShuffleMode shuffleEarlier = getShuffleMode();

				Playlist loadedPlaylist = Audio601208_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The manager's static playlist becomes this screen's, then the service is
					// synced, the view refreshed and the indicators redrawn.
					playlist = loadedPlaylist;
					playlist.repeatMode = modeEarlier;
					playlist.shuffleMode = shuffleEarlier;

					// sync playlist with service
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// The loaded playlist is saved straight back through the manager.
					savePlaylistToFile();
					
					// i'm overwriting the service playlist with my data since i'm playing
					if (playingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					// Runs after the service may have been handed the new list, so the UI reads
					// the final state.
					refreshPlayerUi();
					
					if (audioService != null)
					{
						boolean playing = isPlayingCurrentPlaylist();
						if (playing)
						{
							AudioService.PlayerState playerState = audioService.getState();
							if (playerState == AudioService.PlayerState.Paused)
							{
								if (blinkTask != null)
								{
									blinkTask.start();
								}
							}
						}
					}
				}
			}
			else if ("com.zenroZo.Audio601208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding from the resource arrays.
				expandPlaylist();
			}
			else if ("com.zenroZo.Audio601208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same flow as a load, but with no save here, because expandPlaylist asked the
				// manager to save after expanding; the spinner is hidden at the end.
				boolean playingCurrentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					playingCurrentPlaylist = false;
				}

				// make sure nothing has changed since the load() call
				RepeatMode modeEarlier = getRepeatMode();
				ShuffleMode shuffleEarlier = getShuffleMode();

				Playlist loadedPlaylist = Audio601208_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = modeEarlier;
					playlist.shuffleMode = shuffleEarlier;

					// sync playlist with service
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// i'm overwriting the service playlist with my data since i'm playing
					if (playingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// hide progress
				hideRefreshAction();
			}
			else if ("com.zenroZo.Audio601208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zenroZo.Audio601208.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// process error codes
				String statusString = intent.getStringExtra("com.zenroZo.PlaylistManager.extra.STATUS");
				// valueOf throws if STATUS names no PlaylistStatus constant; only ERROR_EXPANDING
				// changes the UI.
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							// stop showing progress
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as click listener and menu
		// builder; later calls swap in the current playlist.
		RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
		if (existingAdapter == null)
		{
			// create adapter and list view
			int resId = R.layout.audio_list_row_audio601208;
			PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, resId);
			recyclerView.setAdapter(newAdapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll saved by saveListState after the rows change.
		restoreListScroll();

		// Pending auto play needs both a playlist and a service handle; if either is missing, the
		// request waits, and onServiceConnected may act on it later.
		if (playlist != null && audioService != null)
		{
			if (pendingAutoPlayIndex >= 0)
			{
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Same rule as onServiceConnected: start when stopped, or when paused on another
				// playlist.
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist)
				{
					playTrack(pendingAutoPlayIndex);
				}
				pendingAutoPlayIndex = -1;
			}
			else
			{
				// The plain auto play flag, unlike the indexed one, is checked against the
				// service's state here.
				if (!pendingAutoPlay)
				{
					return;
				}

				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist)
				{
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with the service's
	 * playback state, then redraws rows if anything changed. It reads everything through its
	 * activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio601208 activity;
		
		@Override
		protected final void onPostExecute(Object objResult)
		{
			// The result is the Boolean returned by doInBackground; a cancelled task leaves the
			// rows as they are.
			Boolean changed = (Boolean) objResult;
			if (!isCancelled())
			{
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes true whenever a record is touched, so the adapter knows to redraw.
			boolean playlistChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// When caching is disabled hasFile is false, so pinned items lose their pin and
				// downloaded ones are reset to NONE.
				boolean cachingEnabled = CacheSettings.isEnabled();
				// When set, records still QUEUED are sent for download again if the item remains
				// downloadable.
				boolean autoClear = CacheSettings.downloadQueued();
				if (activity.audioService != null)
				{
					boolean onServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Off the service's playlist, the empty item stands in for the current track,
					// and the last block below is skipped.
					AudioItem currentItem = onServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// The loop also stops once the task is cancelled, for example from onStop.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.url;
							boolean sameTrack = audioItem.matches(currentItem);

							// checks for FILES on disk, cache only has their filenames
							if (activity.audioCacheService.containsItem(url))
							{
								// get status
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A pinned record whose saved file is gone loses its pin.
								if (cacheItem.pinned) {
									// is this file still on flash?
									boolean hasFile = cachingEnabled && activity.audioCacheService != null && cacheItem.savedFileName != null && cacheItem.savedFileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.savedFileName))).exists();

									if (!hasFile)
									{
										// clean up pin
										activity.audioCacheService.setFlag(url, false);
										playlistChanged = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// is this file still on flash?
									boolean hasFile = cachingEnabled && activity.audioCacheService != null && cacheItem.savedFileName != null && cacheItem.savedFileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.savedFileName))).exists();

									// A downloaded record with its file present becomes pinned; a
									// missing file resets it to NONE.
									if (hasFile)
									{
										activity.audioCacheService.setFlag(url, true);
									}
									else
									{
										// clean up forgotten files
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}

								// element was previously queued
								CacheItem.CacheState state = cacheItem.state;
								// State is read from the record fetched before the updates above.
								if(autoClear && state == CacheItem.CacheState.QUEUED)
								{
									// check if download is still possible
									if(audioItem.isDownloadable() && !audioItem.source.isLive())
									{
										// re-queue download
										activity.audioCacheService.downloadAudio(audioItem.url);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!(onServicePlaylist && sameTrack)))
								{
									// clear stale playing state
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									// A record still marked PLAYING or STREAMING that is not the
									// service's current track is reset to STOPPED.
									playlistChanged = true;
								}

							}

							// fix state if item is current and playing
							if (onServicePlaylist && sameTrack)
							{
								// The current track's record follows the service: STREAMING or
								// PLAYING while audio plays, PAUSED while paused.
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									playlistChanged = true;
								}
								else if(activity.audioService.isPaused())
								{
									// item was playing, not any more
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// cache exists but AudioService doesn't
					int size = activity.playlist.size();
					// Without the audio service, only the pin and file checks run; playback states
					// are left as they are.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							// checks for FILES on disk, cache only has their filenames
							String url = audioItem.url;
							if (activity.audioCacheService.containsItem(url))
							{
								// get status
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned)
								{
									// is this file still on flash?
									boolean hasFile = cachingEnabled && activity.audioCacheService != null && cacheItem.savedFileName != null && cacheItem.savedFileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.savedFileName))).exists();

									if (!hasFile) {
										// clean up pin
										activity.audioCacheService.setFlag(url, false);
										playlistChanged = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// is this file still on flash?
										boolean hasFile = cachingEnabled && activity.audioCacheService != null && cacheItem.savedFileName != null && cacheItem.savedFileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.savedFileName))).exists();

										if (hasFile)
										{
											activity.audioCacheService.setFlag(url, true);
										}
										else
										{
											// clean up forgotten (deleted or moved) files
											activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}

										playlistChanged = true;
									}
								}
							}
						}
					}
				}
			}

			return playlistChanged;
		}
		
	
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * The task is built empty; activity is assigned afterwards.
		 */
		CacheSyncTask()
		{
		}
	}
	
	// **** App UI Lifecycle here onwards!
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every receiver here is registered with this in-process LocalBroadcastManager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// setup user interface
		setToolbarTitle(R.string.Audio601208_activity_title);

		// inflate custom playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by music_controls; the buttons looked up below live in that layout.
		if (stub != null)
		{
			// replace myself
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of assigning one, so
			// onToolbarSwatchReady can find it by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// get playback buttons
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		// shuffle/repeat indicator and buttons
		// shuffle
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		// repeat
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}


		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
		// can skip relayout of itself.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The field starts at -1, so this resolves the app name resource once per instance.
		if (stationNameResId == -1)
		{
			stationNameResId = AppInfo.getAppNameResId(this);
		}

		// retrieve saved data
		boolean showing = false;
		// Restores the info dialog text, status title, spinner flags and expandability saved by
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showing;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				// A restored pending item means a fetch was interrupted, which counts as showing
				// for the playlist age choice below.
				showing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// The saved title is shown before the service reconnects.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// A track index from the launching intent, played once playlist and service are both
			// ready.
			pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// When the manager is idle, this screen starts the playlist work. When it is busy, the
		// result arrives later as a broadcast.
		if (!Audio601208_PlaylistManager.isLoadingOrExpanding(this))
		{
			// try reading static resource
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio601208_track_types, R.array.Audio601208_track_files);
			// Expandable lists load from the saved file. Others are built directly from the four
			// resource arrays and shown at once.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400 * 1000 = 86,400,000 ms, one day, which fits in an int.
				long expiryMillis = (86400 * 1000);
				// With the info dialog open or being fetched, 0 is passed instead.
				if (showingTrackInfo || showing)
				{
					expiryMillis = 0;
				}
				loadPlaylistFromFile(expiryMillis);
			}
			else
			{
				// load static array contents into playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Fixed id, shared with expandPlaylist, so the playlist can be matched with its
				// saved and expanded copies.
				builder.id = "Audio601208/playlist_2";
				builder = builder.fromResources(this, R.array.Audio601208_track_files, R.array.Audio601208_track_titles, R.array.Audio601208_track_descriptions, R.array.Audio601208_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				// Stored modes go into the builder, so a new list starts with the user's repeat
				// and shuffle choice.
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// the playlist manager is already working on the playlist
			if (savedInstanceState == null)
			{
				// try reading static resource into playlist
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio601208_track_types, R.array.Audio601208_track_files);
				// Only a fresh start works this out here; on recreation the flags come from the
				// bundle.
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the spinner, which hides when PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING broadcast arrives.
			if (Audio601208_PlaylistManager.isExpanding(this))
			{
				// show progress
				showRefreshAction();
			}
		}

		// hardware volume keys control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// show ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// WHITE asks applyToolbarColors for the toolbar theme's text color.
		applyToolbarColors(Color.WHITE);
	}

	private void applyToolbarColors(int toolbarColor)
	{
		// WHITE stands for "resolve from the toolbar theme"; any other color is used directly. So
		// a white text color from onToolbarSwatchReady is also resolved from the theme.
		if(toolbarColor == Color.WHITE)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			themeColor = toolbarColor;
		}
		// The shuffle and repeat indicators use secondaryColor, which is a tint of themeColor when
		// the theme resolves and themeColor itself otherwise.
		secondaryColor = themeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), themeColor);
		}


		ImageView playButton = (ImageView) findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(themeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if(timeCurrent != null)
		{
			timeCurrent.setTextColor(themeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null)
		{
			indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null)
		{
			indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if(timeTotal != null)
		{
			timeTotal.setTextColor(themeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// A non-white swatch paints the controls bar; the text color is applied in every case.
		if(toolbarColor != Color.WHITE)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// start streaming audio service
		if (!serviceBound && !serviceBindRequested)
		{
			// Bound with the START action, so binding alone sets the audioService handle through
			// audioConnection.
			serviceBindRequested = true;

			// binding sets the audioService handle
			Intent playIntent = new Intent("com.zenroZo.audio.action.START", null, this, AudioService.class);
			// The type is sent as 0, not the value read into playerType.
			playIntent.putExtra("com.zenroZo.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// receive updates
		if (audioServiceReceiver == null)
		{
			// Receivers are created only when absent, so a restart without onStop does not
			// register twice; onStop unregisters and nulls them.
			IntentFilter intentFilter = new IntentFilter("com.zenroZo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zenroZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zenroZo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zenroZo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zenroZo.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// register receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			// set up captor for ringtone service completions
			IntentFilter intentFilter = new IntentFilter("com.zenroZo.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zenroZo.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// register receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zenroZo.Audio601208.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zenroZo.Audio601208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zenroZo.Audio601208.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zenroZo.Audio601208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zenroZo.Audio601208.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// The service may not be bound yet, so this often shows the not-playing state until
		// onServiceConnected refreshes again.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are checked for a newer copy on return.
		if (playlistExpandable)
		{
			AdManager.refresh();
			// check if a new playlist is available
			PlaylistStatus status = Audio601208_PlaylistManager.readStatus(this);
			// A finished expansion is run again to pick up the latest playlist.
			if (status == PlaylistStatus.EXPANDED)
			{
				// get latest playlist
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// 86,400,000 ms, one day, as in onCreate.
				long maxAgeMillis = 86400 * 1000;
				loadPlaylistFromFile(maxAgeMillis);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the scroll position, cursor and player state into this activity's preferences.
		saveListState();

		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving or expanding.
		if(playlistExpandable && !Audio601208_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Also unbinds when only a bind request is pending, so a bind still in flight is released.
		if (serviceBound || serviceBindRequested)
		{
			// unbind
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			// unregister receiver
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			// unregister receiver
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			// unregister receiver
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these makes the next refreshPlayerUi look them up again and rewrite the title.
		trackTitleView = null;
		seekBar = null;
		// Also drops any deferred spinner request.
		hideRefreshAction();
	}

	// **** Destroy Lifecycle here onwards!
	@Override
	public void onDestroy()
	{
		// Cancelling the fetch keeps its callback from reaching showTrackInfo after the screen is
		// gone.
		if (metadataTask != null)
		{
			// cancel task
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		// blinkTask is created with the instance and not nulled, so it is present here.
		blinkTask.stop();

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is being recreated for a configuration change; onPause sets it
		// back to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A pending item is stored so a fetch in progress is known after recreation.
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read only while the dialog is showing; otherwise no scroll value is saved
		// and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// save scroll position
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				int scrollY = scrollview.getScrollY();
				trackInfoScrollY = scrollY;
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);

		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Restored by onCreate, which shows it as the title at once.
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		// Built on the application context rather than this activity.
		Intent playlistIntent = new Intent("com.zenroZo.Audio601208.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio601208_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio601208/playlist_2";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		// The manager expands into this empty playlist, which has the fixed id and the current
		// modes, and receives it through its static setter before the intent starts.
		Audio601208_PlaylistManager.setCurrentPlaylist(newPlaylist);
		playlistIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601208_track_files);
		playlistIntent.putExtra("com.zenroZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601208_track_titles);
		playlistIntent.putExtra("com.zenroZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601208_track_descriptions);
		playlistIntent.putExtra("com.zenroZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601208_track_types);

		playlistIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", "Audio601208_playlist.json");

		// save after expanding
		playlistIntent.putExtra("com.zenroZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The manager later replies with PLAYLIST_EXPANDED or an ERROR broadcast, and both hide
		// the spinner shown below.
		startService(playlistIntent);

		// show progress
		showRefreshAction();
	}

}
