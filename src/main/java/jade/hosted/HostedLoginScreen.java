/*
 * Builds and runs a dialog form for signing in, registering, entering as guest or requesting a
 * password reset, all laid out in code. The constructor builds the views, wires their listeners,
 * selects login mode and may show a starting message; `show()` must then be called to display it.
 * User actions go through `attempt` or `requestReset`, which check the form with
 * `HostedLoginRules` and then hand off to the `Listener`, leaving the form busy. The host ends the
 * busy state by calling `fail` or `info`. State held in `action`, `language`, `errorKey`,
 * `informative`, `reveal` and `busy` is turned back into visible text by `applyTexts`.
 */
package jade.hosted;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class HostedLoginScreen {
    /**
     * Private preferences file and key that hold the user's language choice; `language()` reads
     * them and `saveLanguage` writes them.
     */
    private static final String PREFERENCES = "jade-hosted-login";
    private static final String LANGUAGE = "language";
    /**
     * Field codes returned by `fieldOf` and used by `markFields` to pick the highlighted input; 0
     * means no field is highlighted.
     */
    private static final int NAME = 1;
    private static final int PASSWORD = 2;
    private static final int CONFIRM = 3;
    private static final int EMAIL = 4;

    /**
     * Host callbacks: `submit` gets "login", "register" or "guest", with null name and password
     * for guest and a null email unless registering; `forgot` gets the trimmed, checked name;
     * `dismissed` runs after the password fields are cleared.
     */
    interface Listener {
        void submit(String action, String name, String password, String email);
        void forgot(String name);
        void dismissed();
    }

    private final Activity activity;
    private final Listener listener;
    private final HostedLoginStyle style;
    private final Dialog dialog;
    private final EditText name;
    private final EditText password;
    private final EditText confirm;
    private final EditText email;
    private final TextView error;
    private final TextView buttonText;
    private final HostedLoginStyle.Spinner spinner;
    private final View button;
    private final TextView forgot;
    private final TextView loginTab;
    private final TextView registerTab;
    private final TextView rule;
    private final TextView showPassword;
    private final TextView note;
    private final TextView guest;
    private final TextView english;
    private final TextView russian;
    private final ScrollView scroll;
    private final int fieldPadding;
    /**
     * Current tab, only "login" or "register"; guest sign-in passes "guest" straight to `attempt`
     * and never changes this.
     */
    private String action = "login";
    private String language;
    /**
     * Key of the message on show, or null when it is hidden; `applyTexts` translates it again, so
     * a language switch also re-renders the message.
     */
    private String errorKey;
    /**
     * Cleared by `explain` on guest errors; nothing shown sets it back, so the guest link stays
     * hidden for the life of this screen.
     */
    private boolean guestAvailable = true;
    /**
     * True only while an `info` message is showing; `showError` resets it to false, which drives
     * neutral colours and no field highlight.
     */
    private boolean informative;
    private boolean reveal;
    private boolean busy;

    HostedLoginScreen(Activity activity, String prefill, String initialError, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        language = language(activity);
        style = new HostedLoginStyle(activity);
        dialog = HostedLoginStyle.dialog(activity);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Compact when the height in dp is under 440; for example, 800 px at density 2 is 400 dp,
        // so the smaller control sizes are used.
        boolean compact = metrics.heightPixels / metrics.density < 440f;
        boolean landscape = metrics.widthPixels > metrics.heightPixels;
        int controlHeight = style.dp(compact ? 36 : 42);
        int gap = style.dp(compact ? 11 : 12);
        fieldPadding = style.dp(12);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundDrawable(style.scrim());
        root.setClipChildren(false);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(style.dp(24), 0, style.dp(24), style.dp(18));

        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBackgroundDrawable(style.segmentTrack());
        loginTab = style.segment(14);
        registerTab = style.segment(14);
        HostedLoginStyle.track(loginTab, 0.04f);
        HostedLoginStyle.track(registerTab, 0.04f);
        // Both tabs have weight 1 and zero width, so they split the track equally; the register
        // tab adds an 8 dp gap on its left.
        LinearLayout.LayoutParams registerParams = weighted(style.dp(compact ? 28 : 34));
        registerParams.leftMargin = style.dp(8);
        tabs.addView(loginTab, weighted(style.dp(compact ? 28 : 34)));
        tabs.addView(registerTab, registerParams);
        body.addView(tabs, HostedLoginStyle.linear(-1, -2));

        name = style.input(14);
        // The visible-password variation with the no-suggestions flag keeps the keyboard from
        // offering word suggestions for the name while still showing the text.
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        name.setTypeface(Typeface.DEFAULT);
        name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(254) });
        if (prefill != null) name.setText(prefill);
        body.addView(name, HostedLoginStyle.linear(-1, controlHeight, style.dp(compact ? 11 : 16)));

        rule = style.text(11.5f, HostedLoginStyle.TEXT_SECONDARY, false);
        rule.setSingleLine(true);
        rule.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(rule, HostedLoginStyle.linear(-1, -2, style.dp(4)));

        email = style.input(14);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        email.setTypeface(Typeface.DEFAULT);
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        email.setFilters(new InputFilter[] { new InputFilter.LengthFilter(254) });
        body.addView(email, HostedLoginStyle.linear(-1, controlHeight, gap));

        // No input type is set here; `applyReveal`, called from `show()`, sets it for both
        // password fields.
        password = style.input(14);
        password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(160) });
        showPassword = style.text(13, HostedLoginStyle.TEXT_SECONDARY, true);
        showPassword.setGravity(Gravity.CENTER);
        showPassword.setPadding(style.dp(12), 0, style.dp(12), 0);
        showPassword.setBackgroundDrawable(style.quietButton());
        showPassword.setClickable(true);
        FrameLayout passwordFrame = new FrameLayout(activity);
        passwordFrame.addView(password, new FrameLayout.LayoutParams(-1, -1));
        // The show/hide toggle sits over the right end of the password field, and `markFields`
        // gives the password 96 dp of right padding so typed text stays clear of it.
        passwordFrame.addView(showPassword, new FrameLayout.LayoutParams(-2, -1, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        body.addView(passwordFrame, HostedLoginStyle.linear(-1, controlHeight, gap));

        forgot = style.text(13, HostedLoginStyle.LINK, true);
        forgot.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        forgot.setSingleLine(true);
        forgot.setPadding(style.dp(8), 0, style.dp(8), 0);
        forgot.setBackgroundDrawable(style.quietButton());
        forgot.setClickable(true);
        LinearLayout.LayoutParams forgotParams = new LinearLayout.LayoutParams(-2, style.dp(28));
        forgotParams.topMargin = style.dp(4);
        forgotParams.gravity = Gravity.RIGHT;
        // The negative margin cancels the link's own 8 dp right padding, so its text lines up with
        // the field edge above.
        forgotParams.rightMargin = -style.dp(8);
        body.addView(forgot, forgotParams);

        confirm = style.input(14);
        confirm.setFilters(new InputFilter[] { new InputFilter.LengthFilter(160) });
        confirm.setImeOptions(EditorInfo.IME_ACTION_DONE);
        body.addView(confirm, HostedLoginStyle.linear(-1, controlHeight, gap));

        error = style.text(13, HostedLoginStyle.ERROR_TEXT, false);
        error.setBackgroundDrawable(style.rounded(HostedLoginStyle.ERROR_FILL, 0, 8));
        error.setPadding(style.dp(12), style.dp(8), style.dp(12), style.dp(8));
        error.setLineSpacing(style.px(2), 1f);
        error.setVisibility(View.GONE);
        body.addView(error, HostedLoginStyle.linear(-1, -2, gap));

        LinearLayout buttonContent = new LinearLayout(activity);
        buttonContent.setOrientation(LinearLayout.HORIZONTAL);
        buttonContent.setGravity(Gravity.CENTER);
        buttonContent.setBackgroundDrawable(style.primaryButton());
        buttonContent.setClickable(true);
        spinner = new HostedLoginStyle.Spinner(activity, style.px(2), 0xffffffff);
        spinner.setVisibility(View.GONE);
        LinearLayout.LayoutParams spinnerParams = HostedLoginStyle.linear(style.dp(16), style.dp(16));
        spinnerParams.rightMargin = style.dp(10);
        buttonContent.addView(spinner, spinnerParams);
        buttonText = style.text(13.5f, HostedLoginStyle.TEXT, true);
        buttonText.setSingleLine(true);
        buttonText.setAllCaps(true);
        HostedLoginStyle.track(buttonText, 0.14f);
        buttonContent.addView(buttonText);
        // The whole row, spinner and label together, acts as the button, so its click handler,
        // enabled state and alpha cover both.
        button = buttonContent;
        body.addView(button, HostedLoginStyle.linear(-1, style.dp(compact ? 38 : 44), style.dp(compact ? 12 : 14)));

        note = style.text(11.5f, HostedLoginStyle.TEXT_SECONDARY, false);
        note.setGravity(Gravity.CENTER);
        note.setLineSpacing(style.px(2), 1f);
        body.addView(note, HostedLoginStyle.linear(-1, -2, style.dp(compact ? 9 : 10)));

        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        guest = style.text(13, HostedLoginStyle.LINK, true);
        guest.setGravity(Gravity.CENTER_VERTICAL);
        guest.setSingleLine(true);
        guest.setEllipsize(TextUtils.TruncateAt.END);
        guest.setPadding(style.dp(8), 0, style.dp(8), 0);
        guest.setBackgroundDrawable(style.quietButton());
        guest.setClickable(true);
        LinearLayout languageSwitch = new LinearLayout(activity);
        languageSwitch.setOrientation(LinearLayout.HORIZONTAL);
        languageSwitch.setBackgroundDrawable(style.languageTrack());
        languageSwitch.setPadding(style.dp(2), style.dp(2), style.dp(2), style.dp(2));
        english = style.segment(13);
        english.setText("English");
        russian = style.segment(13);
        russian.setText("Русский");
        english.setContentDescription("English");
        russian.setContentDescription("Русский язык");
        english.setPadding(style.dp(12), 0, style.dp(12), 0);
        russian.setPadding(style.dp(12), 0, style.dp(12), 0);
        languageSwitch.addView(english, HostedLoginStyle.linear(-2, style.dp(24)));
        languageSwitch.addView(russian, HostedLoginStyle.linear(-2, style.dp(24)));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundDrawable(style.horizonCard());
        scroll.addView(body);
        int horizontalMargin = style.dp(12);
        int available = metrics.widthPixels - horizontalMargin * 2;
        // In landscape the card is 39.5% of screen width, clamped to 340–420 dp; in portrait it is
        // 400 dp. Either way it is capped by the screen width minus the margins. Example: 2000 px
        // at density 2 gives 790 px, within 680–840, so 790 px.
        int cardWidth = Math.min(available, landscape
                ? Math.max(style.dp(340), Math.min(style.dp(420), Math.round(metrics.widthPixels * 0.395f)))
                : style.dp(400));
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                cardWidth,
                -2,
                landscape ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
        scrollParams.topMargin = Math.max(style.horizonRoom(), style.dp(36));
        scrollParams.bottomMargin = style.dp(landscape ? 40 : 12);
        root.addView(scroll, scrollParams);

        // In landscape the guest link and language switch are pinned to the bottom corners of the
        // root, outside the card; in portrait they share a footer row inside the scrolling body.
        if (landscape) {
            FrameLayout.LayoutParams guestParams = new FrameLayout.LayoutParams(
                    -2, style.dp(30), Gravity.LEFT | Gravity.BOTTOM);
            guestParams.leftMargin = style.dp(17);
            guestParams.bottomMargin = style.dp(26);
            root.addView(guest, guestParams);
            FrameLayout.LayoutParams languageParams = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.RIGHT | Gravity.BOTTOM);
            languageParams.rightMargin = style.dp(25);
            languageParams.bottomMargin = style.dp(28);
            root.addView(languageSwitch, languageParams);
        } else {
            // Weight 1 gives the guest link the leftover width, so long text ellipsizes before
            // pushing the language switch; the -8 dp margin offsets its padding.
            LinearLayout.LayoutParams guestParams = new LinearLayout.LayoutParams(0, style.dp(30), 1f);
            guestParams.leftMargin = -style.dp(8);
            footer.addView(guest, guestParams);
            footer.addView(languageSwitch, HostedLoginStyle.linear(-2, -2));
            body.addView(footer, HostedLoginStyle.linear(-1, -2, style.dp(compact ? 10 : 14)));
        }

        // The prefill is set before `wire`, so it does not trigger the clearing watcher.
        // `select("login")` matches the starting `action`, so it clears no message, and `explain`
        // runs last so a starting error stays visible.
        dialog.setContentView(root);
        wire();
        select("login");
        if (initialError != null) explain(initialError);
    }

    /**
     * Any failure reading preferences counts as no stored choice; `HostedLoginText.pick` then
     * chooses between the stored value and the system language.
     */
    static String language(Context context) {
        String preferred;
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            preferred = preferences.getString(LANGUAGE, null);
        } catch (Exception ignored) {
            preferred = null;
        }
        return HostedLoginText.pick(preferred, Locale.getDefault().getLanguage());
    }

    /**
     * The write goes through `apply()` and any exception is swallowed, so a failed save only means
     * the choice is lost next time.
     */
    private static void saveLanguage(Context context, String value) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            preferences.edit().putString(LANGUAGE, value).apply();
        } catch (Exception ignored) {
        }
    }

    private LinearLayout.LayoutParams weighted(int height) {
        LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(0, height);
        result.weight = 1f;
        return result;
    }

    /**
     * Tab and language clicks are ignored while busy. The submit button and guest link rely on
     * `attempt`'s own busy check, and the other controls are disabled by `setBusy`.
     */
    private void wire() {
        loginTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { if (!busy) select("login"); }
        });
        registerTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { if (!busy) select("register"); }
        });
        english.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { if (!busy) setLanguage("en"); }
        });
        russian.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { if (!busy) setLanguage("ru"); }
        });
        showPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                reveal = !reveal;
                applyReveal();
                applyTexts();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { attempt(action); }
        });
        guest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { attempt("guest"); }
        });
        forgot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { requestReset(); }
        });
        // Done, Go or an Enter key release submits the current mode. Other actions, such as Next
        // on the password field in register mode, return false so the default focus move still
        // happens.
        TextView.OnEditorActionListener submit = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    attempt(action);
                    return true;
                }
                return false;
            }
        };
        password.setOnEditorActionListener(submit);
        confirm.setOnEditorActionListener(submit);

        // Any edit hides the current message, informative ones included, unless a request is in
        // flight.
        TextWatcher clear = new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int removed, int added) { }
            public void onTextChanged(CharSequence text, int start, int removed, int added) { }
            public void afterTextChanged(Editable text) {
                if (!busy && errorKey != null) showError(null);
            }
        };
        name.addTextChangedListener(clear);
        password.addTextChangedListener(clear);
        confirm.addTextChangedListener(clear);
        email.addTextChangedListener(clear);

        // Password and confirmation are wiped on every dismissal, so they do not survive if this
        // screen is shown again; then the host is told.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface ignored) {
                password.setText("");
                confirm.setText("");
                listener.dismissed();
            }
        });
    }

    /**
     * Input types for the password fields are first set here, which is why `show()` must run
     * before the form is used.
     */
    void show() {
        applyReveal();
        HostedLoginStyle.show(activity, dialog);
    }

    void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Busy is ended first so that `setBusy(false)` restores the button label and re-enables
     * controls; `explain` then shows the key with its side effects.
     */
    void fail(String key) {
        setBusy(false);
        explain(key);
    }

    /**
     * `showError` resets `informative`, so the flag is set after it, and `applyTexts` re-styles
     * the message in neutral colours with no field highlighted.
     */
    void info(String key) {
        setBusy(false);
        showError(key);
        informative = true;
        applyTexts();
    }

    /**
     * Applies key-specific side effects before showing the message. A closed registration switches
     * back to the login tab. Guest errors hide the guest link. Bad credentials clear the password
     * and focus it; this runs with `errorKey` already null from `attempt`, so the watcher has
     * nothing to clear.
     */
    private void explain(String key) {
        if ("err_register_closed".equals(key)) select("login");
        if ("err_guest_closed".equals(key) || "err_guest_rejected".equals(key)) guestAvailable = false;
        if ("err_credentials".equals(key)) {
            password.setText("");
            password.requestFocus();
        }
        showError(key);
        applyTexts();
    }

    /**
     * Name and email are trimmed but passwords are not, and email is read only when registering. A
     * problem key from `formProblem` is shown without submitting. On success, busy stays true
     * until the host calls `fail` or `info`.
     */
    private void attempt(String operation) {
        if (busy) return;
        String savedName = name.getText().toString().trim();
        String savedPassword = password.getText().toString();
        String savedEmail = operation.equals("register") ? email.getText().toString().trim() : null;
        String problem = HostedLoginRules.formProblem(operation, savedName, savedPassword, confirm.getText().toString(), savedEmail);
        if (problem != null) {
            showError(problem);
            return;
        }
        showError(null);
        hideKeyboard();
        setBusy(true);
        buttonText.setText(HostedLoginText.get(language, operation.equals("guest") ? "busy_guest" :
                operation.equals("register") ? "busy_register" : "busy_login"));
        listener.submit(operation,
                operation.equals("guest") ? null : savedName,
                operation.equals("guest") ? null : savedPassword,
                savedEmail);
    }

    /**
     * An empty name yields "err_forgot_name" and focuses the field; otherwise `nameProblem` checks
     * it. On success the main button shows the reset label, although `action` itself is unchanged.
     */
    private void requestReset() {
        if (busy) return;
        String savedName = name.getText().toString().trim();
        String problem = savedName.isEmpty() ? "err_forgot_name"
                : HostedLoginRules.nameProblem(savedName, false);
        if (problem != null) {
            showError(problem);
            if (savedName.isEmpty()) name.requestFocus();
            return;
        }
        showError(null);
        hideKeyboard();
        setBusy(true);
        buttonText.setText(translate("busy_forgot"));
        listener.forgot(savedName);
    }

    /**
     * The message is cleared only on an actual tab change. Leaving register empties the
     * confirmation, and the password's IME action is Next in register mode (on to the
     * confirmation) but Done in login mode (submit).
     */
    private void select(String value) {
        boolean changed = !value.equals(action);
        action = value;
        style.select(loginTab, value.equals("login"));
        style.select(registerTab, value.equals("register"));
        boolean register = value.equals("register");
        rule.setVisibility(register ? View.VISIBLE : View.GONE);
        email.setVisibility(register ? View.VISIBLE : View.GONE);
        forgot.setVisibility(register ? View.GONE : View.VISIBLE);
        confirm.setVisibility(register ? View.VISIBLE : View.GONE);
        password.setImeOptions(register ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
        if (!register) confirm.setText("");
        if (changed) showError(null);
        applyTexts();
    }

    private void setLanguage(String value) {
        language = value;
        saveLanguage(activity, value);
        applyTexts();
    }

    /**
     * Rebuilds every visible string from `language`, `action`, `reveal` and `errorKey`, so it can
     * run after any state change. The button label is left alone while busy to keep the progress
     * text. The guest link uses INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void applyTexts() {
        boolean register = action.equals("register");
        style.choose(english, language.equals("en"));
        style.choose(russian, language.equals("ru"));
        loginTab.setText(translate("tab_login"));
        registerTab.setText(translate("tab_register"));
        name.setHint(translate(register ? "hint_name" : "hint_name_or_email"));
        email.setHint(translate("hint_email"));
        forgot.setText(translate("forgot_link"));
        password.setHint(translate(register ? "hint_new_password" : "hint_password"));
        confirm.setHint(translate("hint_confirm"));
        rule.setText(translate("rule_name"));
        showPassword.setText(translate(reveal ? "hide" : "show"));
        if (!busy) buttonText.setText(translate(register ? "button_register" : "button_login"));
        note.setText(translate(register ? "register_tip" : "remember"));
        guest.setText(translate("guest_link"));
        guest.setVisibility(register || !guestAvailable ? View.INVISIBLE : View.VISIBLE);
        if (errorKey != null) error.setText(translate(errorKey));
        error.setVisibility(errorKey == null ? View.GONE : View.VISIBLE);
        styleMessage();
        markFields();
    }

    /**
     * Replaces the message background, colour and padding on each call, choosing the neutral fill
     * when `informative` is set.
     */
    private void styleMessage() {
        error.setBackgroundDrawable(style.rounded(informative ? 0x1f2f6a55 : HostedLoginStyle.ERROR_FILL, 0, 6));
        error.setTextColor(informative ? HostedLoginStyle.TEXT : HostedLoginStyle.ERROR_TEXT);
        error.setPadding(style.dp(12), style.dp(8), style.dp(12), style.dp(8));
    }

    /**
     * Every call resets `informative`, so `info` must set it again afterwards. A null key hides
     * the message and highlight; a non-null key also scrolls the submit button into view.
     */
    private void showError(String key) {
        errorKey = key;
        informative = false;
        styleMessage();
        if (key != null) error.setText(translate(key));
        error.setVisibility(key == null ? View.GONE : View.VISIBLE);
        markFields();
        if (key != null) revealButton();
    }

    /**
     * Posted so it runs after layout. The button's bottom is summed with each ancestor's top up to
     * the scroll view to get its position in the content. It scrolls only downward: with bottom
     * 900, 8 dp = 16 and height 600, the target is 316, used only if the current scroll is below
     * 316.
     */
    private void revealButton() {
        scroll.post(new Runnable() {
            public void run() {
                int bottom = button.getBottom();
                View child = button;
                while (true) {
                    View parent = (View) child.getParent();
                    if (parent == null || parent == scroll) break;
                    bottom += parent.getTop();
                    child = parent;
                }
                int target = bottom + style.dp(8) - scroll.getHeight();
                if (target > scroll.getScrollY()) scroll.smoothScrollTo(0, target);
            }
        });
    }

    /**
     * Email errors in login mode move to the name field, since the email field is hidden there.
     * Padding is set again after each background change because a new background drawable can
     * replace the view's padding.
     */
    private void markFields() {
        int field = informative ? 0 : fieldOf(errorKey);
        if (field == EMAIL && !action.equals("register")) field = NAME;
        name.setBackgroundDrawable(style.field(field == NAME));
        email.setBackgroundDrawable(style.field(field == EMAIL));
        password.setBackgroundDrawable(style.field(field == PASSWORD));
        confirm.setBackgroundDrawable(style.field(field == CONFIRM));
        name.setPadding(fieldPadding, 0, fieldPadding, 0);
        email.setPadding(fieldPadding, 0, fieldPadding, 0);
        password.setPadding(fieldPadding, 0, style.dp(96), 0);
        confirm.setPadding(fieldPadding, 0, fieldPadding, 0);
    }

    /**
     * The email check comes first and excludes "err_email_login" and "err_email_closed", which map
     * to no field; unknown keys also give 0.
     */
    private static int fieldOf(String key) {
        if (key == null) return 0;
        if (key.startsWith("err_email_") && !key.equals("err_email_login") &&
                !key.equals("err_email_closed")) return EMAIL;
        if (key.equals("err_forgot_name")) return NAME;
        if (key.startsWith("err_name_") || key.equals("err_taken")) return NAME;
        if (key.startsWith("err_password_")) return PASSWORD;
        if (key.equals("err_confirm")) return CONFIRM;
        return 0;
    }

    /**
     * Changing the input type can move the cursor and change the typeface, so the selection end is
     * saved and restored when still within the text, and the default typeface is set again.
     */
    private void applyReveal() {
        int flags = InputType.TYPE_CLASS_TEXT | (reveal
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText[] fields = new EditText[] { password, confirm };
        for (int i = 0; i < fields.length; ++i) {
            EditText field = fields[i];
            int selection = field.getSelectionEnd();
            field.setInputType(flags);
            field.setTypeface(Typeface.DEFAULT);
            if (selection >= 0 && selection <= field.length()) field.setSelection(selection);
        }
        showPassword.setContentDescription(translate(reveal ? "hide" : "show"));
    }

    /**
     * All inputs and switches are disabled while busy; only the switch-like controls are dimmed to
     * 0.5, and the button to 0.85. Leaving busy calls `applyTexts` to restore the normal button
     * label.
     */
    private void setBusy(boolean value) {
        busy = value;
        spinner.setVisibility(value ? View.VISIBLE : View.GONE);
        button.setEnabled(!value);
        button.setAlpha(value ? 0.85f : 1f);
        View[] disabled = new View[] { name, email, password, confirm, showPassword,
                loginTab, registerTab, english, russian, guest, forgot };
        for (int i = 0; i < disabled.length; ++i) disabled[i].setEnabled(!value);
        View[] dimmed = new View[] { loginTab, registerTab, english, russian, guest, forgot };
        for (int i = 0; i < dimmed.length; ++i) dimmed[i].setAlpha(value ? 0.5f : 1f);
        if (!value) applyTexts();
    }

    /**
     * Hides the keyboard for whichever dialog view has focus; if nothing is focused or the service
     * is missing, nothing happens, and any exception is ignored.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focused = dialog.getCurrentFocus();
            if (manager != null && focused != null) {
                manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    private String translate(String key) {
        return HostedLoginText.get(language, key);
    }

}
