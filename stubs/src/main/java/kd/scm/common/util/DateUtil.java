/* Replacement of the maker's date utility (kd.scm.common). */
package kd.scm.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /** Midnight of the given day. */
    public static Date getDayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
