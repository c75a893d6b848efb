/*
 * Entry point for a caller that wants a cropped profile photo. It picks the gallery or camera
 * picker and configures it through chained setters. start then hands the picker to PickerHolder
 * and opens TempActivity, which reads the holder in its onCreate after start has returned and runs
 * the pick there. The nested interfaces are how the result or a cancellation comes back.
 */
package com.vellelor.healthroad.ipicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ImagePicker {
    private Activity activity;
    private BasePicker picker;

    public ImagePicker(Activity activity, int source) {
        this.activity = activity;
        // Source 0 selects the gallery; any other value selects the camera.
        this.picker = source == 0 ? new GalleryPicker(activity) : new CameraPicker(activity);
    }
    public void start() {
        Intent intent = new Intent(activity, TempActivity.class);
        activity.startActivity(intent);
        // Only one pick is held at a time, so a later start replaces the picker of an earlier one.
        PickerHolder.getInstance().setPicker(picker);
    }
    public ImagePicker setUriCallback(UriCallback uriCallback) {
        picker.setUriCallback(uriCallback);
        return this;
    }

    public ImagePicker setCancelCallback(CancelCallback cancelCallback) {
        picker.setCancelCallback(cancelCallback);
        return this;
    }

    public ImagePicker setThemeColor(int themeColor) {
        picker.setThemeColor(themeColor);
        return this;
    }

    public ImagePicker setAppName(String appName) {
        picker.setAppName(appName);
        return this;
    }

    public ImagePicker setUseTimestamp(boolean useTimestamp) {
        picker.setUseTimestamp(useTimestamp);
        return this;
    }

    public interface UriCallback {
        void onUriSelected(Uri uri);
    }

    public interface CancelCallback {
        void onCancelled();
    }
}
