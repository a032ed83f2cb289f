/*
 * Relays a game connection between client and server, reading frames that begin with a 6-byte
 * header: a big-endian int total length that includes the header, then a 2-byte message id.
 * copyServer streams server bytes to the client frame by frame, strips every MESSAGE_ID frame and
 * decodes the 12-byte ones into a selected flag and a player count for a Listener. copyClient
 * appends the CAPABILITY bytes to a leading id-1 login frame, rewrites its length, and then copies
 * the rest verbatim. The remaining methods are the shared read, copy and big-endian helpers.
 */
package jade.hosted;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

final class OnlinePlayerProtocol {
    static final int CAPABILITY_FIELD = 50000;
    static final int MESSAGE_ID = 30000;
    static final int MAX_LOGIN_BYTES = 16384;
    static final int MAX_FRAME_BYTES = 256 * 1024;
    private static final byte[] KEY = "989EDC24483C4C7B8601B2EA1C349B23"
            .getBytes(Charset.forName("US-ASCII"));
    static final byte[] CAPABILITY = new byte[]{
            (byte) 0x82, (byte) 0xB5, 0x18, 0x0E,
            'j', 'a', 'd', 'e', '-', 'o', 'n', 'l', 'i', 'n', 'e',
            '-', 'v', '1'};

    private OnlinePlayerProtocol() {
    }

    interface Listener { void update(boolean selected, int count); }

    static void copyServer(InputStream upstream, OutputStream client,
                           Listener listener) throws IOException {
        BufferedOutputStream downstream = new BufferedOutputStream(
                client, MAX_LOGIN_BYTES + 6);
        byte[] input = new byte[MAX_LOGIN_BYTES];
        byte[] header = new byte[6];
        byte[] payload = new byte[6];
        int headerCount = 0;
        int payloadRemaining = 0;
        int payloadCount = 0;
        boolean onlineFrame = false;
        boolean countFrame = false;
        for (;;) {
            int read = upstream.read(input);
            if (read == -1)
                break;
            // A header or payload may be split across reads, so headerCount and payloadRemaining
            // carry state from one chunk to the next.
            for (int offset = 0; offset < read;) {
                if (payloadRemaining == 0) {
                    int wanted = Math.min(6 - headerCount, read - offset);
                    System.arraycopy(input, offset, header, headerCount, wanted);
                    headerCount += wanted;
                    offset += wanted;
                    if (headerCount != 6)
                        continue;
                    int length = integer(header, 0);
                    // Also catches lengths whose top bit is set, since integer returns them as
                    // negative.
                    if (length < 6 || length > MAX_FRAME_BYTES)
                        throw new IOException("Invalid game frame length");
                    // For example, header bytes 00 00 00 0C 75 30 give length 12 and id 0x7530,
                    // which is 30000, a count frame.
                    int id = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
                    onlineFrame = id == MESSAGE_ID;
                    countFrame = onlineFrame && length == 12;
                    payloadRemaining = length - 6;
                    if (!onlineFrame)
                        downstream.write(header);
                    headerCount = 0;
                    payloadCount = 0;
                    // A 6-byte frame with no payload falls through with zero bytes to copy, and
                    // the next pass starts a fresh header.
                    if (payloadRemaining != 0)
                        continue;
                }
                int wanted = Math.min(payloadRemaining, read - offset);
                if (onlineFrame) {
                    if (countFrame) {
                        System.arraycopy(input, offset, payload, payloadCount, wanted);
                        payloadCount += wanted;
                    }
                } else
                    downstream.write(input, offset, wanted);
                offset += wanted;
                payloadRemaining -= wanted;
                // payloadCount reaches 6 only for a 12-byte MESSAGE_ID frame.
                if (payloadRemaining == 0 && onlineFrame && payloadCount == 6) {
                    // The payload is decoded in place with the first six KEY bytes before its
                    // fields are read.
                    for (int i = 0; i < 6; ++i)
                        payload[i] ^= KEY[i];
                    int count = integer(payload, 2);
                    // Only a marker of 1, a flag of 0 or 1 and a non-negative count are reported;
                    // other count frames are still dropped silently.
                    if (payload[0] == 1 && (payload[1] == 0 || payload[1] == 1) && count >= 0)
                        listener.update(payload[1] == 1, count);
                }
            }
            downstream.flush();
        }
        // Whatever was relayed before end of stream has already been flushed.
        if (headerCount != 0 || payloadRemaining != 0)
            throw new IOException("Truncated game frame");
    }

    static void copyClient(InputStream downstream, OutputStream upstream)
            throws IOException {
        byte[] header = new byte[6];
        // readUpTo stops short only at end of stream, so a count below 6 means the client closed
        // early.
        int count = readUpTo(downstream, header, 6);
        if (count == 0)
            return;
        if (count < 6) {
            upstream.write(header, 0, count);
            upstream.flush();
            return;
        }
        int length = integer(header, 0);
        int id = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
        // Frames that are not an in-range login frame pass through unchanged, header included.
        if (id != 1 || length < 6 || length > MAX_LOGIN_BYTES) {
            upstream.write(header);
            upstream.flush();
            copy(downstream, upstream);
            return;
        }
        byte[] body = new byte[length - 6];
        count = readUpTo(downstream, body, body.length);
        if (count == body.length) {
            // CAPABILITY is 18 bytes, so a 100-byte login frame is sent as 118 bytes.
            putInteger(header, 0, length + CAPABILITY.length);
            upstream.write(header);
            upstream.write(body);
            upstream.write(CAPABILITY);
        } else {
            upstream.write(header);
            // A truncated login body is forwarded without the capability, and the following copy
            // ends at once at end of stream.
            upstream.write(body, 0, count);
        }
        upstream.flush();
        copy(downstream, upstream);
    }

    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[MAX_LOGIN_BYTES];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // Each chunk is flushed straight away so relayed data is not held in a buffered
            // upstream.
            if (read == 0)
                continue;
            output.write(buffer, 0, read);
            output.flush();
        }
    }

    static int readUpTo(InputStream input, byte[] data, int wanted)
            throws IOException {
        int offset = 0;
        // Reads returning 0 just loop again; the result is below wanted only when end of stream is
        // hit.
        while (offset < wanted) {
            int read = input.read(data, offset, wanted - offset);
            if (read < 0)
                break;
            if (read > 0)
                offset += read;
        }
        return offset;
    }

    /**
     * Big-endian and signed; bytes 80 00 00 00 give Integer.MIN_VALUE.
     */
    static int integer(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) |
               ((data[offset + 1] & 0xFF) << 16) |
               ((data[offset + 2] & 0xFF) << 8) |
               (data[offset + 3] & 0xFF);
    }

    static void putInteger(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }
}
