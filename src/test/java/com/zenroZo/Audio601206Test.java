/*
 * Robolectric tests of the Audio601206 screen through its visible controls, menus and dialogs,
 * each starting from a fresh launch in open(). They drive the screen and the shared player
 * (host.player) through ScreenTestBase's helpers, and check rows, button states, toasts, shared
 * text, stored preferences and player state. The three rows are Tone A, Tone E and a live stream;
 * one test points the live row at the test's own server so that its status page can be read.
 */
package com.zenroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenroZo.AudioService.PlayerState;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio601206 screen, each run from the screen opened by its launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio601206Test extends ScreenTestBase {

    @Before
    public void open() throws Exception {
        // Every test starts from the screen as its launcher opens it; tests that need an extra
        // close the screen and launch it again.
        launch(host.launcherIntent());
    }

    @Test
    public void opensWithTitlePlaylistControlsAndEmptyAdSlot() {
        // A fresh screen shows all three tracks and no selection, shows play but not pause, and
        // has an ad slot with no child views.
        assertEquals("Audio 601206", screen.getActionBar().getTitle());
        assertEquals(3, rows().getChildCount());
        assertEquals("Tone A", title(0));
        assertEquals("The stand-in stream server's live stream",
                ((TextView) row(2).findViewById(android.R.id.text2)).getText());
        assertEquals("No track selected", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        tapRow(1);
        assertEquals("Tone E", title(1));
        assertPlaysRow(1, 0);
    }

    @Test
    public void pauseAndPlayButtonsDriveThePlayerAndTheTimeBlinksWhilePaused() throws Exception {
        tapRow(0);
        assertPauseAndPlayButtons();
        assertEquals("Tone A", host.player.getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousGoThroughThePlayerOrMoveTheSelection() throws Exception {
        // The player holds another screen's list: the buttons only move this list's selection.
        host.player.setPlaylist(new Playlist.PlaylistBuilder("Other/playlist_1", "Other")
                .addTracks(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""},
                        new String[] {"asset"}).build());
        // From no selection, next activates row 0; the player is not touched and stays Stopped.
        click(R.id.next);
        assertTrue(row(0).isActivated());
        assertEquals(PlayerState.Stopped, host.player.getState());

        // Once this list plays, next and prev change both the playing track and the title shown.
        tapRow(0);
        click(R.id.next);
        assertEquals("Tone E", host.player.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", host.player.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tapRow(0);
        assertTheSeekBarSeeks();
    }

    @Test
    public void shuffleFromButtonAndMenuIsKept() throws Exception {
        // Shuffle starts off, so the first tap turns it on.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // The relaunch keeps shuffle on, so the same tap now turns it off; the menu item then
        // turns it on again and stores SHUFFLE under PLAYLIST_MODE.
        close();
        launch(host.launcherIntent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
    }

    @Test
    public void repeatCyclesFromTheButtonIsSetByTheMenuAndIsFollowedAtATracksEnd()
            throws Exception {
        // Repeat starts off, and the button cycles off, current song, all songs, then off again.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tapRow(0);
        // After 2.5 s of main-looper time and run(), repeating the current song must leave the
        // player Playing on Tone A.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        run();
        assertEquals(PlayerState.Playing, host.player.getState());
        assertEquals("Tone A", host.player.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The menu sets ALL_TRACKS directly, both in REPEAT_MODE and in the player.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
    }

    @Test
    public void stopFromTheMenuStopsThePlayer() throws Exception {
        tapRow(0);
        assertStopFromTheMenu();
    }

    @Test
    public void shareTellsThePlayingTrackElseTheCurrentRowElseTheAppName() throws Exception {
        // With nothing playing and no current row, the shared text names the app.
        menu(R.id.share);
        assertEquals("Listening to Audio", shared());

        // With the player's playlist cleared, next selects row 0 here, and sharing falls back to
        // that row's title.
        host.player.setPlaylist(null);
        click(R.id.next);
        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());

        // A playing live stream is shared as its title followed by its URL.
        tapRow(2);
        menu(R.id.share);
        assertEquals("Listening to Live stream http://127.0.0.1:8000/", shared());
    }

    @Test
    public void trackInfoShowsAnAssetsTitleAndDescription() throws Exception {
        // An asset track's dialog hides the stream status text.
        Dialog details = trackInfo(0);
        assertEquals("Tone A", detail(details, R.id.title_text));
        assertEquals("A short A tone", detail(details, R.id.description_text));
        assertEquals(View.GONE, details.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusPage() throws Exception {
        // The live row points at this test's server instead of the stream server's port.
        item(2).url = base;

        assertStatusPage(trackInfo(2), "Live stream");
    }

    @Test
    public void shareFromTheContextMenuTellsTheTrack() throws Exception {
        // The context-menu item shares the long-pressed row's track.
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", shared());
    }

    @Test
    public void theInfoDialogAndTheStatusTextAreKeptAcrossRecreation() throws Exception {
        tapRow(1);
        // The dialog is opened for row 0 while row 1 plays, so after recreation the status text
        // and the dialog must still show different tracks.
        trackInfo(0);

        recreate();
        assertEquals("Tone E", text(R.id.track_title));
        Dialog details = detailsShownAgain();
        assertEquals("Tone A", detail(details, R.id.title_text));
        assertEquals("A short A tone", detail(details, R.id.description_text));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceBound() throws Exception {
        close();
        // The extra is a row index: 2 plays the live stream as soon as the screen has bound the
        // player.
        launch(host.launcherIntent().putExtra("AutoPlayTrack", 2));
        assertEquals(PlayerState.Playing, host.player.getState());
        assertEquals("Live stream", host.player.getCurrentItem().title);
        assertEquals("Live stream", text(R.id.track_title));

        // Recreation reads the extra again, but does not interrupt the track that plays.
        tapRow(0);
        recreate();
        assertEquals("Tone A", host.player.getCurrentItem().title);
    }

    @Test
    public void aTrackBecomesRingtoneNotificationAndAlarmSoundOnceThePermissionsAreGiven()
            throws Exception {
        // The first request, a ringtone from row 0, goes through the permission grants; after
        // that, row 1 becomes notification and alarm sound with the permissions already held.
        setSoundGrantingPermissions(0, R.string.audio_context_menu_ringtone,
                RingtoneManager.TYPE_RINGTONE);

        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(RingtoneManager.TYPE_ALARM);
    }
}
