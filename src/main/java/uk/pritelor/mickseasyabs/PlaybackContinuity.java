/*
 * Keeps a two-minute lease while the service or the queue is active, renewing it every 30 seconds
 * on update calls. It releases the lease once both are inactive or when stop is called.
 */
package uk.pritelor.mickseasyabs;

/** Holds a timed lease while playback is active, renewing it periodically and releasing it once inactive. */
final class PlaybackContinuity {
    private static final long LEASE = 120_000;
    private static final long INTERVAL = LEASE / 4;

    interface Lease {
        void acquire(long durationMillis);
        void release();
    }

    private final Lease lease;
    private long renewed;
    private boolean held;

    PlaybackContinuity(Lease lease) {
        this.lease = lease;
    }

    void update(long now, boolean service, boolean queue) {
        if (!service && !queue) {
            stop();
        } else if (!held || now - renewed >= INTERVAL) {
            lease.acquire(LEASE);
            renewed = now;
            held = true;
        }
    }

    void stop() {
        if (held) {
            held = false;
            lease.release();
        }
    }
}
