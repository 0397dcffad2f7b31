/*
 * Every per-track method names its track by fromUri, the address the track is fetched from.
 * setCurrentFile and loadForMerge instead take the name of a cache-map file, and a track's state
 * is a CacheItem.CacheState.
 */
package com.mivorio.dev886230.app1022159;

/**
 * What a bound client may ask of the audio cache: the state of each cached track, and its
 * downloads and deletions.
 */
interface AudioCacheApi {
    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemDownloadedFlag(String fromUri, boolean flag);

    void setItemProgress(String fromUri, int progress);

    CacheItem getCacheItem(String fromUri);

    void setCurrentFile(String fileName);

    void loadForMerge(String fileName);

    boolean isTracked(String fromUri);

    boolean isInCache(String fromUri);

    String getCachePath(String fromUri);
}
