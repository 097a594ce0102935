package com.ralnevia.android.widget;

import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Loads a video poster through the image pipeline (its caches first, then the network) and shows
 * it on the video surface once decoded.
 */
public class PosterLoader {

    public static void load(String posterUrl, final VideoSurface target) {
        // A null url or target leaves the surface without a poster and starts no request.
        if (posterUrl == null || target == null) {
            return;
        }
        // The UI-thread executor delivers the result on the main thread, so the callback may touch
        // the view directly.
        Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(Uri.parse(posterUrl)), null)
                .subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(Bitmap bitmap) {
                        // The bitmap is valid only during this call: the surface draws it now.
                        target.setPoster(bitmap);
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // No poster: the surface shows nothing until the video plays.
                    }
                }, UiThreadImmediateExecutorService.getInstance());
    }
}
