/*
 * Computes the first and last millisecond of the current day in the default time zone, using
 * Calendar. getEndOfDay takes the next day's start minus one, so the window also fits days that
 * are 23 or 25 hours long.
 */
package sdk.plugin.core.util;

import java.util.Calendar;

/**
 * Today in local time, as epoch milliseconds.
 */
public class DayWindow {

    private DayWindow() {
    }

    // 今天的第一毫秒
    public static long getStartOfDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // 今天的最后一毫秒
    public static long getEndOfDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getStartOfDay());
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }
}
