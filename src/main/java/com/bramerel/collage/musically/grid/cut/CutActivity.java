/*
 * Cuts a region out of a photo and saves it as a PNG. loadImage decodes the source from the
 * private temp.png or from an intent path and shows it in a MaskView. The tabs then switch the
 * container between a CutView, for erasing and restoring with size and hardness sliders, and a
 * MaskView stroke mode. croppedBitmap and path carry the working image and outline between these
 * views and the save button. After the async save, the "from" extra picks the next step: return a
 * result, open FrameActivity or SaveActivity, or pick a background first. onCreate's call order
 * matters, because each setup step reads fields set by the one before.
 */
package com.bramerel.collage.musically.grid.cut;

import android.support.v7.app.AppCompatActivity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.collage.app.editor.common.config.CutConfig;
import app.cut.eraser.EraserFragment;
import com.collage.app.editor.common.eraser.StrokePanel;
import com.collage.app.editor.common.tab.TabIcons;
import com.collage.app.editor.common.util.ImageUtils;
import app.cut.listener.CutToolView;
import com.collage.app.editor.common.view.CutView;
import app.cut.listener.EraserView;
import com.collage.app.editor.common.view.MaskView;
import app.image.ImagePicker;
import app.util.EditorUtils;

import com.collage.halloween.photo.editor.R;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CutActivity extends AppCompatActivity {

    /**
     * Static, so it outlives any single instance. updateMatrix rebuilds it from the current image
     * and screen sizes, and onDestroy resets it.
     */
    public static Matrix cropMatrix = new Matrix();
    /**
     * Static copy of the working bitmap, made in setSourceBitmap and, for fromType 999, in
     * loadImage.
     */
    public static Bitmap backupBitmap;

    public ImageButton backButton;
    public ImageButton saveButton;
    public MaskView maskView;
    public RelativeLayout container;
    public ImageView resultImage;
    public StrokePanel strokePanel;
    public EraserFragment controlPanel;
    public TabLayout tabLayout;
    public CutToolView sliderControl;
    public CutView cutView;
    public CutView.OnEraserChangeListener eraserListener;
    /**
     * Outline in the bitmap's own coordinates. readIntentPoints builds it with the bounds offset
     * removed, and setPath can replace it. The save button crops to it when the MaskView has no
     * maskPath of its own.
     */
    public Path path;
    /**
     * Current working image. It is replaced by cutView.getCropBitmap on mode switches, by the
     * eraser listener on each edit, and by displayBitmap.
     */
    public Bitmap croppedBitmap;
    /**
     * True while the untouched photo is showing, and then back simply finishes. setSourceBitmap
     * clears it, so back restores the photo instead of leaving.
     */
    public boolean isOriginal = true;

    public int[] selectedIcons = TabIcons.SELECTED;
    public int[] normalIcons = TabIcons.NORMAL;

    public ImagePicker galleryHelper;

    public String savedPath;
    /**
     * Read from the "from" extra in bindViews. The values -2, -3, -4, -5 and 999 change where the
     * image is loaded from and what follows a save.
     */
    public int fromType;
    public CutView restoredView;
    public EraserView undoStateListener;
    public EraserFragment.EraserListener panelListener;
    public StrokePanel.StrokeListener strokeListener;
    public int boundLeft;
    public int boundTop;
    /**
     * scale, offsetX and offsetY are zero until the header's first usable layout pass fills them
     * in.
     */
    public float scale;
    public float offsetX;
    public float offsetY;
    public int screenWidth;
    public int screenHeight;
    public int imageWidth;
    public int imageHeight;
    public double aspectRatio;
    public FrameLayout headerLayout;
    public Bitmap baseBitmap;
    /**
     * Lets the global layout listener act only once.
     */
    public boolean needsLayout = true;
    /**
     * setMode(1) sets these three flags, and each one swallows a single callback. skipStrokeEvent
     * drops the next onSizeChanged. skipBlurEvent and skipNextBlur together drop the next two
     * onHardnessChanged calls.
     */
    public boolean skipStrokeEvent;
    public boolean skipBlurEvent;
    public boolean skipNextBlur;

    public void setPath(Path path) {
        this.path = path;
    }

    public void setCroppedBitmap(Bitmap bitmap) {
        croppedBitmap = bitmap;
    }

    /**
     * croppedBitmap must be set before setMode(0), because that mode builds the CutView from it.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        croppedBitmap = Bitmap.createBitmap(bitmap);
        backupBitmap = Bitmap.createBitmap(bitmap);

        showContent();

        setMode(0);

        isOriginal = false;
    }

    public void showFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment)
                .commit();
    }

    /**
     * When editing, the existing cutView comes back as it is. Otherwise the cut's current result
     * is wrapped in a fresh MaskView with the same path. showView clears the container again
     * anyway, since neither view is resultImage.
     */
    public void showCropView(boolean editing) {

        View view;

        if (editing) {

            container.removeAllViews();
            view = cutView;

        } else {

            container.removeAllViews();

            croppedBitmap = cutView.getCropBitmap();
            maskView = new MaskView(this, croppedBitmap);
            maskView.setPath(path);
            maskView.setTranslate(true);

            view = maskView;
        }

        showView(view);
    }

    /**
     * mode is the tab position. 0 shows the cut view with the eraser panel, 1 shows the mask view
     * with the stroke panel, and any other value does nothing. Case 0 dereferences maskView, so a
     * MaskView must already exist.
     */
    public final void setMode(int mode) {

        switch (mode) {

            case 0:
                maskView.setStateBlur(false);

                removeView(maskView);

                createCutView(croppedBitmap);

                showView(cutView);
                showFragment(controlPanel);
                break;

            case 1:

                // The cut result is taken before cutView is removed, so the mask view starts from
                // the erased image.
                croppedBitmap = cutView.getCropBitmap();

                maskView = new MaskView(this, croppedBitmap);
                maskView.setPath(path);
                maskView.setStateBlur(true);

                removeView(cutView);

                showView(maskView);
                showFragment(strokePanel);

                // skip the next size and hardness callbacks
                skipNextBlur = true;
                skipBlurEvent = true;
                skipStrokeEvent = true;
                break;
        }
    }

    /**
     * Needs the extras "boundLeft", "boundTop" and "points". The first point starts the path and
     * each later one adds a straight segment; the path is not closed. The whole outline is then
     * shifted by minus the bounds. For example, the point (120, 80) with bounds (100, 50) becomes
     * (20, 30).
     */
    public final void readIntentPoints() {

        int left = getIntent().getExtras().getInt("boundLeft");
        int top = getIntent().getExtras().getInt("boundTop");

        ArrayList<Point> points = getIntent().getExtras().getParcelableArrayList("points");

        Path temp = new Path();

        for (int i = 0; i < points.size(); i++) {

            float px = points.get(i).x;
            float py = points.get(i).y;

            if (i == 0) {

                temp.moveTo(px, py);

            } else {

                temp.lineTo(px, py);
            }
        }

        boundLeft = left;
        boundTop = top;

        Matrix m = new Matrix();
        m.postTranslate(-boundLeft, -boundTop);

        path = new Path();
        path.addPath(temp, m);

        // controlPanel comes from setupTabs, so onCreate calls this only after the tabs are built.
        showFragment(controlPanel);
    }

    /**
     * The order is fixed. bindViews reads fromType, which loadImage needs. setupListeners must run
     * before setupTabs, which hands the listeners to the panels. createCutView needs both the
     * listeners and the panels.
     */
    @Override
    public void onCreate(Bundle instanceState) {
        // No saved panels come back: the screen builds them anew, with their listeners, below.
        super.onCreate(null);

        setContentView(R.layout.activity_cut);

        bindViews();

        loadImage();

        // An unreadable photo closes the screen; loadImage has said so.
        if (baseBitmap == null)
            return;

        setupButtons();

        setupListeners();

        setupTabs(tabLayout);

        hideContent();

        // maskView is still null here, so the restored CutView is built from the full photo
        // without a path.
        if (fromType == 999) {
            readIntentPoints();
            restoredView = createCutView(baseBitmap);
        }

        displayBitmap(baseBitmap);

        // Used only for fromType -4. By the time pickImage runs, onPostExecute has stored
        // savedPath, and the callback sends it to FrameActivity as the foreground, with the picked
        // image as the background.
        galleryHelper = new ImagePicker(this);
        galleryHelper.setCallback(new ImagePicker.Callback() {
            @Override
            public void onImagePicked() {

                int maxSizeToLoad = EditorUtils.getMaxImageSize(CutActivity.this, 1, 1500);

                Intent intent = new Intent(getApplicationContext(), FrameActivity.class);
                intent.putExtra("selectedImagePath", savedPath);
                intent.putExtra("background", galleryHelper.path);
                intent.putExtra("MAX_SIZE", maxSizeToLoad);
                intent.putExtra("fromFrame", -2);
                intent.putExtra("OpenTab", 2);

                ImageUtils.prepareLaunch(CutActivity.this);
                startActivity(intent);

                finish();
            }
        });
    }

    /**
     * The result is both stored in cutView and returned. When any MaskView exists, its path seeds
     * the CutView, so cutting starts from the drawn outline. The sliders are then set to the new
     * view's own size and blur radius.
     */
    public final CutView createCutView(Bitmap bitmap) {

        Bitmap removeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.remove_text);
        Bitmap scaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scale_text);

        CutConfig config = new CutConfig(this, bitmap, null, removeBitmap, scaleBitmap, -1, null);

        if (maskView != null) {

            cutView = new CutView(this, config, maskView.getPath());

        } else {

            cutView = new CutView(this, config);
        }

        cutView.setOnEraserChange(eraserListener);
        cutView.setOnUndoStateListener(undoStateListener);

        controlPanel.setCallback(cutView.getOnUndoClickListener());
        sliderControl.setSize((int) cutView.getSize());
        sliderControl.setHardness((int) cutView.getBlurRadius());

        return cutView;
    }

    /**
     * The aspect ratio is taken before any scaling. For example, a 2000x1500 photo on a 1080-wide
     * screen gives 1.333 and is scaled to 1080x810. Images arriving with fromType 999 keep their
     * size, and croppedBitmap points at the same bitmap.
     */
    public final void loadImage() {

        baseBitmap = loadSourceBitmap();

        // A photo that cannot be decoded is reported, and the screen closes, as the frame editor's
        // does.
        if (baseBitmap == null) {
            Toast.makeText(this, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        imageWidth = baseBitmap.getWidth();
        imageHeight = baseBitmap.getHeight();

        aspectRatio = imageWidth / (double) imageHeight;

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        if (fromType != 999) {

            Toast.makeText(this, getResources().getString(R.string.toast_draw), Toast.LENGTH_SHORT).show();

            baseBitmap = Bitmap.createScaledBitmap(baseBitmap, screenWidth, (int) (screenWidth / aspectRatio), false);

        } else {

            croppedBitmap = baseBitmap;
            backupBitmap = Bitmap.createBitmap(croppedBitmap);
        }

        // Read again because scaling changed the size. updateMatrix runs here with scale and
        // offsets still zero, and the layout listener rebuilds the matrix later.
        imageWidth = baseBitmap.getWidth();
        imageHeight = baseBitmap.getHeight();

        updateMatrix();
    }

    /**
     * Returns null when the picture cannot be read, and loadImage then closes the screen.
     */
    public final Bitmap loadSourceBitmap() {

        Bitmap bitmap = null;
        FileInputStream in = null;

        // Every type except -2 and -3 reads the private temp.png and rotates it by the orientation
        // read from that file's path. An IOException is only logged, so the result may still be
        // null.
        if (fromType != -2 && fromType != -3) {

            try {
                in = openFileInput("temp.png");

                bitmap = BitmapFactory.decodeStream(in);

                in.close();

            } catch (IOException e) {

                e.printStackTrace();
            }

            String path = getFileStreamPath("temp.png").getAbsolutePath();

            try {

                int orientation = ImageUtils.readOrientation(path);

                bitmap = com.collage.lib.core.common.utils.ImageUtils.rotate(bitmap, orientation);

            } catch (IOException e) {

                e.printStackTrace();
            }

        } else {

            // For -2 and -3 the file comes from the "path" extra, decoded mutable. Widths under
            // 500 are scaled up and widths over 1500 scaled down, and both checks run in order.
            String path = getIntent().getStringExtra("path");

            int orientation = getIntent().getExtras().getInt("orientationImage", 0);

            try {

                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inMutable = true;

                bitmap = BitmapFactory.decodeFile(path, options);

                if (bitmap.getWidth() < 500) {

                    bitmap = ImageUtils.scaleUp(bitmap);
                }

                if (bitmap.getWidth() > 1500) {

                    bitmap = ImageUtils.scaleDown(bitmap);
                }

                bitmap = com.collage.lib.core.common.utils.ImageUtils.rotate(bitmap, orientation);

            } catch (Exception e) {

                e.printStackTrace();

                return null;
            }
        }

        return bitmap;
    }

    public final void bindViews() {

        backButton = (ImageButton) findViewById(R.id.btnBack);
        saveButton = (ImageButton) findViewById(R.id.btnSave);

        container = (RelativeLayout) findViewById(R.id.linear);
        resultImage = (ImageView) findViewById(R.id.copedImage);
        tabLayout = (TabLayout) findViewById(R.id.tablayout_cut);

        headerLayout = (FrameLayout) findViewById(R.id.pip_header_cut);

        ViewTreeObserver viewTreeObserver = headerLayout.getViewTreeObserver();

        // This fires on every layout pass but acts only once, and only after a MaskView exists.
        // For example, a 1920-high screen with a 120 header and a 1200-high image gives scale 1.5.
        // With a 1080-wide image, offsetX is (1080 - 1620) / 2 = -270.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if ((maskView != null) && needsLayout) {

                    scale = (float) (screenHeight - headerLayout.getHeight()) / imageHeight;

                    offsetX = (screenWidth - (imageWidth * scale)) / 2.0f;
                    // Unlike offsetX, this uses the unscaled image height.
                    offsetY = (screenHeight - headerLayout.getHeight() - tabLayout.getHeight() - imageHeight) / 2.0f;

                    updateMatrix();

                    needsLayout = false;
                }
            }
        });

        fromType = getIntent().getIntExtra("from", 0);
    }

    /**
     * The crop uses the MaskView's own maskPath when it has one, and the stored path otherwise.
     * isOriginal is set as soon as the save starts, not when it completes.
     */
    public final void setupButtons() {

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (maskView == null || maskView.maskPath == null) {

                    saveBitmap(cropToPath(croppedBitmap, path));

                } else {

                    saveBitmap(cropToPath(croppedBitmap, maskView.maskPath));
                }

                isOriginal = true;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
    }

    /**
     * Three listener objects are built here for the panels and the cut view. The preview image
     * shown while a slider moves is removed again by the matching "finished" callback.
     */
    public final void setupListeners() {

        strokeListener = new StrokePanel.StrokeListener() {
            @Override
            public void onStrokeSizeChanged(int size) {

                maskView.setStrokeSize(size);
            }
        };

        panelListener = new EraserFragment.EraserListener() {

            @Override
            public void attachView(EraserView view) {
                undoStateListener = view;
            }

            @Override
            public void onSizeChanged(int size) {

                // The first size event after entering mode 1 is dropped without effect; only later
                // ones resize the brush and show a preview.
                if (!skipStrokeEvent) {

                    cutView.setStrokeWidth(size);

                    showPreview(0, size);

                } else {

                    skipStrokeEvent = false;
                }
            }

            // Eraser mode turns restore off, and redraw mode turns it on.
            @Override
            public void onEraserMode() {
                cutView.setRestore(false);
            }

            @Override
            public void onRedrawMode() {
                cutView.setRestore(true);
            }

            @Override
            public void setEditing(boolean editing) {
                showCropView(editing);
            }

            @Override
            public void onHardnessChanged(int blurRadius) {
                if (!skipBlurEvent) {

                    if (!skipNextBlur) {

                        cutView.setBlurRadius(blurRadius);

                        showPreview(1, blurRadius);

                    } else {

                        skipNextBlur = false;
                    }

                } else {

                    skipBlurEvent = false;
                }
            }

            @Override
            public void onSizeChangeFinished() {

                removeView(resultImage);
            }

            @Override
            public void onHardnessChangeFinished() {

                removeView(resultImage);
            }
        };

        eraserListener = new CutView.OnEraserChangeListener() {
            // Keeps croppedBitmap in step with each edit, so the save button crops the latest
            // image.
            @Override
            public void onBitmapChanged(Bitmap bitmap) {

                croppedBitmap = bitmap;
            }
        };
    }

    /**
     * Each call builds fresh panels, seeded with the saved size and hardness (default 50).
     * onBackPressed relies on this to reset them. sliderControl is the same fragment, seen as a
     * CutToolView.
     */
    public final void setupTabs(TabLayout tabLayout) {

        controlPanel = EraserFragment.newInstance(getSavedSetting(0), getSavedSetting(1));
        controlPanel.setListener(panelListener);

        sliderControl = controlPanel;

        strokePanel = new StrokePanel();
        strokePanel.setListener(strokeListener);

        // Tab 0 is selected before the listener is added, so setMode is not called during setup.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.getTabAt(0).select();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The same tab.getPosition() value indexes the icon arrays and is passed to setMode.
                tab.setIcon(normalIcons[tab.getPosition()]);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.setIcon(selectedIcons[tab.getPosition()]);
                setMode(tab.getPosition());
            }
        });

        TabIcons.applyIcons(normalIcons, selectedIcons, tabLayout);

        // Only the first two tabs get their starting icons here.
        tabLayout.getTabAt(0).setIcon(selectedIcons[0]);
        tabLayout.getTabAt(1).setIcon(normalIcons[1]);
    }

    /**
     * For fromType 999, the CutView built in onCreate is shown again. Otherwise a new MaskView
     * wraps the bitmap, and croppedBitmap returns to it, dropping earlier edits.
     */
    public final void displayBitmap(Bitmap bitmap) {

        container.removeAllViews();

        if (fromType == 999) {

            showView(restoredView);
            showContent();

        } else {

            maskView = new MaskView(this, bitmap);
            croppedBitmap = bitmap;

            showView(maskView);
        }
    }

    /**
     * resultImage is laid over the current view. Any other view replaces everything in the
     * container.
     */
    public final void showView(View view) {

        if (view != resultImage) {

            container.removeAllViews();
        }

        container.addView(view);
    }

    public final void showContent() {

        tabLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    public final void hideContent() {

        tabLayout.setVisibility(View.GONE);
        findViewById(R.id.content).setVisibility(View.GONE);
    }

    /**
     * Removing the old preview first avoids adding a view that already has a parent, which Android
     * rejects. Mode 0 draws a brush circle, and any other mode draws a blur ring.
     */
    public final void showPreview(int mode, int size) {

        removeView(resultImage);

        Bitmap bitmap = mode == 0 ? createBrushPreview(size) : createBlurMask(size);

        resultImage.setImageBitmap(bitmap);

        showView(resultImage);
    }

    public final void removeView(View view) {

        container.removeView(view);
    }

    /**
     * Sizes under 5 become 5. The bitmap is 10 larger than the size, and the circle's diameter
     * equals the size. For example, 40 gives a 50x50 bitmap with a radius-20 circle at (25, 25).
     * The size is also saved, and createBlurMask reads it back.
     */
    public Bitmap createBrushPreview(int radius) {

        radius = radius < 5 ? 5 : radius;

        Bitmap bitmap = Bitmap.createBitmap(radius + 10, radius + 10, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bitmap);
        Paint p = new Paint();
        p.setStrokeWidth(5);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius / 2f, p);

        saveSetting(0, radius);

        return bitmap;
    }

    /**
     * Type 0 maps to "size" and any other value to "hardness", in the "setting" preferences. apply
     * writes in the background.
     */
    public final void saveSetting(int type, int value) {

        SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        String key = type == 0 ? "size" : "hardness";

        editor.putInt(key, value);
        editor.apply();
    }

    public final int getSavedSetting(int type) {

        SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);

        String key = type == 0 ? "size" : "hardness";

        return preferences.getInt(key, 50);
    }

    /**
     * Example with hardness 40: halved to 20, then 70. percent = 30 × 0.001 = 0.03. With a saved
     * size of 50, the bitmap is 100 square and the circle radius is 50 - 1.5 = 48.5. Inputs 0 and
     * 1 halve to 0, which becomes 4 and then 54.
     */
    public Bitmap createBlurMask(int blurRadius) {

        blurRadius = blurRadius / 2;
        blurRadius = blurRadius < 1 ? 4 : blurRadius;
        blurRadius = blurRadius + 50;

        float percent = (float) (100 - blurRadius) * .001f;
        int size = getSavedSetting(0) * 2;

        float x = size / 2.f;
        float y = size / 2.f;

        float radiusCircle = x - percent * x;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bitmap);

        Paint p = new Paint();
        p.setStrokeWidth(1);
        p.setStyle(Paint.Style.FILL);

        c.drawCircle(x, y, radiusCircle, p);

        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), bitmap.getConfig());

        Canvas canvas = new Canvas(mutableBitmap);

        Path polyPath = new Path();
        polyPath.addCircle(x, y, radiusCircle, Path.Direction.CW);

        canvas.drawBitmap(bitmap, 0, 0, null);
        // A filled circle is copied onto a fresh bitmap, then its outline is stroked with the
        // DST_IN paint from createBlurPaint.
        canvas.drawPath(polyPath, createBlurPaint(blurRadius));

        // This undoes the earlier shift. Input 40 saves 40 again, an odd input like 41 saves 40,
        // and input 0 saves 8.
        saveSetting(1, (blurRadius - 50) * 2);

        return mutableBitmap;
    }

    /**
     * The stroke width is the saved brush size. A blur filter is added only when blurRadius is
     * strictly between 0 and 100. For example, size 50 and blurRadius 70 give 50 × 30 × 1.8 / 200
     * = 13.5.
     */
    public final Paint createBlurPaint(int blurRadius) {

        int size = getSavedSetting(0);

        Paint paint = new Paint();
        paint.setAlpha(0x00);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(size);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        if (blurRadius < 100 && blurRadius > 0) {

            if (blurRadius > 0) {

                paint.setMaskFilter(new BlurMaskFilter(size * (100 - blurRadius) * 1.8f / 200, BlurMaskFilter.Blur.NORMAL));

            } else {

                paint.setMaskFilter(new BlurMaskFilter(1.8f * size / 2, BlurMaskFilter.Blur.NORMAL));
            }
        }

        return paint;
    }

    /**
     * Crops to the path's bounding rectangle, clipped to the bitmap, not to the shape itself. For
     * example, path bounds from (20, 30) to (220, 330) give a 200x300 crop. A null bitmap falls
     * back to baseBitmap. If createBitmap throws, as it does for an empty region, the bitmap is
     * returned uncropped.
     */
    public final Bitmap cropToPath(Bitmap croppedBitmap, Path path) {

        if (croppedBitmap == null) {

            croppedBitmap = baseBitmap;
        }

        Region region = new Region();

        region.setPath(path, new Region(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight()));

        Rect rect = region.getBounds();

        try {

            croppedBitmap = Bitmap.createBitmap(croppedBitmap, rect.left, rect.top, rect.width(), rect.height());

        } catch (Exception ignore) {

        }

        return croppedBitmap;
    }

    /**
     * The PNG is written off the main thread, and a progress dialog spans the task. Only a null
     * path counts as failure.
     */
    public void saveBitmap(Bitmap bitmap) {

        new AsyncTask<Bitmap, Void, String>() {

            public ProgressDialog progressDialog;

            @Override
            public String doInBackground(Bitmap... bitmaps) {

                String path = "";
                FileOutputStream out = null;

                try {

                    // Type -5 writes a time-stamped file under external storage, creating its
                    // folders. Every other type overwrites the private temp.png, and path keeps
                    // its initial value.
                    if (fromType == -5) {

                        path = Environment.getExternalStorageDirectory()
                                + getString(R.string.directory)
                                + String.valueOf(System.currentTimeMillis()) + ".png";

                        new File(path).getParentFile().mkdirs();
                        out = new FileOutputStream(new File(path));

                    } else {

                        out = openFileOutput("temp.png", MODE_PRIVATE);
                    }

                    // A write that fails hands on no path, and no result screen follows.
                    if (!downscaleBitmap(bitmaps[0]).compress(Bitmap.CompressFormat.PNG, 100, out))
                        path = null;

                    out.flush();

                } catch (Exception e) {

                    path = null;

                } finally {

                    try {
                        if (out != null)
                            out.close();
                    } catch (IOException ignore) {
                    }
                }

                return path;
            }

            @Override
            public void onPostExecute(String imagePath) {
                super.onPostExecute(imagePath);

                progressDialog.dismiss();

                if (imagePath == null) {
                    Toast.makeText(CutActivity.this, getString(R.string.save_image_lib_saving_error_message), Toast.LENGTH_LONG).show();
                    return;
                }

                savedPath = imagePath;

                // Each branch except -4 ends in finish. -2 returns OK with no data, and 999
                // returns the saved path under "bitmap". -3 opens FrameActivity, and every other
                // type opens SaveActivity.
                if (fromType == -2) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);

                } else if (fromType == -3) {

                    int maxSizeToLoad = EditorUtils.getMaxImageSize(CutActivity.this, 1, 1500);

                    Intent intent = new Intent(CutActivity.this.getApplicationContext(), FrameActivity.class);
                    intent.putExtra("selectedImagePath", imagePath);
                    intent.putExtra("MAX_SIZE", maxSizeToLoad);
                    intent.putExtra("fromFrame", -3);
                    intent.putExtra("OpenTab", 2);

                    ImageUtils.prepareLaunch(CutActivity.this);
                    startActivity(intent);

                } else if (fromType == -4) {

                    // Does not finish here; the gallery callback finishes after launching
                    // FrameActivity.
                    pickImage();

                    return;

                } else if (fromType == 999) {

                    Intent intent = new Intent();
                    intent.putExtra("bitmap", imagePath);

                    setResult(RESULT_OK, intent);

                } else {

                    startSave(imagePath);
                }

                finish();
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(CutActivity.this);
                progressDialog.setMessage("Saving image ...");
                progressDialog.show();
            }

        }.execute(bitmap);

    }

    /**
     * Caps the longer side at 1000 and scales the other side by the same ratio; the int fields
     * truncate. For example, 1500x1200 gives a ratio of 0.667 and becomes 1000x800. Smaller images
     * are returned as they are.
     */
    public final Bitmap downscaleBitmap(Bitmap bitmap) {

        final int MAX_SIZE = 1000;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float maxSide = Math.max(width, height);

        if (maxSide > MAX_SIZE) {

            float ratio = MAX_SIZE / maxSide;

            width *= ratio;
            height *= ratio;

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        }

        return bitmap;
    }

    public final void startSave(String path) {

        Intent intent = new Intent(getApplicationContext(), SaveActivity.class);
        intent.putExtra("imagePath", path);

        startActivity(intent);
    }

    /**
     * Request code 999 must match the check in onActivityResult. With no gallery app, a toast
     * appears and the screen stays open.
     */
    public void pickImage() {

        Intent pickPhoto = new Intent();
        pickPhoto.setType("image/*");
        pickPhoto.setAction(Intent.ACTION_GET_CONTENT);

        try {

            startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"), 999);

        } catch (ActivityNotFoundException ex) {

            Toast.makeText(this, getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful picks for request code 999 reach galleryHelper, the ImagePicker whose
        // callback was set in onCreate.
        if (requestCode == 999 && resultCode == RESULT_OK) {

            galleryHelper.handleResult(data);
        }
    }

    /**
     * Images taller than the screen are scaled and then shifted by offsetX. Shorter ones are only
     * translated. For fromType 999 the image is centred with 200 taken from the height: a 800x1000
     * image on a 1080x1920 screen moves by (140, 360).
     */
    public final void updateMatrix() {

        cropMatrix.reset();

        if (imageHeight > screenHeight) {

            cropMatrix.postScale(scale, scale);
            cropMatrix.postTranslate(offsetX, 0);

        } else {

            if (fromType == 999) {

                cropMatrix.postTranslate((screenWidth - imageWidth) / 2f, (screenHeight - imageHeight - 200) / 2f);

            } else {

                cropMatrix.postTranslate(0, offsetY);
            }
        }
    }

    /**
     * After an edit, back restores the untouched photo and rebuilds the panels instead of leaving.
     */
    @Override
    public void onBackPressed() {

        if (isOriginal) {
            finish();
            return;
        }

        updateMatrix();

        displayBitmap(baseBitmap);

        sliderControl.reset();

        isOriginal = true;

        hideContent();

        tabLayout.setVisibility(View.GONE);

        setupTabs(tabLayout);
    }

    /**
     * The static matrix is reset here, because it would otherwise outlive this screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        cropMatrix.reset();

        if (maskView != null) {

            maskView.release();
        }

        if (cutView != null) {

            cutView.recycle();
        }
    }
}
