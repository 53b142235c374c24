/*
 * Answers with a constant: the context is never read, so every call returns STREAM.
 */
package com.zenroZo;

import android.content.Context;

/**
 * Playback settings of the podcast and audio screens.
 */
public class PodcastPreferences {

    /** How tracks are played: the app streams them (PlayerType has no other kind). */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
