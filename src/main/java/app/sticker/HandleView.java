package app.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.collage.lib.core.common.decorate.DecorateMatrix;

/**
 * A DecorateView that one finger moves. While it is selected it shows its outline, a delete handle
 * at the top-left corner (confirmDelete) and a handle at the bottom-right corner that scales and
 * rotates it about its centre. Subclasses give the content's bounds before the matrix and draw it.
 */
public abstract class HandleView extends DecorateView {
    public static final int MODE_NONE = 0;
    public static final int MODE_DRAG = 1;
    public static final int MODE_SCALE = 2;

    public float handleRadius;
    public Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int mode = MODE_NONE;
    public boolean wasSelected;
    public boolean moved;
    public float downX, downY, lastX, lastY;
    public float centerX, centerY, lastDistance, lastAngle;

    public HandleView(Context context) {
        super(context);
        handleRadius = 12 * getResources().getDisplayMetrics().density;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2);
        outlinePaint.setColor(0xffffffff);
        deletePaint.setColor(0xffe53935);
        scalePaint.setColor(0xff1e88e5);
    }

    /**
     * Where the content lies before the matrix.
     */
    public abstract RectF getContentBounds();

    /**
     * Draws the content; the canvas already holds the matrix.
     */
    public abstract void drawContent(Canvas canvas);

    /**
     * Called when the view gets or loses the selection.
     */
    public void onSelectionChanged(boolean selected) {
    }

    /**
     * Called when a view that was already selected is tapped.
     */
    public void onSelectedTap() {
    }

    @Override
    public void setMatrix(DecorateMatrix decorateMatrix) {
        getData().matrix.set(decorateMatrix);
        invalidate();
    }

    @Override
    public boolean containsPoint(float x, float y) {
        float[] p = {x, y};
        Matrix inverse = new Matrix();
        getData().matrix.invert(inverse);
        inverse.mapPoints(p);
        return getContentBounds().contains(p[0], p[1]);
    }

    /**
     * Selecting one view deselects the other decorations in the same container.
     */
    @Override
    public void setDecorateViewSelected(boolean selected) {
        if (selected == isSelected())
            return;
        setSelected(selected);
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; selected && parent != null && i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child != this && child instanceof DecorateView)
                ((DecorateView) child).setDecorateViewSelected(false);
        }
        onSelectionChanged(selected);
    }

    /**
     * Called by confirmDelete once the view is removed.
     */
    @Override
    public void reset() {
        setDecorateViewSelected(false);
    }

    /**
     * The content's corners on the screen: top-left, top-right, bottom-right, bottom-left.
     */
    public float[] getCorners() {
        RectF r = getContentBounds();
        float[] p = {r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom};
        getData().matrix.mapPoints(p);
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(getData().matrix);
        drawContent(canvas);
        canvas.restore();
        if (isSelected()) {
            float[] p = getCorners();
            canvas.drawLines(new float[]{p[0], p[1], p[2], p[3], p[2], p[3], p[4], p[5],
                    p[4], p[5], p[6], p[7], p[6], p[7], p[0], p[1]}, outlinePaint);
            canvas.drawCircle(p[0], p[1], handleRadius, deletePaint);
            canvas.drawCircle(p[4], p[5], handleRadius, scalePaint);
        }
    }

    /**
     * A touch outside the content and the handles deselects the view and is left to the views
     * below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] p = getCorners();
                wasSelected = isSelected();
                moved = false;
                mode = MODE_NONE;
                downX = lastX = x;
                downY = lastY = y;
                if (wasSelected && Math.hypot(x - p[0], y - p[1]) <= 2 * handleRadius) {
                    confirmDelete(getContext(), this);
                } else if (wasSelected && Math.hypot(x - p[4], y - p[5]) <= 2 * handleRadius) {
                    mode = MODE_SCALE;
                    centerX = (p[0] + p[4]) / 2;
                    centerY = (p[1] + p[5]) / 2;
                    lastDistance = (float) Math.hypot(x - centerX, y - centerY);
                    lastAngle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
                } else if (containsPoint(x, y)) {
                    mode = MODE_DRAG;
                    setDecorateViewSelected(true);
                } else {
                    setDecorateViewSelected(false);
                    return false;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                Matrix m = getData().matrix;
                if (mode == MODE_DRAG) {
                    m.postTranslate(x - lastX, y - lastY);
                } else if (mode == MODE_SCALE) {
                    float distance = (float) Math.hypot(x - centerX, y - centerY);
                    float angle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
                    if (distance >= 1) {
                        m.postScale(distance / lastDistance, distance / lastDistance, centerX, centerY);
                        lastDistance = distance;
                    }
                    m.postRotate(angle - lastAngle, centerX, centerY);
                    lastAngle = angle;
                }
                if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    moved = true;
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (mode == MODE_DRAG && wasSelected && !moved)
                    onSelectedTap();
                mode = MODE_NONE;
                if (onTouchUpListener != null)
                    onTouchUpListener.onTouchUp(getData());
                return true;
        }
        return true;
    }
}
