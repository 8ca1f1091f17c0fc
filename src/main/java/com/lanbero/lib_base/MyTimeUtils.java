/*
 * Counts whole seconds from a moment to the next local midnight by moving a calendar forward one
 * day and zeroing its time fields.
 */
package com.lanbero.lib_base;

import java.util.Calendar;
import java.util.Date;

public class MyTimeUtils {

    /**
     * 从该时刻到当天结束还剩多少秒
     * @param currentDate
     * @return
     */
    public static Long getRemainSecondsOneDay(Date currentDate) {
        Calendar midnight = Calendar.getInstance();
        midnight.setTime(currentDate);
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Division truncates, so 23:59:30.500 gives 29 rather than 30.
        return (midnight.getTimeInMillis() - currentDate.getTime()) / 1000;
    }
}
