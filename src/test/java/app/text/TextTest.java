/*
 * Tests text decorations: TextManager.addText opens an editor fragment that collects text and a
 * colour, and tapping done adds a TextStickerView to the decorations layer, or adds nothing when
 * the text is blank. host() builds the same two-layer layout, decorations below and an editor box
 * with a generated id above, both for the first activity and for the one rebuilt after recreation.
 * Other tests check back handling, clearing the selection, state saved to a Bundle and restored in
 * a new activity, and that TextManager.drawText renders pixel for pixel what the view draws.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.collage.halloween.photo.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {
    FragmentActivity activity;
    FrameLayout container;
    int editorId = View.generateViewId();
    TextManager manager = new TextManager();

    /**
     * Returns the decorations layer; the editor box exists only to host the fragment placed under
     * editorId.
     */
    FrameLayout host(FragmentActivity a) {
        FrameLayout root = new FrameLayout(a);
        FrameLayout decorations = new FrameLayout(a);
        FrameLayout editorBox = new FrameLayout(a);
        editorBox.setId(editorId);
        root.addView(decorations);
        root.addView(editorBox);
        a.setContentView(root);
        return decorations;
    }

    @Before
    public void setUp() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
        activity = controller.get();
        container = host(activity);
        controller.start().resume().visible();
    }

    View editor() {
        // Looks the editor up by tag on each call; with no editor open the fragment is null and
        // this throws.
        return activity.getSupportFragmentManager().findFragmentByTag(TextManager.EDITOR_TAG).getView();
    }

    /** Types text in the open editor, then taps the colour swatch (if any) and done. */
    void type(String text, int swatch) {
        ((EditText) editor().findViewById(R.id.text_editor_input)).setText(text);
        // A negative swatch leaves the colour as the editor already has it.
        if (swatch >= 0)
            ((ViewGroup) editor().findViewById(R.id.text_editor_colors)).getChildAt(swatch).performClick();
        editor().findViewById(R.id.text_editor_done).performClick();
        // Idles so work posted by done, such as adding the view, has finished before the caller
        // reads the container.
        shadowOf(Looper.getMainLooper()).idle();
    }

    TextStickerView addBoo() {
        manager.addText(activity, container, editorId);
        // Swatch 3, so the text should carry TextManager.COLORS[3].
        type("Boo", 3);
        return (TextStickerView) container.getChildAt(container.getChildCount() - 1);
    }

    void touch(int action, float x, float y) {
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void doneAddsTheTextAndEmptyTextAddsNothing() {
        TextStickerView view = addBoo();
        assertEquals("Boo", view.getTextData().text);
        assertEquals(TextManager.COLORS[3], view.getTextData().color);
        assertTrue(view.isSelected());
        // Done has already closed the editor, so there is nothing left to close.
        assertFalse(manager.closeTextEditor(activity));

        manager.addText(activity, container, editorId);
        // Text made only of spaces counts as empty, so the container still holds just the first
        // view.
        type("  ", -1);
        assertEquals(1, container.getChildCount());
        assertFalse(manager.closeTextFragment(activity));
    }

    @Test
    public void backClosesTheEditorAndClearSelectionDeselects() {
        TextStickerView view = addBoo();
        manager.addText(activity, container, editorId);
        // With an editor open, the back handler closes it and reports true, and the fragment is
        // then gone.
        assertTrue(manager.closeTextEditor(activity));
        assertFalse(manager.closeTextFragment(activity));
        // Returns true only when something was selected, so a second call finds nothing to clear.
        assertTrue(TextManager.clearSelection(container));
        assertFalse(view.isSelected());
        assertFalse(TextManager.clearSelection(container));
    }

    @Test
    public void textsComeBackAfterRecreation() {
        TextStickerView view = addBoo();
        // A rotation set before saving shows that the matrix itself is saved and not rebuilt from
        // defaults.
        view.getTextData().matrix.setRotate(30);
        Bundle state = new Bundle();
        manager.saveState(state, container, null);
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back forces real marshalling, so restore
        // cannot rely on the same objects in memory; the class loader lets custom Parcelable
        // values be rebuilt.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());

        FragmentActivity next = Robolectric.buildActivity(FragmentActivity.class).create().get();
        FrameLayout nextContainer = host(next);
        // A fresh manager on a new activity that has only been created, so nothing is shared with
        // the first one.
        new TextManager().restoreState(next, restored, nextContainer, editorId, null);
        TextData data = ((TextStickerView) nextContainer.getChildAt(0)).getTextData();
        assertEquals("Boo", data.text);
        assertEquals(view.getTextData().y, data.y, 0);
        assertEquals(view.getTextData().matrix, data.matrix);
    }

    @Test
    public void drawTextPutsPixelsWhereTheViewShowsThem() {
        TextStickerView view = addBoo();
        // Deselecting keeps the selection frame and handles out of the drawn pixels.
        view.setDecorateViewSelected(false);
        // Scale 1.5 about (100, 100) moves every text pixel away from that point, so a renderer
        // that ignored the matrix would not match.
        view.getTextData().matrix.setScale(1.5f, 1.5f, 100, 100);
        Bitmap shown = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        Bitmap saved = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(saved);
        // The saving path applies the data's matrix to the canvas itself, then drawText paints
        // without any transform of its own.
        canvas.setMatrix(new Matrix(view.getTextData().getMatrix()));
        TextManager.drawText(canvas, view.getTextData(), container.getWidth());
        assertTrue(shown.sameAs(saved));
        // Guards against both bitmaps being blank, since two empty bitmaps would also compare
        // equal.
        assertFalse(saved.sameAs(Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
