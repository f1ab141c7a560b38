package com.collage.lib.core.common.fullscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import app.image.BitmapLoader;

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
     * The image no larger than maxSize, turned by orientation; null when the file cannot be read.
     */
    public Bitmap loadBitmap() {
        return BitmapLoader.decodeWithOrientation(path, maxSize, orientation);
    }
}
