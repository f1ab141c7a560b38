/*
 * Tests the cut screen end to end: a loop drawn on the mask view cuts a region out of the photo,
 * and the eraser panel then erases or restores with undo and redo, size and hardness, zoom, and an
 * edge tab that softens the cut. setUp runs both AsyncTask paths inline, so loading, cutting and
 * saving finish within the calls that start them. Touches are given in picture coordinates and
 * mapped through the static CutActivity.cropMatrix, which reflects whatever the activity currently
 * shows. Further tests cover back, saving to temp.png including a failed write, an unreadable
 * photo, reopening a cut with from 999, the toggle broadcast and the home screen's three cut
 * buttons.
 */
package com.bramerel.collage.musically.grid.cut;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;
import com.collage.app.editor.common.view.MaskView;
import com.collage.halloween.photo.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.common.AsyncTaskBase;
import app.cut.eraser.EraserFragment;
import testutil.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutActivityTest {
    /**
     * Kept so a test can recreate the activity; after recreation the activity must be read from it
     * again.
     */
    ActivityController<CutActivity> controller;
    CutActivity activity;

    @Before
    public void setUp() {
        // Both executors are static, so they are set again before every test; Runnable::run
        // executes each task on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AsyncTaskBase.executor = Runnable::run;
    }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(CutActivity.class, intent).setup();
        activity = controller.get();
        // Idles after setup so work posted during startup has run before the test looks.
        idle();
    }

    /** -2 on a 400x300 red photo, shown 320x240. */
    void start() throws Exception {
        String path = FakeMediaStore.addImage(RuntimeEnvironment.getApplication().getCacheDir(), 400, 300, Color.RED, 0);
        start(new Intent(RuntimeEnvironment.getApplication(), CutActivity.class).putExtra("from", -2).putExtra("path", path));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch at a point of the picture. */
    static void touch(View v, int action, float x, float y) {
        float[] p = {x, y};
        // Maps picture coordinates to view coordinates through the current crop matrix; a 400 x
        // 300 photo shown at 320 x 240 has a scale of 0.8.
        CutActivity.cropMatrix.mapPoints(p);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0));
    }

    /**
     * A horizontal stroke at height y from x0 to x1, given in picture coordinates.
     */
    static void stroke(View v, float x0, float x1, float y) {
        touch(v, ACTION_DOWN, x0, y);
        touch(v, ACTION_MOVE, x1, y);
        touch(v, ACTION_UP, x1, y);
    }

    /** Draws the triangle (100,60) (220,60) (100,180) on the photo. */
    void cut() {
        MaskView m = activity.maskView;
        // Three events give the triangle's three corners; points inside it have x of at least 100,
        // y of at least 60 and x + y of at most 280, the line from (220, 60) to (100, 180).
        touch(m, ACTION_DOWN, 100, 60);
        touch(m, ACTION_MOVE, 220, 60);
        touch(m, ACTION_UP, 100, 180);
        // Idles so the cut result is shown before the test reads it.
        idle();
    }

    int alpha(int x, int y) {
        // Tests read points such as (200, 160) here, so this bitmap keeps photo-sized coordinates,
        // unlike the 120-wide saved file.
        return Color.alpha(activity.cutView.getCropBitmap().getPixel(x, y));
    }

    @Test
    public void loopCutsOutTheRegionAndShowsTheTools() throws Exception {
        start();
        assertEquals(activity.getString(R.string.toast_draw), ShadowToast.getTextOfLatestToast());
        cut();

        // At (120, 80), 120 + 80 = 200 is below 280, inside the loop, so the red stays opaque; at
        // (200, 160), 360 is above 280, outside, so it is cleared.
        assertEquals(255, alpha(120, 80));
        assertTrue(Color.red(activity.cutView.getCropBitmap().getPixel(120, 80)) > 200);
        assertEquals(0, alpha(200, 160));
        // After the cut, the cut view replaces the mask view as the container's first child, the
        // tabs appear and the eraser panel opens with the eraser chosen.
        assertSame(activity.cutView, activity.container.getChildAt(0));
        assertEquals(View.VISIBLE, activity.tabLayout.getVisibility());
        assertTrue(activity.controlPanel.isResumed());
        assertTrue(activity.controlPanel.eraserButton.isSelected());

        // Turning the phone builds the screen anew, on the whole photo.
        controller.recreate();
        idle();
        // The rebuilt activity is read from the controller, because the old reference still points
        // at the destroyed one.
        assertSame(controller.get().maskView, controller.get().container.getChildAt(0));
    }

    @Test
    public void eraserAndRedrawStrokesUndoAndRedo() throws Exception {
        start();
        cut();
        EraserFragment panel = activity.controlPanel;
        // There is nothing to undo right after the cut.
        assertFalse(panel.undoButton.isEnabled());

        // Erases along y = 80 from x 110 to 150; (130, 80) lies on that line and inside the cut.
        stroke(activity.cutView, 110, 150, 80);
        assertTrue(alpha(130, 80) < 10);
        assertTrue(panel.undoButton.isEnabled());
        assertFalse(panel.redoButton.isEnabled());

        panel.undoButton.performClick();
        assertEquals(255, alpha(130, 80));
        assertTrue(panel.redoButton.isEnabled());
        panel.redoButton.performClick();
        assertTrue(alpha(130, 80) < 10);
        // After redo, the activity's croppedBitmap is the same object that the cut view edits.
        assertSame(activity.cutView.getCropBitmap(), activity.croppedBitmap);

        // Redraw restores instead of erasing: the same stroke brings (130, 80) back to nearly
        // opaque, while (200, 160), outside the loop and off the stroke, stays clear.
        panel.redrawButton.performClick();
        stroke(activity.cutView, 110, 150, 80);
        assertTrue(alpha(130, 80) > 245);
        assertEquals(0, alpha(200, 160));
    }

    @Test
    public void sizeAndHardnessSetTheBrushAndShowPreviews() throws Exception {
        start();
        cut();
        EraserFragment panel = activity.controlPanel;

        // Progress maps directly to brush size, and moving the seek bar also puts a preview image
        // into the container, here 40 px wide.
        panel.sizeSeekBar.setProgress(30);
        assertEquals(30, activity.cutView.getSize(), 0);
        assertSame(activity.container, activity.resultImage.getParent());
        assertEquals(40, ((BitmapDrawable) activity.resultImage.getDrawable()).getBitmap().getWidth());

        // With a hard brush, a point 17 px off a size 30 stroke stays fully opaque.
        panel.hardnessSeekBar.setProgress(100);
        stroke(activity.cutView, 110, 150, 80);
        assertEquals(255, alpha(130, 80 + 17));
        // Undoes first, so the soft stroke is measured on untouched pixels.
        panel.undoButton.performClick();
        panel.hardnessSeekBar.setProgress(0);
        stroke(activity.cutView, 110, 150, 80);
        // With the soft brush at hardness 0, 15 px off the line is only partly cleared, and the
        // preview shows partial alpha at (30, 2).
        int edge = alpha(130, 80 + 15);
        assertTrue(edge > 20 && edge < 235);
        Bitmap preview = ((BitmapDrawable) activity.resultImage.getDrawable()).getBitmap();
        int soft = Color.alpha(preview.getPixel(30, 2));
        assertTrue(soft > 0 && soft < 255);
    }

    @Test
    public void zoomMovesAndZoomsWithUndoAndRedoOff() throws Exception {
        start();
        cut();
        EraserFragment panel = activity.controlPanel;
        stroke(activity.cutView, 110, 150, 80);

        // Zoom mode turns undo and redo off and puts the mask view back in front.
        panel.zoomButton.performClick();
        assertFalse(panel.undoButton.isEnabled());
        assertFalse(panel.redoButton.isEnabled());
        MaskView m = activity.maskView;
        assertSame(m, activity.container.getChildAt(0));

        // p is where picture point (100, 60) appears before the pan, and q is where the same point
        // appears after it.
        float[] p = {100, 60};
        CutActivity.cropMatrix.mapPoints(p);
        // These are raw view coordinates: a one-finger drag from (50, 50) to (80, 60) pans the
        // picture by (30, 10).
        m.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, 50, 50, 0));
        m.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_MOVE, 80, 60, 0));
        float[] q = {100, 60};
        CutActivity.cropMatrix.mapPoints(q);
        assertEquals(p[0] + 30, q[0], 0.01);
        assertEquals(p[1] + 10, q[1], 0.01);

        // Pointer index 1 goes into the action's bits from bit 8 up; the fingers start 100 px
        // apart and spread to 200, doubling their distance, after which the matrix is expected to
        // scale lengths by exactly 2.
        m.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100));
        m.dispatchTouchEvent(twoFingers(ACTION_MOVE, 200));
        assertEquals(2, CutActivity.cropMatrix.mapRadius(1), 0.01);
    }

    static MotionEvent twoFingers(int action, float apart) {
        // Pointer ids 0 and 1, both fingers at y 80, with the second placed apart pixels to the
        // right of the first at x 80.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        coords[0].x = coords[0].y = coords[1].y = 80;
        coords[1].x = 80 + apart;
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags; all are 0 except the two precisions, which are 1.
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void edgeTabSoftensTheEdgeAndCutTabKeepsIt() throws Exception {
        start();
        cut();
        // Tab 1 is the edge tab, which shows the mask view with the stroke panel.
        activity.tabLayout.getTabAt(1).select();
        idle();
        assertSame(activity.maskView, activity.container.getChildAt(0));
        assertTrue(activity.strokePanel.isResumed());

        // (150, 63) lies 3 px under the top edge y = 60 and comes out partly transparent, while
        // (130, 90) lies deep inside and stays opaque.
        activity.strokePanel.seekBar.setProgress(20);
        int edge = Color.alpha(activity.croppedBitmap.getPixel(150, 63));
        assertTrue(edge > 20 && edge < 235);
        assertEquals(255, Color.alpha(activity.croppedBitmap.getPixel(130, 90)));

        activity.tabLayout.getTabAt(0).select();
        idle();
        assertSame(activity.cutView, activity.container.getChildAt(0));
        assertTrue(activity.controlPanel.isResumed());
        // Back on the cut tab, the cut view shows the softened edge and not the hard one.
        assertEquals(edge, alpha(150, 63));

        // Back, a new cut and the same setting give the same edge alpha, so softening does not
        // pile up on the earlier result.
        activity.tabLayout.getTabAt(1).select();
        activity.backButton.performClick();
        cut();
        activity.tabLayout.getTabAt(1).select();
        idle();
        activity.strokePanel.seekBar.setProgress(20);
        assertEquals(edge, Color.alpha(activity.croppedBitmap.getPixel(150, 63)));
    }

    @Test
    public void backShowsTheWholePhotoThenLeaves() throws Exception {
        start();
        cut();
        // The first back drops the cut: the mask view returns with the base photo and the tabs are
        // hidden.
        activity.backButton.performClick();
        assertFalse(activity.isFinishing());
        assertSame(activity.maskView, activity.container.getChildAt(0));
        assertSame(activity.baseBitmap, activity.maskView.bitmap);
        assertEquals(View.GONE, activity.tabLayout.getVisibility());

        activity.backButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveFromMinus2WritesTheCutToTempPngAndReturnsOk() throws Exception {
        start();
        cut();
        // A folder where temp.png goes: the save fails, says so and the screen stays.
        File temp = activity.getFileStreamPath("temp.png");
        assertTrue(temp.mkdirs());
        activity.saveButton.performClick();
        idle();
        assertEquals("The image could not be saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Removing the folder lets the second save write the PNG.
        temp.delete();
        activity.saveButton.performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Bitmap saved = BitmapFactory.decodeStream(activity.openFileInput("temp.png"));
        // The saved PNG is the loop's bounding box, 220 - 100 = 120 wide; its pixel (110, 110) is
        // picture point (210, 170), outside because 380 > 280, and (10, 10) is (110, 70), inside.
        assertEquals(120, saved.getWidth(), 1);
        assertEquals(0, Color.alpha(saved.getPixel(110, 110)));
        assertEquals(255, Color.alpha(saved.getPixel(10, 10)));
    }

    @Test
    public void unreadablePhotoSaysSoAndCloses() {
        // from -3 with a path that does not exist gives a loading error toast, and then the
        // activity finishes.
        start(new Intent(RuntimeEnvironment.getApplication(), CutActivity.class).putExtra("from", -3).putExtra("path", "/missing.jpg"));
        assertEquals(activity.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void from999OpensTheCallersCutInTheEraserAndReturnsIt() throws Exception {
        Bitmap cut = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        cut.eraseColor(Color.BLUE);
        // Writes the caller's 100 x 80 blue cut to temp.png, the same file the save later
        // rewrites.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("temp.png", 0)) {
            cut.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The loop points and bounds handed to the activity with from 999.
        ArrayList<Point> points = new ArrayList<>();
        points.add(new Point(20, 20));
        points.add(new Point(100, 20));
        points.add(new Point(100, 80));
        start(new Intent(RuntimeEnvironment.getApplication(), CutActivity.class).putExtra("from", 999)
                .putParcelableArrayListExtra("points", points).putExtra("boundLeft", 10).putExtra("boundTop", 10));

        // The activity opens straight in the eraser with the cut view shown, without any loop
        // being drawn.
        assertSame(activity.cutView, activity.container.getChildAt(0));
        assertTrue(activity.controlPanel.eraserButton.isSelected());
        stroke(activity.cutView, 10, 30, 40);
        assertEquals(0, alpha(20, 40));

        activity.saveButton.performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("bitmap"));
        Bitmap saved = BitmapFactory.decodeStream(activity.openFileInput("temp.png"));
        assertEquals(80, saved.getWidth(), 1);
        // The saved width of 80 matches the x span of the points, 20 to 100; its pixel (10, 30) is
        // (20, 40) moved by the bounds (10, 10), the spot erased above.
        assertEquals(0, Color.alpha(saved.getPixel(10, 30)));
    }

    @Test
    public void toggleBroadcastSwapsEraserAndRedrawButtons() throws Exception {
        start();
        cut();
        EraserFragment panel = activity.controlPanel;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        // sendBroadcastSync delivers immediately, so the panel has the flag before the click.
        broadcasts.sendBroadcastSync(new Intent("toggle-broadcastintent").putExtra("isToggle", true));
        // With isToggle true, the eraser button selects redraw and puts the cut view in restore
        // mode; with false it stays the eraser.
        panel.eraserButton.performClick();
        assertTrue(panel.redrawButton.isSelected());
        assertTrue(activity.cutView.restore);

        broadcasts.sendBroadcastSync(new Intent("toggle-broadcastintent").putExtra("isToggle", false));
        panel.eraserButton.performClick();
        assertTrue(panel.eraserButton.isSelected());
        assertFalse(activity.cutView.restore);
    }

    /** Picks the 400x300 red photo through a home screen button, cuts the triangle (if loop) and saves. */
    void cutAndSaveFromHome(int button, boolean loop) throws Exception {
        FakeMediaStore.install();
        FakeMediaStore.addImage(RuntimeEnvironment.getApplication().getCacheDir(), 400, 300, Color.RED, 0);
        MainCollageActivity home = Robolectric.buildActivity(MainCollageActivity.class).setup().get();
        home.findViewById(button).performClick();
        // Answers the gallery request with photo id 1 at orientation 0, the single red image added
        // above.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("photoId", new long[]{1}).putExtra("photoOri", new int[]{0}));
        // The home screen then starts the cut screen, and that intent is the one run here.
        start(shadowOf(home).getNextStartedActivity());
        if (loop)
            cut();
        activity.saveButton.performClick();
        idle();
    }

    @Test
    public void cutFrameFromHomeOpensTheFrameEditorWithTheCut() throws Exception {
        cutAndSaveFromHome(R.id.button_home_cut_frame, true);
        FrameActivity editor = Robolectric.buildActivity(FrameActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(120, editor.sourceBitmap.getWidth(), 1);
        assertEquals(0, Color.alpha(editor.sourceBitmap.getPixel(110, 110)));
        assertEquals(255, Color.alpha(editor.sourceBitmap.getPixel(10, 10)));
    }

    @Test
    public void cutBackgroundFromHomeAsksForABackgroundThenOpensTheFrameEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With resolution checks on, the background pick cannot start, so the save shows the
        // no-gallery message.
        cutAndSaveFromHome(R.id.button_home_cut_background, true);
        assertEquals(activity.getString(R.string.save_image_lib_no_gallery), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // With checks off, the save starts the background request, which is answered with a file
        // URI for a 200 x 300 blue image.
        activity.saveButton.performClick();
        idle();
        File blue = new File(FakeMediaStore.addImage(RuntimeEnvironment.getApplication().getCacheDir(), 200, 300, Color.BLUE, 0));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blue)));
        assertTrue(activity.isFinishing());
        FrameActivity editor = Robolectric.buildActivity(FrameActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(120, editor.sourceBitmap.getWidth(), 1);
        // The centre of the preview is blue, taken from the chosen background.
        int background = editor.previewBitmap.getPixel(editor.previewBitmap.getWidth() / 2, editor.previewBitmap.getHeight() / 2);
        assertTrue(Color.blue(background) > 200 && Color.red(background) < 50);
    }

    @Test
    public void cutSaveFromHomeWritesAPngAndShowsTheSaveScreen() throws Exception {
        cutAndSaveFromHome(R.id.button_home_cut_save, true);
        Intent save = shadowOf(activity).getNextStartedActivity();
        String path = save.getStringExtra("imagePath");
        // The PNG goes to external storage, and the save screen then shows the 120-wide cut.
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()) && path.endsWith(".png"));
        SaveActivity screen = Robolectric.buildActivity(SaveActivity.class, save).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imvSaveImage)).getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth(), 1);
        assertEquals(0, Color.alpha(shown.getPixel(110, 110)));
    }

    @Test
    public void saveWithNoLoopHandsOnTheWholePhoto() throws Exception {
        cutAndSaveFromHome(R.id.button_home_cut_frame, false);
        Bitmap framed = Robolectric.buildActivity(FrameActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().sourceBitmap;
        // Without a loop the whole 400 x 300 photo is passed on, keeping its 4:3 shape and an
        // opaque corner.
        assertEquals(4 / 3f, framed.getWidth() / (float) framed.getHeight(), 0.02);
        assertEquals(255, Color.alpha(framed.getPixel(framed.getWidth() - 2, framed.getHeight() - 2)));

        cutAndSaveFromHome(R.id.button_home_cut_save, false);
        Intent save = shadowOf(activity).getNextStartedActivity();
        // The save path writes the base photo at its full size.
        Bitmap saved = BitmapFactory.decodeFile(save.getStringExtra("imagePath"));
        assertEquals(activity.baseBitmap.getWidth(), saved.getWidth());
        assertEquals(activity.baseBitmap.getHeight(), saved.getHeight());
    }
}
