/*
 * Reads an item's ISO-8601 "created" instant as epoch milliseconds, returning 0 when it is
 * missing, unparsable or out of range.
 */
package uk.pritelor.mickseasyabs;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.json.JSONObject;

final class MusicDates {
    static long addedAt(JSONObject item) {
        try {
            return Instant.parse(item.optString("created")).toEpochMilli();
        } catch (DateTimeParseException | ArithmeticException ignored) {
            return 0;
        }
    }
}
