/*
 * Runs playlist loading, expansion and saving on a worker thread, one queued intent at a time, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD
 * reads a file through a PlaylistStorage and checks its age. EXPAND builds a new playlist from
 * four string-array resources with a PlaylistBuilder. SAVE writes the current playlist to a file.
 * Loaded or expanded playlists go into a static field that other classes reach through
 * package-level accessors, and each status change is also written to SharedPreferences so the
 * static query helpers can read it without a service instance. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it marks the running storage or builder as cancelled.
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

public class Audio601206_PlaylistManager extends IntentService
{
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread. It
   * is only the in-memory copy; the persisted copy is what getStatus returns.
   */
  private volatile PlaylistStatus status;

  /**
   * Set only by a CANCEL intent and never cleared, so later LOAD or EXPAND intents handled by the
   * same service instance also end as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Replaced by each load or save, and kept in a field so a CANCEL intent or onDestroy can mark
   * the running storage as cancelled.
   */
  private volatile Playlist.PlaylistStorage loader;

  /**
   * Kept in a field while the build runs so a CANCEL intent or onDestroy can cancel it from the
   * main thread.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Static, so it outlives each service instance. LOAD and EXPAND results and setCurrentPlaylist
   * write it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  public Audio601206_PlaylistManager()
  {
    super("Audio601206_PlaylistManager");
    // Only the field is set here; nothing is persisted until the first setStatus call.
    this.status = PlaylistStatus.UNKNOWN;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this, so broadcasts can only be sent after onCreate has run.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A storage that is saving is left alone so shutdown does not interrupt a write; a pending or
    // running load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a CANCEL takes effect while an
    // earlier job is still running. The CANCEL intent is still passed on to super, but
    // onHandleIntent matches no branch for it.
    if ((intent != null) && ("com.zenroZo.Audio601206.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.zenroZo.Audio601206.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.zenroZo.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is one day. createLoadIntent sends 0 instead, which turns the
        // age check off.
        long maxAgeMillis = intent.getLongExtra("com.zenroZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null filename is left out of the error broadcast, while an empty one is included as an
        // empty extra.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked only after loadPlaylist returns, so a playlist that loaded
        // before the cancel is dropped and currentPlaylist keeps its old value.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // Assigned before sending so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.zenroZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
          return;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
        // if the storage reported failure without throwing.
        broadcastIntent.putExtra("com.zenroZo.PlaylistManager.extra.STATUS", this.status.name());
        broadcastIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      if ("com.zenroZo.Audio601206.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Captured here so the error broadcasts after the build can still name the playlist.
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        // All four ids default to 0 when missing, so callers have to supply every resource id for
        // getStringArray to resolve.
        int filesResId = intent.getIntExtra("com.zenroZo.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.zenroZo.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.zenroZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.zenroZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFilename = intent.getStringExtra("com.zenroZo.PlaylistManager.extra.FILENAME");
        // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
        if ((!"".equals(saveFilename)) && (intent.getBooleanExtra("com.zenroZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expanded = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Only the id, name and the four metadata fields below are copied from the current
            // playlist; the tracks come from the resource arrays.
            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = playlist.description;
              this.expander.creator = playlist.creator;
              this.expander.image = playlist.image;
              this.expander.category = playlist.category;
              expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after build returns so a cancel that arrives during the build discards its
        // result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, which replaces currentPlaylist just
          // below.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            broadcastIntent.putExtra("com.zenroZo.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding)
          {
            // The save runs in this same worker call, so the EXPANDED status is replaced by SAVING
            // and then SAVED or ERROR_SAVING.
            savePlaylist(expanded, saveFilename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.zenroZo.Audio601206.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Uses whatever currentPlaylist holds. A null playlist or a missing filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.zenroZo.PlaylistManager.extra.FILENAME"));
        return;
      }
    }
  }

  /**
   * Returns null when the data is stale, cancelled, failed, missing or unreadable; the status
   * field records which case occurred.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistStorage();
    Playlist playlist = null;
    if (this.loader != null)
    {
      try
      {
        // Taken before loading so the time spent reading does not count toward the age. For
        // example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age
        // exceeds the limit and the status becomes STALE.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive maximum age marks older (or future-dated) data as stale
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            Playlist loaded = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loaded);
            playlist = loaded;
          }
        }
      }
      catch (FileNotFoundException notFound)
      {
        // FileNotFoundException extends IOException, so it must be caught first to report
        // NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing loader means onDestroy sees this storage, and it skips cancelling it while the
    // status is SAVING.
    this.loader = new Playlist.PlaylistStorage(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus("STATUS", status);
  }

  private void persistStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.zenroZo.Audio601206.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously on this worker thread, so getStatus sees the new value as
        // soon as setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Reads the persisted value, so the last status written stays readable after the service is gone
   * until the next setStatus. valueOf would throw on a name that no PlaylistStatus constant has,
   * but persistStatus writes only constant names.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.zenroZo.Audio601206.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return PlaylistStatus.UNKNOWN;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.zenroZo.Audio601206.PlaylistManager.action.LOAD", null, context, Audio601206_PlaylistManager.class);
    intent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 skips the staleness test in loadPlaylist, so any saved file loads however
    // old it is.
    intent.putExtra("com.zenroZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The receiver learns why the job failed from this status name, since every failure and cancel
    // shares one action.
    intent.putExtra("com.zenroZo.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.zenroZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Actions and broadcasts use this prefix. Extras use "com.zenroZo.PlaylistManager." without the
   * Audio601206 part.
   */
  public static String getActionPrefix()
  {
    return "com.zenroZo.Audio601206.PlaylistManager.";
  }
}
