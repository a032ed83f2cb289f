/*
 * Downloads a resource over HTTPS into a ".part" file next to its final name, resuming from that
 * file's length with a Range request, then checks size and SHA-256 before renaming it into place.
 * A Resource carries the expected name, size and lowercase hex digest that every step compares
 * against. Progress receives "Downloading" and "Verifying" updates, and Connections lets callers
 * decide how connections are opened. Cancellation is cooperative: checkCancelled runs between
 * buffer reads and before the rename.
 */
package jade.hosted;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ResourceTransfer {
    /**
     * Each thread reuses one 256 KiB buffer across valid calls, and ThreadLocal keeps concurrent
     * hashes from sharing it.
     */
    private static final ThreadLocal<byte[]> HASH_BUFFER = new ThreadLocal<byte[]>() {
        @Override
        protected byte[] initialValue() {
            return new byte[256 * 1024];
        }
    };

    /**
     * Reads the interrupt flag without clearing it, so the thread stays interrupted after this
     * exception propagates.
     */
    static void checkCancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Download stopped");
        }
    }

    public interface Progress {
        void update(String phase, long current, long total) throws IOException;
    }

    /**
     * Separates HTTP 429 and 503 from other IOExceptions so callers can tell a temporary refusal
     * from a failure.
     */
    public static final class ServerBusy extends IOException {
        ServerBusy(int responseCode) {
            super("Download server is busy (HTTP " + responseCode + "). Retrying.");
        }
    }

    interface Connections {
        HttpURLConnection open(URL url) throws IOException;
    }

    public static final class Resource {
        public final String name;
        public final long size;
        public final String sha256;

        /**
         * The name must be a single path component (not "." or ".."), so new File(directory, name)
         * stays inside directory. The size must be positive, and sha256 must be 64 lowercase hex
         * characters, the form valid produces.
         */
        public Resource(String name, long size, String sha256) {
            if (!name.matches("[A-Za-z0-9._-]+") || name.equals(".") || name.equals("..")
                    || size <= 0L || !sha256.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid resource");
            }
            this.name = name;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    private final Connections connections;

    public ResourceTransfer() {
        this(new Connections() {
            public HttpURLConnection open(URL url) throws IOException {
                return (HttpURLConnection) url.openConnection();
            }
        });
    }

    ResourceTransfer(Connections connections) {
        this.connections = connections;
    }

    /**
     * Returns false without reading when the file is missing or has the wrong length; otherwise it
     * hashes the file chunk by chunk and reports progress after each chunk.
     */
    public static boolean valid(File file, Resource resource, Progress progress) throws IOException {
        if (!file.isFile() || file.length() != resource.size) {
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = HASH_BUFFER.get();
            long checked = 0L;
            try (InputStream input = new FileInputStream(file)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkCancelled();
                    digest.update(buffer, 0, read);
                    checked += read;
                    progress.update("Verifying", checked, resource.size);
                }
            }
            // Each byte becomes two lowercase hex digits; for example 0xA7 is 167, 167>>>4 = 10
            // gives 'a' and 167&15 = 7 gives '7'.
            byte[] hash = digest.digest();
            char[] chars = new char[hash.length * 2];
            String hex = "0123456789abcdef";
            for (int i = 0; i < hash.length; i++) {
                int value = hash[i] & 0xFF;
                chars[i * 2] = hex.charAt(value >>> 4);
                chars[i * 2 + 1] = hex.charAt(value & 15);
            }
            // Comparing checked catches a file whose length changed after the length test above.
            return checked == resource.size && resource.sha256.equals(new String(chars));
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    public void fetch(URL url, File directory, Resource resource, Progress progress)
            throws IOException {
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
            throw new IOException("HTTPS required");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Resource storage is unavailable");
        }
        File temporary = new File(directory, resource.name + ".part");
        File target = new File(directory, resource.name);
        // A leftover .part longer than the resource cannot be a prefix of it, so it is deleted and
        // the download starts from zero.
        long downloaded = temporary.isFile() ? temporary.length() : 0L;
        if (downloaded > resource.size) {
            discard(temporary);
            downloaded = 0L;
        }
        // Needs the remaining bytes plus a 64 MiB margin; a 500 MiB resource with 200 MiB already
        // saved needs 364 MiB free.
        if (directory.getUsableSpace() < resource.size - downloaded + 64L * 1024L * 1024L) {
            throw new IOException("Not enough free storage for game url");
        }
        checkCancelled();
        // A .part that already holds size bytes skips the request and goes straight to
        // verification.
        if (downloaded < resource.size) {
            HttpURLConnection connection = connections.open(url);
            // With redirects off, a 3xx response fails the 200/206 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            // Identity encoding keeps transferred bytes equal to file bytes, which the Range
            // offset and the Content-Length check depend on.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (downloaded > 0L) {
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            try {
                int response = connection.getResponseCode();
                if (response == 429 || response == 503) {
                    throw new ServerBusy(response);
                }
                if (response != HttpURLConnection.HTTP_OK
                        && response != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("Download server returned HTTP " + response
                            + ". Please retry.");
                }
                // A 200 means the server ignored Range and is sending the whole file, so writing
                // restarts at 0 and setLength truncates the old data.
                if (response == HttpURLConnection.HTTP_OK) {
                    downloaded = 0L;
                }
                // A 206 must cover exactly the requested offset through the end; downloaded 1000
                // of size 5000 requires "bytes 1000-4999/5000".
                if (response == HttpURLConnection.HTTP_PARTIAL
                        && !("bytes " + downloaded + "-" + (resource.size - 1L) + "/" + resource.size)
                                .equals(connection.getHeaderField("Content-Range"))) {
                    throw new IOException("Invalid resume response");
                }
                String encoding = connection.getHeaderField("Content-Encoding");
                if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                    throw new IOException("Unexpected download encoding");
                }
                String length = connection.getHeaderField("Content-Length");
                if (length != null && !Long.toString(resource.size - downloaded).equals(length)) {
                    throw new IOException("Unexpected resource size");
                }
                try (InputStream input = connection.getInputStream();
                        RandomAccessFile output = new RandomAccessFile(temporary, "rw")) {
                    output.setLength(downloaded);
                    output.seek(downloaded);
                    byte[] buffer = new byte[256 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        checkCancelled();
                        // Rejects a chunk before writing it if it would push the file past the
                        // expected size.
                        if (read > resource.size - downloaded) {
                            throw new IOException("Resource exceeds expected size");
                        }
                        output.write(buffer, 0, read);
                        downloaded += read;
                        progress.update("Downloading", downloaded, resource.size);
                    }
                    // Forces the written bytes to storage before verification and rename.
                    output.getFD().sync();
                }
                // The stream ended early; the .part is kept so the next call resumes from its
                // length.
                if (downloaded != resource.size) {
                    throw new IOException("Download interrupted.");
                }
            } finally {
                connection.disconnect();
            }
        }
        // A digest mismatch deletes the .part so the next call downloads from zero instead of
        // resuming corrupt data.
        if (!valid(temporary, resource, progress)) {
            discard(temporary);
            throw new IOException("Resource verification failed. Tap Retry to download it again.");
        }
        checkCancelled();
        if (!temporary.renameTo(target)) {
            throw new IOException("Cannot finish saving the resource");
        }
    }

    /**
     * Deleting a file that doesn't exist is not an error; only a failed delete of an existing file
     * throws.
     */
    private static void discard(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot replace the incomplete download");
        }
    }
}
