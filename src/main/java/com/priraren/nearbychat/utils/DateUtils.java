/*
 * Returns true from the midnight that starts the day after the given date onward. Calendar is
 * lenient, so day 31 of month 12 rolls into the next January.
 */
package com.priraren.nearbychat.utils;

import java.util.Calendar;

public class DateUtils {

    /**
     * True when today is after the given date (month 1 to 12).
     */
    public static boolean dataDopo(int day, int month, int year) {
        Calendar dayAfter = Calendar.getInstance();
        dayAfter.clear();
        dayAfter.set(year, month - 1, day + 1);
        return !Calendar.getInstance().before(dayAfter);
    }
}
