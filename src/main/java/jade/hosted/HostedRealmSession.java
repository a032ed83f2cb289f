/*
 * Holds one hosted login with its origin, the account id and token split from the canonical login,
 * the public directory, an optional private endpoint, and the merged directory built once in the
 * constructor. invalidate may clear the active flag from another thread. exchangeCredentials
 * checks that flag before and after its POST, so a ticket arriving after invalidation is thrown
 * away.
 */
package jade.hosted;

import java.io.IOException;

final class HostedRealmSession {
  final String origin;
  final String accountId;
  final String token;
  final String publicDirectory;
  final Endpoint privateEndpoint;
  final String completeDirectory;
  /**
   * Volatile so a clear by invalidate is seen by threads running exchangeCredentials.
   */
  private volatile boolean active = true;

  HostedRealmSession(String origin, String canonicalLogin, String publicDirectory,
      Endpoint privateEndpoint) throws IOException {
    if (!HostedRealmClient.validCredentials(canonicalLogin)) {
      throw new IOException("Invalid canonical login");
    }
    int separator = canonicalLogin.indexOf('\t');
    this.origin = origin;
    accountId = canonicalLogin.substring(0, separator);
    token = canonicalLogin.substring(separator + 1);
    this.publicDirectory = publicDirectory;
    this.privateEndpoint = privateEndpoint;
    // Throws when the directory is invalid or the endpoint does not fit the origin's routing; with
    // a null endpoint this equals publicDirectory.
    completeDirectory = HostedRealmClient.merge(origin, publicDirectory, privateEndpoint);
  }

  /**
   * Rebuilds the canonical login format from the split fields.
   */
  String callback() {
    return accountId + '\t' + token;
  }

  void invalidate() {
    active = false;
  }

  boolean active() {
    return active;
  }

  String exchangeCredentials() throws IOException {
    // Requires a private endpoint; sessions in public-only mode cannot get a ticket.
    if (!active || privateEndpoint == null) throw new IOException("Private session unavailable");
    String value = HostedRealmClient.request(
        origin, "/realms/private/ticket", "POST", token, 256);
    // The ticket must itself have the canonical login shape, and active is rechecked since
    // invalidate may have run during the request.
    if (!active || !HostedRealmClient.validCredentials(value)) {
      throw new IOException("Private ticket unavailable");
    }
    return value;
  }

  static final class Endpoint {
    final String host;
    final int tlsPort;
    final int localPort;

    Endpoint(String host, int tlsPort, int localPort) {
      this.host = host;
      this.tlsPort = tlsPort;
      this.localPort = localPort;
    }
  }
}
