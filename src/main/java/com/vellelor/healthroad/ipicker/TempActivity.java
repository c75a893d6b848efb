package com.vellelor.healthroad.ipicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.yalantis.ucrop.UCrop;

/**
 * Activity which handles the picker's permission request and the pick, capture and crop
 * results on behalf of the calling activity.
 */
public class TempActivity extends AppCompatActivity {
    /**
     * The picker comes from PickerHolder, where ImagePicker.start put it; setActivity must run
     * before checkPermissionThenStart so results and the picker's finish() reach this activity.
     */
    BasePicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picker = PickerHolder.getInstance().getPicker();
        // After process death the holder is empty and there is no pick to finish.
        if (picker == null) {
            finish();
            return;
        }
        picker.setActivity(this);
        // Recreated, as after a rotation, it waits for the pick already launched.
        if (savedInstanceState == null)
            picker.checkPermissionThenStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop tells the cancel callback, then closes.
        if (resultCode != RESULT_OK) {
            if (resultCode == RESULT_CANCELED && picker.cancelCallback != null)
                picker.cancelCallback.onCancelled();
            finish();
            return;
        }

        switch (requestCode) {
            case 200:
                // Gallery results carry the chosen URI; a result without one, as from a capture
                // written to EXTRA_OUTPUT, keeps the output URI the camera wrote.
                Uri srcUri = data != null && data.getData() != null ? data.getData() : picker.outputUri;
                picker.setOutputUri(srcUri);
                picker.startCrop();
                break;
            case UCrop.REQUEST_CROP:
                if (data != null)
                    picker.onCropResult(data);
                else finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 201) {
            picker.onPermissionResult(grantResults);
        } else {
            finish();
        }
    }
}
