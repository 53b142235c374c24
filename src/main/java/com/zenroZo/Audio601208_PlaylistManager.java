/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a saved file through
 * Playlist.PlaylistStorage and keeps it only if it is recent enough. An expand builds a new
 * playlist from four string-array resources with Playlist.PlaylistBuilder, and a save writes the
 * current playlist back through storage. The static currentPlaylist passes results between steps:
 * a successful load or expand replaces it and a save reads it, so expand and save need an earlier
 * load. Each step records its PlaylistStatus in a field and in shared preferences, where the
 * static readStatus helpers can poll it, while cancel intents act at once in onStartCommand on the
 * main thread.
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

public class Audio601208_PlaylistManager extends IntentService 
{
	//*************************************************************************
	//******************************** Constants ******************************
	//*************************************************************************
	
	private final static String	BROADCAST_ACTION_PART_1 = getActionPrefix() + "broadcast.";
	
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PART_1 + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_LOADED  = BROADCAST_ACTION_PART_1 + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PART_1 + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED  = BROADCAST_ACTION_PART_1 + "PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = BROADCAST_ACTION_PART_1  + "ERROR";

	private final static String	ACTION_PART_1 = getActionPrefix() + "action.";
	
	private final static String	ACTION_LOAD				= ACTION_PART_1 + "LOAD";
	private final static String	ACTION_EXPAND			= ACTION_PART_1  + "EXPAND";
	private final static String	ACTION_SAVE				= ACTION_PART_1  + "SAVE";
	private final static String	ACTION_CANCEL			= ACTION_PART_1  + "CANCEL";

	/**
	 * Extra keys use their own fixed prefix, unlike the actions built from getActionPrefix(), so
	 * senders and receivers must use these constants to match.
	 */
	private final static String EXTRA_PART_1 = "com.zenroZo.PlaylistManager.extra.";
	
	private final static String EXTRA_STATUS			= EXTRA_PART_1  + "STATUS";
	private final static String	EXTRA_FILENAME		  	= EXTRA_PART_1  + "FILENAME";
	private final static String	EXTRA_PLAYLIST_ID	  	= EXTRA_PART_1  + "PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist, so a saved file of any age
	 * is accepted.
	 */
	private final static String	EXTRA_MAX_AGE_MILLISECS	= EXTRA_PART_1  + "MAX_AGE_MILLISECS";
	private final static String	EXTRA_FILES_RES_ID		= EXTRA_PART_1  + "FILES_RES_ID";
	private final static String	EXTRA_TITLES_RES_ID		= EXTRA_PART_1  + "TITLES_RES_ID";
	private final static String	EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PART_1  + "DESCRIPTIONS_RES_ID";
	private final static String	EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PART_1  + "TRACK_TYPES_RES_ID";
	private final static String	EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PART_1  + "SAVE_AFTER_EXPANDING";

	private final static String PREFS_NAME = "com.zenroZo.Audio601208.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives, and
	 * other components read it through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistStorage	storage;
	private volatile Playlist.PlaylistBuilder	expander;
	/**
	 * Never reset to false, so after a cancel every later load or expand on this instance ends as
	 * cancelled until a new instance is created.
	 */
	private volatile boolean					cancelled;

