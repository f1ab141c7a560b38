package app.image;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the result of an image pick (ACTION_GET_CONTENT) into a file path, kept in path, and
 * then tells the callback.
 */
public class ImagePicker {

    public interface Callback {
        void onImagePicked();
    }

    public Activity activity;
    public Callback callback;
    /**
     * The picked image's file path; null when it could not be read.
     */
    public String path;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void handleResult(Intent data) {
        path = data == null || data.getData() == null ? null : toPath(data.getData());
        if (callback != null)
            callback.onImagePicked();
    }

    /**
     * A file URI gives its path; a content URI the media store's _data file when it can be
     * read, otherwise a copy of its stream in the cache directory.
     */
    public String toPath(Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        try {
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                String data = cursor.moveToFirst() ? cursor.getString(0) : null;
                cursor.close();
                if (data != null && new File(data).canRead())
                    return data;
            }
        } catch (Exception e) {
            // no _data column: copied below
        }
        File copy = new File(activity.getCacheDir(), "picked_image");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return copy.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
