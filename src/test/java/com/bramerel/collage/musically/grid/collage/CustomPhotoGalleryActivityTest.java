/*
 * Tests the photo picker grid against a fake media store holding three 40 x 30 images in red,
 * green and blue, with orientations 0, 90 and 180. Rows are built directly from the activity's
 * adapter and driven through the thumbnail and check box of their ViewHolder. The select button
 * returns the checked ids and orientations, refuses an empty choice with a toast, and back
 * cancels.
 */
package com.bramerel.collage.musically.grid.collage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import testutil.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomPhotoGalleryActivityTest {
    CustomPhotoGalleryActivity activity;

    @Before
    public void setUp() throws Exception {
        FakeMediaStore.install();
        java.io.File dir = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
        FakeMediaStore.addImage(dir, 40, 30, Color.RED, 0);
        FakeMediaStore.addImage(dir, 40, 30, Color.GREEN, 90);
        FakeMediaStore.addImage(dir, 40, 30, Color.BLUE, 180);
        activity = Robolectric.buildActivity(CustomPhotoGalleryActivity.class).setup().get();
    }

    private CustomPhotoGalleryActivity.ViewHolder row(int position) {
        // A null convert view makes the adapter build a fresh row; its tag is the ViewHolder whose
        // views the tests click.
        View v = activity.adapter.getView(position, null, activity.gridView);
        return (CustomPhotoGalleryActivity.ViewHolder) v.getTag();
    }

    @Test
    public void selectReturnsCheckedIdsAndOrientationsInRowOrder() {
        // Row 2 is chosen before row 1, yet the result lists them in row order: rows 1 and 2 carry
        // ids 2 and 3.
        row(2).thumb.performClick();
        row(1).checkBox.performClick();
        activity.selectButton.performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new long[]{2, 3}, result.getLongArrayExtra("photoId"));
        assertArrayEquals(new int[]{90, 180}, result.getIntArrayExtra("photoOri"));
    }

    @Test
    public void tappingTwiceUnchecksAndSelectWithNothingStays() {
        CustomPhotoGalleryActivity.ViewHolder row = row(0);
        row.thumb.performClick();
        // Each thumbnail tap toggles the row's check box, so two taps leave it unchecked.
        row.thumb.performClick();
        assertFalse(row.checkBox.isChecked());
        activity.selectButton.performClick();

        assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast());
        // With nothing selected there is a toast, and the picker stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backCancels() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
