/*
 * Checks how Playlist moves its current index. Each test builds playlists of numbered asset
 * tracks, steps them forward or back, and records the index after each step. One playlist is
 * changed through its repeat or shuffle fields between walks, so every expected list depends on
 * the index the previous walk left behind.
 */
package com.zenroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playlist's repeat and shuffle rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same name array goes in as the first three arguments, so track i is "i.mp3" in each of
     * them, and every track has the type "asset".
     */
    private static Playlist list(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Audio601206/playlist_1", "list")
                .addTracks(files, files, files, types).build();
    }

    /**
     * Forward steps use MANUAL, and the list holds one index per step, in order.
     */
    private static List<Integer> walk(Playlist playlist, int steps, boolean forward) {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < steps; i++) {
            if (forward) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            indexes.add(playlist.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void repeatModes() {
        Playlist playlist = list(3);
        // The first advance lands on 0, and one step past the last track gives -1 when nothing
        // repeats.
        assertEquals(Arrays.asList(0, 1, 2, -1), walk(playlist, 4, true));
        playlist.setCurrentIndex(1);
        // From index 1 the first previous reaches 0, and the second stays at 0 instead of
        // wrapping.
        assertEquals(Arrays.asList(0, 0), walk(playlist, 2, false));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to 2 and then goes to 1; advancing from 1 gives 2
        // and then wraps to 0.
        assertEquals(Arrays.asList(2, 1), walk(playlist, 2, false));
        assertEquals(Arrays.asList(2, 0), walk(playlist, 2, true));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 0 when the track ends, yet a manual advance still moves to 1. Java
        // evaluates the two walks on the next line left to right, so the forward walk runs first.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList(1, 0), Arrays.asList(walk(playlist, 1, true).get(0), walk(playlist, 1, false).get(0)));
    }

    @Test
    public void shufflePlaysEachTrackOnceInAnotherOrder() {
        Playlist playlist = list(20);
        Playlist copy = list(20);
        assertTrue(playlist.hasSameOrder(copy) && playlist.isSameAs(copy) && !playlist.isSameAs(null));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(copy));
        List<Integer> order = walk(playlist, 21, true);
        // remove(20) takes the int overload, so it drops position 20 (the step past the end), not
        // the value 20.
        assertEquals(-1, (int) order.remove(20));
        assertFalse(order.equals(walk(copy, 20, true)));
        // Once sorted, the 20 shuffled indexes must equal 0 to 19, so each track came exactly
        // once.
        order.sort(null);
        assertEquals(walk(list(20), 20, true), order);

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(4);
        assertEquals(Arrays.asList(5, 6), walk(playlist, 2, true));
    }
}
