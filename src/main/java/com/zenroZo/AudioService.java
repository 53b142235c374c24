package com.zenroZo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists in the background.
 */
public class AudioService extends Service {

    /** What the player is doing. */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** Called by a playlist manager's worker thread when a saved playlist was loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager's worker thread when a playlist was expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
