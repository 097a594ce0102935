/*
 * Entry-counted LRU of byte arrays, since sizeOf is not overridden.
 */
package com.ralnevia.android.medialoader;

import android.support.v4.util.LruCache;

public class MemoryCache extends LruCache<String, byte[]> {

    public MemoryCache(int maxSize) {
        super(maxSize);
    }

}
