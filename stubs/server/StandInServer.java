/*
 * Stand-in for the community server and the game servers, for runs and tests: a plain program,
 * run as its own process, that serves what the app's hosted code asks for, on 127.0.0.1 only.
 * HTTPS on 443 is the hosted origin (route, server list, accounts, realms, prices, checkout,
 * downloads, head photos); TLS on 3341 is the game server; with "private", TLS on 3342 and 3344
 * is the private realm. Accounts, tokens and tickets live in memory. Downloads are read from
 * <data-dir>/downloads/, head photos are written to <data-dir>/headpic/, and the price file is
 * prices.json beside this file.
 *
 *   java stubs/server/StandInServer.java <data-dir> <keystore.p12> <storepass> [private]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    static final String REALM_ROW =
            "private\t10000\tPrivate test\trelay.realm.example\t3342\t33411\n";
    /** The online-count frame's payload is XORed with these bytes. */
    static final byte[] KEY = "989EDC".getBytes(US_ASCII);
    /** Value of login field 50000 by which a client asks for online-count frames. */
    static final byte[] ONLINE = "jade-online-v1".getBytes(US_ASCII);

    record Reply(int status, String body) { }

    static final class Account {
        final long id;
        final String name;
        final boolean guest;
        String password, pending = "";

        Account(long id, String name, String password, boolean guest) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.guest = guest;
        }
    }

    final Path data;
    final boolean realm;
    final String prices;
    final Set<String> products = new HashSet<>();
    final SecureRandom random = new SecureRandom();
    final Map<String, Account> names = new HashMap<>(), tokens = new HashMap<>();
    final Map<Account, Long> realmAccounts = new HashMap<>();
    /** Realm ticket -> the realm account id it was issued with. */
    final Map<String, String> tickets = new HashMap<>();
    final AtomicInteger gamePlayers = new AtomicInteger(), realmPlayers = new AtomicInteger();
    long nextAccount = 100001, nextRealmAccount = 1, nextOrder = 1;

    StandInServer(Path data, boolean realm, Path priceFile) throws IOException {
        this.data = data;
        this.realm = realm;
        prices = Files.readString(priceFile);
        Matcher product = Pattern.compile("\"product\"\\s*:\\s*\"([^\"]*)\"").matcher(prices);
        while (product.find()) products.add(product.group(1));
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        Path source = Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        StandInServer server = new StandInServer(Paths.get(args[0]).toAbsolutePath().normalize(),
                args.length > 3 && args[3].equals("private"), source.resolveSibling("prices.json"));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", server::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        server.listen(tls, loopback, 3341, false);
        if (server.realm) {
            server.listen(tls, loopback, 3342, true);
            server.listen(tls, loopback, 3344, true);
        }
        https.start();
        System.out.println("StandInServer ready" + (server.realm ? " with its private realm" : ""));
    }

    // --- HTTPS: the hosted origin ---------------------------------------------

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String call = exchange.getRequestMethod() + " " + path;
            String host = exchange.getRequestHeaders().getFirst("Host");
            String origin = "https://" + (host == null ? "direct.jade.example" : host.replaceFirst(":443$", ""));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Reply reply;
            if (call.startsWith("GET /downloads/")) {
                reply = download(exchange, path);
            } else if (call.matches("PUT /headpic/up/[0-9a-f]{32}")) {
                reply = photo(exchange, path.substring(12), authorization);
            } else {
                Map<String, String> form = form(exchange);
                String bearer = authorization != null && authorization.startsWith("Bearer ")
                        ? authorization.substring(7) : null;
                synchronized (this) {
                    reply = answer(call, origin, bearer, form);
                }
            }
            if (reply != null) send(exchange, reply.status(), reply.body().getBytes(UTF_8));
            System.out.println(call + " " + exchange.getResponseCode());
        } finally {
            exchange.close();
        }
    }

    Reply answer(String call, String origin, String bearer, Map<String, String> form) {
        Account account = tokens.get(bearer);
        switch (call) {
            case "GET /route":
                return new Reply(200, "JADE_ROUTE\t1\tdirect\n");
            case "GET /zx/serverlist/Android_ZS.txt":
                return new Reply(200, "[serverlist]\n-Stand-in\n0\t1\tStand-in\t127.0.0.1\t33410\t0\t0\n"
                        + "[config]\nSDKLoginUrl\t" + origin + "/tokens/mobile\n");
            case "POST /accounts/login":
                return signIn(form, false);
            case "POST /accounts/guest":
                return signIn(form, true);
            case "POST /accounts/register":
                return register(form);
            case "POST /accounts/forgot":
                // Answers alike for every name; reset links go only to confirmed addresses, and none is.
                return new Reply(form.getOrDefault("name", "").isEmpty() ? 400 : 200, "");
            case "POST /accounts/email":
                return email(form);
            case "GET /realms":
                if (account == null) return new Reply(401, "");
                return new Reply(200, "JADE_REALMS\t1\n" + (realm ? REALM_ROW : ""));
            case "POST /realms/private/ticket":
                if (account == null) return new Reply(401, "");
                if (!realm) return new Reply(404, "");
                Long realmAccount = realmAccounts.get(account);
                if (realmAccount == null) realmAccounts.put(account, realmAccount = nextRealmAccount++);
                String ticket = token();
                tickets.put(ticket, realmAccount.toString());
                return new Reply(200, realmAccount + "\t" + ticket);
            case "GET /pay/prices.json":
                return new Reply(200, prices);
            case "POST /pay/checkout":
                // A session token, or a realm ticket while the game plays in the private realm.
                if (account == null && !tickets.containsKey(bearer)) return new Reply(401, "");
                String guid = form.get("guid"), product = form.get("product");
                if (guid == null || product == null) return new Reply(400, "");
                if (!products.contains(product)) return new Reply(409, "PRODUCT");
                return new Reply(200, origin + "/pay/order/" + nextOrder++ + "?guid="
                        + URLEncoder.encode(guid, UTF_8) + "&product=" + URLEncoder.encode(product, UTF_8));
            default:
                return new Reply(404, "");
        }
    }

    Reply signIn(Map<String, String> form, boolean guest) {
        String name = form.get("name"), password = form.get("password");
        if (name == null || password == null
                || guest && (!name.matches("g-[a-f0-9]{30}") || password.length() < 5 || password.length() > 128)) {
            return new Reply(400, "");
        }
        Account account = names.get(name);
        // A guest account is made on its first sign-in.
        if (account == null && guest) names.put(name, account = new Account(nextAccount++, name, password, true));
        if (account == null || !account.password.equals(password)) return new Reply(401, "");
        return issue(account);
    }

    Reply register(Map<String, String> form) {
        String name = form.get("name"), password = form.get("password"), email = form.get("email");
        // Names beginning with g- are the guests'.
        if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9._-]{2,31}") || name.startsWith("g-")
                || password == null || password.length() < 5 || password.length() > 128 || !wellFormed(email)) {
            return new Reply(400, "");
        }
        if (names.containsKey(name)) return new Reply(409, "");
        Account account = new Account(nextAccount++, name, password, false);
        account.pending = email;
        names.put(name, account);
        return issue(account);
    }

    Reply email(Map<String, String> form) {
        Account account = names.get(form.get("name"));
        if (account == null || !account.password.equals(form.get("password"))) return new Reply(401, "");
        String email = form.get("email"), password = form.get("new_password");
        if (email != null && !wellFormed(email)
                || password != null && (password.length() < 5 || password.length() > 128)) {
            return new Reply(400, "");
        }
        if (email != null) account.pending = email;
        // A guest secures its account with the password it sends.
        if (password != null && account.guest) account.password = password;
        // Confirmations are not sent, so no address is ever confirmed.
        return new Reply(200, "\t" + account.pending);
    }

    static boolean wellFormed(String email) {
        return email != null && email.length() <= 254 && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    Reply issue(Account account) {
        String token = token();
        tokens.put(token, account);
        return new Reply(200, account.id + "\t" + token);
    }

    /** 32 random bytes in unpadded URL-safe Base64: 43 characters. */
    String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    Reply download(HttpExchange exchange, String path) throws IOException {
        Path file = data.resolve(path.substring(1)).normalize();
        if (!file.startsWith(data.resolve("downloads")) || !Files.isRegularFile(file)) return new Reply(404, "");
        long size = Files.size(file), start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only an open-ended range such as "bytes=100-" is honoured. A bounded range such as
        // "bytes=0-99", or several ranges, does not match, and the whole file comes back with 200.
        // HTTP lets a server ignore Range this way, but a full server would answer such a range
        // with 206 and only the bytes asked for.
        Matcher from = Pattern.compile("bytes=([0-9]{1,18})-").matcher(range == null ? "" : range);
        if (from.matches()) {
            start = Long.parseLong(from.group(1));
            if (start >= size) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                return new Reply(416, "");
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        exchange.sendResponseHeaders(from.matches() ? 206 : 200, size == 0 ? -1 : size - start);
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(start);
            in.transferTo(out);
        }
        return null;
    }

    Reply photo(HttpExchange exchange, String name, String authorization) throws IOException {
        if (authorization == null || !authorization.matches("Jade-Photo [0-9a-f]{48}")) return new Reply(401, "");
        Path folder = Files.createDirectories(data.resolve("headpic"));
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        return new Reply(200, "");
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // --- TLS: the game server and the private realm ---------------------------

    void listen(SSLContext tls, InetAddress loopback, int port, boolean realmLogin) throws IOException {
        ServerSocket listener = tls.getServerSocketFactory().createServerSocket(port, 16, loopback);
        AtomicInteger players = realmLogin ? realmPlayers : gamePlayers;
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = listener.accept();
                    new Thread(() -> play(socket, players, realmLogin), "stand-in-" + port + "-client").start();
                } catch (IOException stopped) {
                    return;
                }
            }
        }, "stand-in-" + port).start();
    }

    /**
     * Frames are a 4-byte total length (header included) and a 2-byte id. The login frame (id 1)
     * is answered with itself, as received, and then, when it asks for them, with an online-count
     * frame; every other frame comes back as it is. The realm closes the connection on a login
     * that lacks an account and ticket its ticket endpoint issued.
     */
    void play(Socket socket, AtomicInteger players, boolean realmLogin) {
        players.incrementAndGet();
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[6];
            while (true) {
                try {
                    in.readFully(header);
                } catch (EOFException end) {
                    return;
                }
                int length = ByteBuffer.wrap(header).getInt(), id = (header[4] & 0xFF) << 8 | header[5] & 0xFF;
                if (length < 6 || length > 256 * 1024) return;
                byte[] body = new byte[length - 6];
                in.readFully(body);
                Map<Integer, byte[]> fields = id == 1 ? fields(body) : null;
                if (id == 1 && realmLogin && (fields == null || !admitted(fields.get(6), fields.get(7)))) return;
                out.write(header);
                out.write(body);
                if (fields != null && Arrays.equals(fields.get(50000), ONLINE)) out.write(online(players.get()));
                out.flush();
            }
        } catch (IOException closed) {
        } finally {
            players.decrementAndGet();
        }
    }

    synchronized boolean admitted(byte[] account, byte[] ticket) {
        return account != null && ticket != null
                && new String(account, US_ASCII).equals(tickets.get(new String(ticket, US_ASCII)));
    }

    /** Frame 30000: flag 1, shown 1 and the count, these six bytes XORed with KEY. */
    static byte[] online(int count) {
        byte[] frame = {0, 0, 0, 12, (byte) (30000 >> 8), (byte) 30000,
                1, 1, (byte) (count >>> 24), (byte) (count >>> 16), (byte) (count >>> 8), (byte) count};
        for (int i = 0; i < 6; i++) frame[6 + i] ^= KEY[i];
        return frame;
    }

    /** The login body's length-delimited protobuf fields by number (first of each); null if malformed. */
    static Map<Integer, byte[]> fields(byte[] body) {
        Map<Integer, byte[]> fields = new HashMap<>();
        int[] at = {0};
        try {
            while (at[0] < body.length) {
                long key = varint(body, at);
                switch ((int) (key & 7)) {
                    case 0 -> varint(body, at);
                    case 1 -> at[0] += 8;
                    case 5 -> at[0] += 4;
                    case 2 -> {
                        long length = varint(body, at);
                        if (length < 0 || length > body.length - at[0]) return null;
                        // Keeps the first occurrence of a field number, unlike standard protobuf
                        // parsing, where the last value wins for a singular field.
                        fields.putIfAbsent((int) (key >>> 3), Arrays.copyOfRange(body, at[0], at[0] + (int) length));
                        at[0] += (int) length;
                    }
                    // Wire types 3 and 4, the protobuf group markers, make the whole body count as
                    // malformed here, whereas protobuf parsers accept them.
                    default -> {
                        return null;
                    }
                }
                if (at[0] > body.length) return null;
            }
        } catch (ArrayIndexOutOfBoundsException truncated) {
            return null;
        }
        return fields;
    }

    static long varint(byte[] data, int[] at) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = data[at[0]++] & 0xFF;
            value |= (long) (b & 0x7F) << shift;
            if (b < 0x80) return value;
        }
    }
}
