/*
 * Runs one job per intent on the IntentService worker thread. onHandleIntent reads the track, its
 * folder and the sound type from extras under PREFIX; addToMediaStore opens the track through
 * openTrack and copies it into shared storage; the MediaStore Uri it returns becomes the default
 * for that type. From Android Q the copy goes through a pending MediaStore entry; before Q a file
 * is written directly and then registered. The local broadcast is sent in every case, so listeners
 * learn the outcome whether or not a step threw.
 */
package com.zenroZo;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound, off the main thread:
 * the track (an asset under the playlist's folder, or a file at its URL) is copied into the shared
 * storage folder for that sound, added to the MediaStore flagged as that kind of sound, and set
 * as the default. It then broadcasts RINGTONE_SET locally, or ERROR when any step failed.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the intent extras read here and of the two broadcast actions sent.
     */
    private static final String PREFIX = "com.zenroZo.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Starts as the failure action and changes only after the default has been set, so any
        // exception below leaves ERROR to be broadcast.
        String result = PREFIX + "ERROR";
        try {
            Uri sound = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // unreadable track, no storage, or not allowed to change the settings
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means item.url is already the path inside the assets;
            // otherwise they are joined with a slash, e.g. folder "Tones" and url "a.wav" open
            // "Tones/a.wav".
            return getAssets().open(((null != folder) && !"".equals(folder)) ?
                    folder + "/" + item.url : item.url);
        }
        Uri uri = Uri.parse(item.url);
        // No scheme means item.url is a plain file path.
        if (null == uri.getScheme()) {
            return new FileInputStream(item.url);
        } else if (uri.getScheme().startsWith("http")) {
            return new URL(item.url).openStream();
        }
        return getContentResolver().openInputStream(uri);
    }

    /**
     * Copies the track into the folder for its sound type and returns its MediaStore entry.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Both the display name and, before Q, the written file's name are the url's last path
        // segment.
        String name = Uri.parse(item.url).getLastPathSegment();
        // The MIME type comes from the url's extension; an unknown extension gives null, and
        // audio/mpeg is stored instead.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(item.url));
        // Alarm and notification get their own standard folders; every other type, ringtone
        // included, goes to Ringtones.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS :
                (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
                Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (null != mimeType) ? mimeType : "audio/mpeg");
        // One flag is set for each of the three known types, and the copy is never flagged as
        // music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The track is opened before anything is written, so an unreadable track fails before any
        // entry or file exists; try-with-resources closes it on every path.
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the MediaStore
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // IS_PENDING 1 keeps the new entry hidden from other apps until the copy is done
                // and the flag is cleared below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri sound = resolver.insert(MediaStore.Audio.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (null == sound) {
                    throw new IOException("MediaStore refused " + name);
                }
                try (OutputStream out = resolver.openOutputStream(sound)) {
                    copy(in, out);
                }
                // Cleared so that the update changes only IS_PENDING and does not rewrite the
                // other columns.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(sound, values, null, null);
                return sound;
            }

            // Before Q the public folder is written as a file; mkdirs returns false when the
            // folder already exists, which is ignored here.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A file set before is listed afresh
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getAbsolutePath()});
            // DATA ties the new row to the path of the file just written.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri sound = resolver.insert(collection, values);
            if (null == sound) {
                throw new IOException("MediaStore refused " + file);
            }
            return sound;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1; neither stream is closed here, because the
        // callers' try-with-resources close them.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
