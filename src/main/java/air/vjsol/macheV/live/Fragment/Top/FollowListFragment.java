/*
 * Shows the follow list in a one-column RecyclerView with pull-to-refresh; when the list is empty
 * it shows an empty-state panel and a search shortcut instead. Each resume or swipe calls
 * requestForFollowList, which fetches cards of type "follow", fills the adapter through
 * FollowListModel, toggles the empty-state views and refreshes the navigation header and badges.
 * The requesting flag allows only one request in flight, and both callback outcomes clear it. View
 * fields are nulled in onDestroyView, and the success callback tests the adapter before touching
 * views. The adapter reports follow and unfollow taps through notifyClick, which shows a banner
 * for three seconds.
 */
package air.vjsol.macheV.live.Fragment.Top;

import air.vjsol.macheV.live.Activity.Top.SearchActivity;
import air.vjsol.macheV.live.Adapters.Top.FollowListAdapter;
import air.vjsol.macheV.live.CustomView.CustomNavigationView;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Top.FollowListModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

import org.json.JSONObject;

public class FollowListFragment extends Fragment implements FollowListAdapter.FollowListCallback, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout pullHook;
    private LinearLayout noFollowList, followListSearch;
    private FollowListAdapter followListAdapter;
    private RecyclerViewEmptySupport followRecycler;
    private RelativeLayout followNotification;
    private TextView notificationText;
    private CustomNavigationView customNavigationView;

    private VolleyRequestHelper volleyRequestHelper = new VolleyRequestHelper(getActivity());
    /**
     * The same model converts every follow response into the adapter's list.
     */
    private FollowListModel followListModel = new FollowListModel();
    /**
     * Stays true while a getEventCards call is pending; onDestroyView also clears it so a
     * recreated view can load again.
     */
    private boolean requesting = false;

    public FollowListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_top_follow_list, container, false);
        // The navigation view belongs to the host activity, not this layout; requireNonNull throws
        // if the fragment is not attached.
        customNavigationView = Objects.requireNonNull(getActivity()).findViewById(R.id.navigation_view);
        noFollowList = view.findViewById(R.id.no_follow_list);
        followNotification = view.findViewById(R.id.follow_notification);
        notificationText = view.findViewById(R.id.notification_text);
        followListSearch = view.findViewById(R.id.follow_search);
        pullHook = view.findViewById(R.id.pull_hook);
        pullHook.setOnRefreshListener(this);
        followRecycler = view.findViewById(R.id.follow_recycler_list);
        // Uses the first fully visible position if the recycler already has a layout manager (for
        // example one set in XML), otherwise 0. The cast works because GridLayoutManager extends
        // LinearLayoutManager.
        int listPosition = followRecycler.getLayoutManager() != null ? ((LinearLayoutManager) followRecycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition() : 0;
        followListAdapter = new FollowListAdapter(getActivity(), this);
        // A vertical grid with a single span, which lays items out like a plain vertical list.
        followRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false));
        followRecycler.setNestedScrollingEnabled(false);
        followRecycler.scrollToPosition(listPosition);
        followRecycler.setHasFixedSize(true);
        followRecycler.setAdapter(followListAdapter);
        followListSearch.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), SearchActivity.class));
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        return view;
    }

    @Override
    public void notifyClick(boolean follow) {
        /*
         * follow = true - the talent was followed
         * follow = false - the talent was unfollowed
         */
        if (followNotification != null && notificationText != null) {
            String toDisplay = (follow ? "フォローしました" : "フォローを解除しました");
            notificationText.setText(toDisplay);
            followNotification.setVisibility(View.VISIBLE);
            // The Handler posts on the thread that calls notifyClick. The delayed task checks
            // followNotification again because onDestroyView may have nulled it within the 3000
            // ms.
            new Handler().postDelayed(() -> {
                if (followNotification == null) {
                    return;
                }
                followNotification.setVisibility(View.GONE);
            }, 3000);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Skips the load when the fragment is not attached to an activity.
        if (getActivity() != null) {
            requestForFollowList();
        }
    }
    @Override
    public void onRefresh() {
        requestForFollowList();
    }
    private void requestForFollowList () {
        // Skips the load if a request is already running or the stored login token equals the
        // empty string. stopRefresh still runs so a spinner started by a swipe does not keep
        // spinning.
        if (requesting || MainApplication.preferencesManager.getLoginToken().equals("")) {
            stopRefresh();
            return;
        }
        // The empty-state views are hidden while loading; finish sets them again from the item
        // count.
        noFollowList.setVisibility(View.GONE);
        followListSearch.setVisibility(View.GONE);
        requesting = true;
        pullHook.setRefreshing(true);
        volleyRequestHelper.getEventCards("follow", "", new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // This drops the response if the view is gone or the fragment is hidden. It still
                // clears the in-flight flag and stops the spinner so a later refresh can run.
                if (followListAdapter == null || getActivity() == null || !isVisible()) {
                    stopRefresh();
                    requesting = false;
                    return;
                }
                followListAdapter.setFollowListTalents(followListModel.createFollowList(jsonObject));
                followListAdapter.notifyDataSetChanged();
                // The three visibilities follow the item count. With 0 items the empty panel and
                // search are shown and the recycler is hidden; with 3 items it is the reverse.
                noFollowList.setVisibility(followListAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                followListSearch.setVisibility(followListAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                followRecycler.setVisibility(followListAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                // optJSONArray returns null when "alert" is missing or is not an array.
                Utility.alerts(jsonObject.optJSONArray("alert"), getActivity());
                customNavigationView.changeNavigationHeader();
                customNavigationView.setSideMenuBadges();
                stopRefresh();
                requesting = false;
                // Clears the host's isFetching flag; the cast requires the host activity to be a
                // HomePage.
                if (isAdded()) ((HomePage)getActivity()).isFetching = false;
            }

            @Override
            public void error(String errorType, String errorMessage) {
                // No views change here, so the previously loaded list stays on screen.
                stopRefresh();
                requesting = false;
            }
        });
    }
    private void stopRefresh () {
        // The null check is needed because callbacks can call this after onDestroyView.
        if (pullHook != null && pullHook.isRefreshing()) pullHook.setRefreshing(false);
    }
    @Override
    public void onDestroyView() {
        pullHook = null;
        noFollowList = null;
        followListSearch = null;
        followNotification = null;
        followRecycler = null;
        // A null adapter is what a late finish callback tests to drop its response.
        followListAdapter = null;
        notificationText = null;
        requesting = false;
        super.onDestroyView();
    }
}
