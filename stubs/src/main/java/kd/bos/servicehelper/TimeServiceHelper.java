/* Stand-in of the host platform's time service (kd.bos API): the setting "now" (yyyy-MM-dd HH:mm:ss), else the clock. */
package kd.bos.servicehelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.Store;

public class TimeServiceHelper {
    public static Date now() {
        Object now = Store.setting("now", null);
        if (now == null) {
            return new Date();
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(String.valueOf(now));
        } catch (ParseException e) {
            throw new IllegalArgumentException("setting now: " + now);
        }
    }
}
