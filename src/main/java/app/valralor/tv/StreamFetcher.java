/*
 * Opens HTTP streams for native playback. open makes one request per hop, resolves each redirect's
 * Location against the current URL, and returns a connection only on status 200; otherwise it
 * disconnects and throws IOException. The caller owns the returned connection, reads it through
 * stream, and must disconnect it.
 */
package app.valralor.tv;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The native stream openers: follow redirects by hand, set a
 * player-like user-agent, and fail with an error message instead
 * of handing back an error page's body.
 */
public final class StreamFetcher {
    public static final String UA = "Valralor/1.0 (Linux; Android) ExoPlayer";

    /** Opens the stream with the default read timeout. */
    public static HttpURLConnection open(String url) throws IOException {
        return open(url, 20000);
    }

    /** Opens the stream, following redirects by hand and checking
     *  the status code; throws IOException on anything but 200. */
    public static HttpURLConnection open(String url, int readTimeoutMs) throws IOException {
        // Six passes allow the first request plus five redirects; a sixth redirect exhausts the
        // loop and falls through to the throw.
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestProperty("User-Agent", UA);
            int status = conn.getResponseCode();
            if (status >= 300 && status < 400) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc == null) throw new IOException("Redirect without location");
                // A relative Location such as "/live/a.ts" is resolved against the URL just
                // requested.
                url = new URL(new URL(url), loc).toString();
                continue;
            }
            if (status != 200) {
                conn.disconnect();
                throw new IOException("Server returned " + status);
            }
            return conn;
        }
        throw new IOException("Too many redirects");
    }

    /** Returns the connection's input stream. */
    public static InputStream stream(HttpURLConnection conn) throws IOException {
        return conn.getInputStream();
    }

    private StreamFetcher() {}
}
