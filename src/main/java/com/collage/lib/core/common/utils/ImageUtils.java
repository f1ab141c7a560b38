package com.collage.lib.core.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Bitmap and file helpers shared by the save screen, the frame editor and the cut screen.
 */
public class ImageUtils {

    /**
     * The bitmap turned clockwise by degrees; the same bitmap when there is nothing to turn.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A URI other apps can read the file through: the app's FileProvider content URI (authority
     * package + ".fileprovider", see res/xml/file_paths.xml), or a file URI when fileUri is set
     * or below Android 7, where share intents carry no read grant.
     */
    public static Uri getUri(Context context, File file, boolean fileUri) {
        if (fileUri || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return Uri.fromFile(file);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
