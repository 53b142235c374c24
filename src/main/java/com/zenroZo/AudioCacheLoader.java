/*
 * IntentService that loads one saved cache file on its worker thread. It reads FILENAME and
 * MERGE_AND_DELETE from the intent and fills a fresh AudioCacheMap sized by
 * AudioCacheService.getDefaultSize(). On success it registers that map before broadcasting LOADED.
 * A failure broadcasts FILE_NOT_FOUND or ERROR and registers nothing. Every reply carries the
 * filename and the merge flag back unchanged.
 */
package com.zenroZo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file of a given name into a new cache map, registers it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenroZo.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.zenroZo.extra.MERGE_AND_DELETE", false);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        try {
            // FileNotFoundException must be caught before IOException, which it extends, so that a
            // missing file is reported apart from other read failures.
            map.load(this, filename);
        } catch (FileNotFoundException e) {
            broadcast("com.zenroZo.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, merge);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.zenroZo.AudioCacheLoader.broadcast.ERROR", filename, merge);
            return;
        }
        AudioCacheService.putCacheMap(filename, map);
        broadcast("com.zenroZo.AudioCacheLoader.broadcast.LOADED", filename, merge);
    }

    private void broadcast(String action, String filename, boolean merge) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenroZo.extra.FILENAME", filename);
        intent.putExtra("com.zenroZo.extra.MERGE_AND_DELETE", merge);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
