/*
 * Chooses the server origin once per process. A probe fetches a short reply from the direct host,
 * and the reply must match one of two exact lines. Any failure, unknown reply or slow answer gives
 * the relay origin. origin() caches the first result under the class lock, and ask() takes a Probe
 * so the request can be replaced.
 */
package jade.hosted;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class HostedRoute {

    static final String DIRECT = "https://direct.jade.example";
    static final String RELAY = "https://relay.jade.example";
    static final String PATH = "/route";
    static final long WAIT_MS = 3000L;
    /**
     * Maximum number of reply bytes accepted from the route endpoint.
     */
    static final int REPLY_LIMIT = 64;

    /**
     * Cached result; once set, it is never cleared for the life of the process.
     */
    private static String chosen;

    private HostedRoute() {
    }

    /**
     * Synchronized so concurrent first callers wait for a single probe; the first call can block
     * for up to WAIT_MS, and a relay fallback from a timeout is cached like any other answer.
     */
    public static synchronized String origin() {
        if (chosen == null) chosen = ask(HTTPS, WAIT_MS);
        return chosen;
    }

    /**
     * True only for the two constant origins.
     */
    static boolean known(String origin) {
        return RELAY.equals(origin) || DIRECT.equals(origin);
    }

    // Falls back to the relay when the probe fails or does not answer in time.
    static String ask(final Probe probe, long timeout) {
        // One-element array used as a box shared by the probe thread and the caller, guarded by
        // locking on the array itself.
        final String[] answer = new String[1];
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String route = parse(probe.request());
                    synchronized (answer) {
                        answer[0] = route;
                    }
                } catch (Exception ignored) {
                }
            }
        }, "jade-route");
        // A daemon thread, so a probe still hanging after the timeout does not keep the process
        // alive; anything it writes after the caller has read the box is ignored.
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join(timeout);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; the caller then reads whatever answer is present, or
            // gets the relay.
            Thread.currentThread().interrupt();
        }
        synchronized (answer) {
            return answer[0] == null ? RELAY : answer[0];
        }
    }

    static String parse(String reply) throws IOException {
        // The match is exact, including the tabs and the trailing newline, so a reply such as
        // "JADE_ROUTE\t1\tdirect" with no newline is rejected.
        if ("JADE_ROUTE\t1\tdirect\n".equals(reply)) return DIRECT;
        if ("JADE_ROUTE\t1\trelay\n".equals(reply)) return RELAY;
        throw new IOException("Unsupported route reply");
    }

    private static String request() throws IOException {
        URL url = new URL(DIRECT + PATH);
        HttpsURLConnection connection =
                (HttpsURLConnection)url.openConnection();
        // Redirects are not followed, so a 3xx response fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout((int)WAIT_MS);
        connection.setReadTimeout((int)WAIT_MS);
        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Route unavailable");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[REPLY_LIMIT];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Rejects the reply once the running total would pass the limit; a 64-byte
                    // reply is accepted and a 65-byte one fails.
                    if (output.size() + count > REPLY_LIMIT) {
                        throw new IOException("Route reply too large");
                    }
                    output.write(buffer, 0, count);
                }
                return output.toString("US-ASCII");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Source of the raw reply text that ask() parses.
     */
    interface Probe {
        String request() throws IOException;
    }

    private static final Probe HTTPS = new Probe() {
        @Override public String request() throws IOException {
            return HostedRoute.request();
        }
    };
}
