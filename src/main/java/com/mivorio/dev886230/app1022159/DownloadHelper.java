/*
 * Copies an http response body into a file on the calling thread. download checks the status and
 * content type before writing anything, reports byte counts to a ProgressListener as data arrives,
 * and lets the listener stop the copy by returning true. Whatever the outcome, the connection is
 * disconnected, and the file survives only a copy that ran to the end.
 */
package com.mivorio.dev886230.app1022159;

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
 * Downloads a uri to a file over http, on the caller's thread.
 */
final class DownloadHelper {
    /**
     * Supplies the reporting step and receives the total and the progress; every call comes on
     * download's thread.
     */
    interface ProgressListener {
        int getProgressStep();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true when the download is to stop.
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Gets the uri with an Accept header when one is given, and writes the answer to the file,
     * telling the listener of the bytes read at every progress step and at the end. An http
     * error or a refused Content-Type throws an IOException with its reason. When the listener
     * stops the download, the partial file is deleted and this returns normally.
     */
    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status from 400 up fails before the file is opened, so no file is created for an
            // error page.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Only the media type before any parameters counts, trimmed and lowercased:
                // "Audio/MPEG; charset=x" is checked as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // getContentLength gives -1 when the server sends no length, so the listener must
            // accept an unknown total.
            listener.setTotalBytes(connection.getContentLength());
            long step = listener.getProgressStep();
            boolean stopped = false;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while (!stopped && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // A report comes once at least step bytes have arrived since the last one:
                    // with a step of 10000 and full 8192-byte reads, reports fall at 16384, 32768
                    // and so on. A step of zero or less reports after every read.
                    if (bytes - reported >= step) {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
                // Covers the bytes left since the last report, so the last count the listener sees
                // equals the bytes written.
                if (!stopped && (reported != bytes)) {
                    stopped = listener.onProgress(bytes);
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                // A failed or stopped download leaves no partial file behind.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
