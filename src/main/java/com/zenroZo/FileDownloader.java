package com.zenroZo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>An {@link IntentService} that downloads a file on a separate handler thread and reports
 * its state through local broadcasts.
 */
public class FileDownloader extends IntentService {

    // Sent right before the download starts; carries the source URI and the target path.
    static final String DOWNLOADING_BROADCAST = "com.zenroZo.FileDownloader.broadcast.DOWNLOADING";

    // Sent after the file was downloaded; carries the source URI and the target path.
    static final String DOWNLOADED_BROADCAST = "com.zenroZo.FileDownloader.broadcast.DOWNLOADED";

    // Sent while downloading; carries the received and the total number of bytes.
    static final String PROGRESS_BROADCAST = "com.zenroZo.FileDownloader.broadcast.PROGRESS";

    // Sent when the download was cancelled.
    static final String CANCELLED_BROADCAST = "com.zenroZo.FileDownloader.broadcast.CANCELLED";

    // Sent when the download failed; carries an error message.
    static final String ERROR_BROADCAST = "com.zenroZo.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.zenroZo.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.zenroZo.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.zenroZo.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenroZo.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "com.zenroZo.extra.OVERWRITE";
    static final String EXTRA_ERROR_MESSAGE = "com.zenroZo.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.zenroZo.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.zenroZo.extra.TOTAL_BYTES";

    /**
     * Volatile because onStartCommand reads and writes these on the main thread while
     * onHandleIntent runs the download on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raise both flags so a running download sees the stop at its next progress callback and
        // onHandleIntent reports it as cancelled.
        cancelled = true;
        if (progressListener != null)
            progressListener.stopped = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.zenroZo.FileDownloader.action.CANCEL")) {
                    String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                    // Same key as read in onHandleIntent; 0 means the sender gave no timestamp,
                    // which passes the age check.
                    long cancelTimestamp = intent.getLongExtra("com.zenroZo.extra.TIMESTAMP", 0L);
                    // A cancel request older than the current download does not cancel it
                    boolean timestampOk = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                    // Parsed as null || (non-empty && matches && timely): a cancel without a URI
                    // stops whatever runs, and an empty URI never cancels.
                    if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampOk) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.stopped = true;
                        // Sent at once from the main thread; if a download is running,
                        // onHandleIntent sends another when it returns.
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                    // A cancel is handled here only; it is not queued as a download.
                    return START_NOT_STICKY;
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each download starts uncancelled.
        cancelled = false;
        // Kept in fields so a cancel arriving on the main thread can be matched against the
        // download in progress.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra("com.zenroZo.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag wins over the result, even when a file came back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (file != null) {
            // Broadcast to any receivers to handle the downloaded file
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(DOWNLOADED_BROADCAST);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            // Set after copying the caller's extras so these replace them; TO_PATH is the absolute
            // path, including any guessed filename.
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(FileDownloader.EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Downloads a file from a URL to a file, or into a folder if a folder is passed.
     *
     * @param fromUri                 The URL of the file to download
     * @param toPath                  The filename or folder (must exist) to download the file to
     * @param acceptHeader            A string comprised of a list of accepted mime types (as per Accept header) or null
     * @param unacceptableMimeTypes   An list of mime types not acceptable
     * @param overwrite               Whether to overwrite the file if it already exists
     * @param intent                  Pass in the original Intent whose extras can be used as Extras on any Broadcasts.
     * @return                        The downloaded file, or null if the download failed
     */
    private File download(String fromUri, String toPath,
                          String acceptHeader, Collection<String> unacceptableMimeTypes,
                          boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;
        File file = new File(toPath);
        // If we were just passed a folder and no filename, guess the filename from the URL
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file is returned untouched, with no DOWNLOADING broadcast; onHandleIntent
        // still sends DOWNLOADED for it.
        if (!overwrite && file.exists())
            return file;

        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally frees it however often
                // it was acquired.
                lock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download continues without the lock.
                    lock.acquire();
                } catch (UnsupportedOperationException e) { e.printStackTrace(); }
            }

            // Broadcast to any receivers what file we're about to download
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(DOWNLOADING_BROADCAST);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadingIntent.putExtras(intent.getExtras());
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(FileDownloader.EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadingIntent);
            // Assigned before downloading so cancel and onDestroy can flag this transfer's
            // listener.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message may be null; it is passed on as the error text unchanged.
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // isHeld keeps release from running on a lock whose acquire failed.
            if (lock != null && lock.isHeld())
                lock.release();
        }
        // Reached only after an IOException.
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction(CANCELLED_BROADCAST);
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            cancelIntent.putExtras(intent.getExtras());
        cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(ERROR_BROADCAST);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            errorBroadcastIntent.putExtras(intent.getExtras());
        errorBroadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        errorBroadcastIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    // Volatile: cancel and onDestroy set the stop flag on the main thread while the worker downloads
    volatile ProgressListener progressListener;
    final class ProgressListener implements HttpDownloader.Callback {
        volatile boolean stopped;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Bytes between progress reports: 5% of the total, but at least 2 MiB
        @Override
        public final int getProgressInterval() {
            // Before setTotalBytes the total is 0, giving 2 MiB. A 10 MB total gives 500,000,
            // raised to 2,097,152; 100 MB gives 5,000,000. The double-to-int cast saturates, so
            // huge totals give Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long receivedBytes) {
            // Returns the stop flag to the downloader; once stopped, no further progress is
            // broadcast.
            if (!stopped) broadcastProgress(fromUri, receivedBytes, totalBytes, originalIntent);
            return stopped;
        }
    }

    private void broadcastProgress(String fromUri, long receivedBytes, long totalBytes, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(PROGRESS_BROADCAST);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Caller's extras first, then URI and byte counts, so the latter win on same-named keys.
        if (originalIntent != null)
            progressIntent.putExtras(originalIntent.getExtras());
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, receivedBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }
}
