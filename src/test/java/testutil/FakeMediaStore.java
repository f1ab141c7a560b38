/*
 * A ContentProvider under the authority "media" answers queries from a static in-memory list of
 * rows (_id, _data, orientation). addImage writes a real one-colour JPEG and appends its row. Call
 * install() first in each test: it empties the shared list and registers the provider. Ids count
 * from 1 in insertion order, and insert, delete and update change nothing.
 */
package testutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the media store's external images (_id, _data, orientation), as the app queries
 * them, backed by real JPEG files.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * The list is static, so it outlives a single test unless install() clears it.
     */
    public static final List<Object[]> rows = new ArrayList<>();
    static final List<String> columns = List.of("_id", "_data", "orientation");

    public static void install() {
        rows.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    /** Writes a w x h JPEG of one colour into dir, lists it and returns its path. */
    public static String addImage(File dir, int w, int h, int color, int orientation) throws IOException {
        // The name uses the next id, so the first image after install is photo1.jpg with _id 1.
        File file = new File(dir, "photo" + (rows.size() + 1) + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The id is stored as a Long and the orientation as an Integer, matching the values
        // getLong and getInt read back.
        rows.add(new Object[]{(long) rows.size() + 1, file.getAbsolutePath(), orientation});
        return file.getAbsolutePath();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor's columns are exactly the projection, in its order.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            // Any non-null selection is taken as an _id match on the first argument, and the
            // selection text itself is ignored. For example, selectionArgs {"2"} keeps only the
            // row with _id 2.
            if (selection != null && !String.valueOf(row[0]).equals(selectionArgs[0]))
                continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row[columns.indexOf(projection[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
