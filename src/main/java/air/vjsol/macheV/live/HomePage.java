/*
 * Runs the app's home screen: a five-page tab pager, a side drawer with a secondary "other" panel,
 * a bottom bar, a main web view and a second web view for recruiting-style pages. Navigation
 * requests from the drawer, the bottom bar, the web views and deep links all end up in
 * callWebView, which maps a page name to an activity launch, a web page, a tab change or the point
 * purchase sheet. Every onResume recomputes the login-dependent bottom bar and runs the
 * pending-route checks in a fixed order, then resets the per-visit guards. Deep-link callbacks
 * store a pending action in action/actionId, and completedFirstLoad later either dismisses the
 * loading dialog or replays that action.
 */
package air.vjsol.macheV.live;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.Activity.Broadcast.BroadcastPreparation;
import air.vjsol.macheV.live.Activity.Menu.ReferralActivity;
import air.vjsol.macheV.live.Activity.Menu.TalentEditProfileActivity;
import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2;
import air.vjsol.macheV.live.Activity.Menu.TalentPurchaseActivity;
import air.vjsol.macheV.live.Activity.Menu.ViewerProfileActivity;
import air.vjsol.macheV.live.Activity.SurveyActivity;
import air.vjsol.macheV.live.Activity.Top.LoginActivity;
import air.vjsol.macheV.live.Activity.Top.SearchActivity;
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2;
import air.vjsol.macheV.live.Adapters.Top.SectionsPagerAdapter;
import air.vjsol.macheV.live.Controller.HomepageController;
import air.vjsol.macheV.live.CustomView.CustomThemeChanger;
import air.vjsol.macheV.live.CustomView.CustomNavigationView;
import air.vjsol.macheV.live.CustomView.CustomWebView;
import air.vjsol.macheV.live.CustomView.NonOnsenWebView;
import air.vjsol.macheV.live.DataManager.PreBroadcastInfoManager;
import air.vjsol.macheV.live.Dialog.DialogBroadcasts;
import air.vjsol.macheV.live.Fragment.Top.FollowFragment;
import air.vjsol.macheV.live.Fragment.Top.FreeFragment;
import air.vjsol.macheV.live.Fragment.Top.HomepageFragment;
import air.vjsol.macheV.live.Fragment.Top.LiveFragment;
import air.vjsol.macheV.live.Fragment.Top.MacheTVFragment;
import air.vjsol.macheV.live.Fragment.Top.TopFragment;
import air.vjsol.macheV.live.Fragment.Viewer.FragmentPointPurchase;
import air.vjsol.macheV.live.Interface.BottomNavigationListener;
import air.vjsol.macheV.live.Model.ReviewManager;
import air.vjsol.macheV.live.Model.Top.NavOtherStatus;
import air.vjsol.macheV.live.Model.Viewer2.PointRatesModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.Utility.DeepLinkHandler;
import air.vjsol.macheV.live.Utility.DialogUtils;
import air.vjsol.macheV.live.Utility.SurveyHelper;
import air.vjsol.macheV.live.Utility.UpdateSideMenuUtil;
import air.vjsol.macheV.live.Utility.Utility;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import io.repro.android.Repro;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from the drawer view, tabs, both web views, the side-menu controller, the
 * deep-link handler and the top fragments, so most interface methods below are entry points driven
 * by those objects.
 */
