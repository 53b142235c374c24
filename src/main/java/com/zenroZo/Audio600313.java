package com.zenroZo;

/**
 * The Audio601206 screen under its older id, kept for its helper classes Audio600313_TrackCallback,
 * Audio600313_TrackInfoListener, Audio600313_TitleOnlyTrackInfo and Audio600313_TrackInfoFailure.
 */
public class Audio600313 extends Audio601206 {
}
