/*
 * Recolours a HomePage's toolbar, tabs, side menus, drawer and status bar for one of two schemes
 * chosen by appData.isMens. Colours and drawables are read from resources once in the constructor
 * and reused on every switch. changeLayoutMachevara delegates the drawer to its switchMachevara,
 * recolours the rest, and only when a switch was requested also selects home, calls the web page's
 * switch function if the web view is not visible, and clears the request flag.
 */
package air.vjsol.macheV.live.CustomView;

import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;

public class CustomThemeChanger {
    private ColorStateList stateListDarkGray;
    private ColorStateList stateListGray;
    private ColorStateList stateListWhite;
    private ColorStateList stateListBlack;

    private int mensTheme;
    private int white;
    private int black;
    private int grayMenu;
    private int darkGray;
    private int semiWhite;

    private Drawable mensDrawable;
    private Drawable whiteDrawable;

    private final HomePage homePage;

    /**
     * Colour resources are also loaded as drawables here, and each drawable instance is later set
     * as the background of three views at once.
     */
    public CustomThemeChanger(HomePage homePage) {
        this.homePage = homePage;
        final Resources resources = homePage.getResources();
        stateListDarkGray = resources.getColorStateList(R.color.darkGray);
        stateListGray = resources.getColorStateList(R.color.gray);
        stateListWhite = resources.getColorStateList(R.color.white);
        stateListBlack = resources.getColorStateList(R.color.black);

        mensTheme = resources.getColor(R.color.mensTheme);
        white = resources.getColor(R.color.white);
        black = resources.getColor(R.color.black);
        grayMenu = resources.getColor(R.color.grayMenu);
        darkGray = resources.getColor(R.color.darkGray);
        semiWhite = resources.getColor(R.color.mveaeaea);

        mensDrawable = homePage.getDrawable(R.color.mensTheme);
        whiteDrawable = homePage.getDrawable(R.color.white);
    }

    public void changeLayoutMachevara() {
        final boolean isMens = MainApplication.appData.isMens();
        final View switchLine = homePage.findViewById(R.id.switch_line);

        // The switch button is disabled at the start and this method never re-enables it.
        homePage.switchMachevara.setEnabled(false);
        homePage.navigationView.switchMachevara(isMens);

        // Mens scheme: dark gray menu text and white hamburger and search tints; otherwise gray
        // text and black tints.
        final ColorStateList mainTextColor = (isMens) ? stateListDarkGray : stateListGray;
        final ColorStateList hamburgerColorTint = (isMens) ? stateListWhite : stateListBlack;

        homePage.otherNav.setItemTextColor(mainTextColor);
        homePage.hamburger.setImageTintList(hamburgerColorTint);
        homePage.search.setImageTintList(hamburgerColorTint);

        final Drawable bgHolder = (isMens) ? mensDrawable : whiteDrawable;
        homePage.otherNav.setItemBackground(bgHolder);
        homePage.hamburger.setBackground(bgHolder);
        homePage.search.setBackground(bgHolder);

        switchLine.setBackgroundColor((isMens) ? darkGray : semiWhite);

        final int tabColor = (isMens) ? white : black;
        homePage.tabLayout.setSelectedTabIndicatorColor(tabColor);

        final int backgroundColor = (isMens) ? mensTheme : white;

        homePage.toolbar.setBackgroundColor(backgroundColor);
        homePage.switchContainer.setBackgroundColor(backgroundColor);
        homePage.customDrawer.setBackgroundColor(backgroundColor);
        homePage.tabLayout.setBackgroundColor(backgroundColor);
        final int textColor = (isMens) ? darkGray : grayMenu;

        // Unselected tabs take the menu text colour and the selected tab takes the indicator
        // colour.
        homePage.tabLayout.setTabTextColors(textColor, tabColor);
        homePage.switchMachevara.setImageResource(Utility.getSwitchButtonDrawable());

        // The light status bar flag needs API 23; the mens scheme passes 0, clearing the flag so
        // status icons stay light on the dark background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int systemUiFlags = (isMens) ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            final Window window = homePage.getWindow();
            window.setStatusBarColor(backgroundColor);
            window.getDecorView().setSystemUiVisibility(systemUiFlags);
        }

        // Without a pending switch request only the colours change; no navigation or page call
        // follows.
        if (!MainApplication.appData.isSwitchRequested()) return;

        homePage.clickNavigationItem(R.id.black_home);
        if (homePage.webView.getVisibility() != View.VISIBLE) {
            // The boolean is inserted as true or false into the JavaScript call.
            homePage.webView.loadUrl("javascript:switchMachevaraManual(" + isMens + ")");
        }
        MainApplication.appData.setSwitchRequested(false);
    }
}
