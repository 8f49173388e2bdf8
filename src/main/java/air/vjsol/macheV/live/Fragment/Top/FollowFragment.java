/*
 * Hosts a two-page ViewPager under a TabLayout whose pages are child fragments: the follow-list
 * page (FollowListFragment) and the follow-live page (FollowLiveFragment), each of which loads its
 * own data when resumed. onCreateView builds the pager and widens the spacing between tabs.
 * selectTab switches pages only while the view exists, and onDestroyView drops the tab reference.
 */
package air.vjsol.macheV.live.Fragment.Top;

import air.vjsol.macheV.live.Adapters.Top.FollowSectionsPagerAdapter;
import air.vjsol.macheV.live.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.repro.android.Repro;

import java.util.Objects;

public class FollowFragment extends Fragment {
    private TabLayout tabLayout;

    public FollowFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_top_follow, container, false);
        ViewPager viewPager = view.findViewById(R.id.container);
        tabLayout = view.findViewById(R.id.tabs);
        // The tabs are built from the adapter's page titles once setAdapter runs below, so by the
        // time the margin loop runs it sees both tabs.
        tabLayout.setupWithViewPager(viewPager);
        // The child fragment manager makes the pages owned by this fragment, so they are restored
        // and destroyed along with it.
        FollowSectionsPagerAdapter followSectionsPagerAdapter = new FollowSectionsPagerAdapter(getChildFragmentManager());
        // The order of addFragment calls sets the page indexes (0 is the list, 1 is live), and
        // selectTab callers depend on those indexes.
        followSectionsPagerAdapter.addFragment(new FollowListFragment(), "フォローリスト");
        followSectionsPagerAdapter.addFragment(new FollowLiveFragment(), "LIVE中");
        viewPager.setAdapter(followSectionsPagerAdapter);
        for(int i = 0; i < tabLayout.getTabCount(); i++) {
            // Child 0 of the TabLayout is its internal strip of tab views, and its i-th child is
            // the view for tab i; the cast below assumes that view has margin layout params.
            View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            int sideMargin = getResources().getDimensionPixelSize(R.dimen._20sdp);
            layoutParams.setMargins(sideMargin, 0, sideMargin, 0);
        }
        return view;
    }

    public void selectTab(int index){
        // getTabAt returns null for an index outside 0 to tabCount-1, so requireNonNull throws
        // NullPointerException; tabLayout is also null before onCreateView and after
        // onDestroyView.
        Objects.requireNonNull(tabLayout.getTabAt(index)).select();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Records a screen-view event through the Repro SDK every time this page is resumed.
        Repro.track("【画面】ホーム_フォロー");
    }
    @Override
    public void onDestroyView() {
        // The fragment can outlive its view, so the reference is released to avoid holding the
        // destroyed hierarchy.
        tabLayout = null;
        super.onDestroyView();
    }
}
