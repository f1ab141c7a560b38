package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.collage.lib.core.common.utils.ImageUtils;

/**
 * Decodes photo files no larger than the editors need.
 */
public class BitmapLoader {

    /**
     * The file decoded with a power-of-two sample size and then scaled so its longer side is at
     * most maxSize; null when the file can't be read.
     */
    public static Bitmap decode(String path, int maxSize) {
        if (path == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;

        int longer = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= maxSize)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return null;

        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > maxSize) {
            float scale = maxSize / (float) longer;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap)
                bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * As decode, then turned clockwise by orientationDegrees (the media store's orientation).
     */
    public static Bitmap decodeWithOrientation(String path, int maxSize, int orientationDegrees) {
        Bitmap bitmap = decode(path, maxSize);
        Bitmap rotated = ImageUtils.rotate(bitmap, orientationDegrees);
        if (rotated != bitmap)
            bitmap.recycle();
        return rotated;
    }
}
