/*
 * Shows the live tab of the top screen: a two-column grid of live event cards above a one-column
 * list of today's cards, both filled from one event-cards request. That request runs on resume and
 * on pull-to-refresh, and the requesting flag stops a second one from starting while one is
 * pending. The response rebuilds both adapters, sets what is visible, places the calendar link and
 * refreshes alerts and side-menu badges. While the fragment is resumed, a timer polls viewer
 * counts and writes them into the card adapter by chat room id. onDestroyView clears view and
 * adapter references, so late callbacks check for null or lifecycle state first.
 */
package air.vjsol.macheV.live.Fragment.Top;

import air.vjsol.macheV.live.Adapters.Top.LiveCardsAdapter;
import air.vjsol.macheV.live.Adapters.Top.TodaysAdapter;
import air.vjsol.macheV.live.CustomView.CustomNavigationView;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.Model.Top.TodayCardModel;
import air.vjsol.macheV.live.Model.Top.TopCardModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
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

public class LiveFragment extends TopFragment implements SwipeRefreshLayout.OnRefreshListener {
    private Timer timer;
    private TextView noEvent, todayTitle;
    private LiveCardsAdapter liveCardsAdapter;
    private LinearLayout todayCalendar;
    private SwipeRefreshLayout pullHook;
    private RecyclerViewEmptySupport todayRecycler, topRecycler;
    private NestedScrollView nestedScrollView;
    private VolleyRequestHelper volleyRequestHelper;
    private TodaysAdapter todaysAdapter;
    /**
     * End margin in pixels for the calendar link, used only when today's list has items.
     */
    private int margin;
    private TodayCardModel todayCardModel = new TodayCardModel();
    private TopCardModel topCardModel = new TopCardModel();
    private CustomNavigationView customNavigationView;
    /**
     * True from the start of a cards request until its finish or error callback; also reset in
     * onDestroyView, because a finish that arrives after the view is gone returns before clearing
     * it.
     */
    private boolean requesting;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        volleyRequestHelper = new VolleyRequestHelper(getActivity());
        View view = inflater.inflate(R.layout.fragment_top_live, container, false);
        customNavigationView = Objects.requireNonNull(getActivity()).findViewById(R.id.navigation_view);
        todayCalendar = view.findViewById(R.id.today_calendar);
        todayRecycler = view.findViewById(R.id.todays_event);
        topRecycler = view.findViewById(R.id.recycler_list);
        todayTitle = view.findViewById(R.id.today_title);
        noEvent = view.findViewById(R.id.no_event);
        nestedScrollView = view.findViewById(R.id.scroll_view);
        nestedScrollView.setOnScrollChangeListener(onScrollChangeListener);
        pullHook = view.findViewById(R.id.pull_hook);
        pullHook.setOnRefreshListener(this);
        margin = getResources().getDimensionPixelSize(R.dimen._13sdp);
        // When no layout manager is set yet, the restored position falls back to 0.
        int topPosition = topRecycler.getLayoutManager() != null ? ((LinearLayoutManager) topRecycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition() : 0;
        int todayPosition = topRecycler.getLayoutManager() != null ? ((LinearLayoutManager) Objects.requireNonNull(todayRecycler.getLayoutManager())).findFirstCompletelyVisibleItemPosition() : 0;
        liveCardsAdapter = new LiveCardsAdapter(getActivity());
        topRecycler.setNestedScrollingEnabled(false);
        topRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false));
        topRecycler.scrollToPosition(topPosition);
        topRecycler.setHasFixedSize(true);
        topRecycler.setAdapter(liveCardsAdapter);
        todaysAdapter = new TodaysAdapter(getActivity());
        todayRecycler.setNestedScrollingEnabled(false);
        todayRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 1, RecyclerView.VERTICAL, false));
        todayRecycler.scrollToPosition(todayPosition);
        todayRecycler.setHasFixedSize(true);
        todayRecycler.setAdapter(todaysAdapter);
        liveCardsAdapter.notifyDataSetChanged();
        todaysAdapter.notifyDataSetChanged();
        // Tapping the calendar link selects the drawer's calendar menu item, as if it had been
        // picked in the side menu.
        todayCalendar.setOnClickListener(v -> customNavigationView.onNavigationItemSelected(customNavigationView.getMenu().findItem(R.id.black_calender)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Repro.track("【画面】ホーム_LIVE");
        // The helper is null until onCreateView has run, so no request is sent before the views
        // exist.
        if (volleyRequestHelper != null)
            requestForEventsTop();
        startTimer();
    }

    @Override
    public void onPause() {
        // The timer stops before super.onPause, so no further ticks are scheduled once the
        // fragment is paused.
        stopTimer();
        super.onPause();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Content moving down (scrollY growing) hides the host's bottom bar; any other change,
     * including no movement, shows it.
     */
    private NestedScrollView.OnScrollChangeListener onScrollChangeListener = (NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
        if (scrollY > oldScrollY) {
            if (getActivity() instanceof ShowHideCallback)
                ((ShowHideCallback) getActivity()).hideBottomBar();
        } else {
            if (getActivity() instanceof ShowHideCallback)
                ((ShowHideCallback) getActivity()).showBottomBar();
        }
    };

    @Override
    public void onRefresh() {
        requestForEventsTop();
    }

    // Polls the viewer counts every 10 seconds while the fragment is resumed
    private void startTimer() {
        // Cancelling first keeps a repeated resume from leaving two timers polling at once.
        stopTimer();
        timer = new Timer();
        // The first poll runs 10 s after resume, then every 10 s; each tick hands the poll to the
        // main thread.
        timer.schedule(new GetViewerCount(), 10000, 10000);
    }

    private void requestForEventsTop() {
        // Requests are sent only while resumed; a pull-to-refresh during a pending request returns
        // here and leaves the spinner running until that request ends.
        if (!isResumed())
            return;
        if (requesting)
            return;
        requesting = true;
        pullHook.setRefreshing(true);
        // All content is hidden while loading, and the finish callback decides what becomes
        // visible again.
        topRecycler.setVisibility(View.GONE);
        todayRecycler.setVisibility(View.GONE);
        todayTitle.setVisibility(View.GONE);
        todayCalendar.setVisibility(View.GONE);
        noEvent.setVisibility(View.GONE);
        volleyRequestHelper.getEventCards("live", "", new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(@Nullable JSONObject data) {
                // A null adapter means the view was destroyed, so nothing is touched, not even the
                // flag; onDestroyView has already reset it.
                if (liveCardsAdapter != null) {
                    pullHook.setRefreshing(false);
                    requesting = false;
                    if (getActivity() != null) {
                        // When the fragment is no longer visible, the spinner and flag are cleared
                        // but the response is discarded.
                        if (!isVisible())
                            return;
                        liveCardsAdapter.setItems(topCardModel.createCardListForTop(data, false));
                        liveCardsAdapter.notifyDataSetChanged();
                        todaysAdapter.setItems(todayCardModel.createTodayCards(data));
                        todaysAdapter.notifyDataSetChanged();
                        // With 0 live cards the grid turns INVISIBLE and the no-event text shows;
                        // with 3 cards the grid is VISIBLE and the text GONE.
                        topRecycler.setVisibility(liveCardsAdapter.getItemCount() < 1 ? View.INVISIBLE : View.VISIBLE);
                        noEvent.setVisibility(liveCardsAdapter.getItemCount() < 1 ? View.VISIBLE : View.GONE);
                        // The today list stays INVISIBLE when empty, keeping its space, while its
                        // title is GONE.
                        todayRecycler.setVisibility(todaysAdapter.getItemCount() < 1 ? View.INVISIBLE : View.VISIBLE);
                        todayTitle.setVisibility(todaysAdapter.getItemCount() < 1 ? View.GONE : View.VISIBLE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // With no today cards the calendar link is centred with no margin;
                        // otherwise it aligns to the end, inset by margin.
                        params.addRule(todaysAdapter.getItemCount() < 1 ? RelativeLayout.CENTER_IN_PARENT : RelativeLayout.ALIGN_PARENT_END);
                        params.setMarginEnd(todaysAdapter.getItemCount() < 1 ? 0 : margin);
                        todayCalendar.setLayoutParams(params);
                        todayCalendar.setVisibility(View.VISIBLE);
                        Utility.alerts(data.optJSONArray("alert"), getActivity());
                        customNavigationView.changeNavigationHeader();
                        customNavigationView.setSideMenuBadges();
                        // Marks the HomePage host as no longer fetching once the cards are shown.
                        if (isAdded())
                            ((HomePage) getActivity()).isFetching = false;
                    }
                }
            }

            @Override
            public void error(@NonNull String errCode, @NonNull String message) {
                // pullHook is null after onDestroyView, so the spinner is reset only while the
                // view exists.
                if (pullHook != null)
                    pullHook.setRefreshing(false);
                // The flag is cleared even after the view is gone, so a later resume can request
                // again.
                requesting = false;
            }
        });

    }

    /**
     * Each reply key is a chat room id mapped to its viewer count, plus an optional alert key
     * holding an array of alerts; for example {"roomA":"40"} sets the roomA card's count to 40.
     */
    private VolleyRequestHelper.VolleyRequestCallback callback = new VolleyRequestHelper.VolleyRequestCallback() {
        @Override
        public void finish(JSONObject data) {
            if (!isResumed())
                return;
            for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
                String chat_room_id = iterator.next();
                // The alert entry is shown as alerts and refreshes the side-menu badges instead of
                // being treated as a room.
                if (chat_room_id.equals("alert")) {
                    Utility.alerts(data.optJSONArray("alert"), getActivity());
                    if (getActivity() != null)
                        if (getActivity() instanceof HomePage)
                            ((HomePage) getActivity()).navigationView.setSideMenuBadges();
                    continue;
                }
                // Stops the whole loop once the view is destroyed, skipping any remaining rooms.
                if (liveCardsAdapter == null)
                    return;
                liveCardsAdapter.updateViewerCount(chat_room_id, data.optString(chat_room_id));
            }
        }

        @Override
        public void error(@NonNull String errCode, @NonNull String message) {

        }
    };

    /**
     * The timer thread only schedules work on the main thread; the adapter is read and the request
     * started from there.
     */
    class GetViewerCount extends TimerTask {

        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Checked again on the main thread, because the fragment may have paused or lost
                // its view between the tick and this run.
                if (!isResumed())
                    return;
                if (liveCardsAdapter == null)
                    return;
                // The request asks only for the chat rooms of the cards the adapter currently
                // holds.
                volleyRequestHelper.getTopCardsViewerCount(liveCardsAdapter.getChatRoomIds(), callback);
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing these references makes pending request and poll callbacks find null views or
        // adapter and return.
        noEvent = null;
        pullHook = null;
        todayCalendar = null;
        todayTitle = null;
        todayRecycler = null;
        topRecycler = null;
        nestedScrollView = null;
        liveCardsAdapter = null;
        todaysAdapter = null;
        // Resetting the flag lets the next view's first request run even if the last one never
        // cleared it.
        requesting = false;
        super.onDestroyView();
    }
}
