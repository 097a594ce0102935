package com.ralnevia.android.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Cover effects for bitmaps: a blur worked on a downscaled copy, a desaturation and a colour
 * overlay on top.
 */
public class BitmapEffects {

    /**
     * Returns a new width x height bitmap: the source downscaled by {@code downscale}, box-blurred
     * with {@code blurRadius}, scaled back, desaturated by {@code desaturation} (0 keeps the
     * colours, 1 is grey) and covered with {@code overlayColor}.
     */
    public static Bitmap applyEffect(Bitmap source, int height, int width, int overlayColor,
                                     int blurRadius, int downscale, float desaturation) {
        // A downscale of 0 or less counts as 1. With width 1080 and downscale 4, the blur works on
        // 270 pixels across.
        int scale = Math.max(downscale, 1);
        // Each side is at least 1 pixel, so a large downscale never asks for an empty bitmap.
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(width / scale, 1),
                Math.max(height / scale, 1), true);
        // createScaledBitmap can return the source itself when no scaling is needed; the copy
        // keeps the source out of what follows.
        if (small == source) {
            small = source.copy(Bitmap.Config.ARGB_8888, true);
        }
        int w = small.getWidth();
        int h = small.getHeight();
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        if (blurRadius > 0) {
            int[] tmp = new int[w * h];
            boxBlur(pixels, tmp, w, h, blurRadius, 1, w);
            boxBlur(tmp, pixels, h, w, blurRadius, w, 1);
        }
        Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix matrix = new ColorMatrix();
        // A desaturation of 0.25 gives saturation 0.75; 1 gives grey.
        matrix.setSaturation(1f - desaturation);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(Bitmap.createScaledBitmap(blurred, width, height, true), 0, 0, paint);
        // drawColor draws over the picture, so a translucent overlay tints it rather than
        // replacing it.
        canvas.drawColor(overlayColor);
        return result;
    }

    /**
     * One box-blur pass along lines: {@code lines} lines of {@code length} pixels, a step of
     * {@code step} between the pixels of a line and {@code lineStep} between lines.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius,
                                int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges. With radius 2, pixel 0 averages 3 pixels and
                // an inner pixel averages 5.
                for (int k = Math.max(i - radius, 0); k <= Math.min(i + radius, length - 1); k++) {
                    int c = in[base + k * step];
                    // The unsigned shift keeps alpha at 0..255 even when the top bit is set.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
