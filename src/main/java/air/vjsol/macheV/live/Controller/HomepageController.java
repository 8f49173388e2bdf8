/*
 * Refreshes the logged-in user's cached profile from the server's side-menu response and then
 * tells the screen to redraw. getUpdatedSideMenu requests the data and copies the login_info
 * fields into the shared preferences manager. Only after those writes does it invoke the
 * HomepageCallbacks, so the side menu reads fresh values.
 */
package air.vjsol.macheV.live.Controller;

import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomepageController {

    /**
     * Receives results after each successful refresh; it is set once in the constructor.
     */
    private HomepageCallbacks listener;

    public HomepageController(HomepageCallbacks listener) {
        this.listener = listener;
    }

    public void getUpdatedSideMenu(final Boolean setAlerts) {
        // A logged-out user gets no request and no callbacks.
        if (!MainApplication.preferencesManager.isUserLoggedIn()) return;
        MainApplication.volleyRequestHelper.getUpdatedSideMenu(new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject data) {
                JSONObject loginInfo = data.optJSONObject("login_info");
                // Without login_info the response is dropped: nothing is stored and no callback
                // fires.
                if (loginInfo == null) return;
                MainApplication.preferencesManager.setMinorTalent(loginInfo.optBoolean("is_minor_talent"));
                MainApplication.preferencesManager.setName(loginInfo.optString("name"));
                MainApplication.preferencesManager.setSmileRemain(loginInfo.optLong("smiles"));
                MainApplication.preferencesManager.setPointRemain(loginInfo.optLong("points"));
                MainApplication.preferencesManager.setImageId(loginInfo.optString("img_url"));
                MainApplication.preferencesManager.setMaxSmiles(loginInfo.optBoolean("is_max_smiles"));
                MainApplication.preferencesManager.setMinorTalent(loginInfo.optBoolean("is_minor_talent"));
                // The pending flags are numeric: 1 means under review, while 0, any other number
                // or a missing key (optInt returns 0) means not.
                MainApplication.preferencesManager.setIsUserImageUnderReview(loginInfo.optInt("is_img_pending") == 1);
                if (MainApplication.preferencesManager.getIsTalent()) {
                    MainApplication.preferencesManager.setIsTalentImageUnderReview(loginInfo.optInt("is_talent_img_pending") == 1);
                    // While the new talent image is under review, the current image keeps its old
                    // URL; the talent image field below is updated either way.
                    if (!MainApplication.preferencesManager.isTalentImageUnderReview()) {
                        MainApplication.preferencesManager.setCurrentTalentImage(loginInfo.optString("talent_img_url"));
                    }
                    MainApplication.preferencesManager.setTalentImage(loginInfo.optString("talent_img_url"));
                    MainApplication.preferencesManager.setTalentName(loginInfo.optString("talent_name"));
                }
                listener.setDataForSideMenu();
                // Alerts are passed only when asked for; side-menu and user data are sent on every
                // success, in this order.
                if (setAlerts) {
                    listener.setAlerts(data.optJSONArray("alert"));
                }
                listener.setReproUserData(loginInfo);

            }

            @Override
            public void error(String error, String message) {

            }
        });
    }

    public interface HomepageCallbacks {
        void setDataForSideMenu();

        void setAlerts(JSONArray jsonArray);

        void setReproUserData(JSONObject jsonObject);
    }

}
