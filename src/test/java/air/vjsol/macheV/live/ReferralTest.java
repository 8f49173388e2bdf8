/*
 * Tests the referral screen. It registers two viewers on the server and reads the first one's
 * code, then logs the second in through LoginTest's helpers. It checks the shown own code, the
 * clipboard copy, the mail share, the errors for an empty and a wrong code, and a correct entry.
 * Its effect is checked on both accounts through the server.
 */
package air.vjsol.macheV.live;

import static air.vjsol.macheV.live.LoginTest.text;
import static air.vjsol.macheV.live.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.vjsol.macheV.live.Activity.Menu.ReferralActivity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ReferralTest extends ServerTest {

    /** The member id of a viewer registered on the server. */
    private static String newViewer(String email) throws Exception {
        // The password must match the one the account was registered with. The member id is read
        // from login_info in the reply.
        return server("/android/login/", new JSONObject().put("login_id", email).put("password", "pass1234"))
                .getJSONObject("login_info").getString("male_member_id");
    }

    @Test
    public void viewerSeesOwnCodeSharesItAndEntersAFriendsCode() throws Exception {
        // The friend is registered first, so its referral code already exists.
        String friendId = newViewer(register() + "@example.com");
        String friendCode = server("/android/get_viewer_referral_page/?male_member_id=" + friendId, null).getString("referral_code");
        String email = register() + "@example.com", me = newViewer(email);
        ActivityController<HomePage> home = LoginTest.home();
        LoginTest.logIn(home, email, "pass1234");
        home.get().navigationView.getMenu().performIdentifierAction(R.id.nav_invite, 0);
        ReferralActivity screen = next(home.get(), ReferralActivity.class);
        // The second text group becoming visible marks the referral page as loaded.
        waitFor(() -> screen.findViewById(R.id.second_txtgrp_ll).getVisibility() == View.VISIBLE);

        String myCode = text(screen, R.id.rf_code);
        // The shown code must equal the server's code for this member.
        assertEquals(server("/android/get_viewer_referral_page/?male_member_id=" + me, null).getString("referral_code"), myCode);
        screen.findViewById(R.id.copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(myCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        look(screen).findViewById(R.id.mail_icon_share).performClick();
        // Sharing by mail starts an ACTION_SENDTO intent whose body holds the code.
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(myCode));

        look(screen).findViewById(R.id.send_btn).performClick();
        // The empty-input error is checked with no wait.
        assertEquals(screen.getString(R.string.error_no_input), text(screen, R.id.error_referral_message));
        type(screen, R.id.referral_text_code, "NO-SUCH-CODE");
        look(screen).findViewById(R.id.send_btn).performClick();
        // An unknown code is checked only after ll_alert shows, then error_incorrect is expected.
        waitFor(() -> screen.findViewById(R.id.ll_alert).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.error_incorrect), text(screen, R.id.error_referral_message));

        type(screen, R.id.referral_text_code, friendCode);
        look(screen).findViewById(R.id.send_btn).performClick();
        // After a correct code, the input group hides and a dialog confirms the entry.
        waitFor(() -> screen.findViewById(R.id.first_txtgrp_ll).getVisibility() == View.GONE);
        assertEquals("紹介コードの入力が完了しました。", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertTrue(server("/android/get_viewer_referral_page/?male_member_id=" + me, null).getBoolean("is_referral_done"));
        // The friend was registered in this test, so this entry is its only referral.
        assertEquals(1, server("/android/get_viewer_referral_page/?male_member_id=" + friendId, null).getInt("num_of_people"));
    }
}
