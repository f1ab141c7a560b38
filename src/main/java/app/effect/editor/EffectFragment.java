package app.effect.editor;


import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import java.util.Random;

import com.collage.halloween.photo.editor.R;
import com.bramerel.collage.musically.grid.lightfilter.LightFilterHelper;
import com.bramerel.collage.musically.grid.squareartlibrary.CustomSeekBarHint;

import app.effect.tiltshift.TiltShiftFragment;
import app.effect.tiltshift.TiltShiftParams;
import app.effect.tiltshift.TiltShiftRenderer;
import app.common.AsyncTaskBase;

@SuppressWarnings("deprecation")
public class EffectFragment extends Fragment {

    /**
     * hasEstimates checks the first estimateSize entries, and autoSetParameters reads indexes 0 to
     * 3 and returns early when the array is shorter than this, so the value has to stay at 4 or
     * more.
     */
    public int estimateSize = 4; // see measureParameters
    /**
     * When set, it replaces BorderProListener as the border list's click handler, applyChanges
     * calls it with the restored border index, and applyAllFilters then skips drawing the border.
     */
    public EffectAdapter.AdapterItemClickListener adapterListener = null;
    public EffectConfig.ProUnlockListener proListener;
    /**
     * Cleared only at the end of onActivityCreated, so the showMenu call made during setup does
     * not notify effectSelectedListener.
     */
    public boolean uninitialized = true;
    public TiltShiftFragment tiltShiftFragment;
    /**
     * Loaded in onActivityCreated; showMenu uses the right-hand pair when moving to a higher
     * flipper child and the left-hand pair when going back.
     */
    public Animation slideInLeft, slideOutLeft, slideInRight, slideOutRight;
    public Activity activity;
    public Context context;
    public Bitmap sourceBitmap;          // keeps the original
    public Bitmap workingBitmap = null;  // accumulates filter effects
    /**
     * Built by prepareBlur only when it is null or recycled; replaceSource recycles it and sets it
     * to null so the next prepareBlur blurs the new source.
     */
    public Bitmap previewBitmap;         // blurred copy used by tilt shift
    public SeekBar seekBar;
    public TextView seekBarHint;
    public LinearLayout.LayoutParams hintLayoutParams;
    /**
     * Restored from saved state or arguments in onActivityCreated. The seek-bar and list listeners
     * write into it, and ProcessTask reads it during a run.
     */
    public EffectParams params;
    /**
     * onMenuClick copies params here for every button except cancel, so applyChanges can go back
     * to the state from before the last menu action.
     */
    public EffectParams defaultParams = new EffectParams();  // restored when pressing cancel
    /**
     * showMenu uses children 0 to 4, and the tilt-shift button shows child 5.
     */
    public ViewFlipper controlFlipper;
    /**
     * showMenu shows child 0, while OK, cancel and back return to child 1.
     */
    public ViewSwitcher viewSwitcher;
    /**
     * Reused by SeekBarHandler to measure the hint text's width each time the value changes.
     */
    public Rect textBounds = new Rect();
    public ProcessTask processTask;
    /**
     * Set in onPreExecute and cleared in onPostExecute or on an early exit of doInBackground;
     * while it is true, onMenuClick ignores the tilt-shift button.
     */
    public boolean isProcessing;
    /**
     * Kept across calls of autoSetParameters and cleared by setSourceBitmap, so the picture is
     * measured only once unless hasEstimates rejects the values.
     */
    public float[] parameterEstimates;
    public BlurHelper blurHelper;
    /**
     * Stored by selectMenu even when the view does not exist yet, so that onActivityCreated can
     * show that menu later.
     */
    public int currentMenu = 0;
    /**
     * Set by setSourceBitmap; loadFilterBitmap compares them with the filter's shape to decide
     * whether to turn it.
     */
    public int imageWidth, imageHeight;
    public LightFilterHelper lightFilterHelper;
    /**
     * Fourteen slots, indexed like the showMenu categories and filled lazily by setLabel on its
     * first call.
     */
    public Button[] menuButtons;
    public TextView currentAdjustmentLabel;
    public ProgressDialog progressDialog;
    public boolean showNavigation;
    public View autoSetButton;
    /**
     * When set, onCreate reloads EffectConfig before anything else uses it.
     */
    public static boolean forceReload;
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarHandler();

    public interface PreviewListener {
        void onPreview(Bitmap bitmap);
    }

    public PreviewListener previewListener;
    public EffectAdapter filterAdapter;
    public EffectAdapter textureAdapter;
    public EffectAdapter borderAdapter;
    public EffectAdapter overlayAdapter;

    /**
     * Pushes the four indexes from params into the adapters, the reverse of syncParams, and starts
     * no processing.
     */
    public void syncLists() {
        textureAdapter.setSelected(params.textureIndex);
        borderAdapter.setSelected(params.borderIndex);
        overlayAdapter.setSelected(params.overlayIndex);
        filterAdapter.setSelected(params.filterIndex);
    }

    public void updateSeekBar() {
        int progress = 50;
        // The category numbers are the ones onMenuClick sets (0 to 8), not the showMenu indexes.
        // For example, the contrast button calls showMenu(6) but sets category 1, which reads
        // getFrame. Any other category leaves 50. SeekBarHandler writes through the same ladder,
        // so the two have to change together.
        if (params.category == 0) progress = params.getEffect();
        else if (params.category == 1) progress = params.getFrame();
        else if (params.category == 2) progress = params.getLight();
        else if (params.category == 3) progress = params.textureStrength;
        else if (params.category == 4) progress = params.getBrightness();
        else if (params.category == 5) progress = params.getTemperature();
        else if (params.category == 6) progress = params.getContrast();
        else if (params.category == 7) progress = params.getSaturation();
        else if (params.category == 8) progress = params.getTint();

        // setProgress with a changed value also calls SeekBarHandler.onProgressChanged, which
        // writes the value it was given back into params.
        seekBar.setProgress(progress);
    }

    public void setPreviewListener(PreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    public void selectMenu(int menu) {
        // Values from 0 to 13 are accepted and anything else is ignored. Without a view, only
        // currentMenu is stored and showMenu runs later from onActivityCreated.
        if (menu >= 0 && menu < 14) {
            currentMenu = menu;
            if (getView() != null) showMenu(menu);
        }
    }

    /**
     * Needs sourceBitmap to be set. A blur is made only when there is no usable preview yet, so
     * repeated calls reuse the same blurred copy.
     */
    public void prepareBlur(Context context) {
        if (previewBitmap == null || previewBitmap.isRecycled()) {
            if (blurHelper == null) {
                blurHelper = new BlurHelper();
            }
            // 4194304 is 2048 squared, so this is width / 2048. Times 15, a 4096-pixel-wide source
            // gives radius 30 and a 1024-wide one gives 7.5, which becomes 7. Only the width
            // counts.
            float radius = (float) Math.sqrt(sourceBitmap.getWidth() * sourceBitmap.getWidth() / 4194304f);
            radius *= 15;
            // The floor of 1.5 becomes a radius of 1 after the int cast below, so narrow pictures
            // still get some blur.
            if (radius < 1.5) {
                radius = 1.5f;
            }
            previewBitmap = blurHelper.blur(context, sourceBitmap, (int) radius);
        }
    }


    /**
     * Stored without copying, so the caller must keep it alive while this fragment uses it.
     * workingBitmap is cleared because the size may differ, and the auto-set estimates because
     * they measured the old picture.
     */
    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;  // do not copy

        imageWidth = sourceBitmap.getWidth();
        imageHeight = this.sourceBitmap.getHeight();
        workingBitmap = null;
        parameterEstimates = null;
    }

    public EffectCallbacks.EffectCallback effectCallback;
    public EffectCallbacks.EffectSelectedListener effectSelectedListener;
    public EffectConfig.EffectLoadListener loadListener;
    public EffectConfig.EffectRenderListener renderListener;

    public void setEffectCallback(EffectCallbacks.EffectCallback callback) {
        this.effectCallback = callback;
    }

    public void setEffectSelectedListener(EffectCallbacks.EffectSelectedListener effectSelectedListener) {
        this.effectSelectedListener = effectSelectedListener;
    }

    /**
     * Hands the given object to copyFrom on the current params, so the field keeps pointing at the
     * same object. Then refreshAll updates the seek bar and lists and reprocesses. params must
     * already exist, which onActivityCreated guarantees.
     */
    public void setParams(EffectParams params) {
        this.params.copyFrom(params);
        refreshAll();
    }

    public void syncParams() {
        // pulls the selected list entries into params
        params.filterIndex = filterAdapter.getSelected();
        params.borderIndex = borderAdapter.getSelected();
        params.textureIndex = textureAdapter.getSelected();
        params.overlayIndex = overlayAdapter.getSelected();

        // Called by the four pro listeners once a click is allowed, so every accepted pick is
        // rendered straight away.
        startProcessing();
    }

    public void replaceSource(Bitmap bitmap) {
        // Unlike setSourceBitmap alone, this also throws away the blurred copy, which was made
        // from the old picture.
        setSourceBitmap(bitmap);
        if (previewBitmap != null && !previewBitmap.isRecycled())
            previewBitmap.recycle();
        previewBitmap = null;
    }

