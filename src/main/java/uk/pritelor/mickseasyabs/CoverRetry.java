package uk.pritelor.mickseasyabs;

/** Waits before another cover attempt: 2 s, 4 s, 8 s, then -1, which ends the retries. */
final class CoverRetry {
    static long delay(int failures) {
        return failures > 3 ? -1 : 2_000L << Math.max(0, failures - 1);
    }
}
