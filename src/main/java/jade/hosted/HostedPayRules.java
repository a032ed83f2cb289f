/*
 * Makes the pure decisions around a checkout with no I/O. It parses the request JSON into an Order
 * and chooses the ticket and checks its shape. It builds the form body, maps a reply status and
 * body to a failure key, and validates the returned URL. topLevel drives a small recursive-descent
 * Parser that rejects malformed input, trailing text and duplicate top-level names, and keeps only
 * top-level strings and numbers as text. Bad input gives null from every method except form.
 */
package jade.hosted;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Pure request, response and URL decisions for the checkout. */
final class HostedPayRules {
  static final int URL_LIMIT = 2048;
  static final int PRODUCT_LIMIT = 64;

  private HostedPayRules() { }

  static final class Order {
    final String guid;
    final String product;

    Order(String guid, String product) {
      this.guid = guid;
      this.product = product;
    }
  }

  /** Accepts the role and product IDs without trimming inputs. */
  static Order order(String json) {
    // Numbers come back as their text, so {"roleId":42} and {"roleId":"42"} both yield "42".
    Map<String, String> fields = topLevel(json);
    if (fields == null) return null;
    String guid = fields.get("roleId");
    // The roleID spelling is consulted only when roleId is absent or invalid.
    if (!validGuid(guid)) guid = fields.get("roleID");
    String product = fields.get("productId");
    // Product must be 1 to 64 letters, digits, dots, underscores or hyphens; nothing is trimmed,
    // so " A1" is rejected.
    if (!validGuid(guid) || product == null || product.length() == 0
        || product.length() > PRODUCT_LIMIT || !product.matches("[A-Za-z0-9._-]+")) {
      return null;
    }
    return new Order(guid, product);
  }

  /** Uses the private realm credential when present, otherwise the main login. */
  static String ticket(String mainTicket, String[] privateCredential) {
    // A private credential must have exactly two elements, the second being the ticket; any other
    // length yields null even if mainTicket is valid. The ticket must be exactly 43 characters
    // from letters, digits, underscore and hyphen.
    String ticket = privateCredential == null ? mainTicket
        : privateCredential.length == 2 ? privateCredential[1] : null;
    return ticket == null || !ticket.matches("[A-Za-z0-9_-]{43}") ? null : ticket;
  }

  static String form(Order order) {
    try {
      return "guid=" + URLEncoder.encode(order.guid, "UTF-8")
          + "&product=" + URLEncoder.encode(order.product, "UTF-8");
    } catch (UnsupportedEncodingException unexpected) {
      // UTF-8 is always supported, so this only wraps the checked exception.
      throw new IllegalStateException(unexpected);
    }
  }

  static String checkoutUrl(String raw) {
    if (raw == null) return null;
    // Trimmed first, so a trailing newline in the reply is accepted.
    String url = raw.trim();
    if (url.length() == 0 || url.length() > URL_LIMIT) return null;
    if (!url.matches("https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[\\x21-\\x7e]*)?")) return null;
    return url;
  }

  /** Returns a failure key for the reply, or null when the status is 200. */
  static String problem(int status, String body) {
    if (status == 200) return null;
    if (status == 401) return "err_login";
    if (status == 429) return "err_rate";
    if (status == 409) {
      // Compared after trim and upper-casing, so " closed\n" gives err_closed; unknown 409 codes
      // fall through to err_unavailable.
      String code = body == null ? "" : body.trim().toUpperCase(Locale.ROOT);
      if (code.equals("CLOSED")) return "err_closed";
      if (code.equals("CHARACTER")) return "err_character";
      if (code.equals("PRODUCT")) return "err_product";
      if (code.equals("DEBT")) return "err_debt";
    }
    return "err_unavailable";
  }

  /** A tiny standard-JSON parser that keeps only top-level string and number values. */
  static Map<String, String> topLevel(String input) {
    if (input == null) return null;
    Parser parser = new Parser(input);
    try {
      parser.space();
      Map<String, String> values = parser.object();
      parser.space();
      // Any non-space text after the object rejects the whole input.
      return parser.at == input.length() ? values : null;
    } catch (IllegalArgumentException malformed) {
      return null;
    }
  }

