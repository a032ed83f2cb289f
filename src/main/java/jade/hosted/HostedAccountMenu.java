/*
 * Builds a modal account menu on the owner activity and routes each button press to a Listener.
 * The constructor lays out a scrim panel holding a centred, scrollable card. The card shows a
 * title, then either the saved account's email or a guest or no-account note, then help text, an
 * optional email button, and a row of cancel, logout and switch buttons. The cancel button and the
 * dismiss method close the dialog. Every dismissal is then reported once through
 * Listener.dismissed.
 */
package jade.hosted;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class HostedAccountMenu {
  interface Listener {
    void switchAccount();
    void email();
    void logout();
    void dismissed();
  }

  private final Dialog dialog;
  private final Activity owner;
  private final TextView switchButton;
  private final TextView logoutButton;

  HostedAccountMenu(Activity owner, String[] user, final Listener listener) {
    this.owner = owner;
    String language = HostedLoginScreen.language(owner);
    HostedLoginStyle style = new HostedLoginStyle(owner);
    dialog = HostedLoginStyle.dialog(owner);
    FrameLayout panel = new FrameLayout(owner);
    panel.setBackgroundDrawable(style.scrim());
    LinearLayout card = new LinearLayout(owner);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackgroundDrawable(style.horizonCard());
    card.setPadding(style.dp(24), style.horizonTop(), style.dp(24), style.dp(20));
    panel.setClipChildren(false);
    TextView title = style.text(18, HostedLoginStyle.TEXT, true);
    title.setText(HostedLoginText.get(language, "menu_title"));
    card.addView(title);
    // user[0] marks the kind of account, and user[1] holds the email shown for a saved account; a
    // null array means there is no account at all.
    boolean guest = user != null && user[0].equals("guest");
    // Only a non-guest account shows the saved-account label and its email, kept to one line and
    // cut with an ellipsis at the end so a long address cannot widen the card.
    if (user != null && !guest) {
      TextView saved = style.text(12, HostedLoginStyle.TEXT_SECONDARY, false);
      saved.setText(HostedLoginText.get(language, "menu_saved"));
      card.addView(saved, HostedLoginStyle.linear(-2, -2, style.dp(14)));
      TextView email = style.text(17, HostedLoginStyle.TEXT, true);
      email.setText(user[1]);
      email.setSingleLine(true);
      email.setEllipsize(TextUtils.TruncateAt.END);
      card.addView(email, HostedLoginStyle.linear(-1, -2, style.dp(2)));
    } else {
      TextView guestTitle = style.text(14, HostedLoginStyle.TEXT, false);
      guestTitle.setLineSpacing(style.px(2), 1);
      // Both guests and the null case share this one text view, and only the text key differs.
      guestTitle.setText(HostedLoginText.get(language, guest ? "menu_guest" : "menu_none"));
      card.addView(guestTitle, HostedLoginStyle.linear(-1, -2, style.dp(14)));
    }
    TextView help = style.text(13, HostedLoginStyle.TEXT_SECONDARY, false);
    help.setLineSpacing(style.px(2), 1);
    help.setText(HostedLoginText.get(language, "menu_help"));
    card.addView(help, HostedLoginStyle.linear(-1, -2, style.dp(12)));
    TextView emailButton = null;
    // The email button appears for any user, guests included, but never when user is null.
    if (user != null) {
      emailButton = button(style, HostedLoginText.get(language, "menu_email"),
          style.secondaryButton(), HostedLoginStyle.TEXT);
      card.addView(emailButton, HostedLoginStyle.linear(-1, style.dp(40), style.dp(16)));
    }
    LinearLayout row = new LinearLayout(owner);
    row.setOrientation(LinearLayout.HORIZONTAL);
    TextView cancel = button(style, HostedLoginText.get(language, "menu_cancel"),
        style.quietButton(), HostedLoginStyle.TEXT_SECONDARY);
    logoutButton = button(style, HostedLoginText.get(language, "menu_logout"),
        style.secondaryButton(), HostedLoginStyle.TEXT);
    switchButton = button(style, HostedLoginText.get(language, "menu_switch"),
        style.primaryButton(), -1);
    // The weights share the row width left after the two 8dp gaps in the ratio 0.8 : 1 : 1.3. For
    // a 328dp row, 312dp remain, so cancel gets about 80dp, logout about 101dp and switch about
    // 131dp.
    row.addView(cancel, weighted(style, 0.8f, 0));
    row.addView(logoutButton, weighted(style, 1f, style.dp(8)));
    row.addView(switchButton, weighted(style, 1.3f, style.dp(8)));
    card.addView(row, HostedLoginStyle.linear(-1, style.dp(44), style.dp(20)));
    DisplayMetrics metrics = owner.getResources().getDisplayMetrics();
    int horizontal = style.dp(16);
    // The card is the screen width minus 16dp per side, capped at 420dp. For example, a 360dp-wide
    // screen gives 328dp.
    FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(Math.min(
        metrics.widthPixels - horizontal * 2, style.dp(420)), -2, Gravity.CENTER);
    placement.topMargin = style.horizonRoom();
    ScrollView scroll = new ScrollView(owner);
    scroll.setVerticalScrollBarEnabled(false);
    // With clipping off on the panel and the scroll view, anything the card draws outside its own
    // bounds, such as in the top margin, is not cut off.
    scroll.setClipChildren(false);
    scroll.setClipToPadding(false);
    scroll.addView(card);
    panel.addView(scroll, placement);
    dialog.setContentView(panel);
    // Dismissing here also fires the dismiss listener below, so cancel reaches the Listener only
    // as dismissed().
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View target) { dialog.dismiss(); }
    });
    // Logout, switch and email do not close the dialog themselves, so the Listener must call
    // dismiss() if the menu should go away.
    logoutButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View target) { listener.logout(); }
    });
    switchButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View target) { listener.switchAccount(); }
    });
    if (emailButton != null) {
      emailButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View target) { listener.email(); }
      });
    }
    // Every way the dialog closes, whether cancel, dismiss() or a system dismissal, passes through
    // this listener.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface ignored) {
        listener.dismissed();
      }
    });
  }

  private static TextView button(HostedLoginStyle style, String label,
                                 Drawable background, int color) {
    TextView button = style.text(14, color, true);
    button.setText(label);
    button.setGravity(Gravity.CENTER);
    button.setSingleLine(true);
    button.setEllipsize(TextUtils.TruncateAt.END);
    button.setPadding(style.dp(8), 0, style.dp(8), 0);
    button.setBackgroundDrawable(background);
    button.setClickable(true);
    return button;
  }

  /**
   * A width of 0 plus a weight lets LinearLayout size the button purely from its share of the row.
   * A height of -1 (MATCH_PARENT) fills the row's 44dp.
   */
  private static LinearLayout.LayoutParams weighted(HostedLoginStyle style, float weight,
                                                    int left) {
    LinearLayout.LayoutParams placement =
        new LinearLayout.LayoutParams(0, -1, weight);
    placement.leftMargin = left;
    return placement;
  }

  void show() {
    HostedLoginStyle.show(owner, dialog);
  }

  /**
   * The isShowing check avoids dismissing a dialog that is already closed.
   */
  void dismiss() {
    if (dialog.isShowing()) dialog.dismiss();
  }
}
