package com.collage.app.editor.common.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.bramerel.collage.musically.grid.cut.CutActivity;
import com.collage.app.editor.common.config.CutConfig;

import java.util.ArrayList;

import app.cut.listener.EraserView;
import app.cut.listener.UndoRedoListener;

/**
 * The cut-out being refined, placed by CutActivity.cropMatrix. A finger stroke erases its pixels,
 * or in restore mode draws them back from the cut as first made (CutActivity.backupBitmap), with a
 * round brush of the set size whose edge is softer the lower the hardness (blur radius). Each
 * stroke can be undone and redone; the undo state listener hears which of the two is available
 * and the eraser listener gets the changed bitmap.
 */
public class CutView extends View {

    public interface OnEraserChangeListener {
        void onBitmapChanged(Bitmap bitmap);
    }

    public Bitmap bitmap;
    public Canvas bitmapCanvas;
    /**
     * The loop the cut was made with: restore strokes stay inside it. Null: no limit.
     */
    public Path clipPath;
    public float size;
    public float blurRadius;
    public boolean restore;
    public Path stroke = new Path();
    public Bitmap strokeStart;
    public ArrayList<Bitmap> undoList = new ArrayList<>();
    public ArrayList<Bitmap> redoList = new ArrayList<>();
    public OnEraserChangeListener onEraserChange;
    public EraserView undoStateListener;

    public CutView(Context context, CutConfig config) {
        this(context, config, null);
    }

    /**
     * The brush starts at the size and hardness the cut screen saved last (50 when none).
     */
    public CutView(Context context, CutConfig config, Path path) {
        super(context);
        bitmap = config.bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmapCanvas = new Canvas(bitmap);
        clipPath = path;
        SharedPreferences setting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        size = setting.getInt("size", 50);
        blurRadius = setting.getInt("hardness", 50);
    }

    public void setOnEraserChange(OnEraserChangeListener listener) {
        onEraserChange = listener;
    }

    public void setOnUndoStateListener(EraserView listener) {
        undoStateListener = listener;
    }

    public UndoRedoListener getOnUndoClickListener() {
        return new UndoRedoListener() {
            @Override
            public void onUndo() {
                step(undoList, redoList);
            }

            @Override
            public void onRedo() {
                step(redoList, undoList);
            }
        };
    }

    public float getSize() {
        return size;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    /**
     * The brush's width in screen pixels.
     */
    public void setStrokeWidth(int width) {
        size = width;
    }

    /**
     * The brush's hardness, 0 to 100: 100 draws a hard edge, lower values blur it more.
     */
    public void setBlurRadius(int radius) {
        blurRadius = radius;
    }

    /**
     * False: strokes erase. True: strokes draw the cut back.
     */
    public void setRestore(boolean restore) {
        this.restore = restore;
    }

    public Bitmap getCropBitmap() {
        return bitmap;
    }

    public void recycle() {
        bitmap.recycle();
        for (Bitmap b : undoList)
            b.recycle();
        for (Bitmap b : redoList)
            b.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, CutActivity.cropMatrix, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Matrix inverse = new Matrix();
        CutActivity.cropMatrix.invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                strokeStart = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                stroke.reset();
                stroke.moveTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                stroke.lineTo(point[0], point[1]);
                drawStroke(inverse.mapRadius(size));
                break;
            case MotionEvent.ACTION_UP:
                // A tap leaves a dot.
                stroke.lineTo(point[0], point[1]);
                drawStroke(inverse.mapRadius(size));
                undoList.add(strokeStart);
                redoList.clear();
                changed();
                undoStateListener.onEraseFinished();
                break;
        }
        return true;
    }

    /**
     * Draws the whole stroke so far over the picture as it was when the stroke began.
     */
    public void drawStroke(float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        if (blurRadius < 100 && width > 0)
            paint.setMaskFilter(new BlurMaskFilter(width * (100 - blurRadius) / 200f, BlurMaskFilter.Blur.NORMAL));

        bitmap.eraseColor(0);
        bitmapCanvas.drawBitmap(strokeStart, 0, 0, null);
        bitmapCanvas.save();
        if (restore) {
            if (clipPath != null)
                bitmapCanvas.clipPath(clipPath);
            paint.setShader(new BitmapShader(CutActivity.backupBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        bitmapCanvas.drawPath(stroke, paint);
        bitmapCanvas.restore();
        invalidate();
    }

    /**
     * One step back (from the undo list) or forward (from the redo list): the picture goes onto
     * the other list and the last state of from replaces it.
     */
    public void step(ArrayList<Bitmap> from, ArrayList<Bitmap> to) {
        if (from.isEmpty())
            return;
        to.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
        Bitmap state = from.remove(from.size() - 1);
        bitmap.eraseColor(0);
        bitmapCanvas.drawBitmap(state, 0, 0, null);
        changed();
    }

    public void changed() {
        invalidate();
        onEraserChange.onBitmapChanged(bitmap);
        undoStateListener.setUndoEnabled(!undoList.isEmpty());
        undoStateListener.setRedoEnabled(!redoList.isEmpty());
    }
}
