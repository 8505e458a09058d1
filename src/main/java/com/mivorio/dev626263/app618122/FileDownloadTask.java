package com.mivorio.dev626263.app618122;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * A blocking HTTP GET into a file. The body goes to a ".part" file beside the target, which is
 * renamed once complete, so a failed or cancelled download leaves no file behind.
 */
public final class FileDownloadTask {

    public interface DownloadCallback {
        /**
         * How many bytes are read between two onProgress calls.
         */
        int getBufferSize();

        /**
         * Gets the bytes read so far; returning true cancels the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Gets the length of the body, 0 when the server does not tell it.
         */
        void setTotalBytes(long totalBytes);
    }

    private FileDownloadTask() {
    }

    /**
     * Returns normally when done or cancelled. A failed request, an answer other than 2xx or a
     * content type listed in unacceptableMimeTypes throws an IOException saying so.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        URLConnection urlConnection = new URL(fromUri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + fromUri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            long progressBytes = 0;
            long reportedBytes = 0;
            int reportStep = callback.getBufferSize();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    if (progressBytes - reportedBytes >= reportStep) {
                        reportedBytes = progressBytes;
                        if (callback.onProgress(progressBytes)) {
                            return;
                        }
                    }
                }
            }
            if (progressBytes > reportedBytes && callback.onProgress(progressBytes)) {
                return;
            }
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
            partFile.delete();
        }
    }
}
