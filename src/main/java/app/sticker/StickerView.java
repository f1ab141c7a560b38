/*
 * Gives HandleView a bitmap as its content: the bounds before the matrix are the bitmap's
 * rectangle at stickerData's left and top, and getData returns stickerData, so moves and scaling
 * change stickerData.matrix. Selection changes reported by HandleView are passed on to the
 * listener.
 */
package app.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.collage.lib.core.common.decorate.DecorateData;

/**
 * Shows one sticker bitmap, drawn with bitmapPaint (its transparency) through the sticker's
 * matrix. The listener hears when the sticker is selected and deselected.
 */
public class StickerView extends HandleView {
    public Bitmap bitmap;
    public Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public StickerData stickerData = new StickerData();
    public OnStickerSelectListener listener;

    public StickerView(Context context, Bitmap bitmap, OnStickerSelectListener listener) {
        super(context);
        this.bitmap = bitmap;
        this.listener = listener;
    }

    public StickerData getStickerData() {
        return stickerData;
    }

    @Override
    public DecorateData getData() {
        return stickerData;
    }

    @Override
    public RectF getContentBounds() {
        // For example, left 400, top 300 and a 200x100 bitmap give bounds from (400, 300) to (600,
        // 400). Touches and handles are tested against this rectangle.
        return new RectF(stickerData.left, stickerData.top,
                stickerData.left + bitmap.getWidth(), stickerData.top + bitmap.getHeight());
    }

    @Override
    public void drawContent(Canvas canvas) {
        // Skips a null or recycled bitmap, which Canvas would refuse to draw.
        if (bitmap != null && !bitmap.isRecycled())
            canvas.drawBitmap(bitmap, stickerData.left, stickerData.top, bitmapPaint);
    }

    /**
     * 0 (clear) to 255 (opaque).
     */
    public void setBitmapAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidate();
    }

    public int getBitmapAlpha() {
        return bitmapPaint.getAlpha();
    }

    public void setViewSelected(boolean selected) {
        setDecorateViewSelected(selected);
    }

    @Override
    public void onSelectionChanged(boolean selected) {
        // Restored stickers have no listener, so their selection changes go unreported.
        if (listener == null)
            return;
        if (selected)
            listener.onSelected(this);
        else
            listener.onDeselected(this);
    }

    public interface OnStickerSelectListener {
        void onSelected(StickerView view);

        void onDeselected(StickerView view);
    }
}
