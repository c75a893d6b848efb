/*
 * Runs one profile-photo pick from start to finish: it gets storage permission, has a subclass
 * open the source, and crops the result to a square before passing it to the URI callback.
 * TempActivity drives it by calling setActivity, then checkPermissionThenStart, and then, as
 * results come back, onPermissionResult, setOutputUri and startCrop, and finally onCropResult.
 * outputUri and cropper are shared across these calls, so they must run in that order. A denied
 * permission calls the cancel callback and finishes the activity, and a finished crop does the
 * same through the URI callback. Request codes 201 and 200 are the ones TempActivity matches.
 */
package com.vellelor.healthroad.ipicker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.vellelor.healthroad.R;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.ipicker.ImagePicker.CancelCallback;
import com.vellelor.healthroad.ipicker.ImagePicker.UriCallback;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BasePicker {
    protected UriCallback uriCallback;
    protected CancelCallback cancelCallback;
    private boolean useTimestamp = true;
    private String folder = null;
    private int themeColor = R.color.colorPrimary;
    private String appName;
    private Context context;
    protected Activity activity;
    /**
     * Built lazily by startCrop and reset by checkPermissionThenStart, so each new pick crops its
     * own source.
     */
    private UCrop cropper;
    /**
     * Crop source: the capture target a camera writes to, or the URI a gallery returned, set
     * through setOutputUri.
     */
    protected Uri outputUri;

    public BasePicker(Activity activity) {
        this.activity = activity;
        // Default file-name prefix for createOutputUri; setAppName can replace it.
        this.appName = activity.getString(R.string.app_name);
        this.context = activity;
    }

    public BasePicker setUriCallback(UriCallback uriCallback) {
        this.uriCallback = uriCallback;
        return this;
    }

    public BasePicker setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
        return this;
    }

    public void checkPermissionThenStart() {
        // Each pick crops its own source, so the cropper built for an earlier one goes.
        cropper = null;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 201 brings the answer to TempActivity.onRequestPermissionsResult, which
            // passes it to onPermissionResult.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
        } else {
            start();
        }
    }

    public void onPermissionResult(int[] grantResults) {
        // An empty grantResults, as from an interrupted request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            start();
        else {
            if (cancelCallback != null) cancelCallback.onCancelled();
            // Finishing here closes TempActivity, so a denied pick returns to the caller.
            activity.finish();
        }
    }

    protected abstract void start();

    protected Uri createOutputUri() {
        if (!StoragePaths.getImagesDir(context).exists())
            StoragePaths.getImagesDir(context).mkdirs();

        // Gives appName_yyyyMMdd_HHmmss.png, or just appName.png without the timestamp, in which
        // case every capture overwrites the same file. Locale.US keeps the digits ASCII on any
        // device locale.
        String fileName = appName +
                (useTimestamp ? "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                        .format(new Date(System.currentTimeMillis())) : "") +
                ".png";

        File file = new File(StoragePaths.getImagesDir(context), fileName);

        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        Uri outUri = FileProvider.getUriForFile(context, "com.vellelor.healthroad.fileprovider", file);

        return outUri;
    }

    public void setOutputUri(Uri outputUri) {
        this.outputUri = outputUri;
    }

    public void startCrop() {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts 140 dp to pixels, rounding to nearest: at density 2.0, 140 * 2.0 + 0.5 = 280.5,
        // which gives a maximum result of 280 x 280.
        int picSize = (int) (140 * scale + 0.5f);
        // Built on the first crop of each pick, from that pick's source URI. The result always
        // goes to the profile file.
        if (cropper ==  null) {
            cropper = UCrop.of(outputUri,
                    Uri.fromFile(StoragePaths.getMyProfileFile(context)));
            cropper = cropper.useSourceImageAspectRatio();
            UCrop.Options options = new UCrop.Options();
            options.setFreeStyleCropEnabled(false);
            options.withAspectRatio(1,1);
            options.withMaxResultSize(picSize, picSize);
            options.setToolbarTitle("تنظیم عکس");
            options.setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary));
            options.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            options.setActiveWidgetColor(ContextCompat.getColor(context, R.color.colorPrimary));
            cropper = cropper.withOptions(options);
        }
        cropper.start(activity);
    }

    public void onCropResult(Intent data) {
        // Reads the cropped file's URI from the crop result.
        Uri finalUri = UCrop.getOutput(data);
        if (uriCallback != null)
            uriCallback.onUriSelected(finalUri);
        activity.finish();
    }

    public BasePicker setActivity(Activity activity) {
        // TempActivity calls this on creation so that later results and finish() act on it.
        this.activity = activity;
        return this;
    }

    public BasePicker setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public BasePicker setThemeColor(int themeColor) {
        this.themeColor = themeColor;
        return this;
    }

    public BasePicker setUseTimestamp(boolean useTimestamp) {
        this.useTimestamp = useTimestamp;
        return this;
    }
}
