/*
 * Lets a finger erase pixels from a mutable ARGB copy of a sticker's bitmap, drawn in the
 * sticker's place through the same StickerData, so it lines up with the sticker. Each touch
 * gesture becomes a Stroke whose path is kept in bitmap pixels and drawn with DST_OUT. render
 * rebuilds the copy from the original bitmap and replays the applied strokes, so undo and redo
 * only move strokes between the two lists. The listener is told only when undo or redo
 * availability changes.
 */
package app.sticker.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import app.sticker.StickerData;
import app.sticker.StickerView;

import java.util.ArrayList;

/**
 * Lies over a sticker and shows a working copy of its bitmap in its place; the finger erases the
 * copy's pixels. Each stroke can be undone and redone; the listener hears when undo or redo becomes
 * available or unavailable. The sticker's own bitmap is left as it was.
 */
public class EraserView extends View {
    /**
     * The same object the sticker uses, so its matrix and position hold for both views.
     */
    public StickerData stickerData;
    public Bitmap originalBitmap;
    public Bitmap sourceBitmap;
    public Canvas sourceCanvas;
    public Paint bitmapPaint;
    /**
     * Stroke width and blur radius in screen pixels.
     */
    public float strokeWidth = 40;
    /**
     * 0 leaves the stroke edges hard; no mask filter is set.
     */
    public float blurRadius = 0;
    /**
     * Applied strokes in drawing order; redoStrokes holds undone ones, and its last entry is the
     * next to redo.
     */
    public ArrayList<Stroke> strokes = new ArrayList<Stroke>();
    public ArrayList<Stroke> redoStrokes = new ArrayList<Stroke>();
    /**
     * The stroke being drawn; null between gestures, so moves after an up are ignored.
     */
    public Stroke stroke;
    /**
     * Screen to bitmap pixels.
     */
    public Matrix inverse = new Matrix();
    public UndoRedoStageChangeListener listener;
    /**
     * The last states reported, so that render can tell when one changes.
     */
    public boolean undoAvailable, redoAvailable;

    public EraserView(Context context, StickerView stickerView) {
        super(context);
        stickerData = stickerView.getStickerData();
        originalBitmap = stickerView.bitmap;
        // A copy, so the transparency stays as it was when erasing began.
        bitmapPaint = new Paint(stickerView.bitmapPaint);
        // A mutable copy lets sourceCanvas draw into it. setHasAlpha makes erased pixels show as
        // transparent.
        sourceBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        sourceBitmap.setHasAlpha(true);
        sourceCanvas = new Canvas(sourceBitmap);
    }

    public void setUndoRedoStageChangeListener(UndoRedoStageChangeListener listener) {
        this.listener = listener;
    }

    public void undo() {
        // An empty history changes nothing, but render still runs.
        if (!strokes.isEmpty())
            redoStrokes.add(strokes.remove(strokes.size() - 1));
        render();
    }

    public void redo() {
        if (!redoStrokes.isEmpty())
            strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
        render();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
    }

    /**
     * The erased copy.
     */
    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    /**
     * The sticker's transparency when the eraser started.
     */
    public int getBitmapAlpha() {
        return bitmapPaint.getAlpha();
    }

    /**
     * Draws the original with the strokes left on it and tells the listener what changed.
     */
    public void render() {
        // Starting again from the original brings back pixels that undone strokes had removed.
        sourceCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        sourceCanvas.drawBitmap(originalBitmap, 0, 0, null);
        for (Stroke s : strokes)
            sourceCanvas.drawPath(s.path, s.paint);
        invalidate();

        boolean undo = !strokes.isEmpty(), redo = !redoStrokes.isEmpty();
        // For example, the first stroke turns undo from false to true and fires onUndoAvailable;
        // later strokes keep it true and fire nothing.
        if (listener != null && undo != undoAvailable) {
            if (undo)
                listener.onUndoAvailable();
            else
                listener.onUndoUnavailable();
        }
        if (listener != null && redo != redoAvailable) {
            if (redo)
                listener.onRedoAvailable();
            else
                listener.onRedoUnavailable();
        }
        undoAvailable = undo;
        redoAvailable = redo;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The same transform as the sticker's own drawing, so the copy covers the sticker exactly.
        canvas.concat(stickerData.matrix);
        canvas.drawBitmap(sourceBitmap, stickerData.left, stickerData.top, bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] p = {event.getX(), event.getY()};
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            stickerData.matrix.invert(inverse);
            // Maps screen to bitmap pixels: with an identity matrix and left 400, a touch at x 450
            // lands at bitmap x 50.
            inverse.postTranslate(-stickerData.left, -stickerData.top);
            inverse.mapPoints(p);
            stroke = new Stroke();
            // Converts the width into bitmap pixels: with the sticker scaled up twice, a width of
            // 40 becomes 20.
            stroke.paint.setStrokeWidth(inverse.mapRadius(strokeWidth));
            if (blurRadius > 0)
                stroke.paint.setMaskFilter(new BlurMaskFilter(inverse.mapRadius(blurRadius), BlurMaskFilter.Blur.NORMAL));
            stroke.path.moveTo(p[0], p[1]);
            // Gives the path a segment at the touch point before any move.
            stroke.path.lineTo(p[0], p[1]);
            strokes.add(stroke);
            // A new stroke drops the undone strokes, so they can no longer be redone.
            redoStrokes.clear();
        } else if (action == MotionEvent.ACTION_MOVE && stroke != null) {
            // Reuses the inverse computed at the down event for the whole gesture.
            inverse.mapPoints(p);
            stroke.path.lineTo(p[0], p[1]);
        } else {
            stroke = null;
        }
        // Runs on every event and replays every stroke each time.
        render();
        return true;
    }

    /**
     * One finger stroke in bitmap pixels, with the width and blur it had.
     */
    public static class Stroke {
        public Path path = new Path();
        public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Stroke() {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // DST_OUT clears the copy's pixels wherever the stroke's coverage falls.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
    }

    public interface UndoRedoStageChangeListener {
        void onUndoAvailable();

        void onUndoUnavailable();

        void onRedoAvailable();

        void onRedoUnavailable();
    }
}
