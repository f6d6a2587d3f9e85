package com.cydevia.lagukangenband;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast server behind it: the /7.html page on the
 * stream's host and port. It hands over ShoutcastInfo.empty() when the page can't be read, after
 * telling the listener's onError, from the worker thread, why.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The server could not be reached or answered with an error. */
    static final int ERROR_UNREACHABLE = -1;
    /** The lookup was cancelled. */
    static final int ERROR_CANCELLED = -2;
    /** The server's answer is not a status page. */
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    interface Listener {
        /** On the main thread. */
        void onShoutcastInfoLoaded(ShoutcastInfo info);

        /** On the worker thread, before onShoutcastInfoLoaded gets the empty info. */
        void onError(String url, int errorCode);
    }

    private final Listener listener;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        String url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers send the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    page.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    listener.onError(url, ERROR_CANCELLED);
                    return ShoutcastInfo.empty();
                }
                return ShoutcastInfo.parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onError(url, ERROR_UNREACHABLE);
        } catch (IllegalArgumentException e) {
            listener.onError(url, ERROR_NOT_A_STATUS_PAGE);
        }
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onShoutcastInfoLoaded(info);
    }
}
