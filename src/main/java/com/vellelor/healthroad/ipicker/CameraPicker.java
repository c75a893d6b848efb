/*
 * Opens the camera to write a photo into a new FileProvider URI. That URI is stored in outputUri
 * as the crop source, and request code 200 routes the result back to TempActivity.
 */
package com.vellelor.healthroad.ipicker;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class CameraPicker extends BasePicker {

    public CameraPicker(Activity activity) {
        super(activity);
    }

    @Override
    protected void start() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        outputUri = createOutputUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        activity.startActivityForResult(intent, 200);
    }

}
