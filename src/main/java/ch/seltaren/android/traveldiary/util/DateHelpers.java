/*
 * Formats dates and times as short display strings and builds or parses the timestamp suffix used
 * in generated file names. The Date overloads wrap their argument in a GregorianCalendar and
 * delegate to the Calendar overloads. The today and yesterday checks compare against the current
 * moment in the default time zone.
 */
package ch.seltaren.android.traveldiary.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Class to help with date and time conversion and formatting.
 *
 */
public class DateHelpers
{
    public static String dateToDisplayString(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);

        return dateToDisplayString(cal);
    }

    /**
     * Returns "Today" or "Yesterday" when that applies. Otherwise it returns the weekday name,
     * short month and two-digit day in the default locale.
     */
    public static String dateToDisplayString(Calendar calendar) {
        String dateString;

        if (isToday(calendar)) {
            dateString = "Today";
        } else if (isYesterday(calendar)) {
            dateString = "Yesterday";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd", Locale.getDefault());
            sdf.setCalendar(calendar);
            dateString = sdf.format(calendar.getTime());
        }

        return dateString;
    }

    /**
     * Two calendars count as the same day when their era, year and day of year are equal, whatever
     * their hour and minute.
     */
    public static boolean isToday(Calendar calendar) {
        Calendar today = new GregorianCalendar();
        return (today.get(Calendar.ERA) == calendar.get(Calendar.ERA) &&
                        today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                        today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * A copy is moved forward one day and then passed to isToday, so Calendar handles month and
     * year rollover. If today is the first of January, the last day of the previous year therefore
     * counts as yesterday. The argument itself is not changed.
     */
    public static boolean isYesterday(Calendar dateTime) {
        Calendar yesterday = new GregorianCalendar();
        yesterday.setTimeInMillis(dateTime.getTimeInMillis());
        yesterday.add(Calendar.DATE, 1);

        return isToday(yesterday);
    }

    public static Calendar timeToCalendar(long time) {
        Calendar dateTime = new GregorianCalendar();
        dateTime.setTimeInMillis(time);
        return dateTime;
    }

    public static String timeToDisplayString(Date dateTime) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(dateTime);

        return timeToDisplayString(cal);
    }

    /**
     * Uses the 24-hour field, so 9:05 in the evening gives "21:05" and 7:03 in the morning gives
     * "07:03".
     */
    public static String timeToDisplayString(Calendar selectedDate) {
        return addLeadingZero(selectedDate.get(Calendar.HOUR_OF_DAY)) + ":" +
                addLeadingZero(selectedDate.get(Calendar.MINUTE));
    }

    private static String addLeadingZero(int number) {
        String s = "" + number;
        if (s.length() == 1) {
            return "0" + s;
        }

        return s;
    }

    public static String getGeneratedFileNamePart() {
        final Date currentTime = new Date();
        // Pattern kk gives the hour from 1 to 24. getCalendarFromBackupSuffix parses with the same
        // pattern.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-kkmm", Locale.getDefault());
        return sdf.format(currentTime.getTime());
    }

    public static Calendar getCalendarFromBackupSuffix(String backupSuffix) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-kkmm", Locale.getDefault());
        Date d= new Date();
        // If parsing fails, the stack trace is printed and d keeps its initial value. The returned
        // calendar then holds the current time rather than signalling an error.
        try {
            d = sdf.parse(backupSuffix);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        GregorianCalendar c = new GregorianCalendar();
        c.setTime(d);

        return c;
    }
}
