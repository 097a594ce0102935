/*
 * Sets up the Fresco image pipeline and works with its two disk caches, the main and the
 * small-image file cache. initImagePipeline must run before the other methods, as each of them
 * reaches the pipeline or its factory singleton. Lookups and inserts all build the disk key the
 * same way, from an ImageRequest on the URI with a null caller context, so an entry written by
 * cacheLocalFile is found by isImageCached and getCachedFile for the same URL.
 */
package com.ralnevia.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.ralnevia.android.MemoryCacheParamsSupplier;
import com.ralnevia.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageCacheHelper {

	private static final String TAG = ImageCacheHelper.class.getSimpleName();

	/**
	 * Builds the pipeline config once: bitmap memory cache limits come from
	 * MemoryCacheParamsSupplier given the ActivityManager, downsampling is on, and a logging
	 * listener sees every request.
	 */
	public static void initImagePipeline(Context context) {
		com.facebook.common.logging.FLog.setMinimumLoggingLevel(6);

		Set<com.facebook.imagepipeline.listener.RequestListener> requestListeners = new HashSet<com.facebook.imagepipeline.listener.RequestListener>();
		requestListeners.add(new com.facebook.imagepipeline.listener.RequestLoggingListener());

		com.facebook.imagepipeline.core.ImagePipelineConfig config = com.facebook.imagepipeline.core.ImagePipelineConfig.newBuilder(context)
				.setBitmapMemoryCacheParamsSupplier(new MemoryCacheParamsSupplier((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)))
						.setDownsampleEnabled(true)
						.setRequestListeners(requestListeners)
						.build();
		com.facebook.drawee.backends.pipeline.Fresco.initialize(context, config);
	}

	public static void prefetchImages(final List<Uri> uriList) {
		// A null list does nothing; the list is copied so that changes the caller makes after this
		// returns do not reach the loop running in the background.
		if (uriList == null) return;
		final List<Uri> copyUris = new ArrayList<Uri>(uriList);
		new AsyncTask<Void, Void, Void>(){
			@Override protected Void doInBackground(Void ... arg0) {
				for (Uri uri : copyUris) {
					// Each URI gets its own request and a fresh Object as caller context; the
					// returned data source is not kept.
					com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().prefetchToBitmapCache(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri).build(), new Object());
				}
				return null;
			}
		}.execute(null, null, null);
	}

	/**
	 * Whether an image is present in one of the disk caches.
	 */
	public static boolean isImageCached(Uri loadUri) {
		// A null URI counts as not cached; otherwise the main cache is checked before the
		// small-image cache.
		if (loadUri != null) {
			com.facebook.cache.common.CacheKey cacheKey = com.facebook.imagepipeline.cache.DefaultCacheKeyFactory.getInstance()
					.getEncodedCacheKey(com.facebook.imagepipeline.request.ImageRequest.fromUri(loadUri), null);
			return com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey) || com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getSmallImageFileCache().hasKey(cacheKey);
		}
		return false;
	}

	public static File getCachedFile(Uri loadUri) {
		if (loadUri != null) {
			com.facebook.cache.common.CacheKey cacheKey = com.facebook.imagepipeline.cache.DefaultCacheKeyFactory.getInstance()
					.getEncodedCacheKey(com.facebook.imagepipeline.request.ImageRequest.fromUri(loadUri), null);
			// The main cache wins when both hold the key, and the cast expects each disk entry to
			// be file-backed. A null URI or a key in neither cache gives null.
			if (com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
				com.facebook.binaryresource.BinaryResource resource = com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
				return ((com.facebook.binaryresource.FileBinaryResource) resource).getFile();
			} else if (com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getSmallImageFileCache().hasKey(cacheKey)){
				com.facebook.binaryresource.BinaryResource resource = com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getSmallImageFileCache().getResource(cacheKey);
				return ((com.facebook.binaryresource.FileBinaryResource) resource).getFile();
			}
		}
		return null;
	}

	/**
	 * All three arguments must be non-null or nothing happens.
	 */
	public static void cacheLocalFile(Resources resources, String loadUri, File localFile) {
		if (resources != null && loadUri != null && localFile != null) {
			String url = loadUri;
			// keys that are not http(s) URLs get the resource-defined base prefix
			if (!URLUtil.isHttpUrl(loadUri) && !URLUtil.isHttpsUrl(loadUri)) {
				// A key such as "img/a.jpg" is stored as the domain_name string followed by
				// "img/a.jpg", so later lookups must use that full URL.
				url = resources.getString(R.string.domain_name) + loadUri;
			}

			com.facebook.cache.common.CacheKey cacheKey = com.facebook.imagepipeline.cache.DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(com.facebook.imagepipeline.request.ImageRequest.fromUri(url), null);
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(localFile);


				// Each write reads the file from its start: the second gets a stream of its own.
				com.facebook.drawee.backends.pipeline.Fresco.getImagePipelineFactory().getMainFileCache()
						.insert(cacheKey, com.facebook.cache.common.WriterCallbacks.from(inputStream));
				inputStream.close();
				inputStream = new FileInputStream(localFile);

				com.facebook.drawee.backends.pipeline.Fresco.getImagePipelineFactory().getSmallImageFileCache()
						.insert(cacheKey, com.facebook.cache.common.WriterCallbacks.from(inputStream));
				Logger.debug(TAG, "set key on disk " + url);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the stream opened last; if the second failed to open, this closes the
				// first again, which has no effect.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The newly written disk entry is prefetched for the URL, into the bitmap cache too.
			evictFromCache(url);
		}
	}

	/**
	 * cacheLocalFile passes the URL it keyed, so these requests resolve to the entry it just
	 * wrote.
	 */
	public static void evictFromCache(String url) {
		// The URL must parse to a Uri; the request is prefetched to the disk and bitmap caches.
		com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().prefetchToDiskCache(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build(), new Object());
		com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().prefetchToBitmapCache(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build(), new Object());
	}
}
