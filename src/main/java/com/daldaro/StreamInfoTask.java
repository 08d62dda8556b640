/*
 * Fetches the statistics page from the same host and port as the stream, with a browser User-Agent
 * and 10-second timeouts, and parses it into StreamMetadata. Any network failure, malformed URL or
 * unparsable page yields the shared empty metadata instead of an error.
 */
package com.daldaro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the /7.html page of its Shoutcast server.
 */
final class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Only the protocol, host and port of the stream URL are kept. A URL without a port
            // gives -1, which makes the new URL use the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer 7.html only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Cancellation stops the read early. The partial text is still parsed, but
                // TrackInfoTask drops the result of a cancelled task.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) body.write(buffer, 0, n);
                return parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.empty();
        }
    }

    /**
     * The page's text holds seven comma-separated values: current listeners, stream status, peak
     * listeners, max listeners, unique listeners, bitrate and the song title, which may itself
     * hold commas. Anything else gives StreamMetadata.empty().
     */
    static StreamMetadata parse(String html) {
        // Example: "<body>12,1,40,100,9,128,Artist - Song, Live</body>" loses its tags and splits
        // into 12, 1, 40, 100, 9, 128 and "Artist - Song, Live". The limit of 7 keeps the title's
        // comma.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven parts, such as an error page without commas, means the text is not the
        // statistics line.
        if (values.length != 7) return StreamMetadata.empty();
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.serverStatus = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
        metadata.songTitle = values[6].trim();
        return metadata;
    }
}
