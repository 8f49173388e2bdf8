package air.vjsol.macheV.live.Adapters.Top;

import androidx.fragment.app.FragmentManager;

/**
 * The pager adapter used inside fragments (with their child fragment manager); same contract as
 * SectionsPagerAdapter.
 */
public class FollowSectionsPagerAdapter extends SectionsPagerAdapter {

    public FollowSectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
