package app.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Size limits for the editors' bitmaps.
 */
public class EditorUtils {

    /**
     * The longest side, in pixels, to load count images at: the screen's longer side, at most
     * maxSize, and smaller when the memory for count ARGB bitmaps of that size would pass a
     * quarter of the heap.
     */
    public static int getMaxImageSize(Context context, int count, float maxSize) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float size = Math.min(maxSize, Math.max(metrics.widthPixels, metrics.heightPixels));
        float byMemory = (float) Math.sqrt(Runtime.getRuntime().maxMemory() / 4 / 4 / Math.max(1, count));
        return (int) Math.min(size, byMemory);
    }

    /**
     * The longest side, in pixels, of a saved picture: maxSize, smaller when one ARGB bitmap of
     * that size would pass a quarter of the heap.
     */
    public static int getMaxOutputSize(Context context, int maxSize) {
        return (int) Math.min(maxSize, Math.sqrt(Runtime.getRuntime().maxMemory() / 4 / 4));
    }

    /**
     * Called once a new frame's bitmaps replaced the recycled ones: lets their memory go at once.
     */
    public static void onFrameChanged(Context context) {
        System.gc();
    }
}
