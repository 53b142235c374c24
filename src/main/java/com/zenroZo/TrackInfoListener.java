/*
 * Has a single method, so a lambda can implement it.
 */
package com.zenroZo;

/**
 * Receives a track's tags; the info may be null when none could be read.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
