/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read, so EXPAND needs an earlier LOAD or setPlaylist. Every
 * status change is written to SharedPreferences so that other components can query it through the
 * static read helpers. CANCEL is acted on in onStartCommand on the main thread, which marks the
 * running storage or builder job as cancelled so its result is reported as cancelled.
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

public class Audio600313_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read from main-thread callbacks, hence volatile; it is also
	 * sent as the STATUS extra in error broadcasts.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds the latest storage job, whether a load or a save; each call replaces it, and onDestroy
	 * cancels it.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Stays set for the rest of this service instance's life, so later LOAD and EXPAND requests
	 * handled by it report cancellation.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so it is shared with callers through get/setPlaylist and outlives the service
	 * instance.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	
	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	
	public static String getActionPrefix() {
		return "com.zenroZo.Audio600313.PlaylistManager.";
	}
	
	public Audio600313_PlaylistManager() {
		super("Audio600313_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	
	@Override
    public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	
	@Override
	public void onDestroy() { 
		// A running storage job is left alone while the status is SAVING, so a save in progress is
		// not marked cancelled when the service stops.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	
	/**
	 * IntentService queues intents behind the current job, so CANCEL is acted on here to reach a
	 * job that is already running. The cancel intent is still queued, and onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				this.cancelRequested = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix()+"action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.zenroZo.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is one day; createLoadIntent passes 0, which turns
				// off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.zenroZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFilename != null && !"".equals(playlistFilename)) { 
					Playlist p = loadPlaylist(playlistFilename, maxAge);
					// A result that arrives after a cancel is discarded instead of being
					// published.
					if (!this.cancelRequested && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (p != null) {
							if (p != null) { 
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// can read it through getPlaylist at once.
								Audio600313_PlaylistManager.currentPlaylist = p;
								broadcastIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", playlistFilename);
								broadcastIntent.putExtra("com.zenroZo.PlaylistManager.extra.PLAYLIST_ID", p.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra tells receivers why the load failed; loadPlaylist
							// has left NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
							// storage failed without an exception.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.zenroZo.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", playlistFilename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = Audio600313_PlaylistManager.currentPlaylist;
				if (p != null) {
					String playlistId = p.id;
					// The four ids index parallel string arrays passed to the builder; 0 is not a
					// valid resource id, so callers must supply all four.
					int filesResId = intent.getIntExtra("com.zenroZo.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zenroZo.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.zenroZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zenroZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra("com.zenroZo.PlaylistManager.extra.FILENAME");
					// A missing filename still enables saving when the flag is true, because ""
					// does not equal null; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.zenroZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					if (this.cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						if (p != null) {
							final Resources rs = getResources();
							if (rs != null) { 
								// The new builder takes its id, name and metadata from the loaded
								// playlist, and its tracks from the resource arrays.
								this.expander = new Playlist.PlaylistBuilder(p.id, p.name);
								if (this.expander != null) {
									final String[] files = rs.getStringArray(filesResId);
									final String[] titles = rs.getStringArray(titlesResId);
									final String[] descriptions = rs.getStringArray(descriptionsResId);
									final String[] trackTypes = rs.getStringArray(trackTypesResId);
									this.expander.creator = p.creator;
									this.expander.image = p.image;
									this.expander.category = p.category;
									this.expander.baseUrl = p.baseUrl;
									expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A builder that was cancelled by CANCEL or onDestroy discards the expanded
					// result.
					if (this.expander == null || !this.expander.isCancelled()) {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, which currentPlaylist
							// becomes too.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) { 
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio600313_PlaylistManager.currentPlaylist = expanded;
								broadcastIntent.putExtra("com.zenroZo.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expanded, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever the static playlist currently holds, whether it was loaded,
				// expanded or set from outside.
				final Playlist p = Audio600313_PlaylistManager.currentPlaylist;
				final String saveFilename = intent.getStringExtra("com.zenroZo.PlaylistManager.extra.FILENAME");
				savePlaylist(p, saveFilename);
			} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * The current time is taken before loading, and the file's stored timestamp is subtracted from
	 * it. Example: maxAge 86400000 with a file two days old gives an age of 172800000, which is
	 * too old, so the status is STALE and null is returned. A future timestamp gives a negative
	 * age and is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist p = null;
		this.loader = new Playlist.PlaylistStorage();
		if (this.loader != null) {
			try {
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						p = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException notFoundEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	
	private void savePlaylist(final Playlist p, final String saveFilename) {
		if (p == null || saveFilename == null || "".equals(saveFilename)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a new storage job replaces the loader, so onDestroy sees
			// the save.
			this.loader = new Playlist.PlaylistStorage(p);
			if (this.loader != null) {
				try {
					this.loader.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveFilename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFilename, null);
				}
			}
		}
	}
	
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this call returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	
	private void persistStatus(final String key, final PlaylistStatus status) {		
		SharedPreferences prefs = getSharedPreferences("com.zenroZo.Audio600313.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) { 
				prefEditor.putString(key, status.name());
				prefEditor.commit();
			}
		}
	}
	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = cw.getSharedPreferences("com.zenroZo.Audio600313.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	static boolean isExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * A max age of 0 accepts the stored playlist however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio600313_PlaylistManager.class);
		intent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.zenroZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	private void broadcastPlaylistSaved(String saveFilename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", saveFilename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Filename and playlist id are attached only when non-null, so receivers must check for each
	 * extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenroZo.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.zenroZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
}
