package com.collage.lib.core.common.fullscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.collage.lib.core.common.utils.ImageUtils;

import java.io.Serializable;

/**
 * One saved image for the fullscreen view: its file path and orientation, loaded no larger than
 * the screen.
 */
public class SaveItem implements Serializable {
    public int orientation;
    public String path;
    /** The screen's longer side in pixels. */
    public int maxSize;

    public SaveItem(Context context, int orientation, String path) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.orientation = orientation;
        this.path = path;
        this.maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The image halved until its longer side fits maxSize, turned by orientation; null when the
     * file cannot be read.
     */
    public Bitmap loadBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int size = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (size / options.inSampleSize > maxSize)
            options.inSampleSize *= 2;
        return ImageUtils.rotate(BitmapFactory.decodeFile(path, options), orientation);
    }
}
