/*
 * Fetches the price table from the session's origin on a background thread, converts it with
 * HostedPriceRules in the player's language and delivers it to the Unity object AndroidHelper
 * through UnitySendMessage, logging a one-word outcome.
 */
package jade.hosted;

import android.app.Activity;
import android.util.Log;

import java.util.Locale;

/** Loads the price table from the realm and hands it to the Unity code. */
public final class HostedPrices {
  static final String PATH = "/pay/prices.json";
  private static final int BODY_LIMIT = 8192;

  private HostedPrices() {}

  static void load(final HostedRealmSession session) {
    if (session == null) {
      return;
    }
    try {
      new Thread(new Runnable() {
        @Override public void run() {
          send(session);
        }
      }, "jade-https-prices").start();
    } catch (Throwable ignored) {}
  }

  /**
   * Each run ends by logging its outcome: invalid for a rejected table, stale when the session
   * went inactive during the fetch, status with the failure code, or unavailable for any other
   * error.
   */
  private static void send(HostedRealmSession session) {
    String status = "unavailable";
    try {
      String param = HostedPriceRules.param(
          HostedRealmClient.request(session.origin, PATH, "GET", null,
              BODY_LIMIT), language());
      if (param == null) {
        status = "invalid";
      } else if (!session.active()) {
        status = "stale";
      } else {
        Class unity = Class.forName("com.unity3d.player.UnityPlayer");
        unity.getMethod("UnitySendMessage", String.class, String.class,
            String.class).invoke(null, "AndroidHelper",
                "OnUrgfRechargeInfoRet", param);
        status = "sent";
      }
    } catch (HostedRealmClient.ResponseFailure failure) {
      status = "status " + failure.status;
    } catch (Throwable ignored) {
      status = "unavailable";
    }
    try {
      Log.i("JadePay", "Prices " + status);
    } catch (Throwable ignored) {}
  }

  /**
   * Uses the current Unity activity when reflection can reach it, otherwise falls back to the
   * device's default locale language.
   */
  private static String language() {
    try {
      Activity activity = (Activity) Class.forName(
          "com.unity3d.player.UnityPlayer").getField("currentActivity").get(
          null);
      if (activity != null) {
        return HostedLoginScreen.language(activity);
      }
    } catch (Throwable ignored) {}
    return HostedLoginText.pick(null, Locale.getDefault().getLanguage());
  }
}
