package com.collage.lib.core.common.fullscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows one of the saved images full screen, over the screen's other views, in the container
 * FullscreenLauncher puts it in. Arguments: "items" (ArrayList of SaveItem) and "index".
 */
public class FullscreenDialog extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<SaveItem> items = (ArrayList<SaveItem>) getArguments().getSerializable("items");
        ImageView imageView = new ImageView(getActivity());
        imageView.setBackgroundColor(Color.BLACK);
        // Takes the touches, so the views below stay untouched while it shows.
        imageView.setClickable(true);
        imageView.setImageBitmap(items.get(getArguments().getInt("index")).loadBitmap());
        return imageView;
    }

    /**
     * Removes this view from the screen.
     */
    public void close() {
        getFragmentManager().beginTransaction().remove(this).commitNow();
    }
}
