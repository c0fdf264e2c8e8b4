/*
 * Converts a Unix time to a Jalali date string. It reads the Gregorian date in the Tehran time
 * zone, turns it into a day count, and splits that count into 12053-day and 1461-day blocks and
 * then single years.
 */
package ngo82.ir;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Jalali (Persian) dates of Unix times.
 */
public class PersianCalendar {

    /** The Jalali date, in Tehran, of a Unix time in seconds, as yyyy/MM/dd. */
    public String getDate(Integer unixSeconds) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
        calendar.setTimeInMillis(unixSeconds * 1000L);
        int gy = calendar.get(Calendar.YEAR);
        int gm = calendar.get(Calendar.MONTH) + 1;
        int gd = calendar.get(Calendar.DAY_OF_MONTH);

        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        // Example: unixSeconds 0 is 1970/01/01 in Tehran. days comes to 1075195, leaving jy 1348
        // and days 286 after the year steps, and the result is 1348/10/11.
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + daysBeforeMonth[gm - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int jd = 1 + (days < 186 ? days % 31 : (days - 186) % 30);
        return String.format(java.util.Locale.US, "%04d/%02d/%02d", jy, jm, jd);
    }
}
