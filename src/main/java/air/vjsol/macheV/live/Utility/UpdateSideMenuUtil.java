package air.vjsol.macheV.live.Utility;

/**
 * Single shared holder for the screen that refreshes and opens the side menu.
 */
public class UpdateSideMenuUtil {

    private OpenSideMenu openSideMenu;
    private static UpdateSideMenuUtil mInstance = null;

    private UpdateSideMenuUtil() {

    }

    public static UpdateSideMenuUtil getInstance() {

        if (mInstance == null) {
            mInstance = new UpdateSideMenuUtil();
        }
        return mInstance;
    }

    /**
     * Replaces any previously registered callback.
     */
    public void setAnInstance(OpenSideMenu openSideMenu) {
        this.openSideMenu = openSideMenu;
    }

    /**
     * Does nothing if no callback is set.
     */
    public void invokeMenu() {
        if (openSideMenu != null) {
            openSideMenu.openMenu();
        }
    }

    public interface OpenSideMenu {
        void openMenu();
    }
}
