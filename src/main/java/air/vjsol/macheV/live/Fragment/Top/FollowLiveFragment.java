/*
 * Shows cards of type "follow_live" in a two-column grid and, beneath it, a second two-column grid
 * of "free" event cards, with pull-to-refresh. Each resume or swipe runs requestForFollowLive; on
 * success or error it chains into requestForFreeEvents, so the two requests run one after the
 * other, never in parallel. The spinner and the requesting flag are reset by the second step, or
 * by the first step when it drops its response, so only one two-step load runs at a time.
 * Callbacks check the adapters (nulled in onDestroyView) and the fragment's visibility before
 * touching views, and the search button's position depends on the size of the free list.
 */
package air.vjsol.macheV.live.Fragment.Top;

import air.vjsol.macheV.live.Activity.Top.SearchActivity;
import air.vjsol.macheV.live.Adapters.Top.FreeAdapter;
import air.vjsol.macheV.live.Adapters.Top.LiveCardsAdapter;
import air.vjsol.macheV.live.CustomView.CustomNavigationView;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.Model.Top.TopCardModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.content.Intent;
import android.os.Bundle;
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

import org.json.JSONObject;

public class FollowLiveFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout pullHook;
    private LiveCardsAdapter followLiveAdapter;
    private LinearLayout followSearch;
    private TextView freeTitle;
    private FreeAdapter freeAdapter;
    private CustomNavigationView customNavigationView;

    private VolleyRequestHelper volleyRequestHelper = new VolleyRequestHelper(getActivity());
    /**
     * Both requests share this model; the second argument to createCardListForTop is false for the
     * live list and true for the free list.
     */
    private TopCardModel topCardModel = new TopCardModel();

    /**
     * Stays true from the start of the follow_live request until the free request or an early drop
     * ends the load.
     */
    private boolean requesting = false;
    public FollowLiveFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_follow_live, container, false);
        RecyclerViewEmptySupport followRecycler = view.findViewById(R.id.recycler_list);
        RecyclerViewEmptySupport freeRecycler = view.findViewById(R.id.search_recycler_list);
        // Comes from the host activity and throws NullPointerException if the fragment is not
        // attached.
        customNavigationView = getActivity().findViewById(R.id.navigation_view);
        followSearch = view.findViewById(R.id.follow_search);
        freeTitle = view.findViewById(R.id.free_title);
        pullHook = view.findViewById(R.id.pull_hook);
        pullHook.setOnRefreshListener(this);
        // Both scroll positions are read before new layout managers replace any existing ones, and
        // each defaults to 0 when none is set.
        int upcomingPosition = followRecycler.getLayoutManager() != null ?
                ((LinearLayoutManager) followRecycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition() : 0;
        int upcomingPositionForRequests = freeRecycler.getLayoutManager() != null ?
                ((LinearLayoutManager) freeRecycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition() : 0;
        followLiveAdapter = new LiveCardsAdapter(getActivity());
        followRecycler.setNestedScrollingEnabled(false);
        // Two spans give a two-card-wide vertical grid; the free grid below uses the same setup.
        followRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
        followRecycler.scrollToPosition(upcomingPosition);
        followRecycler.setHasFixedSize(true);
        followRecycler.setAdapter(followLiveAdapter);
        freeAdapter = new FreeAdapter(getActivity());
        freeRecycler.setNestedScrollingEnabled(false);
        freeRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
        freeRecycler.scrollToPosition(upcomingPositionForRequests);
        freeRecycler.setHasFixedSize(true);
        freeRecycler.setAdapter(freeAdapter);
        followLiveAdapter.notifyDataSetChanged();
        followSearch.setOnClickListener(view1 -> {
            startActivity(new Intent(getActivity(), SearchActivity.class));
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        requestForFollowLive();
    }
    @Override
    public void onRefresh() {
        requestForFollowLive();
    }

    private void requestForFollowLive () {
        // A swipe or resume while a load is still running is ignored.
        if (requesting) return;
        requesting = true;
        pullHook.setRefreshing(true);
        volleyRequestHelper.getEventCards("follow_live", "", new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // Returning here also skips the free request, so requesting and the spinner are
                // reset first.
                if (followLiveAdapter == null || getActivity() == null || !isVisible()) {
                    if (pullHook != null) pullHook.setRefreshing(false);
                    requesting = false;
                    return;
                }
                followLiveAdapter.setItems(topCardModel.createCardListForTop(jsonObject, false));
                followLiveAdapter.notifyDataSetChanged();
                customNavigationView.changeNavigationHeader();
                customNavigationView.setSideMenuBadges();
                // The free request starts only after the live result is applied, and its callback
                // is what finishes the load.
                requestForFreeEvents();
            }

            @Override
            public void error(String errorType, String errorMessage) {
                // A failed follow_live request still loads the free events, and the live grid
                // keeps its previous items.
                requestForFreeEvents();
            }
        });
    }

    private void requestForFreeEvents () {
        volleyRequestHelper.getEventCards("free", "is_in_follow_live_page", new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // Drops a response that arrives after the view is destroyed or while the fragment
                // is hidden.
                if (freeAdapter == null || getActivity() == null || !isVisible()) {
                    return;
                }
                freeAdapter.setItems(topCardModel.createCardListForTop(jsonObject, true));
                freeAdapter.notifyDataSetChanged();
                // The free section's title is hidden when the free list is empty.
                freeTitle.setVisibility(freeAdapter.getItemCount() < 1 ? View.GONE : View.VISIBLE);
                // These new params replace the ones from the layout file, so followSearch's parent
                // must be a RelativeLayout.
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // An empty free list centres the search button with no end margin. Otherwise the
                // button is aligned to the parent's end with a 10 dp margin, so at density 3.0 the
                // margin is 30 px.
                layout.addRule(freeAdapter.getItemCount() < 1 ? RelativeLayout.CENTER_IN_PARENT : RelativeLayout.ALIGN_PARENT_END);
                layout.setMarginEnd(freeAdapter.getItemCount() < 1 ? 0 : (int) (getActivity().getResources().getDisplayMetrics().density * 10));
                followSearch.setLayoutParams(layout);
                followSearch.setVisibility(View.VISIBLE);

                Utility.alerts(jsonObject.optJSONArray("alert"), getActivity());
                customNavigationView.changeNavigationHeader();
                customNavigationView.setSideMenuBadges();
                // Marks the end of the two-step load, which frees requestForFollowLive to run
                // again.
                pullHook.setRefreshing(false);
                requesting = false;
                // Clears the host's isFetching flag; the cast requires the host activity to be a
                // HomePage.
                if (isAdded()) ((HomePage)getActivity()).isFetching = false;
            }

            @Override
            public void error(String errorType, String errorMessage) {
                // The null check is needed because this can run after onDestroyView.
                if (pullHook != null) pullHook.setRefreshing(false);
                requesting = false;
            }
        });
    }
    @Override
    public void onDestroyView() {
        // The nulled adapters are what late callbacks test; clearing requesting lets a recreated
        // view start a fresh load.
        pullHook = null;
        followSearch = null;
        freeTitle = null;
        freeAdapter = null;
        followLiveAdapter = null;
        requesting = false;
        super.onDestroyView();
    }
}
