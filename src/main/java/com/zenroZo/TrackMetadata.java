/*
 * Holds a song title that never changes, plus public stream counters that callers fill in after
 * construction; the counters stay 0 when no status page was read. Only this package can construct
 * one, and empty() always returns one shared instance.
 */
package com.zenroZo;

/**
 * What the track info dialog shows of a track beyond its playlist entry: a song title, and for a
 * live stream the numbers of its server's status page. The shared {@link #empty()} instance
 * stands for "nothing could be read".
 */
public class TrackMetadata {

    /**
     * Title "" with every counter 0.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String songTitle;

    /** Stream status: non-zero while the stream is on the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    TrackMetadata(String songTitle) {
        // null is stored as "", which is how getSongTitle never returns null.
        this.songTitle = (null != songTitle) ? songTitle : "";
    }

    /**
     * Always the same instance, so callers may compare with ==.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when there is no song title.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
