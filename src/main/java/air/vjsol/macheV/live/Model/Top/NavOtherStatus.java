package air.vjsol.macheV.live.Model.Top;

/**
 * Single shared holder for the screen that shows the "other" navigation again.
 */
public class NavOtherStatus {

    private NavOtherShowHide navOtherShowHide;
    private static NavOtherStatus mInstance = null;

    private NavOtherStatus() {

    }

    public static NavOtherStatus getMInstance() {

        if (mInstance == null) {
            mInstance = new NavOtherStatus();
        }
        return mInstance;
    }

    /**
     * Replaces any previously registered callback.
     */
    public void setNavOtherShowHide(NavOtherShowHide navOtherShowHide) {
        this.navOtherShowHide = navOtherShowHide;
    }

    /**
     * Does nothing if no callback is set.
     */
    public void updateNavOtherShowHide() {
        if (navOtherShowHide != null) {
            navOtherShowHide.navOtherShow();
        }
    }

    public interface NavOtherShowHide {
        void navOtherShow();
    }
}
