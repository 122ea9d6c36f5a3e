/*
 * Converts between Date values and strings in the yyyy-MM-dd HH:mm:ss pattern, and turns a
 * timestamp into a short label relative to today. Each call builds its own SimpleDateFormat, so no
 * formatter state is shared between threads.
 */
package com.norrivo.doctor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil {
    private static String FULL_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String formatFullDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(FULL_FORMAT,
                Locale.CHINA);
        return formatter.format(date);
    }

    /**
     * On any exception while parsing, the stack trace is printed and the current time is returned
     * instead of throwing, so callers always get a Date.
     */
    public static Date convertFullDate(String date) {
        Date d;
        try {
            SimpleDateFormat format = new SimpleDateFormat(FULL_FORMAT, Locale.CHINA);
            d = format.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            d = new Date();
        }
        return d;
    }

    /**
     * Unix time counts seconds and Java time counts milliseconds, e.g. 1500 becomes 1500000.
     */
    public static long unixToJavaTime(long unixtime) {
        return unixtime * 1000;
    }

    public static String getCNDate(long time) {
        Date date = new Date(time);
        return getCNDate(date);
    }

    /**
     * Days are compared as yyyy-MM-dd strings. The same day as now gives HH:mm, and the previous
     * day gives the word for yesterday. Any other day in the current year gives MM-dd, and a
     * different year gives the full yyyy-MM-dd. Yesterday comes from Calendar.add, which handles
     * month and year boundaries.
     */
    public static String getCNDate(Date date) {
        String dateString;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String yyyyMMdd = formatter.format(date);
        String nowTime = formatter.format(new Date());
        if (yyyyMMdd.compareTo(nowTime) == 0) {
            dateString = new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        } else {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            calendar.add(Calendar.DATE, -1);
            String yesterday = formatter.format(calendar.getTime());
            if (yyyyMMdd.compareTo(yesterday) == 0) {
                dateString = "昨天";
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy", Locale.CHINA);
                if (simpleDateFormat.format(date).compareTo(simpleDateFormat.format(new Date())) != 0) {
                    dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
                } else {
                    dateString = new SimpleDateFormat("MM-dd", Locale.CHINA).format(date);
                }

            }
        }
        return dateString;
    }
}
