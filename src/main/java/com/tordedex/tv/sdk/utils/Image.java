/*
 * Loads bitmaps from the app's assets through the Activity given to setConfig, which must be
 * called before loading by path. Bitmaps are scaled by the same static zoom as Graphics, so images
 * drawn unscaled line up with scaled design coordinates.
 */
package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Image {

    private static boolean isZoom = false;
    private static float scaleW = 1.0f;
    private static float scaleH = 1.0f;
    private static Activity act;

    final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static void setConfig(boolean isZoom, float scaleW, float scaleH, Activity act) {
        Image.isZoom = isZoom;
        Image.scaleW = scaleW;
        Image.scaleH = scaleH;
        Image.act = act;
    }

    /**
     * Loads a PNG from the app's assets; a leading "/" is dropped.
     */
    public static Image createImage(String path) throws IOException {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        InputStream in = act.getAssets().open(path);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        // Closed before the null check, so a file that is not an image still releases its stream.
        in.close();
        // decodeStream returns null for undecodable data; this turns it into the same IOException
        // callers already handle.
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        return createImage(bitmap);
    }

    /**
     * Scaled by the zoom, as the design coordinates are; null gives null.
     */
    public static Image createImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        if (isZoom) {
            // Each side keeps at least one pixel: a 1-pixel width at scale 0.4 rounds to 0 and
            // becomes 1.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scaleW)),
                    Math.max(1, Math.round(bitmap.getHeight() * scaleH)), true);
        }
        return new Image(bitmap);
    }
}
