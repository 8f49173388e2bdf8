/*
 * Event search screen with two tabs, each a `SearchEventSubFragment` given its index as the "tab"
 * argument, opening on the tab named in this fragment's own arguments. The host activity's search
 * field is shared: onResume resets its hint and text, and `eventSearch` reads it and passes the
 * query to the page currently shown.
 */
package air.vjsol.macheV.live.Fragment.Top;

import air.vjsol.macheV.live.Adapters.Top.FollowSectionsPagerAdapter;
import air.vjsol.macheV.live.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

public class SearchEventFragment extends Fragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_search_event, container, false);

        // Required argument; requireNonNull throws without arguments, and the value must be 0 or
        // 1, the two tabs added below.
        int tab = Objects.requireNonNull(getArguments()).getInt("tab");
        viewPager = view.findViewById(R.id.container);
        tabLayout = view.findViewById(R.id.tabs);
        // Linked before the adapter exists; the tabs fill in when setAdapter is called, since the
        // link follows adapter changes.
        tabLayout.setupWithViewPager(viewPager);

        // Page 0 gets "tab" 0 and page 1 gets "tab" 1, matching their pager positions.
        Bundle bundle1 = new Bundle();
        bundle1.putInt("tab", 0);
        final SearchEventSubFragment tab1Fragment = new SearchEventSubFragment();
        tab1Fragment.setArguments(bundle1);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("tab", 1);
        final SearchEventSubFragment tab2Fragment = new SearchEventSubFragment();
        tab2Fragment.setArguments(bundle2);

        FollowSectionsPagerAdapter adapter = new FollowSectionsPagerAdapter(getChildFragmentManager());
        adapter.addFragment(tab1Fragment, "開催中のイベント");
        adapter.addFragment(tab2Fragment, "終了したイベント");
        viewPager.setAdapter(adapter);

        // Must run after setAdapter, because before that the layout has no tabs.
        tabLayout.getTabAt(tab).select();

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Child 0 of the TabLayout is its strip of tab views; each tab gets a _15sdp margin on
            // its left and right.
            View tab2 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab2.getLayoutParams();
            int lo = getResources().getDimensionPixelSize(R.dimen._15sdp);
            p.setMargins(lo, 0, lo, 0);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() == null) return;
        // Makes the tabs visible again whenever this screen resumes.
        toggleTabLayout(true);
        ((EditText) getActivity().findViewById(R.id.search_input)).setHint("イベント名で検索");
        ((EditText) getActivity().findViewById(R.id.search_input)).setText("");


    }

    public void toggleTabLayout(boolean isVisible){
        if(tabLayout == null) return;
        tabLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void eventSearch(){
        // Reads the query from the activity's shared search field, not from this fragment's own
        // view.
        String query = String.valueOf(((EditText) getActivity().findViewById(R.id.search_input)).getText());
        // Page fragments are tagged by the pager adapter as "android:switcher:<pager id>:<position>"
        final SearchEventSubFragment searchEventSubFragment = (SearchEventSubFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" +  viewPager.getCurrentItem());
        // The tag lookup returns the visible page, so only that tab's list is searched.
        searchEventSubFragment.requestEvents(query);
    }
}
