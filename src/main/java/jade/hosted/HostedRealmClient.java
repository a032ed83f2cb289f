/*
 * Builds hosted realm sessions from a public server directory fetched over HTTPS and an optional
 * private endpoint from the realm API. fetch checks the origin and login, then downloads and
 * validates the public directory. It then sends the login's token to /realms; parse accepts only
 * two exact bodies, and route swaps in the direct host for HostedRoute.DIRECT. merge validates
 * directory structure and, given an endpoint, inserts a private world row on the local port.
 * request makes every HTTPS call with no redirects, a size cap and strict UTF-8, sorting failures
 * into exception types callers can tell apart.
 */
package jade.hosted;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import jade.hosted.HostedRealmSession.Endpoint;

final class HostedRealmClient {
  static final int DIRECTORY_LIMIT = 64 * 1024;
  static final String DIRECT_PRIVATE_HOST = "direct.realm.example";
  static final int DIRECT_PRIVATE_PORT = 3344;
  static final int NATIVE_DIRECTORY_LIMIT = 32 * 1024;
  static final int PRIVATE_LOCAL_PORT = 33411;
  static final String PUBLIC_PATH = "/zx/serverlist/Android_ZS.txt";
  static final String RELAY_PRIVATE_HOST = "relay.realm.example";
  static final int RELAY_PRIVATE_PORT = 3342;

  /**
   * Default Transport; it forwards to the static request so the three-argument fetch can run over
   * any other Transport.
   */
  private static final Transport HTTPS = new Transport() {
    @Override
    public String request(String origin, String path, String method, String token, int limit)
        throws IOException {
      return HostedRealmClient.request(origin, path, method, token, limit);
    }
  };

  private HostedRealmClient() {}

  static HostedRealmSession fetch(String origin, String canonicalLogin) throws IOException {
    return fetch(origin, canonicalLogin, HTTPS);
  }

  static HostedRealmSession fetch(String origin, String canonicalLogin, Transport transport)
      throws IOException {
    requireOrigin(origin);
    // The login must be checked before the substring below, which relies on the tab separating
    // account id from token.
    if (!validCredentials(canonicalLogin)) throw new IOException("Invalid canonical login");
    String publicDirectory = transport.request(
        origin, PUBLIC_PATH, "GET", null, DIRECTORY_LIMIT);
    merge(origin, publicDirectory, null);
    Endpoint endpoint = null;
    try {
      // Only the part after the tab is sent as bearer, e.g. "42\t" followed by 43 token characters
      // sends just those 43 characters.
      String body = transport.request(
          origin, "/realms", "GET", canonicalLogin.substring(canonicalLogin.indexOf('\t') + 1),
          4096);
      endpoint = route(origin, parse(body));
    } catch (Unavailable ignored) {
      // Public mode remains valid if the realm API is unreachable.
    } catch (ResponseFailure e) {
      // Only these gateway or not-found statuses fall back to public mode; other statuses,
      // InvalidResponse, SSLException and parse errors propagate to the caller.
      if (e.status != 404 && e.status != 502 && e.status != 503 && e.status != 504) throw e;
    }
    // The constructor merges again with the endpoint, so an endpoint that fails routed is rejected
    // there.
    return new HostedRealmSession(origin, canonicalLogin, publicDirectory, endpoint);
  }

  static String fetchPublic(String origin) throws IOException {
    // Always uses HTTPS; merge runs only as validation, and the raw directory is returned.
    String directory = request(origin, PUBLIC_PATH, "GET", null, DIRECTORY_LIMIT);
    merge(origin, directory, null);
    return directory;
  }