    public Bitmap loadFilterBitmap(int category) {
        // Returns null when detached (getResources would need the activity), for category 0 or
        // below, and for an index beyond filterBitmaps. applyAllFilters treats null as no overlay.
        if (!isAdded()) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // An inSampleSize of 2 decodes at half the width and height, a quarter of the pixels, when
        // EffectConfig reports 1.024E7 or less available.
        options.inSampleSize = (EffectConfig.availableMemory() > 1.024E7 ? 1 : 2);

        if (category <= 0 || category >= EffectConfig.filterBitmaps.length) return null;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), EffectConfig.filterBitmaps[category], options);

        // The copy is made only when the decoder chose another format, and the original is
        // recycled only when copy returned a different object, so the returned bitmap is never a
        // recycled one.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            if (newBitmap != bitmap) {
                bitmap.recycle();
            }
            bitmap = newBitmap;
        }

        int width = bitmap.getWidth(), height = bitmap.getHeight();

        // Turns the filter 90 degrees when its orientation is the opposite of the image's, e.g. a
        // 1024x768 filter over a 3000x4000 image becomes 768x1024. Square images or square filters
        // are never rotated.
        if (((imageHeight > imageWidth) && (height < width)) || ((imageHeight < imageWidth) && (height > width))) {
            //rotate the filter
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return its input unchanged, so the old bitmap is recycled only when
            // a new one was made.
            if (newBitmap != bitmap) {
                bitmap.recycle();
            }
            bitmap = newBitmap;
        }

        return bitmap;
    }

    /**
     * Stretches the full-size texture (or the border icon for the icon version) over the picture
     * in place. Category 0, or an index past textureResources, leaves the picture unchanged.
     * applyAllFilters calls it with params.borderIndex.
     */
    public synchronized void applyTexture(Bitmap bitmap, int category, boolean iconVersion) {
        if (!isAdded()) return;

        // first index is original
        if (category == 0 || EffectConfig.textureResources.length <= category) return;

        Bitmap layer;
        Paint blendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The layer gets MULTIPLY only when getOverlayMode gives 1; otherwise it is drawn plainly
        // over the picture and covers it according to its own alpha.
        if (getOverlayMode(category) == 1) {
            blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        }

        Matrix transformMatrix = new Matrix();

        if (iconVersion) {
            layer = BitmapFactory.decodeResource(getResources(), EffectConfig.borderIcons[category]);
        } else {
            layer = BitmapFactory.decodeResource(getResources(), EffectConfig.textureResources[category]);
        }

        // Each axis is scaled on its own so the layer covers the bitmap exactly, without keeping
        // its shape: a 1000x500 layer on a 2000x2000 picture is scaled by 2 and 4.
        float widthRatio = (float) bitmap.getWidth() / layer.getWidth();
        float heightRatio = (float) bitmap.getHeight() / layer.getHeight();

        transformMatrix.reset();
        Canvas canvas = new Canvas(bitmap);

        transformMatrix.postScale(widthRatio, heightRatio);
        canvas.drawBitmap(layer, transformMatrix, blendPaint);
        // The decoded layer is only used here, so it is freed at once; the bitmap != layer test
        // keeps the caller's picture from being recycled.
        if (layer != null && bitmap != layer) {
            layer.recycle();
        }
    }

    /**
     * Chooses the blend from EffectConfig.blendModes[category]. BLEND_OVERLAY uses OVERLAY above
     * API 10 and falls back to MULTIPLY below, BLEND_MULTIPLY uses MULTIPLY, and anything else
     * uses SCREEN. applyAllFilters passes params.textureIndex.
     */
    @SuppressLint("NewApi")
    public void applyOverlayBitmap(Bitmap bitmap, int category, boolean iconVersion) {
        // this blends layer and bitmap
        // first row is 'no overlay'

        if (category == 0 || !isAdded()) return;

        Bitmap layer;
        Paint blendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PorterDuff.Mode mode = PorterDuff.Mode.SCREEN;

        if (EffectConfig.blendModes[category] == EffectConfig.BLEND_MULTIPLY) {
            mode = PorterDuff.Mode.MULTIPLY;
        } else if (EffectConfig.blendModes[category] == EffectConfig.BLEND_OVERLAY && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            mode = PorterDuff.Mode.OVERLAY;
        } else if (EffectConfig.blendModes[category] == EffectConfig.BLEND_OVERLAY && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            mode = PorterDuff.Mode.MULTIPLY;
        }

        blendPaint.setXfermode(new PorterDuffXfermode(mode));

        Matrix transformMatrix = new Matrix();

        if (iconVersion) {
            layer = BitmapFactory.decodeResource(getResources(), EffectConfig.textureIcons[category]);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Same memory rule as loadFilterBitmap: half the width and height when little memory
            // is reported. The scale below still stretches the layer to full size.
            options.inSampleSize = (EffectConfig.availableMemory() > 1.024E7 ? 1 : 2);
            layer = BitmapFactory.decodeResource(getResources(), EffectConfig.overlayBitmaps[category], options);
        }

        float widthRatio = (float) bitmap.getWidth() / layer.getWidth();
        float heightRatio = (float) bitmap.getHeight() / layer.getHeight();

        transformMatrix.reset();
        Canvas canvas = new Canvas(bitmap);

        transformMatrix.postScale(widthRatio, heightRatio);
        canvas.drawBitmap(layer, transformMatrix, blendPaint);
        if (layer != null && bitmap != layer) {
            layer.recycle();
        }
    }


    /**
     * Mode 0 uses OVERLAY, mode 2 a plain draw with no transfer mode, and any other value uses
     * SCREEN. Bitmap filtering smooths the stretched layer. The layer is not recycled here, so it
     * remains the caller's.
     */
    @SuppressLint("NewApi")
    public void blendLayers(Bitmap layer, Bitmap bitmap, int mode) {
        // draws layer scaled onto bitmap

        Paint blendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blendPaint.setFilterBitmap(true);

        PorterDuff.Mode blendMode = PorterDuff.Mode.SCREEN;

        if (mode == 0) blendMode = PorterDuff.Mode.OVERLAY;

        PorterDuffXfermode xFerMode = new PorterDuffXfermode(blendMode);

        if (mode == 2) xFerMode = null; // for 'no layer' case

        blendPaint.setXfermode(xFerMode);

        Matrix matrix = new Matrix();

        float widthRatio = (float) bitmap.getWidth() / layer.getWidth();
        float heightRatio = (float) bitmap.getHeight() / layer.getHeight();

        matrix.reset();

        Canvas canvas = new Canvas(bitmap);

        matrix.postScale(widthRatio, heightRatio);
        canvas.drawBitmap(layer, matrix, blendPaint);
    }

    /**
     * Gives 0 for every type, so applyTexture always keeps the plain draw.
     */
    public static int getOverlayMode(int overlayType) {
        return 0;
    }

    public static Bitmap blendBitmaps(Bitmap layer, Bitmap bitmap, int mode) {
        return blendBitmapsCore(layer, bitmap, mode);
    }

    public static Bitmap blendBitmapsCore(Bitmap layer, Bitmap bitmap, int mode) {
        return null;
    }

    // maps an overlay index to the mode passed to blendLayers
    public static int toBlendMode(int category) {
        // Index 2 gets a plain draw in blendLayers, and every other index, 0 included, gets
        // SCREEN; 0 is never returned.
        if (category == 2) {
            return 2;
        }
        return 1;
    }

    /**
     * Category 18, the only one callers pass, is the vignette: the corners darken, more with a
     * larger amount (1 turns the far corners black); the circle that touches the shorter sides is
     * left alone.
     */
    public static void applyVignetteAmount(Bitmap bitmap, int category, float progress) {
        // The category is not read. With a progress of 0.7, a pixel in a far corner ends up 70 %
        // of the way to black.
        blendEdges(bitmap, progress, Color.BLACK);
    }


    /**
     * The Tint level (setBrightness) is always set back to 50, then everything is reprocessed.
     */
    public void setAdjustments(int brightness, int contrast, int saturation, int temp) {
        // Each value goes into the params slot edited by seek-bar categories 0, 1, 3 and 2 in
        // turn: the brightness argument through setEffect, contrast through setFrame, saturation
        // through setTextureStrength and temp through setLight.
        params.setEffect(brightness);
        params.setFrame(contrast);
        params.setTextureStrength(saturation);
        params.setLight(temp);
        params.setBrightness(50);

        refreshAll();
    }


    public void setProUnlocked(boolean value) {
        EffectConfig.proUnlocked = value;
    }

    public boolean hasEstimates() {
        // A missing array, or any of the first estimateSize values at 0 or below, counts as not
        // measured. values[0] is 0 whenever the picture's luminance deviation reaches 0.25, so
        // such a picture is measured again on every call.
        if (parameterEstimates == null) return false;
        for (int i = 0; i < estimateSize; i++) {
            if (parameterEstimates[i] <= 0) return false;
        }
        return true;
    }

    public void autoSetParameters() {
        if (!hasEstimates()) {
            // measure and store
            parameterEstimates = new float[estimateSize];
            int origWidth = sourceBitmap.getWidth();
            int origHeight = sourceBitmap.getHeight();

            int factor;
            // Below 810 000 pixels the picture is measured at full size, below 4 000 000 at half
            // size, and above that at quarter size. A 3000x4000 source, for example, is measured
            // at 750x1000.
            int nPixels = sourceBitmap.getWidth() * sourceBitmap.getHeight();
            if (nPixels < 1800 * 450) factor = 1;
            else if (nPixels < 5000 * 800) factor = 2;
            else factor = 4;


            Bitmap measured;
            if (factor > 1) {
                measured = Bitmap.createScaledBitmap(sourceBitmap, origWidth / factor, origHeight / factor, false);
                // A scaled copy can keep the source's format, while getPixels in measureParameters
                // expects 32-bit colours, so other formats are converted first.
                if (measured.getConfig().compareTo(Bitmap.Config.ARGB_8888) != 0) {
                    Bitmap converted = measured.copy(Bitmap.Config.ARGB_8888, false);
                    measured.recycle();
                    measured = converted;
                }
            } else {
                // A full-size copy is measured too, so recycling measured afterwards never touches
                // the source.
                measured = sourceBitmap.copy(Bitmap.Config.ARGB_8888, false);
            }

            measureParameters(measured, parameterEstimates);
            measured.recycle();
        }

        if (parameterEstimates == null || parameterEstimates.length < estimateSize) return;

        final float contrastFactor = 20f;
        final float tintFactor = 0.5f;
        final float saturationFactor = 25f;
        final float sharpnessFactor = 10f;

        // measureParameters order: 0 contrast shortfall, 1 mean saturation, 2 mean brightness, 3
        // sharpness ratio.
        float flatness = parameterEstimates[0];
        float saturation = parameterEstimates[1];
        float meanBrightness = parameterEstimates[2];
        float sharpness = parameterEstimates[3];

        int brightnessLevel = 50, contrastLevel = 50, saturationLevel = 50, sharpnessLevel = 50;
        // Only a mean outside 0.46 to 0.54 moves the value: 50 + (0.5 - mean) * 45. A mean of 0.3
        // gives 59 and 0.7 gives 41.
        if (meanBrightness < 0.46 || meanBrightness > 0.54)
            brightnessLevel = (int) (50 + (0.5 - meanBrightness) * tintFactor * 90);
        // 50 + 20 * flatness, e.g. 0.5 gives 60.
        if (flatness > 0.1) contrastLevel = (int) (50 + contrastFactor * flatness);
        if (saturation > 0.17) {
            // A mean brightness of 4 or more is treated as 1. With a mean of 0.5 and a saturation
            // of 0.4 the value is 0.5 * 0.4 * 25 + 50 = 55.
            float adjustedBrightness = (float) (meanBrightness < 4.0 ? meanBrightness : 1.0);
            saturationLevel = (int) (adjustedBrightness * saturation * saturationFactor + 50);
        }
        // Capping the sharpness at 2 keeps this value at 40 or above. 2 gives 40 and 0.5 gives 55.
        if (sharpness > 2) sharpness = 2;
        // A ratio of 1, which measureParameters gives for hard edges and for a flat picture,
        // leaves the level at 50.
        if (sharpness < 0.9 || sharpness > 1.1)
            sharpnessLevel = (int) (50 + sharpnessFactor * (1 - sharpness));     // less sharp -> sharpen (more)

        // setAdjustments names its fourth argument temp and stores it with setLight, so the
        // sharpness level lands in that slot.
        setAdjustments(brightnessLevel, contrastLevel, saturationLevel, sharpnessLevel);
    }

    public void applyDefaultVignette(Bitmap bitmap) {
        // A light pass: a far-corner pixel keeps 90 % of its value, and nothing inside the circle
        // touching the shorter sides changes.
        applyVignetteAmount(bitmap, 18, 0.10f);
    }

    public static void applyFrame(Bitmap bitmap, int category) {
    }

    public void reprocess() {
        startProcessing();
    }

    public void showMenu(int category) {

        // Skipped during onActivityCreated, while uninitialized is still true.
        if (!uninitialized && effectSelectedListener != null) {
            effectSelectedListener.onEffectSelected(category);
        }

        viewSwitcher.setDisplayedChild(0);
        // The view lookup needs getView() to be non-null, which is why selectMenu only calls this
        // method once the view exists.
        if (autoSetButton == null) {
            autoSetButton = getView().findViewById(R.id.button_auto_set_parameters);
        }

        autoSetButton.setVisibility(View.INVISIBLE);
        final int oldIndex = controlFlipper.getDisplayedChild();

        // Categories 0 to 3 each have their own flipper child. When the wanted child is already
        // shown, only the label is updated, so no slide animation replays.
        if (category == 0) {
            setLabel(0);
            if (oldIndex == 0) return;
            controlFlipper.setInAnimation(slideInLeft);
            controlFlipper.setOutAnimation(slideOutRight);
            controlFlipper.setDisplayedChild(0);
        }
        if (category == 1) {
            setLabel(1);
            if (oldIndex == 1) return;
            if (oldIndex == 0) {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
            } else {
                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
            }
            controlFlipper.setDisplayedChild(1);
        }
        if (category == 2) {
            setLabel(2);
            if (oldIndex == 2) return;
            // Going back from child 3 or 4 slides to the left; coming from 0, 1 or the tilt-shift
            // child 5 slides to the right.
            if (oldIndex == 3 || oldIndex == 4) {
                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
            } else {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
            }
            controlFlipper.setDisplayedChild(2);
        }
        if (category == 3) {
            setLabel(3);
            if (oldIndex == 3) return;
            if (oldIndex == 4) {
                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
            } else {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
            }
            controlFlipper.setDisplayedChild(3);
        }
        // Categories 4 to 12 share child 4, the seek-bar panel, and only they show the auto-set
        // button. Category 13 and anything else only switch to the controls and hide that button,
        // leaving the label as it was.
        if (category == 4 || category == 6 ||
                category == 7 || category == 5 ||
                category == 8 || category == 9 ||
                category == 10 || category == 11 ||
                category == 12) {
            setLabel(category);
            autoSetButton.setVisibility(View.VISIBLE);
            if (oldIndex == 4) return;
            controlFlipper.setInAnimation(slideInRight); // animation from right
            controlFlipper.setOutAnimation(slideOutLeft);
            controlFlipper.setDisplayedChild(4);
        }
    }

    public int getCurrentMenuIndex() {
        // -1 before onActivityCreated has looked up the flipper.
        return controlFlipper != null ? controlFlipper.getDisplayedChild() : -1;
    }

    public String getButtonText(int category) {
        // Any negative category gives "Effect". Otherwise menuButtons must already have been
        // filled by setLabel and the index must be below 14.
        return (category >= 0) ? menuButtons[category].getText().toString() : "Effect";
    }

    public void setShowNavigation(boolean showNavi) {
        // Read only by onCreateView, so it must be set before the view is inflated to have an
        // effect.
        showNavigation = showNavi;
    }

    public final void setLabel(int category) {
        if (menuButtons == null) {
            // Filled once from the view, so the view must exist on the first call. Indexes 5 and 6
            // match what onMenuClick passes to showMenu: 5 for temperature and 6 for contrast.
            menuButtons = new Button[14];

            menuButtons[0] = (Button) getView().findViewById(R.id.button_fx);
            menuButtons[1] = (Button) getView().findViewById(R.id.button_frame);
            menuButtons[2] = (Button) getView().findViewById(R.id.button_light);
            menuButtons[3] = (Button) getView().findViewById(R.id.button_texture);
            menuButtons[4] = (Button) getView().findViewById(R.id.button_brightness);
            menuButtons[6] = (Button) getView().findViewById(R.id.button_contrast);
            menuButtons[5] = (Button) getView().findViewById(R.id.button_temperature);
            menuButtons[7] = (Button) getView().findViewById(R.id.button_saturation);
            menuButtons[8] = (Button) getView().findViewById(R.id.button_tint);
            menuButtons[9] = (Button) getView().findViewById(R.id.button_sharpen);
            menuButtons[10] = (Button) getView().findViewById(R.id.button_blur);
            menuButtons[11] = (Button) getView().findViewById(R.id.button_highlights);
            menuButtons[12] = (Button) getView().findViewById(R.id.button_shadows);
            menuButtons[13] = (Button) getView().findViewById(R.id.button_tilt_shift);

        }
        // A negative category, such as the -1 the tilt-shift button passes, keeps the current
        // label text.
        if (category >= 0) {
            currentAdjustmentLabel.setText(menuButtons[category].getText());
        }
    }

    //
    // Functions called by onActivityCreated() -------

    public final void setupLists() {
        // A caller-set adapterListener takes the place of the border pro check. The other three
        // lists always use their own pro listener.
        EffectAdapter.AdapterItemClickListener borderListener = new BorderProListener();
        if (this.adapterListener != null) {
            borderListener = this.adapterListener;
        }
        // All four adapters share the colours, the animation duration and the thumb size, and each
        // reports selections to a listener that only writes its index into params.
        this.borderAdapter =
                new EffectAdapter(EffectConfig.borderIcons, borderListener,
                        R.color.item_view_flipper_background_no_alpha, R.color.red_main, listAnimDuration, EffectConfig.thumbSize(activity));
        this.borderAdapter.setValueListener(new BorderSelectListener());

        EffectAdapter.AdapterItemClickListener textureListener = new TextureProListener();

        this.textureAdapter =
                new EffectAdapter(EffectConfig.textureIcons, textureListener,
                        R.color.item_view_flipper_background_no_alpha, R.color.red_main, listAnimDuration, EffectConfig.thumbSize(activity));

        this.textureAdapter.setValueListener(new TextureSelectListener());

        this.overlayAdapter =
                new EffectAdapter(EffectConfig.overlayIcons, new OverlayProListener(),
                        R.color.item_view_flipper_background_no_alpha, R.color.red_main, listAnimDuration, EffectConfig.thumbSize(activity));
        this.overlayAdapter.setValueListener(new OverlaySelectListener());

        this.filterAdapter =
                new EffectAdapter(EffectConfig.filterIcons, new FilterProListener(),
                        R.color.item_view_flipper_background_no_alpha, R.color.red_main, listAnimDuration, EffectConfig.thumbSize(activity));
        this.filterAdapter.setValueListener(new FilterSelectListener());

        // Each list scrolls horizontally through its own RecyclerView from the layout. The view
        // must exist, which holds during onActivityCreated.
        RecyclerView borderRecyclerView = (RecyclerView) getView().findViewById(R.id.border_RecyclerView);
        LinearLayoutManager borderLayoutManager = new LinearLayoutManager(context);
        borderLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        borderRecyclerView.setLayoutManager(borderLayoutManager);
        borderRecyclerView.setAdapter(borderAdapter);
        borderRecyclerView.setItemAnimator(new DefaultItemAnimator());

        RecyclerView textureRecyclerView = (RecyclerView) getView().findViewById(R.id.texture_RecyclerView);
        LinearLayoutManager textureLayoutManager = new LinearLayoutManager(context);
        textureLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        textureRecyclerView.setLayoutManager(textureLayoutManager);
        textureRecyclerView.setAdapter(textureAdapter);
        textureRecyclerView.setItemAnimator(new DefaultItemAnimator());

        RecyclerView overlayRecyclerView = (RecyclerView) getView().findViewById(R.id.overlay_RecyclerView);
        LinearLayoutManager overlayLayoutManager = new LinearLayoutManager(context);
        overlayLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        overlayRecyclerView.setLayoutManager(overlayLayoutManager);
        overlayRecyclerView.setAdapter(overlayAdapter);
        overlayRecyclerView.setItemAnimator(new DefaultItemAnimator());

        RecyclerView filterRecyclerView = (RecyclerView) getView().findViewById(R.id.filter_RecyclerView);
        LinearLayoutManager filterLayoutManager = new LinearLayoutManager(context);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterRecyclerView.setLayoutManager(filterLayoutManager);
        filterRecyclerView.setAdapter(filterAdapter);
        filterRecyclerView.setItemAnimator(new DefaultItemAnimator());

        textureAdapter.setSelected(params.textureIndex);
        borderAdapter.setSelected(params.borderIndex);
        overlayAdapter.setSelected(params.overlayIndex);
        // A saved filter index at or past the list's size is reset to 0, and the reset is written
        // back into params as well, so rendering and the list agree.
        if (params.filterIndex >= filterAdapter.getItemCount()) {
            params.filterIndex = 0;
        }
        filterAdapter.setSelected(params.filterIndex);

    }

    public final void applyChanges() {
        // Nothing happens, not even a reprocess, when params already match the snapshot.
        boolean change = params.hasChangedFrom(defaultParams);
        if (change) {
            params.copyFrom(defaultParams);
            textureAdapter.setSelected(params.textureIndex);
            borderAdapter.setSelected(params.borderIndex);
            // With adapterListener set, applyAllFilters does not draw the border, so the listener
            // is told about the restored border index instead.
            if (adapterListener != null) {
                adapterListener.onItemClick(params.borderIndex);
            }
            overlayAdapter.setSelected(params.overlayIndex);
            if (params.filterIndex >= filterAdapter.getItemCount()) {
                params.filterIndex = 0;
            }
            filterAdapter.setSelected(params.filterIndex);
            startProcessing();
        }
    }

    public void onMenuClick(int id) {

        // Cancel must not take the snapshot; otherwise defaultParams would equal params and
        // applyChanges would find nothing to restore.
        if (id != R.id.button_lib_cancel) {
            defaultParams.copyFrom(params);
        }
        if (id == R.id.button_fx) {
            showMenu(0);
        } else if (id == R.id.button_frame) {
            showMenu(1);
        } else if (id == R.id.button_light) {
            showMenu(2);
        } else if (id == R.id.button_texture) {
            showMenu(3);
        } else if (id == R.id.button_filter_reset) {
            resetFilter();
        } else if (id == R.id.button_brightness) {
            // Each adjustment button shows its panel, then sets the seek-bar category and loads
            // its value. The category numbers (0 to 8) differ from the showMenu indexes (4 to 12).
            showMenu(4);
            params.category = 0;
            updateSeekBar();
        } else if (id == R.id.button_contrast) {
            showMenu(6);
            params.category = 1;
            updateSeekBar();
        } else if (id == R.id.button_temperature) {
            showMenu(5);
            params.category = 2;
            updateSeekBar();
        } else if (id == R.id.button_saturation) {
            showMenu(7);
            params.category = 3;
            updateSeekBar();
        } else if (id == R.id.button_tint) {
            showMenu(8);
            params.category = 4;
            updateSeekBar();
        } else if (id == R.id.button_sharpen) {
            showMenu(9);
            params.category = 5;
            updateSeekBar();
        } else if (id == R.id.button_blur) {
            showMenu(10);
            params.category = 6;
            updateSeekBar();
        } else if (id == R.id.button_highlights) {
            showMenu(11);
            params.category = 7;
            updateSeekBar();
        } else if (id == R.id.button_shadows) {
            showMenu(12);
            params.category = 8;
            updateSeekBar();
        } else if (id == R.id.button_tilt_shift && !isProcessing) {
            // Not while a run is going, which draws on the same working bitmap. Child 5 hosts the
            // tilt-shift fragment, and -1 leaves the label as it was.
            controlFlipper.setDisplayedChild(5);
            setLabel(-1);
            final FragmentManager fm = getChildFragmentManager();

            // The tag makes a fragment left in the child manager, for example after a
            // configuration change, get reused rather than added twice.
            tiltShiftFragment = (TiltShiftFragment) fm.findFragmentByTag("my_tilt_fragment");

            if (tiltShiftFragment == null) {
                tiltShiftFragment = new TiltShiftFragment();

                // Like the start of ProcessTask.doInBackground: the first time takes a mutable
                // copy of the source, and later times paint the source over the old result so that
                // earlier effects do not show through.
                if (workingBitmap == null) {
                    workingBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    // fill in the image, blank
                    Canvas canvas = new Canvas(workingBitmap);
                    canvas.drawBitmap(sourceBitmap, 0f, 0f, new Paint());
                }

                prepareBlur(getActivity());
                // The same 0.10 corner darkening that ProcessTask adds after rendering tilt shift,
                // so the picture handed over matches what a run would show.
                applyDefaultVignette(workingBitmap);
                // Passes the workingBitmap object itself, the one ProcessTask draws into, along
                // with the blurred copy.
                tiltShiftFragment.setBitmaps(workingBitmap, previewBitmap);
                tiltShiftFragment.setParams(params.tiltShiftParams);
                tiltShiftFragment.setListener(new TiltShiftFragment.TiltShiftListener() {
                    // Cancel keeps the previous params.tiltShiftParams, removes the fragment and
                    // re-renders, so the picture goes back to the last applied state.
                    @Override
                    public void onCancel() {
                        if (effectCallback != null)
                            effectCallback.onProcessingChanged(true);
                        dismissTiltShift(EffectFragment.this);
                        startProcessing();
                    }

                    // Apply stores the returned settings before reprocessing, so the next run
                    // renders them from the blurred copy.
                    @Override
                    public void onApply(TiltShiftParams tiltShiftParams) {
                        if (effectCallback != null)
                            effectCallback.onProcessingChanged(true);
                        params.tiltShiftParams = tiltShiftParams;
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.remove(tiltShiftFragment);
                        transaction.commit();
                        startProcessing();
                    }
                });

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.lyrebird_lib_tilt_fragment_container, tiltShiftFragment, "my_tilt_fragment");
                transaction.commit();
            } else {
                // The fragment already exists. Missing bitmaps are filled in through its public
                // fields, and the fragment is then shown again.
                if (previewBitmap == null) {
                    prepareBlur(getActivity());
                }

                if (tiltShiftFragment.sourceBitmap == null)
                    tiltShiftFragment.sourceBitmap = workingBitmap;

                if (tiltShiftFragment.previewBitmap == null)
                    tiltShiftFragment.previewBitmap = previewBitmap;

                FragmentTransaction transactionCurrent = getChildFragmentManager().beginTransaction();
                transactionCurrent.show(tiltShiftFragment);
                transactionCurrent.commit();
            }

        } else if (id == R.id.button_auto_set_parameters) {
            autoSetParameters();
        } else if (id == R.id.button_lib_cancel) {
            onCancelClicked();
        } else if (id == R.id.button_lib_ok) {
            viewSwitcher.setDisplayedChild(1);
        } else {
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reloads the shared configuration before views and adapters read it.
        if (forceReload) {
            EffectConfig.initConfig(getActivity());
        }
        progressDialog = null;
    }

    public void onCancelClicked() {
        // Reverts to the snapshot (and reprocesses if anything changed), then closes the controls.
        applyChanges();
        viewSwitcher.setDisplayedChild(1);
    }

    public void onCancelClickedInternal() {
        // The opposite of onCancelClicked: the current params become the new snapshot, so a later
        // cancel returns to them.
        defaultParams.copyFrom(params);
        viewSwitcher.setDisplayedChild(1);
    }

    public final void removeTiltShift() {
        // tiltShiftFragment must be non-null, that is, the tilt-shift button must have been used
        // first.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(tiltShiftFragment);
        transaction.commit();
    }

    public void resetFilter() {
        // Clears params and reprocesses. resetAll below does the same clearing but only updates
        // the lists and seek bar, without starting a run.
        params.resetAll();
        refreshAll();
    }

    public void resetAll() {
        params.resetAll();
        syncLists();
        updateSeekBar();
    }

    public void refreshAll() {
        updateSeekBar();
        syncLists();
        startProcessing();
    }

    /**
     * Passed by value to each adapter in setupLists, so changing it afterwards does not affect
     * lists already built.
     */
    public int listAnimDuration = 1000;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state wins over the arguments; the arguments are used only on a first creation,
        // and a new EffectParams is used when neither holds any.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                savedInstanceState = getArguments();
                params = savedInstanceState.getParcelable(getString(R.string.effect_parameter_bundle_name));
            }
        } else {
            params = savedInstanceState.getParcelable(getString(R.string.effect_parameter_bundle_name));
        }

        if (params == null) {
            params = new EffectParams();
        }

        context = getActivity();
        activity = getActivity();

        // The static grayscale and sepia paints must exist before any run reaches applyGrayscale
        // or applySepia, and setupLists needs params from above.
        initPaints();
        setupLists();

        // view flipper setup

        viewSwitcher = (ViewSwitcher) getView().findViewById(R.id.viewswitcher);
        controlFlipper = (ViewFlipper) getView().findViewById(R.id.control_container);

        slideInLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);

        // Looked up before showMenu, because showMenu calls setLabel, which writes into this view.
        currentAdjustmentLabel = (TextView) getView().findViewById(R.id.lib_current_adjustmen_label);
        showMenu(currentMenu);
        // showMenu has just switched to child 0, so this puts the screen back on child 1 for the
        // start.
        viewSwitcher.setDisplayedChild(1);
        setLabel(currentMenu);

        if (loadListener != null) {
            loadListener.onLoad();
        }

        if (renderListener != null) {
            renderListener.onRender();
        }

        // seek bar setup
        seekBar = (SeekBar) getView().findViewById(R.id.seek_bar_adjustment);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        lightFilterHelper = new LightFilterHelper(context);
        // Set last, so effectSelectedListener is only called for menu changes after setup.
        uninitialized = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the progress dialog from outliving the visible screen; onPostExecute also
        // tolerates a dialog that is already gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public static void dismissTiltShift(EffectFragment fragment) {
        fragment.removeTiltShift();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getResources().getDimension(R.dimen.lib_thumb_save_size);

        View view = inflater.inflate(R.layout.horizontal_fragment_effect, container, false);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_fragment_effect_navigation);
        // Decided once at inflation from showNavigation.
        layout.setVisibility(showNavigation ? View.VISIBLE : View.GONE);

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        // Both fields are set to the attached activity here and set again in onActivityCreated.
        super.onAttach(activity);
        this.context = getActivity();
        this.activity = getActivity();
    }


    /**
     * One rendering pass: onPreExecute marks the run and shows a dialog, doInBackground rebuilds
     * workingBitmap from the source, and onPostExecute clears the flag and hands workingBitmap to
     * previewListener. startProcessing creates a new task for every run, so the fields below last
     * for one run only.
     */
    public class ProcessTask extends AsyncTaskBase<Void, Void, Void> {

        public int cachedPreviewLevel = -1;
        public Bitmap cachedLowResBitmap;
        public Matrix matrix = new Matrix();
        public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        /**
         * Returns a picture at 40 % of the source's size, reused while the level stays the same
         * within this task. Sizes are rounded, then made even: 1001x751 gives 400x300, and 1003
         * wide gives 401, then 402.
         */
        public Bitmap getPreviewForLevel(int level) {
            if (cachedPreviewLevel == level && cachedLowResBitmap != null) {
                // use cached value
                return cachedLowResBitmap;
            }
            if (cachedLowResBitmap == null) {
                // create bitmap

                float factor = 0.4f;

                int width = Math.round(getSourceBitmap(EffectFragment.this).getWidth() * factor);
                int height = Math.round(getSourceBitmap(EffectFragment.this).getHeight() * factor);
                // An odd result is raised by one, which can make the picture one pixel wider than
                // 40 %; the 2.5x draw back in doInBackground clips that excess.
                if (width % 2 == 1) width += 1;  // even
                if (height % 2 == 1) height += 1; // even


                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = true;
                    options.inScaled = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inPurgeable = true;

                    cachedLowResBitmap = BlurHelper.scaleBitmap(getSourceBitmap(EffectFragment.this), width, height, false);
                } else {
                    cachedLowResBitmap = Bitmap.createScaledBitmap(getSourceBitmap(EffectFragment.this), width, height, false);
                }
            } else {
                // A cached picture of another level is refreshed in place by drawing the source at
                // 0.4 scale, without allocating again.
                Canvas canvas = new Canvas(cachedLowResBitmap);
                matrix.reset();
                matrix.postScale(0.4f, 0.4f);
                canvas.drawBitmap(getSourceBitmap(EffectFragment.this), matrix, paint);
            }

            applyFrame(cachedLowResBitmap, level);
            cachedPreviewLevel = level;
            return cachedLowResBitmap;
        }

        @Override
        public void onPreExecute() {
            isProcessing = true;

            try {
                if (progressDialog == null)
                    progressDialog = new ProgressDialog(context);
                progressDialog.show();
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Detached: nothing is drawn and the flag is cleared straight away.
            if (!isAdded()) {
                isProcessing = false;
                return null;
            }

            // first (and fast) preparations

            if (workingBitmap == null) {
                // The first run takes a mutable copy. Later runs paint the source over the old
                // result, because every filter below draws in place and would otherwise stack on
                // the previous run's output.
                workingBitmap = getSourceBitmap(EffectFragment.this).copy(Bitmap.Config.ARGB_8888, true);
            } else {
                // fill in the image, blank
                Canvas canvas = new Canvas(workingBitmap);
                canvas.drawBitmap(getSourceBitmap(EffectFragment.this), 0f, 0f, new Paint());
            }

            // This canvas, backed by workingBitmap, is also the one tilt shift renders onto below.
            Canvas canvas = new Canvas(workingBitmap);
            canvas.drawBitmap(getSourceBitmap(EffectFragment.this), 0f, 0f, new Paint());

            // With a preview level above 0, the 40 % picture is drawn back at 2.5x (0.4 x 2.5 =
            // 1), so the filters then work on a coarse version of the full-size picture.
            if (params.previewLevel > 0) {

                // display low res bitmap

                Bitmap lowResBitmap = getPreviewForLevel(params.previewLevel);

                Canvas lowResCanvas = new Canvas(workingBitmap);

                matrix.reset();

                matrix.postScale(2.5f, 2.5f);
                lowResCanvas.drawBitmap(lowResBitmap, matrix, paint);
            }

            // The blurred copy is only made when a tilt-shift mode is active, so the blur is not
            // paid for otherwise.
            if (params.tiltShiftParams != null && params.tiltShiftParams.mode != TiltShiftParams.TiltShiftMode.NONE
                    && previewBitmap == null) {
                prepareBlur(getActivity());
            }

            if (params.tiltShiftParams != null && previewBitmap != null
                    && params.tiltShiftParams.mode != TiltShiftParams.TiltShiftMode.NONE) {
                // Renders from the blurred copy onto workingBitmap at its full size, followed by
                // the same 0.10 vignette the tilt-shift button adds.
                TiltShiftRenderer.render(canvas, previewBitmap, workingBitmap.getWidth(),
                        workingBitmap.getHeight(), params.tiltShiftParams);
                applyDefaultVignette(workingBitmap);
            }


            // strongly time-consuming

            if (isAdded()) {
                // The filters below need resources (loadFilterBitmap and applyTexture return early
                // when detached), so they only run while the fragment is attached; otherwise the
                // task cancels itself and clears the flag.
                applyAllFilters(workingBitmap);
                return null;
            }
            cancel(true);

            isProcessing = false;

            return null;
        }

        public void applyAllFilters(Bitmap bitmap) {

            // filter

            if (params.filterIndex <= 33) {
                // Indexes 0 to 33 are built in, and applyEffectById treats 0 as no filter. 34 and
                // above go to the light filter helper with 34 subtracted, so 36 becomes light
                // filter 2. The helper is created here if needed.
                applyEffectById(params.filterIndex, bitmap);
            } else {
                // light filters follow the built-in ones
                if (lightFilterHelper == null)
                    lightFilterHelper = new LightFilterHelper(context);
                lightFilterHelper.applyFilter(bitmap, params.filterIndex - 34);
            }

            // adjustments

            if (params.brightness != 0 || params.contrast != 0 || params.getSharpness() != 0 ||
                    params.getGamma() != 1 || params.getHue() != 0 || params.glow != 0 || params.vignette != 0) {

                // Skipped when every adjustment is at its neutral value (gamma 1, the rest 0),
                // which saves measuring the picture.
                applyAdjustmentParams(bitmap);
            }
            // temperature (warmer above 50) and saturation (more colour above 50)
            if (params.light != 50 || params.textureStrength != 50) {
                // Saturation is applied first and the warm scale after it. textureStrength 100
                // gives saturation 2, and 0 gives grey. light 100 gives warm = 0.2, so red is
                // multiplied by 1.2 and blue by 0.8; light 0 does the opposite.
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(params.textureStrength / 50f);
                float warm = (params.light - 50) / 250f;
                cm.postConcat(scaleMatrix(1 + warm, 1, 1 - warm, 0, 0, 0));
                applyColorMatrix(bitmap, cm);
            }

            // strength

            if (params.strength > 0) {
                // A positive strength darkens the corners by that amount, through the same
                // vignette as everywhere else.
                applyAmount(bitmap, 18, params.strength);
            }

            // overlay
            Bitmap overlayBitmap = loadFilterBitmap(params.overlayIndex);
            // loadFilterBitmap gives null for index 0 or an unknown index, so no overlay is drawn
            // then.
            if (overlayBitmap != null && !overlayBitmap.isRecycled()) {

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 || toBlendMode(overlayAdapter.getSelected()) != 0) {
                    // Stretches the overlay over the picture, with SCREEN for most indexes and a
                    // plain draw for index 2 (see toBlendMode).
                    blendLayers(overlayBitmap, bitmap, toBlendMode(params.overlayIndex));
                } else {
                    blendBitmaps(overlayBitmap, bitmap, toBlendMode(params.overlayIndex));
                }
            }
            // Decodes overlayBitmaps[params.textureIndex] and blends it with the mode that
            // EffectConfig.blendModes gives for that index; index 0 skips it.
            applyOverlayBitmap(bitmap, params.textureIndex, false);

            if (adapterListener == null) {
                // Draws the border from textureResources[borderIndex] last, on top of everything
                // else, unless a caller-set adapterListener handles borders.
                applyTexture(bitmap, params.borderIndex, false);
            }

            Canvas canvas = new Canvas(bitmap);
            if (params.filterIndex < 2) {
                canvas.drawBitmap(bitmap, 0, 0, new Paint());
            }
        }

        @Override
        public void onPostExecute(Void v) {
            // Cleared before delivery, so the tilt-shift button and startProcessing are free again
            // as soon as the result is shown.
            isProcessing = false;

            try {
                // dismiss is wrapped because the dialog may be null or its window may already be
                // gone.
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            if (isAdded()) {
                // Hands over workingBitmap itself, not a copy; the next run draws over the same
                // pixels. previewListener must be set while the fragment is attached.
                previewListener.onPreview(workingBitmap);
            }
        }

        public void applyAdjustmentParams(Bitmap bitmap) {
            // Only the fields are gathered here; applyAdjustmentsCore does the work in the order
            // brightness/contrast/hue, gamma/glow, sharpness, vignette.
            int brightness = params.brightness;
            int contrast = params.contrast;
            int sharpness = params.getSharpness();
            float gamma = params.getGamma();
            int hue = params.getHue();

            applyAdjustments(bitmap, brightness, contrast, sharpness,
                    gamma, hue, params.glow, params.vignette);
        }
    }

    /**
     * Moves a number hint with the thumb while dragging and writes each value into params, but
     * only reprocesses when the finger is lifted, so dragging does not start a run per step.
     */
    public class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (seekBarHint == null)
                seekBarHint = (TextView) getView().findViewById(R.id.seekbar_hint);
            if (hintLayoutParams == null)
                hintLayoutParams = (LinearLayout.LayoutParams) seekBarHint.getLayoutParams();

            // The layout's seek bar must be a CustomSeekBarHint, or this cast fails.
            Rect bounds = ((CustomSeekBarHint) seekBar).getSeekBarThumb().getBounds();

            seekBarHint.setText(String.valueOf(progress));
            seekBarHint.getPaint().getTextBounds(seekBarHint.getText().toString(), 0, seekBarHint.getText().length(), textBounds);

            // Centres the hint over the thumb: a thumb centred at x = 300 with text 40 pixels wide
            // gives a left margin of 280.
            hintLayoutParams.setMargins(bounds.centerX() - (textBounds.width() / 2), 0, 0, 0);
            seekBarHint.setLayoutParams(hintLayoutParams);

            // Same category ladder as updateSeekBar, used in the other direction; a category above
            // 8 changes nothing.
            if (params.category == 0) params.setEffect(progress);
            else if (params.category == 1) params.setFrame(progress);
            else if (params.category == 2) params.setLight(progress);
            else if (params.category == 3)
                params.setTextureStrength(progress);
            else if (params.category == 4)
                params.setBrightness(progress);
            else if (params.category == 5)
                params.setTemperature(progress);
            else if (params.category == 6)
                params.setContrast(progress);
            else if (params.category == 7)
                params.setSaturation(progress);
            else if (params.category == 8) params.setTint(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (seekBarHint == null)
                seekBarHint = (TextView) getView().findViewById(R.id.seekbar_hint);
            seekBarHint.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBarHint == null)
                seekBarHint = (TextView) getView().findViewById(R.id.seekbar_hint);
            seekBarHint.setVisibility(View.INVISIBLE);
            // The single point where seek-bar changes reach the picture.
            reprocess();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stored under the same key that onActivityCreated reads, so the choices survive
        // recreation.
        bundle.putParcelable(getString(R.string.effect_parameter_bundle_name), params);
        super.onSaveInstanceState(bundle);
    }

    public class BorderProListener implements EffectAdapter.AdapterItemClickListener {
        @Override
        public void onItemClick(int position) {
            // Positions strictly above proStart are locked, so with proStart 5, items 0 to 5 are
            // free and item 6 onwards asks for the upgrade without reprocessing.
            if (!EffectConfig.proUnlocked && position > borderAdapter.proStart) {
                showProDialog();
            } else {
                syncParams();
            }
        }
    }


    public class TextureProListener implements EffectAdapter.AdapterItemClickListener {
        @Override
        public void onItemClick(int position) {
            // Same rule as the border list, measured against the texture adapter's proStart.
            if (!EffectConfig.proUnlocked && position > textureAdapter.proStart) {
                showProDialog();
            } else {
                syncParams();
            }
        }
    }


    public class OverlayProListener implements EffectAdapter.AdapterItemClickListener {
        @Override
        public void onItemClick(int position) {
            // Same rule, measured against the overlay adapter's proStart.
            if (!EffectConfig.proUnlocked && position > overlayAdapter.proStart) {
                showProDialog();
            } else {
                syncParams();
            }
        }
    }


    public class FilterProListener implements EffectAdapter.AdapterItemClickListener {
        @Override
        public void onItemClick(int position) {
            // Same rule, measured against the filter adapter's proStart.
            if (!EffectConfig.proUnlocked && position > filterAdapter.proStart) {
                showProDialog();
            } else {
                syncParams();
            }
        }
    }

    public class BorderSelectListener implements EffectAdapter.AdapterValueListener {
        @Override
        public void onValueChanged(int position) {
            // Only records the index; rendering follows from the click listener's syncParams.
            params.borderIndex = position;
        }
    }

    public class TextureSelectListener implements EffectAdapter.AdapterValueListener {
        @Override
        public void onValueChanged(int position) {
            params.textureIndex = position;
        }
    }

    public class OverlaySelectListener implements EffectAdapter.AdapterValueListener {
        @Override
        public void onValueChanged(int position) {
            params.overlayIndex = position;
        }
    }

    public class FilterSelectListener implements EffectAdapter.AdapterValueListener {
        @Override
        public void onValueChanged(int position) {
            params.filterIndex = position;
        }
    }

    public void startProcessing() {
        // A call while a run is in progress does nothing, so the latest change waits for the next
        // call. A finished or never-started task is replaced by a new one, since a task runs once.
        if (processTask == null || processTask.getStatus() != AsyncTaskBase.TaskStatus.RUNNING) {
            processTask = new ProcessTask();
            try {
                processTask.execute();
            } catch (Exception e) {
            }
        }
    }


    public void showProDialog() {
        // A caller-supplied handler takes precedence; otherwise a centred toast shows the upgrade
        // text.
        if (this.proListener != null) {
            this.proListener.onProUnlock();
        } else {

            Toast toast = Toast.makeText(context, getString(R.string.buy_pro), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        }
    }

    public boolean handleBack() {
        // Back while tilt shift is on screen applies it, closes it and consumes the key.
        if (tiltShiftFragment != null && tiltShiftFragment.isVisible()) {
            // close tiltShiftFragment and apply
            tiltShiftFragment.apply();
            removeTiltShift();
            return true;
        } else return handleBackInternal();
    }

    public boolean handleBackInternal() {
        // Back with the controls open acts like cancel; otherwise false lets the caller handle the
        // key.
        if (viewSwitcher.getDisplayedChild() == 0) {
            // cancel is like Back
            applyChanges();
            viewSwitcher.setDisplayedChild(1);
            return true;
        }
        return false;
    }

    public static void initPaints() {
        // Static, so the paints are shared by every instance and must be built before
        // applyGrayscale or applySepia run.
        grayscalePaint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        grayscalePaint.setColorFilter(new ColorMatrixColorFilter(cm));

        sepiaPaint = new Paint();
        ColorMatrix cm2 = new ColorMatrix();
        // Each output channel is a weighted sum of the inputs; red, for example, is 0.393 R +
        // 0.769 G + 0.189 B, so mid grey 128 becomes about 173, 154 and 120. Alpha is kept.
        cm2.set(new float[]{
                .393f, .769f, .189f, 0, 0,
                .349f, .686f, .168f, 0, 0,
                .272f, .534f, .131f, 0, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1});
        sepiaPaint.setColorFilter(new ColorMatrixColorFilter(cm2));
    }

    public static Paint grayscalePaint;
    public static Paint sepiaPaint;

    // returns the fragment's unmodified source image
    public static Bitmap getSourceBitmap(EffectFragment fragment) {
        return fragment.sourceBitmap;
    }

    public static void applyAdjustments(Bitmap bitmap, int brightness, int contrast, final int sharpness,
                                        float gamma, final int hue, float glow, float vignette) {

        // Kept as a separate entry point; all the work is in the core method.
        applyAdjustmentsCore(bitmap, brightness, contrast, sharpness, gamma, hue, glow, vignette);
    }

    /**
     * Each argument at its neutral value (0, gamma 1) leaves the picture as it was. Brightness adds
     * two levels a step; contrast scales about the picture's mean by (50 + contrast) / 50; hue turns the
     * colours about the grey axis by that many degrees (red towards yellow above 0); gamma above 1
     * lifts the shadows; glow (-1 to 1) lifts or sinks the highlights; sharpness above 0 sharpens
     * and below 0 blurs (-100 gives the blurred copy); vignette darkens the corners.
     */
    public static void applyAdjustmentsCore(Bitmap bitmap, int brightness, int contrast, final int sharpness,
                                            float gamma, final int hue, float glow, float vignette) {
        // The mean is measured only when brightness, contrast or hue are in use, since only those
        // read it.
        if (brightness != 0 || contrast != 0 || hue != 0) {
            float[] level = new float[4]; // level[2]: the picture's mean, which the contrast scale keeps
            measureParameters(bitmap, level);
            // Contrast 25 gives s = 1.5. With a mean of 0.4 (102 levels), add is 255 x 0.4 x (1 -
            // 1.5) + 2 x brightness = -51 + 2 x brightness, so a pixel at 102 stays at 102 when
            // brightness is 0.
            float s = (50 + contrast) / 50f, add = 255 * level[2] * (1 - s) + 2 * brightness;
            // At hue 0, cos is 1, d is 0 and f is 1, giving the identity. At 120 degrees f is 0, d
            // - e is 0 and d + e is 1, so pure red becomes pure green.
            float cos = (float) Math.cos(Math.toRadians(hue)), d = (1 - cos) / 3, f = cos + d;
            float e = (float) Math.sin(Math.toRadians(hue)) / 1.7320508f;
            // Scale and offset first, then the turn, because postConcat applies the turn after the
            // scale.
            ColorMatrix cm = scaleMatrix(s, s, s, add, add, add);
            // a turn about the grey axis
            cm.postConcat(new ColorMatrix(new float[]{f, d - e, d + e, 0, 0, d + e, f, d - e, 0, 0,
                    d - e, d + e, f, 0, 0, 0, 0, 0, 1, 0}));
            applyColorMatrix(bitmap, cm);
        }
        if (gamma != 1 || glow != 0) {
            int[] lut = new int[256];
            for (int v = 0; v < 256; v++) {
                // With gamma 2, level 64 gives t of about 0.5, so it becomes 128.
                float t = (float) Math.pow(v / 255f, 1 / gamma);
                // The glow term acts mainly on bright levels. With glow 1, level 191 (t = 0.75)
                // becomes about 234, and white would pass 255, which clamp holds at 255.
                lut[v] = clamp(255 * (t + 0.4f * glow * t * t * t));
            }
            applyLookup(bitmap, lut);
        }
        if (sharpness != 0) {
            Bitmap soft = blurredCopy(bitmap);
            int[] p = getPixels(bitmap), q = getPixels(soft);
            // Sharpness 25 pushes each pixel half its difference away from the blurred copy.
            // Sharpness -50 moves it halfway towards the copy, and -100 lands on the copy.
            for (int i = 0; i < p.length; i++)
                p[i] = extrapolate(p[i], q[i], sharpness / (sharpness > 0 ? 50f : 100f));
            setPixels(bitmap, p);
            soft.recycle();
        }
        // Darkens the corners by that amount, as with strength.
        if (vignette != 0) applyVignetteAmount(bitmap, 18, vignette);
    }

    public static void applyAmount(Bitmap bitmap, int category, float progress) {
        // The category is handed on unchanged, and progress is used as the vignette amount.
        applyVignetteAmount(bitmap, category, progress);
    }

    /**
     * Fills what autoSetParameters reads: values[0] how far the contrast falls short (1 - the
     * luminance's standard deviation / 0.25, at least 0), values[1] the mean saturation (largest
     * minus smallest channel, 0 to 1), values[2] the mean brightness from 0 to 1 and values[3] a
     * sharpness ratio, the Laplacian against twice the gradient: 1 for hard edges and for no
     * edges at all, less for soft ones.
     */
    public static void measureParameters(Bitmap bitmap, float[] values) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] p = getPixels(bitmap);
        float[] lum = new float[p.length];
        double sum = 0, squares = 0, chroma = 0, laplace = 0, gradient = 0;
        for (int i = 0; i < p.length; i++) {
            int r = Color.red(p[i]), g = Color.green(p[i]), b = Color.blue(p[i]);
            // Luminance with the weights 0.299, 0.587 and 0.114, scaled to 0-1.
            lum[i] = (0.299f * r + 0.587f * g + 0.114f * b) / 255;
            sum += lum[i];
            squares += lum[i] * lum[i];
            chroma += (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b))) / 255f;
        }
        // Only inner pixels have all four neighbours. A bitmap less than 3 pixels wide or tall
        // adds nothing here, so its ratio is 1.
        for (int y = 1; y < h - 1; y++)
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                laplace += Math.abs(lum[i - 1] + lum[i + 1] + lum[i - w] + lum[i + w] - 4 * lum[i]);
                gradient += Math.abs(lum[i + 1] - lum[i]) + Math.abs(lum[i + w] - lum[i]);
            }
        float mean = (float) (sum / p.length);
        // A standard deviation of 0.1 gives 0.6, and 0.25 or more gives 0.
        values[0] = Math.max(0, 1 - (float) Math.sqrt(Math.max(0, squares / p.length - mean * mean)) / 0.25f);
        values[1] = (float) (chroma / p.length);
        values[2] = mean;
        values[3] = gradient > 0 ? (float) (laplace / (2 * gradient)) : 1;
    }

    public static void applyEffectById(int type, Bitmap bitmap) {

        // Indexes 34 and above, which applyAllFilters sends to LightFilterHelper, are treated here
        // like 0 and leave the picture unchanged.
        type = type >= 34 ? 0 : type;

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 || type - 1 == -1) {
            // no filter on API 7 or for the first entry
        } else if (type - 1 == 0) applyGrayscale(bitmap);
        else if (type - 1 == 1) applySepia(bitmap);
        else if (type - 1 == 2) applyNoise(bitmap);
        else if (type - 1 == 3) applyFade(bitmap);
        else if (type - 1 == 4) applyRelief(bitmap);
        else if (type - 1 == 5) applyInvert(bitmap);
        else if (type - 1 == 6) applyPosterize(bitmap);
        else if (type - 1 == 7) applyVignette(bitmap);
        else if (type - 1 == 8) applySharpenEdges(bitmap);
        else if (type - 1 == 9) applyDenoise(bitmap);
        else if (type - 1 == 10) applyEmboss(bitmap);
        else if (type - 1 == 11) applyTexture(bitmap);
        else if (type - 1 == 12) applyCurve(bitmap);
        else if (type - 1 == 13) applyColorBalance(bitmap);
        else if (type - 1 == 14) applyExposure(bitmap);
        else if (type - 1 == 15) applyGlow(bitmap);
        else if (type - 1 == 16) applyBloom(bitmap);
        else if (type - 1 == 17) applyCrossProcess(bitmap);
        else if (type - 1 == 18) applyHaze(bitmap);
        else if (type - 1 == 19) applyLomo(bitmap);
        else if (type - 1 == 20) applyNegative(bitmap);
        else if (type - 1 == 21) applyDust(bitmap);
        else if (type - 1 == 22) applySketch(bitmap);
        else if (type - 1 == 23) applyPastel(bitmap);
        else if (type - 1 == 24) applyMosaic(bitmap);
        else if (type - 1 == 25) applyDreamy(bitmap);
        else if (type - 1 == 26) applyRetro(bitmap);
        else if (type - 1 == 27) applyFilmGrain(bitmap);
        else if (type - 1 == 28) applyMistyEdge(bitmap);
        else if (type - 1 == 29) applyColorTint(bitmap);
        else if (type - 1 == 30) applyWarmth(bitmap);
        else if (type - 1 == 31) applyCoolTone(bitmap);
        else if (type - 1 == 32) applyVintage(bitmap);
    }

    /**
     * White becomes about (251, 201, 231) and black (60, 10, 40).
     */
    public static void applyColorTint(Bitmap bitmap) {
        // a quarter of rose (240, 40, 160) mixed in
        applyColorMatrix(bitmap, scaleMatrix(0.75f, 0.75f, 0.75f, 60, 10, 40));
    }

    /**
     * Times 2 minus 320 turns 160 into 0, 200 into 80 and 255 into 190. The copy is mutable so the
     * matrix can draw into it; drawLayer frees the blurred copy and the copy itself is freed
     * below.
     */
    public static void applyBloom(Bitmap bitmap) {
        // only channels above 160 give light, which is blurred and screened over the picture
        Bitmap bright = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        applyColorMatrix(bright, scaleMatrix(2, 2, 2, -320, -320, -320));
        drawLayer(bitmap, blurredCopy(bright), 255, PorterDuff.Mode.SCREEN);
        bright.recycle();
    }

    public static void applyWarmth(Bitmap bitmap) {
        // Mid grey 128 becomes about (151, 133, 109).
        applyColorMatrix(bitmap, scaleMatrix(1.12f, 1.02f, 0.85f, 8, 2, 0));
    }

    public static void applyCoolTone(Bitmap bitmap) {
        // Mid grey 128 becomes about (113, 130, 151).
        applyColorMatrix(bitmap, scaleMatrix(0.88f, 1, 1.12f, 0, 2, 8));
    }

    public static void applyVintage(Bitmap bitmap) {
        // faded, half the colour, warm, with dark corners
        applyColorMatrix(bitmap, saturationMatrix(0.5f, scaleMatrix(0.9f, 0.85f, 0.7f, 30, 20, 10)));
        applyVignetteAmount(bitmap, 18, 0.5f);
    }

    public static void applyCrossProcess(Bitmap bitmap) {
        // harder red and green, flat blue lifted: blue shadows, yellow-green highlights
        applyColorMatrix(bitmap, scaleMatrix(1.3f, 1.2f, 0.6f, -30, -10, 50));
    }

    public static void applyLomo(Bitmap bitmap) {
        // strong contrast and colour with dark corners
        applyColorMatrix(bitmap, saturationMatrix(1.5f, scaleMatrix(1.3f, 1.3f, 1.3f, -38, -38, -38)));
        applyVignetteAmount(bitmap, 18, 0.8f);
    }

    public static void applyHaze(Bitmap bitmap) {
        // 30 % of a pale blue haze over slightly paler colours
        applyColorMatrix(bitmap, saturationMatrix(0.85f, scaleMatrix(0.7f, 0.7f, 0.7f, 58, 66, 76)));
    }

    public static void applyVignette(Bitmap bitmap) {
        // A far-corner pixel ends up 70 % of the way to black.
        applyVignetteAmount(bitmap, 18, 0.7f);
    }

    public static void applyFilmGrain(Bitmap bitmap) {
        // monochrome grain: the three channels move together, so greys stay grey
        Random random = new Random(2);
        int[] p = getPixels(bitmap);
        for (int i = 0; i < p.length; i++) {
            float grain = (float) random.nextGaussian() * 16;
            p[i] = color(p[i] >>> 24, Color.red(p[i]) + grain, Color.green(p[i]) + grain, Color.blue(p[i]) + grain);
        }
        setPixels(bitmap, p);
    }

    public static void applyGlow(Bitmap bitmap) {
        // A blurred copy screened on at 160/255, about 63 % strength, which brightens and softens
        // the highlights.
        drawLayer(bitmap, blurredCopy(bitmap), 160, PorterDuff.Mode.SCREEN);
    }

    public static void applyExposure(Bitmap bitmap) {
        // about 0.6 stop brighter
        applyColorMatrix(bitmap, scaleMatrix(1.5f, 1.5f, 1.5f, 0, 0, 0));
    }

    public static void applyColorBalance(Bitmap bitmap) {
        // grey world: each channel is scaled so that its mean meets the mean of all three
        float[] sum = new float[3];
        // With channel means of 150, 100 and 50, grey is 100, so red is scaled by 0.67, green
        // stays the same and blue is doubled. Math.max(1, ...) keeps a channel that sums to 0 from
        // dividing by zero.
        for (int c : getPixels(bitmap)) {
            sum[0] += Color.red(c);
            sum[1] += Color.green(c);
            sum[2] += Color.blue(c);
        }
        float grey = (sum[0] + sum[1] + sum[2]) / 3;
        applyColorMatrix(bitmap, scaleMatrix(grey / Math.max(1, sum[0]), grey / Math.max(1, sum[1]),
                grey / Math.max(1, sum[2]), 0, 0, 0));
    }

    public static void applyCurve(Bitmap bitmap) {
        // an S curve: darks darker, lights lighter, mid grey kept
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) {
            float t = v / 255f;
            // The mean of the level itself and the smoothstep curve: 0.25 becomes about 0.20
            // (level 52), 0.5 stays 0.5, and 0.75 becomes about 0.80.
            lut[v] = clamp(255 * (t + t * t * (3 - 2 * t)) / 2);
        }
        applyLookup(bitmap, lut);
    }

    public static void applyTexture(Bitmap bitmap) {
        // a woven check: cells of s pixels alternately a little darker and lighter
        int w = bitmap.getWidth(), s = Math.max(2, w / 200);
        int[] p = getPixels(bitmap);
        for (int i = 0; i < p.length; i++)
            p[i] = extrapolate(p[i], Color.BLACK, (i % w / s + i / w / s) % 2 == 0 ? -0.12f : 0.06f);
        setPixels(bitmap, p);
    }

    public static void applyInvert(Bitmap bitmap) {
        // Each channel becomes 255 minus itself; alpha is kept, since the matrix's alpha row is
        // the identity.
        applyColorMatrix(bitmap, scaleMatrix(-1, -1, -1, 255, 255, 255));
    }

    public static void applyNoise(Bitmap bitmap) {
        // colour noise: each channel moves on its own by up to 40 levels, the same each time
        Random random = new Random(1);
        int[] p = getPixels(bitmap);
        for (int i = 0; i < p.length; i++)
            p[i] = color(p[i] >>> 24, Color.red(p[i]) + random.nextInt(81) - 40,
                    Color.green(p[i]) + random.nextInt(81) - 40, Color.blue(p[i]) + random.nextInt(81) - 40);
        setPixels(bitmap, p);
    }

    public static void applyFade(Bitmap bitmap) {
        // less colour, blacks lifted and whites lowered
        applyColorMatrix(bitmap, saturationMatrix(0.6f, scaleMatrix(0.8f, 0.8f, 0.8f, 40, 40, 40)));
    }

    public static void applyRelief(Bitmap bitmap) {
        // lit from the top left: each pixel plus its difference from the pixel up and left
        convolve(bitmap, new float[]{-1, 0, 0, 0, 2, 0, 0, 0, 0}, 1, 0);
    }

    public static void applyEmboss(Bitmap bitmap) {
        // grey stone: flat parts mid grey, edges lit from the top left
        applyGrayscale(bitmap);
        // The weights add up to 0, so flat areas land on the offset of 128 and edges move above or
        // below it.
        convolve(bitmap, new float[]{-1, -1, 0, -1, 0, 1, 0, 1, 1}, 1, 128);
    }

    public static void applySharpenEdges(Bitmap bitmap) {
        // The weights add up to 1, so flat areas keep their level while the differences at edges
        // are increased.
        convolve(bitmap, new float[]{0, -1, 0, -1, 5, -1, 0, -1, 0}, 1, 0);
    }

    public static void applyPosterize(Bitmap bitmap) {
        // four levels a channel
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++)
            lut[v] = Math.round(v / 85f) * 85;
        applyLookup(bitmap, lut);
    }

    public static void applyDenoise(Bitmap bitmap) {
        // a small Gaussian smoothing
        convolve(bitmap, new float[]{1, 2, 1, 2, 4, 2, 1, 2, 1}, 16, 0);
    }

    public static void applySepia(Bitmap bitmap) {
        Canvas c = new Canvas(bitmap);
        // Draws the bitmap onto itself through the static sepia paint, which initPaints must have
        // built.
        c.drawBitmap(bitmap, 0, 0, sepiaPaint);
    }

    public static void applyGrayscale(Bitmap bitmap) {
        Canvas c = new Canvas(bitmap);
        // Same as applySepia, using the zero-saturation paint.
        c.drawBitmap(bitmap, 0, 0, grayscalePaint);
    }

    public static void applyMistyEdge(Bitmap bitmap) {
        // The far corners become 85 % white, with the rest of the edges following the square
        // falloff of blendEdges.
        blendEdges(bitmap, 0.85f, Color.WHITE);
    }

    public static void applyDreamy(Bitmap bitmap) {
        // half a blurred copy over the picture, then lighter and softer
        drawLayer(bitmap, blurredCopy(bitmap), 128, null);
        applyColorMatrix(bitmap, scaleMatrix(0.85f, 0.85f, 0.85f, 45, 40, 45));
    }

    public static void applyRetro(Bitmap bitmap) {
        // warm and faded
        applyColorMatrix(bitmap, saturationMatrix(0.7f, scaleMatrix(0.85f, 0.8f, 0.7f, 40, 30, 20)));
    }

    public static void applySketch(Bitmap bitmap) {
        // pencil on white paper: flat parts white, dark lines where a pixel is lighter than around it
        applyGrayscale(bitmap);
        // The weights add up to 0, so flat areas become 255. A pixel of 200 surrounded by 100
        // gives 800 - 1600 = -800, and -800 + 255 clamps to 0, which is black.
        convolve(bitmap, new float[]{1, 1, 1, 1, -8, 1, 1, 1, 1}, 1, 255);
    }

    public static void applyPastel(Bitmap bitmap) {
        // softer colours, lighter
        applyColorMatrix(bitmap, saturationMatrix(0.55f, scaleMatrix(0.75f, 0.75f, 0.75f, 66, 60, 70)));
    }

    public static void applyMosaic(Bitmap bitmap) {
        // scaled down with filtering and back up without, so each block of s x s pixels is one colour
        int s = Math.max(2, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 32);
        // Sizes are rounded up. For 1000x700, s is 21 and the small picture is 48x34, drawn into
        // 1008x714; the part past the edges is clipped.
        int w = (bitmap.getWidth() + s - 1) / s, h = (bitmap.getHeight() + s - 1) / s;
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        new Canvas(bitmap).drawBitmap(small, null, new Rect(0, 0, w * s, h * s), null);
        small.recycle();
    }

    public static void applyDust(Bitmap bitmap) {
        // a few light and dark specks, the same each time
        Random random = new Random(3);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A 1000x1000 picture gets 500 specks, with radii from 2.5 to 5 pixels; the seed keeps
        // them in the same places each run.
        for (int i = 0; i < Math.max(3, w * h / 2000); i++) {
            paint.setColor(random.nextBoolean() ? 0xE0F0ECE4 : 0xE0302820);
            canvas.drawCircle(random.nextFloat() * w, random.nextFloat() * h,
                    Math.max(1, w / 400f) * (1 + random.nextFloat()), paint);
        }
    }

    public static void applyNegative(Bitmap bitmap) {
        // colour negative film: inverted over an orange base
        applyColorMatrix(bitmap, scaleMatrix(-0.9f, -0.75f, -0.55f, 255, 200, 140));
    }

    // Helpers of the filter and adjustment bodies above.

    public static int[] getPixels(Bitmap bitmap) {
        // Row by row, so the pixel at (x, y) is at y * width + x, which the i % w and i / w in the
        // callers rely on.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    public static void setPixels(Bitmap bitmap, int[] pixels) {
        // The bitmap must be mutable and the array must be exactly width x height.
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * A colour of the given alpha from channel values, each rounded and clamped to 0-255.
     */
    public static int color(int alpha, float r, float g, float b) {
        return alpha << 24 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    public static int clamp(float value) {
        // Only values inside the range are rounded: 127.5 gives 128, -3 gives 0 and 300 gives 255.
        return value < 0 ? 0 : value > 255 ? 255 : Math.round(value);
    }

    /**
     * c moved away from other by k times their difference, or towards it when k is negative;
     * c's alpha is kept.
     */
    public static int extrapolate(int c, int other, float k) {
        // With c = 100 and other = 200, k = 0.5 gives 50, and k = -1 gives 200.
        return color(c >>> 24, Color.red(c) + k * (Color.red(c) - Color.red(other)),
                Color.green(c) + k * (Color.green(c) - Color.green(other)),
                Color.blue(c) + k * (Color.blue(c) - Color.blue(other)));
    }

    /**
     * Scales each channel, then adds to it (in levels of 0-255).
     */
    public static ColorMatrix scaleMatrix(float r, float g, float b, float addR, float addG, float addB) {
        // Row by row in the 4x5 layout, scale on the diagonal and offset in the last column; the
        // alpha row is the identity.
        return new ColorMatrix(new float[]{r, 0, 0, 0, addR, 0, g, 0, 0, addG, 0, 0, b, 0, addB, 0, 0, 0, 1, 0});
    }

    /**
     * setSaturation(saturation), followed by then.
     */
    public static ColorMatrix saturationMatrix(float saturation, ColorMatrix then) {
        // postConcat puts then after the saturation, so colour is reduced before the scale and
        // offsets.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        cm.postConcat(then);
        return cm;
    }

    /**
     * Draws the bitmap onto itself through the colour matrix, as applySepia does.
     */
    public static void applyColorMatrix(Bitmap bitmap, ColorMatrix cm) {
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        // Drawing the bitmap onto a canvas over itself changes it in place, so the bitmap must be
        // mutable.
        new Canvas(bitmap).drawBitmap(bitmap, 0, 0, paint);
    }

    /**
     * Maps each colour channel through lut (256 entries); alpha is kept.
     */
    public static void applyLookup(Bitmap bitmap, int[] lut) {
        int[] p = getPixels(bitmap);
        for (int i = 0; i < p.length; i++)
            p[i] = p[i] & 0xFF000000 | lut[p[i] >> 16 & 0xFF] << 16 | lut[p[i] >> 8 & 0xFF] << 8 | lut[p[i] & 0xFF];
        setPixels(bitmap, p);
    }

    /**
     * A 3x3 convolution of each colour channel (kernel row by row, edge pixels repeated), divided
     * by divisor, plus offset.
     */
    public static void convolve(Bitmap bitmap, float[] kernel, float divisor, float offset) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Reads from the original pixels and writes into a separate array, so each result uses
        // unchanged neighbours; alpha is taken from the centre pixel.
        int[] in = getPixels(bitmap), out = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            float r = 0, g = 0, b = 0;
            for (int k = 0; k < 9; k++) {
                // Coordinates are held inside the picture, so an edge pixel reuses itself for the
                // neighbours that are missing.
                int x = Math.max(0, Math.min(w - 1, i % w + k % 3 - 1));
                int c = in[Math.max(0, Math.min(h - 1, i / w + k / 3 - 1)) * w + x];
                r += kernel[k] * Color.red(c);
                g += kernel[k] * Color.green(c);
                b += kernel[k] * Color.blue(c);
            }
            out[i] = color(in[i] >>> 24, r / divisor + offset, g / divisor + offset, b / divisor + offset);
        }
        setPixels(bitmap, out);
    }

    /**
     * A new blurred copy, with a radius of a fortieth of the shorter side (at least 1).
     */
    public static Bitmap blurredCopy(Bitmap bitmap) {
        // An 800x600 picture gets a radius of 15. No context is passed to the blur.
        return new BlurHelper().blur(null, bitmap, Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 40));
    }

    /**
     * Draws layer over bitmap at alpha (0-255) in mode (null: a plain draw), then recycles layer.
     */
    public static void drawLayer(Bitmap bitmap, Bitmap layer, int alpha, PorterDuff.Mode mode) {
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        if (mode != null) paint.setXfermode(new PorterDuffXfermode(mode));
        new Canvas(bitmap).drawBitmap(layer, 0, 0, paint);
        // The layer is recycled here, so callers must pass a throwaway copy, as blurredCopy
        // provides.
        layer.recycle();
    }

    /**
     * Moves the pixels outside the circle that touches the shorter sides towards target, by amount
     * times the square of how far they lie between that circle (0) and the corners (1).
     */
    public static void blendEdges(Bitmap bitmap, float amount, int target) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // For 400x300, the centre is (200, 150), inner is 150 and span is 250 - 150 = 100.
        float cx = w / 2f, cy = h / 2f, inner = Math.min(cx, cy), span = (float) Math.hypot(cx, cy) - inner;
        int[] p = getPixels(bitmap);
        for (int i = 0; i < p.length; i++) {
            // Measured from pixel centres. In the 400x300 example, a pixel 200 from the centre has
            // t = 0.5, so amount 0.7 moves it 0.7 x 0.25 = 17.5 % of the way to target.
            float t = Math.max(0, ((float) Math.hypot(i % w + 0.5f - cx, i / w + 0.5f - cy) - inner) / span);
            p[i] = extrapolate(p[i], target, -amount * t * t);
        }
        setPixels(bitmap, p);
    }
}
