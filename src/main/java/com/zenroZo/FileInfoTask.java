/*
 * Reads tags off the main thread through MetadataTask. This class only supplies how the retriever
 * opens the first URL it is given.
 */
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
    protected TrackMetadata doInBackground(final String... urls) {
        return readTags(new TagSource() {
            @Override
            public void setDataSource(MediaMetadataRetriever retriever) {
                String url = urls[0];
                Uri uri = Uri.parse(url);
                // With no scheme the string is a plain path and is passed as it is; only urls[0]
                // is ever read.
                if (null == uri.getScheme()) {
                    retriever.setDataSource(url);
                } else if ("file".equals(uri.getScheme())) {
                    retriever.setDataSource(uri.getPath());
                } else {
                    // Any other scheme goes through the URL overload with an empty header map,
                    // which reads remote content.
                    retriever.setDataSource(url, new HashMap<String, String>());
                }
            }
        });
    }
}
