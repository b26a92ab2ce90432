/*
 * Turns route lengths in metres and durations in seconds into display text or a one-decimal
 * kilometre value.
 */
package com.fenrinix.autorescue.driver.utils;

import java.util.Locale;

/**
 * 路线距离、时间的显示文字
 */
public class AMapUtil {

    /** 1000 米以上为 "12.5公里"，以下为 "800米" */
    public static String getFriendlyLength(int lenMeter) {
        // For example, 2345 gives "2.3公里" and 999 gives "999米".
        if (lenMeter >= 1000) {
            return String.format(Locale.CHINA, "%.1f", lenMeter / 1000f) + "公里";
        }
        return lenMeter + "米";
    }

    /** "1小时5分钟"，一小时内 "5分钟"，一分钟内 "30秒" */
    public static String getFriendlyTime(int second) {
        if (second < 60) {
            return second + "秒";
        }
        int hour = second / 3600;
        // For example, 7265 s gives hour 2 and minute 65 / 60 = 1, so "2小时1分钟". Leftover seconds
        // are dropped.
        int minute = second % 3600 / 60;
        return hour > 0 ? hour + "小时" + minute + "分钟" : minute + "分钟";
    }

    /** 公里数，保留一位小数 */
    public static float getFriendlyLengths(int lenMeter) {
        // For example, 12345 gives round(123.45) = 123, then 12.3.
        return Math.round(lenMeter / 100f) / 10f;
    }
}
