package com.collage.lib.core.common.share;

import android.app.Activity;
import android.content.Intent;

import com.collage.halloween.photo.editor.R;
import com.collage.lib.core.common.utils.ImageUtils;

import java.io.File;

/**
 * Shares an image with a message to the Twitter app.
 */
public class TwitterShare {

    /**
     * Sends the image and the message to the Twitter package (string twitter_package); true when
     * the share started.
     */
    public static boolean share(Activity activity, String message, String imagePath) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_TEXT, message);
            share.putExtra(Intent.EXTRA_STREAM, ImageUtils.getUri(activity, new File(imagePath), false));
            share.setPackage(activity.getString(R.string.twitter_package));
            activity.startActivity(share);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
