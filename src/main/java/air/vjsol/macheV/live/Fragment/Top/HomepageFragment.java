/*
 * Shows the home feed, a carousel row followed by event cards in a two-column grid, loaded by a
 * "top" event-card request on each resume and on pull-to-refresh. On resume it registers itself
 * with HomePage as the scroll-to-top target, and a Timer polls viewer counts every 10 seconds into
 * the adapter through the shared callback until onPause cancels it. A requesting flag allows one
 * load at a time, and the list stays hidden while a load runs. When the activity was opened with
 * the serviceDenied extra, "device_denied" is removed from the first successful load's alerts
 * after each resume.
 */
package air.vjsol.macheV.live.Fragment.Top;

import air.vjsol.macheV.live.Adapters.Top.TopCardsAdapter;
import air.vjsol.macheV.live.CustomView.CustomNavigationView;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.Model.Top.TopCardModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomappbar.BottomAppBar;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomepageFragment extends TopFragment implements SwipeRefreshLayout.OnRefreshListener, HomePage.ScrollToTop {

    private RecyclerViewEmptySupport topRecycler;
    private TopCardsAdapter topCardsAdapter;
    private SwipeRefreshLayout pullHook;
    private Timer timer;
    private TopCardModel topCardModel;
    private LinearLayout noEvent;
    /**
     * Taken from the inflated list's layout manager only if it already has one; otherwise the
     * previous value (0 at first) is reused.
     */
    private int scrollPosition = 0;
    private CustomNavigationView customNavigationView;
    private BottomAppBar buttomBar;
    private ImageButton calendar;
    private boolean requesting = false;
    private VolleyRequestHelper volleyRequestHelper;
    private LinearLayout prepareButton;
    /**
     * Reset on each resume and set once the device_denied filter has run, so it runs once per
     * resume.
     */
    private boolean hasSkippedOnce = false;

    public HomepageFragment() {
        // Built in the constructor, so the same model outlives view recreation.
        topCardModel = new TopCardModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_top_homepage, container, false);

        volleyRequestHelper = new VolleyRequestHelper(getActivity());

        customNavigationView = getActivity().findViewById(R.id.navigation_view);
        topRecycler = view.findViewById(R.id.recycler_list_homepage);
        pullHook = view.findViewById(R.id.pull_hook);
        prepareButton = view.findViewById(R.id.prepare_button);
        pullHook.setOnRefreshListener(this);
        noEvent = view.findViewById(R.id.no_Event);

        if (topRecycler.getLayoutManager() != null)
            scrollPosition = ((LinearLayoutManager) topRecycler.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();

        topCardsAdapter = new TopCardsAdapter(getActivity());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
        // With two spans, an item of view type 1 fills a row on its own while every other item
        // pairs up with a neighbour.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // View type 1 takes the full row width
                if(topCardsAdapter.getItemViewType(position) == 1) return 2;
                else return 1;
            }
        });

        topRecycler.setLayoutManager(layoutManager);
        // Set before the adapter, so the restored position is applied when items are first laid
        // out.
        topRecycler.scrollToPosition(scrollPosition);
        topRecycler.setHasFixedSize(true);

        topRecycler.setAdapter(topCardsAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Repro.track("【画面】ホーム");
        ((HomePage) Objects.requireNonNull(getActivity())).setScrollToTop(this);
        hasSkippedOnce = false;
        // super.onResume has run, so the isResumed check in the request passes.
        requestForEventsTop();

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

    private void stopTimer(){
        if(timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void startTimer() {

        stopTimer(); //Stop all running timers
        timer = new Timer();
        timer.schedule(new GetViewerCount(), 10000, 10000);
    }

    class GetViewerCount extends TimerTask {
        @Override
        public void run() {

            if(!isResumed()) return;
            if (topCardsAdapter == null) return;

            volleyRequestHelper.getTopCardsViewerCount(topCardsAdapter.getChatRoomIds(), callback);
        }
    }

    /**
     * Pull swipe to refresh data
     */
    @Override
    public void onRefresh() {
        requestForEventsTop();
    }

    /**
     * Request for top events details to server
     */
    private void requestForEventsTop() {

        // A pull that arrives while the fragment is not resumed starts no load.
        if(!isResumed()) return;

        if(requesting) return; //Request already in progress

        requesting = true;
        pullHook.setRefreshing(true);
        // Hidden so old cards are not shown during the load; finish and error both set the
        // visibility again.
        topRecycler.setVisibility(View.INVISIBLE);
        volleyRequestHelper.getEventCards("top", "", new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject result) {

                // Returns without clearing requesting or the spinner; onDestroyView resets
                // requesting when the view is gone.
                if (getActivity() == null || getView() == null
                        || topCardsAdapter == null || topRecycler == null) return;

                topCardsAdapter.setCarouselData(result);
                ArrayList<TopCardModel> arrayList = topCardModel.createCardListForTop(result, false);
                // Empty first item stands in for the carousel row
                if(result.has("events") || result.has("talents")) arrayList.add(0, new TopCardModel());
                topCardsAdapter.setItems(arrayList);
                topCardsAdapter.notifyDataSetChanged();

                boolean show = topCardsAdapter.getItemCount() > 0;

                topRecycler.setVisibility(show? View.VISIBLE : View.INVISIBLE);
                noEvent.setVisibility(show? View.GONE : View.VISIBLE);

                JSONArray alertItems = result.optJSONArray("alert");

                if(!hasSkippedOnce){
                    if(getActivity() != null && getActivity().getIntent().hasExtra("activity"))
                    {
                        if(getActivity().getIntent().getStringExtra("activity").equals("serviceDenied")) {
                            hasSkippedOnce = true;
                            // After a removal, i-- re-checks the element that moved into slot i;
                            // ["device_denied","device_denied","x"] removes slot 0 twice and
                            // leaves ["x"].
                            for (int i = 0; alertItems != null && i < alertItems.length(); i++) {
                                if (alertItems.optString(i).equals("device_denied"))
                                    alertItems.remove(i--);
                            }
                        }
                    }
                }

                // Shown after filtering, so the skipped alert never reaches the dialog.
                Utility.alerts(alertItems, getActivity());

                customNavigationView.changeNavigationHeader();
                customNavigationView.setSideMenuBadges();
                pullHook.setRefreshing(false);
                requesting = false;
                if(isAdded()) ((HomePage) getActivity()).isFetching = false;
            }

            @Override
            public void error(String stringRequest, String VolleyError) {

                // The list hidden at the start of the load is shown again only if the adapter
                // still holds items; otherwise the empty state appears.
                if(pullHook != null) pullHook.setRefreshing(false);
                boolean show = topCardsAdapter != null && topCardsAdapter.getItemCount() > 0;
                if(topRecycler != null) topRecycler.setVisibility(show? View.VISIBLE : View.INVISIBLE);
                if(noEvent != null) noEvent.setVisibility(show? View.GONE : View.VISIBLE);
                requesting = false;
            }

        });
    }

    @Override
    public void scrollTop() {

        // Null while the view is destroyed, when the call does nothing.
        if (topRecycler != null)
            topRecycler.scrollToPosition(0);
    }

    /**
     * Each key other than "alert" is treated as a chat room id and its string value as that room's
     * count; "alert" shows alerts and refreshes the side-menu badges when hosted by HomePage.
     */
    VolleyRequestHelper.VolleyRequestCallback callback = new VolleyRequestHelper.VolleyRequestCallback() {
        @Override
        public void finish(JSONObject result) {

            Iterator<String> keys = result.keys();
            String key;
            while(keys.hasNext()){
                key = keys.next();
                if(key.equals("alert")) {
                    Utility.alerts(result.optJSONArray("alert"), getActivity());
                    if(getActivity() != null && getActivity() instanceof HomePage)
                        ((HomePage) getActivity()).navigationView.setSideMenuBadges();
                }
                else {
                    // Returning stops at the first count after the view is gone and skips every
                    // later key.
                    if (topCardsAdapter == null) return;
                    topCardsAdapter.updateViewerCount(key, result.optString(key));
                }
            }
        }

        // Failures are ignored; the next tick requests again.
        @Override
        public void error(String stringRequest, String VolleyError) {

        }
    };

    /**
     * Nulling these makes late callbacks return early, and requesting is reset because a late
     * finish does not clear it.
     */
    @Override
    public void onDestroyView() {

        noEvent =  null;
        pullHook = null;
        topRecycler = null;
        topCardsAdapter = null;
        requesting = false;

        super.onDestroyView();
    }
}
