/*
 * Lets the user pick one or more images from the external media store and returns their ids and
 * orientations to the caller. onCreate queries every image ordered by _id and copies each row's
 * id, orientation and file path into parallel arrays indexed by grid position, which the adapter
 * renders as a thumbnail plus checkbox. Tapping either the checkbox or the thumbnail toggles
 * selectedFlags at that position, the one record of selection that rows read back when rebound.
 * The select button gathers flagged positions in ascending order into two equal-length extras,
 * photoId and photoOri, and finishes with RESULT_OK. Thumbnails decode in a background task and
 * are applied only if the row still shows that photo.
 */
package com.bramerel.collage.musically.grid.collage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.collage.halloween.photo.editor.R;

import java.util.ArrayList;
import java.util.List;

public class CustomPhotoGalleryActivity extends Activity {
    public GalleryAdapter adapter;
    public GridView gridView;
    /**
     * Row count of the media query; it is the length of every parallel array below and the grid's
     * item count.
     */
    public int photoCount;
    /**
     * Media ids by grid position; photoPaths and orientations use the same index.
     */
    public int[] photoIds;
    public String[] photoPaths;
    public int[] orientations;
    /**
     * Selection is kept here rather than in the views, because grid rows are recycled and would
     * otherwise carry another position's checked state.
     */
    public boolean[] selectedFlags;
    public Button selectButton;

    public class GalleryAdapter extends BaseAdapter {
        public LayoutInflater inflater = (LayoutInflater) CustomPhotoGalleryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return CustomPhotoGalleryActivity.this.photoCount;
        }

