/*
 * Wraps a PersianCalendar that is built once from a Date or from epoch milliseconds, so every call
 * to format reads the same fixed moment.
 */
package com.vellelor.healthroad;

import java.util.Date;

import ir.smartlab.persiandatepicker.util.PersianCalendar;

/**
 * Formats a point in time as a Jalali (Persian calendar) date such as "1399/05/12", in the
 * device's time zone and with Latin digits.
 */
public class DateFormatter {

    private final PersianCalendar date;

    public DateFormatter(long millis) {
        // Goes through the Date constructor, so both ways in build the calendar the same way.
        this(new Date(millis));
    }

    public DateFormatter(Date date) {
        this.date = new PersianCalendar(date);
    }

    /**
     * Returns the date as year/month/day, for example "1399/05/12".
     */
    public String format() {
        return date.getPersianShortDate();
    }
}
