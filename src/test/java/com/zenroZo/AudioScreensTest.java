/*
 * Runs each user-visible job of the two Audio screens once per screen, through the parameter that
 * picks the screen id. Each test first registers a playlist manager whose string arrays point at
 * this test's server, then opens the screen from its launcher entry. The server answers `.pls`
 * requests with a one-entry playlist and every other path with a status page. The `listHeld` latch
 * and `listRequests` counter are shared between the test thread and the server's request threads,
 * so a test can hold a playlist download open and count downloads.
 */
package com.zenroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zenroZo.AudioService.PlayerState;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Audio601208 and Audio601211 screens, each run from the screen its launcher
 * entry opens. The stream server's address in the screens' lists is this test's server here.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest extends ScreenTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        // Each array becomes the constructor's single `id` argument, and `{0}` in the run name
        // above shows it, as in Audio601208.
        return Arrays.asList(new Object[] {"601208"}, new Object[] {"601211"});
    }

    private final String id;
    /** Audio601211's list has a remote .pls entry, expanded by its playlist manager. */
    private final boolean expandable;
    /**
     * Incremented by the server thread for every `.pls` request. It is read from the test thread,
     * so it is atomic.
     */
    private final AtomicInteger listRequests = new AtomicInteger();
    /**
     * A count of zero makes `await` in `page` return at once. A test swaps in a latch of one to
     * hold the download, and the volatile field lets the server thread see the new latch.
     */
    private volatile CountDownLatch listHeld = new CountDownLatch(0);
    /**
     * Index of the last row, which is the stream row on both screens.
     */
    private int live;

    public AudioScreensTest(String id) {
        this.id = id;
        // Only Audio601211 expands its list from the stream server, so only it has a refresh item
        // and makes `.pls` requests.
        this.expandable = "601211".equals(id);
    }

    @Before
    public void open() throws Exception {
        // The manager is stored under its class name before launch, so the manager the screen
        // starts is this instance and reads the rewritten arrays.
        host.services.put(Audio601211_PlaylistManager.class.getName(), ServiceController.of(
                new Audio601211_PlaylistManager() {
                    @Override
                    public Resources getResources() {
                        return atTestServer(super.getResources());
                    }
                }, null).create().get());
        launch(launcherIntent());
        // The row count differs between the screens: 3 rows give index 2, and the expanded list's
        // 2 rows give index 1.
        live = rows().getChildCount() - 1;
        // On Audio601208 the stream row is pointed straight at this test's server. On Audio601211
        // it already points there, because it came from the served `.pls`, whose File1 is `base`.
        item(live).url = expandable ? item(live).url : base;
    }

    @After
    public void releaseTheList() {
        // Releases any server thread still blocked in `page`, so a held request cannot outlive its
        // test by up to ten seconds.
        listHeld.countDown();
    }

    /** The stream server's .pls (held while listHeld is up), else its status page. */
    @Override
    String page(String path) {
        if (!path.endsWith(".pls")) {
            return STATUS_PAGE;
        }
        // Counted before waiting, so a test can see that a request has arrived while it is still
        // held.
        listRequests.incrementAndGet();
        try {
            // A timeout rather than an endless wait: if nothing counts the latch down, the request
            // is still answered after ten seconds.
            listHeld.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "[playlist]\nNumberOfEntries=1\nFile1=" + base + ";\nTitle1=Test FM\n";
    }

    /** The screens' arrays with the stream server's address replaced by this test's server. */
    private Resources atTestServer(Resources res) {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int arrayId) {
                // The strings are rewritten in the array that `super` returned, and that same
                // array is passed back.
                String[] entries = super.getStringArray(arrayId);
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = entries[i].replace("http://127.0.0.1:8000/", base);
                }
                return entries;
            }
        };
    }

    /** The intent of this screen's launcher entry, which is labelled with its title. */
    private Intent launcherIntent() {
        Intent intent = host.launcherIntent("Audio" + id);
        PackageManager pm = host.app.getPackageManager();
        // Asserts the launcher label as well as returning the intent, so every launch in these
        // tests also checks the entry's title.
        assertEquals("Audio " + id, pm.resolveActivity(intent, 0).loadLabel(pm).toString());
        return intent;
    }

    @Test
    public void opensWithTitlePlaylistControlsAndEmptyAdSlot() {
        assertEquals("Audio " + id, screen.getActionBar().getTitle());
        // Audio601208 shows two asset tracks plus the live row, while Audio601211 shows one asset
        // plus the single station from the served playlist.
        assertEquals(expandable ? 2 : 3, rows().getChildCount());
        assertEquals(expandable ? "Station Ident" : "Morning Tone", title(0));
        assertEquals(expandable ? "Test FM" : "Live stream", title(live));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void aTappedRowPlaysTheButtonsAndStopDriveItAndTheTimeBlinksWhilePaused()
            throws Exception {
        tapRow(1);
        assertPlaysRow(1, 0);
        assertPauseAndPlayButtons();
        assertStopFromTheMenu();
    }

    @Test
    public void nextPreviousAndTheSeekBar() throws Exception {
        // Clearing the player's playlist makes `next` act on the screen's own list from nothing
        // playing. It should select row 0 yet leave the player stopped.
        host.player.setPlaylist(null);
        click(R.id.next);
        assertTrue(row(0).isActivated());
        assertEquals(PlayerState.Stopped, host.player.getState());

        tapRow(0);
        click(R.id.next);
        assertEquals(title(1), host.player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(title(0), host.player.getCurrentItem().title);
        assertTheSeekBarSeeks();
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAndGivenToThePlayer() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
    }

    @Test
    public void shareTellsThePlayingTrackElseTheCurrentRowElseTheAppName() throws Exception {
        // With no playlist and no current row, the shared text falls back to the app name. After
        // `next` selects row 0 the text names that row. Once the live row plays, its URL is added.
        host.player.setPlaylist(null);
        menu(R.id.share);
        assertEquals("Listening to Audio", shared());
        click(R.id.next);
        menu(R.id.share);
        assertEquals("Listening to " + title(0), shared());
        tapRow(live);
        menu(R.id.share);
        assertEquals("Listening to " + title(live) + " " + item(live).url, shared());
        // The context menu shares the row it was opened on (row 0), even while the live row is
        // playing.
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to " + title(0), shared());
    }

    @Test
    public void trackInfoShowsAnAssetsTextsAndALiveStreamsStatusPage() throws Exception {
        Dialog details = trackInfo(0);
        assertEquals(title(0), detail(details, R.id.title_text));
        assertEquals(item(0).description, detail(details, R.id.description_text));
        assertEquals(View.GONE, details.findViewById(R.id.shoutcast_text).getVisibility());
        details.findViewById(android.R.id.button1).performClick();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every showDialog. Dropping it makes the next one be created and prepared.
        screen.removeDialog(2);

        // The live row's info dialog shows the stream server's status page, which `page` returns
        // for any path not ending in `.pls`.
        assertStatusPage(trackInfo(live), title(live));
    }

    @Test
    public void aTrackBecomesRingtoneAndAlarmSoundOnceThePermissionsAreGiven() throws Exception {
        // Granting the needed permissions first is handled inside the helper. The ringtone is set
        // from row 0's context menu.
        setSoundGrantingPermissions(0, R.string.audio_context_menu_ringtone,
                RingtoneManager.TYPE_RINGTONE);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void anExpandableListIsLoadedWhenUnderADayOldElseExpandedAndRefreshExpandsItAgain()
            throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Audio601208 has no refresh item and never asks for a `.pls`. For it the test checks only
        // that and ends.
        if (!expandable) {
            assertNull(refresh);
            assertEquals(0, listRequests.get());
            return;
        }
        // Opened with no saved copy: expanded from the stream server's list, then saved.
        assertEquals(1, listRequests.get());
        waitFor(() -> Audio601211_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // Leaving saves the list again (made old first, so the new save shows).
        age();
        close();
        // 86400000 ms is one day. The save on leaving restores a timestamp newer than now minus a
        // day.
        waitFor(() -> savedAt() > System.currentTimeMillis() - 86400000L);
        // Aged again, the copy is over a day old, so this launch expands the list anew and the
        // request count goes from 1 to 2.
        age();
        launch(launcherIntent());
        assertEquals(2, listRequests.get());
        waitFor(() -> Audio601211_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        close();
        launch(launcherIntent());
        // This time the copy is under a day old, so it is loaded from the file with no request.
        // The count stays at 2, yet the station row is still there.
        assertEquals(2, listRequests.get());
        assertEquals("Test FM", title(1));

        // The next `.pls` request now blocks in `page` until this latch is counted down, which
        // keeps the refresh in progress.
        listHeld = new CountDownLatch(1);
        MenuItem busy = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        menu(R.id.refresh);
        waitFor(() -> listRequests.get() == 3);
        // While the download is held, the refresh item shows a progress bar as its action view. It
        // returns to no action view once the expanded list arrives.
        assertTrue(busy.getActionView() instanceof ProgressBar);
        listHeld.countDown();
        waitFor(() -> null == busy.getActionView());
        assertEquals(2, rows().getChildCount());
    }

    private File savedCopy() {
        return new File(host.app.getFilesDir(), "Audio601211_playlist.json");
    }

    /**
     * Returns 0 when the file is missing or not yet valid JSON. `waitFor` then simply keeps
     * polling instead of failing.
     */
    private long savedAt() {
        try {
            return new JSONObject(new String(Files.readAllBytes(savedCopy().toPath()), "UTF-8"))
                    .getLong("timestamp");
        } catch (Exception e) {
            return 0;
        }
    }

    /** Makes the saved copy two days old. */
    private void age() throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedCopy().toPath()), "UTF-8"));
        // Shifts the saved timestamp back by 2 × 86400000 = 172800000 ms and writes the whole JSON
        // back. No other field changes.
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(savedCopy().toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void theInfoDialogAndTheStatusTextAreKeptAcrossRecreation() throws Exception {
        tapRow(1);
        // Opens the info dialog for row 0 while row 1 plays. Both must survive the recreation
        // below.
        trackInfo(0);
        String first = title(0);

        recreate();
        assertEquals(title(1), text(R.id.track_title));
        // The title check runs against the dialog shown again after recreation, not the one opened
        // before it.
        assertEquals(first, detail(detailsShownAgain(), R.id.title_text));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceBound() throws Exception {
        String wanted = title(live);
        close();
        // The extra carries a row index (`live`). The player should start that row once the screen
        // has bound to it.
        launch(launcherIntent().putExtra("AutoPlayTrack", live));
        waitFor(() -> PlayerState.Playing == host.player.getState());
        assertEquals(wanted, host.player.getCurrentItem().title);
        assertEquals(wanted, text(R.id.track_title));

        // Recreation reads the extra again, but does not interrupt the track that plays.
        tapRow(0);
        recreate();
        // Row 0 was tapped after the autoplay. Recreating with the same extra must leave row 0 as
        // the current track instead of switching back to `live`.
        assertEquals(title(0), host.player.getCurrentItem().title);
    }
}
