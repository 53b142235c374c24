/*
 * Marks one downloaded track in a cache file and writes the file back. It uses the map that
 * AudioCacheService has registered for that file name when there is one, so that map and the file
 * agree. Otherwise it builds a map of the default size and fills it from the file. It then sets
 * the key's path, its flag and the DOWNLOADED state, saves, and answers with a broadcast that
 * copies every extra of the request.
 */
package com.zenroZo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in a cache file that is not the current
 * one, AUDIO_CACHE_FILENAME, and saves that file. It answers SAVED or ERROR with the extras it was
 * given, so AUTOPLAY and AUTOPLAY_INTENT come back with KEY and PATH.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Not AudioCacheSaver's 1, though both show the notification built by
     * AudioCacheSaver.buildNotification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes into the foreground on every start.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenroZo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenroZo.extra.KEY");
        String path = intent.getStringExtra("com.zenroZo.extra.PATH");
        try {
            // A map registered for the file is the one kept up to date; otherwise the file is read.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A new cache file
                }
            }
            // The path, the flag and the state are all set before the single save, so the file
            // never holds the key half updated.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            broadcast("com.zenroZo.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.zenroZo.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the reply's action tells SAVED from ERROR; the extras are exactly those of the
        // request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
