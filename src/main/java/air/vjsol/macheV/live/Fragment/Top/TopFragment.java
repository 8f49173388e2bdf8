/*
 * Fragment declaring a callback type through which a host shows or hides the bottom bar.
 */
package air.vjsol.macheV.live.Fragment.Top;

import androidx.fragment.app.Fragment;

public class TopFragment extends Fragment {

    private ShowHideCallback showHideCallback;

    public interface ShowHideCallback {
        void showBottomBar();
        void hideBottomBar();
    }

}
