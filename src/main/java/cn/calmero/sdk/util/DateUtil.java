/*
 * Returns the current local time as 14 digits, yyyyMMddHHmmss, using a new formatter on each call.
 */
package cn.calmero.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * @return 当前时间 yyyyMMddHHmmss
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
