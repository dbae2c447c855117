package kd.occ.ococic.util;

import java.util.Calendar;
import java.util.Date;

/**
 * @description 日期工具
 */
public class DateUtils {

    /**
     * The date moved to the start (00:00:00.000) or the end (23:59:59.999) of its day, so any two
     * times of one day give equal results; null stays null.
     */
    public static Date getDataFormat(Date date, boolean start) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        calendar.set(Calendar.MINUTE, start ? 0 : 59);
        calendar.set(Calendar.SECOND, start ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, start ? 0 : 999);
        return calendar.getTime();
    }
}
