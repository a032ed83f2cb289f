/*
 * Holds the player-facing payment messages in English and Russian, keyed by the string constants
 * below, and looks them up by language. The static block fills both tables once at class load
 * through t, which rejects any key registered twice. get reads one table and falls back from
 * Russian to English to the bare key, and keys exposes a read-only view of one table's key set.
 */
package jade.hosted;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class HostedPayText {
  static final String OPENING = "opening";
  static final String BUSY = "busy";
  static final String ERR_LOGIN = "err_login";
  static final String ERR_RATE = "err_rate";
  static final String ERR_CLOSED = "err_closed";
  static final String ERR_CHARACTER = "err_character";
  static final String ERR_PRODUCT = "err_product";
  static final String ERR_DEBT = "err_debt";
  static final String ERR_UNAVAILABLE = "err_unavailable";
  static final String ERR_NETWORK = "err_network";
  static final String ERR_ORDER = "err_order";
  static final String ERR_BROWSER = "err_browser";

  /**
   * Both tables are written only during static initialisation and only read afterwards; each
   * successful t call adds its key to both, so they share one key set.
   */
  private static final Map<String, String> EN = new HashMap<String, String>();
  private static final Map<String, String> RU = new HashMap<String, String>();

  static {
    t(OPENING, "Opening the payment page…", "Открываем страницу оплаты…");
    t(BUSY, "The payment page is already opening.",
        "Страница оплаты уже открывается.");
    t(ERR_LOGIN,
        "Your login has expired. Log out, log in again and retry the purchase.",
        "Срок входа истёк. Выйдите, войдите снова и повторите покупку.");
    t(ERR_RATE,
        "Too many purchase attempts. Wait a minute and try again.",
        "Слишком много попыток покупки. Подождите минуту и попробуйте снова.");
    t(ERR_CLOSED, "The shop is closed at the moment.",
        "Магазин сейчас закрыт.");
    t(ERR_CHARACTER,
        "This character cannot buy on this account. Log in with the "
            + "character's account.",
        "Этот персонаж не может совершать покупки с этого аккаунта. "
            + "Войдите в аккаунт персонажа.");
    t(ERR_PRODUCT, "This package is not for sale.",
        "Этот набор не продаётся.");
    t(ERR_DEBT,
        "Another character of this account has an open refund debt. Only "
            + "that character can buy until it is paid.",
        "У другого персонажа этого аккаунта есть долг после возврата. "
            + "Пока он не погашен, покупать может только этот персонаж.");
    t(ERR_UNAVAILABLE,
        "The shop is not available right now. Try again in a few minutes.",
        "Магазин сейчас недоступен. Попробуйте через несколько минут.");
    t(ERR_NETWORK,
        "No connection to the server. Check your internet connection and "
            + "try again.",
        "Нет соединения с сервером. Проверьте подключение к интернету "
            + "и попробуйте снова.");
    t(ERR_ORDER,
        "This purchase could not be prepared. Restart the game and try "
            + "again.",
        "Не удалось подготовить покупку. Перезапустите игру "
            + "и попробуйте снова.");
    t(ERR_BROWSER,
        "No browser was found to open the payment page.",
        "Не найден браузер, чтобы открыть страницу оплаты.");
  }

  private HostedPayText() {}

  private static void t(String key, String en, String ru) {
    // A non-null return from put means the key was already present, so class initialisation fails
    // rather than silently replacing a message; the short-circuit leaves RU unwritten in that
    // case, which is moot once loading fails.
    if (EN.put(key, en) != null || RU.put(key, ru) != null) {
      throw new IllegalStateException(key);
    }
  }

  static String get(String language, String key) {
    // Only the exact code "ru" selects Russian; null, "en" or any other code, such as "de", reads
    // the English table.
    Map<String, String> table = "ru".equals(language) ? RU : EN;
    String value = table.get(key);
    if (value == null) {
      value = EN.get(key);
    }
    // A key absent from both tables, for example "err_missing", is returned as itself rather than
    // as null.
    return value != null ? value : key;
  }

  static Set<String> keys(String language) {
    return Collections.unmodifiableSet(
        ("ru".equals(language) ? RU : EN).keySet());
  }
}
