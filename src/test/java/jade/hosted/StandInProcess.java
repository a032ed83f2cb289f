package jade.hosted;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Runs the stand-in server (stubs/server) as its own process for the whole test run, with its
 * private realm, its data folder in target/stand-in.
 */
public class StandInProcess extends RunListener {
    static final File DATA = new File("target/stand-in");

    private Process server;

    @Override public void testRunStarted(Description description) throws Exception {
        DATA.mkdirs();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StandInServer.java", DATA.getPath(), "target/tls/server.p12", "stand-in", "private")
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
        // Polls every 200 ms for up to 60 seconds, and fails early if the server process has
        // already exited, since waiting longer could not help.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
                return;
            } catch (Exception notYet) {
                if (!server.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("The stand-in server did not start: see target/stand-in.log");
                }
            }
        }
    }

    @Override public void testRunFinished(Result result) throws Exception {
        server.destroy();
        server.waitFor();
    }
}
