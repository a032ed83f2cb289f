/*
 * Builds a modal dialog that shows the account's confirmed and pending email addresses and lets
 * the user submit a new address. For a guest session, it also collects a new password, so that a
 * successful link turns the guest into a password account. Showing the dialog at once sends a
 * status-only request; the link button validates the input first and then sends the address. Each
 * request runs HostedLogin.email on its own thread and posts the result back to the UI thread,
 * where showState renders it and say shows a keyed message. The busy flag blocks a second
 * submission while one is in flight.
 */
package jade.hosted;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/** Email binding and guest-upgrade dialog. */
final class HostedEmailDialog {
    private final Activity activity;
    private final String origin;
    private final Dialog dialog;
    private final HostedLoginStyle style;
    private final TextView message;
    private final TextView status;
    private final EditText email;
    private final EditText password;
    private final EditText confirm;
    private final TextView buttonText;
    private final View button;
    private final String language;
    /**
     * Credentials sent with each request; secret is replaced by the new password after a guest
     * upgrade succeeds.
     */
    private String login;
    private String secret;
    /**
     * Decides whether the password fields are shown and validated; it becomes false after a
     * successful upgrade.
     */
    private boolean guest;
    private boolean busy;
    /**
     * The session array must have at least three elements: [0] is compared with "guest", [1] is
     * the login and [2] is the secret.
     */
    HostedEmailDialog(Activity activity, String origin, String[] session) {
        this.activity = activity;
        this.origin = origin;
        this.login = session[1];
        this.secret = session[2];
        this.guest = session[0].equals("guest");
        this.language = HostedLoginScreen.language(activity);
        style = new HostedLoginStyle(activity);
        dialog = HostedLoginStyle.dialog(activity);
        FrameLayout scrim = new FrameLayout(activity);
        scrim.setBackgroundDrawable(style.scrim());
        scrim.setFocusable(true);
        scrim.setFocusableInTouchMode(true);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundDrawable(style.horizonCard());
        panel.setPadding(style.dp(24f), style.horizonTop(), style.dp(24f), style.dp(20f));
        scrim.setClipChildren(false);
        TextView title = style.text(18f, HostedLoginStyle.TEXT, true);
        title.setText(localized("email_title"));
        panel.addView(title);
        status = style.text(14f, HostedLoginStyle.TEXT, false);
        status.setLineSpacing(style.px(2f), 1f);
        status.setText(localized("email_loading"));
        panel.addView(status, HostedLoginStyle.linear(-1, -2, style.dp(12f)));
        // Only guests see the note explaining the upgrade.
        if (guest) {
            TextView note = style.text(13f, HostedLoginStyle.TEXT_SECONDARY, false);
            note.setLineSpacing(style.px(2f), 1f);
            note.setText(localized("email_guest"));
            panel.addView(note, HostedLoginStyle.linear(-1, -2, style.dp(10f)));
        }
        int fieldHeight = style.dp(44f);
        int gap = style.dp(10f);
        email = style.input(15f);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        email.setTypeface(Typeface.DEFAULT);
        // Email input is capped at 254 characters, and the password fields below at 160.
        email.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)});
        email.setHint(localized("hint_new_email"));
        panel.addView(email, HostedLoginStyle.linear(-1, fieldHeight, style.dp(14f)));
        password = style.input(15f);
        confirm = style.input(15f);
        for (EditText textField : new EditText[]{password, confirm}) {
            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            textField.setTypeface(Typeface.DEFAULT);
            textField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
            // Password and confirmation fields exist for every session but are shown only for
            // guests.
            textField.setVisibility(guest ? View.VISIBLE : View.GONE);
            panel.addView(textField, HostedLoginStyle.linear(-1, fieldHeight, gap));
        }
        password.setHint(localized("hint_new_password"));
        confirm.setHint(localized("hint_confirm"));
        // All three fields get the same background and horizontal padding once they have been
        // created.
        for (EditText textField : new EditText[]{email, password, confirm}) {
            textField.setBackgroundDrawable(style.field(false));
            textField.setPadding(style.dp(14f), 0, style.dp(14f), 0);
        }
        message = style.text(13f, HostedLoginStyle.ERROR_TEXT, false);
        message.setLineSpacing(style.px(2f), 1f);
        message.setPadding(style.dp(12f), style.dp(8f), style.dp(12f), style.dp(8f));
        message.setVisibility(View.GONE);
        panel.addView(message, HostedLoginStyle.linear(-1, -2, gap));
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = style.text(14f, HostedLoginStyle.TEXT_SECONDARY, true);
        cancel.setText(localized("email_close"));
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackgroundDrawable(style.quietButton());
        cancel.setClickable(true);
        buttonText = style.text(14f, 0xffffffff, true);
        buttonText.setText(localized("button_link"));
        buttonText.setGravity(Gravity.CENTER);
        buttonText.setSingleLine(true);
        buttonText.setEllipsize(TextUtils.TruncateAt.END);
        buttonText.setPadding(style.dp(8f), 0, style.dp(8f), 0);
        buttonText.setBackgroundDrawable(style.primaryButton());
        buttonText.setClickable(true);
        button = buttonText;
        // Weights of 0.8 and 1.6 give cancel one third and the action button two thirds of the
        // row, less the 8 dp margin.
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, -1, 0.8f);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, -1, 1.6f);
        actionParams.leftMargin = style.dp(8f);
        actions.addView(cancel, cancelParams);
        actions.addView(button, actionParams);
        panel.addView(actions, HostedLoginStyle.linear(-1, style.dp(44f), style.dp(18f)));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The panel is as wide as the screen less 16 dp on each side, up to 420 dp; a 360 dp
        // screen gives 328 dp.
        int width = Math.min(metrics.widthPixels - style.dp(16f) * 2, style.dp(420f));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(width, -2, Gravity.CENTER);
        panelParams.topMargin = style.horizonRoom();
        ScrollView scroller = new ScrollView(activity);
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setClipChildren(false);
        scroller.setClipToPadding(false);
        scroller.addView(panel);
        scrim.addView(scroller, panelParams);
        dialog.setContentView(scrim);
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { dialog.dismiss(); } });
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { link(); } });
        // Dismissing the dialog clears both password fields, so a typed password is gone the next
        // time the dialog is shown.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface current) {
                password.setText("");
                confirm.setText("");
            }
        });
    }

    void show() {
        HostedLoginStyle.show(activity, dialog);
        // A null email makes this a status-only query; the status line shows the loading text
        // until the result arrives.
        request(null, null);
    }

    /**
     * Checks run in order: email, then password, then confirmation. Only the first problem found
     * is kept.
     */
    private void link() {
        if (busy) return;
        final String newEmail = email.getText().toString().trim();
        final String newPassword = guest ? password.getText().toString() : null;
        String problem = HostedLoginRules.emailProblem(newEmail);
        if (problem == null && guest) {
            problem = HostedLoginRules.passwordProblem(newPassword);
            if (problem == null) problem = HostedLoginRules.confirmProblem(newPassword, confirm.getText().toString());
        }
        // An invalid entry shows its message and sends nothing.
        if (problem != null) { say(problem, false); return; }
        request(newEmail, newPassword);
    }

    private void request(final String newEmail, final String newPassword) {
        // The second argument picks the busy label, which is shown only while an address is being
        // linked.
        setBusy(true, newEmail != null);
        // The guest's new password is stored before the request is sent, whether or not the
        // request then succeeds.
        if (newPassword != null) HostedLogin.rememberGuestPassword(activity, origin, newPassword);
        // Credentials are read on the UI thread before the worker starts, because a successful
        // upgrade later replaces the secret.
        final String capturedLogin = login;
        final String capturedSecret = secret;
        new Thread(new Runnable() { public void run() {
            String[] result = null;
            // This default stays for unexpected exceptions. An AuthFailure supplies its own key,
            // and an IOException maps to err_network.
            String problem = "err_unavailable";
            try {
                result = HostedLogin.email(origin, capturedLogin, capturedSecret, newEmail, newPassword);
                problem = null;
            } catch (HostedLogin.AuthFailure failure) { problem = failure.key; }
            catch (IOException failure) { problem = "err_network"; }
            catch (Exception failure) {}
            final String[] finalResult = result;
            final String finalProblem = problem;
            activity.runOnUiThread(new Runnable() { public void run() {
                // A result that arrives after the dialog was dismissed is discarded, except a
                // successful guest upgrade, which still secures the session.
                if (!dialog.isShowing() && (finalResult == null || newPassword == null)) return;
                // A successful guest upgrade that arrives after dismissal also reaches this point
                // and updates the hidden views.
                setBusy(false, false);
                if (finalResult == null) {
                    say(finalProblem, false);
                    // When the status query fails, the status line drops the loading text and
                    // shows the no-email text.
                    if (newEmail == null) status.setText(localized("email_none"));
                    return;
                }
                // After an upgrade, the secured session is recorded and the dialog switches to
                // non-guest mode, with later requests using the new password as the secret.
                if (newPassword != null) {
                    HostedLogin.guestSecured(activity, origin, capturedLogin, newPassword);
                    secret = newPassword; guest = false;
                    password.setVisibility(View.GONE); confirm.setVisibility(View.GONE);
                    password.setText(""); confirm.setText("");
                }
                showState(finalResult);
                // Only a link request clears the email field and shows the sent confirmation; a
                // status query just refreshes the status line.
                if (newEmail != null) { email.setText(""); say("email_sent", true); }
            }});
        }}, "jade-https-email").start();
    }

    /**
     * value[0] is the confirmed address and value[1] the pending one. With both set, two lines
     * appear; with both empty, the no-email text is shown.
     */
    private void showState(String[] value) {
        StringBuilder text = new StringBuilder();
        if (!value[0].isEmpty()) text.append(localized("email_confirmed")).append(": ").append(value[0]);
        if (!value[1].isEmpty()) {
            if (text.length() > 0) text.append('\n');
            text.append(localized("email_pending")).append(": ").append(value[1]);
        }
        status.setText(text.length() == 0 ? localized("email_none") : text.toString());
    }

    private void say(String key, boolean ok) {
        message.setText(localized(key));
        message.setTextColor(ok ? HostedLoginStyle.TEXT : HostedLoginStyle.ERROR_TEXT);
        // Success and error messages differ in text colour and fill, while the key always goes
        // through localization.
        message.setBackgroundDrawable(style.rounded(ok ? 0x1f2e9e78 : HostedLoginStyle.ERROR_FILL, 0, 8f));
        // Padding is set again after the background is changed, because a new background can reset
        // a view's padding.
        message.setPadding(style.dp(12f), style.dp(8f), style.dp(12f), style.dp(8f));
        message.setVisibility(View.VISIBLE);
    }

    /**
     * Enables or disables the button and all three fields together, so the input cannot change
     * while a request is in flight.
     */
    private void setBusy(boolean value, boolean emailRequest) {
        busy = value;
        button.setEnabled(!value);
        button.setAlpha(value ? .6f : 1f);
        for (View field : new View[]{email, password, confirm}) field.setEnabled(!value);
        buttonText.setText(localized(value && emailRequest ? "busy_link" : "button_link"));
        // Starting a request hides any earlier message, so a stale error is not shown next to the
        // new result.
        if (value) message.setVisibility(View.GONE);
    }

    /**
     * Each key is looked up for the language read once, when the dialog was built.
     */
    private String localized(String key) { return HostedLoginText.get(language, key); }
}