  static Endpoint parse(String body) throws IOException {
    // A header-only body means no private realm; anything else must match the single relay row
    // character for character, so extra rows or trailing whitespace are rejected.
    if (body.equals("JADE_REALMS\t1\n")) return null;
    if (!body.equals("JADE_REALMS\t1\n" + "private\t10000\tPrivate test\t"
        + RELAY_PRIVATE_HOST + '\t' + RELAY_PRIVATE_PORT
        + '\t' + PRIVATE_LOCAL_PORT + '\n')) {
      throw new IOException("Unsupported realm directory");
    }
    return new Endpoint(RELAY_PRIVATE_HOST, RELAY_PRIVATE_PORT, PRIVATE_LOCAL_PORT);
  }

  static Endpoint route(String origin, Endpoint endpoint) throws IOException {
    requireOrigin(origin);
    // For the direct origin a relay endpoint becomes direct host and port 3344 with the same local
    // port 33411; other origins keep the endpoint unchanged.
    if (endpoint == null || !origin.equals(HostedRoute.DIRECT)) return endpoint;
    return new Endpoint(DIRECT_PRIVATE_HOST, DIRECT_PRIVATE_PORT, PRIVATE_LOCAL_PORT);
  }

  static boolean routed(String origin, Endpoint endpoint) {
    boolean direct = origin.equals(HostedRoute.DIRECT);
    // Inverse of route: the endpoint must match exactly the host and TLS port that route yields
    // for this origin. It must be non-null.
    return endpoint.localPort == PRIVATE_LOCAL_PORT
        && (direct ? endpoint.host.equals(DIRECT_PRIVATE_HOST)
            && endpoint.tlsPort == DIRECT_PRIVATE_PORT
            : endpoint.host.equals(RELAY_PRIVATE_HOST)
            && endpoint.tlsPort == RELAY_PRIVATE_PORT);
  }

  static String merge(String origin, String directory, Endpoint endpoint) throws IOException {
    // Char length is capped at 32K and UTF-8 byte length at 64K separately, since multibyte
    // characters can pass one limit and fail the other.
    if (directory == null || directory.length() == 0
        || directory.length() > NATIVE_DIRECTORY_LIMIT
        || directory.getBytes("UTF-8").length > DIRECTORY_LIMIT
        || directory.indexOf('\0') >= 0) {
      throw new IOException("Invalid public directory");
    }
    // CRLF is normalized to LF; any lone CR left afterwards is rejected.
    String text = directory.replace("\r\n", "\n");
    if (text.indexOf('\r') >= 0) throw new IOException("Invalid directory lines");
    int start = text.indexOf("[serverlist]\n");
    // The header must begin a line and occur once, and the directory must name origin +
    // "/tokens/mobile" as its SDKLoginUrl.
    if (start < 0 || start != 0 && text.charAt(start - 1) != '\n'
        || text.indexOf("[serverlist]\n", start + 1) >= 0
        || !text.contains("\nSDKLoginUrl\t" + origin + "/tokens/mobile\n")) {
      throw new IOException("Missing public directory contract");
    }
    // 13 is the length of "[serverlist]\n".
    int contentStart = start + 13;
    // The world list ends at the next section header, so a directory whose last section is
    // serverlist is rejected.
    int end = text.indexOf("\n[", contentStart);
    if (end < 0) throw new IOException("Missing directory configuration");
    boolean world = false;
    // Lines starting with "-" are skipped as headings; every other line needs seven tab fields,
    // with -1 keeping trailing empty fields, and numeric first and second fields. A second field
    // of 10000 is rejected because it marks the private world, and a blank line inside the section
    // fails.
    for (String line : text.substring(contentStart, end).split("\n")) {
      if (line.startsWith("-")) continue;
      String[] fields = line.split("\t", -1);
      if (fields.length != 7 || !fields[0].matches("[0-9]+") || !fields[1].matches("[0-9]+")
          || fields[1].equals("10000")) throw new IOException("Invalid public world row");
      world = true;
    }
    if (!world) throw new IOException("Missing public world");
    // Without an endpoint the original string is returned, CRLF included, not the normalized text.
    if (endpoint == null) return directory;
    if (!routed(origin, endpoint)) throw new IOException("Unsupported private endpoint");
    String complete = text.substring(0, end) + "\n-Private test\n"
        + "0\t10000\tPrivate test\t" + "127.0.0.1" + '\t'
        + PRIVATE_LOCAL_PORT + "\t0\t0" + text.substring(end);
    // Limits are checked again because the insertion can push a near-limit directory over them.
    if (complete.length() > NATIVE_DIRECTORY_LIMIT
        || complete.getBytes("UTF-8").length > DIRECTORY_LIMIT) {
      throw new IOException("Native directory too large");
    }
    return complete;
  }

