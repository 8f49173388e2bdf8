/*
 * Tests the account flows: registering with a nickname the screen fills in, logging out from the
 * drawer, asking for a password reset, the alerts for a short and a wrong password, logging in
 * again, and the Facebook button. home() and logIn() are shared by other tests. While
 * LoginActivity is in front, the HomePage controller is paused and stopped, then restarted and
 * resumed once login finishes, so HomePage runs the lifecycle it would on a device. type() and
 * text() read and write views by id without touch or focus.
 */
package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Top.LoginActivity;
import air.vjsol.macheV.live.Activity.Top.ResetPasswordActivity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends ServerTest {

    /** HomePage from the launcher, kept with its controller so that it can be resumed as the system would. */
    public static ActivityController<HomePage> home() {
        // PreferencesManager keeps the preferences bound by the first test in this process: a session
        // left by an earlier test is ended first.
        if (MainApplication.preferencesManager.isUserLoggedIn()) MainApplication.preferencesManager.logout();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume before any view is touched.
        ActivityController<HomePage> home = Robolectric.buildActivity(HomePage.class, intent).setup();
        look(home.get());
        return home;
    }

    /** Logs in through the drawer's login button and returns to HomePage. */
    public static void logIn(ActivityController<HomePage> home, String email, String password) {
        // The login screen must be taken from the started intents before HomePage is paused and
        // stopped.
        home.get().findViewById(R.id.login_button).performClick();
        LoginActivity screen = next(home.get(), LoginActivity.class);
        home.pause().stop();
        type(screen, R.id.et_username, email);
        type(screen, R.id.et_password, password);
        screen.findViewById(R.id.btn_login).performClick();
        waitFor(screen::isFinishing);
        // HomePage runs onRestart, onStart and onResume, as on returning from the login screen.
        home.restart().resume();
        look(home.get());
    }

    /**
     * The text is set directly, without focus or keystrokes. A view that is not an EditText throws
     * ClassCastException.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void registerLogOutThenLogInAgainPastAShortAndAWrongPassword() throws Exception {
        ActivityController<HomePage> controller = home();
        HomePage home = controller.get();
        // Registering opens the same LoginActivity that logging in uses.
        home.findViewById(R.id.register_button).performClick();
        LoginActivity screen = next(home, LoginActivity.class);
        controller.pause().stop();
        screen.findViewById(R.id.ll_email).performClick();
        look(screen).findViewById(R.id.btn_nickname).performClick();
        // btn_nickname fills et_nickname, which the test waits to see become non-empty before
        // reading it.
        waitFor(() -> !text(screen, R.id.et_nickname).isEmpty());
        // nanoTime makes each run's email new, so registration never meets an existing account.
        String nickname = text(screen, R.id.et_nickname), email = "new" + System.nanoTime() + "@example.com";
        type(screen, R.id.et_username, email);
        type(screen, R.id.et_password, "pass1234");
        screen.findViewById(R.id.bg_registration).performClick();
        waitFor(screen::isFinishing);
        controller.restart().resume();
        // Header view 1 is the logged-in user's header. It is kept, and the same object is checked
        // after logout and after the second login.
        View user = look(home).navigationView.getHeaderView(1);
        assertEquals(nickname, ((TextView) user.findViewById(R.id.user_name)).getText().toString());

        home.findViewById(R.id.home_button).performClick();
        // The first item of otherNav is invoked before nav_logout is looked up.
        home.otherNav.getMenu().performIdentifierAction(home.otherNav.getMenu().getItem(0).getItemId(), 0);
        look(home).findViewById(R.id.nav_logout).performClick();
        assertFalse(MainApplication.preferencesManager.isUserLoggedIn());
        assertEquals(View.GONE, user.getVisibility());

        look(home).findViewById(R.id.login_button).performClick();
        LoginActivity login = next(home, LoginActivity.class);
        controller.pause().stop();
        login.findViewById(R.id.tv_forget_pass).performClick();
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
        type(reset, R.id.et_email, email);
        reset.findViewById(R.id.btn_send).performClick();
        waitFor(() -> reset.findViewById(R.id.tv_result).getVisibility() == View.VISIBLE);
        // The reply text is asserted word for word.
        assertEquals("This stand-in server sends no mail.", text(reset, R.id.tv_result));

        type(login, R.id.et_username, email);
        // A three-character password brings up alert3, while the general failure alert1 stays
        // hidden.
        type(login, R.id.et_password, "abc");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.findViewById(R.id.ll_alert3).getVisibility() == View.VISIBLE);
        assertEquals("パスワードが違います", text(login, R.id.tv_alert3));
        assertEquals(View.GONE, login.findViewById(R.id.ll_alert1).getVisibility());
        // A password of normal length that is wrong brings up alert1 instead.
        type(login, R.id.et_password, "wrong1234");
        look(login).findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.findViewById(R.id.ll_alert1).getVisibility() == View.VISIBLE);
        assertEquals("ログインできませんでした", text(login, R.id.tv_alert1));
        type(login, R.id.et_password, "pass1234");
        look(login).findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        controller.restart().resume();
        assertEquals(View.VISIBLE, look(home).navigationView.getHeaderView(1).getVisibility());
        // The header captured before logout shows the registered nickname again.
        assertEquals(nickname, ((TextView) user.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void facebookButtonOpensTheSdkLoginScreen() {
        // The package record marks the Facebook app as installed and enabled. With it, the button
        // must start com.facebook.FacebookActivity.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        facebook.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        HomePage home = home().get();
        home.findViewById(R.id.login_button).performClick();
        LoginActivity screen = next(home, LoginActivity.class);
        screen.findViewById(R.id.btn_fb).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
