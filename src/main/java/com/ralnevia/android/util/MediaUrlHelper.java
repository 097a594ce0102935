/*
 * Turns an upload key into a cache key by putting a host in front, and stores a local file under
 * it, either in the image disk caches through ImageCacheHelper or in MediaCache. Both methods pick
 * the host alike: an upload host equal to the primary or backup of zone0 or zone1 selects
 * media_cdn_host, any other host media_overseas_host; with no result or no host the key is used
 * bare.
 */
package com.ralnevia.android.util;

import android.content.Context;

import com.ralnevia.android.R;
import com.ralnevia.android.medialoader.MediaCache;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Zone;

import java.io.File;

public class MediaUrlHelper {

	/**
	 * Caches a local file under the key, prefixed with a host chosen from the response's upload host.
	 */
	public static void cacheFileWithHost(Context context, String key, ResponseInfo uploadResult, final String postfix, final String cacheFilePath) {
		// A null context or path does nothing.
		if (context == null || cacheFilePath == null) return;

		if (uploadResult != null && uploadResult.host != null) {
			String host;
			if (Zone.zone0.upHost.equals(uploadResult.host)
					|| Zone.zone0.upHostBackup.equals(uploadResult.host)
					|| Zone.zone1.upHost.equals(uploadResult.host)
					|| Zone.zone1.upHostBackup.equals(uploadResult.host)) {
				host = context.getString(R.string.media_cdn_host);
			} else {
				host = context.getString(R.string.media_overseas_host);
			}

			// The postfix follows the key; cacheLocalFile adds its domain prefix only when the
			// combined string is not an http(s) URL.
			ImageCacheHelper.cacheLocalFile(context.getResources(), host + key + postfix, new File(cacheFilePath));
		} else {
			ImageCacheHelper.cacheLocalFile(context.getResources(), key + postfix, new File(cacheFilePath));
		}
	}

	public static void loadFileWithHost(Context context, String key, ResponseInfo info, String filePath) {
		if (context == null || filePath == null) return;

		if (info != null && info.host != null) {
			String host;
			if (Zone.zone0.upHost.equals(info.host)
					|| Zone.zone0.upHostBackup.equals(info.host)
					|| Zone.zone1.upHost.equals(info.host)
					|| Zone.zone1.upHostBackup.equals(info.host)) {
				host = context.getString(R.string.media_cdn_host);
			} else {
				host = context.getString(R.string.media_overseas_host);
			}

			// Unlike cacheFileWithHost, no postfix is appended here.
			MediaCache.getInstance(context.getApplicationContext()).saveFileToCache(host + key, new File(filePath));
		} else {
			MediaCache.getInstance(context.getApplicationContext()).saveFileToCache(key, new File(filePath));
		}
	}
}