  private static boolean validGuid(String value) {
    // One to 19 digits with no leading zero.
    return value != null && value.matches("[1-9][0-9]{0,18}");
  }

  /**
   * Cursor-based; each method consumes from at and throws IllegalArgumentException on malformed
   * input.
   */
  private static final class Parser {
    final String text;
    int at;

    Parser(String text) {
      this.text = text;
    }

    Map<String, String> object() {
      Map<String, String> values = new HashMap<>();
      // Duplicates are tracked separately because booleans, nulls and containers are never stored
      // in values yet still count as names.
      Set<String> names = new HashSet<>();
      expect('{');
      space();
      if (peek() == '}') {
        at++;
        return values;
      }
      while (true) {
        space();
        // A trailing comma such as {"a":1,} fails here, since string() demands a quote.
        String name = string();
        space();
        expect(':');
        space();
        String value = value(0);
        if (!names.add(name)) throw new IllegalArgumentException("duplicate " + name);
        if (value != null) values.put(name, value);
        space();
        char separator = next();
        if (separator == '}') return values;
        if (separator != ',') throw new IllegalArgumentException("separator");
      }
    }

    String value(int depth) {
      // Bounds recursion so deeply nested containers fail as malformed instead of overflowing the
      // stack.
      if (depth > 32) throw new IllegalArgumentException("depth");
      char character = peek();
      if (character == '"') return string();
      if (character == '{' || character == '[') {
        skipContainer(depth);
        return null;
      }
      if (character == '-' || character >= '0' && character <= '9') return number();
      // Matched by prefix only; "trueX" leaves X for the separator check, which rejects it.
      for (String keyword : new String[] {"true", "false", "null"}) {
        if (text.startsWith(keyword, at)) {
          at += keyword.length();
          return null;
        }
      }
      throw new IllegalArgumentException("value");
    }

    void skipContainer(int depth) {
      char opener = next();
      char closer = opener == '{' ? '}' : ']';
      space();
      if (peek() == closer) {
        at++;
        return;
      }
      while (true) {
        space();
        if (closer == '}') {
          // Nested keys are parsed for syntax only and never checked for duplicates.
          string();
          space();
          expect(':');
          space();
        }
        value(depth + 1);
        space();
        char separator = next();
        if (separator == closer) return;
        if (separator != ',') throw new IllegalArgumentException("separator");
      }
    }

    String number() {
      int start = at;
      if (peek() == '-') at++;
      while (at < text.length() && "0123456789.eE+-".indexOf(text.charAt(at)) >= 0) at++;
      String value = text.substring(start, at);
      if (!value.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
        throw new IllegalArgumentException("number");
      }
      return value;
    }

    String string() {
      expect('"');
      StringBuilder value = new StringBuilder();
      while (true) {
        char character = next();
        if (character == '"') return value.toString();
        // Raw characters below 0x20 must be escaped.
        if (character < 0x20) throw new IllegalArgumentException("control");
        if (character != '\\') {
          value.append(character);
          continue;
        }
        character = next();
        switch (character) {
          case '"':
          case '\\':
          case '/':
            value.append(character);
            break;
          case 'b':
            value.append('\b');
            break;
          case 'f':
            value.append('\f');
            break;
          case 'n':
            value.append('\n');
            break;
          case 'r':
            value.append('\r');
            break;
          case 't':
            value.append('\t');
            break;
          case 'u':
            // Each escape yields one UTF-16 unit, so a surrogate pair arrives as two escapes.
            if (at + 4 > text.length()) throw new IllegalArgumentException("escape");
            try {
              value.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
            } catch (NumberFormatException malformed) {
              throw new IllegalArgumentException("escape");
            }
            at += 4;
            break;
          default:
            throw new IllegalArgumentException("escape");
        }
      }
    }

    void space() {
      while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    }

    char peek() {
      // Running out of text anywhere surfaces as malformed input.
      if (at >= text.length()) throw new IllegalArgumentException("end");
      return text.charAt(at);
    }

    char next() {
      char value = peek();
      at++;
      return value;
    }

    void expect(char value) {
      if (next() != value) throw new IllegalArgumentException("expected " + value);
    }
  }
}
