/*
 * Runs the frame editor screen. It loads the photo named in the intent extras and shows it inside
 * a decorative frame picked from a horizontal list. A blurred background sits behind the frame,
 * and stickers, text, effects, blur, crop and plain transforms can be applied. onCreate decodes
 * sourceBitmap and calls loadFrame for the frame and mask bitmaps, then adds a PipCanvasView,
 * whose resetMatrix places everything on screen and whose drawContent paints it. The bitmaps,
 * matrices and selectedFrame are activity fields shared by that view, the picker and crop
 * callbacks and SaveTask; each replacement recycles what it drops and then calls resetMatrix or
 * invalidate. Saving renders off the UI thread with renderToFile, then finishes, shares or opens
 * SaveActivity according to an action code.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.ads.AdConfig;
import app.ads.AdHelper;
import app.ads.InterstitialListener;
import app.common.AsyncTaskBase;
import app.common.PurchaseState;
import app.crop.CropFragment;
import app.effect.editor.BlurHelper;
import app.effect.editor.EffectCallbacks;
import app.effect.editor.EffectParams;
import app.frame.list.FrameAdapter;
import app.frame.list.FrameData;
import app.frame.list.StoragePermission;
import app.frame.table.FrameTable;
import app.image.BitmapLoader;
import app.image.ImagePicker;
import app.sticker.StickerData;
import app.sticker.StickerManager;
import app.sticker.StickerView;
import app.sticker.eraser.EraserOptionDialog;
import app.sticker.eraser.EraserView;
import app.text.TextData;
import app.text.TextManager;
import app.text.TextStickerView;
import app.util.EditorUtils;
import app.util.RotationGestureDetector;

import com.collage.halloween.photo.editor.R;
import com.google.android.gms.ads.AdSize;
import permissions.dispatcher.PermissionRequest;
import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.collage.lib.core.common.decorate.DecorateData;
import com.collage.lib.core.common.decorate.DecorateMatrix;
import com.bramerel.collage.musically.grid.collage.SaveActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FrameActivity extends FragmentActivity {

    /**
     * Index i is the icon of footerButtons[i] when that tab is not selected. whiteIconIds holds
     * the selected look. selectTab indexes both arrays with the same tab number, so both must keep
     * footerButtons' order and length of four.
     */
    public static final int[] pinkIconIds = {
            R.drawable.ic_frame_pic_pink,
            R.drawable.square_tools_pink,
            R.drawable.collage_border_pink,
            R.drawable.collage_blur_pink};

    public static final int[] whiteIconIds = {
            R.drawable.ic_frame_pic_white,
            R.drawable.square_tools,
            R.drawable.collage_border,
            R.drawable.collage_blur};

    /**
     * Copies the width×height region whose top-left is (x, y) by drawing the whole source shifted
     * by (−x, −y) onto a new ARGB_8888 bitmap. Pixels outside the source stay transparent. For
     * example, x = 100, y = 0, 400×400 taken from a 600×400 image keeps source columns 100 to 499.
     * filter switches bitmap filtering on the paint; the source is not recycled.
     */
    public static Bitmap cropBitmap(Bitmap source, int x, int y, int width, int height, boolean filter) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint p = new Paint();
        p.setFilterBitmap(filter);
        canvas.drawBitmap(source, -x, -y, p);
        return output;
    }

    /**
     * Registers a written image with the media store through a MediaScannerConnection. The
     * connection is opened in the constructor and closed by the scan completion listeners.
     * SaveTask calls onMediaScannerConnected itself right after construction, so the scan request
     * goes out with the activity as context without waiting for the bind.
     */
    public final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        public MediaScannerConnection mConnection;
        public String mFilePath;
        public String mMimeType;

        /**
         * connect() binds asynchronously, and the framework calls back onMediaScannerConnected on
         * this client once bound. The path and MIME type are stored first because that callback
         * reads them.
         */
        public MediaScanner(Context context, File file, String mimeType) {
            mFilePath = file.getAbsolutePath();
            mMimeType = mimeType;
            mConnection = new MediaScannerConnection(context, this);
            mConnection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // The static scanFile call does not need the bound connection; its own completion
            // listener is what disconnects mConnection once the file is indexed.
            MediaScannerConnection.scanFile(FrameActivity.this,
                    new String[]{mFilePath},
                    new String[]{mMimeType},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            mConnection.disconnect();
                        }
                    });
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mConnection.disconnect();
        }
    }

    /**
     * Saves the current composition. onPreExecute shows a progress dialog, doInBackground renders
     * with renderToFile, and onPostExecute acts on the action code passed to execute. actionSave
     * toasts and closes the editor, and actionShare sends the file to one fixed app.
     * actionOpenSaveScreen goes through an interstitial to SaveActivity. A null path from the
     * render only shows an error toast.
     */
    public class SaveTask extends AsyncTaskBase<Object, Object, Object> {

        public ProgressDialog progressDialog;

        /**
         * 0 matches none of actionSave (4), actionShare (5) or actionOpenSaveScreen (3). A task
         * started without params therefore only reports and media-scans the file.
         */
        public int action = 0;
        public String savedPath = null;

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage("Saving image ...");
            progressDialog.show();
        }

        @Override
        public Object doInBackground(Object... params) {

            // params[0] must be an Integer; startSaveTask passes its int, which execute autoboxes.
            if (params != null)
                action = ((Integer) params[0]).intValue();

            // Runs on the background thread and returns null on any write failure; onPostExecute
            // branches on this field, not on the task result.
            savedPath = pipView.renderToFile();
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    // The dialog's window may already be gone when the task ends, so any exception
                    // from cancel is swallowed and the result is still handled.
                    progressDialog.cancel();
                }
            } catch (
                    Exception e
                    ) {
            }
            // A failed write says so, and the editor stays.
            if (savedPath == null) {
                Toast toast = Toast.makeText(appContext, getString(R.string.save_image_lib_saving_error_message), Toast.LENGTH_LONG);
                // Centres the toast and halves its default offsets; the same placement is used for
                // every toast in this class.
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                return;
            }
            if (action == actionSave) {
                super.onPostExecute(result);

                // The directory string resource is formatted into the success message, telling the
                // user which folder under external storage holds the file.
                Toast toast = Toast.makeText(appContext, String.format(getString(R.string.save_image_lib_image_saved_message), getString(R.string.directory)), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                // Only the plain save closes the editor; share and the save screen keep it open
                // underneath.
                finish();

            } else if (action == actionShare) {

                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savedPath)));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
                    // The send intent is pinned to one package with setPackage. When that app is
                    // missing, startActivity throws, and the catch below falls back to a toast and
                    // the save screen with the same file.
                    shareIntent.setPackage("com.instagram.android");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(appContext, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                    saveAfterPermission(savedPath);
                }
            } else if (action == actionOpenSaveScreen) {
                saveAfterPermission(savedPath);
            }

            // outputExtension was set by renderToFile during this save, so the MIME type is
            // "image/png" or "image/jpg" to match the written file.
            new MediaScanner(FrameActivity.this, new File(savedPath),
                    ("image/" + outputExtension)).onMediaScannerConnected();
        }

    }


    /**
     * ImagePicker calls this after onActivityResult hands it the returned intent. The requestCode
     * field, set just before, decides whether the picked file replaces the framed photo or becomes
     * the blurred background.
     */
    public class PickerCallback implements ImagePicker.Callback {

        @Override
        public void onImagePicked() {

            // Both branches decode at this size limit, which EditorUtils derives from the context;
            // the field maxSize from the intent is not used here.
            int maxSize = EditorUtils.getMaxImageSize(appContext, 1, 600f);
            String selectedImagePath = imagePicker.path;

            // The new photo replaces sourceBitmap. Everything derived from the old one is rebuilt
            // or dropped: the effect and blur output, the size and guide data on the view, and its
            // matrix.
            if (requestCode == RESULT_LOAD_FOREGROUND_IMAGE) {
                Bitmap temp = BitmapLoader.decode(selectedImagePath, maxSize);
                if (temp == null)
                {
                    // A failed decode leaves the current photo, background and effect untouched;
                    // clearing requestCode stops a later pick from being taken for this one.
                    requestCode = -1;
                    return;
                }
                // Until a background is picked, the background is the photo itself: it follows.
                if (previewBitmap == sourceBitmap)
                    previewBitmap = temp;
                // This recycle comes after the background swap above on purpose. When
                // previewBitmap still aliased the old source it now points at temp, so recycling
                // the old source cannot leave the background drawing a recycled bitmap.
                if (sourceBitmap != null)
                    sourceBitmap.recycle();
                sourceBitmap = temp;
                // The effect output was made from the old source and is dropped with it, and the
                // blur level with it.
                if (effectBitmap != null)
                    effectBitmap.recycle();
                effectBitmap = null;
                ((SeekBar) findViewById(R.id.pip_blur_seek_bar)).setProgress(0);
                blurLabel.setText("0");
                if (pipView != null) {
                    pipView.filterLevel = 0;
                    // The size, bounds and guides follow the new photo, as after a crop.
                    pipView.imageWidth = temp.getWidth();
                    pipView.imageHeight = temp.getHeight();
                    pipView.imageRect.set(0, 0, pipView.imageWidth, pipView.imageHeight);
                    pipView.resetMatrix();
                    pipView.invalidate();
                }
                requestCode = -1;
            }

            // decodePreview keeps the old background when the new file cannot be decoded, so no
            // null check is needed here.
            if (requestCode == RESULT_LOAD_BACKGROUND_IMAGE)
                decodePreview(selectedImagePath, maxSize);

            // resetMatrix recomputes previewMatrix from the new background width and places the
            // photo again; without it the old scale would be applied to a bitmap of another size.
            if (pipView != null) {
                pipView.resetMatrix();
                pipView.invalidate();
            }

            // Cleared after every pick so a later result can only act on the code that
            // onActivityResult sets for it.
            requestCode = -1;
        }
    }

    public class FrameSelectListener implements FrameAdapter.OnFrameSelectedListener {

        @Override
        public void onFrameSelected(int frameId, boolean isManual) {


            // Reloads only on a different frame or when the selection is flagged as manual.
            if (selectedFrame != frameId || isManual)
                loadFrame(frameId);
        }
    }

    /**
     * Handles the three-item source dialog from myClickHandler. Item 0 picks a new photo for the
     * frame and item 1 a background. Item 2, "Cancel", only closes the list. Both pick paths
     * create a fresh ImagePicker first, so its callback is in place before the result arrives.
     */
    public class PickSourceClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {


            if (which == 0) {

                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);

                // Creating the picker before launching means onActivityResult finds it set; it
                // still creates one itself when the field is null, as after the activity was
                // recreated.
                initImagePicker();

                FrameActivity.this.startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), RESULT_LOAD_FOREGROUND_IMAGE);
            }

            if (which == 1) {

                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);

                initImagePicker();

                FrameActivity.this.startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), RESULT_LOAD_BACKGROUND_IMAGE);
            }
        }
    }

    /**
     * The negative button of the exit dialog: the dialog dismisses itself on click, and the editor
     * stays as it is.
     */
    public class DismissClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {


        }
    }

    /**
     * The neutral "don't save" button of the exit dialog closes the editor without rendering
     * anything.
     */
    public class FinishClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {


            finish();
        }
    }

    /**
     * One listener serves four seek bars, told apart by view id. Sticker opacity and the two paint
     * alphas follow the thumb live. The blur bar acts only when the thumb is released, because
     * each change there re-blurs the whole photo.
     */
    public SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int id = seekBar.getId();
            // The opacity bar only exists in the sticker edit bar, which is shown for a selected
            // sticker; stickerView is null again once the sticker is deselected.
            if (id == R.id.seekbar_sticker_opacity) {
                if (stickerView != null) {
                    stickerView.setBitmapAlpha(progress);
                }
            } else
            if (id == R.id.skb_pip_background) {
                // backgroundPaint draws the mask in drawContent. Under the SRC_IN mask paint the
                // photo's alpha is multiplied by the mask's, so lowering this fades the photo
                // inside the frame. Any alpha under 255 also makes renderToFile write PNG.
                pipView.backgroundPaint.setAlpha(progress);
                pipView.postInvalidate();
            } else if (id == R.id.skb_pip_foreground) {
                // foregroundPaint draws the frame artwork, or the photo itself when no frame is
                // selected. Paint.setAlpha takes 0–255, so the bar's range decides how far it can
                // fade.
                pipView.foregroundPaint.setAlpha(progress);
                pipView.postInvalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // The blur level is applied here rather than in onProgressChanged so the full-image blur
        // in setFilterLevel runs once per drag.
        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {

            int id = seekbar.getId();
            int position = seekbar.getProgress();


            if (id == R.id.pip_blur_seek_bar) {
                // A quarter of the progress, clamped to 0–25. For example progress 60 gives level
                // 15, and progress 120 gives 30, which is cut to 25. The label shows the same
                // whole number.
                float level = ((float) position) / 4;
                if (level > 25)
                    level = 25;
                if (level < 0)
                    level = 0;

                blurLabel.setText("" + (int) level);
                pipView.setFilterLevel((int) level);
            }
        }

    };

    /**
     * onActivityResult compares against these codes.
     */
    private static final int RESULT_LOAD_FOREGROUND_IMAGE = 443;
    private static final int RESULT_LOAD_BACKGROUND_IMAGE = 221;

    public RelativeLayout mainLayout;
    public PipCanvasView pipView;
    public ArrayList<FrameData> frameItems;
    public RecyclerView.LayoutManager layoutManager;
    public FrameAdapter frameAdapter;
    public RecyclerView frameList;
    /**
     * Replaced in onCreate by the MAX_SIZE extra; it then limits the decode of the starting photo
     * and of a background passed from the previous screen.
     */
    public int maxSize = 600;
    public TextView blurLabel;
    public Button[] footerButtons;

    /**
     * Action codes carried through StoragePermission.runWithStoragePermission into
     * SaveTask.action. They must stay distinct, and 0 must stay unused, because 0 is SaveTask's
     * default.
     */
    public int actionSave = 4;
    public int actionShare = 5;
    public int actionOpenSaveScreen = 3;

    public FragmentActivity hostActivity = this;
    public Context appContext = this;
    /**
     * drawContent and showCropFragment use effectBitmap instead of sourceBitmap only when this is
     * 0 or 2 and an effect bitmap is live. This class only reads it, so with its value 2 any live
     * effect is shown.
     */
    public int displayMode = 2;

    public TextManager textManager;
    public StickerManager stickerManager;

    public ImagePicker.Callback pickerCallback = new PickerCallback();

    public CropFragment cropFragment;

    public ImagePicker imagePicker;
    public AlertDialog dialog;

    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Index into frameItems. 0 means no frame: the photo is drawn alone, fitted to the view, and
     * touch dragging is off. The starting value 1 is loaded in onCreate before the view exists.
     */
    public int selectedFrame = 1;
    /**
     * Set in onCreate as 92 dp and 140 dp in pixels. headerHeight shifts the frameless image below
     * the header, and bottomReserve is taken off the screen height to give viewHeight.
     */
    public float headerHeight;
    public float bottomReserve;

    public LinearLayout spinnerLayout;
    /**
     * The background drawn behind the frame. It starts as the same object as sourceBitmap and only
     * becomes its own bitmap once a background is decoded. Code that recycles either one first
     * checks for this alias.
     */
    public Bitmap previewBitmap;
    /**
     * The frame's mask, made by loadResourceBitmap. Wherever it is opaque, the photo shows through
     * under the SRC_IN paint.
     */
    public Bitmap overlayBitmap;
    /**
     * The frame artwork, decoded straight from the frame's resource and drawn last over the masked
     * photo.
     */
    public Bitmap frameBitmap;
    /**
     * Only cleared in decodePreview; nothing in this class assigns it a bitmap.
     */
    public Bitmap tempBitmap;
    /**
     * Output of the effect fragment or of the blur bar, sized like sourceBitmap. When live it is
     * drawn and cropped in place of the source, and it is dropped whenever a new photo is picked.
     */
    public Bitmap effectBitmap;
    public Bitmap sourceBitmap;
    /**
     * Maps source pixels to screen pixels. It is rebuilt by resetMatrix, and gestures and
     * applyTransform change it. Stickers follow it through buildCombinedMatrix.
     */
    public Matrix imageMatrix;
    public Matrix previewMatrix;
    public Matrix frameMatrix;
    public Matrix overlayMatrix;
    /**
     * Scratch matrices reused on every buildCombinedMatrix call; extraMatrix is reset to identity
     * each time, so combinedMatrix ends up a copy of imageMatrix.
     */
    public Matrix combinedMatrix = new Matrix();
    public Matrix extraMatrix = new Matrix();
    /**
     * Set by onActivityResult just before the picker runs its callback, and read and cleared by
     * PickerCallback; -1 means no pick is pending.
     */
    public int requestCode = -1;
    public FrameLayout stickerContainer;
    public int stickerContainerId = R.id.sticker_grid_fragment_container;
    public int textContainerId = R.id.pip_text_view_fragment_container;

    /**
     * The highlighted footer tab, 0–3, or -1 for none; selectTab restores the old tab's look from
     * this before it changes.
     */
    public int selectedTab = -1;
    /**
     * Set by renderToFile on each save to "jpg" or "png"; SaveTask builds the MIME type for the
     * media scan from it.
     */
    public String outputExtension = "jpg";
    public int footerHeight;
    public float adHeight;
    public EffectCallbacks effectFragment;
    public EffectParams effectParams;
    public ViewFlipper toolFlipper;
    public Animation slideInLeft;
    public Animation slideOutLeft;
    public Animation slideInRight;
    public Animation slideOutRight;

    public FrameLayout stickerEditLayout;
    public FrameLayout eraserContainer;
    public SeekBar opacitySeekBar;
    public LinearLayout stickerOptionBar;
    public LinearLayout eraserBar;
    public LinearLayout transparentBar;
    public EraserView eraserView;

    public StickerView stickerView;

    public AdHelper adHelper = new AdHelper();

    /**
     * Keeps the eraser's undo and redo buttons enabled only while the EraserView reports a step to
     * go back or forward to; startEraser disables both before the first report.
     */
    public EraserView.UndoRedoStageChangeListener eraserStageListener = new EraserView.UndoRedoStageChangeListener() {
        @Override
        public void onUndoUnavailable() {
            findViewById(R.id.btn_eraser_undo).setEnabled(false);
        }

        @Override
        public void onRedoAvailable() {
            findViewById(R.id.btn_eraser_redo).setEnabled(true);
        }

        @Override
        public void onRedoUnavailable() {
            findViewById(R.id.btn_eraser_redo).setEnabled(false);
        }

        @Override
        public void onUndoAvailable() {
            findViewById(R.id.btn_eraser_undo).setEnabled(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, hence before super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frame);


        // dp-to-pixel conversion: with density 3.0 the header takes 276 px and the reserve 420 px.
        float density = getResources().getDisplayMetrics().density;
        headerHeight = density * 92f;
        bottomReserve = density * 140f;

        Bundle extras = getIntent().getExtras();
        // The extras are read without a null check, so the caller must always supply them;
        // MAX_SIZE and orientationImage read as 0 when absent.
        String selectedImagePath = extras.getString("selectedImagePath");
        maxSize = extras.getInt("MAX_SIZE");
        int orientationImage = extras.getInt("orientationImage");
        // The cut screen hands its cut-out on as temp.png in internal storage.
        if (extras.containsKey("fromFrame"))
            selectedImagePath = getFileStreamPath("temp.png").getAbsolutePath();

        //		Load the selected image.

        sourceBitmap = BitmapLoader.decodeWithOrientation(selectedImagePath, maxSize, orientationImage);

        // Without a decoded photo nothing can be laid out, so the activity finishes before any
        // view, list or ad is created.
        if (sourceBitmap == null) {
            Toast toast = Toast.makeText(appContext, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
            return;
        } else
            setPreviewBitmap(sourceBitmap);
        // A background photo picked on the cut screen.
        if (extras.getString("background") != null)
            decodePreview(extras.getString("background"), maxSize);

        //		Screen size
        WindowManager wm = getWindowManager();
        // Display.getSize exists from API 13; older devices use the deprecated width and height
        // getters. Both give the full display size used for all layout maths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {

            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();
        }

        frameList = (RecyclerView) findViewById(R.id.pip_recyler);
        frameList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        frameList.setLayoutManager(layoutManager);

        frameItems = new ArrayList<FrameData>();
        populateFrames();

        frameAdapter = new FrameAdapter(frameItems);
        frameAdapter.setOnFrameSelectedListener(new FrameSelectListener());

        // Loads the first frame and mask before the canvas view exists. The view's constructor
        // calls resetMatrix, which does nothing while the mask is still null. pipView is null
        // here, so loadFrame only decodes.
        loadFrame(selectedFrame);

        frameList.setAdapter(frameAdapter);
        // The incoming position is moved up by one before selection, so caller position p selects
        // adapter position p + 1. With no extra, position 1 is selected, which matches
        // selectedFrame = 1.
        int selectedPosition = extras.getInt("selected_position", -1);
        if (selectedPosition == -1)
            frameAdapter.selectPosition(1, false);
        else {
            selectedPosition++;
            frameAdapter.selectPosition(selectedPosition, false);
            layoutManager.scrollToPosition(selectedPosition);
        }
        mainLayout = (RelativeLayout) findViewById(R.id.layout_pip_main);
        // The smart banner height in pixels; resetMatrix takes it off the visible height and uses
        // it to shift the frame's vertical centre.
        adHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
        // Created only after the screen size is known and the frame is loaded, because its
        // constructor reads sourceBitmap and the screen size and lays out the frame.
        pipView = new PipCanvasView(this);

        RelativeLayout.LayoutParams pipLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pipLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        mainLayout.addView(pipView, pipLayoutParams);

        toolFlipper = (ViewFlipper) findViewById(R.id.pip_view_flipper);

        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        // Shows the first tool page and highlights tab 0; showToolPage returns early if the
        // flipper already shows that page.
        showToolPage(0);


        // Ads

        spinnerLayout = (LinearLayout) findViewById(R.id.ll_frame_sp);

        adHelper.loadBanner(this, spinnerLayout, 1, AdConfig.getBannerId(this.appContext));
        adHelper.loadInterstitial(this.appContext, AdConfig.getInterstitialId(this.appContext));

        stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
        stickerContainer.bringToFront();
        // Every view added to the sticker container gets a touch-up listener. That listener stores
        // the current image matrix on the sticker's data. Each child must be a DecorateView, or
        // the cast in the listener fails.
        stickerContainer.setOnHierarchyChangeListener(new StickerHierarchyListener());


        toolFlipper.bringToFront();
        findViewById(R.id.rlt_pip_decoration_line).bringToFront();


        // Footer height

        final View footer = findViewById(R.id.pip_footer);

        // The footer's height is only known after layout, so it is read once in the first global
        // layout pass. The listener then removes itself. Until then resetMatrix uses the
        // header_height dimension in its place.
        footer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            footer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            footer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        footerHeight = footer.getHeight();
                    }
                });
        footer.bringToFront();
        findViewById(R.id.pip_header).bringToFront();

        findViewById(R.id.rlt_collage_decoration).bringToFront();

        findViewById(textContainerId).bringToFront();

        textManager = new TextManager();

        findViewById(stickerContainerId).bringToFront();
        stickerManager = new StickerManager();
        // After recreation the text fragment and stickers are restored into the same container
        // before the seek bars and effect fragment are set up.
        if (savedInstanceState != null) {
            if (textManager != null) {
                textManager.restoreTextFragment(hostActivity, stickerContainer, textContainerId);
            }
            if (stickerManager != null) {
                stickerManager.restoreStickers(hostActivity, stickerContainer);
            }
        }

        ((SeekBar) findViewById(R.id.skb_pip_foreground)).setOnSeekBarChangeListener(seekBarChangeListener);
        ((SeekBar) findViewById(R.id.skb_pip_background)).setOnSeekBarChangeListener(seekBarChangeListener);
        ((SeekBar) findViewById(R.id.pip_blur_seek_bar)).setOnSeekBarChangeListener(seekBarChangeListener);

        blurLabel = (TextView) findViewById(R.id.pip_blur_text_view);

        effectParams = new EffectParams();

        // Adds the effect fragment hidden, or finds the one the fragment manager restored, so the
        // adjust button only has to show it.
        showEffectFragment();

        stickerEditLayout = (FrameLayout) findViewById(R.id.fl_sticker_edit);
        eraserContainer = (FrameLayout) findViewById(R.id.fl_eraser_sticker);
        stickerOptionBar = (LinearLayout) findViewById(R.id.ll_sticker_edit_option);
        eraserBar = (LinearLayout) findViewById(R.id.ll_sticker_edit_eraser);
        transparentBar = (LinearLayout) findViewById(R.id.ll_sticker_edit_transparent);
        opacitySeekBar = (SeekBar) findViewById(R.id.seekbar_sticker_opacity);
        opacitySeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    /**
     * Decodes a frame mask resource; the decoded bitmap is recycled inside blackenBitmap and only
     * the returned one may be used.
     */
    public Bitmap loadResourceBitmap(int resourceId) {
        return this.blackenBitmap(BitmapFactory.decodeResource(this.getResources(), resourceId));
    }

    /**
     * Returns a new fully opaque black bitmap the size of the original and recycles the original.
     * Drawn under the SRC_IN mask paint, it lets the photo show over the whole mask rectangle.
     */
    public final Bitmap blackenBitmap(Bitmap original) {
        Bitmap mask = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        canvas.drawColor(0xff000000);
        original.recycle();
        return mask;
    }

    /**
     * Sets the background reference only; it neither recycles the old bitmap nor resets the
     * matrices.
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
    }

    @Override
    public void onDestroy() {

        // Frees the four long-lived bitmaps before the ad helper is destroyed; each field is
        // nulled so no later draw can reach a recycled bitmap.
        if (previewBitmap != null)
            previewBitmap.recycle();
        previewBitmap = null;
        if (overlayBitmap != null)
            overlayBitmap.recycle();
        overlayBitmap = null;
        if (frameBitmap != null)
            frameBitmap.recycle();
        frameBitmap = null;
        if (sourceBitmap != null)
            sourceBitmap.recycle();
        sourceBitmap = null;

        if (adHelper != null)
            adHelper.destroy();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adHelper != null)
            adHelper.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adHelper != null)
            adHelper.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only the text state goes into the bundle here; stickers are restored in onCreate through
        // the StickerManager.
        if (textManager != null) {
            textManager.saveState(outState, stickerContainer, null);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Managers and the sticker container may be missing if onCreate ended early. They are
        // recreated so the text restore below has somewhere to put its views.
        if (textManager == null)
            textManager = new TextManager();
        if (stickerManager == null)
            stickerManager = new StickerManager();
        if (stickerContainer == null) {
            stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
            stickerContainer.bringToFront();
        }

        if (textManager != null)
            textManager.restoreState(hostActivity, savedInstanceState, stickerContainer, textContainerId, null);

    }

    /**
     * The editing canvas. It draws the background, masked photo and frame in screen coordinates
     * and turns drag, pinch and rotate gestures into changes of imageMatrix. resetMatrix computes
     * the placement fields below from the screen, ad and footer sizes; drawContent is shared by
     * onDraw and the saver, so the saved file matches the screen.
     */
    public class PipCanvasView extends View {

        /**
         * The size passed to EditorUtils.getMaxOutputSize; the rendered output's longer side is
         * set to the value it returns.
         */
        public int maxDimension = 1280;

        /**
         * Screen position of the frame's top-left corner, in pixels, set by resetMatrix.
         */
        public float offsetX;

        public float offsetY;

        /**
         * Screen pixels per frame bitmap pixel, set by resetMatrix to fit the frame to the screen
         * width or the visible height.
         */
        public float fitScale;

        public ScaleGestureDetector scaleDetector;
        public RectF boundsRect = new RectF();
        public RectF originalRect = new RectF();

        public float viewWidth;

        public float viewHeight;

        /**
         * Screen height minus the editor padding, ad, header and footer: the height the frame may
         * take when it is limited by height.
         */
        public float visibleHeight;

        public int activePointerId = -1;
        public float touchX;
        public float touchY;
        public RectF frameRect = new RectF();

        /**
         * The lowest length of imageMatrix's x column that ScaleListener allows; a pinch cannot
         * shrink the photo below this factor.
         */
        public float minScale = 0.05f;

        /**
         * A float copy of the activity's screen width, shadowing it inside this view; resetMatrix
         * refreshes it.
         */
        public float screenWidth;

        public float imageWidth;

        public float imageHeight;

        /**
         * Draws the frame artwork, or the photo when there is no frame; its alpha comes from the
         * foreground bar.
         */
        public Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        /**
         * SRC_IN keeps the photo only where the layer already has mask pixels, and scales its
         * alpha by theirs.
         */
        public Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public float[] centerBuffer = new float[2];

        public RectF clipRect = new RectF();

        /**
         * Starts true so a move with no preceding down on the view does not drag; ACTION_DOWN sets
         * it from whether the touch lands on the mask.
         */
        public boolean ignoreTouch = true;

        public float[] matrixValues = new float[9];

        /**
         * Draws the mask into the offscreen layer; its alpha comes from the background bar.
         */
        public Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public float[] pointBuffer = new float[2];
        public PointF centerPoint = new PointF();
        /**
         * Guide lines in source pixel coordinates, drawn through imageMatrix while a rotation is
         * held at an axis; updateGuides rebuilds them when the photo size changes.
         */
        public Path guideH = new Path();
        public Path transformedGuideH = new Path();

        public Path guideV = new Path();
        public Path transformedGuideV = new Path();
        public boolean guideVisible = false;
        public RectF imageRect = new RectF();
        /**
         * The gesture angle last applied by rotationListener; the matrix is turned by the change
         * from this on each event. ACTION_POINTER_UP sets it back to 0.
         */
        public float rotation = 0.0f;

        /**
         * Degrees within which a rotation snaps to 0, ±90 or ±180 and shows the guides.
         */
        public float snapThreshold = 4.0f;

        /**
         * getRotationDegrees returns the negative of postRotate's angle, so after
         * postRotate(this.rotation − angle) the matrix reads rotation − this.rotation + angle.
         * Each branch checks that predicted reading against an axis and, if it lies within
         * snapThreshold, picks the angle that lands exactly on it. Example: reading 10, stored 5,
         * new angle −7 predicts −2. Then angle becomes 5 − 10 = −5, the matrix turns by 10, and it
         * reads 0.
         */
        public RotationGestureDetector.OnRotationGestureListener rotationListener = new RotationGestureDetector.OnRotationGestureListener() {
            @Override
            public void onRotation(RotationGestureDetector detector) {
                float angle = detector.getAngle();

                // Rounded to whole degrees, so the exact comparisons below only match once the
                // matrix sits on an axis.
                float rotation = getRotationDegrees(imageMatrix);

                // Once on an axis, small further turns are ignored and the guides stay up, holding
                // the photo straight until the gesture moves at least snapThreshold away.
                if (rotation == 0 || rotation == 90
                        || rotation == 180 || rotation == -180
                        || rotation == -90) {

                    if (Math.abs(PipCanvasView.this.rotation - angle) < snapThreshold) {
                        guideVisible = true;
                        return;
                    }

                }

                if (Math.abs(rotation - PipCanvasView.this.rotation + angle) < snapThreshold) {
                    angle = PipCanvasView.this.rotation - rotation;
                    guideVisible = true;

                } else if (Math.abs(90 - (rotation - PipCanvasView.this.rotation + angle)) < snapThreshold) {
                    angle = PipCanvasView.this.rotation + 90 - rotation;
                    guideVisible = true;
                } else if (Math.abs(180 - (rotation - PipCanvasView.this.rotation + angle)) < snapThreshold) {
                    angle = PipCanvasView.this.rotation + 180 - rotation;
                    guideVisible = true;
                } else if (Math.abs(-180 - (rotation - PipCanvasView.this.rotation + angle)) < snapThreshold) {
                    angle = PipCanvasView.this.rotation - 180 - rotation;
                    guideVisible = true;
                } else if (Math.abs(-90 - (rotation - PipCanvasView.this.rotation + angle)) < snapThreshold) {
                    angle = PipCanvasView.this.rotation - 90 - rotation;
                    guideVisible = true;
                } else
                    guideVisible = false;

                // Rotates about the photo's centre as it is now on screen, so the photo turns in
                // place rather than around the screen origin.
                PointF center = getImageCenter();
                imageMatrix.postRotate((PipCanvasView.this.rotation - angle), center.x, center.y);
                // Stores the applied angle, which may be the snapped one, so the next event's
                // difference is measured from what the matrix actually shows.
                PipCanvasView.this.rotation = angle;
                invalidate();
            }
        };

        public Paint guidePaint = new Paint();
        public int filterLevel = 0;
        public int rotationDegrees = 0;
        public Path guideHSource;
        public RotationGestureDetector rotationDetector;

        /**
         * Requires sourceBitmap to be non-null; onCreate finishes before creating this view when
         * the decode fails.
         */
        public PipCanvasView(Context context) {
            super(context);

            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            screenWidth = FrameActivity.this.screenWidth;
            updateViewSize();

            // Runs before imageWidth and imageHeight are set; resetMatrix reads the source size
            // from sourceBitmap itself.
            resetMatrix();

            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();

            rotationDetector = new RotationGestureDetector(rotationListener);

            imageRect.set(0, 0, imageWidth, imageHeight);

            //		guide paint
            float dash = FrameActivity.this.screenWidth / 40f;
            // Dash length is a fortieth of the screen width and the stroke a sixth of that. A 1080
            // px screen gives 27 px dashes and a 4.5 px stroke; 5 is used when the width is not
            // positive.
            if (dash <= 0) dash = 5;
            float width = dash / 6f;
            if (width <= 0) width = 5;

            guidePaint.setStrokeWidth(width);
            guidePaint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0));
            guidePaint.setStyle(Paint.Style.STROKE);
            updateGuides();
        }

        /**
         * Rotation of the matrix in whole degrees from atan2(skew x, scale x), in −180..180.
         * Android's rotation matrix stores −sin in MSKEW_X, so after postRotate(30) this returns
         * −30.
         */
        public float getRotationDegrees(Matrix matrix) {
            float values[] = new float[9];
            matrix.getValues(values);
            return Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));

        }

        /**
         * Renders what the screen shows into a bitmap whose longer side is the size from
         * getMaxOutputSize, writes it under external storage and returns the path, or null when the
         * write fails. Stickers and text are drawn on top through the same screen-to-output
         * transform.
         */
        public final String renderToFile() {
            // The output's longer side is set to this size, whatever the screen size is.
            int maxSize = EditorUtils.getMaxOutputSize(appContext, maxDimension);
            float offsetX = 0, offsetY = 0;
            float fitScale = 1;
            Bitmap output = null;
            Canvas canvas = null;
            // Without a frame, the output covers the photo's fitted screen rectangle, the same fit
            // resetMatrix gives imageMatrix. A 2000×1000 photo in a 1080×1500 view fits at 0.54,
            // taking 1080×540 on screen. With an output size of 1280, the factor becomes 1280/1080
            // ≈ 1.185 and the bitmap 1280×640.
            if (selectedFrame == 0) {
                float w = sourceBitmap.getWidth(), h = sourceBitmap.getHeight();
                fitScale = Math.min(viewWidth / w, viewHeight / h);
                offsetX = (viewWidth - (w * fitScale)) / 2;
                offsetY = headerHeight + (viewHeight - (h * fitScale)) / 2;

                int baseWidth = (int) (w * fitScale), baseHeight = (int) (h * fitScale);

                fitScale = maxSize / (float) Math.max(baseHeight, baseWidth);
                int scaledWidth = (int) (baseWidth * fitScale);
                int scaledHeight = (int) (baseHeight * fitScale);

                // Falls back to the on-screen size if the rescaled size truncates to 0.
                output = Bitmap.createBitmap(scaledWidth > 0 ? scaledWidth : baseWidth,
                        scaledHeight > 0 ? scaledHeight : baseHeight,
                        Bitmap.Config.ARGB_8888);

                canvas = new Canvas(output);
            } else {
                offsetX = this.offsetX;
                offsetY = this.offsetY;

                float w = frameBitmap.getWidth(), h = frameBitmap.getHeight();
                // Reuses the view's frame scale when the frame is limited by height. Otherwise it
                // recomputes the fit against the view size, so the base size is the frame as it
                // appears on screen.
                fitScale = isWidthLimited() ? Math.min(viewWidth / w, viewHeight / h) : this.fitScale;

                int baseWidth = (int) (w * fitScale), baseHeight = (int) (h * fitScale);

                // From here fitScale maps screen pixels to output pixels, not frame pixels to
                // screen.
                fitScale = maxSize / (float) Math.max(baseHeight, baseWidth);
                int scaledWidth = (int) (baseWidth * fitScale);
                int scaledHeight = (int) (baseHeight * fitScale);

                output = Bitmap.createBitmap(scaledWidth > 0 ? scaledWidth : baseWidth,
                        scaledHeight > 0 ? scaledHeight : baseHeight,
                        Bitmap.Config.ARGB_8888);

                canvas = new Canvas(output);

            }
            // Moves the frame's screen corner to the origin, then scales to output size.
            // drawContent then runs with its unchanged screen matrices, so the file holds exactly
            // the framed region at higher resolution.
            Matrix m = new Matrix();

            m.reset();
            m.postTranslate(-offsetX, -offsetY);
            m.postScale(fitScale, fitScale);

            canvas.setMatrix(m);

            drawContent(canvas);

            //			draw stickers to canvas
            Matrix stickerMatrix = null;

            // Stickers and text live in screen coordinates too, so each child's own matrix gets
            // the same translate and scale. Children that are neither kind are skipped.
            for (int i = 0; i < stickerContainer.getChildCount(); i++) {
                stickerMatrix = new Matrix();

                View v = stickerContainer.getChildAt(i);

                if (v instanceof StickerView){
                    StickerView sticker = (StickerView) v;
                    StickerData stickerData = sticker.getStickerData();

                    stickerMatrix.set(stickerData.getMatrix());

                    stickerMatrix.postTranslate(-offsetX, -offsetY);
                    stickerMatrix.postScale(fitScale, fitScale);

                    canvas.setMatrix(stickerMatrix);
                    if (sticker.bitmap != null && !sticker.bitmap.isRecycled())
                        canvas.drawBitmap(sticker.bitmap, stickerData.left, stickerData.top, sticker.bitmapPaint);
                } else if(v instanceof TextStickerView) {
                    TextStickerView textView = (TextStickerView) v;
                    TextData textData = textView.getTextData();

                    // Text that has no matrix yet keeps the identity, so it is placed only by the
                    // screen-to-output transform.
                    if (!textData.hasNoMatrix())
                        stickerMatrix.set(textData.getMatrix());

                    stickerMatrix.postTranslate(-offsetX, -offsetY);
                    stickerMatrix.postScale(fitScale, fitScale);

                    canvas.setMatrix(stickerMatrix);

                    TextManager.drawText(canvas, textData, FrameActivity.this.screenWidth);
                }

            }

            String path = "";
            String extension = "jpg";
            // Any faded frame or mask leaves transparent pixels, which JPEG cannot hold, so the
            // file is written as PNG at full quality; otherwise it is JPEG at quality 90.
            if (pipView.foregroundPaint.getAlpha() < 255 || pipView.backgroundPaint.getAlpha() < 255) {
                extension = "png";
                outputExtension = extension;
            } else {
                outputExtension = extension;
            }
            // External storage root, the directory string resource and the current time in
            // milliseconds give each save its own file name.
            path = Environment.getExternalStorageDirectory().toString() + getString(R.string.directory) + String.valueOf(System.currentTimeMillis()) + "." + outputExtension;

            File file = new File(path);
            // Creates the output folder on first save; the write below then fails into the catch
            // blocks only if the folder still cannot be used.
            file.getParentFile().mkdirs();
            FileOutputStream fos;
            boolean written;
            // If opening or writing fails, the stack trace is printed and null is returned.
            try {
                fos = new FileOutputStream(path);
                if (extension.equals("png"))
                    written = output.compress(Bitmap.CompressFormat.PNG, 100, fos);
                else
                    written = output.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
                if (!written)
                    path = null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                path = null;
            } catch (IOException e) {
                e.printStackTrace();
                path = null;
            }

            // The render is recycled whatever the outcome; only the path leaves this method.
            output.recycle();
            return path;
        }

        /**
         * Recomputes every placement from scratch: the frame's screen scale and corner, the
         * background's matrix, the mask's matrix, imageMatrix, and the mask's screen rectangle
         * used for touch tests. It does nothing until the mask, photo and background all exist,
         * and it drops any user moves, rotations and flips.
         */
        public void resetMatrix() {
            if (overlayBitmap == null || sourceBitmap == null || previewBitmap == null)
                return;

            this.updateViewSize();
            rotationDegrees = 0;
            screenWidth = FrameActivity.this.screenWidth;
            float overlayWidth = overlayBitmap.getWidth(), overlayHeight = overlayBitmap.getHeight();
            float imageWidth = sourceBitmap.getWidth(), imageHeight = sourceBitmap.getHeight();
            // Scale that makes the photo cover the mask, the larger of the two ratios. Example: a
            // 1250×800 photo in a 500×400 mask gives max(0.4, 0.5) = 0.5 and a 625×400 image.
            float scale = Math.max(overlayWidth / imageWidth, overlayHeight / imageHeight);

            // Until the footer's first layout has been measured, the header height stands in for
            // it.
            float bottomMargin = footerHeight == 0
                    ? getResources().getDimension(R.dimen.header_height)
                    : footerHeight;

            visibleHeight = screenHeight - getResources().getDimension(R.dimen.frame_editor_padding_bitmap)
                    - adHeight - getResources().getDimension(R.dimen.header_height) - bottomMargin;

            // When the frame scaled to the screen width fits in the visible height it fills the
            // width. viewWidth equals the screen width here, so offsetX is 0. Otherwise it is
            // scaled to the visible height and centred: a 1080 px screen with 1200 px visible and
            // an 800×1000 frame gives fitScale 1.2 and offsetX 540 − 480 = 60.
            if (isWidthLimited()) {
                fitScale = screenWidth / frameBitmap.getWidth();
                offsetX = (int) ((FrameActivity.this.screenWidth - viewWidth) / 2);
            } else {
                fitScale = visibleHeight / frameBitmap.getHeight();
                offsetX = FrameActivity.this.screenWidth / 2f - frameBitmap.getWidth() * fitScale / 2;

            }
            // The frame is centred vertically on the point half an ad height below the screen's
            // middle.
            offsetY = (screenHeight + adHeight) / 2 - frameBitmap.getHeight() * fitScale / 2;

            // Without a frame the photo is fitted whole into the view and pushed below the header,
            // the same rectangle renderToFile uses.
            if (selectedFrame == 0) {

                float scaleFactor = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
                if (imageMatrix == null)
                    imageMatrix = new Matrix();
                imageMatrix.reset();
                imageMatrix.postScale(scaleFactor, scaleFactor);
                float finalOffsetX = (viewWidth - (imageWidth * scaleFactor)) / 2;
                float finalOffsetY = headerHeight + (viewHeight - (scaleFactor * imageHeight)) / 2;
                imageMatrix.postTranslate(finalOffsetX, finalOffsetY);
            } else {
                if (imageMatrix == null)
                    imageMatrix = new Matrix();
                imageMatrix.reset();
                // With a frame the photo is first sized to cover the mask in frame pixels;
                // fitScale and the mask's position are applied further down.
                imageMatrix.postScale(scale, scale);
            }
            // Centres the covering image over the mask. In the example above shiftX = −(625 −
            // 500)/2 = −62.5 and shiftY = 0, in frame pixels, so they are scaled by fitScale too.
            float shiftX = -(imageWidth * scale - overlayWidth) / 2;
            float shiftY = -(scale * imageHeight - overlayHeight) / 2;

            frameMatrix = new Matrix();
            frameMatrix.reset();
            frameMatrix.postScale(fitScale, fitScale);
            frameMatrix.postTranslate(this.offsetX, this.offsetY);

            // The background is scaled to the screen width and placed at the frame's corner;
            // drawContent clips it to the frame's rectangle.
            float previewScale = screenWidth / previewBitmap.getWidth();
            previewMatrix = new Matrix();
            previewMatrix.reset();
            previewMatrix.postScale(previewScale, previewScale);
            previewMatrix.postTranslate(this.offsetX, this.offsetY);

            overlayMatrix = new Matrix();
            overlayMatrix.reset();
            overlayMatrix.postScale(fitScale, fitScale);
            // Turns the cover scale into screen pixels; this and the translate below are skipped
            // without a frame because imageMatrix is already in screen pixels there.
            if (selectedFrame != 0)
                imageMatrix.postScale(fitScale, fitScale);

            // The frame data's offsetX/offsetY are the mask's offset inside the frame bitmap, in
            // frame pixels, so they are scaled by fitScale.
            float transW = (this.offsetX + (frameItems.get(selectedFrame)).offsetX * fitScale);
            float transH = (this.offsetY + (frameItems.get(selectedFrame)).offsetY * fitScale);

            overlayMatrix.postTranslate(transW, transH);
            if (selectedFrame != 0)
                imageMatrix.postTranslate(transW + shiftX * fitScale, transH + shiftY * fitScale);

            // The mask's rectangle on screen. ACTION_DOWN only starts a drag inside it.
            frameRect.set(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());

            overlayMatrix.mapRect(frameRect);

            // Stickers are set against the new image matrix so they stay attached to the photo
            // after a reset.
            applyMatrixToStickers(buildCombinedMatrix());

            // ScaleListener refreshes this snapshot before it reads the scale.
            imageMatrix.getValues(matrixValues);

        }

        /**
         * Called after each drag and pinch. boundsRect receives the photo's screen rectangle and
         * originalRect its unmapped size. Stickers are then moved with the photo.
         */
        public final void updateBounds() {
            boundsRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            imageMatrix.mapRect(boundsRect);

            originalRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            applyMatrixToStickers(buildCombinedMatrix());
        }

        /**
         * Stores a copy in the activity's effectParams, so refreshEffectFragment reopens the
         * effect tool with the settings last applied.
         */
        public void setEffectParams(EffectParams ep) {
            effectParams = new EffectParams(ep);
        }

        /**
         * Blurs the whole source at the given level into effectBitmap, replacing any applied
         * effect. An unchanged level is skipped, so releasing the bar at the same place costs
         * nothing.
         */
        public void setFilterLevel(int level) {
            if (level < 0) level = 0;

            if (filterLevel != level) {
                effectBitmap = new BlurHelper().blur(appContext, sourceBitmap, level);
                filterLevel = level;
                postInvalidate();
            }
        }

        /**
         * The width and height parameters are treated as the right and bottom edges: the cut is
         * (width − x) × (height − y). Example: x = 100, y = 50, width 900, height 650 on a
         * 1000×800 photo gives an 800×600 cut. Edges past the photo are clamped to its size first,
         * and an empty or negative cut changes nothing.
         */
        public void cropImage(int x, int y, int width, int height) {
            Bitmap src = sourceBitmap;

            int right = (int) imageWidth;
            if (width > imageWidth) width = right;

            int bottom = (int) imageHeight;
            if (height > imageHeight) height = bottom;

            if (width - x > 0 && height - y > 0) {

                int w = width - x;
                int h = height - y;
                // Below API 12 the region is copied through cropBitmap without filtering; later
                // versions use Bitmap.createBitmap on the region.
                if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB_MR1)
                    sourceBitmap = cropBitmap(src, x, y, w, h, false);
                else
                    sourceBitmap = Bitmap.createBitmap(src, x, y, w, h);

                // Until a background is picked, the background is the photo itself: it follows.
                if (previewBitmap == src)
                    previewBitmap = sourceBitmap;
                // Bitmap.createBitmap can hand back the source itself when the region is the whole
                // image, so the old bitmap is only recycled when a new one was made.
                if (src != sourceBitmap) src.recycle();
                // The effect output, the source's size, is shown instead of it and cut the same way.
                if (effectBitmap != null && !effectBitmap.isRecycled())
                    effectBitmap = Bitmap.createBitmap(effectBitmap, x, y, w, h);

                imageHeight = sourceBitmap.getHeight();
                imageWidth = sourceBitmap.getWidth();

                imageRect.set(0, 0, imageWidth, imageHeight);

                updateViewSize();
                updateGuides();
                // Action 0 is resetMatrix, which places the cut photo in the mask again.
                applyTransform(0);
            }
        }

        /**
         * Screen position of the mask's centre; the returned array is a shared buffer that the
         * next call overwrites.
         */
        public float[] getOverlayCenter() {
            centerBuffer[0] = overlayBitmap.getWidth() / 2f;
            centerBuffer[1] = overlayBitmap.getHeight() / 2f;
            overlayMatrix.mapPoints(centerBuffer);
            return centerBuffer;

        }

        /**
         * Draw order: background, mask, then image clipped to the mask, then frame on top, then
         * guides. Without a frame the image is drawn alone. effectBitmap is shown only when it is live and
         * displayMode is 0 or 2.
         */
        public final void drawContent(Canvas canvas) {
            if (selectedFrame != 0) {
                // The background is clipped to the frame's rectangle.
                if (previewBitmap != null && !previewBitmap.isRecycled()) {
                    canvas.save();
                    clipRect.set(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
                    frameMatrix.mapRect(clipRect);
                    canvas.clipRect(clipRect);
                    canvas.drawBitmap(previewBitmap, previewMatrix, null);
                    canvas.restore();
                }
                //				draw the image masked by the frame overlay
                clipRect.set(0, 0, FrameActivity.this.screenWidth, screenHeight);
                // The mask and photo are drawn in their own layer, so SRC_IN composites the photo
                // against the mask alone. Drawn straight onto the canvas, the photo would also be
                // kept wherever the background had already painted.
                if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                    int saveCount = canvas.saveLayer(clipRect, null, Canvas.ALL_SAVE_FLAG);
                    canvas.drawBitmap(overlayBitmap, overlayMatrix, backgroundPaint);
                    // The photo is drawn only if the source is alive, but the mask layer is still
                    // restored, so a missing photo leaves the frame over an empty mask.
                    if (sourceBitmap != null && !sourceBitmap.isRecycled())
                        canvas.drawBitmap((effectBitmap != null && !effectBitmap.isRecycled() ? (displayMode == 0 || displayMode == 2 ? effectBitmap : sourceBitmap) : sourceBitmap), imageMatrix, maskPaint);
                    canvas.restoreToCount(saveCount);
                }
                // The frame goes last so its artwork covers the edges of the masked photo.
                if (frameBitmap != null && !frameBitmap.isRecycled())
                    canvas.drawBitmap(frameBitmap, frameMatrix, foregroundPaint);
            } else if (sourceBitmap != null && !sourceBitmap.isRecycled())
                canvas.drawBitmap((effectBitmap != null && !effectBitmap.isRecycled() ? (displayMode == 0 || displayMode == 2 ? effectBitmap : sourceBitmap) : sourceBitmap), imageMatrix, foregroundPaint);

            // The guides are mapped through imageMatrix, so they turn and move with the photo they
            // mark.
            if (guideVisible) {
                guideH.transform(imageMatrix, transformedGuideH);
                guideV.transform(imageMatrix, transformedGuideV);

                canvas.drawPath(transformedGuideH, guidePaint);
                canvas.drawPath(transformedGuideV, guidePaint);
            }
        }

        /**
         * True when the frame, scaled to the screen width, is no taller than visibleHeight. Needs
         * frameBitmap, and it depends on visibleHeight having been set by resetMatrix.
         */
        public boolean isWidthLimited() {
            float ratio = screenWidth / frameBitmap.getWidth();

            return visibleHeight >= (frameBitmap.getHeight() * ratio);
        }

        /**
         * Cover fit: the larger ratio makes width×height fill the view, and the result is centred
         * on the frame's screen corner. Example: a 500×400 rectangle in a 1080×1280 view takes
         * scale 3.2, 1600×1280, and sits 260 px left of offsetX.
         */
        public void fitMatrix(Matrix mat, float width, float height) {

            mat.reset();

            float sw = viewWidth / width;
            float sh = viewHeight / height;
            float scale = Math.max(sw, sh);

            float left = offsetX + (viewWidth - (width * scale)) / 2;
            float top = offsetY + (viewHeight - (height * scale)) / 2;
            mat.postScale(scale, scale);
            mat.postTranslate(left, top);
        }

        /**
         * The view covers the full screen width and the screen height less bottomReserve; the
         * guides are rebuilt here as well.
         */
        public void updateViewSize() {
            viewWidth = FrameActivity.this.screenWidth;
            viewHeight = FrameActivity.this.screenHeight - bottomReserve;

            updateGuides();

        }

        /**
         * guideH is a vertical line through the photo's centre and guideV a horizontal one. Each
         * runs a fifth of the photo's size past both edges, so they show beyond the photo at any
         * rotation.
         */
        public final void updateGuides() {
            guideH.reset();
            guideV.reset();

            guideH.moveTo(imageWidth / 2, -imageHeight / 5);

            guideH.lineTo(imageWidth / 2, (imageHeight * 6) / 5);

            guideV.moveTo(-imageWidth / 5, imageHeight / 2);
            guideV.lineTo((imageWidth * 6) / 5, imageHeight / 2);

        }

        /**
         * The photo's centre in screen coordinates, used as the pivot for rotations and flips; the
         * returned point is a shared field.
         */
        public PointF getImageCenter() {
            if (centerPoint == null)
                centerPoint = new PointF();
            if (pointBuffer == null) pointBuffer = new float[2];
            pointBuffer[0] = imageWidth / 2;
            pointBuffer[1] = imageHeight / 2;

            imageMatrix.mapPoints(pointBuffer);
            centerPoint.set(pointBuffer[0], pointBuffer[1]);
            return centerPoint;
        }

        /**
         * Codes: 0 resets the placement, 1 cover-fits the mask's size into the view, 2 and 3 turn
         * by +90 and −90 degrees, 4 mirrors horizontally, 5 vertically. Other codes only refresh
         * the stickers and redraw.
         */
        public void applyTransform(int action) {
            PointF center = getImageCenter();

            // The pivot is taken before any change, so a quarter turn or flip keeps the photo's
            // centre where it was.
            if (action == 0) {
                resetMatrix();
            } else if (action == 1)
                fitMatrix(imageMatrix, overlayBitmap.getWidth(), overlayBitmap.getHeight());
            else if (action == 3) {
                rotationDegrees -= 90;
                imageMatrix.postRotate(-90, center.x, center.y);

            } else if (action == 2) {
                // rotationDegrees counts net quarter turns and is only set back to 0 by
                // resetMatrix.
                rotationDegrees += 90;
                imageMatrix.postRotate(90, center.x, center.y);

            } else if (action == 4) {
                // A scale of −1 about the centre mirrors the photo in place without changing its
                // size.
                imageMatrix.postScale(-1, 1, center.x, center.y);

            } else if (action == 5) {
                imageMatrix.postScale(1, -1, center.x, center.y);
            }

            applyMatrixToStickers(buildCombinedMatrix());
            postInvalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawContent(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Both detectors see every event before the frameless check, and they change
            // imageMatrix themselves.
            scaleDetector.onTouchEvent(event);

            rotationDetector.onTouchEvent(event);

            int action = event.getAction();
            // Returning false on the down means the view gets no further events of that gesture,
            // so with no frame the photo cannot be dragged, pinched or turned.
            if (selectedFrame == 0) return false;

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    final float x = event.getX();
                    final float y = event.getY();

                    touchX = x;
                    touchY = y;

                    activePointerId = event.getPointerId(0);

                    // A drag only starts inside the mask's screen rectangle; touches on the frame
                    // border or background move nothing.
                    if (x < frameRect.left || x > frameRect.right || y < frameRect.top || y > frameRect.bottom) {
                        ignoreTouch = true;
                    } else
                        ignoreTouch = false;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    break;
                }

                case MotionEvent.ACTION_MOVE: {

                    // Returning false here ends handling of the move without refreshing stickers.
                    if (ignoreTouch) return false;

                    final int pointerIndex = event.findPointerIndex(activePointerId);
                    final float x = event.getX(pointerIndex);
                    final float y = event.getY(pointerIndex);

                    // Moves by the distance since the last event of the tracked pointer, then
                    // remembers this point so the next move is relative to it.
                    imageMatrix.postTranslate(x - touchX, y - touchY);
                    updateBounds();

                    touchX = x;
                    touchY = y;

                    invalidate();

                    break;
                }

                case MotionEvent.ACTION_UP: {

                    activePointerId = -1;
                    guideVisible = false;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    // Clears the stored rotation so the next two-finger gesture starts measuring
                    // from zero.
                    rotation = 0.0f;
                    guideVisible = false;

                    // Index of the pointer that went up, taken from the action's index bits.
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    // When the tracked finger lifts, tracking moves to the other one and its
                    // position reseeds the last point, so the photo does not jump on the next
                    // move. Example: index 0 lifts, so index 1 takes over.
                    if (pointerId == activePointerId) {

                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        touchX = event.getX(newPointerIndex);
                        touchY = event.getY(newPointerIndex);
                        activePointerId = event.getPointerId(newPointerIndex);
                    }

                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = -1;
                    guideVisible = false;
                    break;
                }
            }

            // After every handled event the stickers get the current image matrix, keeping them on
            // the photo during drags and rotations.
            applyMatrixToStickers(buildCombinedMatrix());

            postInvalidate();

            return true;
        }


        /**
         * Zooms the photo about the mask's centre rather than the pinch focus, so the photo stays
         * centred in the frame.
         */
        public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();

                float[] centerPoint = null;

                if (detector.isInProgress()) {
                    centerPoint = getOverlayCenter();
                    // Each event's factor is held between 0.1 and 5, which limits how far one jump
                    // in the detector's reading can zoom.
                    scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
                    imageMatrix.postScale(scaleFactor, scaleFactor, centerPoint[0], centerPoint[1]);

                } else {
                    centerPoint = getOverlayCenter();
                    scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
                    imageMatrix.postScale(scaleFactor, scaleFactor, centerPoint[0], centerPoint[1]);

                }

                // If the scale is below minScale, it is scaled back up to minScale. The scale is the
                // length of the matrix's x column, so rotation and flips leave it as it is.
                imageMatrix.getValues(matrixValues);
                float scale = (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
                // Example: a scale of 0.04 is under 0.05, so the matrix is scaled again by 1.25
                // about the same centre, back to 0.05.
                if (scale < minScale) imageMatrix.postScale(
                        minScale / scale,
                        minScale / scale,
                        centerPoint[0], centerPoint[1]); // prevent image to get too small

                updateBounds();

                invalidate();

                return true;
            }
        }

    }

    /**
     * Decodes a background at half the size limit, cuts the centre square out of it and blurs it.
     * A file that does not decode leaves the current background. The photo-alias check keeps the
     * shared source bitmap alive when the first real background replaces it.
     */
    public final void decodePreview(String imagePath, int maxSize) {
        int blurRadius = 2;
        Bitmap temp = BitmapLoader.decode(imagePath, maxSize / 2);

        // If decoding fails, the current background stays.
        if (temp != null) {
            // Until a background is picked, previewBitmap is the photo itself, which stays.
            if (previewBitmap != null && previewBitmap != sourceBitmap)
                previewBitmap.recycle();

            previewBitmap = temp;

            Bitmap square = null;
            // Centre square of a landscape picture: 800×600 gives x = 400 − 300 = 100 and a
            // 600×600 square. Portrait pictures are cut vertically in the same way, and square
            // ones are kept as decoded.
            if (previewBitmap.getWidth() > previewBitmap.getHeight())
                square = cropBitmap(previewBitmap, (previewBitmap.getWidth() / 2) - (previewBitmap.getHeight() / 2), 0, previewBitmap.getHeight(), previewBitmap.getHeight(), false);
            else if (previewBitmap.getWidth() < previewBitmap.getHeight())
                square = cropBitmap(previewBitmap, 0, (previewBitmap.getHeight() / 2) - (previewBitmap.getWidth() / 2), previewBitmap.getWidth(), previewBitmap.getWidth(), false);

            // The uncut decode is recycled once its square copy exists.
            if (square != null && previewBitmap != square) {
                if (previewBitmap != null)
                    previewBitmap.recycle();
                previewBitmap = square;
            }

            if (tempBitmap != null)
                tempBitmap.recycle();
            tempBitmap = null;

            // blur radius grows with the preview size
            int radius = Math.round((float) Math.sqrt(previewBitmap.getWidth() * previewBitmap.getWidth() / 160000.0F) * 9.0F);
            // The radius is width/400 × 9, rounded. A 600 px square gives 13.5, rounded to 14, and
            // a 100 px square gives 2. Under 2, as at 50 px, the starting radius of 2 is kept.
            if (radius >= 2)
                blurRadius = radius;

            if (appContext != null) {
                // The blurred bitmap becomes the background; previewMatrix is only recomputed when
                // resetMatrix runs next.
                previewBitmap = new BlurHelper().blur(appContext, previewBitmap, blurRadius);
            }
        }

    }

    /**
     * Applies combinedMatrix after each sticker's own matrix, so sticker positions stored on the
     * data follow the photo's moves. The argument is only checked for null; all callers here pass
     * buildCombinedMatrix(), which returns combinedMatrix. Children without a view matrix are left
     * as they are.
     */
    public void applyMatrixToStickers(Matrix stickerMatrix) {

        if (stickerMatrix == null)
            return;

        if (stickerContainer == null || stickerContainer.getChildCount() <= 0)
            return;
        DecorateData data = null;
        final int childCount = stickerContainer.getChildCount();
        // Every child of the container must be a DecorateView, or the cast throws.
        for (int i = 0; i < childCount; ++i) {
            DecorateView sticker = (DecorateView) stickerContainer.getChildAt(i);
            data = sticker.getData();
            DecorateMatrix m = data.getViewMatrix();
            if (m != null) {
                sticker.setMatrix(m);

                m = new DecorateMatrix(data.getMatrix());
                m.postConcat(combinedMatrix);

                sticker.setMatrix(m);

                sticker.postInvalidate();


            }
        }
    }

    /**
     * Returns the shared combinedMatrix, equal to imageMatrix because extraMatrix is reset just
     * before; the next call overwrites it, so callers must copy it to keep it.
     */
    public Matrix buildCombinedMatrix() {
        combinedMatrix.reset();
        extraMatrix.reset();
        combinedMatrix.set(imageMatrix);
        combinedMatrix.postConcat(extraMatrix);
        return combinedMatrix;
    }

    /**
     * Negative ids become 0 and ids past the list become the last entry. For id 0 only
     * selectedFrame changes: the old frame and mask bitmaps stay loaded, and resetMatrix and
     * isWidthLimited still use them.
     */
    public final void loadFrame(int frameId) {
        if (frameId < 0)
            frameId = 0;

        if (frameId == 0) {
            selectedFrame = frameId;
            if (pipView != null) {
                pipView.resetMatrix();

                pipView.invalidate();
            }

            return;
        }

        // Example: with 12 frames, id 20 selects index 11.
        selectedFrame = frameId > frameItems.size() - 1 ? frameItems.size() - 1 : frameId;


        // Each bitmap is recycled just before its replacement is decoded, so only one frame and
        // one mask are held at a time.
        if (frameBitmap != null)
            frameBitmap.recycle();
        frameBitmap = BitmapFactory.decodeResource(getResources(), (frameItems.get(selectedFrame)).frameResId);

        if (overlayBitmap != null)
            overlayBitmap.recycle();
        overlayBitmap = loadResourceBitmap((frameItems.get(selectedFrame)).maskResId);

        if (pipView != null) {
            pipView.resetMatrix();

            pipView.invalidate();
        }

        // Reports the change through EditorUtils, only for actual frames, after the view has been
        // laid out again.
        EditorUtils.onFrameChanged(this.appContext);
    }

    /**
     * The list is a straight copy of FrameTable.frames in table order; the adapter position and
     * selectedFrame index into it.
     */
    public final void populateFrames() {

        for (FrameData frameData : FrameTable.frames)
            frameItems.add(frameData);
    }

    /**
     * Adds the effect fragment once, tagged so it can be found again after recreation, and hides
     * it at once. A fragment found by tag gets the current photo and settings instead. The
     * listener is set in both cases: cancel hides the fragment, and apply stores the result as
     * effectBitmap.
     */
    public void showEffectFragment() {
        if (effectFragment != null) return;

        effectFragment = (EffectCallbacks) getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
        if (effectFragment == null) {
            effectFragment = new EffectCallbacks();
            // A new fragment gets the activity's intent extras as its arguments; its image is set
            // when refreshEffectFragment opens it.
            effectFragment.setArguments(getIntent().getExtras());

            try {
                getSupportFragmentManager().beginTransaction().add(R.id.pip_effect_fragment_container, effectFragment, "FULL_FRAGMENT").commitAllowingStateLoss();
            } catch (Exception e) {

            }
        } else {
            effectFragment.setImage(sourceBitmap, effectParams);
        }

        try {

            // commitAllowingStateLoss lets this run even after state was saved; any exception from
            // the transaction is swallowed.
            getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
        } catch (Exception e) {

        }

        effectFragment.setListener(new EffectCallbacks.Listener() {

            @Override
            public void onCancel() {
                toggleEffectFragment(false);
                pipView.postInvalidate();
            }

            @Override
            public void onApply(Bitmap result, EffectParams params) {
                // The applied result is drawn in place of the photo, used for crops and replaced
                // by the blur bar; it is kept the same size as the source.
                effectBitmap = result;
                pipView.setEffectParams(params);
                pipView.postInvalidate();
                getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
                pipView.postInvalidate();
            }
        });
        findViewById(R.id.pip_effect_fragment_container).bringToFront();
    }

    /**
     * Always gives the fragment the original photo and the last applied settings, so effects are
     * worked out again from the source, not stacked on an earlier result.
     */
    public void refreshEffectFragment() {
        effectFragment.setImage(sourceBitmap, effectParams);
        toggleEffectFragment(true);
    }

    /**
     * Only issues a transaction when the state actually changes, then brings the container back to
     * the front.
     */
    public void toggleEffectFragment(boolean show) {

        if (show && effectFragment.isHidden()) {
            getSupportFragmentManager().beginTransaction().show(effectFragment).commitAllowingStateLoss();
        }

        if (!show && effectFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
        }
        findViewById(R.id.pip_effect_fragment_container).bringToFront();
    }

    /**
     * The int action is autoboxed as SaveTask's first parameter.
     */
    public void startSaveTask(int action) {
        new SaveTask().execute(action);
    }

    /**
     * The user must proceed or cancel the pending storage request; the dialog cannot be dismissed
     * otherwise.
     */
    public void showPermissionRationale(final PermissionRequest rationale) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.positive_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rationale.proceed();
            }
        });
        builder.setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rationale.cancel();
            }
        });
        builder.setTitle(R.string.permission_education_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.permission_write_storage_rationale);
        builder.show();
    }

    /**
     * Passes the saved file, folder name and share text to SaveActivity. Ads are shown there
     * unless the purchase state says ad-free. A null path opens nothing.
     */
    public void openSaveScreen(String previewPath) {
        Intent i = new Intent(appContext, SaveActivity.class);

        if (previewPath != null) {
            i.putExtra("imagePath", previewPath);
            i.putExtra("folder", getString(R.string.directory));
            i.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
            i.putExtra("should_show_ads", !PurchaseState.isAdFree(appContext));
            i.putExtra("show_inter_ad", true);
            // The result for this request code is not handled in onActivityResult.
            startActivityForResult(i, 357);
        }
    }

    /**
     * The save screen is opened from the interstitial's close callback rather than straight away.
     */
    public void saveAfterPermission(final String previewPath) {
        adHelper.showInterstitial(FrameActivity.this, new InterstitialListener() {

            @Override
            public void onAdClosed() {
                openSaveScreen(previewPath);
            }
        });
    }

    /**
     * Opens the crop tool on the same bitmap the canvas shows, the effect output when it is live
     * and displayed, otherwise the source. The crop coordinates returned are in that bitmap's
     * pixels, which cropImage applies to both.
     */
    public void showCropFragment() {
        findViewById(R.id.crop_fragment_container).bringToFront();
        cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
        if (cropFragment == null) {
            cropFragment = new CropFragment();

            cropFragment.setCropListener(cropCallback);
            cropFragment.setBitmap((effectBitmap == null || effectBitmap.isRecycled() || (displayMode != 0 && displayMode != 2) ? sourceBitmap : effectBitmap));
            cropFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.crop_fragment_container, cropFragment, "crop_fragment").commitAllowingStateLoss();

        } else {
            cropFragment.setCropListener(cropCallback);
            cropFragment.setBitmap((effectBitmap == null || effectBitmap.isRecycled() || (displayMode != 0 && displayMode != 2) ? sourceBitmap : effectBitmap));
        }
    }

    /**
     * Both outcomes remove the crop fragment; onCrop clears its bitmap reference first, since
     * cropImage may recycle the source it held.
     */
    public CropFragment.CropListener cropCallback = new CropFragment.CropListener() {
        @Override
        public void onCancel() {
            getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
        }

        @Override
        public void onCrop(int x, int y, int w, int h) {
            pipView.cropImage(x, y, w, h);
            cropFragment.setBitmap(null);
            getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
        }
    };

    /**
     * A fresh picker each time, wired to the shared PickerCallback.
     */
    public void initImagePicker() {
        imagePicker = new ImagePicker(this);
        imagePicker.setCallback(pickerCallback);

    }

    /**
     * Back closes the innermost open tool first and returns. Order: the eraser and sticker edit
     * bars, crop, text editor, text panel, sticker picker, text selection, effect fragment. Then
     * the neutral tool page is shown, and only from that page does back ask whether to save before
     * leaving.
     */
    @Override
    public void onBackPressed() {

        // While sticker editing is open, back only steps out of the opacity bar or eraser, or
        // deselects the sticker; it never reaches the checks below.
        if (eraserContainer.isShown()) {
            if (transparentBar.isShown()) {
                stickerOptionBar.setVisibility(View.VISIBLE);
                transparentBar.setVisibility(View.GONE);
            } else if(eraserBar.isShown())
                finishEraser(false);
            else if (stickerOptionBar.isShown()) {
                if (stickerView != null)
                    stickerView.setViewSelected(false);
            }
            return;
        }

        if (stickerManager == null)
            stickerManager = new StickerManager();

        if (textManager == null)
            textManager = new TextManager();

        // The crop fragment handles its own back press.
        if (cropFragment != null && cropFragment.isVisible()) {
            cropFragment.onBackPressed();
            return;
        }

        if (textManager != null && textManager.closeTextEditor(hostActivity))
            return;

        if (textManager != null && textManager.closeTextFragment(hostActivity))
            return;


        if (stickerManager != null && stickerManager.closePicker())
            return;

        if (textManager != null && stickerContainer != null && TextManager.clearSelection(stickerContainer))
            return;


        // The effect fragment gets the press first; it is hidden only when it does not use the
        // press itself.
        if (effectFragment != null && effectFragment.isVisible()) {
            if (!effectFragment.onBackPressed())
                toggleEffectFragment(false);
            return;
        }
        // Page 4 is the neutral page with no tab highlighted.
        if (toolFlipper.getDisplayedChild() != 4)
            showToolPage(4);
        else
            showExitDialog();

    }

    /**
     * Yes saves and closes once storage permission is granted, no dismisses, and the neutral
     * button closes without saving.
     */
    public final void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

        builder.setMessage(getString(R.string.save_image_lib_save_image_message));
        builder.setCancelable(true);

        DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // actionSave makes SaveTask finish the activity after a successful write.
                StoragePermission.runWithStoragePermission(FrameActivity.this, actionSave);


            }
        };
        builder.setPositiveButton(getString(R.string.positive_dialog_button), saveListener);
        builder.setNegativeButton(getString(R.string.negative_dialog_button), new DismissClickListener());
        builder.setNeutralButton(getString(R.string.save_image_lib_save_no), new FinishClickListener());
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Only successful picks are handled. The request code is copied into the field before
     * handleResult, because the picker's callback reads it to know which image the file is for.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (resultCode == RESULT_OK) {
            // Recreates the picker when the activity was rebuilt while the chooser was open.
            if (imagePicker == null)
                initImagePicker();

            if (requestCode == RESULT_LOAD_FOREGROUND_IMAGE) {

                this.requestCode = RESULT_LOAD_FOREGROUND_IMAGE;
                imagePicker.handleResult(imageReturnedIntent);

            }

            if (requestCode == RESULT_LOAD_BACKGROUND_IMAGE) {

                this.requestCode = RESULT_LOAD_BACKGROUND_IMAGE;
                imagePicker.handleResult(imageReturnedIntent);
            }
        }
    }

    /**
     * Highlights the tab for the page even when the page is already shown, then switches with a
     * slide. Page 0 always comes from the left and page 4 from the right. Page 1 comes from the
     * right only when leaving 0, and pages 2 and 3 from the left only when leaving 4. A page
     * already shown is not animated again.
     */
    public void showToolPage(int index) {
        if (toolFlipper != null) {
            final int old = toolFlipper.getDisplayedChild();
            if (index == 0) {
                selectTab(0);
                if (old == 0) {
                    return;
                }

                toolFlipper.setInAnimation(slideInLeft);
                toolFlipper.setOutAnimation(slideOutRight);
                toolFlipper.setDisplayedChild(0);
            }

            if (index == 1) {
                selectTab(1);
                if (old == 1) {
                    return;
                }

                if (old == 0) {
                    toolFlipper.setInAnimation(slideInRight);
                    toolFlipper.setOutAnimation(slideOutLeft);
                } else {
                    toolFlipper.setInAnimation(slideInLeft);
                    toolFlipper.setOutAnimation(slideOutRight);
                }

                toolFlipper.setDisplayedChild(1);
            }

            if (index == 2) {
                selectTab(2);
                if (old == 2) {
                    return;
                }

                if (old == 4) {
                    toolFlipper.setInAnimation(slideInLeft);
                    toolFlipper.setOutAnimation(slideOutRight);
                } else {
                    toolFlipper.setInAnimation(slideInRight);
                    toolFlipper.setOutAnimation(slideOutLeft);
                }

                toolFlipper.setDisplayedChild(2);
            }

            if (index == 3) {
                selectTab(3);
                if (old == 3) {
                    return;
                }

                if (old == 4) {
                    toolFlipper.setInAnimation(slideInLeft);
                    toolFlipper.setOutAnimation(slideOutRight);
                } else {
                    toolFlipper.setInAnimation(slideInRight);
                    toolFlipper.setOutAnimation(slideOutLeft);
                }

                toolFlipper.setDisplayedChild(3);
            }

            if (index == 4) {
                selectTab(-1);
                if (old == 4) return;

                toolFlipper.setInAnimation(slideInRight);
                toolFlipper.setOutAnimation(slideOutLeft);
                toolFlipper.setDisplayedChild(4);
            }

        }
    }

    /**
     * Hands the grant results to StoragePermission, which starts the pending action when storage
     * is allowed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoragePermission.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Click handler for the sticker edit bar buttons. Undo, redo and the eraser options need an
     * active eraserView, and the opacity button needs a selected sticker.
     */
    public void onEditStickerBtnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_sticker_eraser:
                startEraser();
                break;
            case R.id.btn_eraser_undo:
                eraserView.undo();
                break;
            case R.id.btn_eraser_redo:
                eraserView.redo();
                break;
            case R.id.btn_eraser_sticker_done:
                finishEraser(true);
                break;
            // Swaps the option bar for the opacity bar and sets the bar to the sticker's current
            // alpha before the user drags it.
            case R.id.btn_sticker_transparent:
                stickerOptionBar.setVisibility(View.GONE);
                transparentBar.setVisibility(View.VISIBLE);
                opacitySeekBar.setProgress(stickerView.getBitmapAlpha());
                break;
            case R.id.btn_transparent_sticker_done:
                stickerOptionBar.setVisibility(View.VISIBLE);
                transparentBar.setVisibility(View.GONE);
                break;
            // The dialogs start from the eraser's current stroke width and blur radius and change
            // them live as the value moves.
            case R.id.btn_sticker_eraser_size:
                EraserOptionDialog.show(this, EraserOptionDialog.Mode.SIZE, (int) eraserView.getStrokeWidth(), new EraserOptionDialog.OnValueChangeListener() {
                    @Override
                    public void onValueChange(int progress) {
                        eraserView.setStrokeWidth(progress);
                    }
                });
                break;
            case R.id.btn_sticker_eraser_hardness:
                EraserOptionDialog.show(this, EraserOptionDialog.Mode.HARDNESS, (int) eraserView.getBlurRadius(), new EraserOptionDialog.OnValueChangeListener() {
                    @Override
                    public void onValueChange(int progress) {
                        eraserView.setBlurRadius(progress);
                    }
                });
                break;
        }
    }

    /**
     * Lays an EraserView over the selected sticker and hides the sticker itself by setting its
     * alpha to 0. Undo and redo start disabled until the eraser reports a step.
     */
    public final void startEraser() {
        eraserView = new EraserView(this, stickerView);
        eraserView.setUndoRedoStageChangeListener(eraserStageListener);
        eraserContainer.addView(eraserView);
        stickerView.setBitmapAlpha(0);

        eraserBar.setVisibility(View.VISIBLE);
        stickerOptionBar.setVisibility(View.GONE);

        findViewById(R.id.btn_eraser_undo).setEnabled(false);
        findViewById(R.id.btn_eraser_redo).setEnabled(false);
    }

    /**
     * Only a done click keeps the erased bitmap. Otherwise the sticker keeps its own bitmap, and
     * in both cases its alpha is restored from the eraser before the eraser view is removed. Calls
     * without an active eraser do nothing.
     */
    public final void finishEraser(boolean isDone) {
        if (eraserView == null) {
            return;
        }

        if (isDone) {
            stickerView.bitmap = eraserView.getSourceBitmap();
        }

        stickerView.setBitmapAlpha(eraserView.getBitmapAlpha());
        eraserContainer.removeView(eraserView);
        eraserView = null;
        eraserBar.setVisibility(View.GONE);
        stickerOptionBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shared click handler for the header and footer buttons. Any such click first discards an
     * open eraser and deselects the sticker, then dispatches on the view id. The replace dialog's
     * item order must match PickSourceClickListener's indices. Ids not matched here go to the
     * effect fragment only while it is visible.
     */
    public void myClickHandler(View view) {
        finishEraser(false);
        if (stickerView != null)
            stickerView.setViewSelected(false);

        final int id = view.getId();
        // Items 0 and 1 start the foreground and background picks; the third item only closes the
        // list.
        if (id == R.id.button_pip_replace) {
            CharSequence[] sourceItems = {getString(R.string.pip_lib_foreground), getString(R.string.pip_lib_background), "Cancel"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.pip_lib_select_image));
            builder.setItems(sourceItems, new PickSourceClickListener());
            builder.create().show();

        } else if (id == R.id.button_pip_sticker) {
            showToolPage(4);
            if (stickerManager != null)
                stickerManager.openStickerPicker(hostActivity, stickerContainer, stickerContainerId, stickerListener);
        } else if (id == R.id.button_pip_text) {
            showToolPage(4);
            if (textManager != null)
                textManager.addText(hostActivity, stickerContainer, textContainerId);
        } else if (id == R.id.button_pip_adj) {
            showToolPage(4);
            refreshEffectFragment();
        } else if (id == R.id.button_pip) {
            showToolPage(0);
        } else if (id == R.id.button_save_pip_image) {
            StoragePermission.runWithStoragePermission(FrameActivity.this, actionOpenSaveScreen);


        } else if (id == R.id.button_cancel_pip_image) {
            showExitDialog();

        } else if (id == R.id.button_pip_layout) {
            showToolPage(1);
        } else if (id == R.id.button_straighten_rotate_left) {
            // The four transform buttons map to applyTransform codes 3 (−90°), 2 (+90°), 4 (mirror
            // left–right) and 5 (mirror top–bottom); the centre button uses code 0 to restore the
            // fitted placement.
            pipView.applyTransform(3);
        } else if (id == R.id.button_straighten_rotate_right) {
            pipView.applyTransform(2);
        } else if (id == R.id.button_straighten_flip_horizontal) {
            pipView.applyTransform(4);
        } else if (id == R.id.button_straighten_flip_vertical) {
            pipView.applyTransform(5);
        } else if (id == R.id.nocrop_center) {
            pipView.applyTransform(0);
        } else if (id == R.id.button_pip_crop) {
            showCropFragment();

        } else if (id == R.id.button_pip_blur) {
            showToolPage(3);
        } else if (id == R.id.button_pip_blender) {
            showToolPage(2);
        } else if (effectFragment != null && effectFragment.isVisible()) {
            effectFragment.myClickHandler(view);
        }
    }

    /**
     * Looks up the four footer buttons once. It restores the previously selected one to the plain
     * look, then paints the new one red with a white icon; -1 clears the highlight. tabId must be
     * below 4 to index the arrays.
     */
    public final void selectTab(int tabId) {

        if (footerButtons == null) {
            footerButtons = new Button[4];
            footerButtons[0] = (Button) findViewById(R.id.button_pip);
            footerButtons[1] = (Button) findViewById(R.id.button_pip_layout);
            footerButtons[2] = (Button) findViewById(R.id.button_pip_blender);
            footerButtons[3] = (Button) findViewById(R.id.button_pip_blur);
        }

        if (selectedTab >= 0) {
            Button current = footerButtons[selectedTab];
            current.setBackgroundResource(R.drawable.collage_footer_button);
            current.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, pinkIconIds[selectedTab]), null, null);
            current.setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }

        if (tabId >= 0) {
            footerButtons[tabId].setBackgroundResource(R.color.red_main);
            footerButtons[tabId].setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, whiteIconIds[tabId]), null, null);
            footerButtons[tabId].setTextColor(ContextCompat.getColor(this, R.color.white));
        }

        selectedTab = tabId;


    }

    /**
     * Selecting a sticker switches to the neutral page and opens the edit bar on its options.
     * Deselecting clears stickerView, which the opacity listener and back handling check, and
     * hides the bar.
     */
    public StickerView.OnStickerSelectListener stickerListener = new StickerView.OnStickerSelectListener() {
        @Override
        public void onSelected(StickerView sticker) {
            showToolPage(4);
            stickerView = sticker;
            stickerEditLayout.setVisibility(View.VISIBLE);
            stickerOptionBar.setVisibility(View.VISIBLE);
            eraserBar.setVisibility(View.GONE);
            transparentBar.setVisibility(View.GONE);
            stickerEditLayout.bringToFront();
        }

        @Override
        public void onDeselected(StickerView sticker) {
            stickerView = null;
            stickerEditLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Gives every child added to the sticker container a touch-up listener; removals need no
     * cleanup here.
     */
    public class StickerHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

        @Override
        public void onChildViewAdded(View parent, View child) {
            ((DecorateView) child).setOnDecorateViewTouchUp(new TouchUpListener());

        }

        @Override
        public void onChildViewRemoved(View parent, View child) {

        }

        /**
         * When a sticker or text is released, its data records the current combined image matrix,
         * fixing its position against the photo as it is placed now.
         */
        public class TouchUpListener implements DecorateView.OnTouchUpListener {
            @Override
            public void onTouchUp(DecorateData data) {
                data.setCanvasMatrix(buildCombinedMatrix());
            }
        }
    }

}
