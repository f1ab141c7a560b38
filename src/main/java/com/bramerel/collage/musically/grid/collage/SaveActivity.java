/*
 * Shows a saved image named by the launching intent, opens it fullscreen, and shares it to
 * specific apps or a system chooser, with interstitial ads in front of several actions. onCreate
 * reads the imagePath, twitter_message and orientationImage extras, shows the rotated decode, and
 * builds a one-item list for the fullscreen viewer; with no extras it shows a downsampled launcher
 * icon instead. myClickHandler dispatches on the view id: home and three share targets run only
 * from the interstitial's onAdClosed callback, while the Instagram and chooser shares start at
 * once. Share starts are logged as ShareMethod analytics events, and the ad helper follows the
 * resume, pause and destroy lifecycle.
 */
package com.bramerel.collage.musically.grid.collage;

import android.support.v7.app.AppCompatActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.ads.AdConfig;
import app.ads.AdHelper;
import app.ads.InterstitialListener;
import com.collage.lib.core.common.analytics.Analytics;
import com.collage.lib.core.common.fullscreen.FullscreenDialog;
import com.collage.lib.core.common.fullscreen.SaveItem;
import com.collage.lib.core.common.share.TwitterShare;
import com.collage.lib.core.common.utils.FileUtils;
import com.collage.lib.core.common.utils.FullscreenLauncher;
import com.collage.lib.core.common.utils.ImageUtils;

import com.collage.halloween.photo.editor.R;
import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;

import java.io.File;
import java.util.ArrayList;

public class SaveActivity extends AppCompatActivity {
    /**
     * Stays null unless onCreate got extras with a path, and openFullscreen does nothing while it
     * is null.
     */
    public ArrayList<SaveItem> imageItems;
    public String imagePath;
    /**
     * Passed to startActivityForResult for the Instagram share and matched in onActivityResult, so
     * an interstitial shows when the user comes back.
     */
    public int requestCode = 335;
    public AdHelper adHelper = new AdHelper();
    /**
     * Read from the twitter_message extra and used as the text of both the Twitter and the
     * Instagram shares; null if the extra is absent.
     */
    public String twitterMessage;

    /**
     * Resolves the application label through its string resource id.
     */
    public static String getAppName(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    /**
     * Sends the image and text with ACTION_SEND limited to one package; any exception, including
     * no matching activity, shows a centered toast instead.
     */
    public final void shareToWhatsapp(String shareText) {
        boolean isShare = false;
        try {
            Intent share = new Intent();
            File file = new File(this.imagePath);
            share.setType("image/*");
            share.setAction(Intent.ACTION_SEND);
            // From API 24 on, the receiving app is granted read access to the stream URI; setFlags
            // replaces the intent's flags, none of which were set before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            share.putExtra(Intent.EXTRA_STREAM, ImageUtils.getUri(this, file, false));
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            share.setPackage("com.whatsapp");
            startActivity(share);
            // Set only after startActivity returns, so a failed launch is never logged.
            isShare = true;
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, getString(R.string.no_whatsapp_app), Toast.LENGTH_LONG);
            // The default offsets are halved.
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        }
        if (isShare) {
            Analytics.logEvent(this, "ShareMethod", "Whatsapp");
        }
    }

    public final void openFullscreen() {
        if (this.imageItems != null) {
            // Index 0 opens the single item built in onCreate.
            FullscreenLauncher.show(this, R.id.fml_save_fullscreen, this.imageItems, 0);
        }
    }

