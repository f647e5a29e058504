/*
 * Formats dates in the Persian (Jalali) calendar, in the device's time zone.
 */
package app.update;

import java.util.Date;

import calendar.JalaliDate;

public final class DateUtils {

    // {year, month 1-12, day}
    public static int[] gregorianToJalali(int gy, int gm, int gd) {
        int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + gdm[gm - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return new int[]{jy, jm, jd};
    }

    /** "yyyy/MM/dd" in the Jalali calendar. */
    public static String toJalaliDate(Date date) {
        return new JalaliDate(date).formatX();
    }

    public static String formatDate(Date date) {
        return date == null ? "" : toJalaliDate(date);
    }

    /** "yyyy/MM/dd HH:mm" in the Jalali calendar. */
    public static String formatDateTime(Date date) {
        if (date == null) return "";
        JalaliDate j = new JalaliDate(date);
        return j.formatX() + " " + j.formatC();
    }

    /** Day, month name and year, e.g. "1 فروردین 1403". */
    public static String toDisplayFormat(Date date) {
        return date == null ? "" : new JalaliDate(date).formatE();
    }
}
