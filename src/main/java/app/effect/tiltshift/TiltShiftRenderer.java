package app.effect.tiltshift;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

/**
 * Draws tilt shift: the blurred copy of the picture everywhere outside the sharp region.
 */
public class TiltShiftRenderer {

    /**
     * Draws into the width x height area at the canvas origin; the blurred copy is stretched to
     * that size. Mode NONE draws nothing.
     */
    public static void render(Canvas canvas, Bitmap blurredBitmap, int width, int height, TiltShiftParams params) {
        if (params.mode == TiltShiftParams.TiltShiftMode.NONE) return;

        float cx = params.centerX * width, cy = params.centerY * height;
        float size = params.size * Math.min(width, height);
        Path sharp = new Path();
        if (params.mode == TiltShiftParams.TiltShiftMode.RADIAL) {
            sharp.addCircle(cx, cy, size, Path.Direction.CW);
        } else {
            sharp.addRect(0, cy - size, width, cy + size, Path.Direction.CW);
        }
        // filled outside the sharp region
        sharp.setFillType(Path.FillType.INVERSE_WINDING);

        BitmapShader shader = new BitmapShader(blurredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale((float) width / blurredBitmap.getWidth(), (float) height / blurredBitmap.getHeight());
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);

        canvas.save();
        canvas.clipRect(0, 0, width, height);
        canvas.drawPath(sharp, paint);
        canvas.restore();
    }
}
