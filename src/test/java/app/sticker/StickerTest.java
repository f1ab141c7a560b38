/*
 * Exercises sticker placement with Robolectric on a native canvas, before each test building an
 * activity whose root holds a sticker container and, above it, an empty box with a generated id
 * for the picker fragment. pick() opens the picker through the shared StickerManager and taps its
 * first item, leaving the new sticker as the container's last child. Touches go to the container
 * rather than the sticker, so the container's own handling decides which sticker or handle a touch
 * reaches. The calls list records the select and deselect callbacks in the order they fire.
 */
package app.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;

import app.sticker.eraser.EraserOptionDialog;
import app.sticker.eraser.EraserView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTest {
    FragmentActivity activity;
    FrameLayout container;
    /**
     * Generated at run time so the picker box can serve as the fragment's container without a
     * layout resource.
     */
    int pickerId = View.generateViewId();
    StickerManager manager = new StickerManager();
    /**
     * Filled by the listener passed in pick(); tests compare it with the expected callback
     * sequence.
     */
    List<String> calls = new ArrayList<>();
    float cx, cy;

    @Before
    public void setUp() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
        activity = controller.get();
        FrameLayout root = new FrameLayout(activity);
        container = new FrameLayout(activity);
        FrameLayout pickerBox = new FrameLayout(activity);
        pickerBox.setId(pickerId);
        root.addView(container);
        root.addView(pickerBox);
        activity.setContentView(root);
        controller.start().resume().visible();
        // Read only after visible(), because the container has no size before layout; the first
        // sticker is expected to appear centred on this point.
        cx = container.getWidth() / 2f;
        cy = container.getHeight() / 2f;
    }

    /** Opens the picker and picks the first sticker (100 x 100). */
    StickerView pick() {
        manager.openStickerPicker(activity, container, pickerId, new StickerView.OnStickerSelectListener() {
            public void onSelected(StickerView view) { calls.add("selected"); }
            public void onDeselected(StickerView view) { calls.add("deselected"); }
        });
        GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentByTag(StickerManager.PICKER_TAG).getView();
        // Position 0 is the first sticker; the item view is built fresh from the adapter only so
        // the click has a view to report.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Runs work the click posted to the main looper, so the sticker is already in the
        // container when it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        return (StickerView) container.getChildAt(container.getChildCount() - 1);
    }

    static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position matter to
        // the views under test.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * The whole gesture jumps to its end in a single move event, so drag logic sees one step.
     */
    static void stroke(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * Clicks a button of the most recent alert dialog, then idles the looper so the click handlers
     * and the dismissal run before the test asserts.
     */
    void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragMovesHandleScalesAndRotatesDeleteAsks() {
        StickerView s = pick();
        final List<Object> touchUps = new ArrayList<>();
        s.setOnDecorateViewTouchUp(touchUps::add);
        stroke(container, cx, cy, cx + 30, cy + 20);
        // The 100 x 100 sticker starts centred, and index 4 of the corners lies 50 px right of the
        // centre, so subtracting 50 gives the centre x after the 30 px drag.
        assertEquals(cx + 30, s.getCorners()[4] - 50, 0.01);
        // The listener receives the sticker's own data object, not a copy of it.
        assertSame(s.getData(), touchUps.get(0));

        // Corner at 45 degrees and 70.7 px from the centre, pulled to 90 degrees and 100 px.
        stroke(container, cx + 80, cy + 70, cx + 30, cy + 120);
        // Measured from the dragged centre (cx + 30, cy + 20), the pull scales by 100 / 70.7 ≈
        // 1.41 and turns by 45 degrees, so that corner ends exactly under the finger.
        float[] p = s.getCorners();
        assertEquals(cx + 30, p[4], 0.01);
        assertEquals(cy + 120, p[5], 0.01);

        // A tap on the first corner asks before deleting: the negative button keeps the sticker
        // and the positive one removes it, after which the callbacks hold exactly one select and
        // one deselect.
        touch(container, MotionEvent.ACTION_DOWN, p[0], p[1]);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, container.getChildCount());
        touch(container, MotionEvent.ACTION_DOWN, p[0], p[1]);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, container.getChildCount());
        assertEquals(Arrays.asList("selected", "deselected"), calls);
    }

    @Test
    public void sizeAndHardnessDialogsChangeTheStroke() {
        // The eraser wraps the picked sticker, and each dialog reports its seek bar progress
        // through the lambda, so progress 10 and 5 set a stroke width of 10 and a blur radius of
        // 5.
        final EraserView e = new EraserView(activity, pick());
        EraserOptionDialog.show(activity, EraserOptionDialog.Mode.SIZE, 40, v -> e.setStrokeWidth(v));
        ((SeekBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setProgress(10);
        EraserOptionDialog.show(activity, EraserOptionDialog.Mode.HARDNESS, 0, v -> e.setBlurRadius(v));
        ((SeekBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setProgress(5);
        // A horizontal stroke 100 px long through the centre; point (50, 50) of the 100 x 100
        // source lies on it.
        stroke(e, cx - 50, cy, cx + 50, cy);
        Bitmap b = e.getSourceBitmap();
        // 10 px wide with a blurred edge: 7 px off the line is half cleared, 15 px is untouched.
        assertTrue(Color.alpha(b.getPixel(50, 50)) < 64);
        int edge = Color.alpha(b.getPixel(50, 57));
        assertTrue(edge > 64 && edge < 250);
        assertEquals(255, Color.alpha(b.getPixel(50, 65)));
    }

    @Test
    public void transparencyShowsWhenDrawn() {
        StickerView s = pick();
        s.setBitmapAlpha(100);
        Bitmap out = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws only the sticker into a container-sized bitmap; with alpha 100, the centre pixel
        // is expected at alpha 100, within 1 for rounding.
        s.draw(new Canvas(out));
        assertEquals(100, Color.alpha(out.getPixel((int) cx, (int) cy)), 1);
    }
}
