/*
 * Saves the cache map that AudioCacheService holds for a file name, off the main thread. The
 * request carries the name in the FILENAME extra, the map is looked up by that name and written
 * with its own save method, and the result goes back as a local broadcast with the same name. On
 * each start the service first goes into the foreground with the shared cache notification. The
 * IntentService base then runs onHandleIntent on its worker thread, one request at a time.
 */
package com.zenroZo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name into the app's file of
 * that name, and answers SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id 2, though both show the notification built below.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show while they run in the foreground.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes into the foreground on every start.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenroZo.extra.FILENAME");
        // A null map means nothing is registered under that name, so the request is answered with
        // CANCELLED and no file is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast("com.zenroZo.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }
        try {
            map.save(this, filename);
            broadcast("com.zenroZo.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.zenroZo.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT as well as the action, because
        // every category on an intent has to appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenroZo.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
