/*
 * Tracks the online-player status reported for the newest connection and shows the count only
 * while it is selected and fresh.
 */
package jade.hosted;

final class OnlinePlayerState {
    static final long STALE_MILLIS = 45_000L;
    private long connection;
    private boolean connected;
    private boolean selected;
    private int count;
    private long receivedAt;

    synchronized boolean connected(long id) {
        // Ids must increase; a repeated or older id is ignored and leaves the current state
        // untouched.
        if (id <= connection) return false;
        connection = id;
        connected = true;
        selected = false;
        return true;
    }

    synchronized boolean update(long id, boolean status, int players, long at) {
        if (!connected || id != connection || players < 0) return false;
        selected = status;
        count = players;
        receivedAt = at;
        return true;
    }

    synchronized boolean disconnected(long id) {
        if (id != connection || !connected) return false;
        connected = false;
        selected = false;
        return true;
    }

    synchronized int visibleCount(long at) {
        // Returns -1 when stale; with receivedAt 1000, at 46000 gives a gap of 45000, which is not
        // below STALE_MILLIS.
        return connected && selected && at >= receivedAt &&
               at - receivedAt < STALE_MILLIS ? count : -1;
    }

    synchronized long remainingMillis(long at) {
        // With receivedAt 1000 and at 11000 the remainder is 35000.
        return visibleCount(at) < 0 ? 0L : STALE_MILLIS - (at - receivedAt);
    }
}
