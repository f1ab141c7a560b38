/*
 * Robolectric tests that drive the effects screen (EffectCallbacks and the EffectFragment it
 * holds) through clicks and list taps on a 40x40 checkerboard, then compare the preview's pixels.
 * setUp makes AsyncTaskBase run tasks inline and drains the main looper, so every effect has
 * landed before an assertion reads the preview. The tests cover items refused without Pro, cancel,
 * ok, back and reset, the tilt-shift panel, and params coming back from saved state.
 * EffectFiltersTest reuses host, setUp, click, idle and pixels, and the static
 * EffectConfig.proUnlocked is put back after each test.
 */
package app.effect.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.collage.halloween.photo.editor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.common.AsyncTaskBase;
import app.effect.tiltshift.TiltShiftFragment;
import app.effect.tiltshift.TiltShiftParams;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectCallbacksTest {
    /**
     * View id given to the FrameLayout in host and used as the container the effects fragment is
     * added into.
     */
    static final int CONTAINER = 100;
    ActivityController<FragmentActivity> controller;
    EffectCallbacks callbacks;
    EffectFragment fragment;
    Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);

    /** A host as FrameActivity is one: the effects screen added by tag into a container. */
    static ActivityController<FragmentActivity> host(Bundle state) {
        // The container is set as content before start(), so that when create(state) restores the
        // fragment it has its container view to attach to.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).create(state);
        FrameLayout container = new FrameLayout(c.get());
        container.setId(CONTAINER);
        c.get().setContentView(container);
        return c.start().postCreate(state).resume().visible();
    }

    @Before
    public void setUp() {
        // Tasks run on the calling thread; together with idle() this makes effect results appear
        // in a fixed order.
        AsyncTaskBase.executor = Runnable::run;
        // i % 40 is the column and i / 40 the row; the parity of their sum picks one of the two
        // colours, so neighbours always differ.
        for (int i = 0; i < 1600; i++) // a fine checkerboard, so blur shows
            photo.setPixel(i % 40, i / 40, (i % 40 + i / 40) % 2 == 0 ? 0xFFC04020 : 0xFF3080E0);
        controller = host(null);
        callbacks = new EffectCallbacks();
        // The tag is what savedStateBringsParamsBack looks the fragment up by after the activity
        // is rebuilt.
        controller.get().getSupportFragmentManager().beginTransaction().add(CONTAINER, callbacks, "FULL_FRAGMENT").commitNow();
        // effectFragment is read only after the looper has been drained.
        callbacks.setImage(photo, new EffectParams());
        idle();
        fragment = callbacks.effectFragment;
    }

    @After
    public void tearDown() {
        // A static flag outlives the test, and listsRenderFreeItemsAndRefuseProOnes sets it to
        // true.
        EffectConfig.proUnlocked = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Row-major: the pixel at column x and row y sits at index y * width + x.
     */
    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    /**
     * The preview's bitmap, read from the drawable the effect_preview ImageView shows.
     */
    int[] preview() {
        return pixels(((BitmapDrawable) ((ImageView) callbacks.getView().findViewById(R.id.effect_preview)).getDrawable()).getBitmap());
    }

    /**
     * Calls the fragment's click handler directly with the view, then drains the looper.
     */
    void click(int id) {
        callbacks.myClickHandler(callbacks.getView().findViewById(id));
        idle();
    }

    /**
     * Scrolls first and idles, so the holder at that position is laid out before it is clicked.
     */
    EffectAdapter tap(int listId, int position) {
        RecyclerView list = callbacks.getView().findViewById(listId);
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return (EffectAdapter) list.getAdapter();
    }

    @Test
    public void listsRenderFreeItemsAndRefuseProOnes() {
        // Each row holds the button opening a page, that page's list, and a position that is
        // refused without Pro: 39 for filters, 4 for the others.
        int[][] lists = {{R.id.button_fx, R.id.filter_RecyclerView, 39}, {R.id.button_frame, R.id.border_RecyclerView, 4},
                {R.id.button_light, R.id.overlay_RecyclerView, 4}, {R.id.button_texture, R.id.texture_RecyclerView, 4}};
        for (int[] list : lists) {
            click(list[0]);
            int[] before = preview();
            ShadowToast.reset();
            // A refused item leaves the selection at 0, shows the Pro toast and keeps the preview
            // as it was.
            assertEquals(0, tap(list[1], list[2]).getSelected());
            assertEquals("This item is part of the Pro version.", ShadowToast.getTextOfLatestToast());
            assertArrayEquals(before, preview());

            // Position 1 is free and changes the preview; on the filter list it turns the first
            // pixel grey, with equal red, green and blue.
            tap(list[1], 1);
            assertFalse(Arrays.equals(before, preview()));
            if (list[1] == R.id.filter_RecyclerView) {
                int c = preview()[0];
                assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
            }
        }
        // Once unlocked, position 4 is selected and stored as the texture index.
        fragment.setProUnlocked(true);
        assertEquals(4, tap(R.id.texture_RecyclerView, 4).getSelected());
        assertEquals(4, fragment.params.textureIndex);
    }

    @Test
    public void cancelRevertsOkKeepsBackCancelsResetClears() {
        click(R.id.button_fx);
        tap(R.id.filter_RecyclerView, 1);
        // Cancel puts the filter index back to 0 and returns the switcher to child 1.
        click(R.id.button_lib_cancel);
        assertEquals(0, fragment.params.filterIndex);
        assertEquals(1, fragment.viewSwitcher.getDisplayedChild());

        click(R.id.button_fx);
        tap(R.id.filter_RecyclerView, 2);
        click(R.id.button_lib_ok);
        assertEquals(1, fragment.viewSwitcher.getDisplayedChild());
        assertEquals(2, fragment.params.filterIndex);

        click(R.id.button_brightness);
        fragment.seekBar.setProgress(80);
        // The first back closes the open slider and puts the value back to 50; the second returns
        // false because nothing is left to close.
        assertTrue(callbacks.onBackPressed());
        idle();
        assertEquals(50, fragment.params.getEffect());
        assertFalse(callbacks.onBackPressed());

        // Reset clears the filter index, and the preview equals the untouched photo.
        click(R.id.button_filter_reset);
        assertEquals(0, fragment.params.filterIndex);
        assertArrayEquals(pixels(photo), preview());
    }

    @Test
    public void tiltShiftFromTheFilterPageShowsItsPanelCancelDropsAndApplyKeepsTheMovedSharpBand() {
        click(R.id.button_fx);
        assertTrue(callbacks.getView().findViewById(R.id.button_tilt_shift).isShown());
        click(R.id.button_tilt_shift);
        TiltShiftFragment tilt = fragment.tiltShiftFragment;
        View panel = tilt.getView();
        // The panel must be shown and laid out with a non-zero size.
        assertTrue(panel.isShown() && panel.getWidth() > 0 && panel.getHeight() > 0);
        panel.findViewById(R.id.button_tilt_cancel).performClick();
        idle();
        // Cancel removes the panel and leaves the preview unchanged.
        assertFalse(tilt.isAdded());
        assertArrayEquals(pixels(photo), preview());

        click(R.id.button_fx);
        click(R.id.button_tilt_shift);
        TiltShiftFragment.TiltView view = fragment.tiltShiftFragment.tiltView;
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888))); // as the screen does
        RectF f = view.frame; // the band (16 rows) moves from row 20 up to row 15
        // A single ACTION_DOWN inside the band is enough to move it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, f.centerX(), f.top + f.height() * 3 / 8, 0));
        fragment.tiltShiftFragment.getView().findViewById(R.id.button_tilt_ok).performClick();
        idle();
        assertEquals(TiltShiftParams.TiltShiftMode.LINEAR, fragment.params.tiltShiftParams.mode);
        int[] out = preview(), in = pixels(photo);
        // Row 15 (indices 600 to 639) stays sharp and equal to the photo; row 25 lies outside the
        // band and is blurred.
        assertArrayEquals(Arrays.copyOfRange(in, 15 * 40, 16 * 40), Arrays.copyOfRange(out, 15 * 40, 16 * 40));
        assertFalse(Arrays.equals(Arrays.copyOfRange(in, 25 * 40, 26 * 40), Arrays.copyOfRange(out, 25 * 40, 26 * 40)));
    }

    @Test
    public void savedStateBringsParamsBack() {
        click(R.id.button_fx);
        tap(R.id.filter_RecyclerView, 2);
        click(R.id.button_contrast);
        fragment.seekBar.setProgress(70);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // A parcel round trip makes the state go through the same writing and reading as when the
        // process is rebuilt.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        FragmentActivity again = host(Bundle.CREATOR.createFromParcel(parcel)).get();
        idle();
        EffectParams restored = ((EffectCallbacks) again.getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT")).effectFragment.params;
        assertEquals(2, restored.filterIndex);
        // The contrast slider's 70 comes back through getFrame.
        assertEquals(70, restored.getFrame());
    }
}
