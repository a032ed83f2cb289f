/*
 * Plays a signed-in game end to end: it reads the local server list over raw HTTP and sends a
 * login through both the game port and the private realm port. Along the way it watches the
 * online-count label, then logs out and checks that the private row is gone. get and exchange talk
 * to the app's loopback listeners over plain sockets, while Game supplies the start, the waits and
 * the private fields.
 */
package jade.hosted;

import static jade.hosted.GameConnectionRulesTest.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.wanmei.zhuxian.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameConnectionTest {
    static final String PRIVATE_ROW = "\n-Private test\n0\t10000\tPrivate test\t127.0.0.1\t33411\t0\t0\n[config]";

    static String get(int port, String host) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(20000);
            socket.getOutputStream().write(("GET /directory HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes("US-ASCII"));
            return new String(socket.getInputStream().readAllBytes(), "UTF-8");
        }
    }

    /** Sends the frame and reads back one frame. */
    static byte[] exchange(Socket socket, byte[] frame) throws IOException {
        socket.setSoTimeout(20000);
        socket.getOutputStream().write(frame);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = in.readInt();
        // The length counts the whole frame. It is written back into the first 4 bytes and the
        // rest is read after it, so the reply compares directly with a frame built by frame.
        byte[] reply = ByteBuffer.allocate(length).putInt(length).array();
        in.readFully(reply, 4, length - 4);
        return reply;
    }

    @Test public void signedInGameReadsItsListAndPlaysThroughTheBridges() throws Exception {
        ActivityController<UnityPlayerActivity> game = Game.signedIn();
        int port = new URL(HostedServerDirectory.path(HostedRoute.origin())).getPort();
        String list = get(port, "127.0.0.1:" + port);
        // The private row follows the list's own row directly.
        assertTrue(list, list.startsWith("HTTP/1.1 200") && list.contains("\t127.0.0.1\t33410\t0\t0" + PRIVATE_ROW));
        assertTrue(get(port, "localhost:" + port).startsWith("HTTP/1.1 403"));

        HostedRealmSession session = HostedLogin.paymentSession();
        byte[] login = login(session.accountId, session.token, new byte[0]);
        try (Socket server = new Socket("127.0.0.1", GameTlsBridge.CLIENT_PORT)) {
            // The reply carries the login with CAPABILITY appended, which the game-port bridge
            // added on the way.
            assertArrayEquals(login(session.accountId, session.token, OnlinePlayerProtocol.CAPABILITY), exchange(server, login));
            // The label is reached through the counter's private static current instance.
            TextView label = (TextView) Game.field(HostedOnlineCounter.class,
                    Game.field(HostedOnlineCounter.class, null, "current"), "label");
            Game.until("the online count", () -> label.getVisibility() == View.VISIBLE);
            assertEquals("Online: 1", label.getText().toString());
            game.pause();
            assertEquals(View.GONE, label.getVisibility());
            game.resume();
            assertEquals(View.VISIBLE, label.getVisibility());
            // Once STALE_MILLIS of looper time passes with no fresh count, the label hides again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnlinePlayerState.STALE_MILLIS));
            assertEquals(View.GONE, label.getVisibility());
        }
        try (Socket realm = new Socket("127.0.0.1", HostedRealmClient.PRIVATE_LOCAL_PORT)) {
            byte[] reply = exchange(realm, login);
            String[] ticket = GameTlsBridge.privateCredentials();
            // The private realm receives the bridge's own credentials, not the session token.
            assertNotEquals(session.token, ticket[1]);
            assertArrayEquals(login(ticket[0], ticket[1], OnlinePlayerProtocol.CAPABILITY), reply);
        }

        HostedLogin.account(game.get());
        ArrayList<View> logout = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(logout,
                HostedLoginText.get(HostedLoginScreen.language(game.get()), HostedLoginText.MENU_LOGOUT), View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText can match more than one view; the last match is clicked.
        logout.get(logout.size() - 1).performClick();
        list = get(port, "127.0.0.1:" + port);
        // After logout, the row runs straight into [config], which shows the private row has been
        // removed.
        assertTrue(list, list.startsWith("HTTP/1.1 200") && list.contains("\t127.0.0.1\t33410\t0\t0\n[config]"));
        game.destroy();
    }
}
