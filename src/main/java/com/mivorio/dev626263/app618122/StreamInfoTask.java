package com.mivorio.dev626263.app618122;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the SHOUTcast server of a live stream for its statistics: GET /7.html on the stream's host
 * and port answers with one comma list, currentlisteners, streamstatus, peaklisteners,
 * maxlisteners, uniquelisteners, bitrate and songtitle.
 */
public class StreamInfoTask extends BaseInfoTask<String> {

    public interface Callback {
        /**
         * station and port are the server's host and port.
         */
        void onResult(String fromUri, String station, int port, ShoutcastInfo info);

        void onError(String fromUri, IOException e);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Callback callback;
    private String fromUri;
    private String station;
    private int port;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        fromUri = urls[0];
        try {
            URL stream = new URL(fromUri);
            station = stream.getHost();
            port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            URL statistics = new URL(stream.getProtocol(), station, port, "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statistics.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers show the page only to clients that look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + statistics);
                }
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            callback.onResult(fromUri, station, port, (ShoutcastInfo) result);
        } else {
            callback.onError(fromUri, (IOException) result);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /**
     * The page's text without its tags, e.g. "3,1,5,100,2,128,Song": the song title, the last
     * value, may hold commas itself.
     */
    static ShoutcastInfo parse(String page) throws IOException {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            throw new IOException("Not SHOUTcast statistics: " + page);
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not SHOUTcast statistics: " + page, e);
        }
    }
}
