/*
 * Both checks defer to StorageState.isAllowed, so caching and downloading are always allowed or
 * refused together.
 */
package com.mivorio.dev886230.app1022159;

/**
 * Whether tracks may be kept in the cache and downloaded.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isCachingAllowed() {
        return StorageState.isAllowed();
    }

    static boolean isDownloadAllowed() {
        return StorageState.isAllowed();
    }
}
