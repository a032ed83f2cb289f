package jade.hosted;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/** Signs the player in to the hosted origin and hands the session to the game. */
public final class HostedLogin {
  /** Largest accounts reply accepted, in bytes. */
  private static final int BODY_LIMIT = 4096;
  /** The signed-in session; null before the first sign-in and after a log out. */
  private static volatile HostedRealmSession session;
  /**
   * The login screen while it is shown, so a second call to login() does not stack another one.
   * Touched on the UI thread only.
   */
  private static HostedLoginScreen screen;

  private final Activity activity;
  private final String origin;
  private final File files;
  private HostedAccountMenu menu;

  private HostedLogin(Activity activity, String origin) {
    this.activity = activity;
    this.origin = origin;
    files = activity.getFilesDir();
  }

  /**
   * The game has reached its login. Signs in from the saved login without a screen, or shows the
   * login screen when nothing is saved or the server refuses the saved login.
   */
  public static void login(final Activity activity) {
    ResourceSplash.loginReached();
    start(new Runnable() {
      @Override public void run() {
        // The route probe may wait on the network, so the origin is chosen here too.
        HostedLogin login = new HostedLogin(activity, HostedRoute.origin());
        String[] saved = HostedLoginStore.loadLogin(login.files, login.origin);
        if (saved == null) login.show(null, null);
        else login.signIn(saved[0], saved[1], saved[2], null);
      }
    });
  }

  /** The game's account button: log out, switch account or manage the e-mail. */
  public static void account(final Activity activity) {
    final HostedLogin login = new HostedLogin(activity, HostedRoute.origin());
    activity.runOnUiThread(new Runnable() {
      @Override public void run() { login.menu(); }
    });
  }

  /** The signed-in session, or null when there is none or it has ended. */
  static HostedRealmSession paymentSession() {
    HostedRealmSession current = session;
    return current != null && current.active() ? current : null;
  }

  /**
   * Reads the account's e-mail state, and links newEmail and sets newPassword when given. Returns
   * {confirmed, pending}, either empty when there is none.
   */
  static String[] email(String origin, String login, String secret, String newEmail,
      String newPassword) throws IOException {
    String[] state = post(origin, "email", form("name", login, "password", secret,
        "email", newEmail, "new_password", newPassword)).split("\t", -1);
    if (state.length != 2) throw new AuthFailure("err_unavailable");
    return state;
  }

  /** Keeps the password a guest chose before it is sent; failures are only logged. */
  static void rememberGuestPassword(Activity activity, String origin, String password) {
    try {
      HostedLoginStore.rememberGuestPassword(activity.getFilesDir(), origin, password);
    } catch (Exception failure) {
      Log.w("JadeLogin", "Cannot remember the guest password", failure);
    }
  }

  /** The guest now has a password, so the next start signs in as a plain login with it. */
  static void guestSecured(Activity activity, String origin, String login, String password) {
    try {
      HostedLoginStore.saveLogin(activity.getFilesDir(), origin, HostedLoginStore.LOGIN, login,
          password);
    } catch (Exception failure) {
      Log.w("JadeLogin", "Cannot save the secured guest login", failure);
    }
  }

  /** Maps a refused accounts request to its text key. */
  static String problem(String action, int status) {
    boolean email = action.equals("email");
    boolean guest = action.equals(HostedLoginStore.GUEST);
    if (status == 400) return email ? "err_email_format" : "err_invalid";
    if (status == 401) return email ? "err_email_login" : guest ? "err_guest_rejected" : "err_credentials";
    if (status == 403) return email ? "err_email_closed" : guest ? "err_guest_closed" : "err_register_closed";
    if (status == 409) return "err_taken";
    if (status == 429) return "err_rate";
    return "err_unavailable";
  }

