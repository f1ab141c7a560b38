package com.collage.lib.core.common.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * File helpers for saved images.
 */
public class FileUtils {

    /**
     * Asks the media scanner to add the file at path to the media store, so galleries list it.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
