/*
 * Validates a JSON price table and flattens it into one string of product and display-price pairs.
 * param runs the text through the strict parser below, which yields maps, lists, strings, doubles
 * and one sentinel for literals. It then checks the currency, merges the packs and optional offers
 * lists, validates each row and joins the pairs in input order. Any rejection makes param return
 * null, so callers get a complete string or nothing.
 */
package jade.hosted;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class HostedPriceRules {
  static final String CURRENCY = "EUR";
  static final int PACK_LIMIT = 32;
  static final int PRODUCT_LIMIT = 64;

  private HostedPriceRules() {}

  /**
   * Converts an EUR price table into "product@@label" pairs joined by "&&".
   * Returns null when the table is malformed, too large or lists a product
   * twice.
   */
  static String param(String json, String language) {
    Map root = object(parse(json));
    if (root == null || !CURRENCY.equals(root.get("currency"))
        || !(root.get("packs") instanceof List)) {
      return null;
    }
    // A missing offers key counts as an empty list, but an offers key present with null or any
    // non-list value rejects the whole table.
    Object extra = root.containsKey("offers")
        ? root.get("offers") : new ArrayList<Object>();
    if (!(extra instanceof List) || ((List) root.get("packs")).isEmpty()) {
      return null;
    }
    // Packs come first and offers follow, so the LinkedHashMap below keeps that order, and a
    // product repeated across the two lists is rejected just like one repeated within a list.
    List rows = new ArrayList((List) root.get("packs"));
    rows.addAll((List) extra);
    if (rows.size() > PACK_LIMIT) {
      return null;
    }
    Map result = new LinkedHashMap();
    for (Object raw : rows) {
      Map row = object(raw);
      if (row == null || !(row.get("product") instanceof String)
          || !(row.get("price") instanceof String)) {
        return null;
      }
      String product = (String) row.get("product");
      String price = (String) row.get("price");
      // The product pattern excludes '@' and '&', so no product can contain the output separators.
      // Prices need exactly two decimals and no leading zero: "1.99" and "9999.99" pass, while
      // "01.99", "1.9" and "10000.00" fail.
      if (product.length() > PRODUCT_LIMIT
          || !product.matches("[A-Za-z0-9._-]+")
          || !price.matches("(0|[1-9][0-9]{0,3})\\.[0-9]{2}")) {
        return null;
      }
      if (result.containsKey(product)) {
        return null;
      }
      result.put(product, label(price, language));
    }
    // Example: packs [{"product":"gem_1","price":"1.99"}] plus offers
    // [{"product":"gem_2","price":"4.99"}] in English give "gem_1@@€1.99&&gem_2@@€4.99".
    StringBuilder out = new StringBuilder();
    for (Object o : result.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      if (out.length() > 0) {
        out.append("&&");
      }
      out.append((String) e.getKey()).append("@@").append((String) e.getValue());
    }
    return out.toString();
  }

  /** Formats a price for display: "1,99 €" in Russian, "€1.99" otherwise. */
  static String label(String price, String language) {
    // Any language other than exactly "ru", including null, gets the prefixed form; for Russian
    // every '.' becomes ',', so "4.99" gives "4,99 €".
    return "ru".equals(language)
        ? price.replace('.', ',') + " €"
        : "€" + price;
  }

  private static Map object(Object value) {
    return value instanceof Map ? (Map) value : null;
  }

  /** Parses strict JSON; returns null on any syntax error or trailing text. */
  static Object parse(String json) {
    if (json == null) {
      return null;
    }
    Parser parser = new Parser(json);
    try {
      parser.space();
      Object value = parser.value(0);
      parser.space();
      // Non-whitespace text after the first value, as in "{}x", leaves at short of the end and
      // yields null.
      return parser.at == json.length() ? value : null;
    } catch (IllegalArgumentException invalid) {
      return null;
    }
  }

  private static final class Parser {
    /**
     * true, false and null all parse to this one sentinel, so a literal never passes the map, list
     * or string checks in param.
     */
    static final Object LITERAL = new Object();
    final String text;
    int at;

    Parser(String json) {
      text = json;
    }

    Object value(int depth) {
      // Each nested object or array adds one level and the top-level value is depth 0, so at most
      // 17 levels are accepted before input is rejected.
      if (depth > 16) {
        throw new IllegalArgumentException("depth");
      }
      char c = peek();
      if (c == '{') {
        return object(depth);
      }
      if (c == '[') {
        return array(depth);
      }
      if (c == '"') {
        return string();
      }
      if (c == '-' || (c >= '0' && c <= '9')) {
        return number();
      }
      for (String literal : new String[] {"true", "false", "null"}) {
        if (text.startsWith(literal, at)) {
          at += literal.length();
          return LITERAL;
        }
      }
      throw new IllegalArgumentException("value");
    }

    Map<String, Object> object(int depth) {
      Map<String, Object> result = new HashMap<String, Object>();
      expect('{');
      space();
      if (peek() == '}') {
        at++;
        return result;
      }
      while (true) {
        space();
        String key = string();
        space();
        expect(':');
        space();
        // A repeated key in any object is a syntax error rather than last-one-wins, so a table
        // cannot carry two conflicting currency or price entries.
        if (result.put(key, value(depth + 1)) != null) {
          throw new IllegalArgumentException("duplicate " + key);
        }
        space();
        char next = next();
        if (next == '}') {
          return result;
        }
        if (next != ',') {
          throw new IllegalArgumentException("separator");
        }
      }
    }

    List<Object> array(int depth) {
      List<Object> result = new ArrayList<Object>();
      expect('[');
      space();
      if (peek() == ']') {
        at++;
        return result;
      }
      while (true) {
        space();
        result.add(value(depth + 1));
        space();
        char next = next();
        if (next == ']') {
          return result;
        }
        if (next != ',') {
          throw new IllegalArgumentException("separator");
        }
      }
    }

    Double number() {
      int start = at;
      if (peek() == '-') {
        at++;
      }
      // The loop gathers any run of number-like characters and the regex then decides, so "01",
      // "1." or "1e" are rejected rather than partly consumed.
      while (at < text.length()
          && "0123456789.eE+-".indexOf(text.charAt(at)) >= 0) {
        at++;
      }
      String value = text.substring(start, at);
      if (!value.matches(
          "-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
        throw new IllegalArgumentException("number");
      }
      return Double.valueOf(value);
    }

    String string() {
      expect('"');
      StringBuilder result = new StringBuilder();
      while (true) {
        char c = next();
        if (c == '"') {
          return result.toString();
        }
        // Raw control characters below U+0020 must be escaped; an unterminated string fails when
        // next reaches the end through peek.
        if (c < 0x20) {
          throw new IllegalArgumentException("control");
        }
        if (c != '\\') {
          result.append(c);
          continue;
        }
        c = next();
        switch (c) {
          case '"':
          case '\\':
          case '/':
            result.append(c);
            break;
          case 'b':
            result.append('\b');
            break;
          case 'f':
            result.append('\f');
            break;
          case 'n':
            result.append('\n');
            break;
          case 'r':
            result.append('\r');
            break;
          case 't':
            result.append('\t');
            break;
          case 'u':
            if (at + 4 > text.length()) {
              throw new IllegalArgumentException("escape");
            }
            try {
              result.append((char) Integer.parseInt(
                  text.substring(at, at + 4), 16));
            } catch (NumberFormatException invalid) {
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
      while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) {
        at++;
      }
    }

    char peek() {
      // Reading past the end throws, which turns truncated input anywhere in the parser into a
      // null result from parse.
      if (at >= text.length()) {
        throw new IllegalArgumentException("end");
      }
      return text.charAt(at);
    }

    char next() {
      char result = peek();
      at++;
      return result;
    }

    void expect(char wanted) {
      if (next() != wanted) {
        throw new IllegalArgumentException("expected " + wanted);
      }
    }
  }
}
