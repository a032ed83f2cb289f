/*
 * Serves a plain-text game server list to local clients over a minimal HTTP endpoint on 127.0.0.1.
 * A single shared instance binds an ephemeral loopback port and runs a daemon accept loop, and
 * each accepted connection is handled on its own daemon thread. publish swaps in a realm session's
 * complete directory and remembers its public one, and clear falls back to that public text. When
 * no text is held, a request fetches the public list through HostedRealmClient and caches it, and
 * revision lets that fetch detect a publish or clear made while it ran.
 */
package jade.hosted;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

public final class HostedServerDirectory {
    private static HostedServerDirectory shared;
    private final String origin;
    private final ServerSocket listener;
    /**
     * Caps concurrent client handlers at four; a fifth connection is closed at once by accept
     * rather than queued.
     */
    private final Semaphore slots = new Semaphore(4);
    /**
     * Fields below are guarded by the instance monitor; revision is incremented by every publish
     * and clear.
     */
    private String publicText;
    private String currentText;
    private long revision;

    private HostedServerDirectory(String origin) throws IOException {
        HostedRealmClient.requireOrigin(origin);
        this.origin = origin;
        listener = new ServerSocket();
        // Port 0 picks a free ephemeral port, and the backlog is 4 pending connections.
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
        launch(new Runnable() {
            @Override
            public void run() { accept(); }
        }, "jade-directory-listener");
    }

    public static synchronized String path(String origin) {
        try {
            HostedRealmClient.requireOrigin(origin);
            // The instance keeps the origin from its first creation; later origins are only
            // checked, not stored.
            if (shared == null)
                shared = new HostedServerDirectory(origin);
            return "http://127.0.0.1:" + shared.listener.getLocalPort() + "/directory";
        } catch (IOException ignored) {
            // Reached if binding the listener fails, so callers get a direct remote URL instead of
            // the local one.
            return HostedRoute.origin() + "/zx/serverlist/Android_ZS.txt";
        }
    }

    static synchronized void publish(HostedRealmSession session) throws IOException {
        HostedRealmClient.requireOrigin(session.origin);
        if (!session.active())
            throw new IOException("Retired realm session");
        if (shared == null)
            shared = new HostedServerDirectory(session.origin);
        // directory() locks only the instance, so the swap must hold that same monitor to be seen
        // atomically by requests.
        synchronized (shared) {
            ++shared.revision;
            shared.publicText = session.publicDirectory;
            shared.currentText = session.completeDirectory;
        }
    }

    static String clear() {
        synchronized (HostedServerDirectory.class) {
            if (shared == null)
                return null;
            // Lock order is class then instance, as in publish; directory() never takes the class
            // lock, so no cycle arises.
            synchronized (shared) {
                ++shared.revision;
                // If publicText was never set this leaves currentText null and returns null, so
                // the next request fetches again.
                shared.currentText = shared.publicText;
                return shared.currentText;
            }
        }
    }

    private String directory() throws IOException {
        long started;
        synchronized (this) {
            if (currentText != null)
                return currentText;
            started = revision;
        }
        // A realm session may appear while this request is in flight; the
        // published text wins and the refreshed public list is discarded.
        String fetched = HostedRealmClient.fetchPublic(origin);
        synchronized (this) {
            // If a clear ran with no public text, currentText is still null and the fetched list
            // is returned without being cached.
            if (currentText != null || revision != started)
                return currentText == null ? fetched : currentText;
            publicText = fetched;
            currentText = fetched;
            return currentText;
        }
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                if (!slots.tryAcquire()) {
                    socket.close();
                    continue;
                }
                launch(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            serve(socket);
                        } catch (IOException ignored) {
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                            slots.release();
                        }
                    }
                }, "jade-directory-client");
            } catch (IOException stopped) {
                return;
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        socket.setSoTimeout(3000);
        InputStream input = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        long deadline = System.nanoTime() + 3000000000L;
        int suffix = 0;
        // suffix counts progress through CR LF CR LF; "\r\n\r\n" steps 1,2,3,4, and a stray CR
        // resets to 1 so "\r\r\n\r\n" still ends.
        while (suffix < 4) {
            if (head.size() >= 8192 || System.nanoTime() > deadline) {
                reply(socket, 400, "Invalid request");
                return;
            }
            // A read blocked past the 3 s socket timeout throws, and the caller closes the socket
            // without a reply.
            int c = input.read();
            if (c < 0)
                return;
            if (c > 0x7F || (c < 0x20 && c != '\r' && c != '\n' && c != '\t')) {
                reply(socket, 400, "Invalid request");
                return;
            }
            head.write(c);
            suffix = (suffix == 0 || suffix == 2) && c == '\r' ? suffix + 1 :
                     (suffix == 1 || suffix == 3) && c == '\n' ? suffix + 1 :
                     c == '\r' ? 1 : 0;
        }
        // split drops the trailing empty strings from the blank line, leaving the request line
        // followed by header lines.
        String[] line = head.toString("US-ASCII").split("\r\n");
        if (line.length < 2 || !line[0].matches("GET /directory(?:\\?[0-9]{1,3})? HTTP/1\\.1")) {
            reply(socket, 400, "Invalid request");
            return;
        }
        int hosts = 0;
        for (int i = 1; i < line.length; ++i) {
            int colon = line[i].indexOf(':');
            // A name before the colon is required, and a leading space rejects folded continuation
            // lines.
            if (colon < 1 || Character.isWhitespace(line[i].charAt(0))) {
                reply(socket, 400, "Invalid request");
                return;
            }
            String name = line[i].substring(0, colon);
            String value = line[i].substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Host")) {
                ++hosts;
                if (!value.equals("127.0.0.1:" + listener.getLocalPort())) {
                    reply(socket, 403, "Invalid host");
                    return;
                }
            }
            if (name.equalsIgnoreCase("Transfer-Encoding") ||
                name.equalsIgnoreCase("Origin") ||
                (name.equalsIgnoreCase("Content-Length") && !value.equals("0"))) {
                reply(socket, 400, "Invalid request");
                return;
            }
        }
        if (hosts != 1) {
            reply(socket, 403, "Invalid host");
            return;
        }
        String text;
        try {
            text = directory();
        } catch (IOException unavailable) {
            reply(socket, 503, "Directory unavailable");
            return;
        }
        reply(socket, 200, text);
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters; the caller closes the socket after the
     * reply.
     */
    private static void reply(Socket socket, int status, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        OutputStream output = socket.getOutputStream();
        String start = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n" +
                       "Content-Type: text/plain; charset=UTF-8\r\n" +
                       "Content-Length: " + data.length + "\r\n" +
                       "Cache-Control: no-store\r\n" +
                       "Connection: close\r\n\r\n";
        output.write(start.getBytes("US-ASCII"));
        output.write(data);
        output.flush();
    }

    private static void launch(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        // Daemon threads do not keep the JVM alive once other threads end.
        thread.setDaemon(true);
        thread.start();
    }
}
