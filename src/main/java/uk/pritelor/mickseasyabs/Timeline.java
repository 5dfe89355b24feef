/*
 * Pure helpers for finding a track by time, bounding a time, formatting seconds and parsing
 * numbers with comma or hyphen separators.
 */
package uk.pritelor.mickseasyabs;

import java.util.Locale;

/** Pure timeline calculations. */
final class Timeline {
    static int trackAt(double[] starts, double time) {
        int index = 0;
        // Keeps the last index whose start is at or before time and stops at the first later
        // start, so starts {0,10,25} with time 12 give 1; empty input gives 0.
        for (int candidate = 0; candidate < starts.length && starts[candidate] <= time; candidate++) index = candidate;
        return index;
    }

    static double clamp(double time, double duration) {
        return Math.max(0, Math.min(time, Math.max(0, duration)));
    }

    static String time(double seconds) {
        // Fractions are truncated and negatives become 0, so 3725 renders as 1:02:05 and 125 as
        // 2:05.
        long value = (long) Math.max(0, seconds);
        if (value >= 3600) return String.format(Locale.GERMANY, "%d:%02d:%02d", value / 3600, value / 60 % 60, value % 60);
        return String.format(Locale.GERMANY, "%d:%02d", value / 60, value % 60);
    }

    /** A malformed sequence yields Double.MAX_VALUE. */
    static double sequence(String value) {
        // Comma and hyphen both act as the decimal point, so "2-1" parses as 2.1.
        try { return Double.parseDouble(value.replace(',', '.').replace('-', '.')); }
        catch (Exception e) { return Double.MAX_VALUE; }
    }
}
