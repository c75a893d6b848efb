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
        picker.setActivity(this);
        picker.checkPermissionThenStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop only closes; the cancel callback is not called here.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        switch (requestCode) {
            case 200:
                // Gallery results carry the chosen URI; a result without data, as from a capture
                // written to EXTRA_OUTPUT, falls back to a new output URI.
                Uri srcUri = data != null ? data.getData() : picker.createOutputUri();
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
