/*
 * Reduces an access-status JSON object to one of four state strings, and allowed accepts only the
 * active one.
 */
package uk.pritelor.mickseasyabs;

import org.json.JSONObject;

final class AccessState {
  static final String ACTIVE = "active";
  static final String SOFT = "soft_blocked";
  static final String HARD = "hard_blocked";
  static final String INACTIVE = "inactive";

  static String from(JSONObject status, String fallback) {
    // Block flags are checked before success, so a hard or soft block wins even in a failed
    // response, and hard beats soft.
    if (status.optBoolean("hardBlocked") || HARD.equals(status.optString("state"))) {
      return HARD;
    }
    if (status.optBoolean("softBlocked") || SOFT.equals(status.optString("state"))) {
      return SOFT;
    }
    if (!status.optBoolean("success")) {
      return fallback;
    }
    if (status.optBoolean("blocked")) {
      return SOFT;
    }
    return status.optBoolean("active") || ACTIVE.equals(status.optString("state")) ? ACTIVE : INACTIVE;
  }

  static boolean allowed(String state) {
    return ACTIVE.equals(state);
  }
}
