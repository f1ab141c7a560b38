/*
 * Robolectric tests drive the frame editor end to end and check what it renders, its image matrix
 * and the files it saves. Set-up writes a red-and-green photo and a blue photo into a fake media
 * store, opens the home screen, clicks its frame button and answers the photo pick, and then
 * builds the editor from the intent the home screen starts. Tests read results by drawing the
 * canvas view into a fresh bitmap and sampling pixels with a loose colour match. The helpers share
 * state: pick() always returns the file at bluePath, and touch() advances a shared clock.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;
import com.collage.halloween.photo.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.common.AsyncTaskBase;
import app.sticker.StickerManager;
import app.sticker.StickerView;
import app.text.TextManager;
import app.text.TextStickerView;
import app.image.BitmapLoader;
import testutil.FakeMediaStore;

/**
 * Native graphics mode makes Canvas drawing and getPixel produce real pixels, which every colour
 * assertion here depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameActivityTest {
    /**
     * The editor under test, built fresh for each test in setUp.
     */
    FrameActivity activity;
    /**
     * The editor's canvas view, read only after the first idle so that set-up work has run.
     */
    FrameActivity.PipCanvasView pip;
    /**
     * The file that pick() returns as the chosen image; tests reassign it to pick another image or
     * a path that does not exist.
     */
    String bluePath;
    /**
     * Event clock for touch(), raised by 20 on each event so every event comes later than the one
     * before it.
     */
    long time;

    @Before
    public void setUp() throws Exception {
        // Any task handed to this executor runs at once on the calling thread, so work queued
        // through it is done when the queuing call returns.
        AsyncTaskBase.executor = Runnable::run;
        FakeMediaStore.install();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The photo: red left half, green right half.
        String path = FakeMediaStore.addImage(dir, 300, 200, Color.RED, 0);
        // The decoded bitmap is copied as mutable ARGB_8888 because a Canvas can only draw into a
        // mutable bitmap.
        Bitmap halves = BitmapLoader.decode(path, 300).copy(Bitmap.Config.ARGB_8888, true);
        // Paints x 150 to 300, which is the right half of the 300-pixel-wide photo, so the left
        // half stays red.
        new Canvas(halves).drawRect(150, 0, 300, 200, new Paint() {{ setColor(Color.GREEN); }});
        // Rewritten as PNG, which is lossless, so the file keeps exact red and green for the pixel
        // checks.
        try (FileOutputStream out = new FileOutputStream(path)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A portrait 200x300 image, unlike the landscape photo, that pick() returns unless a test
        // changes bluePath.
        bluePath = FakeMediaStore.addImage(dir, 200, 300, Color.BLUE, 0);

        MainCollageActivity home = Robolectric.buildActivity(MainCollageActivity.class).setup().get();
        home.findViewById(R.id.button_home_frame).performClick();
        // The frame button starts a picker for result; replying with photoId 1 and orientation 0
        // makes the home screen start the editor.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photoId", new long[]{1}).putExtra("photoOri", new int[]{0}));
        // The editor is built from the very intent the home screen started, so its extras are the
        // ones it sends in real use.
        activity = Robolectric.buildActivity(FrameActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        // Runs queued main-looper work so the photo is loaded and laid out before the view is
        // read.
        idle();
        pip = activity.pipView;
    }

    void idle() {
        // Runs every task queued on the main looper, including tasks those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int pixel(PointF p) {
        return pixel(p.x, p.y);
    }

    int pixel(float x, float y) {
        // Redraws the whole view on each call, so the sample shows the current state; coordinates
        // are truncated to whole pixels and must lie inside the view.
        Bitmap shot = Bitmap.createBitmap(pip.getWidth(), pip.getHeight(), Bitmap.Config.ARGB_8888);
        pip.draw(new Canvas(shot));
        return shot.getPixel((int) x, (int) y);
    }

    /**
     * Each RGB channel must be within 39 of the expected one and alpha above 200; the expected
     * alpha is ignored. For example 0xffdd1010 against red differs by 34, 16 and 16, so it passes.
     */
    static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40 && Color.alpha(color) > 200;
    }

    PointF maskPoint(float fx, float fy) {
        // Maps fractions of the frame rectangle to view coordinates; (0.1, 0.5) is a tenth of the
        // way in from the left edge at mid height, which lies over the photo's red half while the
        // photo is unflipped.
        return new PointF(pip.frameRect.left + fx * pip.frameRect.width(), pip.frameRect.top + fy * pip.frameRect.height());
    }

    /** A touch on the canvas with one pointer per x, y pair. */
    void touch(int action, float... xy) {
        // Each x, y pair is one pointer; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, so pointer 0 keeps id 0 from ACTION_DOWN through
            // the later events.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Sent straight to the canvas view, with down time 0, the next clock value, no meta state
        // and precision 1.
        pip.dispatchTouchEvent(MotionEvent.obtain(0, time += 20, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * ACTION_POINTER_DOWN with pointer index 1 packed into the index bits, which is the event for
     * a second finger landing.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    float value(int index) {
        // Reads one of the nine matrix entries, chosen with a Matrix constant such as MTRANS_X.
        float[] v = new float[9];
        activity.imageMatrix.getValues(v);
        return v[index];
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idles after the click so that work the click posts has finished before the test checks
        // anything.
        idle();
    }

    void seek(int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        // setProgress fires only the bar's change callback, so stop-tracking is called directly to
        // run what the editor does when a user lets go; no idle follows.
        bar.setProgress(progress);
        activity.seekBarChangeListener.onStopTrackingTouch(bar);
    }

    void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    File savedFile() {
        // listFiles gives null when the folder is missing or is not a directory, and this returns
        // null in that case or when the folder is empty; otherwise it returns the last entry in
        // listing order.
        File[] files = new File(Environment.getExternalStorageDirectory(), "HalloweenPhotoEditor").listFiles();
        return files == null || files.length == 0 ? null : files[files.length - 1];
    }

    @Test
    public void opensInFrameOneAndShowsTheTappedFrame() {
        // The editor starts on frame 1; the red photo shows in the mask, and 3 px left of the
        // mask's top-left corner the frame art shows, matched against pixel (2, 2) of the frame
        // bitmap.
        assertEquals(1, activity.selectedFrame);
        assertTrue(near(pixel(maskPoint(0.1f, 0.5f)), Color.RED));
        int frameOne = pixel(pip.frameRect.left - 3, pip.frameRect.top);
        assertTrue(near(frameOne, activity.frameBitmap.getPixel(2, 2)));

        RecyclerView list = activity.findViewById(R.id.pip_recyler);
        // Item 3 switches to frame 3, and the border pixel must change to that frame's art while
        // the photo stays in place.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(3, activity.selectedFrame);
        assertTrue(near(pixel(maskPoint(0.1f, 0.5f)), Color.RED));
        int frameTwo = pixel(pip.frameRect.left - 3, pip.frameRect.top);
        assertTrue(near(frameTwo, activity.frameBitmap.getPixel(2, 2)) && !near(frameTwo, frameOne));

        // With item 0 the photo fills the view's left side and the top corner stays fully
        // transparent.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(0, activity.selectedFrame);
        assertTrue(near(pixel(10, pip.getHeight() / 2f - 10), Color.RED));
        assertEquals(0, Color.alpha(pixel(10, 10)));
    }

    @Test
    public void dragPinchAndRotate() {
        // A drag that starts at (5, 5), outside the mask, must leave the translation unchanged;
        // one that starts at the mask centre moves it by exactly the 20 px dragged.
        float x = value(Matrix.MTRANS_X);
        PointF in = maskPoint(0.5f, 0.5f);
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_MOVE, 25, 5);
        touch(MotionEvent.ACTION_UP, 25, 5);
        assertEquals(x, value(Matrix.MTRANS_X), 0.01);
        touch(MotionEvent.ACTION_DOWN, in.x, in.y);
        touch(MotionEvent.ACTION_MOVE, in.x + 20, in.y);
        touch(MotionEvent.ACTION_UP, in.x + 20, in.y);
        assertEquals(x + 20, value(Matrix.MTRANS_X), 0.01);

        // Pinch: the second finger moves away; the image grows about the mask centre.
        float[] mask = pip.getOverlayCenter().clone(), p = mask.clone();
        // The mask centre is mapped back into image coordinates, so after the pinch one can check
        // that the same image point still lies under the mask centre.
        Matrix inverse = new Matrix();
        activity.imageMatrix.invert(inverse);
        inverse.mapPoints(p);
        float scale = value(Matrix.MSCALE_X);
        // The fingers start 200 px apart and the second ends at x 300, 280 px away, a 1.4 ratio,
        // so the scale must pass 1.1 times its old value.
        touch(MotionEvent.ACTION_DOWN, 20, 150);
        touch(SECOND_DOWN, 20, 150, 220, 150);
        for (int i = 1; i <= 4; i++)
            touch(MotionEvent.ACTION_MOVE, 20, 150, 220 + 20 * i, 150);
        assertTrue(value(Matrix.MSCALE_X) > scale * 1.1f);
        activity.imageMatrix.mapPoints(p);
        // Within half a pixel the zoom keeps the mask centre fixed on the same image point.
        assertArrayEquals(mask, p, 0.5f);

        // Rotation: the second finger turns about the first; near a right angle it snaps and the
        // guides show.
        touch(MotionEvent.ACTION_DOWN, 20, 150);
        // A new two-finger gesture whose start vector is (200, 0).
        touch(SECOND_DOWN, 20, 150, 220, 150);
        // Vector (141, 141) turns 45 degrees, which the matrix reports as -45 within 1 degree.
        touch(MotionEvent.ACTION_MOVE, 20, 150, 161, 291);
        assertEquals(-45, pip.getRotationDegrees(activity.imageMatrix), 1);
        // Vector (7, 200) is about 88 degrees, near enough to a right angle to snap to exactly -90
        // with the guides on.
        touch(MotionEvent.ACTION_MOVE, 20, 150, 27, 350);
        assertEquals(-90, pip.getRotationDegrees(activity.imageMatrix), 0);
        assertTrue(pip.guideVisible);
        // Vector (-200, 7) is about 178 degrees; only the magnitude is checked, since a half turn
        // can be reported as 180 or -180.
        touch(MotionEvent.ACTION_MOVE, 20, 150, -180, 157);
        assertEquals(180, Math.abs(pip.getRotationDegrees(activity.imageMatrix)), 0);
    }

    @Test
    public void layoutButtonsTurnFlipAndReset() {
        // Centring in the layout panel gives a baseline matrix; flipper child 1 is that panel.
        click(R.id.button_pip_layout);
        click(R.id.nocrop_center);
        Matrix start = new Matrix(activity.imageMatrix);
        assertEquals(1, activity.toolFlipper.getDisplayedChild());
        click(R.id.button_straighten_rotate_right);
        assertEquals(-90, pip.getRotationDegrees(activity.imageMatrix), 0);
        // Turning left undoes the right turn, so the flips below act on an unrotated image.
        click(R.id.button_straighten_rotate_left);
        click(R.id.button_straighten_flip_horizontal);
        assertTrue(value(Matrix.MSCALE_X) < 0);
        // A horizontal flip makes the scale negative and brings the green half to the mask's left
        // side.
        assertTrue(near(pixel(maskPoint(0.1f, 0.5f)), Color.GREEN));
        click(R.id.button_straighten_flip_vertical);
        assertTrue(value(Matrix.MSCALE_Y) < 0);
        // Centring again must give a matrix exactly equal to the baseline, so it resets the
        // rotation and both flips.
        click(R.id.nocrop_center);
        assertEquals(start, activity.imageMatrix);
    }

    @Test
    public void cropKeepsTheChosenRectangle() {
        click(R.id.button_pip_crop);
        // Back and cancel must each close the crop screen and leave the 300-pixel-wide photo as it
        // was.
        activity.onBackPressed();
        idle();
        assertFalse(activity.cropFragment.isAdded());
        click(R.id.button_pip_crop);
        click(R.id.button_crop_cancel);
        assertFalse(activity.cropFragment.isAdded());
        assertEquals(300, activity.sourceBitmap.getWidth());
        // The blurred photo shows, and is cut with it.
        seek(R.id.pip_blur_seek_bar, 60);
        click(R.id.button_pip_crop);
        RectF image = new RectF(activity.cropFragment.cropView.imageRect);
        // Dragging the crop's top-left corner to the image centre keeps the bottom-right quarter:
        // 150x100 of the 300x200 photo, which is all green.
        stroke(activity.cropFragment.cropView, image.left + 1, image.top + 1, image.centerX(), image.centerY());
        click(R.id.button_crop_apply);
        assertEquals(150, activity.effectBitmap.getWidth());
        assertEquals(150, activity.sourceBitmap.getWidth());
        assertEquals(100, activity.sourceBitmap.getHeight());
        assertTrue(near(pixel(maskPoint(0.1f, 0.5f)), Color.GREEN));
        // The background, still the photo, is the cut photo: it shows at frame opacity 0.
        seek(R.id.skb_pip_foreground, 0);
        // At frame opacity 0 the border pixel shows the background, and green there shows the
        // background was cut too.
        assertTrue(near(pixel(pip.frameRect.left - 3, pip.frameRect.top), Color.GREEN));
    }

    @Test
    public void replaceForegroundThenBackground() throws Exception {
        click(R.id.button_pip_blur);
        seek(R.id.pip_blur_seek_bar, 60);
        // Item 0 replaces the photo with the blue 200x300 image; the blur label falls back to 0.
        pick(0);
        // The blur level goes with the old photo; the slider blurs the new one.
        assertEquals("0", ((TextView) activity.findViewById(R.id.pip_blur_text_view)).getText().toString());
        seek(R.id.pip_blur_seek_bar, 60);
        assertNotNull(activity.effectBitmap);
        // Nothing shows right of frame 1; at frame opacity 0 its border shows the new photo.
        float right = pip.offsetX + activity.frameBitmap.getWidth() * pip.fitScale;
        assertEquals(0, Color.alpha(pixel(right + 3, pip.frameRect.centerY())));
        seek(R.id.skb_pip_foreground, 0);
        assertTrue(near(pixel(pip.frameRect.left - 3, pip.frameRect.top), Color.BLUE));
        // Rotate and flip turn the 200x300 photo about its own centre.
        float[] centre = {100, 150}, moved = centre.clone();
        activity.imageMatrix.mapPoints(centre);
        click(R.id.button_pip_layout);
        click(R.id.button_straighten_rotate_right);
        assertEquals(-90, pip.getRotationDegrees(activity.imageMatrix), 0);
        click(R.id.button_straighten_flip_horizontal);
        activity.imageMatrix.mapPoints(moved);
        assertArrayEquals(centre, moved, 0.5f);
        click(R.id.button_pip_crop);
        RectF image = new RectF(activity.cropFragment.cropView.imageRect);
        // Dragging the top-left corner straight down to mid height keeps the lower half: 200x150
        // of 200x300.
        stroke(activity.cropFragment.cropView, image.left + 1, image.top + 1, image.left, image.centerY());
        click(R.id.button_crop_apply);
        assertEquals(200, activity.sourceBitmap.getWidth());
        assertEquals(150, activity.sourceBitmap.getHeight());

        // A new background keeps the photo and shows behind the frame.
        Bitmap photo = activity.sourceBitmap;
        // A square yellow image, so the new background gives a square preview bitmap.
        bluePath = FakeMediaStore.addImage(RuntimeEnvironment.getApplication().getCacheDir(), 200, 200, Color.YELLOW, 0);
        // Item 1 replaces the background and must leave the current photo bitmap in use and not
        // recycled.
        pick(1);
        assertFalse(photo.isRecycled());
        assertSame(photo, activity.sourceBitmap);
        assertEquals(activity.previewBitmap.getWidth(), activity.previewBitmap.getHeight());
        assertTrue(near(pixel(pip.frameRect.left - 3, pip.frameRect.top), Color.YELLOW));
        assertTrue(near(pixel(maskPoint(0.5f, 0.5f)), Color.BLUE));
    }

    @Test
    public void unreadablePicksKeepThePhotoAndTheBackground() throws Exception {
        Bitmap photo = activity.sourceBitmap;
        String blue = bluePath;
        // A path with no file makes each pick fail to decode; both the photo and the background
        // must keep the same, unrecycled bitmaps.
        bluePath = "/missing.jpg";
        pick(0);
        assertSame(photo, activity.sourceBitmap);
        assertFalse(photo.isRecycled());
        bluePath = blue;
        pick(1);
        Bitmap background = activity.previewBitmap;
        bluePath = "/missing.jpg";
        pick(1);
        assertSame(background, activity.previewBitmap);
        assertFalse(background.isRecycled());
    }

    void pick(int item) {
        click(R.id.button_pip_replace);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returns a file URI of bluePath, read at call time, so callers set bluePath before
        // picking.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(bluePath))));
        idle();
    }

    @Test
    public void blenderAndBlurSliders() {
        click(R.id.button_pip_blender);
        // Flipper child 2 is the blend panel; frame opacity 0 must change the border pixel, and
        // background opacity 0 sets the background paint's alpha to 0.
        assertEquals(2, activity.toolFlipper.getDisplayedChild());
        int frame = pixel(pip.frameRect.left - 3, pip.frameRect.top);
        seek(R.id.skb_pip_foreground, 0);
        assertFalse(near(pixel(pip.frameRect.left - 3, pip.frameRect.top), frame));
        seek(R.id.skb_pip_background, 0);
        assertEquals(0, pip.backgroundPaint.getAlpha());
        click(R.id.button_pip_blur);
        seek(R.id.pip_blur_seek_bar, 60);
        // A blur progress of 60 shows as 15 in the label.
        assertEquals("15", ((TextView) activity.findViewById(R.id.pip_blur_text_view)).getText().toString());
        assertNotNull(activity.effectBitmap);
    }

    @Test
    public void effectsApplyOrCancel() {
        click(R.id.button_pip_adj);
        assertTrue(activity.effectFragment.isVisible());
        // Cancel hides the effect screen and leaves the photo red.
        click(R.id.button_effect_cancel);
        assertFalse(activity.effectFragment.isVisible());
        assertTrue(near(pixel(maskPoint(0.1f, 0.5f)), Color.RED));
        click(R.id.button_pip_adj);
        click(R.id.button_fx);
        ((RecyclerView) activity.findViewById(R.id.filter_RecyclerView)).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        click(R.id.button_effect_apply);
        assertFalse(activity.effectFragment.isVisible());
        assertEquals(1, activity.effectParams.filterIndex);
        int c = pixel(maskPoint(0.1f, 0.5f));
        assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
    }

    StickerView addSticker() {
        click(R.id.button_pip_sticker);
        // The sticker picker is a fragment found by its tag; tapping grid item 3 adds a sticker,
        // which the editor holds in stickerView.
        GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentByTag(StickerManager.PICKER_TAG).getView();
        grid.performItemClick(null, 3, 3);
        idle();
        return activity.stickerView;
    }

    void stroke(View view, float x, float y, float toX, float toY) {
        // One straight move with fixed event times, independent of touch()'s clock, then an idle.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    @Test
    public void stickerTransparencyAndEraser() {
        StickerView sticker = addSticker();
        assertTrue(activity.stickerEditLayout.isShown());
        click(R.id.btn_sticker_transparent);
        ((SeekBar) activity.findViewById(R.id.seekbar_sticker_opacity)).setProgress(100);
        assertEquals(100, sticker.getBitmapAlpha());
        click(R.id.btn_transparent_sticker_done);

        click(R.id.btn_sticker_eraser);
        View undo = activity.findViewById(R.id.btn_eraser_undo), redo = activity.findViewById(R.id.btn_eraser_redo);
        // A 5 px stroke across view point (160, 235) erases the sticker there; one undo step is
        // available and no redo step.
        stroke(activity.eraserView, 160, 235, 165, 235);
        assertTrue(undo.isEnabled() && !redo.isEnabled());
        click(R.id.btn_eraser_undo);
        assertTrue(!undo.isEnabled() && redo.isEnabled());
        // Bitmap pixel (45, 45) lies under the stroke: undo makes it opaque again, and the erase
        // kept on done makes it transparent.
        assertEquals(255, Color.alpha(activity.eraserView.getSourceBitmap().getPixel(45, 45)));
        click(R.id.btn_eraser_redo);
        click(R.id.btn_sticker_eraser_size);
        ((SeekBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setProgress(10);
        assertEquals(10, activity.eraserView.getStrokeWidth(), 0);
        click(R.id.btn_sticker_eraser_hardness);
        ((SeekBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setProgress(5);
        assertEquals(5, activity.eraserView.getBlurRadius(), 0);
        click(R.id.btn_eraser_sticker_done);
        // The screen shows the photo beneath the stroke.
        Bitmap screen = Bitmap.createBitmap(activity.mainLayout.getWidth(), activity.mainLayout.getHeight(), Bitmap.Config.ARGB_8888);
        activity.mainLayout.draw(new Canvas(screen));
        // View point (162, 235), inside the stroke, shows the green photo through the erased
        // sticker.
        assertTrue(near(screen.getPixel(162, 235), Color.GREEN));
        Bitmap erased = sticker.bitmap;
        assertEquals(0, Color.alpha(erased.getPixel(45, 45)));
        assertEquals(100, sticker.getBitmapAlpha());

        click(R.id.btn_sticker_eraser);
        // Back leaves a second stroke unapplied: the sticker keeps the same bitmap and the eraser
        // view is dropped; a second back closes the sticker panel.
        stroke(activity.eraserView, 120, 200, 125, 200);
        activity.onBackPressed();
        assertSame(erased, sticker.bitmap);
        assertNull(activity.eraserView);
        activity.onBackPressed();
        assertFalse(activity.stickerEditLayout.isShown());
        // So does the saved file.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.button_save_pip_image);
        Bitmap saved = BitmapLoader.decode(savedFile().getPath(), 2000);
        // Saved pixels per view pixel: saved width over the drawn frame width; view points map
        // across after their view offsets are subtracted.
        float scale = saved.getWidth() / (activity.frameBitmap.getWidth() * pip.fitScale);
        assertTrue(near(saved.getPixel((int) ((162 - pip.offsetX) * scale), (int) ((235 - pip.offsetY) * scale)), Color.GREEN));
    }

    TextStickerView addText(String text) {
        click(R.id.button_pip_text);
        ((EditText) activity.findViewById(R.id.text_editor_input)).setText(text);
        click(R.id.text_editor_done);
        // The new text view is the container's last child.
        return (TextStickerView) activity.stickerContainer.getChildAt(activity.stickerContainer.getChildCount() - 1);
    }

    @Test
    public void textAddMoveAndEdit() {
        TextStickerView text = addText("Boo");
        assertEquals("Boo", text.getTextData().text);
        RectF r = text.getContentBounds();
        // Dragging the text 5 px right moves its matrix by exactly 5, so its translation starts at
        // 0.
        stroke(text, r.centerX(), r.centerY(), r.centerX() + 5, r.centerY());
        float[] v = new float[9];
        text.getTextData().getMatrix().getValues(v);
        assertEquals(5, v[Matrix.MTRANS_X], 0.01);
        // A zero-length stroke on the moved text opens the editor again, and done changes that
        // same text.
        stroke(text, r.centerX() + 5, r.centerY(), r.centerX() + 5, r.centerY());
        ((EditText) activity.findViewById(R.id.text_editor_input)).setText("Hi");
        click(R.id.text_editor_done);
        assertEquals("Hi", text.getTextData().text);
    }

    @Test
    public void saveWithPermissionWritesJpegAndOpensSaveScreen() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Save writes a JPEG while the frame opacity is at its starting value, with the photo's
        // red in the mask.
        addSticker();
        addText("Boo");
        click(R.id.button_save_pip_image);
        File file = savedFile();
        assertTrue(file.getName().endsWith(".jpg"));
        Bitmap saved = BitmapLoader.decode(file.getPath(), 2000);
        float scale = saved.getWidth() / (activity.frameBitmap.getWidth() * pip.fitScale);
        assertTrue(near(saved.getPixel((int) ((maskPoint(0.1f, 0.5f).x - pip.offsetX) * scale), saved.getHeight() / 2), Color.RED));
        // A sample in the lower part of the image must match this fixed colour.
        assertTrue(near(saved.getPixel(saved.getWidth() / 2, (int) ((270 - pip.offsetY) * scale)), 0xff2ee6e6));
        boolean white = false;
        // Scans a zigzag 40 px wide down the centre for at least one near-white pixel.
        for (int y = 0; y < saved.getHeight(); y++)
            white |= near(saved.getPixel(saved.getWidth() / 2 + y % 40 - 20, y), Color.WHITE);
        assertTrue(white);
        // After saving, the editor starts SaveActivity and passes the file path as imagePath.
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(file.getPath(), next.getStringExtra("imagePath"));
        file.delete();
        // With the file deleted and frame opacity at 100, the next save is a PNG.
        seek(R.id.skb_pip_foreground, 100);
        click(R.id.button_save_pip_image);
        assertTrue(savedFile().getName().endsWith(".png"));
    }

    @Test
    public void saveAsksForPermissionOrExplainsFirst() {
        // Without permission, save starts a request; -1 denies it and nothing is saved.
        click(R.id.button_save_pip_image);
        answerPermission(-1);
        assertNull(savedFile());
        // With a rationale due, save first shows a dialog and starts no request; its positive
        // button starts the request, and 0 grants it and saves.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(R.id.button_save_pip_image);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        press(DialogInterface.BUTTON_POSITIVE);
        answerPermission(0);
        assertNotNull(savedFile());
    }

    /** The system's answer to the permission request the activity started. */
    void answerPermission(int result) {
        // The request shows up as a started-for-result intent; a reply carrying these two extras
        // hands the activity the answer for one permission.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        idle();
    }

    @Test
    public void backClosesLayersThenGoesToPageFourThenAsksToExit() {
        // Opens the sticker picker, the text editor, the effect screen and the tool at button_pip,
        // all at once.
        click(R.id.button_pip_sticker);
        click(R.id.button_pip_text);
        click(R.id.button_pip_adj);
        click(R.id.button_pip);
        // Each back closes one layer, newest first: text editor, sticker picker, effect screen.
        activity.onBackPressed();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(TextManager.EDITOR_TAG));
        activity.onBackPressed();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(StickerManager.PICKER_TAG));
        activity.onBackPressed();
        idle();
        assertFalse(activity.effectFragment.isVisible());
        // With all layers closed, back shows flipper child 4; the next back asks to exit, where
        // negative stays and neutral finishes.
        activity.onBackPressed();
        assertEquals(4, activity.toolFlipper.getDisplayedChild());
        activity.onBackPressed();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitDialogSaves() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A file where the folder goes: the save fails, says so and the editor stays.
        File folder = new File(Environment.getExternalStorageDirectory(), "HalloweenPhotoEditor");
        // A plain file at the folder's path makes saving into that folder fail, which the editor
        // reports in a toast while staying open.
        assertTrue(folder.createNewFile());
        click(R.id.button_cancel_pip_image);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The image could not be saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // With the blocking file gone the same dialog answer saves, shows the folder in a toast
        // and finishes the editor.
        folder.delete();
        click(R.id.button_cancel_pip_image);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(savedFile());
        assertEquals("Your image was saved in /HalloweenPhotoEditor/", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
