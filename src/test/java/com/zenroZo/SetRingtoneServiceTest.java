/*
 * Runs SetRingtoneService once per test and judges it by the local broadcast it sends and the
 * default sound RingtoneManager reports afterwards. The start intent carries an audio item, the
 * asset folder and a sound type. The success case also checks the MediaStore row the service
 * inserts, and that the asset's bytes reach the inserted item's output stream.
 */
package com.zenroZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The folder is passed to the service and is also used here to read the asset back.
     */
    private static final String FOLDER = "Audio601206/playlist_1";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the screens do and waits up to 10 s for its broadcast. */
    private String setSound(AudioItem item, int type) throws InterruptedException {
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.zenroZo.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.zenroZo.SetRingtoneService.ERROR");
        // Registered before the service starts so neither broadcast can be missed. Both actions go
        // into one list in the order they arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.zenroZo.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zenroZo.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.zenroZo.SetRingtoneService.RINGTONE_TYPE", type);
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Up to 100 rounds of 100 ms, about 10 s. The main looper is idled each round because
        // LocalBroadcastManager delivers through it.
        for (int i = 0; i < 100 && actions.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // null means no broadcast arrived in time; otherwise only the first action counts.
        return actions.isEmpty() ? null : actions.get(0);
    }

    @Test
    public void anAssetTrackSetAsAlarmBecomesTheDefaultAlarm() throws Exception {
        // Robolectric has no MediaStore: the resolver records inserts, the first gets id 1
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        Uri expected = ContentUris.withAppendedId(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // Writes the service makes to that URI land in copied, so they can be compared with the
        // asset.
        resolver.registerOutputStream(expected, copied);

        AudioItem item = new AudioItem("Tone A", "", "tone_a.wav", AudioItem.TrackType.ASSET);
        assertEquals("com.zenroZo.SetRingtoneService.RINGTONE_SET",
                setSound(item, RingtoneManager.TYPE_ALARM));

        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The first recorded insert must mark the row as an alarm and place it under "Alarms/".
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals("Alarms/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The copied bytes must equal, byte for byte, the asset at FOLDER plus the item's file
        // name.
        try (InputStream asset = app.getAssets().open(FOLDER + "/tone_a.wav")) {
            assertArrayEquals(asset.readAllBytes(), copied.toByteArray());
        }
    }

    @Test
    public void aTrackThatCannotBeReadBroadcastsError() throws Exception {
        AudioItem item = new AudioItem("Gone", "", "missing.wav", AudioItem.TrackType.ASSET);
        // A track the service cannot read must give ERROR rather than RINGTONE_SET.
        assertEquals("com.zenroZo.SetRingtoneService.ERROR",
                setSound(item, RingtoneManager.TYPE_NOTIFICATION));
        // After a failure, no default may be set for that type.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
