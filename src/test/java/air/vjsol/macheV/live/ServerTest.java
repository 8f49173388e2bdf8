package air.vjsol.macheV.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Top.LoginActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    /**
     * Robolectric starts a new application for each test, but in the same process: the app's
     * process-wide singletons are forgotten so that each test starts like a fresh install.
     */
    @After
    public void forgetProcessState() throws Exception {
        setStatic(air.vjsol.macheV.live.Model.AppData.class, "instance", null);
        setStatic(com.squareup.picasso.Picasso.class, "singleton", null);
        java.lang.reflect.Field store = air.vjsol.macheV.live.DataManager.PreferencesManager.class.getDeclaredField("sharedPref");
        store.setAccessible(true);
        store.set(MainApplication.preferencesManager, null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The server's answer to path, as another client of it gets it: a GET, or a POST of the JSON body when one is given. */
    public static JSONObject server(String path, Object body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Constants.HOST + path).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return answer.startsWith("{") ? new JSONObject(answer) : new JSONObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new member (0 pt, 0 smiles) through the server's register API, so no other test shares its
     * state; returns its nickname, which is also its email's name part (password pass1234).
     */
    public static String register() {
        String nick = "v" + System.nanoTime();
        server("/android/register/", "{\"email\":\"" + nick + "@example.com\",\"password\":\"pass1234\",\"nick_name\":\"" + nick + "\"}");
        return nick;
    }

    /** HomePage as the launcher starts it. */
    public static HomePage launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return look(Robolectric.buildActivity(HomePage.class, intent).setup().get());
    }

    /** Plays the web app's part: it navigates to a bridge URL, which CustomWebView intercepts. */
    public static void bridge(HomePage home, String func, String param) {
        String url = Constants.URL_SITE_DOMAIN_AUTH + "/app/?func=" + func + "&param=" + Uri.encode(param) + "&callback=";
        shadowOf(home.webView).getWebViewClient().shouldOverrideUrlLoading(home.webView, url);
    }

    /** Logs in through the drawer's login button and comes back to a new home screen. */
    public static HomePage login(HomePage home, String email, String password) {
        home.findViewById(R.id.login_button).performClick();
        LoginActivity screen = next(home, LoginActivity.class);
        ((EditText) screen.findViewById(R.id.et_username)).setText(email);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        screen.findViewById(R.id.btn_login).performClick();
        waitFor(screen::isFinishing);
        HomePage back = launch();
        bridge(back, "asInitHtmlCommon", "{}");
        return back;
    }

    /** Builds the activity that the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " to start", intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return look(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** A user looks at a new screen for a second before touching it (the app drops taps within a second). */
    public static <T extends Activity> T look(T activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds, as the app would while it waits. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
