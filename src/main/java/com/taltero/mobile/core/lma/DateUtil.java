/*
 * Date helpers: parse strings in fixed patterns under the Japan locale into epoch milliseconds (0
 * on null or parse failure), truncate instants to local midnight, and count whole days by integer
 * division of a millisecond difference. The day-count checks always measure against the start of
 * today.
 */
package com.taltero.mobile.core.lma;

import com.taltero.mobile.core.common.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class DateUtil {

    public static String DATE_FORMAT = "yyyy-MM-dd";
    public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    static boolean isDayCountAtLeastFromDate(int daysBack, long dateMillis) {
        // Truncating first changes the count: a time of 23:00 yesterday counts as 1 day here,
        // while isDayCountAtLeast on the raw time gives 0, since one hour divided by 86400000 is
        // 0.
        return daysBetween(startOfDay(dateMillis), todayStart()) >= daysBack;
    }

    static boolean isDayCountAtLeast(int daysBack, long dateMillis) {
        return daysBetween(dateMillis, todayStart()) >= daysBack;
    }

    static long parseDate(String dateString) {
        // Null and unparseable input both return 0, the same as the epoch itself.
        if (dateString == null) return 0;
        try {
            long millis = (new SimpleDateFormat(DATE_FORMAT, Locale.JAPAN))
                    .parse(dateString).getTime();
            return millis;
        } catch (ParseException e) {
            Logger.logWarn("convertDate " + e.getLocalizedMessage());
            return 0;
        }
    }

    static long parseDateWithPattern(String dateString, String pattern) {
        if (dateString == null) return 0;
        try {
            long millis = (new SimpleDateFormat(pattern, Locale.JAPAN))
                    .parse(dateString).getTime();
            return millis;
        } catch (ParseException e) {
            Logger.logWarn("convertDateTime " + e.getLocalizedMessage());
            return 0;
        }
    }

    public static int daysBetween(long fromMillis, long toMillis) {
        // Division truncates toward zero, so 36 hours gives 1, a 23-hour span gives 0, and future
        // dates give negatives.
        return (int) ((toMillis - fromMillis) / 86400000L);
    }

    public static String nowAsString() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT, Locale.JAPAN);
        // Formats the current local time with DATETIME_FORMAT.
        return sdf.format(new Date(cal.getTimeInMillis()));
    }

    static long startOfDay(long dateMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long todayStart() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now.getTimeInMillis();
    }

    static boolean isDateToday(String dateString) {
        long dateMillis = parseDateWithPattern(dateString, DATETIME_FORMAT);
        long todayMillis = todayStart();
        // A date counts as today when it falls within [midnight, midnight+24h); unparseable
        // strings become 0 and so return false.
        if (dateMillis < todayMillis) {
            return false;
        } else {
            return dateMillis - todayMillis < 24 * 60 * 60 * 1000;
        }
    }
}
