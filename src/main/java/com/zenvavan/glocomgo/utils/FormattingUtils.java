package com.zenvavan.glocomgo.utils;

import java.util.Locale;

public class FormattingUtils {

    /** A duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String getTimeString(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
