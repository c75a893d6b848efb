/*
 * Opens an image chooser over the device gallery. The chosen image's URI comes back with request
 * code 200, and TempActivity stores it through setOutputUri as the crop source.
 */
package com.vellelor.healthroad.ipicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class GalleryPicker extends BasePicker {

    public GalleryPicker(Activity activity) {
        super(activity);
    }

    @Override
    protected void start() {
        Intent gIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        gIntent.setType("image/*");
        // The same request code as the camera lets TempActivity handle both sources in one branch.
        activity.startActivityForResult(Intent.createChooser(gIntent, "انتخاب عکس پروفایل ..."), 200);
    }

    @Override
    public void setOutputUri(Uri outputUri) {
        this.outputUri = outputUri;
    }
}
