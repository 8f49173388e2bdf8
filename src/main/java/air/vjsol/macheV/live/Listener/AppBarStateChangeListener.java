package air.vjsol.macheV.live.Listener;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Turns app bar offsets into EXPANDED (offset 0), COLLAPSED (scrolled its whole range) or IDLE
 * (in between), and reports each change of state once. Every offset is also passed to
 * onOffsetChanged(int).
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    private State currentState = State.IDLE;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        onOffsetChanged(offset);
        State state;
        if (offset == 0) {
            state = State.EXPANDED;
        } else if (Math.abs(offset) >= appBarLayout.getTotalScrollRange()) {
            state = State.COLLAPSED;
        } else {
            state = State.IDLE;
        }
        if (state != currentState) {
            currentState = state;
            onStateChanged(appBarLayout, state);
        }
    }

    public abstract void onOffsetChanged(int offset);

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}
