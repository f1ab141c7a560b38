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

/**
 * Shows the saved image at imagePath and shares it to other apps. Most share buttons wait for an
 * interstitial first.
 */
public class SaveActivity extends AppCompatActivity {
    public ArrayList<SaveItem> imageItems;
    public String imagePath;
    /**
     * onActivityResult matches this value to spot the return from the share_image_instagram
     * intent.
     */
    public int requestCode = 335;
    public AdHelper shareManager = new AdHelper();
    public String twitterMessage;

    public static String getAppName(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    /**
     * Targets one fixed package. Any exception, including a missing app, shows a toast instead.
     * The event is logged only after startActivity returns normally.
     */
    public final void shareToWhatsapp(String shareText) {
        boolean isShare = false;
        try {
            Intent share = new Intent();
            File file = new File(this.imagePath);
            share.setType("image/*");
            share.setAction("android.intent.action.SEND");
            if (Build.VERSION.SDK_INT >= 24) {
                // 1 = FLAG_GRANT_READ_URI_PERMISSION
                share.setFlags(1);
            }
            share.putExtra("android.intent.extra.STREAM", ImageUtils.getUri(this, file, false));
            share.putExtra("android.intent.extra.TEXT", shareText);
            share.setPackage("com.whatsapp");
            startActivity(share);
            isShare = true;
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, getString(R.string.no_whatsapp_app), 1);
            // 17 is Gravity.CENTER. The default offsets are halved.
            toast.setGravity(17, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        }
        if (isShare) {
            Analytics.logEvent(this, "ShareMethod", "Whatsapp");
        }
    }

    public final void openFullscreen() {
        if (this.imageItems != null) {
            // imageItems stays null when the activity starts without extras, and then nothing
            // opens.
            FullscreenLauncher.show(this, R.id.fml_save_fullscreen, this.imageItems, 0);
        }
    }

    public final void shareToFacebook() {
        boolean isShare = false;
        try {
            Intent share = new Intent("android.intent.action.SEND");
            share.setType("image/*");
            if (Build.VERSION.SDK_INT >= 24) {
                share.setFlags(1);
            }
            share.putExtra("android.intent.extra.STREAM", ImageUtils.getUri(this, new File(this.imagePath), false));
            share.setPackage("com.facebook.katana");
            startActivity(share);
            isShare = true;
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, getString(R.string.no_face_app), 1);
            toast.setGravity(17, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        }
        if (isShare) {
            Analytics.logEvent(this, "ShareMethod", "Facebook");
        }
    }

    public final void shareToTwitter() {
        // The event is logged only when TwitterShare.share reports success. A missing package only
        // shows the toast.
        if (isPackageInstalled(getString(R.string.twitter_package), this)) {
            if (TwitterShare.share(this, this.twitterMessage, this.imagePath)) {
                Analytics.logEvent(this, "ShareMethod", "Twitter");
            }
            return;
        }
        Toast toast = Toast.makeText(this, getString(R.string.save_image_no_twitter_app), 1);
        toast.setGravity(17, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }

    public static boolean isPackageInstalled(String packagename, Activity activity) {
        try {
            // Flag 1 is GET_ACTIVITIES. Only whether NameNotFoundException is thrown matters.
            activity.getPackageManager().getPackageInfo(packagename, 1);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void myClickHandler(View view) {
        // Built on every click but used only by the share_image_whatsapp branch.
        final String shareText = "\n\n" + getString(R.string.save_image_created) + " " + getAppName(this) + ".\n\n https://play.google.com/store/apps/details?id=" + getPackageName();
        InterstitialListener shareCallback;
        AdHelper adManager;
        int id = view.getId();
        if (id == R.id.menu_back) {
            finish();
            return;
        } else if (id == R.id.menu_home) {
            // Home finishes this activity after the interstitial. 67108864 is
            // FLAG_ACTIVITY_CLEAR_TOP, which drops activities above an existing
            // MainCollageActivity.
            shareCallback = new InterstitialListener() {
                @Override
                public void onAdClosed() {
                    SaveActivity.this.finish();
                    Intent intent = new Intent(SaveActivity.this.getApplicationContext(), MainCollageActivity.class);
                    intent.addFlags(67108864);
                    SaveActivity.this.startActivity(intent);
                }
            };
            adManager = this.shareManager;
            adManager.showInterstitial(this, shareCallback);
            return;
        } else if (id == R.id.share_image_facebook) {
            adManager = this.shareManager;
            shareCallback = new InterstitialListener() {
                @Override
                public void onAdClosed() {
                    SaveActivity.this.shareToFacebook();
                }
            };
            adManager.showInterstitial(this, shareCallback);
            return;
        } else if (id == R.id.share_image_instagram) {
            // This share starts at once, with no interstitial first. The ad is shown in
            // onActivityResult when the result comes back.
            boolean isShared = false;
            try {
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("image/*");
                if (Build.VERSION.SDK_INT >= 24) {
                    share.setFlags(1);
                }
                share.putExtra("android.intent.extra.STREAM", ImageUtils.getUri(this, new File(this.imagePath), false));
                share.putExtra("android.intent.extra.TEXT", this.twitterMessage);
                share.setPackage("com.instagram.android");
                startActivityForResult(share, this.requestCode);
                isShared = true;
            } catch (Exception e) {
                Toast toast = Toast.makeText(this, getString(R.string.no_instagram_app), 1);
                toast.setGravity(17, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
            }
            if (isShared) {
                Analytics.logEvent(this, "ShareMethod", "Instagram");
                return;
            }
            return;
        } else if (id == R.id.share_image_more) {
            boolean isCreated = false;
            try {
                Intent emailIntent = new Intent("android.intent.action.SEND");
                emailIntent.setFlags(268435456);
                emailIntent.setType("image/jpeg");
                // Without an imagePath no chooser opens and no event is logged.
                if (this.imagePath != null) {
                    File fileData = new File(this.imagePath);
                    if (Build.VERSION.SDK_INT >= 24) {
                        emailIntent.setFlags(1);
                    }
                    emailIntent.putExtra("android.intent.extra.STREAM", ImageUtils.getUri(this, fileData, false));
                    startActivity(Intent.createChooser(emailIntent, "Share"));
                    isCreated = true;
                }
            } catch (Exception e2) {
                Toast toast2 = Toast.makeText(this, getString(R.string.no_email_intent), 1);
                toast2.setGravity(17, toast2.getXOffset() / 2, toast2.getYOffset() / 2);
                toast2.show();
            }
            if (isCreated) {
                Analytics.logEvent(this, "ShareMethod", "More");
                return;
            }
            return;
        } else if (id == R.id.share_image_twitter) {
            shareCallback = new InterstitialListener() {
                @Override
                public void onAdClosed() {
                    SaveActivity.this.shareToTwitter();
                }
            };
            adManager = this.shareManager;
            adManager.showInterstitial(this, shareCallback);
            return;
        } else if (id == R.id.share_image_whatsapp) {
            shareCallback = new InterstitialListener() {
                @Override
                public void onAdClosed() {
                    SaveActivity.this.shareToWhatsapp(shareText);
                }
            };
            adManager = this.shareManager;
            adManager.showInterstitial(this, shareCallback);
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
            this.shareManager.showInterstitial((Context) this, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes a visible fullscreen dialog first. The activity handles back itself only
        // when no dialog is showing.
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
            // When extras are present, imagePath is required. Without it the activity finishes
            // before any ads are set up.
            if (this.imagePath == null) {
                finish();
                return;
            }
            this.twitterMessage = extras.getString("twitter_message");
            // getInt gives 0 when the key is absent.
            int orientationImage = extras.getInt("orientationImage");
            File imgFile = new File(this.imagePath);
            if (imgFile.exists()) {
                FileUtils.scanFile(this, imgFile.getAbsolutePath());
                // If the file is missing the preview stays empty, but imageItems is still built
                // from the path.
                imvSaveImage.setImageBitmap(ImageUtils.rotate(BitmapFactory.decodeFile(imgFile.getAbsolutePath()), orientationImage));
            }
            this.imageItems = new ArrayList();
            this.imageItems.add(new SaveItem(this, orientationImage, this.imagePath));
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes the launcher icon at a quarter of each dimension, so a 192x192 icon becomes
            // 48x48.
            options.inSampleSize = 4;
            Bitmap loadedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher, options);
            if (loadedBitmap != null) {
                imvSaveImage.setImageBitmap(loadedBitmap);
            }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ll_save_sp);
        this.shareManager.loadBanner(this, adLayout, 2, AdConfig.getBannerId(this));
        // Loaded ahead of time so the share buttons can show the interstitial later.
        this.shareManager.loadInterstitial(this, AdConfig.getInterstitialId(this));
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
        if (this.shareManager != null) {
            this.shareManager.resume();
        }
    }

    @Override
    public void onPause() {
        // Ads are paused and destroyed before the superclass call and resumed after it.
        if (this.shareManager != null) {
            this.shareManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (this.shareManager != null) {
            this.shareManager.destroy();
        }
        super.onDestroy();
    }
}
