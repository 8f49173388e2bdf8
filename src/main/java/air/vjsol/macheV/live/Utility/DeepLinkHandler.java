/*
 * Turns a deep-link URI into navigation on the home screen, in two stages. routeToAction reads the
 * variety_action and is_mens query parameters, and processAction either records a pending target
 * through the callback (as an action string, a menu id, or an id that needs login) or acts at
 * once. Once the web view has loaded, processAfterWebView takes the recorded string and id. It
 * aligns the mens toggle and the web page, maps the string to a tab, menu item or screen,
 * dismisses the first-load dialog and then clears the pending action. Both stages read and write
 * public fields of HomePage directly.
 */
package air.vjsol.macheV.live.Utility;

import air.vjsol.macheV.live.Fragment.Top.FollowFragment;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.R;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.Objects;
import java.util.Set;

public class DeepLinkHandler {

    private final HomePage homePage;
    /**
     * Receives the pending target chosen by processAction and is asked to clear it as the last
     * step of processAfterWebView.
     */
    private final DeepLinkHandlerCallback listener;

    public interface DeepLinkHandlerCallback {
        void setFlagActionString(String flagActionRequirelogin, boolean isMens);
        void setFlagActionId(int flagActionRequirelogin, boolean isMens);
        void setFlagActionRequireLogin(int flagActionRequirelogin);
        void clearAction();
    }

    public DeepLinkHandler(HomePage homePage, DeepLinkHandlerCallback listener) {
        this.homePage = homePage;
        this.listener = listener;
    }

    /**
     * route to required target screen action
     */
    public void routeToAction(Uri data) {
        // route is reset on every call, even when the URI is null or carries no action.
        homePage.route = false;

        // getQueryParameterNames throws UnsupportedOperationException on opaque URIs such as
        // mailto:, so non-hierarchical links are ignored.
        if (data != null && data.isHierarchical()) {

            Set<String> params = data.getQueryParameterNames();

            if (!params.contains("variety_action"))
                return;

            String action = data.getQueryParameter("variety_action");
            // Defaults to false unless the parameter is present and equals "true" ignoring case,
            // so is_mens=1 gives false.
            boolean isMens = params.contains("is_mens") &&
                    Boolean.parseBoolean(data.getQueryParameter("is_mens"));

            if (action != null) {
                processAction(action, isMens);
            }

        }
    }

    private void processAction(String action, boolean isMens) {

        // Action strings that match no case are silently ignored.
        switch (action) {
            case "top_event_home":
            case "top_event_live":
            case "top_event_free":
            case "mache_tv":
            case "list_follow_talent":
            case "list_follow_ongoing":
            case "list_talent":
            case "list_event_ongoing":
            case "list_event_finished":
                // These actions pass the raw string so that processAfterWebView can map it to a
                // tab or list.
                listener.setFlagActionString(action, isMens);
                break;

            case "schedule":
                listener.setFlagActionId(R.id.black_calender, isMens);
                break;

            case "login_register":
                //check if user is already login or not
                if (!MainApplication.preferencesManager.isUserLoggedIn()) {
                    // Only logged-out users get this callback, and nothing is recorded for
                    // logged-in users.
                    homePage.buttonCallback(1);
                }
                break;

            case "point_purchase":
                listener.setFlagActionRequireLogin(R.id.black_point);
                break;

            case "information":
                // Information and inquiry always pass false for isMens and ignore the is_mens
                // parameter.
                listener.setFlagActionId(R.id.nav_info, false);
                break;

            case "inquiry":
                listener.setFlagActionId(R.id.black_question, false);
                break;

            case "purchase_history":
                listener.setFlagActionRequireLogin(R.id.nav_purchase_history);
                break;

            case "mail_box":
                listener.setFlagActionRequireLogin(R.id.nav_mailbox);
                break;

            case "viewing_history":
                listener.setFlagActionRequireLogin(R.id.nav_viewing_history);
                break;

            case "profile":
                listener.setFlagActionRequireLogin(R.id.nav_profile);
                break;

            case "account":
                listener.setFlagActionRequireLogin(R.id.nav_account);
                break;

            case "referral":
                listener.setFlagActionRequireLogin(R.id.nav_invite);
                break;

            case "campaign":
                // Unlike the other setFlagActionRequireLogin cases, campaign is dropped entirely
                // when the user is not logged in.
                if (MainApplication.preferencesManager.isUserLoggedIn())
                    listener.setFlagActionRequireLogin(R.id.black_campaign);
                break;


            case "viewer_menu":
                if (MainApplication.preferencesManager.isUserLoggedIn())
                    listener.setFlagActionString(action, isMens);
                break;

            case "broadcast_history":
            case "gifting_management":
            case "gallery_management":
            case "talent_menu":
                // Talent-only actions are dropped unless the preferences mark the user as a
                // talent.
                if (MainApplication.preferencesManager.getIsTalent())
                    listener.setFlagActionString(action, isMens);
                break;
        }
    }

