/*
 * Groups runtime permissions into arrays with matching request codes, and requests storage and
 * camera access. Each ensure method asks the framework whether a rationale should be shown. If so,
 * it shows a dialog whose OK button sends the request; otherwise it requests at once. Results
 * reach the activity's onRequestPermissionsResult under the matching request code field.
 */
package com.vellelor.healthroad.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vellelor.healthroad.R;

public class PermissionHelper {

	/**
	 * Codes 150 to 154 are all distinct, so a result handler can tell which group a result
	 * answers.
	 */
	public static int requestCodeReadWriteStorage = 150;
	public static int requestCodeLocation = 151;
	public static int requestCodeContacts = 152;
	public static int requestCodeReadStorage = 153;
	public static int requestCodeReadCamera = 154;
	public static String[] readWriteStoragePermissions = new String[]{
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.READ_EXTERNAL_STORAGE
	};
	public static String[] readStoragePermissions = new String[]{
			android.Manifest.permission.READ_EXTERNAL_STORAGE
	};
	public static String[] readStorageCameraPermissions = new String[]{
			android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.CAMERA
	};
	public static String[] locationPermissions = new String[]{
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
	public static String[] contactsPermissions = new String[]{
			android.Manifest.permission.READ_CONTACTS
	};


	/**
	 * Returns true below Android M, where permissions are granted at install, and also when
	 * context or permissions is null or the array is empty. Otherwise the first denied permission
	 * ends the loop with false.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	private static void requestReadCameraPermission(final Activity activity) {
		ActivityCompat.requestPermissions(activity, readStorageCameraPermissions, requestCodeReadCamera);
	}

	public static void ensureReadCameraPermission(final Activity activity) {
		// The rationale dialog appears if either permission needs one. In both branches the whole
		// storage-and-camera array is requested under requestCodeReadCamera.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) ||
				ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA)) {
			final Dialog dialog = new Dialog(activity, R.style.Dialog);
			dialog.setContentView(R.layout.layout_read_permission_dialog);
			TextView textView = (TextView) dialog.findViewById(R.id.text_view_dialog_message);
			textView.setText(activity.getString(R.string.dialog_read_camera_message));
			// Touching outside cannot close the dialog, but the back key can still cancel it, and
			// cancelling sends no request.
			dialog.setCanceledOnTouchOutside(false);
			Button okBtn = (Button) dialog.findViewById(R.id.button_ok_dialog_read_write);
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request is sent before the dialog is dismissed; its result arrives later
					// in the activity, not here.
					requestReadCameraPermission(activity);
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			requestReadCameraPermission(activity);
		}
	}

	private static void requestReadPermission(final Activity activity) {
		ActivityCompat.requestPermissions(activity, readStoragePermissions, requestCodeReadStorage);
	}

	public static void ensureReadPermission(final Activity activity) {
		// Unlike the camera variant, this dialog's message comes from the layout itself and is not
		// set here.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
			final Dialog dialog = new Dialog(activity, R.style.Dialog);
			dialog.setContentView(R.layout.layout_read_permission_dialog);
			dialog.setCanceledOnTouchOutside(false);
			Button okBtn = (Button) dialog.findViewById(R.id.button_ok_dialog_read_write);
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestReadPermission(activity);
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			requestReadPermission(activity);
		}
	}

	public static void ensureReadWritePermission(final Activity activity) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				|| ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
			final Dialog dialog = new Dialog(activity, R.style.Dialog);
			// Uses its own dialog layout, but looks up the same OK button id as the read dialogs.
			dialog.setContentView(R.layout.layout_read_write_permission_dialog);
			dialog.setCanceledOnTouchOutside(false);
			Button okBtn = (Button) dialog.findViewById(R.id.button_ok_dialog_read_write);
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestReadWritePermission(activity);
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			requestReadWritePermission(activity);
		}
	}

	private static void requestReadWritePermission(final Activity activity) {
		// Sends both storage permissions together under requestCodeReadWriteStorage.
		ActivityCompat.requestPermissions(activity, readWriteStoragePermissions, requestCodeReadWriteStorage);
	}


}
