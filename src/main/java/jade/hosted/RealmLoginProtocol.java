/*
 * Relays a client's byte stream to the output frame by frame, and swaps the login credentials on
 * the way. Each frame has a 6-byte header: a 4-byte total length, read through
 * OnlinePlayerProtocol, and a big-endian 2-byte type. Frames of type 1 are buffered whole and
 * passed to rewrite, which walks their tagged fields. It checks that fields 6 and 7 hold the
 * expected game account and ticket and replaces them with the realm pair. All other frames stream
 * straight through, and the stream must open with a type-1 frame.
 */
package jade.hosted;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

final class RealmLoginProtocol {
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private RealmLoginProtocol() {
    }

    /**
     * Writes output only after each input read, flushing once per chunk. The header array doubles
     * as the rewritten header, and every credential array is zeroed in the finally block, even
     * when the stream is rejected.
     */
    static void copyClient(InputStream input, OutputStream output, String gameServerAccountId,
            String gameTicket, String realmServerAccountId, String realmTicket) throws IOException {
        byte[] gameServerAccount = account(gameServerAccountId);
        byte[] gameServerTicket = ticket(gameTicket);
        byte[] realmAccount = account(realmServerAccountId);
        byte[] realmGatewayTicket = ticket(realmTicket);
        try {
            // The writer's buffer is the read size plus one 6-byte header, so 16384 + 6 = 16390.
            BufferedOutputStream writer = new BufferedOutputStream(output, 16390);
            byte[] buffer = new byte[16384];
            // Each message starts with a 4-byte total length and a 2-byte type.
            byte[] lengthBytes = new byte[6];
            // A header split across reads is assembled here over several chunks; lengthBytesRead
            // counts the bytes held so far (0 to 6).
            int lengthBytesRead = 0;
            int messageRemaining = 0;
            byte[] message = null;
            int messageRead = 0;
            boolean firstMessage = true;
            while (true) {
                int count = input.read(buffer);
                if (count == -1) {
                    break;
                }
                int offset = 0;
                while (offset < count) {
                    if (messageRemaining == 0) {
                        // When the header is still short after the copy, take equalled all
                        // remaining input, so continue ends the inner loop.
                        int take = Math.min(6 - lengthBytesRead, count - offset);
                        System.arraycopy(buffer, offset, lengthBytes, lengthBytesRead, take);
                        offset += take;
                        lengthBytesRead += take;
                        if (lengthBytesRead != 6) {
                            continue;
                        }
                        int total = OnlinePlayerProtocol.integer(lengthBytes, 0);
                        int type = (lengthBytes[4] & 0xff) << 8 | lengthBytes[5] & 0xff;
                        // A total below 6 could not even hold its own header. For example, total =
                        // 6 means a header with an empty body.
                        if (total < 6
                                || total > OnlinePlayerProtocol.MAX_FRAME_BYTES
                                || firstMessage && type != 1) {
                            throw invalid();
                        }
                        messageRemaining = total - 6;
                        // Login frames must fit MAX_LOGIN_BYTES and carry a body; other types have
                        // their header forwarded at once and their body copied as it arrives.
                        if (type == 1) {
                            if (total > OnlinePlayerProtocol.MAX_LOGIN_BYTES
                                    || messageRemaining == 0) {
                                throw invalid();
                            }
                            message = new byte[messageRemaining];
                        } else {
                            writer.write(lengthBytes);
                            message = null;
                        }
                        messageRead = 0;
                        // A non-login frame of total 6 is complete once its header is written, so
                        // the state resets for the next header.
                        if (messageRemaining == 0) {
                            lengthBytesRead = 0;
                            continue;
                        }
                        lengthBytesRead = 0;
                    }
                    int take = Math.min(messageRemaining, count - offset);
                    if (message != null) {
                        System.arraycopy(buffer, offset, message, messageRead, take);
                        messageRead += take;
                    } else {
                        writer.write(buffer, offset, take);
                    }
                    offset += take;
                    messageRemaining -= take;
                    if (messageRemaining == 0 && message != null) {
                        byte[] rewritten = rewrite(message, gameServerAccount, gameServerTicket,
                                realmAccount, realmGatewayTicket, firstMessage);
                        // Only the length is replaced; bytes 4 and 5 still hold type 1. Example: a
                        // 100-byte body rewritten to 130 bytes gets total 136.
                        OnlinePlayerProtocol.putInteger(lengthBytes, 0,
                                rewritten.length + 6);
                        writer.write(lengthBytes);
                        writer.write(rewritten);
                        Arrays.fill(message, (byte) 0);
                        Arrays.fill(rewritten, (byte) 0);
                        firstMessage = false;
                        message = null;
                    }
                }
                writer.flush();
            }
            // End of input inside a header or body is rejected rather than forwarded as a
            // truncated frame.
            if (lengthBytesRead != 0 || messageRemaining != 0) {
                throw invalid();
            }
        } finally {
            Arrays.fill(gameServerAccount, (byte) 0);
            Arrays.fill(gameServerTicket, (byte) 0);
            Arrays.fill(realmAccount, (byte) 0);
            Arrays.fill(realmGatewayTicket, (byte) 0);
        }
    }

