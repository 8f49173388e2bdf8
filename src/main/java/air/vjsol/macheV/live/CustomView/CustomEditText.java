/*
 * A search box that shows predicted talent or event names under itself as the user types. Each
 * edit restarts a 100 ms delay, after which the selected tab decides which search is sent. The
 * response fills the prediction list, which is shown only if it has entries and the box is still
 * focused and non-empty. Picking a prediction writes its text into the box and suppresses the next
 * lookup. setActivity must run before any typing, because it supplies the prediction list, the
 * tabs and the request helper.
 */
package air.vjsol.macheV.live.CustomView;

import air.vjsol.macheV.live.Adapters.Top.SearchPredictAdapter;
import air.vjsol.macheV.live.Model.Top.FollowListModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CustomEditText extends AppCompatEditText implements SearchPredictAdapter.SearchPredictCallback {
    private Activity mActivity;
    private SearchPredictAdapter searchPredictAdapter;
    private FollowListModel followListModel = new FollowListModel();
    private RecyclerViewEmptySupport searchPredict;
    /**
     * Set when a prediction is picked, so the text change it causes hides the list instead of
     * searching again.
     */
    private boolean predictClicked;
    private TabLayout tablayout;
    private VolleyRequestHelper volleyRequestHelper;
    /**
     * Replaced on each debounced edit, since a cancelled java.util.Timer cannot schedule further
     * tasks.
     */
    private Timer timer = new Timer();
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button shows only while there is text.
            if (mActivity != null)
                mActivity.findViewById(R.id.clear_search).setVisibility(s.toString().equals("") ? View.INVISIBLE : View.VISIBLE);
            if (getText().toString().equals("")) {
                searchPredict.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (getText().toString().equals("")) {
                searchPredict.setVisibility(View.GONE);
            } else {
                // Consumes the flag set by notifyClick, so only that one change skips the request.
                if (predictClicked) {
                    predictClicked = false;
                    searchPredict.setVisibility(View.GONE);
                } else {
                    // Cancelling drops the task from the previous keystroke, so typing "abc"
                    // quickly sends one request for "abc" rather than three.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Tab 0 searches talents with the predictive type; any other tab
                            // searches events.
                            if (tablayout.getSelectedTabPosition() == 0) {
                                requestPredictTalent();
                            } else {
                                requestPredictEvent();
                            }
                        }
                    }, 100);
                }

            }
        }
    };

    public CustomEditText(Context context) {
        super(context);
        addTextChangedListener(textWatcher);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(textWatcher);
        // Any focus change, gained or lost, hides the list; a later response shows it again only
        // while the box is focused.
        setOnFocusChangeListener((v, hasFocus) -> searchPredict.setVisibility(View.GONE));
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
        volleyRequestHelper = new VolleyRequestHelper(mActivity);
        searchPredict = mActivity.findViewById(R.id.search_predict);
        tablayout = mActivity.findViewById(R.id.search_tabs);
        searchPredictAdapter = new SearchPredictAdapter(mActivity, this);
        searchPredict.setLayoutManager(new GridLayoutManager(mActivity, 1, RecyclerView.VERTICAL, false));
        searchPredict.setNestedScrollingEnabled(false);
        searchPredict.setHasFixedSize(true);
        searchPredict.setAdapter(searchPredictAdapter);
    }

    @Override
    public void notifyClick(String text) {
        // The flag must be set before setText, which fires the watcher synchronously; the cursor
        // is then moved to the end of the inserted text.
        predictClicked = true;
        setText(text);
        setSelection(getText().length());
    }

    private void requestPredictTalent() {
        volleyRequestHelper.searchTalentOrEvent("predictive", getText().toString(), 1, new VolleyRequestHelper.VolleyRequestCallback() {

            @Override
            public void finish(JSONObject data) {
                // Each response replaces the whole list, built from the reply by the follow list
                // model.
                searchPredictAdapter.setPredictiveTexts(followListModel.createFollowList(data));
                searchPredictAdapter.notifyDataSetChanged();
                showSearchPredict();
            }

            @Override
            public void error(String error, String message) {

            }
        });
    }

    private void requestPredictEvent() {
        volleyRequestHelper.searchTalentOrEvent("event_all", getText().toString(), 1, new VolleyRequestHelper.VolleyRequestCallback() {

            @Override
            public void finish(JSONObject data) {
                searchPredictAdapter.setPredictiveTexts(followListModel.createSearchEventPredict(data));
                searchPredictAdapter.notifyDataSetChanged();
                showSearchPredict();
            }

            @Override
            public void error(String error, String message) {

            }
        });
    }

    private void showSearchPredict() {
        int height = getResources().getDimensionPixelSize(R.dimen._160sdp);
        // Up to five entries wrap their content; six or more fix the height at the _160sdp
        // dimension, so the list scrolls.
        searchPredict.getLayoutParams().height = searchPredictAdapter.getItemCount() <= 5 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
        searchPredict.requestLayout();
        // A late reply that arrives after the user cleared the box or left it keeps the list
        // hidden.
        searchPredict.setVisibility((searchPredictAdapter.getItemCount() > 0 && hasFocus() && !getText().toString().equals("")) ? View.VISIBLE : View.GONE);
    }
}
