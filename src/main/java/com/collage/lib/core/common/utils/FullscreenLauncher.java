package com.collage.lib.core.common.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.collage.lib.core.common.fullscreen.FullscreenDialog;
import com.collage.lib.core.common.fullscreen.SaveItem;

import java.util.ArrayList;

/**
 * Opens and finds the fullscreen image view of a screen.
 */
public class FullscreenLauncher {
    public static final String TAG = "fullscreen_dialog";

    /**
     * Shows items[index] full screen in the container view containerId.
     */
    public static void show(FragmentActivity activity, int containerId, ArrayList<SaveItem> items, int index) {
        Bundle args = new Bundle();
        args.putSerializable("items", items);
        args.putInt("index", index);
        FullscreenDialog dialog = new FullscreenDialog();
        dialog.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(containerId, dialog, TAG).commitNow();
    }

    /**
     * The fullscreen view the screen holds, or null.
     */
    public static FullscreenDialog findDialog(FragmentActivity activity) {
        return (FullscreenDialog) activity.getSupportFragmentManager().findFragmentByTag(TAG);
    }
}
