/*
 * True only for MEDIA_MOUNTED; a read-only mount, MEDIA_MOUNTED_READ_ONLY, counts as not allowed.
 */
package com.mivorio.dev886230.app1022159;

import android.os.Environment;

/**
 * Whether the shared storage that holds the cached files can be written.
 */
final class StorageState {
    private StorageState() {
    }

    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
