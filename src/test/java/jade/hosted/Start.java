/*
 * Prints two launches of UnityPlayerActivity. The first, a fresh start, shows the setup screen and
 * waits for its resource check. The second, from Game.launched(), reports whether the start cover
 * is present and answers the game's jniCall queries. It then opens the login screen, taps the
 * guest link, waits for the sign-in and the prices, pays, and prints the toast, the checkout
 * address and every message kept by UnityPlayer.
 */
package jade.hosted;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.wanmei.zhuxian.UnityPlayerActivity;
import com.wm.shh.zx.PlatformHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: UnityPlayerActivity against the stand-in server, printing what its screen
 * shows. The game's part (its Java calls) is played as the game would; nothing more. Not a test:
 * run it with the start command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Game.obbDir();
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).create();
        ResourceScreen screen = Game.find(game.get(), ResourceScreen.class);
        print("Setup screen", screen.status, screen.detail);
        game.start().resume().visible();
        // The action button becomes visible only once the resource check has finished, so it
        // serves as the signal that the check is done.
        Game.until("the resource check", () -> screen.action.getVisibility() == View.VISIBLE);
        print("Resource check", screen.status, screen.detail, screen.action);
        game.destroy();

        System.out.println("\n-- A start with the resources an earlier start installed --");
        game = Game.launched();
        System.out.println("Unity player shown under the start cover: "
                + (Game.find(game.get(), ResourceSplash.class) != null));
        System.out.println("Game asks getGameVersion, getServerListPath: "
                + PlatformHelper.jniCall("getGameVersion", "") + ", "
                + PlatformHelper.jniCall("getServerListPath", ""));

        HostedLogin.login(game.get());
        // HostedLogin keeps its login screen in a private field, read here through Game.field with
        // no instance. The wait ends once that field has been set.
        Game.until("the login screen", () -> Game.field(HostedLogin.class, null, "screen") != null);
        HostedLoginScreen login = (HostedLoginScreen) Game.field(HostedLogin.class, null, "screen");
        print("Login screen", (TextView) Game.field(HostedLoginScreen.class, login, "buttonText"),
                (TextView) Game.field(HostedLoginScreen.class, login, "guest"));
        System.out.println("(the player taps the guest link)");
        ((View) Game.field(HostedLoginScreen.class, login, "guest")).performClick();
        Game.until("the sign-in", () -> Game.message("OnLoginSuccess") != null);
        Game.until("the prices", () -> Game.message("OnUrgfRechargeInfoRet") != null);

        HostedPay.pay(game.get(), "{\"roleId\":\"1001\",\"productId\":\"jade.pack.60\"}");
        // peek leaves the intent queued, so getNextStartedActivity below can still take it and
        // print its address.
        Game.until("the checkout", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Browser opens: "
                + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

        System.out.println("\nThe game received:");
        // Each entry is {object, method, message}, printed here as object.method(message).
        for (String[] message : UnityPlayer.messages) {
            System.out.println("  " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
        game.destroy();
    }

    private static void print(String title, TextView... views) {
        System.out.println(title + ":");
        for (TextView view : views) System.out.println("  " + view.getText());
    }
}
