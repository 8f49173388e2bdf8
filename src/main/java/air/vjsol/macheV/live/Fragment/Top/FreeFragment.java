/*
 * Shows free event cards in a two-column grid, loading them with a "free" event-card request on
 * each resume and on pull-to-refresh, and refreshing each card's viewer count every 10 seconds
 * while the fragment is resumed. The requesting flag stops a second load from starting while one
 * is in flight; the load callbacks and onDestroyView clear it. A Timer started in onResume and
 * cancelled in onPause runs GetViewerCount, which sends the adapter's chat room ids to the shared
 * callback, and that callback writes counts back into the adapter or shows alerts. Scrolling asks
 * the host activity to show or hide its bottom bar.
 */
package air.vjsol.macheV.live.Fragment.Top;

import air.vjsol.macheV.live.Adapters.Top.FreeAdapter;
import air.vjsol.macheV.live.CustomView.CustomNavigationView;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.Model.Top.TopCardModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.repro.android.Repro;

import java.util.Iterator;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FreeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerViewEmptySupport freeRecycler;
    private FreeAdapter freeAdapter;
    private CustomNavigationView customNavigationView;
    private SwipeRefreshLayout pullHook;
    private LinearLayout noEvent;
    /**
     * True while an event-card load is in flight, so a resume or pull during a load starts no
     * second request.
     */
    private boolean requesting;
    private TopCardModel topCardModel;
    /**
     * Replaced on every start and nulled on stop; its tasks run on the Timer's own thread, not the
     * main thread.
     */
    private Timer timer;
    private VolleyRequestHelper volleyRequestHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        volleyRequestHelper = new VolleyRequestHelper(getActivity());

        final View view = inflater.inflate(R.layout.fragment_top_free, container, false);

        freeRecycler = view.findViewById(R.id.recycler_list_free);
        // requireNonNull throws at once if the fragment has no activity, rather than failing later
        // on a null view.
        customNavigationView = Objects.requireNonNull(getActivity()).findViewById(R.id.navigation_view);
        pullHook = view.findViewById(R.id.pull_hook);
        noEvent = view.findViewById(R.id.no_event);

        pullHook.setOnRefreshListener(this);

        topCardModel = new TopCardModel();

        freeAdapter = new FreeAdapter(getActivity());

        // Two spans, stacked vertically; the scroll listener relies on this being a
        // LinearLayoutManager subclass.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
        freeRecycler.setLayoutManager(layoutManager);
        freeRecycler.setHasFixedSize(true);
        freeRecycler.addOnScrollListener(onScrollListener);

        freeRecycler.setAdapter(freeAdapter);
        view.findViewById(R.id.twitter_link).setOnClickListener(v-> {
            /**
             * Perform action on click
             */
            Intent intent;
            try {
                // getPackageInfo throws when the Twitter app is not installed, which falls through
                // to the web profile URL in the catch.
                getActivity().getPackageManager()
                        .getPackageInfo("com.twitter.android", 0);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleChannel"));
                // The new-task flag is added only on the in-app branch.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleChannel"));
            }
            startActivity(intent);
        });

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
        Repro.track("【画面】ホーム_無料配信");
        /**
         * Request for data to server
         */
        if(volleyRequestHelper != null) requestForFreeEvents();

        // Started after the request, so the first viewer-count poll comes 10 seconds after resume.
        startTimer();
    }

    @Override
    public void onPause() {
        /**
         * Stop periodic timer
         */
        stopTimer();
        super.onPause();
    }

    /**
     * cancel stops future runs, purge drops the cancelled task from the queue, and nulling lets
     * later stops and starts skip the old timer.
     */
    private void stopTimer(){
        if(timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void startTimer() {

        // Stopping first keeps at most one timer from this fragment alive even if onResume runs
        // twice without onPause.
        stopTimer(); //Stop all running timers

        timer = new Timer();
        timer.schedule(new GetViewerCount(), 10000, 10000);
    }

    /**
     * Pull swipe to refresh data
     */
    @Override
    public void onRefresh() {
        requestForFreeEvents();
    }

    /**
     * Runs on the Timer thread; the isResumed check skips a tick that fires between onPause and
     * the timer being cancelled.
     */
    class GetViewerCount extends TimerTask {
        @Override
        public void run() {

            if(!isResumed()) return;
                if (FreeFragment.this.freeAdapter == null) return;
                volleyRequestHelper.getTopCardsViewerCount(freeAdapter.getChatRoomIds(), callback);
        }
    }

    /**
     * Each key other than "alert" is read as a chat room id with its count as the value; for
     * example {"alert":[...],"12":"40"} shows the alerts, updates badges, then calls
     * updateViewerCount("12","40").
     */
    private VolleyRequestHelper.VolleyRequestCallback callback = new VolleyRequestHelper.VolleyRequestCallback() {
        @Override
        public void finish(JSONObject result) {

            Iterator<String> keys = result.keys();
            String key;
            while(keys.hasNext()){
                key = keys.next();
                if(key.equals("alert")) {
                    Utility.alerts(result.optJSONArray("alert"), getActivity());
                    if(getActivity() != null)
                        ((HomePage)getActivity()).navigationView.setSideMenuBadges();
                }
                else {
                    // Returning leaves the whole loop, so every remaining count is dropped once
                    // the view is destroyed.
                    if (freeAdapter == null) return;
                    freeAdapter.updateViewerCount(key, result.optString(key));
                }
            }
        }

        // Failures are ignored; the next timer tick simply asks again.
        @Override
        public void error(String stringRequest, String VolleyError) {

        }
    };

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The cast works because GridLayoutManager extends LinearLayoutManager.
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastAllPosition = manager.getItemCount();
            int topAllPosition = manager.findFirstVisibleItemPosition();
            View topAllView = manager.findViewByPosition(topAllPosition);
            // 最後のセルのポジション
            int lastVisibleItemPosition = manager.findLastVisibleItemPosition();
            View lastView = manager.findViewByPosition(lastVisibleItemPosition);
            if (getActivity() != null){
                // Shows the bar when the first item sits flush at the top, or when one scroll step
                // moves up by more than 2 dp (dy is negative when scrolling up).
                if ((topAllPosition == 0 &&
                        topAllView != null &&
                        topAllView.getY() == 0) ||
                        dy < Utility.dipToPixel(getActivity(), -2)){
                    // Hosts that do not implement the callback are left alone.
                    if (getActivity() instanceof TopFragment.ShowHideCallback)
                        ((TopFragment.ShowHideCallback) getActivity()).showBottomBar();
                }else if ((lastVisibleItemPosition == lastAllPosition - 1 &&
                        lastView != null &&
                        lastView.getY() == recyclerView.getHeight() - lastView.getHeight()) ||
                        dy > Utility.dipToPixel(getActivity(), 2)){
                    if (getActivity() instanceof TopFragment.ShowHideCallback)
                        ((TopFragment.ShowHideCallback) getActivity()).hideBottomBar();
                }
            }
        }
    };

    /**
     * Request for free events details to server
     */
    private void requestForFreeEvents() {

        if(requesting) return;

            // The empty placeholder is hidden during loading and shown again only if the result
            // has no cards.
            noEvent.setVisibility(View.GONE);
            requesting = true;
            // The spinner is also shown for loads started by onResume, not only for pulls.
            pullHook.setRefreshing(true);
        volleyRequestHelper.getEventCards("free", "", new VolleyRequestHelper.VolleyRequestCallback() {
                @Override
                public void finish(JSONObject result) {

                    // Late results are dropped once the view is gone or hidden. onDestroyView
                    // resets requesting for a gone view; for a hidden one it and the spinner are
                    // reset here.
                    if (freeAdapter == null) return;
                    if (getActivity() == null || !isVisible()) {
                        pullHook.setRefreshing(false);
                        requesting = false;
                        return;
                    }

                    // The whole item list is replaced by the cards built from this response.
                    freeAdapter.setItems(topCardModel.createCardListForTop(result, false));
                    freeAdapter.notifyDataSetChanged();

                    noEvent.setVisibility(freeAdapter.getItemCount() > 0? View.GONE : View.VISIBLE);

                    Utility.alerts(result.optJSONArray("alert"), getActivity());

                    // Header and side-menu badges are refreshed after every successful load.
                    customNavigationView.changeNavigationHeader();
                    customNavigationView.setSideMenuBadges();
                    pullHook.setRefreshing(false);
                    requesting = false;
                    // isAdded is checked before casting the activity so the HomePage fetch flag is
                    // cleared only while attached.
                    if (isAdded())
                        ((HomePage) getActivity()).isFetching = false;
                }

                // pullHook is null-checked because the view may be destroyed; clearing requesting
                // lets the next pull or resume retry, and the current cards stay as they were.
                @Override
                public void error(String stringRequest, String VolleyError) {

                    if (pullHook != null) {
                        pullHook.setRefreshing(false);
                    }
                    requesting = false;

                }

            });

    }

    /**
     * Dropping view references makes late load and count callbacks see a null adapter and return;
     * requesting is reset because such a late finish returns before clearing it.
     */
    @Override
    public void onDestroyView() {

        noEvent = null;
        pullHook = null;
        freeRecycler = null;
        freeAdapter = null;
        requesting = false;

        super.onDestroyView();
    }
}
