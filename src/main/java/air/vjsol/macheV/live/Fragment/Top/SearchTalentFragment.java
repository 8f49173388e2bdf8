/*
 * Searches talents by name and shows the results in a list, with paging and follow notices.
 * requestForTalentSearch sends the text with a page number counted from 1. Page 1 replaces the
 * list and any later page is appended. Scrolling to the last item requests the next page, until a
 * page adds no items. The search box belongs to the host activity: its text is saved in onPause,
 * then restored and searched again from page 1 in onResume. Follow and unfollow clicks reported by
 * the adapter show a banner for three seconds.
 */
package air.vjsol.macheV.live.Fragment.Top;

import air.vjsol.macheV.live.Activity.Top.SearchActivity;
import air.vjsol.macheV.live.Adapters.Top.SearchTalentAdapter;
import air.vjsol.macheV.live.CustomView.CustomEditText;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.Model.Top.FollowListModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class SearchTalentFragment extends Fragment implements SearchTalentAdapter.SearchListCallback,
        SwipeRefreshLayout.OnRefreshListener {

    private RecyclerViewEmptySupport talentResultRecycler;
    private SearchTalentAdapter searchTalentAdapter;
    /**
     * Turns each response into the talent list handed to the adapter.
     */
    private final FollowListModel followListModel = new FollowListModel();
    private RelativeLayout followNotification;
    private TextView notificationText;
    private VolleyRequestHelper volleyRequestHelper;
    private LinearLayout noSearchResult;

    private Dialog loader;
    /**
     * Found in the host activity's layout rather than this fragment's, so this page sets its own
     * hint and text on it.
     */
    private CustomEditText searchInput;

    /**
     * lastPage is the page of the most recent request; lastItemCount is the adapter's size after
     * the previous response and is used to spot a page that added nothing.
     */
    private int lastPage, lastItemCount;

    private boolean requesting = false, stopPagination;
    private int scrollPosition = 0;

    private SwipeRefreshLayout pullHook;
    private ProgressBar progress;
    /**
     * Starts empty, so the first resume runs a blank search of page 1.
     */
    private String lastText = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_search_talent, container, false);
        volleyRequestHelper = new VolleyRequestHelper(getActivity());
        SearchActivity.isInside = true;

        if (!SearchActivity.clickedNavEvents) {
            loader = Utility.createDialog(getActivity(), false);
            if (!loader.isShowing() && !SearchActivity.isInside) {
                if (isContextActive()) {
                    loader.show();
                }
            }
        }

        // The fragment must be attached to an activity, or requireNonNull throws.
        searchInput = Objects.requireNonNull(getActivity()).findViewById(R.id.search_input);

        talentResultRecycler = view.findViewById(R.id.follow_recycler_list);
        followNotification = view.findViewById(R.id.follow_notification);
        notificationText = view.findViewById(R.id.notification_text);
        noSearchResult = view.findViewById(R.id.no_search);
        pullHook = view.findViewById(R.id.pull_hook);
        progress = view.findViewById(R.id.progress);

        if(talentResultRecycler.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager)talentResultRecycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        searchTalentAdapter = new SearchTalentAdapter(getActivity(), this);
        LinearLayoutManager layout = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL,false);

        talentResultRecycler.setLayoutManager(layout);
        talentResultRecycler.scrollToPosition(scrollPosition);
        talentResultRecycler.hasFixedSize();
        talentResultRecycler.setAdapter(searchTalentAdapter);

        // Cleared here; onResume puts the saved text back.
        searchInput.setText("");

        talentResultRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) talentResultRecycler.getLayoutManager();

                // Skipped while a request runs, so repeated scroll events send one request at a
                // time.
                if (!requesting) {
                    int lastItem = layoutManager.findLastCompletelyVisibleItemPosition();
                    int count = searchTalentAdapter.getItemCount() - 1;
                    if( (layoutManager != null
                            && lastItem == count)) {
                        String text = searchInput.getText().toString();
                        if (!stopPagination) {
                            requestForTalentSearch(text, 0, lastPage + 1);
                        }
                    }
                }
            }
        });

        pullHook.setOnRefreshListener(this);

        setRetainInstance(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null) {
            searchInput.setHint("タレント名で検索");
            // Puts back the text saved in onPause, then searches it again from page 1.
            if(lastText.length() > 0) {
                searchInput.setText(lastText);
            }
            requestForTalentSearch(lastText,0,1);
        }
    }

    @Override
    public void onRefresh() {
        requestForTalentSearch(lastText,0,1);
    }

    @Override
    public void notifyClick(boolean followOrNot) {
        // Called by the adapter after a follow or unfollow; a Handler hides the banner 3000 ms
        // later.
        notificationText.setText(followOrNot ? "フォローしました" : "フォローを解除しました");
        followNotification.setVisibility(View.VISIBLE);
        new Handler().postDelayed(() -> followNotification.setVisibility(View.GONE), 3000);
    }

    /**
     * isFirstHit of 1 clears the list and shows a blocking dialog; every call in this class passes
     * 0. The call is ignored while a request runs or the fragment is not resumed.
     */
    public void requestForTalentSearch(String text, int isFirstHit, final int page) {
        if(requesting || !isResumed()) {
            return;
        }
        requesting = true;
        // Stored before the response arrives, so finish and the scroll listener both see the page
        // that was requested.
        lastPage = page;
        noSearchResult.setVisibility(View.GONE);
        if(isFirstHit == 1) {
            searchTalentAdapter.setFollowListTalents(new ArrayList<>());
            SearchActivity.isInside = true;
            loader = Utility.createDialog(getActivity(), false);

            if (isContextActive()) {
                loader.show();
            }
        }

        // Page 1 hides the list until results arrive and turns paging back on; later pages show
        // the inline progress bar instead.
        if(page == 1) {
            stopPagination = false;
            talentResultRecycler.setVisibility(View.GONE);
        }else {
            progress.setVisibility(View.VISIBLE);
        }

        volleyRequestHelper.searchTalentOrEvent("talents", text, page, new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject response) {

                // Page 1 (or 0) replaces the list, while pages from 2 up are appended.
                if(lastPage < 2) {
                    searchTalentAdapter.setFollowListTalents(followListModel.createFollowList(response));
                }else {
                    searchTalentAdapter.addFollowListTalents(followListModel.createFollowList(response));
                }

                if (loader != null && getActivity() != null && !getActivity().isFinishing()) {
                    loader.dismiss();
                }
                setElementsVisibility();
                // Example: 40 items after page 2; if page 3 adds nothing the count stays at 40,
                // which equals lastItemCount and stops paging. A page-1 response never stops
                // paging.
                stopPagination = lastItemCount == searchTalentAdapter.getItemCount() && page != 1;
                lastItemCount = searchTalentAdapter.getItemCount();
                removeRefreshingIndicator();
                // Updated only on success, with the text that was sent.
                lastText = text;
            }

            @Override
            public void error(String error_status, String error_code) {
                // Clears the indicators and requesting, but does not touch the dialog.
                removeRefreshingIndicator();
            }
        });
    }

    private boolean isContextActive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    private void setElementsVisibility() {
        // With no items, the list's visibility is left as it was, which is hidden after a page-1
        // request.
        if(searchTalentAdapter.getItemCount() > 0) {
            noSearchResult.setVisibility(View.GONE);
            talentResultRecycler.setVisibility(View.VISIBLE);
        }else {
            noSearchResult.setVisibility(View.VISIBLE);
        }

    }
    private void removeRefreshingIndicator() {

        // Called on both success and error, so the spinner, the progress bar and the requesting
        // guard are always reset.
        progress.setVisibility(View.GONE);
        pullHook.setRefreshing(false);
        requesting = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves what was typed, so onResume can restore it and search again.
        lastText = searchInput.getText().toString();
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter and dismisses the dialog so that neither outlives the fragment.
        talentResultRecycler.setAdapter(null);
        if(loader != null) {
            loader.dismiss();
        }
        super.onDestroy();
    }

}