    // Swaps the account (field 6) and ticket (field 7) for the realm ones, after checking the originals.
    private static byte[] rewrite(byte[] message, byte[] gameServerAccount,
            byte[] gameServerTicket, byte[] realmAccount, byte[] realmGatewayTicket,
            boolean firstMessage) throws IOException {
        // Each field is a varint key holding field number (key >>> 3) and wire type (key & 7),
        // followed by its value. Fields other than 6 and 7 are copied byte for byte from start to
        // the cursor.
        Cursor cursor = new Cursor(message);
        ByteArrayOutputStream output = new ByteArrayOutputStream(message.length + 64);
        boolean replacedAccount = false;
        boolean replacedTicket = false;
        boolean sawCapability = false;
        while (cursor.position < message.length) {
            int start = cursor.position;
            long key = cursor.varint();
            // Zero, negative keys (a tenth varint byte of 1) and keys above the int range all
            // fail.
            if (key <= 0 || key > 0x7fff_ffff) {
                throw invalid();
            }
            int field = (int) (key >>> 3);
            if (field == 0) {
                throw invalid();
            }
            int wire = (int) (key & 7);
            int length = -1;
            int valueStart = -1;
            switch (wire) {
                case 0 -> cursor.varint();
                case 1 -> cursor.skip(8);
                case 2 -> {
                    long value = cursor.varint();
                    // The declared length must fit in the bytes left. For example, with 10 bytes
                    // remaining, a length of 11 is rejected before skip is called.
                    if (value < 0 || value > message.length - cursor.position) {
                        throw invalid();
                    }
                    length = (int) value;
                    valueStart = cursor.position;
                    cursor.skip(length);
                }
                case 5 -> cursor.skip(4);
                default -> throw invalid();
            }
            if (field == 6 || field == 7) {
                // Each of fields 6 and 7 may appear once only and must be length-delimited, so a
                // repeated or differently typed copy fails.
                if (wire != 2 || (field == 6 ? replacedAccount : replacedTicket)) {
                    throw invalid();
                }
                byte[] expected = field == 6 ? gameServerAccount : gameServerTicket;
                if (!equal(message, valueStart, length, expected, 0, expected.length)) {
                    throw invalid();
                }
                byte[] replacement = field == 6 ? realmAccount : realmGatewayTicket;
                // The tag byte is 0x32 for field 6 and 0x3a for field 7. The length is written as
                // one byte, which holds as a varint because validated replacements are at most 19
                // or 43 bytes, below 128.
                output.write(field << 3 | 2);
                output.write(replacement.length);
                output.write(replacement, 0, replacement.length);
                if (field == 6) {
                    replacedAccount = true;
                } else {
                    replacedTicket = true;
                }
            } else {
                output.write(message, start, cursor.position - start);
                // The value is compared with CAPABILITY from index 4 onward, while an absent value
                // is appended as the whole CAPABILITY array, so its first four bytes precede the
                // compared part.
                if (field == OnlinePlayerProtocol.CAPABILITY_FIELD && wire == 2
                        && equal(message, valueStart, length, OnlinePlayerProtocol.CAPABILITY, 4,
                        OnlinePlayerProtocol.CAPABILITY.length - 4)) {
                    sawCapability = true;
                }
            }
        }
        if (!replacedAccount || !replacedTicket) {
            throw invalid();
        }
        if (firstMessage && !sawCapability) {
            output.write(OnlinePlayerProtocol.CAPABILITY, 0,
                    OnlinePlayerProtocol.CAPABILITY.length);
        }
        // The 6 counts the frame header, so the limit matches the total checked on input.
        if (output.size() + 6 > OnlinePlayerProtocol.MAX_LOGIN_BYTES) {
            throw invalid();
        }
        return output.toByteArray();
    }

    private static byte[] account(String value) throws IOException {
        // Accepts 1 to 19 ASCII digits; null or any other character fails with the common stream
        // error.
        if (value == null || !value.matches("[0-9]{1,19}")) {
            throw invalid();
        }
        return value.getBytes(ASCII);
    }

    private static byte[] ticket(String value) throws IOException {
        // Accepts exactly 43 characters from A–Z, a–z, 0–9, underscore and hyphen.
        if (value == null || !value.matches("[A-Za-z0-9_-]{43}")) {
            throw invalid();
        }
        return value.getBytes(ASCII);
    }

    /**
     * Unequal lengths return early. Equal lengths are compared over every byte by OR-ing the XORs,
     * with no early exit on the first mismatch.
     */
    private static boolean equal(byte[] actual, int actualOffset, int actualLength,
            byte[] expected, int expectedOffset, int expectedLength) {
        if (actualLength != expectedLength) {
            return false;
        }
        int difference = 0;
        for (int index = 0; index < expectedLength; index++) {
            difference |= actual[actualOffset + index] ^ expected[expectedOffset + index];
        }
        return difference == 0;
    }

    private static IOException invalid() {
        return new IOException("Invalid realm login stream");
    }

    private static final class Cursor {
        final byte[] bytes;
        int position;

        Cursor(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * Reads 7 bits per byte, low group first, with the high bit as continuation; 0x96 0x01
         * gives 0x16 | 1 << 7 = 150. The tenth byte (shift 63) may only be 0 or 1, and running out
         * of bytes or ten continued bytes fails.
         */
        long varint() throws IOException {
            long value = 0;
            for (int shift = 0; shift < 10; shift++) {
                if (position == bytes.length) {
                    throw invalid();
                }
                int data = bytes[position++] & 0xff;
                if (shift == 9 && (data & 0xfe) != 0) {
                    throw invalid();
                }
                value |= ((long) (data & 0x7f)) << (shift * 7);
                if ((data & 0x80) == 0) {
                    return value;
                }
            }
            throw invalid();
        }

        /**
         * Refuses negative lengths and any skip past the end, so position never exceeds
         * bytes.length.
         */
        void skip(int length) throws IOException {
            if (length < 0 || length > bytes.length - position) {
                throw invalid();
            }
            position += length;
        }
    }
}