public class HomePage extends BaseActivity implements View.OnClickListener, CustomNavigationView.CustomDrawerCallBacks, TabLayout.OnTabSelectedListener,
        NavOtherStatus.NavOtherShowHide, CustomWebView.WebViewLoadEvent, NonOnsenWebView.NonOnsenCallback, UpdateSideMenuUtil.OpenSideMenu, HomepageController.HomepageCallbacks, DeepLinkHandler.DeepLinkHandlerCallback, BottomNavigationListener, TopFragment.ShowHideCallback {

    /**
     * Main-thread handler used for every delayed step here: re-enabling the mode switch, closing
     * loading and info dialogs, and replaying deep-link actions.
     */
    private final Handler handler = new Handler();
    private Context context = this;
    public CustomWebView webView;
    public NestedScrollView customDrawer;
    public ImageButton hamburger, search;
    public TabLayout tabLayout;
    public LinearLayout switchContainer;
    public ImageButton switchMachevara;
    public CustomNavigationView navigationView;
    public ViewPager viewPager;
    public WebView authWeb;
    public Toolbar toolbar;
    public ImageView badge;
    /**
     * Cleared when the purchase-success dialog is confirmed.
     */
    public static boolean hasPurchased;
    public NavigationView otherNav;
    private DrawerLayout drawerLayout;
    private View otherNavLayout;
    private ImageButton recruitingBanner;
    private NonOnsenWebView nonOnsenWebView;
    private Intent intent;
    private HomepageController controller;
    private Dialog dialog;
    /**
     * Pending deep-link action; "" together with actionId -1 means nothing is pending, which is
     * the case completedFirstLoad tests.
     */
    private String action = "";
    private int actionId = -1;
    /**
     * Guards buttonCallback so only one login screen opens per visit; reset in onResume.
     */
    private boolean calledOnce;
    /**
     * Sent once as the "isFinished" extra of the next talents/events search launch, then reset to
     * false.
     */
    public boolean finishTab = false;
    /**
     * When true, onResume passes the launching intent's data URI to the deep-link handler.
     */
    public boolean route = true;
    /**
     * Prevents a second broadcast-info request while one is in flight; both callbacks clear it.
     */
    private boolean isRequesting = false;
    private PreBroadcastInfoManager manager = new PreBroadcastInfoManager();
    public ViewGroup mBottomNavigationContainer;
    private ScrollToTop scrollToTop;
    public boolean shouldRouteToMens;
    private DeepLinkHandler deepLinkHandler;
    /**
     * Current point purchase sheet, or null when none has been opened since the last changeIcon.
     */
    private Fragment fragment = null;
    /**
     * Set to this activity in onCreate, so changeState calls made through it land in this class's
     * own changeState.
     */
    private BottomNavigationListener bottomNavigationListener;
    /**
     * While true, the "preparation" route does nothing.
     */
    public boolean isFetching = true;
    /**
     * Timestamps for two separate 1-second click debounces: mLastClickTime for onClick and
     * clickTime for the broadcast-type buttons.
     */
    private long mLastClickTime = 0, clickTime = 0;
    /**
     * Set just before broadcast preparation starts; cleared again in onResume and onDestroy.
     */
    public boolean onClickTransition = false;
    /**
     * While true, the "preparation" route is skipped entirely.
     */
    public boolean isError = false;
    private SurveyHelper surveyHelper;
    /**
     * Shared guard for the viewer-profile and edit-profile launches, so only one of them can start
     * per visit; reset in onResume.
     */
    private boolean intentStarted = false;
    /**
     * Loading dialog shown in onCreate and dismissed by completedFirstLoad or clearAction.
     */
    public Dialog firstLoad;

    /**
     * Registers the receiver used by the "home" route when the home tab is already selected, to
     * scroll the list back to the top instead of switching tabs.
     */
    public void setScrollToTop(ScrollToTop scrollToTop) {
        this.scrollToTop = scrollToTop;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT != 26) {
            // not set on API 26
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The method's return value is ignored here.
        MainApplication.preferencesManager.isFreshInstall();
        setContentView(R.layout.activity_home_page);
        surveyHelper = new SurveyHelper(HomePage.this);
        controller = new HomepageController(this);
        deepLinkHandler = new DeepLinkHandler(this, this);
        // Keeps this instance when it is the task root or was not started as a launcher MAIN
        // intent; a launcher re-entry into an existing task finishes this copy (else branch)
        // rather than building a second home screen.
        if (isTaskRoot() || !getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) || getIntent().getAction() == null || !getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // Loading overlay stays up until completedFirstLoad or clearAction dismisses it.
            firstLoad = Utility.createDialog(this, true);
            firstLoad.show();

            // Registers this activity with the side-menu utility singleton so openMenu can be
            // invoked on it.
            UpdateSideMenuUtil.getInstance().setAnInstance(this);

            authWeb = findViewById(R.id.auth_webview);
            webView = findViewById(R.id.web_view);
            // Both web views report back through this activity's WebViewLoadEvent and
            // NonOnsenCallback methods.
            webView.load(this);

            nonOnsenWebView = findViewById(R.id.recruiting_web_view);
            nonOnsenWebView.load(this);

            bottomNavigationListener = this;

            NavOtherStatus.getMInstance().setNavOtherShowHide(this);

            MainApplication.preferencesManager.setAppVersion("3.5.0");
            ((TextView) findViewById(R.id.app_version)).setText("アプリバージョン：3.5.0");

            // Page order fixes the tab indices used elsewhere: 0 home, 1 LIVE, 2 free broadcasts,
            // 3 macheTV (checked by callPageIsVisible), 4 follow (requires login).
            SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            mSectionsPagerAdapter.addFragment(new HomepageFragment(), "ホーム");
            mSectionsPagerAdapter.addFragment(new LiveFragment(), "LIVE");
            mSectionsPagerAdapter.addFragment(new FreeFragment(), "無料配信");
            mSectionsPagerAdapter.addFragment(new MacheTVFragment(), "macheTV");
            mSectionsPagerAdapter.addFragment(new FollowFragment(), "フォロー");
            viewPager = findViewById(R.id.container);
            tabLayout = findViewById(R.id.tabs);
            viewPager.setAdapter(mSectionsPagerAdapter);
            tabLayout.setupWithViewPager(viewPager);

            navigationView = findViewById(R.id.navigation_view);
            navigationView.setCallback(this);
            // Marks the first drawer item as the current selection at startup.
            navigationView.getMenu().getItem(0).setChecked(true);
            // Disables nested scrolling on the navigation view's first child.
            navigationView.getChildAt(0).setNestedScrollingEnabled(false);
            navigationView.setActivity(this);
            toolbar = findViewById(R.id.toolbar);
            otherNavLayout = findViewById(R.id.other_nav_layout);
            switchContainer = findViewById(R.id.switch_container);
            switchMachevara = findViewById(R.id.switch_machevara);
            // Switches the app into mens mode, flags that a switch was requested and re-themes the
            // layout.
            switchMachevara.setOnClickListener(v -> {
                MainApplication.appData.setMens();
                MainApplication.appData.setSwitchRequested(true);
                new CustomThemeChanger(this).changeLayoutMachevara();
                // The lists load again in the new mode; the button, disabled by the theme change,
                // comes back after a second.
                for (Fragment page : getSupportFragmentManager().getFragments())
                    if (page instanceof SwipeRefreshLayout.OnRefreshListener) ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
                handler.postDelayed(() -> switchMachevara.setEnabled(true), 1000);
            });
            customDrawer = findViewById(R.id.custom_drawer);
            drawerLayout = findViewById(R.id.drawer_layout);
            hamburger = findViewById(R.id.home_button);
            search = findViewById(R.id.search_button);
            badge = findViewById(R.id.new_indicator);
            recruitingBanner = findViewById(R.id.recruiting_banner);
            mBottomNavigationContainer = findViewById(R.id.bottom_nav);


            hamburger.setOnClickListener(this);
            search.setOnClickListener(this);
            recruitingBanner.setOnClickListener(this);
            findViewById(R.id.search_button).setOnClickListener(this);

            // Links in the "other" panel; the static pages take their page name from each view's
            // tag in onClick.
            findViewById(R.id.other_back).setOnClickListener(this);
            findViewById(R.id.nav_recommended).setOnClickListener(this);
            findViewById(R.id.nav_faq).setOnClickListener(this);
            findViewById(R.id.nav_specific_trans).setOnClickListener(this);
            findViewById(R.id.nav_company).setOnClickListener(this);
            findViewById(R.id.nav_privacy).setOnClickListener(this);
            findViewById(R.id.nav_terms).setOnClickListener(this);
            findViewById(R.id.nav_logout).setOnClickListener(this);

            // Bottom navigation buttons; they reuse the drawer's menu handling through onClick.
            findViewById(R.id.home).setOnClickListener(this);
            findViewById(R.id.calendar).setOnClickListener(this);
            findViewById(R.id.prepare).setOnClickListener(this);
            findViewById(R.id.informnation).setOnClickListener(this);
            findViewById(R.id.my_page).setOnClickListener(this);

            otherNav = findViewById(R.id.navigation_other);
            // First "other" menu item opens the secondary panel over the drawer and tells the
            // macheTV page it is hidden; returning false leaves the click unconsumed.
            otherNav.getMenu().getItem(0).setOnMenuItemClickListener(item -> {
                callPageIsVisible(false);
                boolean isActuallyLoggedIn = MainApplication.preferencesManager.getLoginToken().equals("");
                findViewById(R.id.nav_logout).setVisibility(isActuallyLoggedIn ? View.GONE : View.VISIBLE);
                otherNavLayout.setVisibility(View.VISIBLE);
                drawerLayout.closeDrawer(GravityCompat.START);
                return false;
            });

            ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(4).setOnTouchListener((v, event) -> {
                if (!MainApplication.preferencesManager.isUserLoggedIn()) {
                    buttonCallback(1);
                    MainApplication.appData.setFromFollowTab(true);
                }
                return !MainApplication.preferencesManager.isUserLoggedIn();
            });

            tabLayout.addOnTabSelectedListener(this);
            drawerLayout.addDrawerListener(drawerListener);

            // With no extras an empty bundle is passed, which handleFcmActivity ignores because it
            // has no talent_id.
            if (getIntent().getExtras() != null) {
                Bundle bundle = getIntent().getExtras();
                handleFcmActivity(bundle);
            } else {
                handleFcmActivity(new Bundle());
            }
        } else {
            finish();
        }
    }

    /**
     * Results count only with RESULT_OK. Request 102 comes from both the broadcast preparation
     * screen and the viewer screen, and it starts the survey flow; 103 decides whether to show the
     * rating prompt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    try {
                        // A malformed result string throws JSONException, which is printed and
                        // otherwise ignored.
                        processUploadResult(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 102:
                    if (data != null) {
                        ReviewManager.Companion.getInstance().setCanReview(data.getBooleanExtra("canReview", false));
                        if (surveyHelper != null) {
                            surveyHelper.setTalentReviewId(data.getStringExtra("talent_id"));
                            surveyHelper.startSurvey();
                        }
                    }
                    break;
                case 103:
                    // Evaluation is shown only when the static thumbs-up flag and the canReview
                    // flag are both set.
                    if (SurveyActivity.IS_THUMBS_UP && ReviewManager.Companion.getInstance().getCanReview()) {
                        if (surveyHelper != null) {
                            surveyHelper.showEvaluation();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Forwards a successful upload to the main web page. For a result like
     * {"status":"success","id":"42"} it calls uploadComplete with an object holding image_id "42"
     * and the current login_token; any other status, a missing extra or null data does nothing.
     */
    private void processUploadResult(Intent data) throws JSONException {
        if (data != null) {
            if (data.hasExtra("result") && data.getStringExtra("result") != null) {
                JSONObject response = new JSONObject(data.getStringExtra("result"));
                if (response.has("status") && response.optString("status").equals("success")) {
                    JSONObject result = new JSONObject();
                    result.putOpt("image_id", response.optString("id"));
                    result.putOpt("login_token", MainApplication.preferencesManager.getLoginToken());
                    webView.loadUrl("javascript:uploadComplete(".concat(result.toString()).concat(")"));
                }
            }
        }
    }

    /**
     * Order matters: routes are checked first, and resetVariables runs after them because
     * routeToCorrectTab reads the follow-tab flag that resetVariables clears.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The broadcast-type dialog animations can leave the activity window untouchable; this
        // restores touch input on every return.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        bottomNavStateChange();
        // Reopens the one-shot guards for login and profile launches for this visit.
        calledOnce = false;
        intentStarted = false;

        otherNavLayout.setVisibility(View.GONE);

        if (MainApplication.preferencesManager.isUserLoggedIn()) {
            // false here, while openMenu and the drawer's settling state pass true.
            controller.getUpdatedSideMenu(false);
        }
        routeToCorrectTab();
        checkReturnUrl();
        routeAfterLogin();
        if (route) {
            deepLinkHandler.routeToAction(getIntent().getData());
        }

        resetVariables();

        navigationView.setBroadcastDisplayState();
        onClickTransition = false;
        webView.checkToken();
    }

    /**
     * Runs at the end of onResume so the follow-tab flag is still readable while routing.
     */
    private void resetVariables() {
        MainApplication.appData.setGetUser(true);
        MainApplication.appData.setFromFollowTab(false);
    }

    /**
     * Applies only the first matching rule. For example, a logged-out user left on tab 4 is moved
     * to tab 3; a just-completed registration is tracked, sent home and its flag cleared so it
     * fires once; a login started from the follow tab lands on tab 4; a checked invite item resets
     * the drawer to home.
     */
    private void routeToCorrectTab() {
        boolean inviteIsChecked = navigationView.getMenu().findItem(R.id.nav_invite).isChecked();
        if (tabLayout.getSelectedTabPosition() == 4 && !MainApplication.preferencesManager.isUserLoggedIn()) {
            Objects.requireNonNull(tabLayout.getTabAt(3)).select();
        } else if (MainApplication.preferencesManager.isRegistered()) {
            Repro.track("【完了】登録");
            clickNavigationItem(R.id.black_home);
            MainApplication.preferencesManager.setRegister(false);
        } else if (MainApplication.appData.isFromFollowTab() && MainApplication.preferencesManager.isUserLoggedIn()) {
            Objects.requireNonNull(tabLayout.getTabAt(4)).select();
        } else if (inviteIsChecked) {
            clickNavigationItem(R.id.black_home);
        }
    }

    /**
     * -1 means no saved route. A saved id is replayed only if the user is now logged in: it
     * becomes the pending actionId, and completedFirstLoad then posts processAfterWebView after 1
     * s. In both branches the saved id is cleared so it is used once.
     */
    private void routeAfterLogin() {
        if (MainApplication.appData.getRouteAfterLogin() == -1) return;
        if (MainApplication.preferencesManager.isUserLoggedIn()) {
            setFlagActionId(MainApplication.appData.getRouteAfterLogin(), false);
            completedFirstLoad();
            MainApplication.appData.setRouteAfterLogin(-1);
        } else {
            MainApplication.appData.setRouteAfterLogin(-1);
        }


    }

    /**
     * Only "contact" and "purchase_history" open a drawer item; any other value is ignored, and
     * the stored value is cleared afterwards in every case.
     */
    private void checkReturnUrl() {
        switch (MainApplication.appData.getReturnUrl()) {
            case "contact":
                clickNavigationItem(R.id.black_question);
                break;
            case "purchase_history":
                clickNavigationItem(R.id.nav_purchase_history);
                break;
        }
        MainApplication.appData.setReturnUrl("");
    }

    /**
     * Only the macheTV page (index 3) is told about visibility changes; on other pages this does
     * nothing. Example tag: "android:switcher:" + container id + ":3".
     */
    private void callPageIsVisible(boolean isVisible) {
        if (viewPager.getCurrentItem() == 3) {
            final String errorTag = "android:switcher:" + R.id.container + ":" + viewPager.getCurrentItem();
            MacheTVFragment fragment = (MacheTVFragment) getSupportFragmentManager().findFragmentByTag(errorTag);
            if (fragment != null) {
                fragment.pageMoved(isVisible);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every button except the hamburger tells the macheTV page it is being covered; this runs
        // before the debounce, so even ignored clicks send it.
        if (v.getId() != R.id.home_button)
            callPageIsVisible(false);

        // Clicks within 1000 ms of the last accepted one are dropped: accepted at 5000 ms, a click
        // at 5600 is ignored and one at 6100 is accepted.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
            return;
        mLastClickTime = SystemClock.elapsedRealtime();

        MenuItem menuItem = null;

        switch (v.getId()) {
            case R.id.calendar:
                menuItem = navigationView.getMenu().findItem(R.id.black_calender);
                // Calendar, information and my page hide the bottom bar; home leaves it alone.
                bottomNavigationListener.changeState(false);
                break;
            case R.id.home:
                menuItem = navigationView.getMenu().findItem(R.id.black_home);
                break;
            case R.id.prepare:
                // "preparation" maps to route 7 in callWebView, where the "navigation" origin is
                // not read.
                callWebView("preparation", "", "navigation");
                break;
            case R.id.informnation:
                menuItem = navigationView.getMenu().findItem(R.id.nav_info);
                bottomNavigationListener.changeState(false);
                break;
            case R.id.my_page:
                menuItem = navigationView.getMenu().findItem(R.id.nav_profile);
                bottomNavigationListener.changeState(false);
                break;
            case R.id.nav_recommended:
            case R.id.nav_faq:
            case R.id.nav_specific_trans:
            case R.id.nav_company:
            case R.id.nav_privacy:
            case R.id.nav_terms:
                // The view's tag is the page name; names with no mapping in callWebView go to its
                // default web-page path.
                callWebView(String.valueOf(v.getTag()), "", "");
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.home_button:
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.search_button:
                startIntentSearch(v);
                break;
            case R.id.other_back:
                otherNavLayout.setVisibility(View.GONE);
                // Leaving the "other" panel returns to the drawer and tells the macheTV page it is
                // visible again.
                drawerLayout.openDrawer(GravityCompat.START);
                callPageIsVisible(true);
                break;
            case R.id.recruiting_banner:
                callNonOnsenWebView("recruiting");
                break;
            case R.id.nav_logout:
                logoutUser();
                break;
            default:
                break;
        }

        // Bottom bar choices are dispatched through the drawer's own selection handler so both use
        // the same navigation logic.
        if (menuItem != null)
            navigationView.onNavigationItemSelected(menuItem);
    }

    @Override
    public void menuCallback() {
        otherNavLayout.setVisibility(View.GONE);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void showBadge(boolean show) {
        badge.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void buttonCallback(int tabIndex) {
        if (calledOnce) return;
        calledOnce = true;
        drawerLayout.closeDrawer(GravityCompat.START);
        otherNavLayout.setVisibility(View.GONE);


        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.putExtra("tab", tabIndex);
        startActivity(intent);
    }

    @Override
    public void callWebView(String page, String arg, String origin) {
        otherNavLayout.setVisibility(View.GONE);

        if (!page.equals("18-9-standby.html")) {
            nonOnsenWebView
                    .animate()
                    .alpha(0.0f)
                    .setDuration(300);
            nonOnsenWebView.setVisibility(View.GONE);
        }

        if (!"19-7-point-app-google.html".equals(page)) {
            if (fragment != null && fragment.isVisible()) {
                ((FragmentPointPurchase) fragment).closePointPuchase(true);
            }
        }

        // The get-user flag is true only for "home", and the search screen's events flag only for
        // "events".
        MainApplication.appData.setGetUser(page.equals("home"));
        SearchActivity.clickedNavEvents = page.equals("events");

        // map the page name to a route index
        int tag;
        // Unknown names fall to -1. Example: "talents" is 5 and "events" is 6, both handled by
        // startIntentForTalentsAndEvents.
        switch (page) {
            default:
                tag = -1;
                break;
            case "recruiting":
                tag = 0;
                break;
            case "manual":
                tag = 1;
                break;
            case "campaign":
                tag = 2;
                break;
            case "home":
                tag = 3;
                break;
            case "talent_purchase":
                tag = 4;
                break;
            case "talents":
                tag = 5;
                break;
            case "events":
                tag = 6;
                break;
            case "preparation":
                tag = 7;
                break;
            case "user_profile":
                tag = 8;
                break;
            case "talent_edit_profile":
                tag = 9;
                break;
            case "18-9-standby.html":
                tag = 10;
                break;
            case "follow":
                tag = 11;
                break;
            case "rule":
                tag = 12;
                break;
            case "invite":
                tag = 13;
                break;
            case "19-7-point-app-google.html":
                tag = 14;
                break;
        }

        switch (tag) {
            case -1:
                // Loads the page into the main web view behind a loading dialog for 3 seconds,
                // then shows the web view; a call from the bottom bar ("navigation" origin) also
                // selects the LIVE tab, unless the activity is finishing.
                webView.loadPage(page, arg);

                Dialog dialog = Utility.createDialog(HomePage.this, true);
                dialog.show();

                handler.postDelayed(() -> {
                    webView.showWebView();
                    dialog.dismiss();
                    if (!isFinishing() && origin.equals("navigation"))
                        Objects.requireNonNull(tabLayout.getTabAt(1)).select();
                }, 3000);
                break;
            case 7:
                // Starting a broadcast is blocked by an error state, by a curfew (a short warning
                // that closes after 3 s) or while data is still being fetched; only then is the
                // server asked for broadcast info.
                if (isError)
                    break;

                if (navigationView.hasCurfew) {
                    DialogUtils dialogUtils = new DialogUtils();
                    Dialog dialog1 = dialogUtils.infoMessageModal(HomePage.this, getString(R.string.warning_curfew_message));
                    dialog1.setCanceledOnTouchOutside(true);
                    dialog1.show();
                    handler.postDelayed(dialog1::dismiss, 3000);
                    break;
                }

                if (isFetching) {
                    break;
                }
                checkBroadcastStatus();
                break;
            case 5:
            case 6:
                startIntentForTalentsAndEvents(page);
                break;
            case 8:
                startIntentForUserProfile();
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case 9:
            case 10:
                // Empty origin means no "route" extra is attached.
                startIntentForEditTalentProfile("");
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case 11:
                Objects.requireNonNull(tabLayout.getTabAt(4)).select();
                webView.hideWebView();
                break;
            case 3:
                // Home route: when the home tab is already selected it scrolls to the top through
                // the registered callback (if any); otherwise it switches to tab 0. The bottom bar
                // is then recomputed from the login state.
                webView.hideWebView();
                if (tabLayout.getSelectedTabPosition() == 0) {
                    if (scrollToTop != null)
                        scrollToTop.scrollTop();
                } else
                    Objects.requireNonNull(tabLayout.getTabAt(0)).select();

                bottomNavStateChange();
                break;
            case 4:
                startIntentForTalentPurchase();
                break;
            case 2:
            case 1:
            case 0:
                // Routes 0 to 2 open in the second web view, using the page name as its parameter.
                callNonOnsenWebView(page);
                break;
            case 12:
                // Unlike the default route, this loads the page with no loading dialog or delay.
                webView.loadPage(page, arg);
                break;
            case 13:
                startInviteIntent();
                break;
            case 14:
                webView.hideWebView();
                startPointPurchaseIntent();
            default:
                break;
        }
    }

    /**
     * Fetches broadcast info once at a time. On success it closes the drawer and shows the
     * video/radio chooser; on an error flagged as an already-logged-in case it logs the user out;
     * other errors only clear the guard.
     */
    private void checkBroadcastStatus() {
        if (isRequesting) return;
        isRequesting = true;
        VolleyRequestHelper requestHelper = new VolleyRequestHelper(this);
        manager.broadcastInfo(requestHelper, new PreBroadcastInfoManager.Callback() {
            @Override
            public void finish() {
                isRequesting = false;
                drawerLayout.closeDrawer(GravityCompat.START);
                startStandbyIntent();
            }

            @Override
            public void error(boolean isAlreadyLoggedIn) {
                isRequesting = false;
                if (isAlreadyLoggedIn) {
                    logoutUser();
                }
            }
        });
    }

    /**
     * After clearing the session it resets the drawer header and selection to home, hides the
     * badge, closes the drawer and sets the bottom bar from the login state.
     */
    private void logoutUser() {
        MainApplication.preferencesManager.logout();
        navigationView.changeNavigationHeader();
        clickNavigationItem(R.id.black_home);
        badge.setVisibility(View.GONE);
        drawerLayout.closeDrawer(GravityCompat.START);
        mBottomNavigationContainer.setVisibility(MainApplication.preferencesManager.isUserLoggedIn() ? View.VISIBLE : View.GONE);
    }

    private void startIntentSearch(View view) {
        // Disables the search button for 1 second so repeated taps cannot stack several search
        // screens.
        view.setEnabled(false);
        intent = new Intent(context, SearchActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        new Handler().postDelayed(() -> view.setEnabled(true), 1000);
    }

    private void startIntentForTalentPurchase() {
        intent = new Intent(context, TalentPurchaseActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void startIntentForTalentsAndEvents(String page) {
        intent = new Intent(context, SearchActivity.class);
        // "talents" opens the search screen on tab 0, any other page on tab 1; finishTab applies
        // to this launch only.
        intent.putExtra("tab", page.equals("talents") ? 0 : 1);
        intent.putExtra("isFinished", finishTab);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finishTab = false;
    }

    public void startIntentForUserProfile() {
        // Returns early if a profile screen was already started during this visit.
        if (intentStarted) return;
        intentStarted = true;
        intent = new Intent(context, ViewerProfileActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void startIntentForEditTalentProfile(String origin) {
        if (intentStarted) return;
        intentStarted = true;
        intent = new Intent(context, TalentEditProfileActivity.class);
        if (!origin.isEmpty()) {
            intent.putExtra("route", origin);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void startInviteIntent() {
        intent = new Intent(HomePage.this, ReferralActivity.class);
        // Tells the referral screen which mode (mens or not) is active.
        intent.putExtra("is_mens", MainApplication.appData.isMens());
        startActivity(intent);
    }

    /**
     * Shows a bottom-sheet style dialog for choosing a video or radio broadcast. The sheet slides
     * in with slideOut, the dim background fades in, and a touch outside the sheet plays
     * slideDown, whose end dismisses the dialog. While either animation runs the windows are made
     * untouchable so taps cannot reach half-moved views.
     */
    private void startStandbyIntent() {
        DialogUtils dialogUtils = new DialogUtils();
        dialog = dialogUtils.BroadcastTypeDialog(this);
        LinearLayout notificationBox = dialog.findViewById(R.id.type_container);
        RelativeLayout rlVideoHolder = dialog.findViewById(R.id.rl_video_holder);
        RelativeLayout rlRadioHolder = dialog.findViewById(R.id.rl_radio_holder);
        rlVideoHolder.setOnClickListener(liveBtnListener);
        rlRadioHolder.setOnClickListener(liveBtnListener);
        final Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
        notificationBox.setVisibility(View.VISIBLE);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (dialog.getWindow() != null) {
                    // Closing animation: blocks touches on the dialog until the sheet has left.
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissing here also triggers the dismiss listener, which restores touches on
                // the activity window.
                dialog.dismiss();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (dialog.getWindow() != null)
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        final Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // First child of the dialog's decor view, used both for the fade-in and to catch outside
        // touches.
        View mainContent = ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0);
        mainContent.startAnimation(slideUp);
        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        notificationBox.setVisibility(View.VISIBLE);

        // The dialog is new and not yet shown, so the entrance animation is started before show
        // and plays as the dialog appears.
        if (!dialog.isShowing()) {
            notificationBox.startAnimation(slideOut);
        }
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Entrance animation: both the dialog and the activity window ignore touches until
                // it ends; only the dialog's flag is cleared at the end, and the activity's is
                // cleared by the dismiss listener or onResume.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // White status bar with dark icons
        dialog.getWindow().setStatusBarColor(Color.WHITE);
        // On API 23 and above the status bar icons are switched to dark so they stay visible on
        // the white bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        else {
            dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);
            int flags = getWindow().getDecorView().getSystemUiVisibility();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && flags == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                dialog.getWindow().getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }


        mainContent.setOnTouchListener((v, event) -> {
            Rect rect = new Rect();
            notificationBox.getGlobalVisibleRect(rect);
            // Compares raw screen coordinates with the sheet's on-screen rectangle; any touch
            // outside starts the closing animation. Returning false lets the touch continue to
            // other handlers.
            if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                notificationBox.startAnimation(slideDown);
            }
            return false;
        });

        // Whatever way the dialog closes, the activity window gets its touch input back.
        dialog.setOnDismissListener(dialog1 -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Opens the point purchase sheet only if it is not already visible. Point rates are fetched
     * first and stored in app data; the fragment is created only once they arrive.
     * commitAllowingStateLoss lets a response that arrives after the activity saved its state
     * still commit. A failed request shows nothing.
     */
    private void startPointPurchaseIntent() {
        if (fragment != null && fragment.isVisible()) {
            return;
        }

        PointRatesModel model = new PointRatesModel();
        VolleyRequestHelper requestHelper = new VolleyRequestHelper(this);
        requestHelper.getPointRates(new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject response) {
                MainApplication.appData.setPointsModel(model.parsePointsResult(response));

                fragment = new FragmentPointPurchase();

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_down,
                        R.anim.slide_out_up);
                fragmentTransaction.replace(R.id.slide_up_layout, fragment).commitAllowingStateLoss();
            }

            @Override
            public void error(String code, String msg) {

            }
        });
    }

    /**
     * Broadcast type buttons, debounced to one launch per second. caster_type is 1 for video and 2
     * for radio; request code 102 routes the result into the survey flow in onActivityResult.
     */
    private View.OnClickListener liveBtnListener = view -> {
        if ((SystemClock.elapsedRealtime() - clickTime) < 1000) {
            return;
        }
        clickTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent(HomePage.this, BroadcastPreparation.class);
        //Set the type of broadcast: video or radio
        switch (view.getId()) {
            case R.id.rl_video_holder:
                intent.putExtra("caster_type", 1);
                break;
            case R.id.rl_radio_holder:
                intent.putExtra("caster_type", 2);
                break;
        }
        onClickTransition = true;
        startActivityForResult(intent, 102);
        dialog.dismiss();
    };

    /**
     * Forgets the point purchase sheet and reselects home in the drawer.
     */
    public void changeIcon() {
        fragment = null;
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.black_home);
        if (menuItem != null)
            navigationView.onNavigationItemSelected(menuItem);
    }

    /**
     * Shows a purchase-confirmation dialog with a single confirm button. Confirming (only while
     * the activity is not destroyed) closes it, runs the caller's dismiss listener, clears
     * hasPurchased and restores touch input on the window.
     */
    public void showDialogPointPurchaseSuccess(DialogInterface.OnDismissListener onDismissListener) {
        DialogBroadcasts dialogBroadcasts = new DialogBroadcasts((HomePage) context);
        final Dialog dialog = dialogBroadcasts.showDialogBroadcast("ご購入ありがとうございます。\nポイントが追加されました。", false);
        dialog.findViewById(R.id.tv_cancel).setVisibility(View.GONE);

        dialog.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            if (!isDestroyed()) {
                dialog.dismiss();
                onDismissListener.onDismiss(dialog);
                hasPurchased = false;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab selection path for the follow tab while logged out; calledOnce in buttonCallback
        // keeps this from opening a second login screen alongside the touch listener.
        if (tab.getPosition() == 4 && !MainApplication.preferencesManager.isUserLoggedIn()) {
            buttonCallback(1);
        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public boolean webViewCheck() {
        // Returns false unconditionally.
        return false;
    }

    /**
     * Hides the macheTV page, loads the requested page in the second web view and closes every
     * drawer.
     */
    public void callNonOnsenWebView(String param) {
        callPageIsVisible(false);
        nonOnsenWebView.callUrl(param);
        drawerLayout.closeDrawers();
    }

    /**
     * Selects a drawer item by id as if it had been tapped.
     */
    public void clickNavigationItem(int itemId) {
        navigationView.onNavigationItemSelected(navigationView.getMenu().findItem(itemId));
    }

    @Override
    protected void onPause() {
        // Cleared on pause; onResume sets it back to true in resetVariables.
        MainApplication.appData.setGetUser(false);
        super.onPause();
    }

    @Override
    public void navOtherShow() {
        otherNavLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only for notification launches carrying talent_id; it clears the joined-minute flag,
     * the broadcast chats and the model in app data. The viewer screen itself is opened later from
     * completedFirstLoad.
     */
    private void handleFcmActivity(Bundle bundle) {
        if (bundle.get("talent_id") == null)
            return;

        MainApplication.appData.setHasJoinedMinute(false);
        MainApplication.appData.setBroadcastChats(null);
        MainApplication.appData.setModel(null);

    }

    @Override
    public void onBackPressed() {
        // While the second web view is shown, Back walks its history or slides it away instead of
        // leaving the activity.
        if (nonOnsenWebView.getVisibility() == View.VISIBLE) {
            nonOnsenWebViewBackPress();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the previous history entry; if it is about:blank the view slides out rather than going
     * back to a blank page. At index 0 there is no previous entry, so it goes back when the view
     * can, else slides out.
     */
    private void nonOnsenWebViewBackPress() {
        WebBackForwardList mWebBackForwardList = nonOnsenWebView.copyBackForwardList();
        String historyUrl = "";
        if (mWebBackForwardList.getCurrentIndex() > 0)
            historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
        if (!historyUrl.equals("about:blank")) {
            if (nonOnsenWebView.canGoBack()) {
                nonOnsenWebView.goBack();
            } else {
                nonOnsenWebView.slideOut();
            }
        } else {
            nonOnsenWebView.slideOut();
        }
    }

    @Override
    public void completedFirstLoad() {
        // With no pending action, the first call while the loading dialog is showing dismisses it
        // and, if the launch intent has both talent_id and vcr_id, opens the viewer with an empty
        // broadcast_id unless a variety id was sent. Later calls find the dialog closed and do
        // nothing. A pending action instead is replayed through the deep-link handler after 1 s.
        if (action.equals("") && actionId == -1) {
            if (!isDestroyed() && firstLoad != null) {
                if (firstLoad.isShowing()) {
                    firstLoad.dismiss();
                    String talentId = getIntent().getStringExtra("talent_id");
                    String vcrId = getIntent().getStringExtra("vcr_id");
                    String varietyId = "";
                    if (getIntent().getStringExtra("variety_event_broadcast_id") != null) {
                        varietyId = getIntent().getStringExtra("variety_event_broadcast_id");
                    }
                    if (talentId != null && vcrId != null) {
                        Intent intent = new Intent(HomePage.this, ViewerActivity2.class);
                        // Reuses an existing viewer screen instance in the task rather than adding
                        // another.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("talent_id", talentId);
                        intent.putExtra("chat_room_id", vcrId);
                        intent.putExtra("broadcast_id", varietyId);
                        startActivityForResult(intent, 102);
                    }
                }
            }
        } else {
            handler.postDelayed(() -> deepLinkHandler.processAfterWebView(action, actionId), 1000);
        }
    }

    @Override
    public void webViewRoute(int itemId) {
        if (itemId == 0) {
            // 0 opens the side menu
            hamburger.performClick();
        } else {
            clickNavigationItem(itemId);
        }
    }

    @Override
    public void hide() {
        callPageIsVisible(true);
    }

    public interface ScrollToTop {

        void scrollTop();
    }

    /**
     * Opens a talent profile with the same slide transition as the other screens.
     */
    public void callTalentProfile(String talentId) {
        Intent intent = new Intent(this, TalentProfileActivity2.class);
        intent.putExtra("talent_id", talentId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void openMenu() {
        // Same refresh pair as the drawer's settling state: push settings, then the side menu with
        // true.
        trackerService.updateLogoutUserPushSettings();
        controller.getUpdatedSideMenu(true);
    }

    /**
     * Called when side-menu data is ready; refreshes the header and the item badges.
     */
    @Override
    public void setDataForSideMenu() {
        navigationView.changeNavigationHeader();
        navigationView.setSideMenuBadges();
    }

    @Override
    public void setReproUserData(JSONObject user) {
        // Passes the user object to the tracker for the profile update and the point purchase
        // tracking.
        trackerService.udpateReproProfile(user);
        trackerService.trackPointPurchaseAdjust(user);
    }

    @Override
    public void setAlerts(JSONArray alerts) {
        // Hands the alerts array to the shared utility, with this activity as its context.
        Utility.alerts(alerts, this);
    }

    /**
     * Stores a named pending action and the mode-change flag; completedFirstLoad acts on it.
     */
    @Override
    public void setFlagActionString(String actionString, boolean hasMenChanged) {
        action = actionString;
        shouldRouteToMens = hasMenChanged;
    }

    /**
     * Numeric counterpart of the above; also used by routeAfterLogin.
     */
    @Override
    public void setFlagActionId(int actionInt, boolean hasMenChanged) {
        actionId = actionInt;
        shouldRouteToMens = hasMenChanged;
    }

    @Override
    public void setFlagActionRequireLogin(int actionId) {
        if (MainApplication.preferencesManager.isUserLoggedIn()) {
            setFlagActionId(actionId, false);
        } else {
            buttonCallback(1);
            MainApplication.appData.setRouteAfterLogin(actionId);
        }
    }

    @Override
    public void clearAction() {
        // Dismisses the loading dialog unless the activity is finishing, and clears both pending
        // action fields.
        if (firstLoad != null && !isFinishing())
            firstLoad.dismiss();
        actionId = -1;
        action = "";
    }

    /**
     * Bottom bar shows only when logged in; the standby button inside it shows only for a
     * logged-in talent who is not hidden. Example: logged-in viewer shows the bar without the
     * button, logged out hides the whole bar.
     */
    private void bottomNavStateChange() {
        View talentStandbyBtn = mBottomNavigationContainer.findViewById(R.id.prepare_button);
        if (MainApplication.preferencesManager.isUserLoggedIn()) {

            if (MainApplication.preferencesManager.getIsTalent()) {
                if (MainApplication.preferencesManager.isTalentHidden()) {
                    talentStandbyBtn.setVisibility(View.GONE);
                } else {
                    talentStandbyBtn.setVisibility(View.VISIBLE);
                }
            } else {
                talentStandbyBtn.setVisibility(View.GONE);
            }
            bottomNavigationListener.changeState(true);
        } else {
            bottomNavigationListener.changeState(false);
        }
    }

    /**
     * true shows the bottom bar container, false removes it from layout.
     */
    @Override
    public void changeState(boolean flag) {
        if (flag)
            mBottomNavigationContainer.setVisibility(View.VISIBLE);
        else
            mBottomNavigationContainer.setVisibility(View.GONE);
    }

    @Override
    public void showBottomBar() {
        bottomNavStateChange();
    }

    @Override
    public void hideBottomBar() {
        changeState(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onClickTransition = false;
    }

    /**
     * Keeps the drawer contents current: the recruiting banner follows the mode and is shown only
     * to logged-out users on every slide frame, and the side menu is refreshed each time the
     * drawer starts settling open or closed.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            recruitingBanner.setImageResource(MainApplication.appData.isMens() ? R.drawable.banner2 : R.drawable.banner1);
            recruitingBanner.setVisibility(MainApplication.preferencesManager.isUserLoggedIn() ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Raises the custom drawer above sibling views once fully open.
            customDrawer.bringToFront();
        }

        @Override
        public void onDrawerClosed(View drawerView) {

        }

        @Override
        public void onDrawerStateChanged(int newState) {
            if (newState == DrawerLayout.STATE_SETTLING) {
                trackerService.updateLogoutUserPushSettings();
                controller.getUpdatedSideMenu(true);
            }
        }
    };

}