  static boolean validCredentials(String value) {
    // One to nineteen digits, a tab, then 43 characters from the URL-safe base64 alphabet.
    return value != null && value.matches("[0-9]{1,19}\\t[A-Za-z0-9_-]{43}");
  }

  static void requireOrigin(String origin) throws IOException {
    if (!HostedRoute.known(origin)) throw new IOException("Unsupported hosted origin");
  }

  static String request(String origin, String path, String method, String bearer, int limit)
      throws IOException {
    requireOrigin(origin);
    HttpsURLConnection request = (HttpsURLConnection)
        new URL(origin + path).openConnection();
    // Redirects are off, so any 3xx surfaces as a ResponseFailure.
    request.setInstanceFollowRedirects(false);
    request.setConnectTimeout(8000);
    request.setReadTimeout(15000);
    request.setRequestMethod(method);
    request.setUseCaches(false);
    if (bearer != null) {
      // The bearer is rechecked here because exchangeCredentials and the default Transport call
      // this method directly.
      if (!bearer.matches("[A-Za-z0-9_-]{43}")) throw new IOException("Invalid session token");
      request.setRequestProperty("Authorization", "Bearer " + bearer);
    }
    try {
      if (method.equals("POST")) {
        request.setDoOutput(true);
        // A POST sends an empty body with a zero Content-Length.
        request.setFixedLengthStreamingMode(0);
        request.getOutputStream().close();
      }
      int status = request.getResponseCode();
      // Any status except 200, even another 2xx, raises ResponseFailure carrying the code.
      if (status != 200) throw new ResponseFailure(status);
      try (InputStream input = request.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // Checked before writing, so with limit 4096, 4000 bytes then a 200-byte chunk gives
          // 4200 and throws.
          if (output.size() + count > limit) {
            throw new InvalidResponse("Realm response too large");
          }
          output.write(buffer, 0, count);
        }
        try {
          // The decoder reports malformed bytes rather than substituting replacement characters.
          return Charset.forName("UTF-8").newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(output.toByteArray())).toString();
        } catch (CharacterCodingException e) {
          throw new InvalidResponse("Malformed realm response");
        }
      }
    } catch (ResponseFailure | InvalidResponse | SSLException e) {
      // SSLException is also an IOException, so preserve it before the broad catch.
      throw e;
    } catch (IOException e) {
      // Remaining I/O errors such as timeouts or resets become Unavailable, which fetch treats as
      // public-only mode.
      throw new Unavailable(e);
    } finally {
      // Runs on every path, including thrown exceptions.
      request.disconnect();
    }
  }

  interface Transport {
    String request(String origin, String path, String method, String bearer, int limit)
        throws IOException;
  }

  /**
   * Transport-level failure; fetch swallows it.
   */
  static final class Unavailable extends IOException {
    Unavailable(IOException cause) {
      super("Realm service unavailable", cause);
    }
  }

  /**
   * The server answered with a non-200 status, kept for fetch's fallback decision.
   */
  static final class ResponseFailure extends IOException {
    final int status;

    ResponseFailure(int status) {
      super("Realm request rejected");
      this.status = status;
    }
  }

  /**
   * Oversized or malformed bodies; private, so callers only see a plain IOException.
   */
  private static final class InvalidResponse extends IOException {
    InvalidResponse(String message) {
      super(message);
    }
  }
}
