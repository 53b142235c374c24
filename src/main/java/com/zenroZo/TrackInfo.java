/*
 * A plain holder with public fields, which stay null until set.
 */
package com.zenroZo;

/**
 * A track's tags, as shown in the track info dialog.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
