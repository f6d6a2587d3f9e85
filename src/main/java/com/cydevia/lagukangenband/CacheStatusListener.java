/*
 * Told when the cache entry under a key moves to a new status.
 */
package com.cydevia.lagukangenband;

interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
