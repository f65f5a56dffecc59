/*
 * Formats durations and byte counts as display text and scales byte counts into ProgressBar units.
 */
package net.ixrevio.quranmp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts of play times and download sizes.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; 0 gives "0:00". */
    static String formatMillis(int millis) {
        // Integer division drops the milliseconds. 3725000 gives 3725 s, which is hour 1, minute
        // 62 % 60 = 2 and second 5, so "1:02:05". 125000 gives "2:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    static String formatSeconds(int seconds) {
        return formatMillis(seconds * 1000);
    }

    /** Fills a two-argument template with the byte counts as sizes, e.g. "1.2 MB of 3.4 MB". */
    static String formatByteProgress(Context context, long bytes, long total, String template) {
        // formatFileSize picks units and decimal style from the Context's locale.
        return String.format(template, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, total));
    }

    static String formatByteCount(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatFileSize(context, bytes));
    }

    /** A byte count in kilobytes, the scale a ProgressBar is given both progress and total in. */
    static int toProgressValue(long bytes) {
        // 1536 bytes gives 1, since the remainder is dropped. Dividing keeps large files inside
        // int range.
        return (int) (bytes / 1024);
    }
}
