/*
 * Streams an HTTP response body into a file, rejecting error statuses and unwanted MIME types. It
 * tells the callback the total size and the running byte count. A true return from onProgress
 * cancels the download. The finally block deletes the file whenever the download did not complete,
 * whether by cancel or by exception.
 */
package com.calratia.Don.Omar.Dutty.Love;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI into a file over HTTP, reporting progress to the callback after each chunk.
 */
public final class Downloader {
    public interface Callback {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true when the download is cancelled. */
        boolean onProgress(long progressBytes);
    }

    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Stays false unless every step succeeds, so the finally block also deletes the file after
        // any exception.
        boolean complete = false;
        try {
            // A null header sends the request with no Accept header.
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Status 400 and above fails before the output file is opened.
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            String type = connection.getContentType();
            // Only the media type counts: "audio/mpeg; charset=x" becomes "audio/mpeg", and a
            // missing type becomes "", which the set may also list.
            type = (type == null) ? "" : type.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type))
                throw new IOException("Unacceptable MIME type " + type + ": " + uri);
            // An unknown length, reported as -1, becomes 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            byte[] buffer = new byte[8192];
            long written = 0, reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // The cancel result is checked before each read, so a cancel takes effect after
                // the current buffer has been written.
                for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    // Progress is reported once the unreported bytes reach the chunk size, which
                    // is read again each time. With a 65536-byte chunk and full 8192-byte reads,
                    // that is every eighth read.
                    if (written - reported >= callback.getChunkSize()) {
                        reported = written;
                        cancelled = callback.onProgress(written);
                    }
                }
            }
            // Reports the remainder: a 100000-byte body with that chunk size is reported at 65536
            // and again at 100000. An empty body gets no progress call and is kept as an empty
            // file.
            if (!cancelled && written != reported)
                cancelled = callback.onProgress(written);
            // A cancelled download leaves no partial file behind.
            complete = !cancelled;
        } finally {
            connection.disconnect();
            // Runs after the streams have closed, so a partial file is deleted only once nothing
            // writes to it.
            if (!complete)
                file.delete();
        }
    }
}
