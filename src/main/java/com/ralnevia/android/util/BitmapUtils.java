package com.ralnevia.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralnevia.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getSimpleName();

    private BitmapUtils() {
        throw new AssertionError();
    }

    public static Bitmap decodeSampledResource(Resources res,
                                               int resId, long size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // For example, a 1000x1000 image needs 4,000,000 bytes at 4 bytes per pixel.
        long outSize = options.outHeight * options.outWidth * 4;
        if (outSize <= size) {
            return BitmapFactory.decodeResource(res, resId);
        } else {
            options.inSampleSize = 1;
            // Halves both dimensions until the estimate fits, so inSampleSize is always a power of
            // two.
            while (options.outHeight * options.outWidth * 4 > size) {
                options.inSampleSize *= 2;
                options.outHeight /= 2;
                options.outWidth /= 2;
            }
            Logger.debug(TAG, "out image size " +
                    options.outWidth + " " + options.outHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(res, resId, options);
        }
    }

    /**
     * Method to load bitmap using decodeFile with sample size option.
     * Will try to check if this image need to decrease its size
     * in order to save memory during processing it.
     *
     * @param filePath  target file.
     * @param reqWidth  require width.
     * @param reqHeight require height.
     * @return the bitmap.
     */
    public static Bitmap decodeSampledFile(@NonNull String filePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Method to calculate sample size according to given parameters.
     *
     * @param options options of the bitmap.
     * @param reqWidth  require width.
     * @param reqHeight require height.
     * @return sample size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Starts at 2, so the result is at least 2 even when the image is no larger than
        // requested. For example, 4000x3000 with a request of 1000x750 halves to 2000x1500; 2000/2
        // is not greater than 1000, so the result is 2.
        int sampleSize = 2;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / sampleSize) > reqHeight && (halfWidth / sampleSize) > reqWidth) {
                sampleSize *= 2;
            }
        }
        Logger.debug(TAG, "sample size " + sampleSize);
        return sampleSize;
    }

    /**
     * Method to crop image to square image.
     *
     * @param bitmap original bitmap
     * @return square bitmap.
     */
    @Nullable
    public static Bitmap cropToSquare(@Nullable Bitmap bitmap) {
        Bitmap tempBitmap = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int size = Math.min(width, height);
            int cropX = 0, cropY = 0;
            // Trims the longer side equally from both ends to get a centred square.
            if (width > size) {
                cropX = (width - size) / 2;
            } else {
                cropY = (height - size) / 2;
            }
            tempBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, size, size);
        }
        return tempBitmap;
    }

    /**
     * Method to crop bitmap to a centered square with a max size given by an integer resource.
     * The original bitmap is recycled if a new one was created.
     *
     * @param context context.
     * @param bitmap  the original bitmap.
     * @return cropped bitmap.
     */
    public static Bitmap cropSquareForContext(@NonNull Context context, @Nullable Bitmap bitmap) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int size = context.getResources().getInteger(R.integer.profile_project_item_size);
        int x = 0, y = 0;
        // If the bitmap is smaller than the configured size, the square is the shorter side.
        // Otherwise a centred square of the configured size is cut.
        if (w < size || h < size) {
            size = Math.min(w, h);
            if (w > h) {
                x = (w - size) / 2;
            } else {
                y = (h - size) / 2;
            }
        } else {
            x = (w - size) / 2;
            y = (h - size) / 2;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, size, size);
        // createBitmap can return the source itself when the crop covers it entirely, so the
        // source is recycled only otherwise.
        if (cropped != bitmap) {
            bitmap.recycle();
        }
        return cropped;
    }

    /**
     * Method to convert bitmap to circle drawable.
     *
     * @param resources resources.
     * @param size      size of result drawable.
     * @param bitmap    original bitmap.
     * @return a circle drawable.
     */
    public static Drawable toCircleDrawable(@Nullable Resources resources, int size, @Nullable Bitmap bitmap) {
        Drawable result;
        // A missing input or a zero size yields a plain 144x144 oval.
        if (size == 0 || bitmap == null || resources == null) {
            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            result = drawable;
            drawable.setIntrinsicWidth(144);
            drawable.setIntrinsicHeight(144);
        } else {
            Bitmap tempBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tempBitmap);
            Path clipPath = new Path();
            clipPath.addCircle(size / 2, size / 2, size / 2, Path.Direction.CW);
            canvas.clipPath(clipPath);
            int x, y;
            x = y = 0;
            // The source is centred only along dimensions larger than size; otherwise the offset
            // stays 0.
            if (bitmap.getWidth() > size) {
                x = (bitmap.getWidth() - size) / 2;
            }
            if (bitmap.getHeight() > size) {
                y = (bitmap.getHeight() - size) / 2;
            }
            Rect src = new Rect(x, y, x + size, y + size);
            Rect des = new Rect(0, 0, size, size);
            canvas.drawBitmap(bitmap, src, des, null);
            result = new BitmapDrawable(resources, tempBitmap);
        }
        return result;
    }

    public static byte[] toPngBytes(final Bitmap src) {
        byte[] bytes;
        if (src != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                src.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // src is always recycled, so callers must not use it afterwards.
                src.recycle();
            }
            bytes = outputStream.toByteArray();
        } else {
            // Null input yields the PNG bytes of a 96x96 black image.
            Bitmap defaultPic = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(defaultPic);
            c.drawColor(Color.BLACK);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                defaultPic.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                defaultPic.recycle();
            }
            bytes = outputStream.toByteArray();
        }
        return bytes;
    }
}
