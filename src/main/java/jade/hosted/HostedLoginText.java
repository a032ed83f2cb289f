/*
 * Supplies the English and Russian texts of a login and account screen, looked up by the string
 * keys declared as constants here. The static initializer fills two maps through text(), which
 * stops class loading if a key is registered twice. get() reads one map and returns the key itself
 * when nothing matches, so callers never receive null. pick() chooses a language code from an
 * explicit choice or a device language tag, and keys() exposes the registered keys read-only. All
 * state is static and is only written during class initialization.
 */
package jade.hosted;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class HostedLoginText {
    /**
     * The two language codes are both the values pick() returns and the selectors that get() and
     * keys() test. Any other value, null included, falls to the English table.
     */
    static final String EN = "en";
    static final String RU = "ru";

    /**
     * Each constant is a map key whose value is its own name in lower case. Because get() returns
     * an unknown key unchanged, a mistyped key appears on screen as raw text such as "tab_login"
     * rather than raising an error.
     */
    static final String TAB_LOGIN = "tab_login";
    static final String TAB_REGISTER = "tab_register";
    static final String HINT_NAME = "hint_name";
    static final String HINT_PASSWORD = "hint_password";
    static final String HINT_NEW_PASSWORD = "hint_new_password";
    static final String HINT_CONFIRM = "hint_confirm";
    static final String RULE_NAME = "rule_name";
    static final String SHOW = "show";
    static final String HIDE = "hide";
    static final String BUTTON_LOGIN = "button_login";
    static final String BUTTON_REGISTER = "button_register";
    static final String BUSY_LOGIN = "busy_login";
    static final String BUSY_REGISTER = "busy_register";
    static final String BUSY_GUEST = "busy_guest";
    static final String GUEST_LINK = "guest_link";
    static final String REMEMBER = "remember";
    static final String REGISTER_TIP = "register_tip";
    static final String HINT_NAME_OR_EMAIL = "hint_name_or_email";
    static final String HINT_EMAIL = "hint_email";
    static final String FORGOT_LINK = "forgot_link";
    static final String FORGOT_SENT = "forgot_sent";
    static final String BUSY_FORGOT = "busy_forgot";
    static final String ERR_FORGOT_NAME = "err_forgot_name";
    static final String MENU_TITLE = "menu_title";
    static final String MENU_NONE = "menu_none";
    static final String MENU_GUEST = "menu_guest";
    static final String MENU_SAVED = "menu_saved";
    static final String MENU_HELP = "menu_help";
    static final String MENU_LOGOUT = "menu_logout";
    static final String MENU_SWITCH = "menu_switch";
    static final String MENU_CANCEL = "menu_cancel";
    static final String MENU_EMAIL = "menu_email";
    static final String EMAIL_TITLE = "email_title";
    static final String EMAIL_LOADING = "email_loading";
    static final String EMAIL_NONE = "email_none";
    static final String EMAIL_CONFIRMED = "email_confirmed";
    static final String EMAIL_PENDING = "email_pending";
    static final String EMAIL_GUEST = "email_guest";
    static final String HINT_NEW_EMAIL = "hint_new_email";
    static final String BUTTON_LINK = "button_link";
    static final String BUSY_LINK = "busy_link";
    static final String EMAIL_SENT = "email_sent";
    static final String EMAIL_CLOSE = "email_close";
    static final String ERR_NAME_EMPTY = "err_name_empty";
    static final String ERR_NAME_SHORT = "err_name_short";
    static final String ERR_NAME_LONG = "err_name_long";
    static final String ERR_NAME_CYRILLIC = "err_name_cyrillic";
    static final String ERR_NAME_SPACE = "err_name_space";
    static final String ERR_NAME_CHARS = "err_name_chars";
    static final String ERR_NAME_START = "err_name_start";
    static final String ERR_NAME_RESERVED = "err_name_reserved";
    static final String ERR_PASSWORD_EMPTY = "err_password_empty";
    static final String ERR_PASSWORD_SHORT = "err_password_short";
    static final String ERR_PASSWORD_LONG = "err_password_long";
    static final String ERR_CONFIRM = "err_confirm";
    static final String ERR_TAKEN = "err_taken";
    static final String ERR_CREDENTIALS = "err_credentials";
    static final String ERR_EMAIL_EMPTY = "err_email_empty";
    static final String ERR_EMAIL_FORMAT = "err_email_format";
    static final String ERR_EMAIL_LOGIN = "err_email_login";
    static final String ERR_EMAIL_CLOSED = "err_email_closed";
    static final String ERR_INVALID = "err_invalid";
    static final String ERR_RATE = "err_rate";
    static final String ERR_UNAVAILABLE = "err_unavailable";
    static final String ERR_NETWORK = "err_network";
    static final String ERR_REGISTER_CLOSED = "err_register_closed";
    static final String ERR_GUEST_CLOSED = "err_guest_closed";
    static final String ERR_GUEST_REJECTED = "err_guest_rejected";
    static final String ERR_START = "err_start";

    /**
     * Both maps are written only by text() from the static block. Class initialization completes
     * before any other thread can use the class, so later reads see the full contents without
     * locking.
     */
    private static final Map<String, String> ENGLISH = new HashMap<>();
    private static final Map<String, String> RUSSIAN = new HashMap<>();

    static {
        // Each call registers one key in both languages at once, so the two maps always hold the
        // same key set. A repeated key throws IllegalStateException inside the initializer, which
        // reaches the first caller as ExceptionInInitializerError.
        text(TAB_LOGIN, "Log in", "Войти");
        text(TAB_REGISTER, "Create account", "Создать аккаунт");
        text(HINT_NAME, "Account name", "Имя аккаунта");
        text(HINT_PASSWORD, "Password", "Пароль");
        // The limits quoted in these texts are plain wording, not checks. Changing a limit means
        // editing both languages of every text that states it: this hint, RULE_NAME, and the
        // ERR_NAME_SHORT, ERR_NAME_LONG, ERR_PASSWORD_SHORT and ERR_PASSWORD_LONG messages.
        text(HINT_NEW_PASSWORD, "Password (at least 5 characters)", "Пароль (не менее 5 символов)");
        text(HINT_CONFIRM, "Repeat password", "Повторите пароль");
        text(RULE_NAME, "3–32 characters: Latin a–z, 0–9 and . _ -", "3–32 символа: латиница a–z, 0–9 и . _ -");
        text(SHOW, "Show", "Показать");
        text(HIDE, "Hide", "Скрыть");
        text(BUTTON_LOGIN, "Log in", "Войти");
        text(BUTTON_REGISTER, "Create account", "Создать аккаунт");
        text(BUSY_LOGIN, "Logging in…", "Вход…");
        text(BUSY_REGISTER, "Creating account…", "Создание аккаунта…");
        text(BUSY_GUEST, "Logging in as guest…", "Вход как гость…");
        text(GUEST_LINK, "Play as guest on this device", "Играть как гость на этом устройстве");
        text(REMEMBER, "You stay logged in on this device until you log out.", "Вход сохраняется на этом устройстве, пока вы не выйдете из аккаунта.");
        text(REGISTER_TIP, "With your e-mail you can log in on other devices and reset a forgotten password.", "По e-mail можно входить на других устройствах и сбрасывать забытый пароль.");
        text(HINT_NAME_OR_EMAIL, "Account name or e-mail", "Имя аккаунта или e-mail");
        text(HINT_EMAIL, "E-mail (for login and password reset)", "Адрес e-mail (для входа и сброса пароля)");
        text(FORGOT_LINK, "Forgot password?", "Забыли пароль?");
        // The wording deliberately does not say whether the account exists or has an e-mail, so
        // the same text fits every outcome of a reset request.
        text(FORGOT_SENT, "If this account has a confirmed e-mail, we sent a reset link to it. Also check your spam folder.", "Если у аккаунта есть подтверждённый e-mail, мы отправили на него ссылку для сброса. Проверьте и папку «Спам».");
        text(BUSY_FORGOT, "Requesting reset link…", "Запрос ссылки…");
        text(ERR_FORGOT_NAME, "Enter your account name or e-mail above first.", "Сначала введите выше имя аккаунта или e-mail.");
        text(MENU_TITLE, "Account", "Аккаунт");
        text(MENU_NONE, "No login is saved on this device.", "На этом устройстве нет сохранённого входа.");
        text(MENU_GUEST, "This device plays with its own guest account. Guest progress is lost if the app is uninstalled or its data is cleared.", "Это устройство играет под собственным гостевым аккаунтом. Прогресс гостя пропадёт при удалении приложения или очистке его данных.");
        text(MENU_SAVED, "Logged in as", "Вы вошли как");
        text(MENU_HELP, "Log out to return to the login screen, or switch to a different account.", "Выйдите, чтобы вернуться к экрану входа, или смените аккаунт.");
        text(MENU_LOGOUT, "Log out", "Выйти");
        text(MENU_SWITCH, "Switch account", "Сменить аккаунт");
        text(MENU_CANCEL, "Cancel", "Отмена");
        text(MENU_EMAIL, "E-mail", "Почта");
        text(EMAIL_TITLE, "Account e-mail", "E-mail аккаунта");
        text(EMAIL_LOADING, "Checking…", "Проверка…");
        text(EMAIL_NONE, "No e-mail is linked yet. Link one to log in on other devices and reset a forgotten password.", "E-mail пока не привязан. Привяжите его, чтобы входить на других устройствах и сбрасывать забытый пароль.");
        text(EMAIL_CONFIRMED, "Confirmed e-mail", "Подтверждённый e-mail");
        text(EMAIL_PENDING, "Waiting for confirmation, check your mailbox and spam folder", "Ожидает подтверждения, проверьте почту и папку «Спам»");
        text(EMAIL_GUEST, "Guest progress is tied to this device. Link an e-mail and choose a password to keep your characters on any device.", "Прогресс гостя привязан к этому устройству. Привяжите e-mail и задайте пароль, чтобы сохранить персонажей на любом устройстве.");
        text(HINT_NEW_EMAIL, "New e-mail address", "Новый адрес e-mail");
        text(BUTTON_LINK, "Send confirmation link", "Отправить ссылку");
        text(BUSY_LINK, "Sending…", "Отправка…");
        // The 48-hour window is only stated here. If the confirmation lifetime changes, both
        // translations must be changed by hand.
        text(EMAIL_SENT, "Link sent. Open it within 48 hours, then you can log in with this address.", "Ссылка отправлена. Откройте её в течение 48 часов, после этого можно входить по этому адресу.");
        text(EMAIL_CLOSE, "Close", "Закрыть");
        text(ERR_NAME_EMPTY, "Enter your account name.", "Введите имя аккаунта.");
        text(ERR_NAME_SHORT, "The account name needs at least 3 characters.", "Имя аккаунта должно содержать не менее 3 символов.");
        text(ERR_NAME_LONG, "The account name can have at most 32 characters.", "Имя аккаунта может содержать не более 32 символов.");
        text(ERR_NAME_CYRILLIC, "Use Latin letters (a–z) for the account name. Cyrillic letters are not supported.", "Используйте в имени аккаунта латинские буквы (a–z). Кириллица не поддерживается.");
        text(ERR_NAME_SPACE, "The account name cannot contain spaces. Use a dot, dash or underscore instead.", "Имя аккаунта не может содержать пробелы. Используйте точку, дефис или подчёркивание.");
        text(ERR_NAME_CHARS, "Only Latin letters a–z, digits, dot, dash and underscore are allowed in the account name.", "В имени аккаунта допустимы только латинские буквы a–z, цифры, точка, дефис и подчёркивание.");
        text(ERR_NAME_START, "The account name must start with a letter or a digit.", "Имя аккаунта должно начинаться с буквы или цифры.");
        // This message and the lowercase "g-" in it must stay consistent with the name rule shown
        // in RULE_NAME and the other ERR_NAME texts.
        text(ERR_NAME_RESERVED, "Names beginning with g- are reserved for guests. Choose another name.", "Имена, начинающиеся с g-, зарезервированы для гостей. Выберите другое имя.");
        text(ERR_PASSWORD_EMPTY, "Enter your password.", "Введите пароль.");
        text(ERR_PASSWORD_SHORT, "The password needs at least 5 characters.", "Пароль должен содержать не менее 5 символов.");
        text(ERR_PASSWORD_LONG, "The password can have at most 128 characters.", "Пароль может содержать не более 128 символов.");
        text(ERR_CONFIRM, "The two passwords do not match.", "Пароли не совпадают.");
        text(ERR_TAKEN, "This account name is already taken. Choose another name, or log in if the account is yours.", "Это имя аккаунта уже занято. Выберите другое имя или войдите, если аккаунт ваш.");
        text(ERR_CREDENTIALS, "Wrong account name, e-mail or password.", "Неверное имя аккаунта, e-mail или пароль.");
        text(ERR_EMAIL_EMPTY, "Enter your e-mail address.", "Введите адрес e-mail.");
        text(ERR_EMAIL_FORMAT, "This e-mail address is not valid. Check it and try again.", "Некорректный адрес e-mail. Проверьте его и попробуйте снова.");
        text(ERR_EMAIL_LOGIN, "Your saved login no longer works. Log out and log in again.", "Сохранённый вход больше не действует. Выйдите и войдите снова.");
        text(ERR_EMAIL_CLOSED, "E-mail is not available on this server yet.", "E-mail на этом сервере пока недоступен.");
        text(ERR_INVALID, "The server did not accept this account name or password. Check both and try again.", "Сервер не принял имя аккаунта или пароль. Проверьте их и попробуйте снова.");
        text(ERR_RATE, "Too many attempts. Wait a minute and try again.", "Слишком много попыток. Подождите минуту и попробуйте снова.");
        text(ERR_UNAVAILABLE, "The server is starting or under maintenance. Try again in a few minutes.", "Сервер запускается или на обслуживании. Попробуйте через несколько минут.");
        text(ERR_NETWORK, "No connection to the server. Check your internet connection and try again.", "Нет соединения с сервером. Проверьте подключение к интернету и попробуйте снова.");
        // The server-side refusal messages (closed registration, closed guest play, rejected
        // guest) each name a fallback action, so the screen can show them without extra guidance.
        text(ERR_REGISTER_CLOSED, "Account creation is closed on this server. Ask the organizer for an account.", "Создание аккаунтов на этом сервере закрыто. Попросите аккаунт у организатора.");
        text(ERR_GUEST_CLOSED, "Guest play is not available on this server. Log in or create an account.", "Гостевой вход на этом сервере недоступен. Войдите или создайте аккаунт.");
        text(ERR_GUEST_REJECTED, "The guest account of this device was not accepted. Log in or create an account.", "Гостевой аккаунт этого устройства не принят. Войдите или создайте аккаунт.");
        text(ERR_START, "Could not connect to the game. Restart the app and try again.", "Не удалось подключиться к игре. Перезапустите приложение и попробуйте снова.");
    }

    /**
     * The private constructor keeps the class a static holder; nothing creates instances.
     */
    private HostedLoginText() {
    }

    // Registers both translations of a key; a key may be registered only once.
    private static void text(String key, String english, String russian) {
        // Every value passed in is a non-null literal, so a non-null result from put means the key
        // was already present. Because || short-circuits, a duplicate found in ENGLISH skips the
        // RUSSIAN put, but the exception is thrown either way.
        if (ENGLISH.put(key, english) != null || RUSSIAN.put(key, russian) != null) {
            throw new IllegalStateException(key);
        }
    }

    static String get(String language, String key) {
        // RU.equals(language) is null-safe, so get(null, key) reads the English table.
        Map<String, String> table = RU.equals(language) ? RUSSIAN : ENGLISH;
        String text = table.get(key);
        // text() keeps both maps on the same keys, so a key missing from Russian is also missing
        // from English. The English retry then yields null too, and the key is returned. For
        // example, get("ru", "nope") returns "nope".
        if (text == null) {
            text = ENGLISH.get(key);
        }
        // Returning the key instead of null lets callers pass the result straight to a view
        // without a null check.
        return text != null ? text : key;
    }

    /**
     * An explicit "en" or "ru" always wins over the device tag. Any other language value, null or
     * something like "de", is ignored and the tag decides. For example, pick("de", "ru") returns
     * "ru", and pick(null, "UK") lowercases the tag to "uk" and returns "ru".
     */
    static String pick(String language, String tag) {
        if (EN.equals(language) || RU.equals(language)) {
            return language;
        }
        // Device languages in this list get Russian, all others English.
        String normalized = tag == null ? "" : tag.toLowerCase(Locale.ROOT);
        // The whole tag is compared with bare language codes. A regional tag such as "ru-RU"
        // lowercases to "ru-ru", equals none of them and therefore gets English; callers must pass
        // the language part alone.
        for (String code : new String[] {
            "ru", "uk", "be", "kk", "ky", "tg", "uz", "hy", "az", "tk"
        }) {
            if (normalized.equals(code)) {
                return RU;
            }
        }
        // Every tag not in the list, including the empty string, ends here with English.
        return EN;
    }

    /**
     * The table is chosen by the same rule as in get(): only "ru" selects Russian. Since both maps
     * share one key set, the result has the same contents for either language.
     */
    static Set<String> keys(String language) {
        Map<String, String> table = RU.equals(language) ? RUSSIAN : ENGLISH;
        // The set is an unmodifiable view backed by the map. Callers cannot add or remove keys
        // through it, and it stays stable because the map is never written after initialization.
        return Collections.unmodifiableSet(table.keySet());
    }
}
