/*
 * Process-wide single slot that passes the configured picker from ImagePicker.start to
 * TempActivity, which cannot receive it through an Intent.
 */
package com.vellelor.healthroad.ipicker;

public class PickerHolder {
    private static PickerHolder instance = new PickerHolder();

    public static PickerHolder getInstance() {
        return instance;
    }

    private BasePicker picker;

    public BasePicker getPicker() {
        return picker;
    }

    public void setPicker(BasePicker picker) {
        this.picker = picker;
    }

    private PickerHolder() {

    }
}
