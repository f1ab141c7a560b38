package app.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.collage.halloween.photo.editor.R;

import java.util.ArrayList;

/**
 * Opens the text editor (a fragment in the text container) and adds or changes the texts on the
 * picture, which are TextStickerViews in the decoration container. Saves and restores the texts
 * and draws them for the saved image.
 */
public class TextManager {
    public static final String EDITOR_TAG = "text_editor";
    public static final String STATE_KEY = "text_data";
    /**
     * Bright colours; the text's dark shadow keeps each readable on light and dark photos.
     */
    public static final int[] COLORS = {Color.WHITE, 0xffffeb3b, 0xffff9800, 0xfff44336, 0xff8bc34a,
            0xff00bcd4, 0xffe040fb};

    public FragmentActivity activity;
    public FrameLayout container;
    public int containerId;

    /**
     * The text wrapped to screenWidth and centred in it, its top-left at (0, 0).
     */
    public static StaticLayout makeLayout(TextData data, int screenWidth) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(data.textSize);
        paint.setColor(data.color);
        paint.setShadowLayer(4, 0, 0, 0xff000000);
        return new StaticLayout(data.text, paint, screenWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
    }

    /**
     * Draws the text at (x, y) of the canvas' current matrix, as TextStickerView shows it.
     */
    public static void drawText(Canvas canvas, TextData data, int screenWidth) {
        canvas.save();
        canvas.translate(data.x, data.y);
        makeLayout(data, screenWidth).draw(canvas);
        canvas.restore();
    }

    /**
     * Where the lines' ink lies, before the text's matrix.
     */
    public static RectF getBounds(TextData data, int screenWidth) {
        StaticLayout layout = makeLayout(data, screenWidth);
        RectF bounds = new RectF(layout.getLineLeft(0), 0, layout.getLineRight(0), layout.getHeight());
        for (int i = 1; i < layout.getLineCount(); i++) {
            bounds.left = Math.min(bounds.left, layout.getLineLeft(i));
            bounds.right = Math.max(bounds.right, layout.getLineRight(i));
        }
        bounds.offset(data.x, data.y);
        return bounds;
    }

    /**
     * Deselects every selected text or sticker; true when one was selected.
     */
    public static boolean clearSelection(ViewGroup container) {
        boolean cleared = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof DecorateView && child.isSelected()) {
                ((DecorateView) child).setDecorateViewSelected(false);
                cleared = true;
            }
        }
        return cleared;
    }

    public void addText(FragmentActivity activity, FrameLayout container, int containerId) {
        this.activity = activity;
        this.container = container;
        this.containerId = containerId;
        openEditor("", Color.WHITE, -1);
    }

    public void editText(TextStickerView view) {
        openEditor(view.textData.text, view.textData.color, getTextViews(container).indexOf(view));
    }

    /**
     * The container's texts in order; the stickers among them are left out.
     */
    public static ArrayList<TextStickerView> getTextViews(ViewGroup container) {
        ArrayList<TextStickerView> views = new ArrayList<TextStickerView>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TextStickerView)
                views.add((TextStickerView) container.getChildAt(i));
        }
        return views;
    }

    /**
     * index is the edited text's place among the container's texts, -1 for a new text.
     */
    public void openEditor(String text, int color, int index) {
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putInt("color", color);
        args.putInt("index", index);
        EditorFragment editor = new EditorFragment();
        editor.setArguments(args);
        editor.manager = this;
        activity.getSupportFragmentManager().beginTransaction().replace(containerId, editor, EDITOR_TAG).commitNow();
    }

    /**
     * Closes the editor; an empty text changes or adds nothing. A new text comes in the middle of
     * the container, selected.
     */
    public void onEditorDone(Bundle args, String text) {
        closeTextFragment(activity);
        if (text.trim().length() == 0)
            return;
        ArrayList<TextStickerView> views = getTextViews(container);
        int index = args.getInt("index");
        TextStickerView view;
        if (index >= 0 && index < views.size()) {
            view = views.get(index);
        } else {
            TextData data = new TextData();
            data.textSize = activity.getResources().getDimension(R.dimen.text_sticker_size);
            data.text = text;
            view = addView(data);
            data.y = (container.getHeight() - getBounds(data, view.getScreenWidth()).height()) / 2;
        }
        view.textData.text = text;
        view.textData.color = args.getInt("color");
        view.invalidate();
        view.setDecorateViewSelected(true);
    }

    public TextStickerView addView(TextData data) {
        TextStickerView view = new TextStickerView(activity, data);
        view.manager = this;
        container.addView(view);
        return view;
    }

    /**
     * Closes the editor; true when it was open.
     */
    public boolean closeTextEditor(FragmentActivity activity) {
        return closeTextFragment(activity);
    }

    /**
     * Removes the editor fragment; true when there was one.
     */
    public boolean closeTextFragment(FragmentActivity activity) {
        Fragment editor = activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        if (editor == null)
            return false;
        activity.getSupportFragmentManager().beginTransaction().remove(editor).commitNow();
        return true;
    }

    /**
     * Saves the container's texts under key (STATE_KEY when null).
     */
    public void saveState(Bundle bundle, FrameLayout container, String key) {
        ArrayList<TextData> texts = new ArrayList<TextData>();
        for (TextStickerView view : getTextViews(container))
            texts.add(view.getTextData());
        bundle.putParcelableArrayList(key != null ? key : STATE_KEY, texts);
    }

    /**
     * Adds a view for each text saveState saved under key (STATE_KEY when null).
     */
    public void restoreState(FragmentActivity activity, Bundle bundle, FrameLayout container, int containerId, String key) {
        this.activity = activity;
        this.container = container;
        this.containerId = containerId;
        ArrayList<TextData> texts = bundle.getParcelableArrayList(key != null ? key : STATE_KEY);
        for (int i = 0; texts != null && i < texts.size(); i++)
            addView(texts.get(i));
    }

    /**
     * Hands an editor the activity re-created back to this manager.
     */
    public void restoreTextFragment(FragmentActivity activity, FrameLayout container, int containerId) {
        this.activity = activity;
        this.container = container;
        this.containerId = containerId;
        EditorFragment editor = (EditorFragment) activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        if (editor != null)
            editor.manager = this;
    }

    /**
     * The text field, a row of colours, cancel and done. The arguments hold the text, the chosen
     * colour and the edited text's index, so they survive re-creation.
     */
    public static class EditorFragment extends Fragment implements View.OnClickListener {
        public TextManager manager;
        public EditText input;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.text_editor, container, false);
            input = (EditText) root.findViewById(R.id.text_editor_input);
            input.setText(getArguments().getString("text"));
            input.setTextColor(getArguments().getInt("color"));
            root.findViewById(R.id.text_editor_done).setOnClickListener(this);
            root.findViewById(R.id.text_editor_cancel).setOnClickListener(this);
            LinearLayout colors = (LinearLayout) root.findViewById(R.id.text_editor_colors);
            int size = (int) getResources().getDimension(R.dimen.text_color_size);
            for (int color : COLORS) {
                View swatch = new View(getContext());
                swatch.setBackgroundColor(color);
                swatch.setTag(color);
                swatch.setOnClickListener(this);
                colors.addView(swatch, new LinearLayout.LayoutParams(size, size));
            }
            return root;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.text_editor_done) {
                manager.onEditorDone(getArguments(), input.getText().toString());
            } else if (v.getId() == R.id.text_editor_cancel) {
                manager.closeTextFragment(getActivity());
            } else {
                getArguments().putInt("color", (Integer) v.getTag());
                input.setTextColor((Integer) v.getTag());
            }
        }
    }
}
