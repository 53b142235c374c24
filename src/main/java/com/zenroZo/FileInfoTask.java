package com.zenroZo;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track outside the APK: a local path or file URL, or a remote URL.
 */
public class FileInfoTask extends MetadataTask<String> {

    public FileInfoTask(MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(url);
            if (null == uri.getScheme()) {
                retriever.setDataSource(url);
            } else if ("file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            return readTags(retriever);

        } catch (RuntimeException e) {
            // not found, not readable, or not audio
            e.printStackTrace();
            return TrackMetadata.empty();

        } finally {
            release(retriever);
        }
    }
}
