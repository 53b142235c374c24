/*
 * Derives the status page address from a stream address and fetches it with a browser User-Agent
 * and 10-second timeouts. It then parses the seven comma fields into a TrackMetadata, which
 * MetadataTask's onPostExecute passes on. Any non-200 status, I/O failure, short line or
 * non-numeric count yields the empty metadata instead.
 */
package com.zenroZo;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the one-line status page "7.html" that its stream server
 * publishes beside the stream: current listeners, stream status, peak, max, unique listeners,
 * bitrate and song title, separated by commas. A server that does not answer, or answers
 * anything else, gives {@link TrackMetadata#empty()}.
 */
public class ItemInfoTask extends MetadataTask<String> {

    /**
     * Told of a live stream's status for one track: its metadata, or an error code; codes -3 and
     * -1 come with the text that could not be used.
     */
    public interface TrackCallback {
        void onTrackMetadata(TrackMetadata metadata);

        void onError(String html, int code);
    }

    private static final int TIMEOUT_MILLIS = 10000;
    /** More than any status line; a server sending audio instead is not read on. */
    private static final int MAX_PAGE_CHARS = 4096;

    public ItemInfoTask(MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            // Keeps the stream's protocol, host and port and swaps its path for "/7.html". A
            // stream URL without a port gives -1, which URL takes as the protocol's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Stream servers show their status pages to browsers, and the stream to players
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }

            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int count;
            // The length check runs before each read, so the page can pass the limit by at most
            // 1023 chars. The loop then stops without waiting for the end of a body that never
            // ends.
            while ((page.length() < MAX_PAGE_CHARS) && ((count = reader.read(buffer)) != -1)) {
                page.append(buffer, 0, count);
            }
            return parseStatus(page.toString());

        } catch (IOException e) {
            e.printStackTrace();
            return TrackMetadata.empty();

        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    /**
     * The song title is the rest of the line, so it may hold commas.
     */
    private static TrackMetadata parseStatus(String page) {
        // fromHtml drops the page's markup and entities, leaving the bare line. The limit of 7
        // stops splitting after the sixth comma, so "12,1,40,100,30,128,Artist - Song, Live" gives
        // fields[6] = "Artist - Song, Live".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, the stream status, is stored as a number in online.
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;

        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
