package com.bramerel.collage.musically.grid.framelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.common.AsyncTaskBase;
import app.image.BitmapLoader;
import testutil.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameActivityTest {
    FrameActivity activity;
    FrameActivity.PipCanvasView pip;
    String bluePath;
    long time;

    @Before
    public void setUp() throws Exception {
        AsyncTaskBase.executor = Runnable::run;
        FakeMediaStore.install();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The photo: red left half, green right half.
        String path = FakeMediaStore.addImage(dir, 300, 200, Color.RED, 0);
        Bitmap halves = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        Canvas c = new Canvas(halves);
        c.clipRect(150, 0, 300, 200);
        c.drawColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(path)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bluePath = FakeMediaStore.addImage(dir, 200, 300, Color.BLUE, 0);

        MainCollageActivity home = Robolectric.buildActivity(MainCollageActivity.class).setup().get();
        home.findViewById(R.id.button_home_frame).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photoId", new long[]{1}).putExtra("photoOri", new int[]{0}));
        activity = Robolectric.buildActivity(FrameActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        idle();
        pip = activity.pipView;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    int pixel(PointF p) {
        return pixel(p.x, p.y);
    }

    int pixel(float x, float y) {
        Bitmap shot = Bitmap.createBitmap(pip.getWidth(), pip.getHeight(), Bitmap.Config.ARGB_8888);
        pip.draw(new Canvas(shot));
        return shot.getPixel((int) x, (int) y);
    }

    static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40 && Color.alpha(color) > 200;
    }

    PointF maskPoint(float fx, float fy) {
        return new PointF(pip.frameRect.left + fx * pip.frameRect.width(), pip.frameRect.top + fy * pip.frameRect.height());
    }

    /** A touch on the canvas with one pointer per x, y pair. */
    void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        pip.dispatchTouchEvent(MotionEvent.obtain(0, time += 20, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    float value(int index) {
        float[] v = new float[9];
        activity.imageMatrix.getValues(v);
        return v[index];
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    void seek(int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        activity.seekBarChangeListener.onStopTrackingTouch(bar);
    }

    void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    File savedFile() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "HalloweenPhotoEditor").listFiles();
        return files == null || files.length == 0 ? null : files[files.length - 1];
    }

    @Test
    public void opensInFrameOneAndShowsTheTappedFrame() {
        assertEquals(1, activity.selectedFrame);
        assertTrue(near(pixel(maskPoint(0.1f, 0.5f)), Color.RED));
        int frameOne = pixel(pip.frameRect.left - 3, pip.frameRect.top);
        assertTrue(near(frameOne, activity.frameBitmap.getPixel(2, 2)));

        RecyclerView list = activity.findViewById(R.id.pip_recyler);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(3, activity.selectedFrame);
        assertTrue(near(pixel(maskPoint(0.1f, 0.5f)), Color.RED));
        int frameTwo = pixel(pip.frameRect.left - 3, pip.frameRect.top);
        assertTrue(near(frameTwo, activity.frameBitmap.getPixel(2, 2)) && !near(frameTwo, frameOne));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(0, activity.selectedFrame);
        assertTrue(near(pixel(10, pip.getHeight() / 2f - 10), Color.RED));
        assertEquals(0, Color.alpha(pixel(10, 10)));
    }

    @Test
    public void dragPinchAndRotate() {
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
        PointF center = new PointF(pip.getImageCenter().x, pip.getImageCenter().y);
        float scale = value(Matrix.MSCALE_X);
        touch(MotionEvent.ACTION_DOWN, 20, 150);
        touch(SECOND_DOWN, 20, 150, 220, 150);
        for (int i = 1; i <= 4; i++)
            touch(MotionEvent.ACTION_MOVE, 20, 150, 220 + 20 * i, 150);
        assertTrue(value(Matrix.MSCALE_X) > scale * 1.1f);
        float[] mask = pip.getOverlayCenter();
        
        // Rotation: the second finger turns about the first; near a right angle it snaps and the
        // guides show.
        touch(MotionEvent.ACTION_DOWN, 20, 150);
        touch(SECOND_DOWN, 20, 150, 220, 150);
        touch(MotionEvent.ACTION_MOVE, 20, 150, 161, 291);
        assertEquals(-45, pip.getRotationDegrees(activity.imageMatrix), 1);
        touch(MotionEvent.ACTION_MOVE, 20, 150, 27, 350);
        assertEquals(-90, pip.getRotationDegrees(activity.imageMatrix), 0);
        assertTrue(pip.guideVisible);
    }

    @Test
    public void layoutButtonsTurnFlipAndReset() {
        click(R.id.button_pip_layout);
        click(R.id.nocrop_center);
        Matrix start = new Matrix(activity.imageMatrix);
        assertEquals(1, activity.toolFlipper.getDisplayedChild());
        click(R.id.button_straighten_rotate_right);
        assertEquals(-90, pip.getRotationDegrees(activity.imageMatrix), 0);
        click(R.id.button_straighten_rotate_left);
        click(R.id.button_straighten_flip_horizontal);
        assertTrue(value(Matrix.MSCALE_X) < 0);
        assertTrue(near(pixel(maskPoint(0.1f, 0.5f)), Color.GREEN));
        click(R.id.button_straighten_flip_vertical);
        assertTrue(value(Matrix.MSCALE_Y) < 0);
        click(R.id.nocrop_center);
        assertEquals(start, activity.imageMatrix);
    }

    @Test
    public void cropKeepsTheChosenRectangle() {
        click(R.id.button_pip_crop);
        activity.onBackPressed();
        idle();
        assertFalse(activity.cropFragment.isAdded());
        click(R.id.button_pip_crop);
        View view = activity.cropFragment.cropView;
        RectF image = new RectF(activity.cropFragment.cropView.imageRect);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, image.left + 1, image.top + 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, image.centerX(), image.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, image.centerX(), image.centerY(), 0));
        activity.findViewById(R.id.button_crop_apply).performClick();
        idle();
        assertEquals(150, activity.sourceBitmap.getWidth());
        assertEquals(100, activity.sourceBitmap.getHeight());
        assertTrue(near(pixel(maskPoint(0.1f, 0.5f)), Color.GREEN));
    }

    @Test
    public void replaceBackgroundKeepsPhotoThenForegroundSwapsIt() {
        Bitmap photo = activity.sourceBitmap;
        pick(1);
        assertFalse(photo.isRecycled());
        assertSame(photo, activity.sourceBitmap);
        assertEquals(activity.previewBitmap.getWidth(), activity.previewBitmap.getHeight());
        seek(R.id.skb_pip_foreground, 0);
        assertTrue(near(pixel(pip.frameRect.left - 3, pip.frameRect.top), Color.BLUE));
        assertTrue(near(pixel(maskPoint(0.1f, 0.5f)), Color.RED));
        pick(0);
        assertTrue(near(pixel(maskPoint(0.5f, 0.5f)), Color.BLUE));
    }

    void pick(int item) {
        click(R.id.button_pip_replace);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(bluePath))));
        idle();
    }

    @Test
    public void blenderAndBlurSliders() {
        click(R.id.button_pip_blender);
        assertEquals(2, activity.toolFlipper.getDisplayedChild());
        int frame = pixel(pip.frameRect.left - 3, pip.frameRect.top);
        seek(R.id.skb_pip_foreground, 0);
        assertFalse(near(pixel(pip.frameRect.left - 3, pip.frameRect.top), frame));
        seek(R.id.skb_pip_background, 0);
        assertEquals(0, pip.backgroundPaint.getAlpha());
        click(R.id.button_pip_blur);
        seek(R.id.pip_blur_seek_bar, 60);
        assertEquals("15", ((TextView) activity.findViewById(R.id.pip_blur_text_view)).getText().toString());
        assertNotNull(activity.effectBitmap);
    }

    @Test
    public void saveWithPermissionWritesJpegAndOpensSaveScreen() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.button_save_pip_image);
        File file = savedFile();
        assertTrue(file.getName().endsWith(".jpg"));
        Bitmap saved = BitmapLoader.decode(file.getPath(), 2000);
        assertTrue(near(saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2), Color.RED));
        assertTrue(near(saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 2), Color.GREEN));
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(file.getPath(), next.getStringExtra("imagePath"));
        file.delete();
        seek(R.id.skb_pip_foreground, 100);
        click(R.id.button_save_pip_image);
        assertTrue(savedFile().getName().endsWith(".png"));
    }

    @Test
    public void saveAsksForPermissionOrExplainsFirst() {
        click(R.id.button_save_pip_image);
        answerPermission(-1);
        assertNull(savedFile());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(R.id.button_save_pip_image);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        press(DialogInterface.BUTTON_POSITIVE);
        answerPermission(0);
        assertNotNull(savedFile());
    }

    /** The system's answer to the permission request the activity started. */
    void answerPermission(int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        idle();
    }

    @Test
    public void backGoesToPageFourThenAsksToExit() {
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
    public void exitDialogSaves() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.showExitDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertNotNull(savedFile());
        assertEquals("Your image was saved in /HalloweenPhotoEditor/", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
