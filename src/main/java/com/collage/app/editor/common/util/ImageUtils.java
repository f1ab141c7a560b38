package com.collage.app.editor.common.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.bramerel.collage.musically.grid.cut.CutActivity;

import java.io.IOException;

/**
 * Image helpers of the cut screen: the photo's EXIF turn, its width kept between 500 and 1500
 * pixels, and letting go of the cut's shared bitmap before the next editor opens.
 */
public class ImageUtils {

    /**
     * The next editor decodes its own photos: the static copy of the cut, which outlives the cut
     * screen, is dropped first.
     */
    public static void prepareLaunch(Activity activity) {
        CutActivity.backupBitmap = null;
    }

    /**
     * The clockwise turn, in degrees, that the file's EXIF orientation asks for; 0 without one.
     */
    public static int readOrientation(String path) throws IOException {
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }

    /**
     * The bitmap scaled to 500 pixels wide, keeping its aspect.
     */
    public static Bitmap scaleUp(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, 500, Math.max(1, bitmap.getHeight() * 500 / bitmap.getWidth()), true);
    }

    /**
     * The bitmap scaled to 1500 pixels wide, keeping its aspect.
     */
    public static Bitmap scaleDown(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, 1500, Math.max(1, bitmap.getHeight() * 1500 / bitmap.getWidth()), true);
    }
}
