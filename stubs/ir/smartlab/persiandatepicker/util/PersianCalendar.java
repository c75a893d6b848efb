/*
 * Stand-in for the unserved PersianDatePicker library: a Jalali (Persian) date with the
 * Gregorian <-> Jalali conversion done by the 33-year-cycle day-count arithmetic.
 */
package ir.smartlab.persiandatepicker.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Unlike the library's PersianCalendar, which extends GregorianCalendar and can be changed after
 * it is made, this stub is a plain immutable holder of a Jalali year, month and day; it is not a
 * Calendar and keeps no time of day.
 */
public class PersianCalendar {

    private static final int[] GREGORIAN_DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private final int persianYear;
    private final int persianMonth;
    private final int persianDay;

    /** Today's date. */
    public PersianCalendar() {
        this(new Date());
    }

    /** The Jalali date of the given instant in the default time zone. */
    public PersianCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int[] jalali = gregorianToJalali(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        persianYear = jalali[0];
        persianMonth = jalali[1];
        persianDay = jalali[2];
    }

    /** A Jalali date; month 1..12, day 1..31. */
    public PersianCalendar(int persianYear, int persianMonth, int persianDay) {
        this.persianYear = persianYear;
        this.persianMonth = persianMonth;
        this.persianDay = persianDay;
    }

    public int getPersianYear() {
        return persianYear;
    }

    public int getPersianMonth() {
        return persianMonth;
    }

    public int getPersianDay() {
        return persianDay;
    }

    /** Start of this day in the default time zone. */
    public Date getTime() {
        // The library class returns the full instant it holds, time of day included; this stub
        // rebuilds the date from the Jalali fields alone, so even the no-argument constructor's
        // date comes back as midnight of that day in the default time zone.
        int[] gregorian = jalaliToGregorian(persianYear, persianMonth, persianDay);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(gregorian[0], gregorian[1] - 1, gregorian[2]);
        return calendar.getTime();
    }

    /** Short date, e.g. 1396/05/12. */
    public String getPersianShortDate() {
        return String.format(Locale.US, "%04d/%02d/%02d", persianYear, persianMonth, persianDay);
    }

    public static boolean isPersianLeapYear(int persianYear) {
        return jalaliDayNumber(persianYear + 1, 1, 1) - jalaliDayNumber(persianYear, 1, 1) == 366;
    }

    public static int getPersianMonthLength(int persianYear, int persianMonth) {
        if (persianMonth <= 6) {
            return 31;
        }
        if (persianMonth <= 11) {
            return 30;
        }
        return isPersianLeapYear(persianYear) ? 30 : 29;
    }

    /** Day count with day 0 on Jalali year -1595, month 1, day 1 (input of gregorianToJalali). */
    private static long gregorianDayNumber(int gy, int gm, int gd) {
        long gy2 = gm > 2 ? gy + 1 : gy;
        return 355666L + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gd + GREGORIAN_DAYS_BEFORE_MONTH[gm - 1];
    }

    /** Day count on the proleptic Gregorian 400-year cycle (input of jalaliToGregorian). */
    private static long jalaliDayNumber(int jy, int jm, int jd) {
        long y = jy + 1595L;
        return -355668L + 365L * y + (y / 33) * 8 + ((y % 33) + 3) / 4 + jd
                + (jm < 7 ? (jm - 1) * 31 : (jm - 7) * 30 + 186);
    }

    public static int[] gregorianToJalali(int gy, int gm, int gd) {
        long days = gregorianDayNumber(gy, gm, gd);
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm;
        int jd;
        if (days < 186) {
            jm = 1 + (int) (days / 31);
            jd = 1 + (int) (days % 31);
        } else {
            jm = 7 + (int) ((days - 186) / 30);
            jd = 1 + (int) ((days - 186) % 30);
        }
        return new int[]{(int) jy, jm, jd};
    }

    public static int[] jalaliToGregorian(int jy, int jm, int jd) {
        long days = jalaliDayNumber(jy, jm, jd);
        long gy = 400 * (days / 146097);
        days %= 146097;
        if (days > 36524) {
            days--;
            gy += 100 * (days / 36524);
            days %= 36524;
            if (days >= 365) {
                days++;
            }
        }
        gy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            gy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int gd = (int) days + 1;
        boolean leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
        int[] monthLengths = {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm = 0;
        while (gm < 12 && gd > monthLengths[gm]) {
            gd -= monthLengths[gm];
            gm++;
        }
        return new int[]{(int) gy, gm + 1, gd};
    }
}
