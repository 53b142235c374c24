/*
 * Runs an Android service, both started and bound, that owns the in-memory AudioCacheMap of the
 * selected cache file and drives downloads, saves and loads through separate worker services.
 * Requests arrive as start intents or as direct calls such as download, selectCache and
 * deleteCache, and the work is handed to FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater by intent. Results come back as local broadcasts caught by four inner
 * receivers, which update entry states and re-broadcast AudioCache events to local listeners.
 * In-flight downloads are tracked by the queued set and foregroundCount; when the count reaches
 * zero the service saves if lastChangeTime is newer than lastSaveTime and leaves foreground mode.
 * Maps passed between the service and the saver or loader are looked up by filename in the static
 * cacheMaps registry.
 */
package com.zenroZo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.zenroZo.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most CacheController methods forward to the current map in cache, which is replaced whenever the
 * selected cache file changes or a merge is adopted.
 */
public class AudioCacheService extends Service implements CacheController {

	/**
	 * Source URIs of downloads whose end still has to release a foreground slot. The set is null
	 * rather than empty: each removal that empties it sets it back to null, so every reader checks
	 * for null first.
	 */
	private Set<String> queued;
	/**
	 * Number of downloads holding foreground mode. It goes up in startForegroundNotification and
	 * down when a queued download ends, and it is clamped at zero. Example: two downloads give 2;
	 * the first DOWNLOADED makes it 1 and keeps the notification; the second makes it 0, saves
	 * pending changes and stops foreground.
	 */
	private int foregroundCount;
	/**
	 * Created once by getNotificationBuilder and reused, so text and progress set for one build
	 * carry over into later builds.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	// Store the current filename so that we know whether changes matter.
	private String currentFilename = "";
	/**
	 * Name of the file the saver is writing, or empty when idle. startSaver skips a second save of
	 * the same name, and saver broadcasts naming any other file are ignored.
	 */
	private String savingFilename;
	/**
	 * Name of the file the loader is reading, or empty. loadCache skips a repeat request for it,
	 * and loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts only count when they name it.
	 */
	private String loadingFilename;
	/**
	 * A file to load once the running save ends; each saver outcome for savingFilename loads it
	 * and clears it, and loadCache clears it when it loads that same name.
	 */
	private String pendingFilename = "";
	/**
	 * Stamped on every status change and by saveIfChanged; hasPendingChanges reports unsaved work
	 * while it is newer than lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for savingFilename.
	 */
	private long lastSaveTime;
	/**
	 * Optional extra listener; statusListener forwards each change to it when it is not null.
	 */
	private CacheController.StatusListener listener;
	/**
	 * Assigned in onCreate; every broadcast this service sends or receives goes through it, so
	 * none of them leave the app process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Static registry from filename to map, so entries outlive a single service instance.
	 * putCacheMap creates it lazily as a ConcurrentHashMap, which allows access from more than one
	 * thread.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Handles the three AudioCacheSaver outcomes. Only broadcasts naming savingFilename count;
	 * each one clears savingFilename so a later save of that file can start, and then starts any
	 * pending load. Only SAVED stamps lastSaveTime, so after CANCELLED or ERROR hasPendingChanges
	 * stays true.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zenroZo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.zenroZo.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					sendSaved(filename);
					savingFilename = "";
					// The pending load starts only after savingFilename has been cleared for the
					// finished save.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.zenroZo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zenroZo.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.zenroZo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zenroZo.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Broadcasts with MERGE_AND_DELETE set come from
	 * mergeAndDelete and are matched by filename alone; the others must name currentFilename for
	 * LOADED or loadingFilename for CANCELLED, FILE_NOT_FOUND and ERROR.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zenroZo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zenroZo.extra.FILENAME");
				if (filename == null || filename.length() <= 0) {
					return;
				}
				// mergeLoadedCache folds the current entries into the loaded map and makes it
				// current; LOADED is broadcast only when it returns true.
				if (intent.getBooleanExtra("com.zenroZo.extra.MERGE_AND_DELETE", false)) {
					if (mergeLoadedCache(filename)) {
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(filename);
					}
				} else if (filename.equals(currentFilename)) {
					// With delayedLoad true, switchCache merges the entries gathered while loading
					// into the map registered for this file and adopts that map.
					switchCache(filename, true);
					if (filename.equals(pendingFilename)) {
						pendingFilename = "";
					}
					lastChangeTime = System.currentTimeMillis();
					sendLoaded(filename);
					loadingFilename = "";
				}
			} else if ("com.zenroZo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zenroZo.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					sendCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.zenroZo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.zenroZo.extra.FILENAME");

				// A missing merge file is recorded in preferences, so mergeAndDelete will not
				// request it again.
				if (intent.getBooleanExtra("com.zenroZo.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					sendError();
					loadingFilename = "";
				}
			} else if ("com.zenroZo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zenroZo.extra.FILENAME");

				// Merge failures send no broadcast and change no state.
				if (intent.getBooleanExtra("com.zenroZo.extra.MERGE_AND_DELETE", false)) {
					// Ignore error
				} else if (filename != null && filename.equals(loadingFilename)) {
					sendError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results, which follow downloads recorded into a cache file other
	 * than the current one (see the DOWNLOADED branch of FileDownloaderReceiver). SAVED is always
	 * relayed as DOWNLOADED; all three outcomes release a foreground slot only if the key is still
	 * queued.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zenroZo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.zenroZo.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.zenroZo.extra.PATH");

					// PendingIntent.send throws CanceledException when the pending intent has been
					// cancelled; that failure is ignored so the download result is still reported.
					if (intent.getBooleanExtra("com.zenroZo.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenroZo.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// Checking queued first means a key whose slot the downloader's DOWNLOADED
					// broadcast already released does not lower foregroundCount a second time.
					if (isQueued(key)) {
						if (queued != null) {
							queued.remove(key);
							if (queued.isEmpty()) {
								queued = null;
							}
						}
						sendDownloaded(key, path);
						foregroundCount--;
						// Clamping keeps surplus completions from pushing the count negative. At
						// zero, unsaved changes are saved before foreground mode ends, and
						// stopForeground(true) also removes the notification.
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						sendDownloaded(key, path);
					}
				}
			} else if ("com.zenroZo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.zenroZo.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						if (queued != null) {
							queued.remove(key);
							if (queued.isEmpty()) {
								queued = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.zenroZo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.zenroZo.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						if (queued != null) {
							queued.remove(key);
							if (queued.isEmpty()) {
								queued = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A broadcast is active when its AUDIO_CACHE_FILENAME is
	 * the current file; otherwise it is acted on only if the current map already has an entry for
	 * the URI. Each branch sets the entry state, which fires statusListener, and the end branches
	 * release the foreground slot.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("com.zenroZo.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while currentFilename was "a", then selectCache switched
			// to "b"; its broadcasts still carry "a", so active is false.
			boolean active = cacheFilename != null && cacheFilename.equals(currentFilename);

			if ("com.zenroZo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.zenroZo.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (active || cache.containsItem(fromUri)) {
					String toPath = intent.getStringExtra("com.zenroZo.extra.TO_PATH");

					cache.setState(fromUri, CacheState.DOWNLOADING);
					// queued is a set, so adding a URI that download already queued changes
					// nothing.
					addQueued(fromUri);
					sendDownloading(fromUri, toPath);
				}
			}
			// This starts a new if chain; after the DOWNLOADING branch the following checks simply
			// do not match.
			if ("com.zenroZo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zenroZo.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (active || cache.containsItem(fromUri)) {
					String toPath = intent.getStringExtra("com.zenroZo.extra.TO_PATH");

					cache.setFlag(fromUri, true);
					cache.setState(fromUri, CacheState.DOWNLOADED);
					if (intent.getBooleanExtra("com.zenroZo.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenroZo.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// Computed before the removal below, which would make isQueued false.
					boolean wasQueued = active || isQueued(fromUri);
					if (queued != null) {
						queued.remove(fromUri);
						if (queued.isEmpty()) {
							queued = null;
						}
					}

					sendDownloaded(fromUri, toPath);

					if (wasQueued) {
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// A download tagged with another cache file is also handed to AudioCacheUpdater,
				// started as a foreground service with the original extras plus the cache
				// filename, key and path, so it is recorded in that file; the updater's result
				// comes back to AudioCacheUpdaterReceiver.
				if (!active) {
					String toPath = intent.getStringExtra("com.zenroZo.extra.TO_PATH");
					// When any of these values is missing, nothing is recorded.
					if (cacheFilename == null || cacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
						return;
					}

					// Let the updater record the download in the cache file it belongs to
					Intent service = new Intent("com.zenroZo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null) {
						service.putExtras(intent.getExtras());
					}
					service.putExtra("com.zenroZo.extra.AUDIO_CACHE_FILENAME", cacheFilename); // To identify it
					service.putExtra("com.zenroZo.extra.KEY", fromUri);

					service.putExtra("com.zenroZo.extra.PATH", toPath);
					ContextCompat.startForegroundService(AudioCacheService.this, service);
				}
			} else if ("com.zenroZo.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.zenroZo.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (active || cache.containsItem(fromUri)) {
					long progress = intent.getLongExtra("com.zenroZo.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.zenroZo.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra("com.zenroZo.extra.TO_PATH");
					String fileName = "";
					if (filePath != null) {
						// Takes the text after the last '/' or, if there is none, after the last
						// '\\'. For example, "/music/x.mp3" gives "x.mp3", and a path with neither
						// separator is shown whole.
						int index = filePath.lastIndexOf('/');
						if (index < 0) index = filePath.lastIndexOf('\\');
						fileName = (index >= 0) ? filePath.substring(index + 1) : filePath;
					}
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.zenroZo.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zenroZo.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (active || cache.containsItem(fromUri)) {
					cache.setState(fromUri, CacheState.CANCELLED);

					// Only a download that is active or still queued gives back its foreground
					// slot; the entry state is set either way.
					if (active || isQueued(fromUri)) {
						if (queued != null) {
							queued.remove(fromUri);
							if (queued.isEmpty()) {
								queued = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.zenroZo.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zenroZo.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (active || cache.containsItem(fromUri)) {
					cache.setState(fromUri, CacheState.ERROR);

					String errorMessage = intent.getStringExtra("com.zenroZo.extra.ERROR_MESSAGE");
					// A downloader message is relayed in the FILE extra; without one, a generic
					// ERROR with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						// The message is passed on in the FILE extra
						Intent error = new Intent();
						error.setAction("com.zenroZo.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra("com.zenroZo.extra.FILE", errorMessage);
						localBroadcastManager.sendBroadcast(error);
					} else {
						sendError();
					}

					if (active || isQueued(fromUri)) {
						if (queued != null) {
							queued.remove(fromUri);
							if (queued.isEmpty()) {
								queued = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Given to every map the service adopts; it reports each deletion result as DELETED, or as an
	 * ERROR that carries a localized message naming the path.
	 */
	private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String fromUri, String path, boolean deleted) {
			if (deleted) {
				sendDeleted(fromUri, path);
			} else {
				sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initializers run before onCreate, so a map already exists there; onCreate replaces it
	 * only when it is null or the shared EMPTY_CACHE.
	 */
	private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultSize(), deleteListener);
	/**
	 * Attached to the current map. Each state change stamps lastChangeTime, so it counts as
	 * unsaved, and is broadcast as STATUS_CHANGE with the state's enum name.
	 */
	private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.zenroZo.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.zenroZo.extra.STATUS", state.name());
			intent.putExtra("com.zenroZo.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Creates a silent, low-importance notification channel on Android O and later, where a
	 * notification needs a channel. It then attaches statusListener to the map and registers the
	 * four receivers for their actions. The null checks keep a receiver from being registered
	 * twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// VISIBILITY_SECRET hides the download notification on the lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			// Configure the notification channel.
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap(AudioCacheService.getDefaultSize(), deleteListener);
		}
		cache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zenroZo.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.zenroZo.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.zenroZo.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.zenroZo.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.zenroZo.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zenroZo.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.zenroZo.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.zenroZo.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// The saving and loading markers start empty together with their receivers, so no
				// name left from before blocks a new save or load.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zenroZo.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.zenroZo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.zenroZo.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.zenroZo.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zenroZo.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.zenroZo.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.zenroZo.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

    /**
     * Dispatches start intents by action; START, SET_ITEM and unknown actions do nothing.
     * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no FILENAME is given, and
     * SAVE_CACHE with ONLY_IF_CHANGED skips the save when nothing is pending. START_NOT_STICKY
     * tells the system not to recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.zenroZo.AudioCache.action.START")) {
			// Nothing to do beyond starting the service
		} else if (action.equals("com.zenroZo.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.zenroZo.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			if (intent.getBooleanExtra("com.zenroZo.extra.ONLY_IF_CHANGED", false) && !hasPendingChanges()) {
				// No need to save
			} else {
				saveCache(filename);
			}
		} else if (action.equals("com.zenroZo.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.zenroZo.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadCache(filename);
		} else if (action.equals("com.zenroZo.AudioCache.action.SET_ITEM")) {
			// Not handled here
		} else if (action.equals("com.zenroZo.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.zenroZo.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.zenroZo.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.zenroZo.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenroZo.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.zenroZo.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.zenroZo.extra.FROM_URI");
			deleteCache(fromUri);
		}

		return Service.START_NOT_STICKY;
    }

	/**
	 * Each call accounts for one download; calling startForeground again with the same id only
	 * replaces the notification.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;

		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Built once on the application context for the "audio_cache" channel; the notification is
	 * ongoing and alerts only once, so progress updates stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			String title = context.getString(R.string.status_downloading);
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(title)
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true) // Non-dismissable
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Only the current file is saved. Stamping lastChangeTime first keeps hasPendingChanges true
	 * until the saver's SAVED broadcast sets a later lastSaveTime.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			lastChangeTime = System.currentTimeMillis();
			startSaver(currentFilename, cache);
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * The saver receives only the filename in its intent, so the map is published in cacheMaps
	 * under that name first. Returns early for an empty name, a null map, or a save of the same
	 * name already in progress.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0 || cacheMap == null) {
			return;
		}

		if (filename.equals(savingFilename)) {
			return;
		}

		Intent service = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, cacheMap);
		service.putExtra("com.zenroZo.extra.FILENAME", filename);

		savingFilename = filename;
		ContextCompat.startForegroundService(this, service);
	}

	/**
	 * Starts AudioCacheLoader unless this file is already loading; the outcome arrives at
	 * AudioCacheLoaderReceiver, which clears loadingFilename.
	 */
	void loadCache(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}

		if (filename.equals(loadingFilename)) {
			return;
		}

		Intent service = new Intent(this, AudioCacheLoader.class);
		service.putExtra("com.zenroZo.extra.FILENAME", filename);

		loadingFilename = filename;
		startService(service);

		// Clear pending (queued) load if there is one, as we now have the latest for this
		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/**
	 * A null map removes the name from the registry (ConcurrentHashMap does not allow null
	 * values); an empty or null name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps != null) {
			if (cacheMap != null) {
				cacheMaps.put(filename, cacheMap);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or a registry not yet created.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename == null || filename.length() <= 0 || cacheMaps == null) {
			return null;
		}

		return cacheMaps.get(filename);
	}

	/**
	 * Asks the loader to read another cache file for merging into the current one. The current
	 * file itself and names already marked not found are skipped.
	 */
	public void mergeAndDelete(String filename) {
		if (filename.length() <= 0 || isMarkedNotFound(this, filename)) {
			return;
		}

		if (filename.equals(currentFilename)) {
			return;
		}

		Intent service = new Intent(this, AudioCacheLoader.class);
		service.putExtra("com.zenroZo.extra.FILENAME", filename);
		service.putExtra("com.zenroZo.extra.MERGE_AND_DELETE", true);

		startService(service);
	}

	// Takes over a loaded cache, merges the current entries into it, then deletes its file.
	private boolean mergeLoadedCache(String filename) {
		// Returns false, so no LOADED broadcast is sent, for the current file or for a name with
		// no map in cacheMaps.
		if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
			return false;
		}

		AudioCacheMap loaded = getCacheMap(filename);
		if (loaded == null) {
			return false;
		}

		// The loaded map becomes current, so it takes both listeners, and mergeFrom adds the
		// current map's entries to it.
		loaded.deleteListener = deleteListener;
		loaded.statusListener = statusListener;
		if (loaded != cache && cache != null) {
			loaded.mergeFrom(cache);
		}
		cache = loaded;
		// The adopted map is registered under the current filename, so later saves of the current
		// file write the merged entries.
		putCacheMap(currentFilename, cache);

		// getFileStreamPath resolves the name in the app's private files directory. The file is
		// deleted in the background, then the name is marked not found and dropped from the
		// registry so it is not merged again.
		File file = getFileStreamPath(filename);
		String absolutePath = file.getAbsolutePath();
		if (file.exists()) {
			new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
				@Override
				public void onResult(boolean ok) {
					// Nothing to do once the merged file is gone
				}
			}).execute(absolutePath);
		}
		markNotFound(this, filename);
		if (cacheMaps != null) {
			cacheMaps.remove(filename);
		}
		return true;
	}

	private void saveCurrent() {
		// Register the previous cache
		putCacheMap(currentFilename, cache);

		// Save the previous cache
		saveCache(currentFilename);
	}

	/**
	 * Makes filename current. If a map is registered for it, that map is adopted and, when
	 * delayedLoad is set, first receives the old map's entries. If none is registered, a fresh
	 * empty map is registered and a load is requested, and a later LOADED for the file calls back
	 * here with delayedLoad true. currentFilename is set last in both cases.
	 */
	private void switchCache(String filename, boolean delayedLoad) {
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null) {
			cache = new AudioCacheMap(AudioCacheService.getDefaultSize(), deleteListener);
			cache.statusListener = statusListener;
			putCacheMap(filename, cache);

			// Load the new one
			loadCache(filename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;

			if (delayedLoad) {
				// Carry the current entries over into the loaded cache
				if (cache != null && newCache != cache) {
					newCache.mergeFrom(cache);
				}
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	/**
	 * Switching away from a named file registers and saves its map first and does not merge. When
	 * no file was current yet, the entries gathered so far go into the selected file's map
	 * instead. Selecting the current file does nothing.
	 */
	public void selectCache(String filename) {
		if (filename.length() <= 0) {
			return;
		}

		if (cache != null) {
			if (filename.equals(currentFilename)) {
				// Already the current cache
				return;
			}
			if (currentFilename == null || currentFilename.length() <= 0) {
				// No current cache yet: keep its entries in the selected one
				switchCache(filename, true);
				return;
			}
			saveCurrent();
		}

		switchCache(filename, false);
	}

	/**
	 * True from any status change until the saver confirms a later save.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Creates the set on first use, since queued is null whenever it would be empty.
	 */
	private void addQueued(String fromUri) {
		if (queued == null) {
			queued = new ArraySet<>();
		}

		queued.add(fromUri);
	}

	boolean isQueued(String fromUri) {
		return queued != null && fromUri != null && queued.contains(fromUri);
	}

	public boolean downloadAudio(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true if the URI is already queued, if it is cached with its file present (state
	 * READY plus an ALREADY_IN_CACHE broadcast), or if a new download starts; returns false for a
	 * missing map or URI, or when CacheSettings disables caching. A new download enters
	 * foreground, is marked QUEUED, gets a fresh target path and is tagged with currentFilename so
	 * its broadcasts can be matched later.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isQueued(fromUri)) {
			return true;
		}

		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		// With overwrite set, or when the recorded file is gone from disk, the download goes ahead
		// to a newly created path.
		if (!overwrite && cache.isCached(fromUri)) {
			String toPath = cache.getFilePath(fromUri);
			if (new File(toPath).exists()) {
				cache.setState(fromUri, CacheState.READY);
				sendAlreadyInCache(fromUri, toPath);
				return true;
			}
		}

		if (!CacheSettings.isEnabled()) {
			return false;
		}

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The slot counted here is released by whichever end broadcast finds this URI active or
		// queued.
		startForegroundNotification(notification);

		cache.setState(fromUri, CacheState.QUEUED);

		// Ensure that the directory for the cache exists
		new File(cache.getCacheDirectory()).mkdirs();

		// Assign a new target path for the download
		String newTargetPath = cache.createFilePath(fromUri);
		cache.setFilePath(fromUri, newTargetPath);
		Intent service = new Intent(this, FileDownloader.class);
		service.putExtra("com.zenroZo.extra.FROM_URI", fromUri);
		service.putExtra("com.zenroZo.extra.TO_PATH", cache.getFilePath(fromUri));
		service.putExtra("com.zenroZo.extra.ACCEPT_HEADER", "audio/*");
		service.putExtra("com.zenroZo.extra.AUTOPLAY", autoplay);
		service.putExtra("com.zenroZo.extra.AUDIO_CACHE_FILENAME", currentFilename); // To identify it
		service.putExtra("com.zenroZo.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			service.putExtra("com.zenroZo.extra.AUTOPLAY_INTENT", autoplayIntent);
		}

		service.putExtra("com.zenroZo.extra.OVERWRITE", overwrite);

		ArrayList<String> unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");
		service.putStringArrayListExtra("com.zenroZo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
		startService(service);
		addQueued(fromUri);

		return true;
	}

	/**
	 * Sends a cancel only for QUEUED or DOWNLOADING entries; the downloader's CANCELLED broadcast
	 * later sets the state and releases the foreground slot.
	 */
	public void cancelDownload(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}

		CacheState state = cache.getState(fromUri);
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
			Intent service = new Intent("com.zenroZo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			service.putExtra("com.zenroZo.extra.FROM_URI", fromUri);
			service.putExtra("com.zenroZo.extra.TIMESTAMP", System.currentTimeMillis());
			service.putExtra("com.zenroZo.extra.AUDIO_CACHE_FILENAME", currentFilename);

			startService(service);
		}
	}

	/**
	 * Returns false when caching is disabled or the URI is not cached, and true otherwise. An
	 * existing file is removed by AsyncFileDeleter, and the entry is reset to unflagged READY only
	 * if that succeeds; a missing file resets the entry at once. An empty recorded path still
	 * returns true with nothing changed.
	 */
	public boolean deleteCache(String fromUri) {
		// Only files that are in the cache can be deleted
		if (cache == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isEnabled() || !cache.isCached(fromUri)) {
			return false;
		}

		final String path = cache.getFilePath(fromUri);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				// The entry is reset in the map it was deleted from, which outlives a destroyed
				// service or a switch to another cache file.
				final AudioCacheMap deletedFrom = cache;
				AsyncFileDeleter.DeleteCallback asyncListener = new AsyncFileDeleter.DeleteCallback() {
					@Override
					public void onResult(boolean ok) {
						if (ok) {
							deletedFrom.setFlag(fromUri, false);
							deletedFrom.setState(fromUri, CacheState.READY);

							sendDeleted(fromUri, path);
						} else {
							sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}
				};
				AsyncFileDeleter deleter = new AsyncFileDeleter(asyncListener);

				deleter.execute(path);
			} else {
				cache.setFlag(fromUri, false);
				cache.setState(fromUri, CacheState.READY);
			}
		}

		return true;
	}

	/**
	 * This accessor and the ones below forward to the current map; while it is null after
	 * onDestroy they return "" or false, give CacheItem.empty(), or do nothing.
	 */
	public String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	public CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public boolean containsItem(String key) {
		if (cache != null) {
			return cache.containsItem(key);
		}
		return false;
	}

	public boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;
	}

	public void setFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setFlag(key, flag);
		}
	}

	public void setSize(String key, int size) {
		if (cache != null) {
			cache.setSize(key, size);
		}
	}

	public void setState(String key, CacheState state) {
		if (cache != null) {
			cache.setState(key, state);
		}
	}

	public void setSizeAndState(String key, int size, CacheState state) {
		if (cache != null) {
			cache.setSizeAndState(key, size, state);
		}
	}

	public String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}
		return "";
	}

	public String getFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	/**
	 * Unregisters all receivers, starts a save if changes are pending, then detaches both
	 * listeners and drops the map. Any copy registered in cacheMaps stays there, because the
	 * registry is static.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this instance, through which clients call its
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true; // ensures onRebind() is called when a client re-binds
	}

	/**
	 * The size argument used for every new AudioCacheMap this service creates.
	 */
	static int getDefaultSize() {
		return 1024;
	}

	/**
	 * These send methods post AudioCache broadcasts in the default category on the local manager;
	 * receivers tell them apart by action and read FROM_URI and TO_PATH, or FILENAME.
	 */
	void sendDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.zenroZo.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenroZo.extra.FROM_URI", fromUri);
		intent.putExtra("com.zenroZo.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.zenroZo.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenroZo.extra.FROM_URI", fromUri);
		intent.putExtra("com.zenroZo.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.zenroZo.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenroZo.extra.FROM_URI", fromUri);
		intent.putExtra("com.zenroZo.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	void sendSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.zenroZo.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenroZo.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	void sendLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.zenroZo.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenroZo.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	void sendCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.zenroZo.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenroZo.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	void sendDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.zenroZo.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenroZo.extra.FROM_URI", fromUri);
		intent.putExtra("com.zenroZo.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * An empty FILE extra marks an error that is not tied to any particular entry.
	 */
	void sendError() {
		Intent intent = new Intent();
		intent.setAction("com.zenroZo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenroZo.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike the downloader-error relay, this puts the message in ERROR_MESSAGE and the URI in
	 * FILE.
	 */
	void sendErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.zenroZo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenroZo.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.zenroZo.extra.FILE", fromUri);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores a "notfound_" key plus the filename as true in the private "AudioCacheService"
	 * preferences; for example, "old.cache" becomes "notfound_old.cache". apply() writes to disk
	 * in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}

		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}

		String key = "notfound_" + filename;
		editor.putBoolean(key, true);

		editor.apply();
	}

	/**
	 * Reads the same "notfound_" key that markNotFound writes; false for an empty name or a
	 * missing key.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return false;
		}

		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences == null) {
			return false;
		}

		String key = "notfound_" + filename;
		return preferences.getBoolean(key, false);
	}
}
