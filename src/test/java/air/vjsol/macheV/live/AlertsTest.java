/*
 * Checks three alert paths of the home screen against the test server. First, the daily login
 * bonus dialog, together with the unread-mail badge raised by a talent's mail. Second, the
 * forced-update dialog shown on resume when the stored app version is too old. Third, a denied
 * member being moved to the service-denied screen and logged out. Dialogs are found through
 * ShadowDialog's latest dialog and told apart by a view id only they hold. The order in which
 * dialogs appear therefore matters to every check.
 */
package air.vjsol.macheV.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Top.ServiceDeniedActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AlertsTest extends ServerTest {

    @Test
    public void loginBonusMailboxBadgeAndNoConnection() throws Exception {
        // The same generated address and password are used for the server-side login just below
        // and for the app login later.
        String email = register() + "@example.com";
        // a talent thanks this viewer by mail before the viewer logs in
        String viewer = server("/android/login/", "{\"login_id\":\"" + email + "\",\"password\":\"pass1234\"}").getJSONObject("login_info").getString("male_member_id");
        // The send-mail call authenticates with the talent's token, while the viewer is addressed
        // by male_member_id, so each login keeps a different field.
        String talent = server("/android/login/", "{\"login_id\":\"airi@example.com\",\"password\":\"airi1234\"}").getJSONObject("login_info").getString("token");
        // The recipient list holds only this viewer, and the mail is sent before the app logs in,
        // so the first home page already reports it unread.
        server("/android/broadcast_history_send_mail/", "{\"login_token\":\"" + talent + "\",\"variety_chat_room_id\":\"90\",\"male_member_id\":[\"" + viewer + "\"],\"message_body\":\"Thanks!\"}");

        HomePage home = login(launch(), email, "pass1234");
        // the day's first home page carries bonus_smiles
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.close_button) != null);
        Dialog bonus = ShadowDialog.getLatestDialog();
        assertTrue(bonus.isShowing());
        // The smiles count is read from the drawer's second header view (index 1), and waitFor
        // covers its asynchronous update.
        TextView smiles = home.navigationView.getHeaderView(1).findViewById(R.id.text_smiles);
        waitFor(() -> smiles.getText().toString().equals("500"));
        bonus.findViewById(R.id.close_button).performClick();
        assertFalse(bonus.isShowing());
        // The server's own side menu for the same viewer must also show 500, so the bonus is
        // credited and not only displayed.
        assertEquals(500, server("/android/get_updated_side_menu/?male_member_id=" + viewer, null).getJSONObject("login_info").getInt("smiles"));
        assertEquals(View.VISIBLE, home.badge.getVisibility());
        assertEquals(View.VISIBLE, home.navigationView.getMenu().findItem(R.id.nav_mailbox).getActionView().findViewById(R.id.new_indicator).getVisibility());

        // an answer without alert shows nothing
        home.setAlerts(new JSONObject("{\"login_info\":{}}").optJSONArray("alert"));
        // optJSONArray yields null when the answer has no alert key, and setAlerts must leave an
        // empty list. The latest dialog staying the bonus dialog shows that nothing new was
        // opened.
        assertEquals(0, MainApplication.appData.getAlerts().length());
        assertEquals(bonus, ShadowDialog.getLatestDialog());

        // Going offline is simulated by clearing the shadow's active network and broadcasting
        // CONNECTIVITY_ACTION. The wifi info is kept so it can be restored below.
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertEquals(home.getString(R.string.internet_connection_status), ((TextView) offline.findViewById(R.id.tv_header)).getText().toString());
        // Restoring the network and broadcasting again must dismiss that same dialog.
        shadowOf(network).setActiveNetworkInfo(wifi);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offline.isShowing());
    }

    @Test
    public void olderAppIsSentToTheStore() {
        // Built directly rather than through launch() so that the controller stays at hand for the
        // pause and resume below.
        ActivityController<HomePage> app = Robolectric.buildActivity(HomePage.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        HomePage home = app.get();
        bridge(home, "asInitHtmlCommon", "{}");
        RecyclerView cards = home.findViewById(R.id.recycler_list_homepage);
        waitFor(() -> cards.getAdapter().getItemCount() > 0);
        // an install older than the server's minimum version, back from the background
        MainApplication.preferencesManager.setAppVersion("3.4.0");
        app.pause().resume();
        // tv_confirm tells the update dialog apart from any earlier dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm) != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.force_update), ((TextView) update.findViewById(R.id.tv_title)).getText().toString());
        update.findViewById(R.id.tv_confirm).performClick();
        // Confirming starts a view intent whose host is the store's, and the dialog closes.
        assertEquals("market.android.com", shadowOf(home).getNextStartedActivity().getData().getHost());
        assertFalse(update.isShowing());
    }

    @Test
    public void deniedMemberGetsTheServiceDeniedScreen() {
        // This fixture account is refused by the server, and logging in makes HomePage finish.
        HomePage home = login(launch(), "kenji@example.com", "kenji1234");
        waitFor(home::isFinishing);
        ServiceDeniedActivity denied = next(home, ServiceDeniedActivity.class);
        // The session is dropped and the denied flag is stored, both on the same login.
        assertFalse(MainApplication.preferencesManager.isUserLoggedIn());
        assertTrue(MainApplication.preferencesManager.isDenied());

        denied.findViewById(R.id.tv_contact_link).performClick();
        // The contact link loads the contact page with is_denied=true inside the screen's own web
        // view, and its container becomes visible.
        assertEquals(Constants.BASE_DOMAIN + "/contact/?is_denied=true", shadowOf((WebView) denied.findViewById(R.id.wv_contact)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, denied.findViewById(R.id.ll_web_container).getVisibility());
        denied.findViewById(R.id.ib_close_webview).performClick();
        assertEquals(View.GONE, denied.findViewById(R.id.ll_web_container).getVisibility());
        // Closing the web view hides the container, and the close-app link finishes the activity.
        denied.findViewById(R.id.tv_close_app).performClick();
        assertTrue(denied.isFinishing());
    }
}