    /**
     * handle action after webview done loading
     *
     * @param finalFlagActionString - value string action from {@link DeepLinkHandlerCallback#setFlagActionString(String, boolean)}
     * @param finalFlagActionId     - value id action from {@link DeepLinkHandlerCallback#setFlagActionId(int, boolean)}
     */

    public void processAfterWebView(final String finalFlagActionString, int finalFlagActionId) {

        // Make sure button state is on correct status
        if (MainApplication.appData.isMens() != homePage.shouldRouteToMens) {
            // callOnClick runs the switch's own click handling, so the app mode flips to match
            // shouldRouteToMens.
            homePage.switchMachevara.callOnClick();
        }

        // Sync the web view with the current mode
        homePage.webView.loadUrl("javascript:switchMachevaraManual(" + MainApplication.appData.isMens() + ")");
        // From here on, shouldRouteToMens mirrors the mode that was actually applied.
        homePage.shouldRouteToMens = MainApplication.appData.isMens();

        // finalFlagActionString must not be null, or equals throws. An empty string or
        // top_event_home changes no tab, and an id of -1 means there is no menu target.
        if (finalFlagActionString.equals("") || finalFlagActionString.equals("top_event_home")) {
            if (finalFlagActionId != -1)
                homePage.clickNavigationItem(finalFlagActionId);
        } else {
            // The string is first mapped to an index, then the index to a UI step; unmatched
            // strings keep -1 and fall through both switches.
            int i = -1;
            switch (finalFlagActionString) {
                case "top_event_live":
                    i = 0;
                    break;
                case "top_event_free":
                    i = 1;
                    break;
                case "mache_tv":
                    i = 2;
                    break;
                case "list_follow_talent":
                    i = 3;
                    break;
                case "list_follow_ongoing":
                    i = 4;
                    break;
                case "list_talent":
                    i = 5;
                    break;
                case "list_event_ongoing":
                    i = 6;
                    break;
                case "list_event_finished":
                    i = 7;
                    break;
                case "viewer_menu":
                    i = 8;
                    break;
                case "broadcast_history":
                    i = 9;
                    break;
                case "gifting_management":
                    i = 10;
                    break;
                case "gallery_management":
                    i = 11;
                    break;
                case "talent_menu":
                    i = 12;
                    break;
            }

            // Indices 0 to 3 select tabs 1 to 4. For example, mache_tv gives i = 2 and selects tab
            // 3. requireNonNull throws if that tab does not exist instead of skipping it.
            switch (i) {
                case 0:
                    Objects.requireNonNull(homePage.tabLayout.getTabAt(1)).select();
                    break;
                case 1:
                    Objects.requireNonNull(homePage.tabLayout.getTabAt(2)).select();
                    break;
                case 2:
                    Objects.requireNonNull(homePage.tabLayout.getTabAt(3)).select();
                    break;
                case 3:
                    Objects.requireNonNull(homePage.tabLayout.getTabAt(4)).select();
                    break;
                case 4:
                    // list_follow_ongoing selects the same tab as list_follow_talent, then moves
                    // the follow page to its inner tab 1.
                    Objects.requireNonNull(homePage.tabLayout.getTabAt(4)).select();
                    // Fragment tag used by the view pager adapter for the current page
                    String tagYourFragment = "android:switcher:" + homePage.viewPager.getId() + ":" + homePage.viewPager.getCurrentItem();
                    Fragment followFragment = homePage.getSupportFragmentManager().findFragmentByTag(tagYourFragment);
                    // If no fragment has that tag, or it is not a FollowFragment, the inner tab is
                    // left unchanged.
                    if (followFragment instanceof FollowFragment) {
                        ((FollowFragment) followFragment).selectTab(1);
                    }
                    break;
                case 5:
                    homePage.clickNavigationItem(R.id.black_star);
                    break;
                case 6:
                case 7:
                    // Both event lists open the same menu item, and finishTab is true only for
                    // list_event_finished.
                    homePage.finishTab = finalFlagActionString.equals("list_event_finished");
                    homePage.clickNavigationItem(R.id.black_flag);
                    break;
                case 8:
                    homePage.startIntentForUserProfile();
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    // The action string itself is forwarded so the edit screen can tell the four
                    // talent actions apart.
                    homePage.startIntentForEditTalentProfile(finalFlagActionString);
                    break;
            }
        }

        // The dialog is dismissed only if it exists and the activity is not finishing.
        if (homePage.firstLoad != null && !homePage.isFinishing()) {
            homePage.firstLoad.dismiss();
        }

        // Runs on every path, so a pending action is handled at most once.
        listener.clearAction();
    }
}
