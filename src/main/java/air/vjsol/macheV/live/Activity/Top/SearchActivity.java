/*
 * Hosts a two-tab search screen (talent first, event second) and an overlaid web view that shows
 * event detail pages. The search button, the keyboard's done action and the tabs all act on the
 * shared input field; a search is sent to whichever tab fragment is currently shown and logged to
 * Repro with its category. The swipe-back gesture is locked while the event tab is selected or the
 * web view is visible, re-evaluated on every layout pass. A pending event id left in
 * MainApplication.appData is opened a few seconds after each resume and then cleared. Talent
 * profile and survey results feed the review flow through SurveyHelper.
 */
package air.vjsol.macheV.live.Activity.Top;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2;
import air.vjsol.macheV.live.Activity.SurveyActivity;
import air.vjsol.macheV.live.Adapters.Top.SectionsPagerAdapter;
import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.CustomView.CustomEditText;
import air.vjsol.macheV.live.CustomView.CustomWebView;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.Fragment.Top.SearchEventFragment;
import air.vjsol.macheV.live.Fragment.Top.SearchTalentFragment;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.ReviewManager;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.KeyboardUtils;
import air.vjsol.macheV.live.Utility.SurveyHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;

import io.repro.android.Repro;
import io.repro.android.tracking.SearchProperties;

import java.util.Locale;
import java.util.Objects;

