package com.collage.app.editor.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bramerel.collage.musically.grid.cut.CutActivity;

/**
 * The photo or cut-out, placed by CutActivity.cropMatrix. By default the finger draws a loop on
 * it; on release the loop closes and what lies inside becomes the cut-out (transparent outside),
 * handed to the CutActivity it runs in. In translate state one finger moves the picture and two
 * zoom it, through the shared cropMatrix, so the cut view shows it the same way. In blur state it
 * shows the cut-out with its edge (the loop) softened by the stroke size, and hands that on.
 */
public class MaskView extends View {

    public Bitmap bitmap;
    public Bitmap shown;
    public Path maskPath = new Path();
    public boolean translate;
    public boolean stateBlur;
    public float lastX;
    public float lastY;
    public float lastDistance;
    public Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaskView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        shown = bitmap;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        linePaint.setColor(Color.RED);
    }

    public void setPath(Path path) {
        maskPath = path;
    }

    public Path getPath() {
        return maskPath;
    }

    public void setTranslate(boolean translate) {
        this.translate = translate;
    }

    public void setStateBlur(boolean stateBlur) {
        this.stateBlur = stateBlur;
    }

    /**
     * Softens the cut-out's edge: along the loop, a band as wide as size fades out.
     */
    public void setStrokeSize(int size) {
        shown = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (size > 0 && maskPath != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(size);
            paint.setMaskFilter(new BlurMaskFilter(size / 2f, BlurMaskFilter.Blur.NORMAL));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            new Canvas(shown).drawPath(maskPath, paint);
        }
        ((CutActivity) getContext()).setCroppedBitmap(shown);
        invalidate();
    }

    public void release() {
        if (shown != bitmap)
            shown.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(shown, CutActivity.cropMatrix, null);
        if (!translate && !stateBlur && maskPath != null) {
            canvas.save();
            canvas.concat(CutActivity.cropMatrix);
            canvas.drawPath(maskPath, linePaint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (stateBlur)
            return false;
        if (translate)
            moveOrZoom(event);
        else
            drawLoop(event);
        return true;
    }

    public void drawLoop(MotionEvent event) {
        Matrix inverse = new Matrix();
        CutActivity.cropMatrix.invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                maskPath = new Path();
                maskPath.moveTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                maskPath.lineTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_UP:
                maskPath.lineTo(point[0], point[1]);
                maskPath.close();
                RectF bounds = new RectF();
                maskPath.computeBounds(bounds, true);
                // A tap or a line encloses nothing to cut.
                if (bounds.width() < 1 || bounds.height() < 1)
                    break;
                Bitmap cut = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cut);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                canvas.drawPath(maskPath, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, 0, 0, paint);

                CutActivity activity = (CutActivity) getContext();
                activity.setPath(maskPath);
                activity.setSourceBitmap(cut);
                break;
        }
        invalidate();
    }

    public void moveOrZoom(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDistance = distance(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float d = distance(event);
                    CutActivity.cropMatrix.postScale(d / lastDistance, d / lastDistance, (x + event.getX(1)) / 2, (y + event.getY(1)) / 2);
                    lastDistance = d;
                } else {
                    CutActivity.cropMatrix.postTranslate(x - lastX, y - lastY);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on moving the picture from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                x = event.getX(stays);
                y = event.getY(stays);
                break;
        }
        lastX = x;
        lastY = y;
    }

    public float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
