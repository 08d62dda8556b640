/*
 * Streams an HTTP response into a sibling .part file and renames it over the target only when the
 * whole body arrived and no stop was requested. The target is therefore replaced only by a
 * complete body. The caller's ProgressCallback first receives the declared length, then running
 * byte counts, and can cancel by returning true from onProgress. A non-2xx status or a refused
 * MIME type fails with IOException before any byte is written. The connection is disconnected on
 * every path.
 */
package com.daldaro;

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
 * Downloads a URL into a file over HttpURLConnection.
 */
final class Downloader {

    interface ProgressCallback {
        int getMinProgressStep();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Sends accept as the Accept header and refuses a reply whose MIME type is listed in
     * unacceptableMime. Progress is reported every getMinProgressStep bytes and at the end; when
     * the callback says stop, the partial file is removed and the target left as it was.
     */
    static void download(String fromUri, File target, String accept, Collection<String> unacceptableMime,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Dividing by 100 groups statuses by hundreds, so 200 to 299 pass, while for example
            // 304 or 404 end in IOException.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Keeps only the media type before any parameters, lowercased, so "Text/HTML;
            // charset=UTF-8" becomes "text/html". A missing header gives the empty string, which
            // unacceptableMime may also list.
            String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableMime != null && unacceptableMime.contains(mime)) {
                throw new IOException("Unacceptable content type " + mime + ": " + fromUri);
            }
            // getContentLength gives -1 when the server sends no length, and the callback receives
            // that value unchanged.
            callback.setTotalBytes(connection.getContentLength());
            File part = new File(target.getPath() + ".part");
            boolean stopped = false;
            long total = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // The stop flag is tested before each read, so once onProgress returns true no
                // further bytes are fetched.
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // For example, with a step of 65536 and full 16384-byte reads, the first
                    // report comes at 65536 bytes and the next at 131072. A step of 0 or less
                    // reports after every read.
                    if (total - reported >= callback.getMinProgressStep()) {
                        reported = total;
                        stopped = callback.onProgress(total);
                    }
                }
            }
            // Reports the final count only when the loop ended without already reporting it. For
            // example, a 100000-byte body with step 65536 gets a last report at 100000, and this
            // report can still stop the download.
            if (!stopped && total != reported) stopped = callback.onProgress(total);
            if (stopped) {
                part.delete();
            } else if (!part.renameTo(target)) {
                part.delete();
                throw new IOException("Unable to write " + target);
            }
        } finally {
            connection.disconnect();
        }
    }
}