/**
 * Search screen with a talent tab and an event tab.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener {

    /**
     * Public so other classes can read the current page; position 0 is the talent fragment and
     * position 1 the event fragment, in the order they are added in onCreate.
     */
    public ViewPager searchViewPager;
    /**
     * Static, so it is shared by every instance; this class only resets it to false in onDestroy.
     */
    public static boolean onceLoaded = false;
    private TabLayout searchTabLayout;
    private SectionsPagerAdapter searchAdapter;
    private CustomEditText searchInput;
    private Button search;
    private RelativeLayout searchBox;
    private RecyclerViewEmptySupport searchPredict;
    /**
     * Created during field initialisation, so delayed tasks posted to it run on the thread that
     * built the activity, the UI thread.
     */
    private final Handler handler = new Handler();
    private SlidrInterface slidrInterface;
    private KeyboardUtils keyboardUtils;
    private CustomWebView webView;
    /**
     * Static flags shared across instances; clickSearch is true only while a search dispatched
     * from onClick is running.
     */
    public static boolean isInside = false, clickedNavEvents = false, clickSearch = false;

    /**
     * Sets up the views, the search tabs and their listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        slidrInterface = Slidr.attach(this);
        keyboardUtils = new KeyboardUtils(this);
        surveyHelper = new SurveyHelper(this);

        // 存在ビュー属性の取得・生成
        webView = findViewById(R.id.webView);
        webView.load(this);

        searchTabLayout = findViewById(R.id.search_tabs);
        searchInput = findViewById(R.id.search_input);
        search = findViewById(R.id.btn_search);
        searchViewPager = findViewById(R.id.search_container);
        searchBox = findViewById(R.id.search_box);
        searchPredict = findViewById(R.id.search_predict);
        searchViewPager.requestDisallowInterceptTouchEvent(false);

        // The boolean extra "isFinished" decides the "tab" argument given to the event fragment: 1
        // when true, 0 when absent or false.
        boolean isTalent = getIntent().getBooleanExtra("isFinished", false);
        Bundle bundle = new Bundle();
        bundle.putInt("tab", isTalent ? 1 : 0);
        SearchEventFragment searchEventFragment = new SearchEventFragment();
        searchEventFragment.setArguments(bundle);


        searchAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        searchAdapter.addFragment(new SearchTalentFragment(), "タレント");
        searchAdapter.addFragment(searchEventFragment, "イベント");
        searchViewPager.setAdapter(searchAdapter);
        searchTabLayout.setupWithViewPager(searchViewPager);
        KeyboardUtils keyboardUtils = new KeyboardUtils(this);
        int size = getResources().getDimensionPixelSize(R.dimen._15sdp);

        // Each tab view is read from the tab layout's first child and gets _15sdp left and right
        // margins. Clicking a tab clears input focus, which makes the focus listener close the
        // keyboard and hide the predictions.
        for (int i = 0; i < searchTabLayout.getTabCount(); i++) {
            View tab = ((ViewGroup) searchTabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p;
            p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            p.setMargins(size, 0, size, 0);
            tab.setOnClickListener(view -> searchInput.clearFocus());
        }

        search.setOnClickListener(this);
        findViewById(R.id.search_back).setOnClickListener(this);
        findViewById(R.id.clear_search).setOnClickListener(this);

        // Gaining focus tints the search box dark blue; losing it removes the tint, closes the
        // keyboard and hides the prediction list.
        searchInput.setOnFocusChangeListener((view, b) -> {
            searchBox.setBackgroundTintList(b ? getResources().getColorStateList(R.color.darkBlue) : null);
            if (!b) {
                keyboardUtils.closeKeyboard(getWindow());
            }
            if (!b) {
                searchPredict.setVisibility(View.GONE);
            }
        });

        searchTabLayout.addOnTabSelectedListener(this);
        searchInput.setActivity(this);

        ViewTreeObserver vto = webView.getViewTreeObserver();
        // Fires on every layout pass and keeps the swipe lock while the web view is visible or
        // the event tab is selected.
        vto.addOnGlobalLayoutListener(() -> lockSlidr(webView.getVisibility() == View.VISIBLE
                || searchTabLayout.getSelectedTabPosition() == 1));

        // Sends the done action through search.performClick() so the keyboard takes the same path
        // as the button; other actions return false and keep default handling.
        searchInput.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                search.performClick();
                return true;
            }
            return false;
        });

        // The "tab" extra chooses the starting tab, defaulting to 0 (talent); an index with no tab
        // makes getTabAt return null and requireNonNull throws.
        int tabPosition = this.getIntent().getIntExtra("tab", 0);
        Objects.requireNonNull(searchTabLayout.getTabAt(tabPosition)).select();
    }

    /**
     * Opens a pending event detail page after a delay and resets the search input.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 表示用ページがあればＷeｂ表示させる
        handler.postDelayed(() -> {
            if (MainApplication.appData.getIdOrCode() == null) return;
            if (MainApplication.appData.getIdOrCode().equals("")) return;

            itemEventClicked(MainApplication.appData.getIdOrCode());
            //設定を戻す
            MainApplication.appData.setDivision(-1);
            MainApplication.appData.setIdOrCode("");
        }, 3000L);
        // Every resume, including returning from another screen, starts with an empty, unfocused
        // input.
        searchInput.setText("");
        searchInput.clearFocus();
    }

    public void itemEventClicked(String eventId) {
        // Only eventId is escaped; the base URL and login token are inserted as they are, inside
        // single quotes, after a leading comma.
        String params = ", event_id : '" + escapeJsString(eventId) + "', baseUrl: '" + Constants.BASE_URL + "', login_token:'" + MainApplication.preferencesManager.getLoginToken() + "'";
        webView.loadPage("05-event-detail.html", params);
        // The web view is shown 1 s after loadPage is called rather than at once.
        handler.postDelayed(() -> webView.showWebView(), 1000L);
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Clears the input and applies the closing transition.
     */
    @Override
    public void finish() {
        // overridePendingTransition is called after super.finish() so the slide-out pair is used
        // as this activity's exit animation.
        super.finish();
        searchInput.setText("");
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Handles the search, clear and back buttons.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_search:
                clickSearch = true;
                searchInput.clearFocus();
                keyboardUtils.closeKeyboard(getWindow());
                searchPredict.setVisibility(View.GONE);
                // Looks up the shown page's fragment by the "android:switcher:<pager
                // id>:<position>" tag. If it is not attached, nothing is searched.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_container + ":" + searchViewPager.getCurrentItem());
                if (fragment == null) return;
                // Position 0 is the talent fragment, added first, so the casts below depend on the
                // order of addFragment in onCreate.
                if (searchViewPager.getCurrentItem() == 0) {
                    String query = searchInput.getText().toString();

                    ((SearchTalentFragment) fragment).requestForTalentSearch(query, 1, 1);

                    // analyze keyword
                    SearchProperties searchProperties = new SearchProperties();
                    searchProperties.setSearchString(query);
                    searchProperties.setContentCategory("talent");
                    Repro.trackSearch(searchProperties);
                } else {
                    ((SearchEventFragment) fragment).eventSearch();

                    // analyze keyword
                    SearchProperties searchProperties = new SearchProperties();
                    searchProperties.setSearchString(searchInput.getText().toString());
                    searchProperties.setContentCategory("event");
                    Repro.trackSearch(searchProperties);
                }
                // Reset only after the fragment call and Repro tracking have run, so code reached
                // during the search sees the flag as true.
                clickSearch = false;
                break;
            case R.id.clear_search:
                searchInput.setText("");
                searchPredict.setVisibility(View.GONE);
                searchInput.clearFocus();
                break;
            case R.id.search_back:
                finish();
                break;
        }
    }

    /**
     * Hides the soft keyboard when touching outside the focused EditText.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        if (!( v instanceof EditText)) return super.dispatchTouchEvent(ev);
        // Acts only on ACTION_DOWN while an EditText has focus. Example: with the input's visible
        // rect spanning y 100–200, a touch at y 500 hides the keyboard. The touch is always passed
        // on to super.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            Rect outRect = new Rect();
            view.getGlobalVisibleRect(outRect);
            if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Locks the swipe-back gesture while the event tab is selected.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Position 1 is the event tab; selecting position 0 unlocks the gesture.
        lockSlidr(tab.getPosition() == 1);
    }

    /**
     * Expects at least three entries, in order talent id, chat room id, broadcast id; a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public void callTalentProfile(String[] val) {
        String talent = val[0];
        String chat = val[1];
        String broadcast = val[2];

        Intent intent = new Intent(this, TalentProfileActivity2.class);
        intent.putExtra("talent_id", talent);
        intent.putExtra("chat_room_id", chat);
        intent.putExtra("broadcast_id", broadcast);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void callWebView(String param1, String param2) {
        webView.loadPage(param1, param2);
        // Shows the web view 1 s after the load is started, the same delay used by
        // itemEventClicked.
        handler.postDelayed(() -> webView.showWebView(), 1000L);
    }

    /**
     * Back key hides the web view while it is visible.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press while the web view is visible is consumed: the web view goes back one page
        // if it can, and is hidden in both cases. Other keys, or back with the web view hidden,
        // get default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.getVisibility() == View.VISIBLE) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                            webView.hideWebView();
                        } else {
                            webView.hideWebView();
                        }
                        return true;
                    }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lock Function using Slidr Class
     * This function lock the event of SwipeLeft
     * So User can not change the Screen on event base
     */
    private void lockSlidr(boolean lock) {
        if (lock) slidrInterface.lock();
        else slidrInterface.unlock();
    }

    /**
     * Master Function Called When The Activity Is To Be Completely Destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        onceLoaded = false;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    //review
    private String mTalentReviewId;
    private SurveyHelper surveyHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // when result of talent profile activity
            case 102: {
                // Needs both RESULT_OK and a non-null intent; canReview defaults to false when the
                // extra is missing, and the survey starts only if surveyHelper exists.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        ReviewManager.Companion.getInstance().setCanReview(data.getBooleanExtra("canReview", false));
                        if (surveyHelper != null) {
                            surveyHelper.setTalentReviewId(data.getStringExtra("talent_id"));
                            surveyHelper.startSurvey();
                        }
                    }
                }
                break;
            }

            // when result of survey activity
            case 103: {
                // The evaluation is shown only when the survey returned OK,
                // SurveyActivity.IS_THUMBS_UP is set and ReviewManager allows a review.
                if (resultCode == RESULT_OK && SurveyActivity.IS_THUMBS_UP) {
                    if (ReviewManager.Companion.getInstance().getCanReview()) {
                        if (surveyHelper != null)
                            surveyHelper.showEvaluation();
                        return;
                    }
                }
                break;
            }
        }
    }
}
