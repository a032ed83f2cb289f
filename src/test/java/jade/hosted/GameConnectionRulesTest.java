/*
 * Checks the connection rules on in-memory streams, with no device: merging a private realm row
 * into the game's server list, parsing and routing realm listings, rewriting the game's login for
 * a realm, and the online-count protocol and its state. The helpers build frames as a 4-byte
 * big-endian total length, a 2-byte type and a body, with login fields in a protobuf-like tag and
 * length form. trickle then feeds these frames one byte per read, so every parser has to rebuild
 * split headers and bodies.
 */
package jade.hosted;

import static jade.hosted.HostedRealmClient.*;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;

import jade.hosted.HostedRealmSession.Endpoint;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameConnectionRulesTest {
    /**
     * A and T are the account and the 43-character ticket the game logs in with, and REALM is the
     * ticket a realm login swaps in. ROW's columns are read as host relay.realm.example, TLS port
     * 3342 and local port 33411.
     */
    static final String D = HostedRoute.DIRECT, R = HostedRoute.RELAY, A = "100001", T = "a".repeat(43),
            REALM = "b".repeat(43), REALMS = "JADE_REALMS\t1\n",
            ROW = "private\t10000\tPrivate test\trelay.realm.example\t3342\t33411\n";
    /**
     * OTHER is the 8-byte frame {0,0,0,8,0,2,9,9}, which every protocol must pass through
     * untouched.
     */
    static final byte[] NONE = {}, OTHER = frame(2, new byte[] {9, 9}), CAP = OnlinePlayerProtocol.CAPABILITY;

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) all.writeBytes(part);
        return all.toByteArray();
    }

    static byte[] frame(int type, byte[]... parts) {
        byte[] body = concat(parts);
        // The length includes the 6-byte header, so a body of n bytes gives a frame whose first
        // int is 6 + n.
        return ByteBuffer.allocate(6 + body.length).putInt(6 + body.length).putShort((short) type).put(body).array();
    }

    static byte[] field(int number, String value) {
        byte[] text = value.getBytes(US_ASCII);
        // The tag is the field number shifted left 3 with wire type 2, so field 6 gives 50 and
        // field 7 gives 58. Tag and length take one byte each, which limits this to field numbers
        // up to 15 and values up to 127 bytes.
        return ByteBuffer.allocate(2 + text.length).put((byte) (number << 3 | 2)).put((byte) text.length).put(text).array();
    }

    /** The game's login: a varint field 1, the account (6), the ticket (7), then tail. */
    static byte[] login(String account, String ticket, byte[] tail) {
        // The bytes 8, 42 are field 1 as a varint holding 42. The tail goes inside the same frame,
        // so a CAP tail makes the login frame longer instead of adding a frame.
        return frame(1, new byte[] {8, 42}, field(6, account), field(7, ticket), tail);
    }

    static String list(String origin) {
        // SDKLoginUrl ties the list to origin, so a list built for one route is refused when
        // merged for the other.
        return "[serverlist]\n-Stand-in\n0\t1\tStand-in\t127.0.0.1\t33410\t0\t0\n[config]\nSDKLoginUrl\t" + origin + "/tokens/mobile\n";
    }

    /** Hands out one byte a read, so every header and body is split across reads. */
    static InputStream trickle(byte[]... parts) {
        return new FilterInputStream(new ByteArrayInputStream(concat(parts))) {
            @Override public int read(byte[] b, int off, int len) throws IOException {
                // Capping len at 1 makes every read return a single byte.
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    static String text(Endpoint e) {
        return e.host + " " + e.tlsPort + " " + e.localPort;
    }

    @Test public void mergeAddsThePrivateRowForTheOriginsRouteAndRefusesBrokenLists() throws Exception {
        // full is exactly 32768 characters. merge accepts it unchanged, but refuses one more
        // character and also refuses adding a row to it.
        String list = list(D), crlf = list.replace("\n", "\r\n"), full = list + "#".repeat(32768 - list.length());
        Endpoint relay = parse(REALMS + ROW), direct = route(D, relay);
        // With no endpoint, merge returns the same instance, CRLF included, and still validates
        // the list: every refusal below also passes null.
        assertSame(crlf, merge(D, crlf, null));
        assertEquals(list.replace("[config]", "-Private test\n0\t10000\tPrivate test\t127.0.0.1\t33411\t0\t0\n[config]"),
                merge(D, list, direct));
        assertSame(full, merge(D, full, null));
        // Each list breaks one rule: the other route's origin, no [config], a row reusing id
        // 10000, a row one column short, no rows, a doubled header, a lone CR, a trailing NUL,
        // 32769 characters, or nothing at all.
        for (String bad : new String[] {list(R), list.replace("[config]\n", ""), list.replace("\t1\tSt", "\t10000\tSt"),
                list.replace("\t0\t0\n[", "\t0\n["), list.replace("0\t1\tStand-in\t127.0.0.1\t33410\t0\t0\n", ""),
                "[serverlist]\n" + list, list.replace("\n-", "\r-"), list + "\0", full + "#", ""}) {
            assertThrows(bad, IOException.class, () -> merge(D, bad, null));
        }
        // An endpoint is accepted only together with the route it belongs to.
        assertThrows(IOException.class, () -> merge(D, list, relay));
        assertThrows(IOException.class, () -> merge(R, list(R), direct));
        assertThrows(IOException.class, () -> merge(D, full, direct));
    }

    @Test public void realmListingRoutesEachOriginToItsOwnEndpoint() throws Exception {
        // A header with no rows means no private realm, so parse returns null instead of throwing.
        assertNull(parse(REALMS));
        // route changes the host and the TLS port, 3342 to 3344, and keeps local port 33411.
        Endpoint relay = parse(REALMS + ROW), direct = route(D, relay);
        assertEquals("relay.realm.example 3342 33411", text(relay));
        assertEquals("direct.realm.example 3344 33411", text(direct));
        assertSame(relay, route(R, relay));
        assertTrue(routed(D, direct) && routed(R, relay));
        assertFalse(routed(D, relay) || routed(R, direct));
        // The refused listings are: a row with no header, two rows, a row already on port 3344,
        // and header version 2.
        for (String bad : new String[] {ROW, REALMS + ROW + ROW, REALMS + ROW.replace("3342", "3344"), "JADE_REALMS\t2\n"}) {
            assertThrows(bad, IOException.class, () -> parse(bad));
        }
        assertThrows(IOException.class, () -> route("https://evil.example", relay));
        // Only the token goes as the bearer; a refused realm API leaves the public list unless it is 401.
        HostedRealmSession session = fetch(D, A + "\t" + T,
                (o, path, m, bearer, l) -> path.equals("/realms") && T.equals(bearer) ? REALMS + ROW : list(D));
        // The stub answers /realms only when the bearer is T alone, so a private endpoint here
        // shows that fetch split the tab-joined credential.
        assertEquals("direct.realm.example 3344 33411", text(session.privateEndpoint));
        assertTrue(session.completeDirectory.contains("\t10000\tPrivate test\t127.0.0.1\t33411\t"));
        for (int status : new int[] {503, 401}) {
            Transport refusing = (o, path, m, b, l) -> {
                if (path.equals("/realms")) throw new ResponseFailure(status);
                return list(D);
            };
            if (status == 401) assertThrows(ResponseFailure.class, () -> fetch(D, A + "\t" + T, refusing));
            else assertNull(fetch(D, A + "\t" + T, refusing).privateEndpoint);
        }
    }

    @Test public void realmLoginSwapsTheCredentialsAndRefusesForeignLogins() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both logins get account "7" and REALM, but only the first gains CAP.
        RealmLoginProtocol.copyClient(trickle(login(A, T, NONE), OTHER, login(A, T, NONE)), out, A, T, "7", REALM);
        assertArrayEquals(concat(login("7", REALM, CAP), OTHER, login("7", REALM, NONE)), out.toByteArray());
        out.reset();
        // A login that already ends in CAP keeps a single copy.
        RealmLoginProtocol.copyClient(trickle(login(A, T, CAP)), out, A, T, "7", REALM);
        assertArrayEquals(login("7", REALM, CAP), out.toByteArray());
        byte[] good = login(A, T, NONE);
        // The refused inputs are: a frame before the login, the wrong account, the wrong ticket,
        // no ticket, a doubled account, a login one byte short, a header length of 5 (below the
        // 6-byte header), an empty login, and a 16385-byte frame.
        for (byte[] bad : new byte[][] {concat(OTHER, good), login("100002", T, NONE), login(A, T.replace('a', 'c'), NONE),
                frame(1, field(6, A)), frame(1, field(6, A), field(6, A), field(7, T)), Arrays.copyOf(good, good.length - 1),
                {0, 0, 0, 5, 0, 1}, frame(1), frame(1, new byte[16379])}) {
            out.reset();
            assertThrows(IOException.class, () -> RealmLoginProtocol.copyClient(trickle(bad), out, A, T, "7", REALM));
            // Nothing is written for any of them, so the login is checked whole before any byte
            // goes out.
            assertEquals(0, out.size());
        }
        // Even a good login is refused when the replacement account is "7x".
        assertThrows(IOException.class, () -> RealmLoginProtocol.copyClient(trickle(good), out, A, T, "7x", REALM));
    }

    static byte[] count(int flag, int shown, int players) {
        byte[] payload = ByteBuffer.allocate(6).put((byte) flag).put((byte) shown).putInt(players).array();
        // The payload is a flag, a shown byte and a big-endian count, XORed byte by byte with the
        // six characters of a fixed string.
        for (int i = 0; i < 6; i++) payload[i] ^= "989EDC".charAt(i);
        return frame(OnlinePlayerProtocol.MESSAGE_ID, payload);
    }

    @Test public void onlineProtocolAsksForCountsAndDecodesThem() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // CAP is added only when the login is the first frame; a login that comes after another
        // frame passes unchanged.
        OnlinePlayerProtocol.copyClient(trickle(login(A, T, NONE), OTHER), out);
        assertArrayEquals(concat(login(A, T, CAP), OTHER), out.toByteArray());
        out.reset();
        OnlinePlayerProtocol.copyClient(trickle(OTHER, login(A, T, NONE)), out);
        assertArrayEquals(concat(OTHER, login(A, T, NONE)), out.toByteArray());
        List<String> seen = new ArrayList<>();
        OnlinePlayerProtocol.Listener listener = (shown, players) -> seen.add(shown + " " + players);
        out.reset();
        // Only the first two counts reach the listener. Flag 0, shown 2, a negative count and a
        // 7-byte payload are dropped, and no count frame reaches out.
        OnlinePlayerProtocol.copyServer(trickle(OTHER, count(1, 1, 1234), count(1, 0, 7), count(0, 1, 5),
                count(1, 2, 5), count(1, 1, -1), frame(OnlinePlayerProtocol.MESSAGE_ID, new byte[7]), OTHER), out, listener);
        assertArrayEquals(concat(OTHER, OTHER), out.toByteArray());
        assertEquals(Arrays.asList("true 1234", "false 7"), seen);
        assertThrows(IOException.class, () -> OnlinePlayerProtocol.copyServer(trickle(Arrays.copyOf(OTHER, 7)), out, listener));
        assertThrows(IOException.class, () -> OnlinePlayerProtocol.copyServer(trickle(new byte[] {0, 0, 0, 5, 0, 2}), out, listener));
    }

    @Test public void onlineStateFollowsTheNewestConnectionAndHidesStaleCounts() {
        OnlinePlayerState state = new OnlinePlayerState();
        // Before any connect there is no newest connection, so this update returns false.
        assertFalse(state.update(1, true, 5, 0));
        assertTrue(state.connected(2));
        // Reconnecting 2, connecting the older 1, updating from stale 1, and a count of -1 all
        // return false.
        assertFalse(state.connected(2) || state.connected(1) || state.update(1, true, 5, 1000) || state.update(2, true, -1, 1000));
        assertTrue(state.update(2, true, 5, 1000));
        // The count from time 1000 shows until 1000 + STALE_MILLIS. At 45999, 1 ms is left, so
        // STALE_MILLIS is 45000 and at 46000 the count hides.
        assertEquals(5, state.visibleCount(45999));
        assertEquals(1, state.remainingMillis(45999));
        assertEquals(-1, state.visibleCount(46000));
        assertEquals(0, state.remainingMillis(46000));
        // A time earlier than the update, 999 against 1000, also hides the count.
        assertEquals(-1, state.visibleCount(999));
        state.update(2, false, 5, 2000);
        assertEquals(-1, state.visibleCount(2000));
        state.update(2, true, 6, 2000);
        // Disconnecting the older 1 changes nothing. Disconnecting the current 2 hides the count,
        // and after that, updates or a second disconnect on 2 return false.
        assertFalse(state.disconnected(1));
        assertTrue(state.disconnected(2));
        assertEquals(-1, state.visibleCount(2000));
        assertFalse(state.update(2, true, 6, 2000) || state.disconnected(2));
        // A newer connection 3 starts with no count.
        assertTrue(state.connected(3));
        assertEquals(-1, state.visibleCount(2000));
    }
}
