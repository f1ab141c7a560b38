package com.collage.lib.core.common.decorate;

import android.graphics.Matrix;

/**
 * The matrix of a decoration (sticker or text): where on the screen it is drawn.
 */
public class DecorateMatrix extends Matrix {

    public DecorateMatrix() {
    }

    public DecorateMatrix(Matrix src) {
        super(src);
    }
}