	private LocalBroadcastManager broadcaster;
	/**
	 * Starts as UNKNOWN on each new instance; the last status from earlier instances survives only
	 * in shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio601208_PlaylistManager()
	{
		super("Audio601208_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
			
	/**
	 * A storage that is saving is left alone so a write already under way can finish, but a load
	 * or an expansion still in progress is cancelled.
	 */
	public void onDestroy() {
		// cancel the store if it's still running, unless it is saving right now
		if (status != PlaylistStatus.SAVING) 
			if ((storage != null) && (storage.isPending() || storage.isRunning()))
				storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		
		// cancel the expander if it's still running
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches storage and
	 * expander while onHandleIntent is still busy with an earlier intent.
	 */
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		if  (intent != null) {
			String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action))
	    	{
	    		// set the one-shot flag
				cancelled = true;
	
				// cancel the store if it's still running (one shot -- can't be restarted)
				if (storage != null)
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
	
				// cancel the expander if it's still running (one shot -- can't be restarted)
				if (expander != null)
					expander.cancel();
				
				// stop this service
				stopSelf();
	    	}
			}
		// The cancel intent is still passed on and queued, which is why onHandleIntent has an
		// empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
			
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
	    	final String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action)) 
	    	{
	      		updateStatus(PlaylistStatus.LOADING);
	
				// If the max-age extra is absent it defaults to 86400000 ms, which is one day;
				// createLoadIntent always passes 0.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// must be an explicit or implicit file to load
				if ((filename == null) ||
					("".equals(filename))) {
					// The status is set before broadcastError because the broadcast reads the
					// status field.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
		      	// load the playlist
		    	Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
		    	
				// cancelled somewhere along the way? 
		    	if (cancelled ||
		    		(	(storage != null)	&&	storage.isCancelled()) ||
		    		(	(expander != null)	&&	expander.isCancelled()))
		    	{
		    		// Cancellation is checked before anything is published, so a cancelled load
		    		// never replaces currentPlaylist even if storage returned a playlist.
		    		updateStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		return; 
		    	}
		    	
		      	if (playlist != null) // success
		       	{
		      		// broadcast success
		    		if (playlist != null) {
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // currentPlaylist is set before the broadcast goes out, so receivers can
					    // fetch it by calling getCurrentPlaylist().
					    currentPlaylist = playlist;
				    	broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
				    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
				    	broadcaster.sendBroadcast(broadcastIntent);
		    		}
		      	}
		    	else // failure
		    	{
			      	// broadcast failure
			    	Intent broadcastIntent = new Intent();
		    		// The status here is STALE if the file was too old, NOT_FOUND or ERROR_LOADING
		    		// if an exception was thrown, or still LOADING if storage reported failure
		    		// without throwing.
		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // crucial -- will have been saved to preferences, but we want to know reason passed to UI
			    	broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
			    	broadcaster.sendBroadcast(broadcastIntent);
		    	}
		    	return;
	    	}
	    	
	    	else if (ACTION_EXPAND.equals(action)) 
	    	{
	      		// Expansion works only on currentPlaylist, so an earlier successful load or expand
	      		// is needed.
	      		updateStatus(PlaylistStatus.EXPANDING);
	      		
			   	// unpack the intent
	      		Playlist playlist = currentPlaylist;
	      		
	      		// nothing to expand?
	      		if (playlist == null)
	      		{
	      			updateStatus(PlaylistStatus.ERROR_EXPANDING);
	      			broadcastError(null, null);
	      			return;
	      		}
	      		
	      		// The four arrays read from these ids are handed together to addTracks as files,
	      		// titles, descriptions and track types.
	      		final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	      		final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	      		final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	      		final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// An empty filename turns off the save after expanding even when the extra asks
	    		// for it.
	    		final boolean saveAfterExpanding = (("".equals(filename) == false) &&
	    											intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    		
	    		// expanded playlist
				Playlist expandedPlaylist = null;
	    		
	      		// cancelled before we even began to expand? 
		    	if (cancelled)
		    	{
		    		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlist.id);
		    		return;
		    	} 
		    	else
		      	{
		    		// expand the playlist
		    		if (playlist != null) 
		    		{
		    			// get app resources
		    	        Resources resources = getResources();
		    	        if (resources != null) 
		    	        {
		    	        			    	
	    		    		// Kept in the field so onStartCommand and onDestroy can cancel it
	    		    		// while addTracks runs; it replaces any expander left from an earlier
	    		    		// expand.
	    		    		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			    	        if (expander != null) 
			    	        {
					        	final String[] fileArray = resources.getStringArray(filesResID);
					       		final String[] titleArray = resources.getStringArray(titlesResID);
					       		final String[] shoutcastDescriptionArray = resources.getStringArray(descriptionsResID);
					       		final String[] trackTypeArray = resources.getStringArray(trackTypesResID);
		
					       		// The expander is built with only id and name, so the base fields
					       		// must be copied in before addTracks().
					       		preparePlaylistExpander(playlist, expander);
	
					       		expandedPlaylist = expander.addTracks(fileArray, titleArray, shoutcastDescriptionArray, trackTypeArray).build();
			    	        }
		    	        }
		    		}
		      	}
	
				// cancelled? 
		    	if ((expander != null) && expander.isCancelled()) 
		    	{
		    		// A cancel during addTracks throws away the built playlist, so currentPlaylist
		    		// keeps the unexpanded one.
		    		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlist.id);
		    		return;
		    	}
		    	
		    	if (expandedPlaylist != null) // expansion was a success
		    	{
		    		// AudioService hears of the expanded playlist before the broadcast goes out
		    		// and before currentPlaylist changes.
		    		updateStatus(PlaylistStatus.EXPANDED);
		    		
		    		// Notified with the expanded playlist. currentPlaylist is replaced only below.
		    		AudioService.onPlaylistExpanded(expandedPlaylist);

		    		// broadcast expandedPlaylist
		    		if (expandedPlaylist != null) 
		    		{
		    			final Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			currentPlaylist = expandedPlaylist; 
		    		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id); 
		    	    	broadcaster.sendBroadcast(broadcastIntent);
		    		}
	           		
	           		// save expandedPlaylist
	           		if (saveAfterExpanding) 
	           			   savePlaylist(expandedPlaylist, filename);
	           		} 
		      	else 
		      	{
		      		// broadcast failure
		    		updateStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlist.id);
		      	}
		    	return;
	    	}
	    	else if (ACTION_SAVE.equals(action))
	    	{
	      		// save the playlist
	      		Playlist playlist = currentPlaylist;
	    		// A null currentPlaylist or a null or empty filename makes savePlaylist report
	    		// ERROR_SAVING.
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		
	      		// SAVING is set before savePlaylist runs so onDestroy will not cancel the storage
	      		// during the write.
	      		updateStatus(PlaylistStatus.SAVING);
	
	      		savePlaylist(playlist, filename);
	    		return;
	    	}
	    	else if (ACTION_CANCEL.equals(action))
	    	{
	    		// already handled in onStartCommand()
	    		return;
	    	}
		}
	}
	
	/**
	 * Returns the stored playlist only when the file loads without cancel or failure and is young
	 * enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds)
	{
		Playlist playlist = null;
      	// Stored in the field so a cancel arriving during load() can reach it.
      	storage = new Playlist.PlaylistStorage();
      	
      	if (storage != null)
      	{
       		try
       		{
		      	// The time is taken before load() so slow file reading does not add to the
		      	// computed age.
		      	long currentTimeMilliSeconds = System.currentTimeMillis();

		      	storage.load(this, filename);
		      	if ((storage.isCancelled() == false) && // cancelled? 
		      		(storage.hasFailed() == false)) // failed? 
		      	{
		      		// For example, now 100000 and timestamp 40000 give an age of 60000, which
		      		// passes a one-day limit; a timestamp in the future gives a negative age,
		      		// which is rejected unless the limit is zero or less.
		      		long ageMilliSeconds = currentTimeMilliSeconds - storage.timestamp;
		      		if ((maxAgeMilliSeconds <= 0) || // has to have been recent to load from the saved file
		      			((ageMilliSeconds >= 0) && // (future impossibility strange, but OK)
		      			 (ageMilliSeconds <= maxAgeMilliSeconds)))
		      		{
			      		// AudioService is told of the load here, before onHandleIntent checks for
			      		// cancellation.
			      		playlist = storage.getPlaylist(this);
			      		updateStatus(PlaylistStatus.FRESH);

			    		AudioService.onPlaylistLoaded(playlist);
		      		}
		      		else // too old to load from the saved playlist
		      		{
		      			updateStatus(PlaylistStatus.STALE);
		      		}
		      	}
	       	}
       		catch (FileNotFoundException notFound)
       		{
       			// Caught before IOException because FileNotFoundException is a subclass, so a
       			// missing file gets its own status.
       			updateStatus(PlaylistStatus.NOT_FOUND);
       			playlist = null;
       		}
       		catch (IOException e)
       		{
      			e.printStackTrace();
      			updateStatus(PlaylistStatus.ERROR_LOADING);
      			playlist = null;
       		}
      	}
				
		return (playlist);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
   		// Any path that does not reach a completed save, whether from bad arguments or an
   		// IOException, ends in ERROR_SAVING and an error broadcast.
   		boolean saved = false;
   		if ((playlist != null) &&
   				(filename != null) &&
   				("".equals(filename) == false))
   		{
      		updateStatus(PlaylistStatus.SAVING);

      		// Replaces the field, so a later cancel targets this save storage rather than a load.
      		storage = new Playlist.PlaylistStorage(playlist);
          	if (storage != null) 
	       	{
		   		try
		   		{
		  			storage.save(this, filename);
		       		saved = true;
	    			updateStatus(PlaylistStatus.SAVED);
	    			broadcastSaved(filename);
	       		}
		   		catch (IOException e)
		   		{
		  			e.printStackTrace();
		   		}
	       	}
   		}
   		if (saved == false)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Static and called while the constants above are initialized, so it must return a fixed value
	 * without relying on instance state.
	 */
	static public String getActionPrefix() 
	{
		return "com.zenroZo.Audio601208.PlaylistManager.";
	}
	
	//**************************************************************************
	// preferences
	//**************************************************************************

	private void updateStatus(PlaylistStatus aStatus)
	{
		// The field is set first for the broadcasts in this instance, then the status is written
		// to preferences, where other components read it.
		status = aStatus;
		saveStatusPreference(PREF_STATUS, aStatus);
	}
	
	private void saveStatusPreference(String prefName, PlaylistStatus prefValue) 
	{		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefName, prefValue.name());
				// commit() writes synchronously on the worker thread, so the stored status is up
				// to date before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet; stored values are always names written by
	 * saveStatusPreference.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) &&
			settings.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// This reads shared preferences, not the status field, so it works without a reference to
		// the running service.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		// True while a load or an expand has started and not yet recorded an outcome.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		// Lets callers avoid starting work that would clash with a write or with a replacement of
		// currentPlaylist.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
	//**************************************************************************
	// intents
	//**************************************************************************
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit component intent, so it is delivered to this service whatever the action string
		// is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio601208_PlaylistManager.class);
		if (intent != null) {
			intent.putExtra(EXTRA_FILENAME, filename); 
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't auto re-expand
		}
		return intent;
	}

	//**************************************************************************
	//  broadcasting
	//**************************************************************************
	
   	private void broadcastSaved(String filename)
   	{
    	// Sent only after storage.save returns without throwing.
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
    	broadcaster.sendBroadcast(broadcastIntent);
   	}

	private void broadcastError(String filename, String id) 
	{
    	// Status comes from the field, so callers set it with updateStatus first, as each call
    	// site in this class does.
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if (id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
    	broadcaster.sendBroadcast(broadcastIntent);
	}
	

	//***********************************************************************************
	//  copy the playlist's base fields into the expander
	//***********************************************************************************

	private static void preparePlaylistExpander(Playlist playlist, Playlist.PlaylistBuilder expander)
	{		   			
   			// These assignments copy references, so the expander shares these values with the
   			// source playlist.
   			expander.baseUrl = playlist.baseUrl; // base item URL
    		expander.description = playlist.description; // base description
    		expander.baseTitle = playlist.baseTitle; // base title
       		expander.baseCredentials = playlist.baseCredentials; // base credentials
	}

}
