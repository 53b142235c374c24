/*
 * Streams an HTTP response body into a file in 8 KiB reads, after checking the response's MIME
 * type against a deny list and telling the callback the announced length. The callback's interval
 * is read again after every chunk, and a true answer from onProgress ends the copy early. Both
 * streams are closed and the connection is disconnected on every path, including that early return
 * and any exception.
 */
package com.zenroZo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads the body of an HTTP URL into a file, reporting its progress to a callback that can
 * stop it.
 */
public class HttpDownloader {

    /**
     * Told the size of the body and, every {@link #getProgressInterval()} bytes, how much has
     * arrived; {@link #onProgress} answers true to stop the download.
     */
    public interface Callback {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long receivedBytes);
    }

    /**
     * Sends acceptHeader (when not null) as the Accept header and refuses a response whose MIME
     * type is one of unacceptableMimeTypes. The total is 0 when the server does not tell it.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Keeps only the media type before any parameters, lower-cased: "Text/HTML;
                // charset=UTF-8" becomes "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.ROOT))) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLengthLong gives -1 when no length is sent, and the clamp turns that into
            // 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            InputStream in = connection.getInputStream();
            // The file is opened only after getInputStream, which throws for an error status, so
            // such a response neither creates nor truncates the file.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long received = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    // Reports once at least an interval's worth of bytes has come since the last
                    // report. With interval 20000 and full 8192-byte reads, reports fall at 24576
                    // and 49152 bytes. An interval of 0 or less reports after every read.
                    if (received - reported >= callback.getProgressInterval()) {
                        reported = received;
                        if (callback.onProgress(received)) {
                            // The bytes written so far stay in the file, and the finally blocks
                            // still close and disconnect.
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