    public final void shareToFacebook() {
        boolean isShare = false;
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            share.putExtra(Intent.EXTRA_STREAM, ImageUtils.getUri(this, new File(this.imagePath), false));
            share.setPackage("com.facebook.katana");
            startActivity(share);
            isShare = true;
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, getString(R.string.no_face_app), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        }
        if (isShare) {
            Analytics.logEvent(this, "ShareMethod", "Facebook");
        }
    }

    /**
     * The app is checked first, so a missing app gives a toast rather than a failed share, and the
     * event is logged only when TwitterShare.share reports true.
     */
    public final void shareToTwitter() {
        if (isPackageInstalled(getString(R.string.twitter_package), this)) {
            if (TwitterShare.share(this, this.twitterMessage, this.imagePath)) {
                Analytics.logEvent(this, "ShareMethod", "Twitter");
            }
            return;
        }
        Toast toast = Toast.makeText(this, getString(R.string.save_image_no_twitter_app), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }

    /**
     * Returns true when the package manager knows the package and false on NameNotFoundException.
     */
    public static boolean isPackageInstalled(String packagename, Activity activity) {
        try {
            // Only whether NameNotFoundException is thrown matters.
            activity.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void myClickHandler(View view) {
        // Built on every click but used only by the WhatsApp branch: two blank lines, the created
        // message, the app name, then a store listing address ending in this app's package name.
        final String shareText = "\n\n" + getString(R.string.save_image_created) + " " + getAppName(this) + ".\n\n https://play.google.com/store/apps/details?id=" + getPackageName();
        int id = view.getId();
        if (id == R.id.menu_back) {
            finish();
            return;
        } else if (id == R.id.menu_home) {
            // Home finishes this activity after the interstitial. FLAG_ACTIVITY_CLEAR_TOP drops
            // activities above an existing MainCollageActivity.
            this.adHelper.showInterstitial(this, new InterstitialListener() {
                @Override
                public void onAdClosed() {
                    SaveActivity.this.finish();
                    Intent intent = new Intent(SaveActivity.this.getApplicationContext(), MainCollageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    SaveActivity.this.startActivity(intent);
                }
            });
            return;
        } else if (id == R.id.share_image_facebook) {
            // The Facebook, Twitter and WhatsApp shares run only once the interstitial is closed.
            this.adHelper.showInterstitial(this, new InterstitialListener() {
                @Override
                public void onAdClosed() {
                    SaveActivity.this.shareToFacebook();
                }
            });
            return;
        } else if (id == R.id.share_image_instagram) {
            // Started without an interstitial and through startActivityForResult; the ad is shown
            // on return in onActivityResult instead.
            boolean isShared = false;
            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                share.putExtra(Intent.EXTRA_STREAM, ImageUtils.getUri(this, new File(this.imagePath), false));
                share.putExtra(Intent.EXTRA_TEXT, this.twitterMessage);
                share.setPackage("com.instagram.android");
                startActivityForResult(share, this.requestCode);
                isShared = true;
            } catch (Exception e) {
                Toast toast = Toast.makeText(this, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
            }
            if (isShared) {
                Analytics.logEvent(this, "ShareMethod", "Instagram");
                return;
            }
            return;
        } else if (id == R.id.share_image_more) {
            // Opens a system chooser for any app that handles image/jpeg, so no specific package
            // is required.
            boolean isCreated = false;
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setType("image/jpeg");
                // With a null imagePath nothing is started, no toast shows and nothing is logged.
                if (this.imagePath != null) {
                    File fileData = new File(this.imagePath);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    emailIntent.putExtra(Intent.EXTRA_STREAM, ImageUtils.getUri(this, fileData, false));
                    startActivity(Intent.createChooser(emailIntent, "Share"));
                    isCreated = true;
                }
            } catch (Exception e) {
                Toast toast = Toast.makeText(this, getString(R.string.no_email_intent), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
            }
            if (isCreated) {
                Analytics.logEvent(this, "ShareMethod", "More");
                return;
            }
            return;
        } else if (id == R.id.share_image_twitter) {
            this.adHelper.showInterstitial(this, new InterstitialListener() {
                @Override
                public void onAdClosed() {
                    SaveActivity.this.shareToTwitter();
                }
            });
            return;
        } else if (id == R.id.share_image_whatsapp) {
            this.adHelper.showInterstitial(this, new InterstitialListener() {
                @Override
                public void onAdClosed() {
                    SaveActivity.this.shareToWhatsapp(shareText);
                }
            });
            return;
        } else {
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // returning from the Instagram share
        if (requestCode == this.requestCode) {
            // On return the interstitial is shown with no close callback.
            this.adHelper.showInterstitial(this, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible fullscreen dialog, and it leaves the activity only when no
        // dialog exists or the dialog is hidden.
        FullscreenDialog dialog = FullscreenLauncher.findDialog(this);
        if (dialog == null || !dialog.isVisible()) {
            super.onBackPressed();
        } else {
            dialog.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        ImageView imvSaveImage = (ImageView) findViewById(R.id.imvSaveImage);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.imagePath = extras.getString("imagePath");
            // Extras without a path end the activity; the return keeps the code below from
            // building a File from null.
            if (this.imagePath == null) {
                finish();
                return;
            }
            this.twitterMessage = extras.getString("twitter_message");
            int orientationImage = extras.getInt("orientationImage");
            File imgFile = new File(this.imagePath);
            // A missing file leaves the image view empty, but the fullscreen item is still created
            // from the path.
            if (imgFile.exists()) {
                FileUtils.scanFile(this, imgFile.getAbsolutePath());
                // orientationImage defaults to 0 when the extra is absent, and the decoded bitmap
                // is rotated by that value before display.
                imvSaveImage.setImageBitmap(ImageUtils.rotate(BitmapFactory.decodeFile(imgFile.getAbsolutePath()), orientationImage));
            }
            this.imageItems = new ArrayList<>();
            this.imageItems.add(new SaveItem(this, orientationImage, this.imagePath));
        } else {
            // With no extras, imagePath and imageItems stay null, so the fullscreen button does
            // nothing and only the icon is shown.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes at a quarter of the width and height, so one sixteenth of
            // the pixels.
            options.inSampleSize = 4;
            Bitmap loadedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher, options);
            if (loadedBitmap != null) {
                imvSaveImage.setImageBitmap(loadedBitmap);
            }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ll_save_sp);
        this.adHelper.loadBanner(this, adLayout, 2, AdConfig.getBannerId(this));
        // Loaded once here; the click handlers and onActivityResult later show it.
        this.adHelper.loadInterstitial(this, AdConfig.getInterstitialId(this));
        findViewById(R.id.btn_freestyle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveActivity.this.openFullscreen();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adHelper != null) {
            this.adHelper.resume();
        }
    }

    @Override
    public void onPause() {
        if (this.adHelper != null) {
            // The ad helper is paused before the superclass pause and destroyed before the
            // superclass destroy, mirroring resume, which runs after super.
            this.adHelper.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (this.adHelper != null) {
            this.adHelper.destroy();
        }
        super.onDestroy();
    }
}
