/*
 * Tests the account menu of a signed-in game: linking an e-mail to a guest, restarts that sign in
 * from the stored login, logging out and switching accounts, and how e-mail refusals map to
 * message keys. Dialogs come from ShadowDialog, and their views are found by the visible text or
 * hint in the activity's language. For that reason, activity must point at the current start
 * before menu or text run. HostedLoginStore is read back after each step to see what the next
 * start will use.
 */
package jade.hosted;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wanmei.zhuxian.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class HostedAccountTest {
    /**
     * Set after every start and restart, because menu and text read it.
     */
    private Activity activity;

    @Test public void accountMenuLogsOutSwitchesAndSecuresAGuestWithAnEmail() throws Exception {
        ActivityController<UnityPlayerActivity> game = Game.signedIn();
        activity = game.get();
        String origin = HostedRoute.origin();
        // Entry 1 of the stored login is kept so it can be compared after securing and after
        // restarting.
        String guest = HostedLoginStore.loadLogin(activity.getFilesDir(), origin)[1];
        Dialog menu = menu();
        assertNotNull(view(menu, text("menu_guest")));
        view(menu, text("menu_email")).performClick();
        Dialog email = ShadowDialog.getLatestDialog();
        TextView status = view(email, text("email_loading"));
        assertNotNull(status);
        // The dialog first shows the loading text and is polled until it reports no e-mail.
        Game.until("the e-mail state", () -> status.getText().toString().equals(text("email_none")));

        TextView link = view(email, text("button_link"));
        view(email, text("hint_new_email")).setText("nobody");
        link.performClick();
        // A malformed address sends no request: the button stays enabled and the format error
        // shows.
        assertTrue("no request", link.isEnabled());
        assertEquals(View.VISIBLE, view(email, text("err_email_format")).getVisibility());

        view(email, text("hint_new_email")).setText("me@mail.example");
        view(email, text("hint_new_password")).setText("secret12");
        view(email, text("hint_confirm")).setText("secret12");
        link.performClick();
        Game.until("the link", () -> view(email, text("email_sent")) != null);
        assertEquals(text("email_pending") + ": me@mail.example", status.getText().toString());
        // Linking rewrites the stored login to LOGIN, with the same guest entry and the chosen
        // password.
        assertArrayEquals(new String[] {HostedLoginStore.LOGIN, guest, "secret12"},
                HostedLoginStore.loadLogin(activity.getFilesDir(), origin));
        email.dismiss();
        view(menu, text("menu_email")).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        TextView state = view(again, text("email_loading"));
        // Reopening loads the state from the start again; it returns the pending address and no
        // login error.
        Game.until("the e-mail state again", () -> !state.getText().toString().equals(text("email_loading")));
        assertEquals(text("email_pending") + ": me@mail.example", state.getText().toString());
        assertNull(view(again, text("err_email_login")));
        again.dismiss();
        menu.dismiss();

        // The next start signs in as the secured login without a screen.
        game = Game.restarted(game);
        activity = game.get();
        menu = menu();
        // After the restart, the menu names the guest entry, because the secured login was used
        // without a screen.
        assertNotNull(view(menu, guest));
        HostedRealmSession session = (HostedRealmSession) Game.field(HostedLogin.class, null, "session");
        String list = HostedServerDirectory.path(origin);
        // The directory served at the game's path is the session's complete list, which differs
        // from the public one.
        assertEquals(session.completeDirectory, get(list));
        assertNotEquals(session.publicDirectory, session.completeDirectory);
        // A successful connect shows the game port is listening before logout.
        new Socket("127.0.0.1", GameTlsBridge.CLIENT_PORT).close();

        view(menu, text("menu_logout")).performClick();
        Game.until("OnLogout", () -> Game.message("OnLogout") != null);
        assertFalse(menu.isShowing());
        assertNull(HostedLoginStore.loadLogin(activity.getFilesDir(), origin));
        // Logging out serves the public list again and closes the game port.
        assertEquals(session.publicDirectory, get(list));
        try {
            new Socket("127.0.0.1", GameTlsBridge.CLIENT_PORT).close();
            fail("the game port is still open");
        } catch (IOException closed) {
            // Expected: the bridge is gone.
        }

        menu = menu();
        // With no login the menu shows menu_none. Switch opens the login screen, and dismissing it
        // clears HostedLogin's screen field.
        assertNotNull(view(menu, text("menu_none")));
        view(menu, text("menu_switch")).performClick();
        Game.until("the login screen", () -> Game.field(HostedLogin.class, null, "screen") != null);
        ((HostedLoginScreen) Game.field(HostedLogin.class, null, "screen")).dismiss();
        Game.until("the login screen to close", () -> Game.field(HostedLogin.class, null, "screen") == null);
        game.destroy();
    }

    @Test public void aGuestSecuredOnlyOnTheServerSignsInWithItsChosenPassword() throws Exception {
        ActivityController<UnityPlayerActivity> game = Game.signedIn();
        activity = game.get();
        String origin = HostedRoute.origin();
        String[] guest = HostedLoginStore.loadLogin(activity.getFilesDir(), origin);
        HostedLogin.rememberGuestPassword(activity, origin, "secret12");
        // email is called with a null fourth value and the new password, and returns two empty
        // strings. The restart then signs in with the remembered password and stores the guest as
        // LOGIN.
        assertArrayEquals(new String[] {"", ""}, HostedLogin.email(origin, guest[1], guest[2], null, "secret12"));
        game = Game.restarted(game);
        activity = game.get();
        assertArrayEquals(new String[] {HostedLoginStore.LOGIN, guest[1], "secret12"},
                HostedLoginStore.loadLogin(activity.getFilesDir(), origin));
        game.destroy();
    }

    @Test public void aGuestClosingTheDialogDuringTheUpgradeIsStillSecured() throws Exception {
        ActivityController<UnityPlayerActivity> game = Game.signedIn();
        activity = game.get();
        String origin = HostedRoute.origin();
        String guest = HostedLoginStore.loadLogin(activity.getFilesDir(), origin)[1];
        Dialog menu = menu();
        view(menu, text("menu_email")).performClick();
        Dialog email = ShadowDialog.getLatestDialog();
        TextView status = view(email, text("email_loading"));
        Game.until("the e-mail state", () -> status.getText().toString().equals(text("email_none")));
        view(email, text("hint_new_email")).setText("me@mail.example");
        view(email, text("hint_new_password")).setText("secret12");
        view(email, text("hint_confirm")).setText("secret12");
        view(email, text("button_link")).performClick();
        // Dismissing right after the click does not stop the link: the stored login still becomes
        // LOGIN for the same guest.
        email.dismiss();
        Game.until("the secured login", () -> HostedLoginStore.LOGIN.equals(
                HostedLoginStore.loadLogin(activity.getFilesDir(), origin)[0]));
        assertEquals(guest, HostedLoginStore.loadLogin(activity.getFilesDir(), origin)[1]);
        menu.dismiss();
        game.destroy();
    }

    @Test public void emailRefusalsBecomeTheirOwnKeys() throws Exception {
        try {
            HostedLogin.email(HostedRoute.origin(), "nobody", "wrong-password", null, null);
            fail("a refused e-mail request returned");
        } catch (HostedLogin.AuthFailure refused) {
            // Wrong credentials come back as err_email_login, and problem maps status 400 to the
            // format key and 403 to the closed key.
            assertEquals("err_email_login", refused.key);
        }
        assertEquals("err_email_format", HostedLogin.problem("email", 400));
        assertEquals("err_email_closed", HostedLogin.problem("email", 403));
    }

    private Dialog menu() {
        HostedLogin.account(activity);
        // Until the menu appears, getLatestDialog may be null or an older dialog, so the wait
        // looks for the title, and view accepts a null dialog.
        Game.until("the account menu", () -> view(ShadowDialog.getLatestDialog(), text("menu_title")) != null);
        return ShadowDialog.getLatestDialog();
    }

    private String text(String key) {
        return HostedLoginText.get(HostedLoginScreen.language(activity), key);
    }

    /** The dialog's text view showing, or hinting, the given text. */
    private static TextView view(Dialog dialog, String text) {
        return dialog == null ? null : view(dialog.getWindow().getDecorView(), text);
    }

    private static TextView view(View view, String text) {
        // A view matches on its text or on its hint, which lets the empty input fields be found by
        // their hint keys.
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || ((TextView) view).getHint() != null && text.equals(((TextView) view).getHint().toString()))) {
            return (TextView) view;
        }
        // Children are searched depth first in order, so the first match in layout order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = view(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String get(String url) throws IOException {
        // This reads the directory through the same URL the game uses, not over a raw socket.
        try (InputStream body = new URL(url).openStream()) {
            return new String(body.readAllBytes(), "UTF-8");
        }
    }
}
