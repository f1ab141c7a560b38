package com.collage.app.editor.common.tab;

import android.support.design.widget.TabLayout;

import com.collage.halloween.photo.editor.R;

/**
 * The cut screen's two tabs (cut, edge): their icons when selected and when not.
 */
public class TabIcons {

    public static final int[] SELECTED = {R.drawable.tab_cut_selected, R.drawable.tab_edge_selected};
    public static final int[] NORMAL = {R.drawable.tab_cut_normal, R.drawable.tab_edge_normal};

    /**
     * Gives each tab of the layout its icon, the selected one to the selected tab. It only sets
     * icons, so it can run again on the same tabs.
     */
    public static void applyIcons(int[] normal, int[] selected, TabLayout tabLayout) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setIcon(tab.isSelected() ? selected[i] : normal[i]);
        }
    }
}
