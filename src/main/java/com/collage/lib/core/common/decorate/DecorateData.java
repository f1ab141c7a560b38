package com.collage.lib.core.common.decorate;

import android.graphics.Matrix;

/**
 * What a DecorateView shows, placed by its screen matrix. setCanvasMatrix keeps that matrix
 * relative to the picture's matrix (the view matrix), so the frame editor can make the decoration
 * follow the picture: screen matrix = view matrix followed by the picture's matrix.
 */
public class DecorateData {
    public DecorateMatrix matrix = new DecorateMatrix();
    /**
     * Null until the first setCanvasMatrix.
     */
    public DecorateMatrix viewMatrix;

    public Matrix getMatrix() {
        return matrix;
    }

    public DecorateMatrix getViewMatrix() {
        return viewMatrix;
    }

    /**
     * Takes a copy, so later changes to canvasMatrix are not seen.
     */
    public void setCanvasMatrix(Matrix canvasMatrix) {
        Matrix inverse = new Matrix();
        canvasMatrix.invert(inverse);
        viewMatrix = new DecorateMatrix(matrix);
        viewMatrix.postConcat(inverse);
    }
}
