/*
 * A navigation drawer that switches between a guest header (register and login buttons, logo) and
 * a signed-in header it inflates itself, filling the latter from
 * MainApplication.preferencesManager. Menu taps and header clicks both go through
 * onNavigationItemSelected, which checks the item, swaps its icon to the "_2" drawable, restores
 * the previously selected icon, and turns the item id into a page name for the host's callWebView.
 * setSideMenuBadges reads the alert list from appData to set the mailbox and info dots and the
 * curfew state; curfew also disables the live button on a HomePage host's bottom bar. The host
 * must call setActivity and setCallback before any selection, badge update or theme switch,
 * because those paths use both fields without checks.
 */
package air.vjsol.macheV.live.CustomView;

import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.navigation.NavigationView;

import io.repro.android.Repro;

import org.json.JSONArray;

@SuppressWarnings("ALL")
public class CustomNavigationView extends NavigationView implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Set only by setSideMenuBadges when the alerts contain "curfew", and cleared on logout and at
     * the start of each badge rebuild; while true, onClick ignores the prepare button.
     */
    public Boolean hasCurfew = false;
    /**
     * Host callbacks from setCallback; menu selections, several header clicks, badge updates and
     * theme switches call it without a null check.
     */
    private CustomDrawerCallBacks drawerCallbacks;

    /**
     * Guest header, taken from the layout at index 0; headerViewUser is the signed-in header this
     * class adds, and only one of the two is visible at a time.
     */
    private View headerView;
    private View headerViewUser;
    private View talentDetail;
    private View pendingTalentImage;
    private View pendingUserImage;
    private View line;

    private NavigationView navigationView;

    private ImageView macheLogo;
    private ImageView editButton;

    private TextView userName;
    private TextView talentName;
    private TextView smiles;
    private TextView points;
    private TextView pointPt;
    private TextView tvCurfew;

    /**
     * setLiveIcon casts this to HomePage, so it must be a HomePage whenever that method can run.
     */
    private Activity activity;
    /**
     * Item whose icon currently shows the "_2" selected drawable; it starts as black_home, so the
     * first selection of any other item restores home's normal icon.
     */
    private MenuItem lastItem;

    /**
     * Makes the one-time signed-in setup in changeNavigationHeader run once per login; reset to
     * false when the token is empty.
     */
    private Boolean hasLoggedIn = false;

    /**
     * menuCallback runs on every selection and theme switch; buttonCallback gets 0 for register
     * and 1 for login; callWebView gets a page name, an extra parameter string and the source
     * "navigation"; showBadge gets whether a mailbox or info dot is set.
     */
    public interface CustomDrawerCallBacks {
        void menuCallback();

        void buttonCallback(int i);

        void callWebView(String url, String param, String from);

        void showBadge(boolean hasBadge);

    }

    public CustomNavigationView(Context context) {
        super(context);
    }

    public CustomNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this two-argument constructor, which the layout inflater uses, finds the views and
     * wires the listeners; the other two constructors leave every view field null.
     */
    public CustomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All menu and header work goes through the view found here, except the tint loop in
        // switchMachevara, which reads this view's own getMenu().
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        headerView = navigationView.getHeaderView(0);
        // The added header is at index 1 only when the layout supplies exactly one header at index
        // 0.
        navigationView.addHeaderView(inflate(context, R.layout.drawer_header_user, null));
        headerViewUser = navigationView.getHeaderView(1);
        talentDetail = headerViewUser.findViewById(R.id.talent_edit_profile);
        pendingTalentImage = headerViewUser.findViewById(R.id.pending_talent_image);
        pendingUserImage = headerViewUser.findViewById(R.id.pending_user_image);
        line = headerViewUser.findViewById(R.id.line_talent);
        editButton = headerViewUser.findViewById(R.id.edit_button);
        userName = headerViewUser.findViewById(R.id.user_name);
        talentName = headerViewUser.findViewById(R.id.talent_name);
        smiles = headerViewUser.findViewById(R.id.text_smiles);
        points = headerViewUser.findViewById(R.id.text_points);
        pointPt = headerViewUser.findViewById(R.id.point_pt);
        tvCurfew = headerViewUser.findViewById(R.id.tv_curfew);
        // Hidden until changeNavigationHeader finds a stored login token.
        headerViewUser.setVisibility(GONE);
        final TextView registerButton = headerView.findViewById(R.id.register_button);
        final TextView loginButton = headerView.findViewById(R.id.login_button);
        lastItem = navigationView.getMenu().findItem(R.id.black_home);
        macheLogo = headerView.findViewById(R.id.mache_logo);
        // The cast assumes the first child is the RecyclerView that lists the menu, which is where
        // the divider decoration is drawn.
        final RecyclerView recyclerView = (RecyclerView) navigationView.getChildAt(0);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        headerViewUser.findViewById(R.id.point_container).setOnClickListener(this);
        headerViewUser.findViewById(R.id.edit_profile).setOnClickListener(this);
        headerViewUser.findViewById(R.id.talent_edit_profile).setOnClickListener(this);
        registerButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        macheLogo.setOnClickListener(this);

        // Runs at inflation so the headers and menu groups match the stored login state before the
        // host gets involved.
        changeNavigationHeader();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(CustomDrawerCallBacks drawerCallback) {
        drawerCallbacks = drawerCallback;
    }

    /**
     * An empty login token means guest: the guest header is shown and the login groups, the movie
     * and campaign items and the info dot are hidden. With a token, the signed-in setup runs once,
     * and the name, talent name, smile and point counts, review markers and images are refreshed
     * on every call.
     */
    public void changeNavigationHeader() {
        if (MainApplication.preferencesManager.getLoginToken().equals("")) {
            // Resets both flags together so the next login runs setUserDrawer again and no curfew
            // state survives logout.
            hasCurfew = hasLoggedIn = false;
            headerView.setVisibility(VISIBLE);
            headerViewUser.setVisibility(GONE);
            navigationView.getMenu().findItem(R.id.black_movie).setVisible(false);
            navigationView.getMenu().setGroupVisible(R.id.login_user, false);
            navigationView.getMenu().setGroupVisible(R.id.user_group, false);
            navigationView.getMenu().findItem(R.id.nav_info).getActionView().findViewById(R.id.new_indicator).setVisibility(GONE);
            navigationView.getMenu().findItem(R.id.black_campaign).setVisible(false);
        } else {
            // Header swap and setUserDrawer run only on the first call after login; the lines
            // after this block run on every call, so repeated calls refresh text and images
            // without re-toggling groups.
            if (!hasLoggedIn) {
                headerViewUser.setVisibility(VISIBLE);
                // The talent edit row and its divider appear only for talent accounts.
                talentDetail.setVisibility(MainApplication.preferencesManager.getIsTalent() ? VISIBLE : GONE);
                line.setVisibility(MainApplication.preferencesManager.getIsTalent() ? VISIBLE : GONE);
                headerView.setVisibility(GONE);
                setUserDrawer();
                hasLoggedIn = true;
            }
            navigationView.getMenu().findItem(R.id.black_campaign).setVisible(true);
            userName.setText(MainApplication.preferencesManager.getName());
            talentName.setText(MainApplication.preferencesManager.getTalentName());
            pendingUserImage.setVisibility(MainApplication.preferencesManager.isUserImageUnderReview() ? VISIBLE : GONE);
            pendingTalentImage.setVisibility(MainApplication.preferencesManager.isTalentImageUnderReview() ? VISIBLE : GONE);
            smiles.setText(Utility.getFormattedSmiles());
            points.setText(Utility.getFormattedPoints());
            setUserImage();
        }
    }

    /**
     * Rebuilds the badges from scratch: both dots are hidden first and then set from the alerts,
     * so an alert that is gone also loses its dot. With no alerts there is no curfew: the method
     * turns the live icon on and returns before showBadge, so the host badge keeps its last state. The activity must
     * be a HomePage when alerts are empty or include "curfew".
     */
    public void setSideMenuBadges() {
        navigationView.getMenu().findItem(R.id.nav_mailbox).getActionView().findViewById(R.id.new_indicator).setVisibility(GONE);
        navigationView.getMenu().findItem(R.id.nav_info).getActionView().findViewById(R.id.new_indicator).setVisibility(GONE);
        hasCurfew = false;
        final JSONArray alerts = MainApplication.appData.getAlerts();
        // The curfew label is shown only for a talent marked as a minor, and this is decided
        // before the empty-alert return so it is always refreshed.
        final boolean isMinor = MainApplication.preferencesManager.getIsTalent() && MainApplication.preferencesManager.isMinorTalent();
        tvCurfew.setVisibility(isMinor ? VISIBLE : GONE);

        if (alerts.length() < 1) {
            setLiveIcon(false);
            return;
        }

        boolean drawerBadge = false;
        // Alert strings other than the three cases are ignored, and a duplicate only repeats the
        // same visibility change.
        for (int i = 0; i < alerts.length(); i++) {
            switch (alerts.optString(i)) {
                case "mailbox":
                    navigationView.getMenu().findItem(R.id.nav_mailbox).getActionView().findViewById(R.id.new_indicator).setVisibility(VISIBLE);
                    drawerBadge = true;

                    break;
                case "information":
                    navigationView.getMenu().findItem(R.id.nav_info).getActionView().findViewById(R.id.new_indicator).setVisibility(VISIBLE);
                    drawerBadge = true;
                    break;
                case "curfew":
                    hasCurfew = true;
                    setLiveIcon(true);
                    break;
            }
        }
        // A curfew already turned the icon off inside the loop; otherwise a HomePage host gets the
        // icon turned back on, and other hosts are left untouched.
        if ((!hasCurfew) && (activity instanceof HomePage)) {
            setLiveIcon(false);
        }
        // Writes a fixed Repro user-profile string each time at least one alert is present.
        Repro.setStringUserProfile("未納品物", "無");
        // True only when a mailbox or information alert set a dot; a curfew alert alone reports
        // false.
        drawerCallbacks.showBadge(drawerBadge);
    }

    /**
     * Shows the prepare button for talents who are not hidden, the same rule setUserDrawer applies
     * at login.
     */
    public void setBroadcastDisplayState() {
        final boolean isTalent = MainApplication.preferencesManager.getIsTalent();
        final boolean isTalentHidden = MainApplication.preferencesManager.isTalentHidden();
        final boolean isBroadcastTime = isTalent && !isTalentHidden;

        headerViewUser.findViewById(R.id.prepare_button).setVisibility(isBroadcastTime ? VISIBLE : GONE);
    }

    /**
     * isOff true swaps in the off icon, gives the drawer prepare button the normal badge
     * background, sets HomePage.isError and disables both buttons; false does the reverse, so the
     * bottom-bar tab and the drawer button always stay in step. The tab is the first child of the
     * prepare_button group in the host's bottom navigation container.
     */
    private void setLiveIcon(final boolean isOff) {
        ImageButton tab = (ImageButton) ((ViewGroup) ((HomePage) activity).mBottomNavigationContainer.findViewById(R.id.prepare_button)).getChildAt(0);

        if (!isOff) {
            tab.setImageDrawable(getResources().getDrawable(com.vjsol.macheV.live.android.R.drawable.icon_live));
            headerViewUser.findViewById(R.id.prepare_button).setBackground(getResources().getDrawable(R.drawable.rounded_corner_blue));
            ((HomePage) activity).isError = false;
            tab.setEnabled(true);
            headerViewUser.findViewById(R.id.prepare_button).setEnabled(true);
        } else {
            tab.setImageDrawable(getResources().getDrawable(R.drawable.icon_live_off));
            headerViewUser.findViewById(R.id.prepare_button).setBackground(getResources().getDrawable(R.drawable.rounded_badge_normal));
            ((HomePage) activity).isError = true;
            tab.setEnabled(false);
            headerViewUser.findViewById(R.id.prepare_button).setEnabled(false);
        }
        // Forces the tab to redraw with the new drawable.
        tab.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * isMens true gives white text and icons on the mensTheme colour with the logo drawable; false
     * gives black on white with splash_logo. After recolouring it calls menuCallback, so the host
     * must already be set.
     */
    public void switchMachevara(final boolean isMens) {
        final ColorStateList colorStateList = getContext().getResources().getColorStateList((isMens) ? R.color.white : R.color.black);
        final Drawable drawable = getContext().getDrawable((isMens) ? R.drawable.bg_drawer_item_mens : R.drawable.bg_drawer_item);

        final int colorHeader = getResources().getColor((isMens) ? R.color.mensTheme : R.color.white);
        final int logoResource = (isMens) ? R.drawable.logo : R.drawable.splash_logo;
        final int otherLines = getResources().getColor((isMens) ? R.color.darkGray : R.color.mveaeaea);

        headerViewUser.findViewById(R.id.line).setBackgroundColor(otherLines);
        navigationView.setItemIconTintList(colorStateList);
        navigationView.setItemTextColor(colorStateList);
        editButton.setImageTintList(colorStateList);
        userName.setTextColor(colorStateList);
        pointPt.setTextColor(colorStateList);
        smiles.setTextColor(colorStateList);
        points.setTextColor(colorStateList);

        // Items whose resource name contains "nav_" draw their own icon and title in an action
        // view, which the item-level tint calls above do not reach, so those views are tinted one
        // by one.
        for (int i = 0; i < getMenu().size(); i++) {
            final MenuItem item = getMenu().getItem(i);
            if (getResources().getResourceEntryName(item.getItemId()).contains("nav_")) {
                final ImageView iconView = item.getActionView().findViewById(R.id.icon);
                final TextView titleView = item.getActionView().findViewById(R.id.title);
                if (titleView != null) titleView.setTextColor(colorStateList);
                if (iconView != null) iconView.setImageTintList(colorStateList);
            }
        }

        headerViewUser.setBackgroundColor(colorHeader);
        headerView.setBackgroundColor(colorHeader);
        headerView.findViewById(R.id.header_line).setBackgroundColor((isMens) ? getResources().getColor(R.color.darkGray) : Color.parseColor("#EAEAEA"));

        navigationView.setItemBackground(drawable);
        macheLogo.setImageResource(logoResource);
        drawerCallbacks.menuCallback();
    }

    /**
     * menuCallback runs first for every selection. Returning false means NavigationView does not
     * mark the item itself; marking is done by the explicit setChecked below.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        drawerCallbacks.menuCallback();

        // These items only open their page: they are not checked and their icons are not swapped,
        // so the previously highlighted item stays selected.
        if (menuItem.getItemId() == R.id.black_talent_purchase || menuItem.getItemId() == R.id.black_movie
                || menuItem.getItemId() == R.id.black_star || menuItem.getItemId() == R.id.black_flag ||
                menuItem.getItemId() == R.id.nav_invite || menuItem.getItemId() == R.id.nav_profile ||
                menuItem.getItemId() == R.id.black_talent_purchase) {
            loadWebView(menuItem.getItemId());
            return false;
        }

        menuItem.setChecked(true);
        changeSelectedIcon(menuItem);
        loadWebView(menuItem.getItemId());

        // Reselecting the same item skips the restore so its "_2" icon stays. Example: with home
        // selected, tapping mailbox gives mailbox its "_2" icon, restores home's icon and makes
        // mailbox lastItem.
        if (lastItem != menuItem) {
            reinstateLastIcon();
            lastItem = menuItem;
        }
        return false;
    }

    /**
     * Logo, point area and profile edit act as taps on the home, point and profile menu items, so
     * they get the same selection and page handling. The prepare button is listened to only once
     * setUserDrawer has registered it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mache_logo:
                onNavigationItemSelected(navigationView.getMenu().findItem(R.id.black_home));
                break;

            case R.id.point_container:
                onNavigationItemSelected(navigationView.getMenu().findItem(R.id.black_point));
                break;

            case R.id.edit_profile:
                onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_profile));
                break;
            case R.id.register_button:
                drawerCallbacks.buttonCallback(0);
                drawerCallbacks.menuCallback();
                break;

            case R.id.login_button:
                drawerCallbacks.buttonCallback(1);
                drawerCallbacks.menuCallback();
                break;

            case R.id.talent_edit_profile:
                drawerCallbacks.callWebView("talent_edit_profile", "", "navigation");
                break;
            case R.id.prepare_button:
                // The preparation page opens only while there is no curfew and the talent is not
                // hidden; otherwise the tap does nothing.
                if (!hasCurfew && !MainApplication.preferencesManager.isTalentHidden()) {
                    drawerCallbacks.callWebView("preparation", "", "navigation");
                }
                break;
        }
    }

    /**
     * For "nav_" items the selected drawable name is the icon view's tag plus "_2"; for other
     * items it is the item's resource entry name plus "_2", so black_home becomes black_home_2.
     * Each of these drawables must exist under that name.
     */
    private void changeSelectedIcon(MenuItem menuItem) {
        if (getResources().getResourceEntryName(menuItem.getItemId()).contains("nav_")) {
            final ImageView imageView = menuItem.getActionView().findViewById(R.id.icon);
            final int imageId = getResources().getIdentifier(imageView.getTag() + "_2", "drawable", getContext().getPackageName());
            imageView.setImageResource(imageId);
        } else {
            final String imageName = getResources().getResourceEntryName(menuItem.getItemId());
            final int i = getResources().getIdentifier(imageName + "_2", "drawable", getContext().getPackageName());
            menuItem.setIcon(i);
        }
    }

    /**
     * Mirror of changeSelectedIcon without the "_2" suffix, putting lastItem back to its normal
     * drawable.
     */
    private void reinstateLastIcon() {
        if (getResources().getResourceEntryName(lastItem.getItemId()).contains("nav_")) {
            final ImageView imageView = lastItem.getActionView().findViewById(R.id.icon);
            final int imageId = getResources().getIdentifier(String.valueOf(imageView.getTag()), "drawable", getContext().getPackageName());
            imageView.setImageResource(imageId);
        } else {
            final String imageName = getResources().getResourceEntryName(lastItem.getItemId());
            final int i = getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
            lastItem.setIcon(i);

        }
    }

    /**
     * One-time signed-in setup called from changeNavigationHeader. It sets the prepare button's
     * visibility and click listener, fills the header text and markers, and shows the login groups
     * plus the talent-only movie and talent purchase items.
     */
    private void setUserDrawer() {
        setUserImage();
        TextView prepare = headerViewUser.findViewById(R.id.prepare_button);
        prepare.setVisibility(MainApplication.preferencesManager.getIsTalent() && !MainApplication.preferencesManager.isTalentHidden()
                ? VISIBLE : GONE);
        prepare.setOnClickListener(this);
        userName.setText(MainApplication.preferencesManager.getName());
        talentName.setText(MainApplication.preferencesManager.getTalentName());
        smiles.setText(Utility.getFormattedSmiles());
        points.setText(Utility.getFormattedPoints());
        pendingUserImage.setVisibility(MainApplication.preferencesManager.isUserImageUnderReview() ? VISIBLE : GONE);
        pendingTalentImage.setVisibility(MainApplication.preferencesManager.isTalentImageUnderReview() ? VISIBLE : GONE);
        final boolean isMinor = MainApplication.preferencesManager.getIsTalent() && MainApplication.preferencesManager.isMinorTalent();
        tvCurfew.setVisibility(isMinor ? VISIBLE : GONE);
        navigationView.getMenu().findItem(R.id.black_movie).setVisible(MainApplication.preferencesManager.getIsTalent());
        navigationView.getMenu().setGroupVisible(R.id.login_user, true);
        navigationView.getMenu().setGroupVisible(R.id.user_group, true);
        navigationView.getMenu().findItem(R.id.black_talent_purchase).setVisible(MainApplication.preferencesManager.getIsTalent());
    }

    /**
     * Loads the user and talent images through Fresco, decoded at 150 by 150 into the small image
     * cache; passing the old controller lets Fresco reuse it when the header is refreshed.
     */
    private void setUserImage() {
        final SimpleDraweeView userImage = headerViewUser.findViewById(R.id.user_image);
        final Uri uri = UriUtil.parseUriOrNull(MainApplication.preferencesManager.getImageId());
        final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(150, 150))
                .setCacheChoice(ImageRequest.CacheChoice.SMALL)
                .build();
        final PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setOldController(userImage.getController())
                .setImageRequest(request)
                .build();
        userImage.setController(controller);

        final SimpleDraweeView talentImage = headerViewUser.findViewById(R.id.talent_image);
        final Uri talentUri = UriUtil.parseUriOrNull(MainApplication.preferencesManager.getTalentImage());
        final ImageRequest talentRequest = ImageRequestBuilder.newBuilderWithSource(talentUri)
                .setResizeOptions(new ResizeOptions(150, 150))
                .setCacheChoice(ImageRequest.CacheChoice.SMALL)
                .build();
        final PipelineDraweeController talentController = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setOldController(talentImage.getController())
                .setImageRequest(talentRequest)
                .build();
        talentImage.setController(talentController);
    }

    /**
     * Turns a menu id into the page name or route key passed to callWebView; ids not listed leave
     * the name empty and nothing opens. Example: nav_account for a talent gives
     * "18-8-account.html", for other users "10-5-account.html".
     */
    private void loadWebView(int menuId) {
        String url = "";

        switch (menuId) {
            case R.id.nav_account:
                url = MainApplication.preferencesManager.getIsTalent() ? "18-8-account.html" : "10-5-account.html";
                break;
            case R.id.nav_viewing_history:
                url = "10-2-viewingHistory.html";
                break;
            case R.id.nav_purchase_history:
                url = "10-3-purchaseHistory.html";
                break;
            case R.id.nav_mailbox:
                url = "10-4-mailbox.html";
                break;
            case R.id.nav_invite:
                url = "invite";
                break;
            case R.id.nav_info:
                url = "09-info.html";
                break;
            case R.id.black_point:
                url = "19-7-point-app-google.html";
                // Selecting points also clears the shared Constants.PURCHASE_LOADING flag before
                // the page opens.
                Constants.PURCHASE_LOADING = false;
                break;
            case R.id.black_follow:
                url = "follow";
                break;
            case R.id.black_question:
                url = "14-contact.html";
                break;
            case R.id.black_mypage:
                url = "10-3-purchaseHistory.html";
                break;
            case R.id.black_home:
                url = "home";
                break;
            case R.id.black_campaign:
                url = "campaign";
                break;
            case R.id.black_calender:
                url = "06-program.html";
                break;
            case R.id.black_movie: {
                // With no alerts the movie item turns the live icon off and opens nothing;
                // otherwise it opens the standby page directly and returns, skipping the shared
                // call at the end.
                if (MainApplication.appData.getAlerts().length() < 1) {
                    setLiveIcon(true);
                    return;
                }
                // The parameter starts with a comma and carries the talent code and id as
                // single-quoted key-value pairs, using the key names exactly as written.
                final String param = ",tlentCode:'" + MainApplication.preferencesManager.getTalentCode() + "',talentId:'" + MainApplication.preferencesManager.getTalentId() + "'";
                drawerCallbacks.callWebView("18-9-standby.html", param, "navigation");
                return;
            }
            case R.id.black_talent_purchase:
                url = "talent_purchase";
                break;
            case R.id.black_flag:
                url = "events";
                break;
            case R.id.black_star:
                url = "talents";
                break;
            case R.id.nav_profile:
                url = "user_profile";
                break;
        }
        if (url.equals("")) return;
        drawerCallbacks.callWebView(url, "", "navigation");

    }
}
