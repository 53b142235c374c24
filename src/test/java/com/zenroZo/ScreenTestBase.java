package com.zenroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the screen tests share: a host whose player takes every track as two seconds long, the
 * open screen, and the user's taps, clicks, menus and waits on it.
 */
abstract class ScreenTestBase {

    ScreenHost host;
    ActivityController<AndromoActivity> controller;
    AndromoActivity screen;

    @Before
    public void host() {
        // Robolectric plays nothing, and an asset reaches the player as a fresh file descriptor,
        // so every data source gets the same media info: two seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = new ScreenHost();
    }

    @After
    public void closeScreen() throws Exception {
        // LocalBroadcastManager outlives the test: the screen's receivers must go with it.
        if (null != controller) {
            close();
        }
    }

    /** Opens the screen and waits up to 10 s for its list. */
    void launch(Intent intent) throws Exception {
        controller = host.launch(intent);
        screen = controller.get();
        waitFor(() -> rows().getChildCount() > 0);
    }

    void close() throws Exception {
        controller.pause().stop().destroy();
        controller = null;
        run();
    }

    void run() throws Exception {
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the app for up to 10 s until done, then asserts it is. */
    void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            run();
        }
        assertTrue(done.getAsBoolean());
    }

    RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        return rows().getChildAt(position);
    }

    String title(int position) {
        return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
    }

    AudioItem item(int position) {
        return ((PlaylistAdapter) rows().getAdapter()).getItem(position);
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    boolean shown(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    void click(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        run();
    }

    void tapRow(int position) throws Exception {
        row(position).performClick();
        run();
    }

    void menu(int itemId) throws Exception {
        shadowOf(screen).clickMenuItem(itemId);
        run();
    }

    /** Long-presses the row and picks the entry with that label from its context menu. */
    void contextMenu(int position, int label) throws Exception {
        assertTrue(row(position).performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = screen.getString(label);
        for (int i = 0; i < entries.getCount(); i++) {
            if (wanted.equals(String.valueOf(entries.getItemAtPosition(i)))) {
                shadowOf(entries).performItemClick(i);
                run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + wanted);
    }

    String preference(String key) {
        return screen.getSharedPreferences("com.zenroZo.AudioActivity", 0).getString(key, null);
    }

    /** The text of the share intent the screen started. */
    String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits up to 10 s for the track info task, then gives the details dialog. */
    Dialog waitForDetails() throws Exception {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return (null != dialog) && dialog.isShowing()
                    && (null != dialog.findViewById(R.id.title_text));
        });
        return ShadowDialog.getLatestDialog();
    }
}
