package jade.hosted;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.wanmei.zhuxian.UnityPlayerActivity;
import com.wm.shh.zx.JadeHeadPhotoUpload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private static final String ORDER = "{\"roleId\":\"77\",\"productId\":\"jade.pack.60\"}";

    @Test public void gameGetsThePriceTableInThePlayersLanguage() throws Exception {
        ActivityController<UnityPlayerActivity> game = Game.signedIn();
        Game.until("the prices", () -> Game.message("OnUrgfRechargeInfoRet") != null);
        assertEquals("jade.pack.60@@€0.99&&jade.pack.300@@€4.99&&jade.pack.980@@€14.99"
                + "&&jade.pack.1980@@€29.99&&jade.card.month@@€4.99", Game.message("OnUrgfRechargeInfoRet"));
        // Russian chosen on the login screen, then the next start signs in from the saved login.
        game.get().getSharedPreferences("jade-hosted-login", Context.MODE_PRIVATE).edit().putString("language", "ru").commit();
        // Cleared so that the wait below sees the price message from this sign-in rather than the
        // one already kept from the first.
        UnityPlayer.messages.clear();
        // commit() above is synchronous, so the saved language is already on disk when this
        // sign-in reads it.
        HostedLogin.login(game.get());
        Game.until("the Russian prices", () -> Game.message("OnUrgfRechargeInfoRet") != null);
        assertEquals("jade.pack.60@@0,99 €&&jade.pack.300@@4,99 €&&jade.pack.980@@14,99 €"
                + "&&jade.pack.1980@@29,99 €&&jade.card.month@@4,99 €", Game.message("OnUrgfRechargeInfoRet"));
        game.destroy();
    }

    @Test public void payOpensTheCheckoutOrToastsWhyNot() throws Exception {
        ActivityController<UnityPlayerActivity> game = Game.signedIn();
        Activity activity = game.get();
        String origin = HostedLogin.paymentSession().origin;
        HostedPay.pay(activity, ORDER);
        // The second call comes while the first checkout is still under way, so it toasts "busy".
        // It is asserted at once, without waiting, because waiting could let the first request
        // finish.
        HostedPay.pay(activity, ORDER);
        assertEquals(text("busy"), ShadowToast.getTextOfLatestToast());
        Intent[] opened = new Intent[1];
        // The lambda cannot assign a local variable, so the one-element array carries the started
        // intent out. getNextStartedActivity also removes it from the queue.
        Game.until("the browser", () -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertTrue(opened[0].getDataString(), opened[0].getDataString().matches(
                Pattern.quote(origin) + "/pay/order/[0-9]+\\?guid=77&product=jade\\.pack\\.60"));

        HostedPay.pay(activity, "{\"roleId\":\"77\",\"productId\":\"jade.pack.1\"}");
        Game.until("not for sale", () -> text("err_product").equals(ShadowToast.getTextOfLatestToast()));
        // Truncated JSON is refused before any request is made, so the toast can be checked
        // immediately.
        HostedPay.pay(activity, "{\"roleId\":\"77\",");
        assertEquals(text("err_order"), ShadowToast.getTextOfLatestToast());

        // The game's account button, then Log out: no session is left to pay with.
        HostedLogin.account(activity);
        String logOut = HostedLoginText.get("en", "menu_logout");
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, logOut, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any view whose text contains the string, ignoring case, so
        // only the view with exactly the log-out text is clicked.
        for (View view : found) if (((TextView) view).getText().toString().equals(logOut)) view.performClick();
        Game.until("the log out", () -> Game.message("OnLogout") != null);
        HostedPay.pay(activity, ORDER);
        assertEquals(text("err_login"), ShadowToast.getTextOfLatestToast());

        // PayReturnActivity finishes itself during create.
        assertTrue(Robolectric.buildActivity(PayReturnActivity.class).create().get().isFinishing());
        game.destroy();
    }

    @Test public void headPhotoIsStoredOrTheGameHearsWhyNot() throws Exception {
        ActivityController<UnityPlayerActivity> game = Game.signedIn();
        File photo = new File(game.get().getCacheDir(), "head.jpg");
        // The seed is fixed, so the 70000 bytes are the same on every run and can be compared byte
        // for byte with the stored copy.
        byte[] bytes = new byte[70000];
        new Random(9).nextBytes(bytes);
        Files.write(photo.toPath(), bytes);
        String path = "0123456789abcdef0123456789abcdef";
        assertTrue(upload(8, path, photo).startsWith("OnCosUploadSuccess {\"code\":0,"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(StandInProcess.DATA, "headpic/" + path).toPath()));

        // Only functionType 8 uploads. Type 7 is refused with code -1, and the failure reply
        // echoes the type back.
        assertEquals("OnCosUploadFailed {\"code\":-1,\"msg\":\"unsupported function\",\"functionType\":7}",
                upload(7, path, photo));
        assertEquals("OnCosUploadFailed {\"code\":-2,\"msg\":\"invalid file\",\"functionType\":9}",
                upload(9, path, new File(photo + ".gone")));
        // One byte over 1 MiB is refused with code -2 and "invalid file", the same reply a missing
        // file gets.
        Files.write(photo.toPath(), new byte[1024 * 1024 + 1]);
        assertEquals("OnCosUploadFailed {\"code\":-2,\"msg\":\"invalid file\",\"functionType\":8}",
                upload(8, path, photo));
        game.destroy();
    }

    private static String text(String key) {
        return HostedPayText.get("en", key);
    }

    private static String upload(int type, String path, File file) {
        UnityPlayer.messages.clear();
        JadeHeadPhotoUpload.start("{\"functionType\":" + type + ",\"cosPath\":\"" + path + "\",\"srcPath\":\""
                + file + "\",\"sign\":\"" + "5e".repeat(24) + "\"}");
        // Clearing the messages first ensures that the result of this upload is the only one the
        // wait can see.
        Game.until("the upload", () -> Game.message("OnCosUploadSuccess") != null || Game.message("OnCosUploadFailed") != null);
        String success = Game.message("OnCosUploadSuccess");
        return success != null ? "OnCosUploadSuccess " + success : "OnCosUploadFailed " + Game.message("OnCosUploadFailed");
    }
}
