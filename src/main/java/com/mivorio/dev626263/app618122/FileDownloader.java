package com.mivorio.dev626263.app618122;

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

/*
 * An {@link android.app.IntentService} subclass for downloading files from a
 * provided URI, reporting its state through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * One per download. Forwards progress as PROGRESS broadcasts carrying the original extras
     * until cancelled.
     */
    private final class DownloadProgressListener implements FileDownloadTask.DownloadCallback {

        private String fromUri;
        private Intent originalIntent;
        boolean cancelled = false;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * 100 MB total gives 5 MB; 10 MB gives 0.5 MB, so the 2097152-byte (2 MiB) floor applies.
         * Before setTotalBytes runs, totalBytes is 0 and the floor is used.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgressBroadcast(
                        fromUri,
                        progressBytes,
                        totalBytes,
                        originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Written on the main thread in onStartCommand and onDestroy, read on the IntentService worker
     * thread, hence volatile.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;
    private volatile long lastTimestamp;
    LocalBroadcastManager broadcastManager;
    DownloadProgressListener listener;

    public FileDownloader() {
        // The name is passed to IntentService for its worker thread.
        super("FileDownloader");
    }

    /**
     * Synchronously downloads a file from a URL and writes it to a file, returning null if
     * the download fails.
     *
     * If the destination path indicates a folder, a file name is guessed and the downloaded file
     * is placed in the specified folder.
     *
     * The resulting file path is returned if successful, otherwise null is returned.
     *
     * This method blocks until the file is downloaded, the download is cancelled or an error
     * is encountered.  A WiFi lock is held while the download is going.
     *
     * @param fromUri The URI to download the file from
     * @param toPath The file or directory to store the file into
     * @param acceptHeader The HTTP header's accept type declaration to use during the request
     * @param unacceptableMimeTypes A list of content types that will cause the download to fail.
     * @param overwrite true if file should be overwritten, false otherwise.
     * @param originalIntent The intent whose extras are copied into the broadcasts
     * @return The full path to the downloaded file, or null if the download failed.
     */
    private File downloadToFile(
            String fromUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent originalIntent) {

        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);

        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                // Thrown before the try, so no lock is held. As it is not an IOException, it
                // leaves onHandleIntent without an ERROR broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }

        // The existing file is returned without downloading and without a DOWNLOADING broadcast;
        // onHandleIntent still sends DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL,
                    "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so a single release frees the lock.
                wifiLock.setReferenceCounted(false);
                // A failed acquire is logged and the download goes on without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String fullTargetPath = toFile.getAbsolutePath();

            // Send downloading broadcast
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev626263.app618122.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // Extras of the requesting intent go in first, so FROM_URI and TO_PATH below
                // override keys of the same name.
                broadcast.putExtras(originalIntent.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev626263.app618122.extra.TO_PATH", fullTargetPath);
            broadcastManager.sendBroadcast(broadcast);

            // Perform actual download
            listener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            FileDownloadTask.download(
                    fromUri,
                    toFile,
                    acceptHeader,
                    unacceptableMimeTypes,
                    listener);
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on success, IOException and runtime exceptions alike. isHeld covers the case
            // where acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                //noinspection ThrowFromFinallyBlock
                wifiLock.release();
            }
        }
        // Also reached when the task returns after a cancel; onHandleIntent tells the two apart by
        // the cancelled flag.
        return toFile;
    }

    private void sendCancelledBroadcast(
            String fromUri,
            Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev626263.app618122.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(
            String fromUri,
            String errorMessage,
            Intent originalIntent) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev626263.app618122.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev626263.app618122.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a download still running when the service is torn down, so no further progress is
        // broadcast.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has already acted in onStartCommand and has nothing to download.
        if ("com.mivorio.dev626263.app618122.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FROM_URI");
        // Defaults to 0 when absent, which disables the timestamp check on cancel.
        lastTimestamp = intent.getLongExtra("com.mivorio.dev626263.app618122.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev626263.app618122.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the intent says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev626263.app618122.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            sendErrorBroadcast(
                    currentUri,
                    getString(R.string.error_invalid_parameters),
                    intent);
        } else {
            File file = downloadToFile(
                    currentUri,
                    toPath,
                    acceptHeader,
                    unacceptableMimeTypes,
                    overwrite,
                    intent);
            // Checked before the result, so a cancelled run reports CANCELLED even when a file was
            // returned.
            if (cancelled) {
                sendCancelledBroadcast(currentUri, intent);
            } else if (file != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev626263.app618122.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", currentUri);
                broadcast.putExtra("com.mivorio.dev626263.app618122.extra.TO_PATH", file.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check to see if this is a cancellation intent and handle if so
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev626263.app618122.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app618122.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev626263.app618122.extra.TIMESTAMP", 0);
                // A timestamp of 0 on either side turns this check off. Otherwise a cancel older
                // than the current request (1000 against 2000) is ignored, so it cannot stop a
                // later download of the same URI.
                boolean validTimestamp = timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp;
                // A null FROM_URI cancels whatever is running; an empty one never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && validTimestamp)) {
                    cancelled = true;
                    if (listener != null) {
                        // Makes onProgress stop sending PROGRESS broadcasts and return true.
                        listener.cancelled = true;
                    }
                    sendCancelledBroadcast(currentUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel intents included, is handed on to IntentService, which queues it
        // for onHandleIntent; there a cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendProgressBroadcast(
            String fromUri,
            long progressBytes,
            long totalBytes,
            Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev626263.app618122.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev626263.app618122.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev626263.app618122.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.mivorio.dev626263.app618122.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
