/*
 * Stand-in for the unserved PersianDatePicker library: a view with three number pickers for a
 * Jalali year, month and day, starting on today, that gives the picked date back.
 */
package ir.smartlab.persiandatepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Date;

import ir.smartlab.persiandatepicker.util.PersianCalendar;

public class PersianDatePicker extends LinearLayout {

    private static final int YEARS_BACK = 100;

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;

    public PersianDatePicker(Context context) {
        this(context, null);
    }

    public PersianDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        PersianCalendar today = new PersianCalendar();
        yearPicker = addPicker(today.getPersianYear() - YEARS_BACK, today.getPersianYear(), today.getPersianYear());
        monthPicker = addPicker(1, 12, today.getPersianMonth());
        dayPicker = addPicker(1, 31, today.getPersianDay());
        NumberPicker.OnValueChangeListener limitDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        };
        yearPicker.setOnValueChangedListener(limitDays);
        monthPicker.setOnValueChangedListener(limitDays);
        updateDayRange();
    }

    private NumberPicker addPicker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setWrapSelectorWheel(false);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void updateDayRange() {
        dayPicker.setMaxValue(PersianCalendar.getPersianMonthLength(yearPicker.getValue(), monthPicker.getValue()));
    }

    /** The picked Jalali date. */
    public PersianCalendar getDisplayPersianDate() {
        return new PersianCalendar(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
    }

    /** The picked date as the start of that day. */
    public Date getDisplayDate() {
        return getDisplayPersianDate().getTime();
    }
}
