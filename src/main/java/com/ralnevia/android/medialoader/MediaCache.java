/*
 * Stores downloaded video bytes in a disk LRU under the app cache directory and in an
 * entry-counted memory LRU. It also records each video URL's download state through a content
 * provider. saveFileToCache reads a local file into memory and stores it with putToCache under a
 * hashed key, then marks the URL complete once the disk file exists. isCached and getCacheFile
 * rebuild that disk path from the same hashed key. All callers share one instance from
 * getInstance.
 */
package com.ralnevia.android.medialoader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.ralnevia.android.AppConfig;
import com.ralnevia.android.PhotoUploadManager;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkContentProvider;
import com.ralnevia.android.util.HashUtil;
import com.ralnevia.android.util.Logger;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaCache {

    private static final String TAG = MediaCache.class.getSimpleName();
    private static MediaCache instance;
    private Context context;
    private MemoryCache memoryCache;
    private DiskLruCache diskCache;

    private MediaCache(Context context) {
        this.context = context;
        // The limit is 32 entries, not 32 bytes, because MemoryCache does not override sizeOf.
        this.memoryCache = new MemoryCache(32);
        try {
            // Opens an 8 MiB (8388608-byte) disk cache with app version 0 and one value per entry,
            // so each entry's data sits in a file named after its key plus ".0".
            this.diskCache = DiskLruCache.open(new File(context.getCacheDir().getAbsolutePath() + File.separator + "media"), 0, 1, 8388608L);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveFileToCache(final String url, File sourceFile) {
        String cachedKey = url;
        // Does nothing unless both arguments are non-null and the configured photo service type is
        // the one checked here.
        if (url != null && sourceFile != null && AppConfig.photoServiceType == PhotoUploadManager.ServiceType.PHOTO_SERVICE_TYPE_QINIU) {
            // Relative keys are resolved against the configured media host
            if (!URLUtil.isHttpUrl(cachedKey) && !URLUtil.isHttpsUrl(cachedKey)) {
                // For example, a key "v/a.mp4" becomes the domain_name string followed by
                // "v/a.mp4". The hash and the state row then use a full URL, which matters because
                // updateDownloadState ignores anything that is not http or https.
                cachedKey = context.getString(R.string.domain_name) + cachedKey;
            }
            FileInputStream fis = null;
            ByteArrayOutputStream os = null;
            try {
                fis = new FileInputStream(sourceFile);
                os = new ByteArrayOutputStream();
                // Copies the whole file into memory in 1 KB chunks before caching, so the file's
                // full size is held in memory at once.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                putToCache(cachedKey, os.toByteArray());
                // Runs only when the entry is present on disk after the write; a failed read skips
                // both steps.
                if (isCached(cachedKey)) {
                    updateDownloadState(cachedKey, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public boolean isCached(String url) {
        if (url == null || TextUtils.isEmpty(url)) {
            return false;
        }
        // Relies on DiskLruCache's layout, where value index 0 of an entry is stored as the hashed
        // key plus ".0". Only the file's existence is checked, not the cache journal.
        File f = new File(diskCache.getDirectory().getAbsolutePath() + File.separator + HashUtil.hashKey(url) + ".0");
        if (f.exists() && f.isFile()) {
            return true;
        } else {
            return false;
        }
    }

    public File getCacheFile(String url) {
        // Returns the expected path even when nothing is cached there; call isCached to learn
        // whether the file exists.
        File f = new File(diskCache.getDirectory().getAbsolutePath() + File.separator + HashUtil.hashKey(url) + ".0");
        Logger.debug(TAG, "get as file " + f.getAbsolutePath());
        return f;
    }

    public void updateDownloadState(String url, boolean isComplete) {
        if (url != null) {
            if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
                return;
            }
            // Works as an upsert: an existing row for this URL has its state updated, and
            // otherwise a new row holding the URL and state is inserted.
            Cursor c = null;
            try {
                ContentValues values = new ContentValues();
                values.put("video_download_state", isComplete ? 1 : 0);
                values.put("video_url", url);
                c = context.getContentResolver().query(RemarkContentProvider.VideoColumns.contentUri, new String[]{"video_url"}, "video_url = ?", new String[]{url}, null);
                if (c != null && c.moveToFirst()) {
                    context.getContentResolver().update(RemarkContentProvider.VideoColumns.contentUri, values, "video_url = ?", new String[]{url});
                } else {
                    context.getContentResolver().insert(RemarkContentProvider.VideoColumns.contentUri, values);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    public boolean isDownloadComplete(String url) {
        if (url != null && (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url))) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(RemarkContentProvider.VideoColumns.contentUri, new String[]{"video_url", "video_download_state"}, "video_url = ?", new String[]{url}, null);
                if (c != null && c.moveToFirst()) {
                    // Only a stored state of exactly 1 counts as complete. A missing row or a
                    // non-http URL gives false.
                    return c.getInt(c.getColumnIndexOrThrow("video_download_state")) == 1;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return false;
        }
        return false;
    }

    public byte[] putToCache(String key, byte[] value) {
        Logger.debug(TAG, "put to cache " + key + " size " + value.length);
        String formattedKey = HashUtil.hashKey(key);
        BufferedOutputStream os = null;
        try {
            // edit returns null while another edit of the same key is open. In that case the disk
            // write is skipped, but the memory cache is still updated below.
            DiskLruCache.Editor editor = diskCache.edit(formattedKey);
            if (editor != null) {
                os = new BufferedOutputStream(editor.newOutputStream(0));
                os.write(value);
                // Commit moves the written data into the ".0" file that isCached looks for.
                editor.commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns the value that memory previously held for this key, or null if there was none.
        return memoryCache.put(formattedKey, value);
    }

    /**
     * Lazy singleton, made once for all the download pool's threads; the first caller's context is
     * kept for the process lifetime.
     */
    public static synchronized MediaCache getInstance(Context context) {
        if (instance == null) {
            instance = new MediaCache(context);
        }
        return instance;
    }
}
