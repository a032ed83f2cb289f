/*
 * Turns a checkout request into a browser checkout page. The request JSON becomes an order, and
 * the ticket comes from the payment session or the private credential. A background thread POSTs
 * the order to the session origin's /pay/checkout and opens the https URL from the reply in an
 * external app. A static flag allows one checkout at a time, and every user-facing result is a
 * toast key shown on the UI thread.
 */
package jade.hosted;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/** Opens the verified checkout page in the system browser. */
public final class HostedPay {
  /** Largest checkout reply accepted, in bytes. */
  private static final int BODY_LIMIT = 4096;
  /**
   * Set by compareAndSet in pay and cleared in the worker's finally, so it is released on success,
   * thrown failure or error status alike, and before the browser is opened.
   */
  private static final AtomicBoolean BUSY = new AtomicBoolean();

  private HostedPay() { }

  /**
   * Everything up to the thread start runs on the caller's thread, and each early exit shows
   * exactly one toast key.
   */
  public static void pay(Activity activity, String request) {
    if (activity == null) return;
    HostedPayRules.Order order = HostedPayRules.order(request);
    if (order == null) {
      show(activity, "err_order");
      return;
    }
    HostedRealmSession session = HostedLogin.paymentSession();
    String[] credential = GameTlsBridge.privateCredentials();
    // With no payment session the ticket stays null even when a private credential exists, so that
    // case also ends in err_login.
    String ticket = session == null ? null : HostedPayRules.ticket(session.token, credential);
    if (ticket == null) {
      show(activity, "err_login");
      return;
    }
    // Used only for the log line below.
    String realm = credential == null ? "main" : "private";

    // Taken only after order and ticket pass, so rejected requests never hold the flag.
    if (!BUSY.compareAndSet(false, true)) {
      show(activity, "busy");
      return;
    }
    show(activity, "opening");

    new Thread(new Runnable() {
      @Override public void run() {
        String problem = "err_unavailable";
        String url = null;
        try {
          // One-element array that carries the reply body out of checkout beside the returned
          // status.
          String[] body = new String[1];
          int status = checkout(session.origin, ticket, order, body);
          // Null only for status 200, and then the body must still pass checkoutUrl or the result
          // becomes err_unavailable.
          problem = HostedPayRules.problem(status, body[0]);
          if (problem == null) {
            url = HostedPayRules.checkoutUrl(body[0]);
            if (url == null) problem = "err_unavailable";
          }
        } catch (IOException failure) {
          // Covers timeouts, the oversized-reply guard and the non-HTTPS check in checkout.
          problem = "err_network";
        } catch (Exception failure) {
          problem = "err_unavailable";
        } finally {
          BUSY.set(false);
        }
        Log.i("JadePay", "Checkout realm=" + realm + " product=" + order.product
            + " result=" + (problem == null ? "open" : problem));

        // Effectively final copies, since problem and url are reassigned and the inner Runnable
        // cannot capture them directly.
        String failureCode = problem;
        String target = url;
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            if (failureCode != null) {
              toast(activity, failureCode);
              return;
            }
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              activity.startActivity(intent);
            } catch (ActivityNotFoundException failure) {
              toast(activity, "err_browser");
            } catch (Exception failure) {
              toast(activity, "err_unavailable");
            }
          }
        });
      }
    }, "jade-https-pay").start();
  }

  private static int checkout(String origin, String ticket,
      HostedPayRules.Order order, String[] body) throws IOException {
    HostedRealmClient.requireOrigin(origin);
    URL url = new URL(origin + "/pay/checkout");
    if (!url.getProtocol().equals("https") || url.getUserInfo() != null) {
      throw new IOException("HTTPS required");
    }
    byte[] payload = HostedPayRules.form(order).getBytes("UTF-8");
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    // Redirects are not followed, so a 3xx status reaches problem and maps to err_unavailable.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(20000);
    connection.setRequestMethod("POST");
    connection.setUseCaches(false);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type",
        "application/x-www-form-urlencoded; charset=UTF-8");
    connection.setRequestProperty("Authorization", "Bearer " + ticket);
    try {
      connection.setFixedLengthStreamingMode(payload.length);
      try (OutputStream stream = connection.getOutputStream()) {
        stream.write(payload);
      }
      int status = connection.getResponseCode();
      // Non-200 replies are read from the error stream so that 409 body codes reach problem; a
      // null error stream leaves the body empty.
      InputStream stream = status == 200 ? connection.getInputStream()
          : connection.getErrorStream();
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      if (stream != null) {
        try (InputStream input = stream) {
          byte[] buffer = new byte[1024];
          int read;
          while ((read = input.read(buffer)) != -1) {
            // Checked before writing, so at most BODY_LIMIT bytes are kept: 4000 held plus a
            // 1024-byte read gives 5024 and throws.
            if (received.size() + read > BODY_LIMIT) {
              throw new IOException("Checkout reply too large");
            }
            received.write(buffer, 0, read);
          }
        }
      }
      body[0] = received.toString("UTF-8");
      return status;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Posts to the UI thread, so pay may call it from any thread.
   */
  private static void show(Activity activity, String key) {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() { toast(activity, key); }
    });
  }

  /**
   * Must run on the UI thread; any failure while looking up or showing the text is swallowed so
   * feedback never breaks the payment flow.
   */
  private static void toast(Activity activity, String key) {
    try {
      String language = HostedLoginScreen.language(activity);
      Toast.makeText(activity, HostedPayText.get(language, key), Toast.LENGTH_LONG).show();
    } catch (Exception ignored) {
    }
  }
}
