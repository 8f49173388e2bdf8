/*
 * Shows one tab of event search results. On resume or pull-to-refresh, requestEvents first runs
 * checkRequest, which shows either a blocking dialog (through varaLoader) or the inline progress
 * bar, hides the list and marks a request as running. It then asks the server for open, closed or
 * all events. The response is parsed into eventModel, its first page goes to the adapter, and
 * stopReloading clears the indicators. When the list hits bottom, the scroll listener appends the
 * next page from the model. Once the pages run out, or when there are fewer than two, suggested
 * live events are fetched once per search and appended.
 */
package air.vjsol.macheV.live.Fragment.Top;

import air.vjsol.macheV.live.Activity.Top.SearchActivity;
import air.vjsol.macheV.live.Adapters.Top.SearchEventAdapter;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.Model.Top.SearchEventModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class SearchEventSubFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set only when a suggestions response arrives, and reset by checkRequest, so each new search
     * can fetch suggestions again.
     */
    private boolean isSuggestedShown;
    /**
     * Blocks overlapping searches: checkRequest sets it, and stopReloading clears it on both
     * success and error.
     */
    private boolean requesting;
    /**
     * Index of the last page handed to the adapter, starting at 0 after each response; -1 means
     * paging is finished and the scroll listener appends nothing more.
     */
    private int lastPage;
    /**
     * Read from the "tab" argument: with blank text, 0 requests "open_events" and 1 requests
     * "closed_events".
     */
    private int tab;
    /**
     * Set by varaLoader when it takes the dialog path; checkRequest reads it to skip the inline
     * progress bar, then resets it.
     */
    private boolean macheVaraLoader;
    private Dialog loader;
    /**
     * Text of the last successful search, reused by pull-to-refresh; it is null before the first
     * success, which requestEvents treats as blank text.
     */
    private String lastText;

    private SearchEventFragment parentFrag;
    private SearchEventAdapter searchEventAdapter;
    private SearchEventModel eventModel;
    private RecyclerViewEmptySupport eventRecycler;
    private VolleyRequestHelper volleyRequestHelper;

    private SwipeRefreshLayout pullHook;
    private LinearLayout noSearchResult;
    private ProgressBar progress;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // canScrollVertically(1) is false once the list cannot move further down, which means
            // the bottom was reached.
            if (!recyclerView.canScrollVertically(1)) {
                if (lastPage != -1) {
                    searchEventAdapter.addEvents(eventModel.getPagination(lastPage + 1), lastPage + 1);
                    lastPage++;
                    // Example with getPages() returning 3: bottom reaches add pages 1, 2 and 3;
                    // the third leaves lastPage at 3, which fetches suggestions and stops paging
                    // with -1.
                    if (lastPage == eventModel.getPages()) {
                        setSuggestedEvents();
                        lastPage = -1;
                    }
                }

            }
        }
    };

    public SearchEventSubFragment() {
        volleyRequestHelper = new VolleyRequestHelper(getActivity());
        // The model lives as long as the fragment and keeps the parsed results that the scroll
        // listener pages through.
        eventModel = new SearchEventModel();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_top_search_event_sub, container, false);
        // The fragment must be created with arguments holding "tab"; otherwise requireNonNull
        // throws here.
        tab = Objects.requireNonNull(getArguments()).getInt("tab");
        pullHook = view.findViewById(R.id.pull_hook);
        progress = view.findViewById(R.id.progress);
        // The parent must be a SearchEventFragment or the cast throws; finish uses it to toggle
        // the tab layout.
        parentFrag = (SearchEventFragment) getParentFragment();
        eventRecycler = view.findViewById(R.id.event_recycler);
        noSearchResult = view.findViewById(R.id.no_search);


        int scrollPosition = 0;
        if(eventRecycler.getLayoutManager() != null) {
            // The cast also covers GridLayoutManager, which extends LinearLayoutManager; with no
            // manager yet, the position stays 0.
            scrollPosition = ((LinearLayoutManager)eventRecycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }


        GridLayoutManager layout = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        // Two-column grid in which items of view type 1 take both spans, so they fill a whole row.
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // View type 1 spans the full row
                switch (searchEventAdapter.getItemViewType(position)) {
                    case 1:
                        return 2;
                }
                return 1;
            }
        });

        eventRecycler.setLayoutManager(layout);
        searchEventAdapter = new SearchEventAdapter(getActivity());
        eventRecycler.scrollToPosition(scrollPosition);
        eventRecycler.setNestedScrollingEnabled(false);
        eventRecycler.setAdapter(searchEventAdapter);
        pullHook.setOnRefreshListener(this);
        eventRecycler.addOnScrollListener(scrollListener);

        setRetainInstance(true);
        return view;
    }

    @Override
    public void onRefresh() {
        Log.d("TAB", String.valueOf(tab));
        // Repeats the last successful search rather than the text currently typed.
        requestEvents(lastText);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Each resume reloads the tab's default list with blank text; the request is refused
            // unless the fragment is resumed, so it must follow super.onResume.
            requestEvents("");
        }
        if (tab == 0) {
            Repro.track("【画面】イベント一覧_開催中イベント");
        }
        if (tab == 1) {
            Repro.track("【画面】イベント一覧_終了したイベント");
        }
    }

    /**
     * Shows the blocking dialog after a search click, on the first load of tab 1 (once per
     * SearchActivity.onceLoaded), or after a nav click, which clears that flag. A search click's
     * dialog is the only one for its request. macheVaraLoader tells checkRequest to skip the inline
     * progress bar.
     */
    public void varaLoader() {
        // Static flag on SearchActivity, which SearchTalentFragment also sets.
        SearchActivity.isInside = true;
        if (SearchActivity.clickSearch) {
            macheVaraLoader = true;
            loader = Utility.createDialog(getActivity(), false);
            if (isContextActive()) {
                loader.show();
            }
        }
        if (tab == 1){
            // onceLoaded is static, so the tab-1 dialog appears only until some code clears that
            // flag.
            if (SearchActivity.onceLoaded) {
                return;
            }
            SearchActivity.onceLoaded = true;
            macheVaraLoader = true;
            // When a search click already created a dialog above, that same dialog is reused, so
            // two dialogs are never stacked for one request.
            if (!SearchActivity.clickSearch) loader = Utility.createDialog(getActivity(), false);
            if (isContextActive()) {
                loader.show();
            }
        }else {
            if (SearchActivity.clickedNavEvents) {
                macheVaraLoader = true;
                if (!SearchActivity.clickSearch) loader = Utility.createDialog(getActivity(), false);
                if (isContextActive()) {
                    loader.show();
                }
                SearchActivity.clickedNavEvents = false;
            }
        }
    }

    private boolean isContextActive() {
        // Dialogs are only shown or dismissed while the host activity is present and not
        // finishing.
        return getActivity() != null && !getActivity().isFinishing();
    }

    public void requestEvents(final String text) {
        // Returns silently when a request is already running or the fragment is not resumed.
        if (!checkRequest()) return;

        final boolean isTextBlank = text == null || text.isEmpty();
        // Non-blank text searches all events whatever the tab; for example, tab 1 with "" gives
        // "closed_events", while tab 1 with "abc" gives "event_all".
        String eventType = !isTextBlank? "event_all" : tab == 0 ? "open_events" : "closed_events";

        // The page argument is always 0: the full result is parsed once, and paging happens
        // locally through eventModel.getPagination.
        volleyRequestHelper.searchTalentOrEvent(eventType, text, 0, new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject response) {
                // Resetting to 0 lets the scroll listener page again from the start, even after an
                // earlier search set it to -1.
                lastPage = 0;
                parentFrag.toggleTabLayout(isTextBlank);
                // The returned list is ignored here; the model keeps the data that getPagination
                // later slices.
                eventModel.createEventListOpen(response, String.valueOf(tab), false);
                searchEventAdapter.setEvents(eventModel.getPagination(lastPage), !isTextBlank);

                // With fewer than two pages the bottom may never be reached by scrolling, so
                // suggestions are requested right away.
                if (eventModel.getPages() < 2){
                    setSuggestedEvents();
                }

                eventRecycler.setVisibility(View.VISIBLE);
                if(searchEventAdapter.getItemCount() > 0) {
                    noSearchResult.setVisibility(View.GONE);
                }else {
                    noSearchResult.setVisibility(View.VISIBLE);
                }
                // Updated only on success, so a failed search leaves pull-to-refresh repeating the
                // previous text.
                lastText = text;
                stopReloading();
            }

            @Override
            public void error(String errorStatus, String errorCode) {
                // Only clears the indicators; the list hidden by checkRequest becomes visible
                // again only through finish.
                stopReloading();
            }
        });
    }

    private void setSuggestedEvents() {
        // Skips the fetch once suggestions for the current search have arrived.
        if (isSuggestedShown) {
            return;
        }

        volleyRequestHelper.getEventCards("live","live_events",new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject response) {
                // Set only on success, so after an error a later call can retry.
                isSuggestedShown = true;
                ArrayList<SearchEventModel> suggestedEvents = eventModel.createEventListOpen(response, "", true);
                // A blank model is put at index 0, so a size above 1 means at least one real
                // suggestion; an empty response gives size 1 and adds nothing.
                suggestedEvents.add(0, new SearchEventModel());
                if (suggestedEvents.size() > 1) {
                    searchEventAdapter.addSuggested(suggestedEvents);
                }
            }
            @Override
            public void error(String errorStatus, String errorCode) {

            }
        });
    }

    private boolean checkRequest() {
        if(requesting || !isResumed()) {
            return false;
        }

        varaLoader();
        // The inline bar is shown only when neither the pull-to-refresh spinner nor the dialog is
        // already visible.
        if (!pullHook.isRefreshing() && !macheVaraLoader) {
            progress.setVisibility(View.VISIBLE);
        }
        macheVaraLoader = false;
        searchEventAdapter.setTitlePosition(-1);
        eventRecycler.setVisibility(View.GONE);
        requesting = true;
        // Reset here so the new result set gets its own suggestions.
        isSuggestedShown = false;
        return true;
    }

    /**
     * Runs on both success and error; clearing requesting is what lets the next search through.
     */
    private void stopReloading() {
        if(pullHook.isRefreshing()) {
            pullHook.setRefreshing(false);
        }
        progress.setVisibility(View.GONE);
        // Skips dismissing when no dialog was ever created or the activity is going away.
        if (loader != null && getActivity() != null && !getActivity().isFinishing()) {
            loader.dismiss();
        }
        requesting = false;
    }
}
