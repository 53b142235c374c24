/*
 * Converts milliseconds to whole seconds, then splits them into hours, minutes and seconds;
 * Locale.US keeps ASCII digits whatever the device language is.
 */
package com.zenroZo;

import java.util.Locale;

/**
 * Formats a player position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour.
 */
public class TimeFormat {

    public static String format(int position) {
        // Negative positions show as 0:00, and the fraction of a second is dropped, so 59999 ms
        // shows 0:59.
        int seconds = Math.max(0, position) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        // For example 3723000 ms gives 1 hour, 2 minutes and 3 seconds, shown as 1:02:03; 65000 ms
        // gives 1:05.
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
