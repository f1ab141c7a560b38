/*
 * Tests the screen shown after an image is saved. setUp clears the FileProvider cache, installs
 * the fake media store and writes a 40 x 20 red image to external storage. start() then opens
 * SaveActivity on that image with a message extra and orientation 90. The tests cover the
 * displayed bitmap, media scanning, four share buttons with and without their target apps, the
 * chooser, the fullscreen dialog and its back handling, and the home button.
 */
package com.bramerel.collage.musically.grid.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;
import com.collage.halloween.photo.editor.R;
import com.collage.lib.core.common.utils.FullscreenLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import testutil.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveActivityTest {
    String path;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache; each test has its own external storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it is made accessible and then read with a null
        // instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        FakeMediaStore.install();
        // Path of the written file, passed as imagePath and expected again inside the shared
        // content URI.
        path = FakeMediaStore.addImage(Environment.getExternalStorageDirectory(), 40, 20, Color.RED, 0);
    }

    private SaveActivity start(Intent intent) {
        return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }

    private SaveActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class);
        // Orientation 90 makes the screen show the image turned: 40 x 20 becomes 20 wide and 40
        // high.
        intent.putExtra("imagePath", path).putExtra("twitter_message", "#halloween ").putExtra("orientationImage", 90);
        return start(intent);
    }

    private Bitmap shown(SaveActivity activity) {
        // Reads the bitmap behind the preview ImageView; the tests expect a BitmapDrawable there.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imvSaveImage)).getDrawable()).getBitmap();
    }

    @Test
    public void showsTheImageTurnedTheIconWithoutExtrasAndFinishesWithoutPath() {
        Bitmap bitmap = shown(start());
        assertEquals(20, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        // The shown path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));

        // With no extras at all a 24-pixel-wide image is shown; with a message but no path the
        // screen finishes.
        assertEquals(24, shown(start(new Intent())).getWidth());
        assertTrue(start(new Intent().putExtra("twitter_message", "x")).isFinishing());
    }

    @Test
    public void shareButtonsSendTheImageToTheirApps() {
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Registers the third target's package with the package manager; activity resolution is
        // left off, so each button's intent is recorded whether or not its app exists.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitter);
        SaveActivity activity = start();
        int[] ids = {R.id.share_image_whatsapp, R.id.share_image_facebook, R.id.share_image_twitter, R.id.share_image_instagram};
        String[] packages = {"com.whatsapp", "com.facebook.katana", "com.twitter.android", "com.instagram.android"};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // Each intent is pinned to its button's package and streams the photo through the
            // FileProvider URI of photo1.jpg under its external root.
            assertEquals(packages[i], sent.getPackage());
            Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://com.collage.halloween.photo.editor.fileprovider/external/photo1.jpg", uri.toString());
        }
        assertEquals(335, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void missingAppsShowTheirToasts() {
        // With resolution checks on, starting an intent for an app that is not installed fails, so
        // each button shows its own toast and no activity is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SaveActivity activity = start();
        int[] ids = {R.id.share_image_whatsapp, R.id.share_image_facebook, R.id.share_image_twitter, R.id.share_image_instagram};
        int[] toasts = {R.string.no_whatsapp_app, R.string.no_face_app, R.string.save_image_no_twitter_app, R.string.no_instagram_app};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void moreOpensAChooserWithTheImage() {
        SaveActivity activity = start();
        activity.findViewById(R.id.share_image_more).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent still streams the
        // saved photo.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/photo1.jpg"));
    }

    @Test
    public void fullscreenThenBackClosesItThenLeaves() {
        SaveActivity activity = start();
        activity.findViewById(R.id.btn_freestyle).performClick();
        assertTrue(FullscreenLauncher.findDialog(activity).isVisible());
        // The first back only closes the fullscreen dialog; the second one leaves the screen.
        activity.onBackPressed();
        assertNull(FullscreenLauncher.findDialog(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeStartsTheHomeScreenOnTopAndFinishes() {
        SaveActivity activity = start();
        activity.findViewById(R.id.menu_home).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainCollageActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to an existing home screen instead of stacking a new one, and this
        // screen finishes.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
