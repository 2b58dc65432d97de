package com.jalnolor.bluetoothsdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts of readings and device clocks, all in the one local format "yyyy-MM-dd HH:mm:ss".
 */
public class DateUtil {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Now, as the text stored with a reading.
     */
    public static String getDate() {
        return getSimpleDateMeasure(new Date());
    }

    public static String getSimpleDateMeasure(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Epoch seconds of a date text; 0 when the text does not parse.
     */
    public static long getStringToDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime() / 1000;
        } catch (ParseException | NullPointerException e) {
            LogUtils.e("Date parse failed: " + date);
            return 0;
        }
    }

    /**
     * The Date field sent to the LD strip box.
     */
    public static String getBoxDate() {
        return getDate();
    }
}
