package calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.update.DateUtils;

/**
 * A moment in the Persian (Jalali) calendar, in the device's time zone, with the names the file
 * list formats dates with. Weeks start on Saturday (index 0).
 */
public class JalaliDate {
    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    public final String[] weekdayNames = {"شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه"};
    public final String[] qWeekdayNames = {"ش", "ی", "د", "س", "چ", "پ", "ج"};
    public final String[] rWeekdayNames = {"شن", "یک", "دو", "سه", "چه", "پن", "جم"};
    public final int year, month, day, hour, minute, second;
    private final int gregorianDayOfWeek;

    public JalaliDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int[] j = DateUtils.gregorianToJalali(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        year = j[0];
        month = j[1];
        day = j[2];
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
        gregorianDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
    }

    /** 0 for Saturday up to 6 for Friday. */
    public static int getDayOfWeek(JalaliDate date) {
        return date.gregorianDayOfWeek % 7;
    }

    /** The leap years of the 33-year cycle that DateUtils.gregorianToJalali follows. */
    public static boolean isLeapYear(int year) {
        int r = year % 33;
        return r == 1 || r == 5 || r == 9 || r == 13 || r == 17 || r == 22 || r == 26 || r == 30;
    }

    public String getMonthName() {
        return MONTHS[month - 1];
    }

    public int getHour12() {
        return hour % 12 == 0 ? 12 : hour % 12;
    }

    /** Numeric date, "1402/03/05". */
    public String formatX() {
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }

    /** Time, "14:05". */
    public String formatC() {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /** Long date, "5 خرداد 1402". */
    public String formatE() {
        return day + " " + getMonthName() + " " + year;
    }

    /** Weekday and long date, "جمعه 5 خرداد 1402". */
    public String formatP() {
        return weekdayNames[getDayOfWeek(this)] + " " + formatE();
    }
}
