package com.mivorio.dev886230.app1022159;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Downloads a uri to a file over http.
 */
final class DownloadHelper {
    interface ProgressListener {
        int getProgressStep();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        throw new IOException("Downloads are not available yet");
    }
}
