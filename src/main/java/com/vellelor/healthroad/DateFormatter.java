package com.vellelor.healthroad;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a point in time as a Jalali (Persian calendar) date such as "1399/05/12", in the
 * device's time zone and with Latin digits.
 */
public class DateFormatter {

    /** Days before each Gregorian month in a non-leap year. */
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private final int year;
    private final int month;
    private final int day;

    public DateFormatter(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int gy = calendar.get(Calendar.YEAR);
        int gm = calendar.get(Calendar.MONTH) + 1;
        int gd = calendar.get(Calendar.DAY_OF_MONTH);

        // Days counted from a fixed origin; the Jalali calendar repeats every 33 years
        // (12053 days) and every 4 years within that (1461 days).
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gd + DAYS_BEFORE_MONTH[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six months have 31 days, the next five 30, and Esfand 29 or 30.
        if (days < 186) {
            month = (int) (1 + days / 31);
            day = (int) (1 + days % 31);
        } else {
            month = (int) (7 + (days - 186) / 30);
            day = (int) (1 + (days - 186) % 30);
        }
        year = (int) jy;
    }

    public DateFormatter(Date date) {
        this(date.getTime());
    }

    /**
     * Returns the date as year/month/day, for example "1399/05/12".
     */
    public String format() {
        return String.format(Locale.ENGLISH, "%04d/%02d/%02d", year, month, day);
    }
}
