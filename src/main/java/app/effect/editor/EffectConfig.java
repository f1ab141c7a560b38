package app.effect.editor;

import android.app.Activity;

import com.collage.halloween.photo.editor.R;

/**
 * The effect screen's shared settings: the art of each list, the pro lock and sizes. Index 0 of
 * every list is "none"; its layer entries are never loaded.
 */
public class EffectConfig {

    public interface ProUnlockListener {
        void onProUnlock();
    }

    public interface EffectLoadListener {
        void onLoad();
    }

    public interface EffectRenderListener {
        void onRender();
    }

    public static final int BLEND_MULTIPLY = 1;
    public static final int BLEND_OVERLAY = 2;

    /**
     * Pro items stay locked until EffectFragment.setProUnlocked(true).
     */
    public static boolean proUnlocked = false;
    /**
     * A list thumbnail's side in pixels; 0 until initConfig.
     */
    public static int thumbPixels;

    /**
     * The filter list: the 34 built-in filters, then LightFilterHelper's six light filters.
     */
    public static final int[] filterIcons = {R.drawable.no_pattern_frame,
            R.drawable.effect_filter_01, R.drawable.effect_filter_02, R.drawable.effect_filter_03, R.drawable.effect_filter_04,
            R.drawable.effect_filter_05, R.drawable.effect_filter_06, R.drawable.effect_filter_07, R.drawable.effect_filter_08,
            R.drawable.effect_filter_09, R.drawable.effect_filter_10, R.drawable.effect_filter_11, R.drawable.effect_filter_12,
            R.drawable.effect_filter_13, R.drawable.effect_filter_14, R.drawable.effect_filter_15, R.drawable.effect_filter_16,
            R.drawable.effect_filter_17, R.drawable.effect_filter_18, R.drawable.effect_filter_19, R.drawable.effect_filter_20,
            R.drawable.effect_filter_21, R.drawable.effect_filter_22, R.drawable.effect_filter_23, R.drawable.effect_filter_24,
            R.drawable.effect_filter_25, R.drawable.effect_filter_26, R.drawable.effect_filter_27, R.drawable.effect_filter_28,
            R.drawable.effect_filter_29, R.drawable.effect_filter_30, R.drawable.effect_filter_31, R.drawable.effect_filter_32,
            R.drawable.effect_filter_33, R.drawable.effect_filter_34, R.drawable.effect_filter_35, R.drawable.effect_filter_36,
            R.drawable.effect_filter_37, R.drawable.effect_filter_38, R.drawable.effect_filter_39};

    /**
     * The frame list: borders drawn over the picture.
     */
    public static final int[] borderIcons = {R.drawable.no_pattern_frame, R.drawable.effect_border_1,
            R.drawable.effect_border_2, R.drawable.effect_border_3, R.drawable.effect_border_4};
    public static final int[] textureResources = {0, R.drawable.effect_border_1,
            R.drawable.effect_border_2, R.drawable.effect_border_3, R.drawable.effect_border_4};

    /**
     * The light list: layers screened over the picture (the second drawn plainly).
     */
    public static final int[] overlayIcons = {R.drawable.no_pattern_frame, R.drawable.effect_light_1,
            R.drawable.effect_light_2, R.drawable.effect_light_3, R.drawable.effect_light_4};
    public static final int[] filterBitmaps = {0, R.drawable.effect_light_1,
            R.drawable.effect_light_2, R.drawable.effect_light_3, R.drawable.effect_light_4};

    /**
     * The texture list: layers blended by blendModes; 0 is SCREEN.
     */
    public static final int[] textureIcons = {R.drawable.no_pattern_frame, R.drawable.effect_texture_1,
            R.drawable.effect_texture_2, R.drawable.effect_texture_3, R.drawable.effect_texture_4};
    public static final int[] overlayBitmaps = {0, R.drawable.effect_texture_1,
            R.drawable.effect_texture_2, R.drawable.effect_texture_3, R.drawable.effect_texture_4};
    public static final int[] blendModes = {0, BLEND_MULTIPLY, BLEND_OVERLAY, 0, BLEND_MULTIPLY};

    /**
     * Bytes the heap can still grow by.
     */
    public static long availableMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public static int thumbSize(Activity activity) {
        if (thumbPixels == 0) initConfig(activity);
        return thumbPixels;
    }

    public static void initConfig(Activity activity) {
        thumbPixels = activity.getResources().getDimensionPixelSize(R.dimen.lib_thumb_save_size);
    }
}
