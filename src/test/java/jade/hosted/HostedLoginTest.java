/*
 * Drives the hosted login screen end to end under Robolectric. Each test launches the game
 * activity, opens HostedLogin's screen, and reads or sets its private views by reflection through
 * Game.field, so the field names used here must match HostedLoginScreen. The first test registers
 * a fresh account, restarts with a wrong saved password, then signs in as a guest. Other tests
 * check how HTTP statuses map to message keys, and how the primary button looks pressed and at
 * rest.
 */
package jade.hosted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.wanmei.zhuxian.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HostedLoginTest {
    @Test public void screenSignsInAndTheNextStartUsesTheSavedLogin() throws Exception {
        ActivityController<UnityPlayerActivity> game = Game.launched();
        HostedLogin.login(game.get());
        // screen() reads HostedLogin's static screen field, which is null until the screen opens
        // and again after sign-in.
        Game.until("the login screen", () -> screen() != null);
        assertTrue(((Dialog) Game.field(HostedLoginScreen.class, screen(), "dialog")).isShowing());
        // The start cover must have lifted for the login, judged by its JadeResources log line,
        // before the screen's clicks are checked.
        Game.until("the cover to lift", () -> ShadowLog.getLogsForTag("JadeResources").stream()
                .anyMatch(log -> log.msg.startsWith("Start cover lifts (login)")));

        click("button");
        shows("err_name_empty");
        // The empty-name refusal does not leave the screen busy, so later clicks are still
        // handled.
        assertFalse((Boolean) Game.field(HostedLoginScreen.class, screen(), "busy"));

        // A name built from System.nanoTime keeps repeated runs from reusing an account name.
        String name = "p" + System.nanoTime();
        type("name", name);
        // The forgot action needs only a name typed to reach forgot_sent.
        click("forgot");
        Game.until("forgot_sent", () -> shown("forgot_sent"));

        click("registerTab");
        // The email is derived from the unique name, so it is new each run as well.
        type("email", name + "@mail.example");
        type("password", "secret1");
        type("confirm", "secret1");
        click("button");
        signedIn();

        game = Game.restarted(game);

        // A saved login that the server refuses opens the screen with the reason and the name.
        HostedLoginStore.saveLogin(game.get().getFilesDir(), HostedRoute.origin(), HostedLoginStore.LOGIN, name,
                "wrong-secret");
        HostedLogin.login(game.get());
        Game.until("the login screen", () -> screen() != null);
        Game.until("err_credentials", () -> shown("err_credentials"));
        assertEquals(name, ((TextView) view("name")).getText().toString());
        // Typing the same wrong password by hand brings the same refusal as the saved one.
        type("password", "wrong-secret");
        click("button");
        Game.until("err_credentials", () -> shown("err_credentials"));

        // Clears the earlier OnLoginSuccess so that signedIn() can only be satisfied by the guest
        // sign-in.
        UnityPlayer.messages.clear();
        click("guest");
        signedIn();
        game.destroy();
    }

    @Test public void refusalsMapToKeys() {
        // Each status maps by form: 401 and 403 mean different things for guest than for login or
        // register, and unlisted statuses such as 302 or 500 fall back to err_unavailable.
        assertEquals("err_invalid", HostedLogin.problem("login", 400));
        assertEquals("err_credentials", HostedLogin.problem("login", 401));
        assertEquals("err_guest_rejected", HostedLogin.problem("guest", 401));
        assertEquals("err_register_closed", HostedLogin.problem("register", 403));
        assertEquals("err_guest_closed", HostedLogin.problem("guest", 403));
        assertEquals("err_taken", HostedLogin.problem("register", 409));
        assertEquals("err_rate", HostedLogin.problem("login", 429));
        assertEquals("err_unavailable", HostedLogin.problem("login", 302));
        assertEquals("err_unavailable", HostedLogin.problem("forgot", 500));
    }

    @SuppressWarnings("unchecked")
    @Test public void styledButtonIsDimmedAtRestAndPlainWhenPressed() throws Exception {
        // Swaps HostedLoginStyle's static art for one holding a blank 8x8 "button-primary" bitmap
        // with zero insets; the finally block puts the original back so other tests are
        // unaffected.
        Field shared = HostedLoginStyle.class.getDeclaredField("art");
        shared.setAccessible(true);
        Object kept = shared.get(null);
        HostedLoginStyle.Art art = new HostedLoginStyle.Art();
        ((Map<String, Bitmap>) Game.field(HostedLoginStyle.Art.class, art, "bitmaps"))
                .put("button-primary", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ((Map<String, int[]>) Game.field(HostedLoginStyle.Art.class, art, "insets")).put("button-primary", new int[4]);
        shared.set(null, art);
        try {
            Drawable button = new HostedLoginStyle(RuntimeEnvironment.getApplication()).primaryButton();
            button.setState(new int[] {android.R.attr.state_pressed});
            // Pressed, the current drawable has no color filter; at rest it carries one, which is
            // the dimming.
            assertNull(filter(button.getCurrent()));
            button.setState(new int[0]);
            assertNotNull(filter(button.getCurrent()));
        } finally {
            shared.set(null, kept);
        }
    }

    private static Object filter(Drawable sliced) {
        // Reads the color filter from the private paint of the Sliced drawable that the state list
        // currently shows.
        return ((Paint) Game.field(HostedLoginStyle.Sliced.class, sliced, "paint")).getColorFilter();
    }

    private static void signedIn() {
        // Success needs both the OnLoginSuccess message and the screen being closed.
        Game.until("the sign-in", () -> Game.message("OnLoginSuccess") != null && screen() == null);
        // The message is digits, a tab, then word characters or hyphens, for example "42\tab-c".
        assertTrue(Game.message("OnLoginSuccess").matches("\\d+\t[\\w-]+"));
        assertNotNull(HostedLogin.paymentSession());
    }

    private static HostedLoginScreen screen() {
        return (HostedLoginScreen) Game.field(HostedLogin.class, null, "screen");
    }

    private static View view(String name) {
        return (View) Game.field(HostedLoginScreen.class, screen(), name);
    }

    private static void click(String name) {
        view(name).performClick();
    }

    private static void type(String name, String text) {
        ((TextView) view(name)).setText(text);
    }

    private static boolean shown(String key) {
        String language = (String) Game.field(HostedLoginScreen.class, screen(), "language");
        // The error must be visible and match HostedLoginText for the screen's own language, so
        // the check holds whichever language the screen picked.
        return view("error").getVisibility() == View.VISIBLE
                && HostedLoginText.get(language, key).contentEquals(((TextView) view("error")).getText());
    }

    private static void shows(String key) {
        assertTrue(key, shown(key));
    }
}
