/*
 * Opens the sticker picker in a fragment container and adds the tapped sticker to a shared sticker
 * container. openStickerPicker stores the activity, container and listener that addSticker later
 * reads, so it must run first. It also gives the picker a back reference to this manager.
 * addSticker centres and selects the new view, closes the picker and points a retained Holder
 * fragment at the container. After re-creation, restoreStickers reads that Holder, rebuilds the
 * sticker views in the new container and re-points the Holder there.
 */
package app.sticker;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.collage.halloween.photo.editor.R;

/**
 * Shows the sticker picker in a fragment container and adds the picked sticker, selected, to the
 * sticker container. A retained fragment keeps that container, so that restoreStickers can carry
 * the stickers over to the re-created activity.
 */
public class StickerManager {
    /**
     * Fragment tags; restoreStickers finds both fragments again by these tags after the activity
     * is re-created.
     */
    public static final String PICKER_TAG = "sticker_picker";
    public static final String HOLDER_TAG = "sticker_holder";
    public static final int[] STICKER_IDS = {R.drawable.sticker_01, R.drawable.sticker_02,
            R.drawable.sticker_03, R.drawable.sticker_04, R.drawable.sticker_05, R.drawable.sticker_06};

    /**
     * Set by openStickerPicker or restoreStickers; addSticker needs activity, container and
     * listener to be set.
     */
    public FragmentActivity activity;
    public FrameLayout container;
    public StickerView.OnStickerSelectListener listener;
    public PickerFragment picker;

    public void openStickerPicker(FragmentActivity activity, FrameLayout container, int containerId,
                                  StickerView.OnStickerSelectListener listener) {
        this.activity = activity;
        this.container = container;
        this.listener = listener;
        picker = new PickerFragment();
        picker.manager = this;
        // replace drops whatever fragment was in containerId. commitNow attaches the picker before
        // this method returns, so isAdded is true right away.
        activity.getSupportFragmentManager().beginTransaction().replace(containerId, picker, PICKER_TAG).commitNow();
    }

    /**
     * Returns true when it closed an open picker.
     */
    public boolean closePicker() {
        // False when the picker was never opened, was already closed, or its fragment is no longer
        // attached.
        if (picker == null || !picker.isAdded())
            return false;
        activity.getSupportFragmentManager().beginTransaction().remove(picker).commitNow();
        picker = null;
        return true;
    }

    /**
     * Adds the sticker in the middle of the container, selects it and closes the picker.
     */
    public void addSticker(int resId) {
        StickerView view = new StickerView(activity, BitmapFactory.decodeResource(activity.getResources(), resId), listener);
        // Centres by the bitmap's unscaled size, computed in int and then halved as a float: a
        // 1001-wide container and a 200-wide bitmap give left 400.5.
        view.stickerData.left = (container.getWidth() - view.bitmap.getWidth()) / 2f;
        view.stickerData.top = (container.getHeight() - view.bitmap.getHeight()) / 2f;
        container.addView(view);
        // Must follow addView, because selecting walks getParent() to deselect the other
        // decorations and then tells the listener through onSelectionChanged.
        view.setViewSelected(true);
        closePicker();
        FragmentManager fm = activity.getSupportFragmentManager();
        // The Holder is created only on the first add; commitNow lets later lookups by tag find it
        // at once.
        Holder holder = (Holder) fm.findFragmentByTag(HOLDER_TAG);
        if (holder == null) {
            holder = new Holder();
            fm.beginTransaction().add(holder, HOLDER_TAG).commitNow();
        }
        holder.container = container;
    }

    /**
     * Adds a new view for each sticker of the container the activity had before it was
     * re-created, and drops a picker left open then (its manager is gone).
     */
    public void restoreStickers(FragmentActivity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
        FragmentManager fm = activity.getSupportFragmentManager();
        // A picker that the framework re-created has a null manager, so its taps are ignored; it
        // is removed instead.
        Fragment oldPicker = fm.findFragmentByTag(PICKER_TAG);
        if (oldPicker != null)
            fm.beginTransaction().remove(oldPicker).commitNow();
        Holder holder = (Holder) fm.findFragmentByTag(HOLDER_TAG);
        // Nothing to restore when no sticker was ever added.
        if (holder == null || holder.container == null)
            return;
        for (int i = 0; i < holder.container.getChildCount(); i++) {
            if (!(holder.container.getChildAt(i) instanceof StickerView))
                continue;
            StickerView old = (StickerView) holder.container.getChildAt(i);
            // The new view shares the old view's bitmap, data (matrix and position) and paint
            // (transparency) rather than copies. Its listener is null, so selection changes on
            // restored stickers are not reported.
            StickerView view = new StickerView(activity, old.bitmap, null);
            view.stickerData = old.stickerData;
            view.bitmapPaint = old.bitmapPaint;
            container.addView(view);
        }
        // Re-pointed so that the next re-creation reads the stickers from this container.
        holder.container = container;
    }

    /**
     * Kept across re-creation; holds the sticker container.
     */
    public static class Holder extends Fragment {
        public FrameLayout container;

        public Holder() {
            // The same instance survives activity re-creation, so the container field is still
            // there when restoreStickers runs.
            setRetainInstance(true);
        }
    }

    /**
     * A grid of the stickers; a tap adds one.
     */
    public static class PickerFragment extends Fragment implements AdapterView.OnItemClickListener {
        /**
         * Set only by openStickerPicker; it stays null when the framework re-creates the fragment
         * itself.
         */
        public StickerManager manager;

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout's root must be a GridView, or this cast fails.
            GridView grid = (GridView) inflater.inflate(R.layout.sticker_picker, container, false);
            grid.setOnItemClickListener(this);
            grid.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return STICKER_IDS.length;
                }

                @Override
                public Object getItem(int position) {
                    return STICKER_IDS[position];
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses the recycled cell when there is one; the item layout's root must be
                    // an ImageView.
                    ImageView view = (ImageView) (convertView != null ? convertView
                            : inflater.inflate(R.layout.sticker_picker_item, parent, false));
                    view.setImageResource(STICKER_IDS[position]);
                    return view;
                }
            });
            return grid;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (manager != null)
                manager.addSticker(STICKER_IDS[position]);
        }
    }
}
