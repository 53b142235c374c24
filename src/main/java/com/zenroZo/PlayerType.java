/*
 * One value, STREAM: every track's audio is streamed.
 */
package com.zenroZo;

/**
 * How the player gets a track's audio.
 */
public enum PlayerType {
    STREAM
}
