package com.ralnevia.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.ralnevia.android.MemoryCacheParamsSupplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers over the image pipeline; the cache-key and eviction methods assume
 * initImagePipeline has already run.
 */
public class ImageCacheHelper {

	private static final String TAG = ImageCacheHelper.class.getSimpleName();

	public static void initImagePipeline(Context context) {
		com.facebook.c.f.a_2.b(6);

		Set<com.facebook.imagepipeline.i.b_2> requestListeners = new HashSet<com.facebook.imagepipeline.i.b_2>();
		requestListeners.add(new com.facebook.imagepipeline.i.c_2());

		com.facebook.imagepipeline.e.d_2 config = com.facebook.imagepipeline.e.d_2.a(context)
				.a(new MemoryCacheParamsSupplier((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)))
						.a(true)
						.a(requestListeners)
						.a();
		com.facebook.drawee.a.a.a_2.a(context, config);
	}

	public static void prefetchImages(final List<Uri> uriList) {
		if (uriList == null) return;
		// The list is copied so callers may change theirs while the background task iterates.
		final List<Uri> copyUris = new ArrayList<Uri>(uriList);
		new AsyncTask<Void, Void, Void>(){
			@Override protected Void doInBackground(Void ... arg0) {
				for (Uri uri : copyUris) {
					com.facebook.drawee.a.a.a_2.c().a(uri);
				}
				return null;
			}
		}.execute(null, null, null);
	}

	/**
	 * Whether an image is present in one of the disk caches.
	 */
	public static boolean isImageCached(Uri loadUri) {
		if (loadUri != null) {
			com.facebook.b.a.c_2 cacheKey = com.facebook.imagepipeline.c.j.a()
					.c(com.facebook.imagepipeline.l.a_2.a(loadUri));
			// The key is checked against two separate disk caches; either one counts as cached.
			return com.facebook.imagepipeline.e.e.a().h().c(cacheKey) || com.facebook.imagepipeline.e.e.a().l().c(cacheKey);
		}
		return false;
	}

	/**
	 * Returns the backing file from the first disk cache that holds the key, else null; null input
	 * also yields null.
	 */
	public static File getCachedFile(Uri loadUri) {
		if (loadUri != null) {
			com.facebook.b.a.c_2 cacheKey = com.facebook.imagepipeline.c.j.a()
					.c(com.facebook.imagepipeline.l.a_2.a(loadUri));
			if (com.facebook.imagepipeline.e.e.a().h().c(cacheKey)) {
				com.facebook.a.a_2 resource = com.facebook.imagepipeline.e.e.a().h().a(cacheKey);
				return ((com.facebook.a.b_2) resource).c();
			} else if (com.facebook.imagepipeline.e.e.a().l().c(cacheKey)){
				com.facebook.a.a_2 resource = com.facebook.imagepipeline.e.e.a().l().a(cacheKey);
				return ((com.facebook.a.b_2) resource).c();
			}
		}
		return null;
	}

	public static void cacheLocalFile(Resources resources, String loadUri, File localFile) {
		if (resources != null && loadUri != null && localFile != null) {
			String url = loadUri;
			// keys that are not http(s) URLs get the resource-defined base prefix
			if (!URLUtil.isHttpUrl(loadUri) && !URLUtil.isHttpsUrl(loadUri)) {
				// A relative key such as "a/b.jpg" becomes the prefix plus "a/b.jpg", so later
				// lookups must build the URL the same way.
				url = resources.getString(2131231066) + loadUri;
			}

			com.facebook.b.a.c_2 cacheKey = com.facebook.imagepipeline.c.j.a().c(com.facebook.imagepipeline.l.a_2.a(url));
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(localFile);


				// Both writes read the same stream, so whatever the first consumes is no longer
				// there for the second.
				com.facebook.drawee.a.a.a_2.b().h()
						.a(cacheKey, com.facebook.b.a.h.a(inputStream));

				com.facebook.drawee.a.a.a_2.b().l()
						.a(cacheKey, com.facebook.b.a.h.a(inputStream));
				Logger.debug(TAG, "set key on disk " + url);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Memory-cached entries for the URL are dropped so the next load reads the newly
			// written disk entry.
			evictFromCache(url);
		}
	}

	public static void evictFromCache(String url) {
		// The URL must parse to a Uri; both in-memory entries for the request are cleared.
		com.facebook.drawee.a.a.a_2.c().d(com.facebook.imagepipeline.l.b_2.a(Uri.parse(url)).l(), new Object());
		com.facebook.drawee.a.a.a_2.c().c(com.facebook.imagepipeline.l.b_2.a(Uri.parse(url)).l(), new Object());
	}
}
