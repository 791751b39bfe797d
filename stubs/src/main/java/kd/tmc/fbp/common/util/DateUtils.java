// Stand-in for the TMC base library's kd.tmc.fbp.common.util.DateUtils.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return text == null ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static Date getCurrentDate() {
        return stringToDate(formatString(new Date(), "yyyyMMdd"), "yyyyMMdd");
    }

    public static Date getCurrentTime() {
        return new Date();
    }
}
