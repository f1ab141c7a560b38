package com.collage.app.editor.common.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * What a CutView is made from: the cut-out to refine. The other values the cut screen hands in
 * (mask, remove and scale marks, colour, matrix) are not read by the cut view and are not kept.
 */
public class CutConfig {

    public Bitmap bitmap;

    public CutConfig(Context context, Bitmap bitmap, Bitmap maskBitmap, Bitmap removeBitmap,
                     Bitmap scaleBitmap, int color, Matrix matrix) {
        this.bitmap = bitmap;
    }
}
