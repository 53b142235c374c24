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
 * IntentService, so LOAD, EXPAND and SAVE run one at a time on a worker thread. CANCEL is caught
 * in onStartCommand on the main thread, so it can reach the job that is already running.
 */
public class Audio601206_PlaylistManager extends IntentService
{
  /**
   * These fields are volatile because the main thread reads or changes them in onStartCommand and
   * onDestroy while the worker thread writes them.
   */
  private volatile PlaylistStatus status;

  private volatile boolean cancelled;

  private volatile Playlist.PlaylistStorage loader;

  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Static, so the playlist outlives each short-lived service instance and is shared by every
   * caller of the accessors.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  public Audio601206_PlaylistManager()
  {
    super("Audio601206_PlaylistManager");
    // UNKNOWN is only held in memory here; nothing is written to preferences until setStatus runs.
    this.status = PlaylistStatus.UNKNOWN;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not marked cancelled on destroy; only loads are stopped.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Handled here and not in onHandleIntent, because queued intents wait behind the current job.
    // The flag is never cleared in this class, so it lasts for this instance.
    if ((paramIntent != null) && ("com.zenroZo.Audio601206.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // CANCEL is still queued, but onHandleIntent has no branch for it, so nothing runs for it
    // there.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.zenroZo.Audio601206.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String str1 = paramIntent.getStringExtra("com.zenroZo.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is 24 hours. createLoadIntent passes 0, which turns the age
        // check off.
        long l = paramIntent.getLongExtra("com.zenroZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str1 == null) || ("".equals(str1)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str1, null);
          return;
        }
        Playlist localPlaylist1 = loadPlaylist(str1, l);
        // Cancellation is checked only after loadPlaylist returns, so a playlist that was loaded
        // is still dropped if a cancel arrived meanwhile.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str1, null);
          return;
        }
        // A null result means NOT_FOUND, STALE or ERROR_LOADING. The status name goes into the
        // broadcast so receivers can tell which one.
        if (localPlaylist1 != null)
        {
          if (localPlaylist1 != null)
          {
            Intent localIntent8 = new Intent();
            localIntent8.setAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent8.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is replaced before the broadcast, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = localPlaylist1;
            localIntent8.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", str1);
            localIntent8.putExtra("com.zenroZo.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
            this.broadcastManager.sendBroadcast(localIntent8);
          }
          return;
        }
        Intent localIntent9 = new Intent();
        localIntent9.setAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent9.addCategory("android.intent.category.DEFAULT");
        localIntent9.putExtra("com.zenroZo.PlaylistManager.extra.STATUS", this.status.name());
        localIntent9.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", str1);
        this.broadcastManager.sendBroadcast(localIntent9);
        return;
      }
      if ("com.zenroZo.Audio601206.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str6 = localPlaylist2.id;
        boolean bool2 = false;
        // All four resource IDs must be supplied, because getStringArray throws
        // Resources.NotFoundException for an ID of 0.
        int i = paramIntent.getIntExtra("com.zenroZo.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.zenroZo.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.zenroZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.zenroZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str7 = paramIntent.getStringExtra("com.zenroZo.PlaylistManager.extra.FILENAME");
        // The save only runs when the flag is set and the filename is not empty. A null filename
        // gets past this test and is rejected in savePlaylist.
        if ((!"".equals(str7)) && (paramIntent.getBooleanExtra("com.zenroZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          bool2 = true;
        Playlist localPlaylist3 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist2.id);
          return;
        }
        else
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            // The new builder copies the current playlist's id, name and metadata. Only the tracks
            // come from resources.
            this.expander = new Playlist.PlaylistBuilder(localPlaylist2.id, localPlaylist2.name);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistBuilder localPlaylistBuilder1 = this.expander;
              localPlaylistBuilder1.description = localPlaylist2.description;
              localPlaylistBuilder1.creator = localPlaylist2.creator;
              localPlaylistBuilder1.image = localPlaylist2.image;
              localPlaylistBuilder1.category = localPlaylist2.category;
              localPlaylist3 = localPlaylistBuilder1.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        // The expander is checked again after build, because a CANCEL may have reached it while
        // tracks were being added.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str6);
          return;
        }
        if (localPlaylist3 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, which replaces currentPlaylist just
          // below.
          AudioService.onPlaylistExpanded(localPlaylist3);
          if (localPlaylist3 != null)
          {
            Intent localIntent7 = new Intent();
            localIntent7.setAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent7.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist3;
            localIntent7.putExtra("com.zenroZo.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
            this.broadcastManager.sendBroadcast(localIntent7);
          }
          if (bool2)
          {
            // Saving happens inside the same intent, so the status goes EXPANDED, then SAVING,
            // then SAVED or ERROR_SAVING.
            savePlaylist(localPlaylist3, str7);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str6);
        }
        return;
      }
      if ("com.zenroZo.Audio601206.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        // This saves whatever currentPlaylist holds when the intent is handled, not when it was
        // sent.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.zenroZo.PlaylistManager.extra.FILENAME"));
        return;
      }
    }
  }

  /**
   * Returns null when the data is stale, missing, unreadable or cancelled, and sets the matching
   * status. The loader is stored in the field first so CANCEL and onDestroy can reach it.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistStorage();
    Playlist.PlaylistStorage localPlaylistStorage1 = this.loader;
    Playlist localObject = null;
    if (localPlaylistStorage1 != null)
    {
      try
      {
        // The time is taken before loading, so slow I/O does not add to the measured age.
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive maximum age marks older (or future-dated) data as stale
          long l2 = l1 - this.loader.timestamp;
          // Example: with a max age of 86400000 and a timestamp 90000000 ms old, the age exceeds
          // the limit and the status is STALE. A max age of 0 or less never gives STALE.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            Playlist localPlaylist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
            localObject = localPlaylist;
          }
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localObject;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // Null or empty arguments send an error broadcast without touching storage.
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader field is reused for saving, which is why onDestroy checks SAVING before
    // cancelling it.
    this.loader = new Playlist.PlaylistStorage(paramPlaylist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }

  /**
   * The in-memory field and the persisted value are always written together. Other components read
   * only the persisted value through getStatus.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    persistStatus("STATUS", paramPlaylistStatus);
  }

  private void persistStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.zenroZo.Audio601206.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously on the worker thread, so getStatus sees the new value as
        // soon as this returns.
        localEditor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.zenroZo.Audio601206.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return PlaylistStatus.UNKNOWN;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.zenroZo.Audio601206.PlaylistManager.action.LOAD", null, paramContext, Audio601206_PlaylistManager.class);
    localIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.zenroZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zenroZo.Audio601206.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Every error broadcast carries the current status. The filename and playlist id are added
    // only when they are non-null.
    localIntent.putExtra("com.zenroZo.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.zenroZo.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.zenroZo.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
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