        @Override
        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            final ViewHolder viewHolder;
            // A fresh row is inflated only when none is recycled; the holder goes into the tag so
            // recycled rows skip the findViewById lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                v = this.inflater.inflate(R.layout.custom_gallery_item, null);
                viewHolder.thumb = (ImageView) v.findViewById(R.id.imgThumb);
                viewHolder.checkBox = (CheckBox) v.findViewById(R.id.chkImage);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                v = convertView;
            }
            // The view ids are overwritten with the position; the click listeners and
            // loadThumbnail read them back to learn which photo a row currently shows.
            viewHolder.checkBox.setId(position);
            viewHolder.thumb.setId(position);
            // Listeners are replaced on every bind and read the position from getId at click time,
            // so a recycled row toggles its current position, not the one it was first built for.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    int id = cb.getId();
                    // Toggle, for example: position 3 unchecked becomes flag true and checked, and
                    // a second tap sets both back to false.
                    if (CustomPhotoGalleryActivity.this.selectedFlags[id]) {
                        cb.setChecked(false);
                        CustomPhotoGalleryActivity.this.selectedFlags[id] = false;
                        return;
                    }
                    cb.setChecked(true);
                    CustomPhotoGalleryActivity.this.selectedFlags[id] = true;
                }
            });
            viewHolder.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The thumbnail has no selection state of its own, so it reads the position
                    // from the checkbox id and applies the same toggle.
                    int id = viewHolder.checkBox.getId();
                    if (CustomPhotoGalleryActivity.this.selectedFlags[id]) {
                        viewHolder.checkBox.setChecked(false);
                        CustomPhotoGalleryActivity.this.selectedFlags[id] = false;
                        return;
                    }
                    viewHolder.checkBox.setChecked(true);
                    CustomPhotoGalleryActivity.this.selectedFlags[id] = true;
                }
            });
            // Any Throwable from starting the load is swallowed, leaving whatever image the row
            // already had.
            try {
                CustomPhotoGalleryActivity.this.loadThumbnail(viewHolder.thumb, CustomPhotoGalleryActivity.this.photoIds[position]);
            } catch (Throwable th) {
            }
            // Restores the checked state from the flags, overriding whatever a recycled row still
            // showed.
            viewHolder.checkBox.setChecked(CustomPhotoGalleryActivity.this.selectedFlags[position]);
            viewHolder.position = position;
            return v;
        }
    }

    public class ViewHolder {
        public CheckBox checkBox;
        public int position;
        public ImageView thumb;
    }

    @Override
    public void onBackPressed() {
        // No result intent is set.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_gallery);
        this.gridView = (GridView) findViewById(R.id.grdImages);
        this.selectButton = (Button) findViewById(R.id.btnSelect);
        int i = 0;
        // Projection of path, id and orientation, with no filter, sorted by ascending _id, so grid
        // position follows ascending media id.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "_id", "orientation"}, null, null, "_id");
        int idColumn = cursor.getColumnIndex("_id");
        this.photoCount = cursor.getCount();
        this.photoPaths = new String[this.photoCount];
        this.photoIds = new int[this.photoCount];
        this.orientations = new int[this.photoCount];
        this.selectedFlags = new boolean[this.photoCount];
        // Each position is read by moveToPosition; the orientation and _data column indexes are
        // looked up again on every pass.
        while (i < this.photoCount) {
            cursor.moveToPosition(i);
            this.photoIds[i] = cursor.getInt(idColumn);
            this.orientations[i] = cursor.getInt(cursor.getColumnIndex("orientation"));
            this.photoPaths[i] = cursor.getString(cursor.getColumnIndex("_data"));
            i++;
        }
        // The adapter reads only the arrays, so the cursor can be closed right after the grid is
        // bound.
        this.adapter = new GalleryAdapter();
        this.gridView.setAdapter(this.adapter);
        cursor.close();
        this.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Despite its name this holds the array length, so the loop visits every photo and
                // picks out the flagged ones.
                int checkedCount = CustomPhotoGalleryActivity.this.selectedFlags.length;
                int count = 0;
                String output = "";
                List<Long> ids = new ArrayList<>();
                List<Integer> ori = new ArrayList<>();
                for (int i = 0; i < checkedCount; i++) {
                    if (CustomPhotoGalleryActivity.this.selectedFlags[i]) {
                        count++;
                        ids.add((long) CustomPhotoGalleryActivity.this.photoIds[i]);
                        ori.add(CustomPhotoGalleryActivity.this.orientations[i]);
                        output = output + CustomPhotoGalleryActivity.this.photoPaths[i] + "|";
                    }
                }
                // With nothing selected a toast is shown and the activity stays open with no
                // result set.
                if (count == 0) {
                    Toast.makeText(CustomPhotoGalleryActivity.this.getApplicationContext(), "Please select at least one image", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent();
                // Example: flags set at positions 0 and 2 with ids 10 and 14 give photoId [10, 14]
                // and photoOri holding those two positions' orientations in the same order.
                long[] selectedIds = new long[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    selectedIds[i] = ids.get(i);
                }
                // Sized by ids because ids and ori always receive one entry each in the same loop.
                int[] orientation = new int[ids.size()];
                for (int i = 0; i < ori.size(); i++) {
                    orientation[i] = ori.get(i);
                }
                intent.putExtra("photoId", selectedIds);
                intent.putExtra("photoOri", orientation);
                // Both extras are arrays of the same length.
                CustomPhotoGalleryActivity.this.setResult(RESULT_OK, intent);
                CustomPhotoGalleryActivity.this.finish();
            }
        });
    }

    /**
     * Decodes the micro thumbnail off the UI thread and sets it on the UI thread. A null result
     * clears the image. A row recycled for another photo meanwhile (its id holds the position it
     * shows) is left alone.
     */
    public final void loadThumbnail(final ImageView imageView, final int imageID) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            public void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // Example: a row bound to position 5 and rebound to position 12 before the decode
                // ends now has id 12, so photoIds[12] differs from the requested id and the bitmap
                // is dropped.
                if (photoIds[imageView.getId()] == imageID)
                    imageView.setImageBitmap(bitmap);
            }

            @Override
            public Bitmap doInBackground(Void... params) {
                return MediaStore.Images.Thumbnails.getThumbnail(CustomPhotoGalleryActivity.this.getApplicationContext().getContentResolver(), imageID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }
        }.execute(new Void[0]);
    }
}
