package com.ralnevia.android.util;

/** Cache keys for URLs: DiskLruCache takes only [a-z0-9_-]{1,64}, which an MD5 in hex fits. */
public class HashUtil {

    /**
     * Equal URLs always give the same key, so a cached entry is found again.
     */
    public static String hashKey(String key) {
        return Md5Util.md5(key);
    }
}
