/*
 * Robolectric tests of MainCollageActivity with native graphics rendering. One test builds the
 * activity, draws its decor view into a PNG, and checks that four home buttons are shown, labelled
 * and sized. The other seeds FakeMediaStore with two images and clicks the frame button. It then
 * returns a gallery result for it and checks that the activity keeps the picked file's path and
 * orientation.
 */
package com.bramerel.collage.musically.grid.picartcollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.bramerel.collage.musically.grid.collage.CustomPhotoGalleryActivity;
import com.collage.halloween.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

import testutil.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainCollageActivityTest {

    /** The README's start command: the home screen, written to target/home.png. */
    @Test
    public void startShowsHomeScreen() throws Exception {
        // setup() runs the activity through create, start and resume, so layout has happened and
        // the views have real sizes.
        MainCollageActivity activity = Robolectric.buildActivity(MainCollageActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on the decor view having
        // been laid out with a nonzero size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (int id : new int[]{R.id.button_home_frame, R.id.button_home_cut_frame, R.id.button_home_cut_background, R.id.button_home_cut_save}) {
            Button button = activity.findViewById(id);
            // The three conditions are joined in one assertion, so a failure does not say which
            // check failed.
            assertTrue(button.isShown() && button.getText().length() > 0 && button.getWidth() > 0);
        }
    }

    @Test
    public void pickGivesPathAndOrientation() throws Exception {
        FakeMediaStore.install();
        // After install, this red image gets _id 1 and the blue one below gets _id 2.
        FakeMediaStore.addImage(RuntimeEnvironment.getApplication().getCacheDir(), 8, 8, Color.RED, 0);
        String path = FakeMediaStore.addImage(RuntimeEnvironment.getApplication().getCacheDir(), 8, 8, Color.BLUE, 90);
        MainCollageActivity activity = Robolectric.buildActivity(MainCollageActivity.class).setup().get();

        activity.findViewById(R.id.button_home_frame).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomPhotoGalleryActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The id and orientation arrays line up by index; id 2 names the blue image added above.
        Intent result = new Intent().putExtra("photoId", new long[]{2}).putExtra("photoOri", new int[]{90});
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);

        // This holds only if the activity resolves id 2 to that row's _data through the provider.
        assertEquals(path, activity.selectedImagePath);
        assertEquals(90, activity.orientation);
    }
}
