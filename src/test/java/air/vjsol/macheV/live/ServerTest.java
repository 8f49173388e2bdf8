package air.vjsol.macheV.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: the replacement server (stubs/server) runs on the port that
 * Constants.HOST names, started once per test run, and the main looper is run until the
 * server's answer has arrived.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        URI host = URI.create(Constants.HOST);
        try (Socket ignored = new Socket(host.getHost(), host.getPort())) {
            return;
        } catch (Exception notRunning) {
            // started below
        }
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(host.getPort()));
        Process server = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            System.out.println(line);
        }
        Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
    }

    /** Runs the main looper until the condition holds, as the app would while it waits. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for the app", condition.getAsBoolean());
    }
}
