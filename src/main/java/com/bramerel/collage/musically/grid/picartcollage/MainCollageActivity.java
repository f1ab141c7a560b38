/*
 * Routes the home screen's buttons to the editors through a photo pick. myClickHandler turns the
 * tapped button's id into a request code and opens CustomPhotoGalleryActivity. onActivityResult
 * reads back the first picked photo's MediaStore id and orientation and looks up its file path. By
 * request code it then starts FrameActivity with the path, a size cap and the orientation, or
 * CutActivity with a "from" code. selectedImagePath and orientation keep the last pick.
 */
package com.bramerel.collage.musically.grid.picartcollage;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import app.image.BitmapLoader;
import app.util.EditorUtils;

import java.io.FileOutputStream;
import java.io.IOException;

import com.bramerel.collage.musically.grid.collage.CustomPhotoGalleryActivity;
import com.bramerel.collage.musically.grid.cut.CutActivity;
import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.collage.halloween.photo.editor.R;

/**
 * The home screen: one button per job. Each button first picks one photo through the app's own
 * gallery; the request code tells which button asked.
 */
public class MainCollageActivity extends AppCompatActivity {
    public static final int REQUEST_FRAME = 1;
    public static final int REQUEST_CUT_FRAME = 3;
    public static final int REQUEST_CUT_BACKGROUND = 4;
    public static final int REQUEST_CUT_SAVE = 5;

    public String selectedImagePath;
    public int orientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_collage);
    }

    public void myClickHandler(View view) {
        int id = view.getId();
        // Any id other than the three cut buttons keeps REQUEST_FRAME, so the frame button needs
        // no branch of its own.
        int request = REQUEST_FRAME;
        if (id == R.id.button_home_cut_frame)
            request = REQUEST_CUT_FRAME;
        else if (id == R.id.button_home_cut_background)
            request = REQUEST_CUT_BACKGROUND;
        else if (id == R.id.button_home_cut_save)
            request = REQUEST_CUT_SAVE;
        startActivityForResult(new Intent(this, CustomPhotoGalleryActivity.class), request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without an intent starts nothing.
        if (resultCode != RESULT_OK || data == null)
            return;
        long[] ids = data.getLongArrayExtra("photoId");
        int[] orientations = data.getIntArrayExtra("photoOri");
        if (ids == null || ids.length == 0)
            return;
        selectedImagePath = getImagePath(ids[0]);
        // photoOri is read at the same index as photoId, so the orientation belongs to the photo
        // in that place.
        orientation = orientations[0];
        if (requestCode == REQUEST_FRAME) {
            Intent intent = new Intent(this, FrameActivity.class);
            intent.putExtra("selectedImagePath", selectedImagePath);
            // With count 1 the cap is the screen's longer side, at most 1500, lowered only on a
            // small heap: a 1080x1920 screen gives min(1500, 1920) = 1500, and a 256 MB heap
            // allows sqrt(268435456 / 16) = 4096, so 1500 is sent.
            intent.putExtra("MAX_SIZE", EditorUtils.getMaxImageSize(this, 1, 1500));
            intent.putExtra("orientationImage", orientation);
            startActivity(intent);
        } else if (requestCode == REQUEST_CUT_FRAME) {
            // Here CutActivity gets the path and orientation and decodes the photo itself; the
            // other two cut requests hand it a file instead.
            startActivity(new Intent(this, CutActivity.class).putExtra("from", -3)
                    .putExtra("path", selectedImagePath).putExtra("orientationImage", orientation));
        } else if (requestCode == REQUEST_CUT_BACKGROUND || requestCode == REQUEST_CUT_SAVE) {
            // The cut screen reads the photo, upright, from temp.png in internal storage.
            Bitmap bitmap = BitmapLoader.decodeWithOrientation(selectedImagePath, EditorUtils.getMaxImageSize(this, 1, 1500), orientation);
            // When decoding fails, nothing is written or started.
            if (bitmap == null)
                return;
            // PNG ignores the quality value; a failed open or write returns before CutActivity
            // starts, and the stream is closed either way.
            try (FileOutputStream out = openFileOutput("temp.png", MODE_PRIVATE)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                return;
            }
            // from is -4 for the background button and -5 for the save button.
            startActivity(new Intent(this, CutActivity.class).putExtra("from", requestCode == REQUEST_CUT_BACKGROUND ? -4 : -5));
        }
    }

    /**
     * The file path (MediaStore _data) of one external image, or null when it is not there.
     */
    public String getImagePath(long id) {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, "_id=?", new String[]{String.valueOf(id)}, null);
        if (cursor == null)
            return null;
        try {
            // moveToFirst is false when no row has that id; the finally block closes the cursor on
            // both paths.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
