/*
 * Shows a bitmap fitted into a view and lets touch drags move or resize a crop rectangle, then
 * reports that rectangle in the bitmap's own pixels. The fragment keeps the bitmap and passes it
 * to CropView in onCreateView, so setBitmap works before or after the view exists. CropView keeps
 * a matrix from bitmap pixels to view coordinates, the bitmap's on-screen rectangle, and a crop
 * rectangle held inside it in view coordinates. getCropRect maps that rectangle back through the
 * inverse matrix. The Cancel button goes through onBackPressed, so Cancel and Back both end in
 * onCancel.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.collage.halloween.photo.editor.R;

/**
 * Shows a bitmap with a crop rectangle that a drag inside moves and a drag at a corner resizes;
 * Crop hands the rectangle, in the bitmap's pixels, to the listener, and Cancel or Back cancel.
 */
public class CropFragment extends Fragment {

    public interface CropListener {
        void onCancel();

        void onCrop(int left, int top, int right, int bottom);
    }

    public CropListener cropListener;
    public Bitmap bitmap;
    public CropView cropView;

    public void setCropListener(CropListener cropListener) {
        this.cropListener = cropListener;
    }

    /**
     * null lets go of the bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        // Kept here so that onCreateView can hand it to a CropView created later.
        this.bitmap = bitmap;
        if (cropView != null)
            cropView.setBitmap(bitmap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop, container, false);
        cropView = (CropView) view.findViewById(R.id.crop_view);
        // The bitmap may still be null here; fit then returns early and onDraw draws nothing.
        cropView.setBitmap(bitmap);
        view.findViewById(R.id.button_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        view.findViewById(R.id.button_crop_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // r is null while there is no bitmap, and then Crop does nothing.
                Rect r = cropView.getCropRect();
                if (cropListener != null && r != null)
                    cropListener.onCrop(r.left, r.top, r.right, r.bottom);
            }
        });
        return view;
    }

    public void onBackPressed() {
        if (cropListener != null)
            cropListener.onCancel();
    }

    /**
     * The bitmap fitted into the view, with the area outside the crop rectangle shaded. The
     * rectangle starts as the whole bitmap and stays inside it.
     */
    public static class CropView extends View {
        public Bitmap bitmap;
        /**
         * Set only by fit, and used both to draw and, inverted, to convert the crop rectangle back
         * to bitmap pixels.
         */
        public Matrix matrix = new Matrix();
        public RectF imageRect = new RectF();
        /**
         * In view coordinates, not bitmap pixels.
         */
        public RectF cropRect = new RectF();
        public Paint shadePaint = new Paint();
        public Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * What the current drag changes: 0-3 the corners from top-left clockwise, 4 the
         * position, -1 nothing.
         */
        public int mode = -1;
        /**
         * The previous touch position, updated on every event; a move drag shifts the rectangle by
         * the change since then.
         */
        public float lastX, lastY;
        /**
         * 24 dp, e.g. 48 px at density 2: the grab distance around a corner and also the smallest
         * side a corner drag leaves the rectangle.
         */
        public float handleSize;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            handleSize = 24 * getResources().getDisplayMetrics().density;
            shadePaint.setColor(0x99000000);
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(handleSize / 8);
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            // fit also resets the crop rectangle to the whole image, so a new bitmap drops any
            // earlier crop.
            fit();
            invalidate();
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // A size change also resets the crop rectangle to the whole bitmap.
            fit();
        }

        public void fit() {
            // Before layout the width is 0; onSizeChanged calls fit again once the view has a
            // size.
            if (bitmap == null || getWidth() == 0)
                return;
            RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // CENTER scales evenly and centres: a 1000x500 bitmap in an 800x800 view gets scale
            // 0.8 and lands at (0, 200, 800, 600).
            matrix.setRectToRect(source, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            matrix.mapRect(imageRect, source);
            cropRect.set(imageRect);
        }

        /**
         * The crop rectangle in the bitmap's pixels; null without a bitmap.
         */
        public Rect getCropRect() {
            if (bitmap == null)
                return null;
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            RectF r = new RectF(cropRect);
            inverse.mapRect(r);
            // Rounded and clamped to the bitmap; in the example above, a crop rectangle of (0,
            // 200, 800, 600) comes back as (0, 0, 1000, 500).
            return new Rect(Math.max(0, Math.round(r.left)), Math.max(0, Math.round(r.top)),
                    Math.min(bitmap.getWidth(), Math.round(r.right)), Math.min(bitmap.getHeight(), Math.round(r.bottom)));
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Drawing a recycled bitmap would throw, so a released bitmap draws nothing.
            if (bitmap == null || bitmap.isRecycled())
                return;
            canvas.drawBitmap(bitmap, matrix, null);
            // Top and bottom bands span the full width, while the side bands span only between the
            // crop's top and bottom, so no area is shaded twice.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
            canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
            canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
            canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
            canvas.drawRect(cropRect, linePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    float[] corners = {cropRect.left, cropRect.top, cropRect.right, cropRect.top,
                            cropRect.right, cropRect.bottom, cropRect.left, cropRect.bottom};
                    // Inside the rectangle means move; the corner test runs after it, so a corner
                    // wins, even slightly outside the rectangle, and of two corners in reach the
                    // later index wins.
                    mode = cropRect.contains(x, y) ? 4 : -1;
                    for (int i = 0; i < 4; i++) {
                        // A square 2 * handleSize wide around each corner.
                        if (Math.abs(x - corners[2 * i]) < handleSize && Math.abs(y - corners[2 * i + 1]) < handleSize)
                            mode = i;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == 4) {
                        // dx is clamped so no side leaves the image: with the crop 10 px right of
                        // the image's left edge, a finger move of -30 shifts it by only -10.
                        float dx = Math.max(imageRect.left - cropRect.left, Math.min(x - lastX, imageRect.right - cropRect.right));
                        float dy = Math.max(imageRect.top - cropRect.top, Math.min(y - lastY, imageRect.bottom - cropRect.bottom));
                        cropRect.offset(dx, dy);
                    } else if (mode >= 0) {
                        // The dragged corner follows the finger, inside the bitmap and no closer
                        // than one handle to the opposite corner.
                        if (mode == 0 || mode == 3)
                            cropRect.left = Math.max(imageRect.left, Math.min(x, cropRect.right - handleSize));
                        else
                            cropRect.right = Math.min(imageRect.right, Math.max(x, cropRect.left + handleSize));
                        // Modes 0 and 1 are the top corners, as 0 and 3 are the left ones above.
                        if (mode == 0 || mode == 1)
                            cropRect.top = Math.max(imageRect.top, Math.min(y, cropRect.bottom - handleSize));
                        else
                            cropRect.bottom = Math.min(imageRect.bottom, Math.max(y, cropRect.top + handleSize));
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // With mode -1, later moves change nothing until the next down.
                    mode = -1;
                    break;
            }
            // Stored on DOWN too, so the first move's change is measured from the touch-down
            // point.
            lastX = x;
            lastY = y;
            // Taking every event, DOWN included, keeps the rest of the gesture coming to this
            // view.
            return true;
        }
    }
}