  /** Runs on the jade-login thread. name is null for the guest link. */
  private void signIn(String action, String name, String password, String email) {
    String canonical;
    try {
      if (name == null) {
        String[] identity = HostedLoginStore.guestIdentity(files, origin);
        name = identity[0];
        password = identity[1];
      }
      try {
        canonical = post(origin, action, form("name", name, "password", password, "email", email));
      } catch (AuthFailure refused) {
        // A guest that chose a password in the e-mail dialog, which the server took but whose
        // secured login was never saved here, signs in with it as the plain login it has become.
        String chosen = action.equals(HostedLoginStore.GUEST)
            ? HostedLoginStore.guestFallback(files, origin) : null;
        if (chosen == null) throw refused;
        action = HostedLoginStore.LOGIN;
        password = chosen;
        try {
          canonical = post(origin, action, form("name", name, "password", password));
        } catch (AuthFailure again) {
          throw refused;
        }
      }
    } catch (AuthFailure refused) {
      fail(action, name, refused.key);
      return;
    } catch (IOException failure) {
      fail(action, name, "err_network");
      return;
    } catch (Exception failure) {
      fail(action, name, "err_unavailable");
      return;
    }
    final HostedRealmSession next;
    try {
      HostedLoginStore.saveLogin(files, origin, HostedLoginStore.storedAction(action), name,
          password);
      next = HostedRealmClient.fetch(origin, canonical);
      HostedServerDirectory.publish(next);
      GameTlsBridge.prepare(origin, next);
    } catch (Exception failure) {
      Log.w("JadeLogin", "Signed in, but the game session did not start", failure);
      fail(action, name, "err_start");
      return;
    }
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          HostedOnlineCounter.attach(activity);
          invalidate();
          session = next;
          HostedPrices.load(next);
          if (screen != null) screen.dismiss();
          tell("OnLoginSuccess", next.callback());
          Log.i("JadeLogin", "Signed in");
        } catch (Exception failure) {
          Log.w("JadeLogin", "Signed in, but the game was not told", failure);
          show(null, "err_start");
        }
      }
    });
  }

  private void fail(String action, String name, String key) {
    Log.i("JadeLogin", "Sign-in " + action + " refused: " + key);
    // A guest's generated name is not put in the name field.
    show(action.equals(HostedLoginStore.GUEST) ? null : name, key);
  }

  /** Shows the login screen, or the key on the one already shown. */
  private void show(final String prefill, final String key) {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (screen != null) {
          if (key != null) screen.fail(key);
          return;
        }
        final HostedLoginScreen[] shown = new HostedLoginScreen[1];
        shown[0] = new HostedLoginScreen(activity, prefill, null, new HostedLoginScreen.Listener() {
          @Override public void submit(final String action, final String name,
              final String password, final String email) {
            start(new Runnable() {
              @Override public void run() { signIn(action, name, password, email); }
            });
          }

          @Override public void forgot(final String name) {
            start(new Runnable() {
              @Override public void run() { reset(name); }
            });
          }

          @Override public void dismissed() {
            if (screen == shown[0]) screen = null;
          }
        });
        screen = shown[0];
        screen.show();
        // The key is shown once the screen is up: showing it sets the password fields' input type,
        // which clears a message shown before.
        if (key != null) screen.fail(key);
      }
    });
  }

  /** Runs on the jade-login thread: asks for a password reset link. */
  private void reset(String name) {
    String problem = null;
    try {
      post(origin, "forgot", form("name", name));
    } catch (AuthFailure refused) {
      problem = refused.key;
    } catch (IOException failure) {
      problem = "err_network";
    }
    final String key = problem;
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (screen == null) return;
        if (key == null) screen.info("forgot_sent");
        else screen.fail(key);
      }
    });
  }

  /** On the UI thread: the account menu for the saved login, or for none. */
  private void menu() {
    final String[] saved = HostedLoginStore.loadLogin(files, origin);
    menu = new HostedAccountMenu(activity, saved, new HostedAccountMenu.Listener() {
      @Override public void switchAccount() {
        logout();
        show(null, null);
      }

      @Override public void email() {
        new HostedEmailDialog(activity, origin, HostedLoginStore.loadLogin(files, origin)).show();
      }

      @Override public void logout() {
        HostedLogin.this.logout();
      }

      @Override public void dismissed() {
        // Nothing is held open by the menu.
      }
    });
    menu.show();
  }

  /** Ends the session, forgets the saved login and tells the game. */
  private void logout() {
    invalidate();
    GameTlsBridge.resetAll();
    HostedServerDirectory.clear();
    HostedLoginStore.clearLogin(files, origin);
    menu.dismiss();
    try {
      tell("OnLogout", "");
    } catch (Exception failure) {
      Log.w("JadeLogin", "The game was not told of the log out", failure);
    }
  }

  private static void invalidate() {
    HostedRealmSession ended = session;
    session = null;
    if (ended != null) ended.invalidate();
  }

  private static void tell(String method, String message) throws Exception {
    // Reached through reflection, so this class needs no compile-time Unity dependency.
    Class.forName("com.unity3d.player.UnityPlayer").getMethod("UnitySendMessage", String.class,
        String.class, String.class).invoke(null, "AndroidHelper", method, message);
  }

  private static void start(Runnable task) {
    new Thread(task, "jade-login").start();
  }

  /** Pairs of field name and value, UTF-8 form encoded; a null value leaves its field out. */
  private static String form(String... fields) throws IOException {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i < fields.length; i += 2) {
      if (fields[i + 1] == null) continue;
      if (form.length() > 0) form.append('&');
      form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
    }
    return form.toString();
  }

  /** POSTs the form to /accounts/action and returns the reply; a refusal is an AuthFailure. */
  private static String post(String origin, String action, String form) throws IOException {
    HostedRealmClient.requireOrigin(origin);
    byte[] payload = form.getBytes("UTF-8");
    HttpsURLConnection connection = (HttpsURLConnection)
        new URL(origin + "/accounts/" + action).openConnection();
    // Redirects are not followed; a 3xx status maps to err_unavailable.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(20000);
    connection.setRequestMethod("POST");
    connection.setUseCaches(false);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type",
        "application/x-www-form-urlencoded; charset=UTF-8");
    try {
      connection.setFixedLengthStreamingMode(payload.length);
      try (OutputStream stream = connection.getOutputStream()) {
        stream.write(payload);
      }
      int status = connection.getResponseCode();
      if (status != 200) throw new AuthFailure(problem(action, status));
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          if (received.size() + read > BODY_LIMIT) throw new IOException("Accounts reply too large");
          received.write(buffer, 0, read);
        }
      }
      String reply = received.toString("UTF-8");
      // A single trailing newline is not part of the reply.
      return reply.endsWith("\n") ? reply.substring(0, reply.length() - 1) : reply;
    } finally {
      connection.disconnect();
    }
  }

  /** A request the server answered with a refusal, carrying its text key. */
  static final class AuthFailure extends IOException {
    final String key;

    AuthFailure(String key) {
      super(key);
      this.key = key;
    }
  }
}
