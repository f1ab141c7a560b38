/*
 * Edits tilt shift settings on a copy and previews them live. setBitmaps supplies the full picture
 * and the blurred preview that TiltView draws. TiltView fits the picture into itself, draws it,
 * then has TiltShiftRenderer draw the preview over it with the current params. One finger sets the
 * region's centre and two fingers its size, both as fractions of the fitted picture; the mode
 * buttons change only the mode. Ok hands the listener a copy of the params, and cancel just calls
 * onCancel.
 */
package app.effect.tiltshift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.collage.halloween.photo.editor.R;

/**
 * Tilt shift controls: shows the picture with its blurred copy outside the sharp region, lets
 * the user choose the mode and drag the region (two fingers set its size), and hands the
 * settings to the listener on ok, or drops them on cancel.
 */
public class TiltShiftFragment extends Fragment implements View.OnClickListener {

    public interface TiltShiftListener {
        void onCancel();

        void onApply(TiltShiftParams params);
    }

    public Bitmap sourceBitmap;
    public Bitmap previewBitmap;
    public TiltShiftParams params = new TiltShiftParams();
    public TiltShiftListener listener;
    public TiltView tiltView;

    public void setBitmaps(Bitmap sourceBitmap, Bitmap previewBitmap) {
        this.sourceBitmap = sourceBitmap;
        this.previewBitmap = previewBitmap;
    }

    /**
     * Works on a copy. Tilt shift that is off starts as a band, since opening the screen asks
     * for one.
     */
    public void setParams(TiltShiftParams params) {
        // Copied, so drags here never change the caller's object until ok.
        this.params = new TiltShiftParams(params);
        if (this.params.mode == TiltShiftParams.TiltShiftMode.NONE)
            this.params.mode = TiltShiftParams.TiltShiftMode.LINEAR;
    }

    public void setListener(TiltShiftListener listener) {
        this.listener = listener;
    }

    public void apply() {
        // A copy again, so later drags here do not change what the listener kept.
        if (listener != null)
            listener.onApply(new TiltShiftParams(params));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tilt_shift, container, false);
        tiltView = new TiltView(getActivity());
        ((ViewGroup) view.findViewById(R.id.tilt_preview_container)).addView(tiltView);
        int[] buttons = {R.id.button_tilt_cancel, R.id.button_tilt_none, R.id.button_tilt_band,
                R.id.button_tilt_circle, R.id.button_tilt_ok};
        for (int id : buttons)
            view.findViewById(id).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_tilt_ok) {
            apply();
        } else if (id == R.id.button_tilt_cancel) {
            if (listener != null)
                listener.onCancel();
        } else {
            // Ok and cancel are handled above, so the only other button, none, falls to the last
            // branch.
            if (id == R.id.button_tilt_band) params.mode = TiltShiftParams.TiltShiftMode.LINEAR;
            else if (id == R.id.button_tilt_circle) params.mode = TiltShiftParams.TiltShiftMode.RADIAL;
            else params.mode = TiltShiftParams.TiltShiftMode.NONE;
            // Only the mode changes; the region's centre and size are kept.
            tiltView.invalidate();
        }
    }

    /**
     * The picture fitted into the view with tilt shift drawn over it; touches move the region.
     */
    public class TiltView extends View {
        /**
         * Recomputed on each draw; touches read it to turn positions into fractions.
         */
        public RectF frame = new RectF();
        public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        public TiltView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (sourceBitmap == null || previewBitmap == null) return;
            // The smaller scale fits the picture: 1000x500 in an 800x800 view gives 0.8 and a
            // frame of (0, 200, 800, 600).
            float scale = Math.min((float) getWidth() / sourceBitmap.getWidth(), (float) getHeight() / sourceBitmap.getHeight());
            float w = sourceBitmap.getWidth() * scale, h = sourceBitmap.getHeight() * scale;
            frame.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            canvas.save();
            // The renderer then draws from the origin over the fitted size.
            canvas.translate(frame.left, frame.top);
            canvas.drawBitmap(sourceBitmap, null, new RectF(0, 0, w, h), paint);
            // The size is truncated to whole pixels.
            TiltShiftRenderer.render(canvas, previewBitmap, (int) w, (int) h, params);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The frame stays empty until the first draw, so earlier touches are ignored.
            if (frame.isEmpty()) return false;
            if (event.getPointerCount() > 1) {
                float d = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                // Half the finger distance over the frame's shorter side: fingers 300 px apart on
                // an 800x400 frame give 150 / 400 = 0.375.
                params.size = d / 2 / Math.min(frame.width(), frame.height());
            } else {
                // Clamped to 0-1, so a finger outside the picture pins the centre to its edge.
                params.centerX = Math.max(0, Math.min(1, (event.getX() - frame.left) / frame.width()));
                params.centerY = Math.max(0, Math.min(1, (event.getY() - frame.top) / frame.height()));
            }
            invalidate();
            // Taking every event keeps the rest of the gesture coming here.
            return true;
        }
    }
}
