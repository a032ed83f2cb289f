/*
 * Checks the hosted shop's pure rules with plain JUnit and no Android runtime.
 * HostedPriceRules.param turns the price JSON into the string the game receives, or gives null.
 * HostedPayRules parses an order, builds the checkout form, picks which token pays, maps a
 * checkout reply to a toast key and vets the checkout address. Each test pairs accepted inputs
 * with a list of inputs that must give null.
 */
package jade.hosted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShopRulesTest {
    private static final String A = "{\"product\":\"a\",\"price\":\"1.99\"}";

    /**
     * The object is left open so that each case appends its own tail: "}" for a whole table,
     * further fields such as offers, or trailing text that must be rejected.
     */
    private static String eur(String packs) {
        return "{\"currency\":\"EUR\",\"packs\":[" + packs + "]";
    }

    /**
     * Builds count rows, A first and then p1 to p(count-1) at 0.99, so rows(32) is 32 rows. It
     * probes the row limit: 32 rows give a string and 33 give null.
     */
    private static String rows(int count) {
        StringBuilder rows = new StringBuilder(A);
        for (int index = 1; index < count; index++) rows.append(",{\"product\":\"p").append(index).append("\",\"price\":\"0.99\"}");
        return rows.toString();
    }

    @Test public void priceTableBecomesTheGamesStringOrNothing() {
        assertEquals("a@@€1.99", HostedPriceRules.param(eur(A) + "}", "en"));
        // Russian puts the euro sign after the number and uses a decimal comma. Offers follow the
        // packs in the same &&-joined list. 9999.00 is still accepted here, while 10000.00 below
        // gives null.
        assertEquals("a@@1,99 €&&b@@9999,00 €", HostedPriceRules.param(
                eur(A) + ",\"offers\":[{\"product\":\"b\",\"price\":\"9999.00\"}]}", "ru"));
        assertNotNull(HostedPriceRules.param(eur(rows(32)) + "}", "en"));
        // The tables that give null are: 33 rows, no packs, null offers, an offer repeating pack
        // "a", trailing text, a repeated currency key, USD, "@@" inside a product, an unquoted
        // price, one decimal place, a leading zero and 10000.00.
        for (String bad : new String[] {
            eur(rows(33)) + "}", eur("") + "}", eur(A) + ",\"offers\":null}", eur(A) + ",\"offers\":[" + A + "]}",
            eur(A) + "} x", eur(A) + ",\"currency\":\"EUR\"}", eur(A).replace("EUR", "USD") + "}",
            eur(A.replace("\"a\"", "\"a@@b\"")) + "}", eur(A.replace("\"1.99\"", "1.99")) + "}",
            eur(A.replace("1.99", "1.9")) + "}", eur(A.replace("1.99", "01.99")) + "}",
            eur(A.replace("1.99", "10000.00")) + "}",
        }) {
            assertNull(bad, HostedPriceRules.param(bad, "en"));
        }
    }

    @Test public void orderAndTicketTakeOnlyWhatTheCheckoutAccepts() {
        HostedPayRules.Order order = HostedPayRules.order(
                "{\"roleId\":\"0\",\"roleID\":123,\"skip\":{\"x\":[true]},\"productId\":\"jade.pack-60_a\"}");
        assertEquals("123", order.guid);
        assertEquals("guid=123&product=jade.pack-60_a", HostedPayRules.form(order));
        // The orders that give null are: a leading zero, a 20-digit id, a product with a leading
        // space, "@@" in a product, a 65-character product, a repeated roleId, trailing text and a
        // top-level array.
        for (String bad : new String[] {
            "{\"roleId\":\"01\",\"productId\":\"a\"}", "{\"roleId\":\"12345678901234567890\",\"productId\":\"a\"}",
            "{\"roleId\":\"1\",\"productId\":\" a\"}", "{\"roleId\":\"1\",\"productId\":\"a@@b\"}",
            "{\"roleId\":\"1\",\"productId\":\"" + "a".repeat(65) + "\"}",
            "{\"roleId\":\"1\",\"roleId\":null,\"productId\":\"a\"}", "{\"roleId\":\"1\",\"productId\":\"a\"} x", "[]",
        }) {
            assertNull(bad, HostedPayRules.order(bad));
        }
        String main = "M".repeat(42) + "-", realm = "r".repeat(42) + "_";
        assertEquals(main, HostedPayRules.ticket(main, null));
        assertEquals(realm, HostedPayRules.ticket(main, new String[] {"5", realm}));
        assertNull(HostedPayRules.ticket(main, new String[] {realm}));
        assertNull(HostedPayRules.ticket(main + "=", null));
        assertNull(HostedPayRules.ticket("M".repeat(42) + "+", null));
    }

    @Test public void checkoutReplyIsAnHttpsAddressOrAToastKey() {
        assertNull(HostedPayRules.problem(200, "PRODUCT"));
        assertEquals("err_login", HostedPayRules.problem(401, ""));
        assertEquals("err_rate", HostedPayRules.problem(429, ""));
        assertEquals("err_product", HostedPayRules.problem(409, " product\n"));
        assertEquals("err_debt", HostedPayRules.problem(409, "DEBT"));
        assertEquals("err_unavailable", HostedPayRules.problem(409, "OTHER"));
        assertEquals("err_unavailable", HostedPayRules.problem(500, "PRODUCT"));
        String url = "https://pay.jade.example:8443/pay/order/1?guid=1&product=a";
        assertEquals(url, HostedPayRules.checkoutUrl(url + "\n"));
        for (String bad : new String[] {
            "", "http://pay.jade.example/", "https://user@pay.jade.example/", "https://pay.jade.example/a b",
            "javascript:alert(1)//https://x", "https://pay.jade.example/" + "a".repeat(2048),
        }) {
            assertNull(bad, HostedPayRules.checkoutUrl(bad));
        }
    }
}
