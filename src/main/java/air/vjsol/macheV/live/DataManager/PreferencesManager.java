/*
 * Keeps the app's login session, profile, talent status, balances and display settings in one
 * private SharedPreferences file named "sharedPreference", behind a single shared instance.
 * Callers get the instance through getInstance with a Context, then use paired setters and
 * getters. Each setter writes one key through a fresh editor and apply(). A few setters do more
 * than store: setDeviceToken sends the token and member id through the app's Volley helper, and
 * the smile and point setters notify the one registered callback. logout resets session keys to
 * their defaults and clears cookies, the Facebook login and ReviewManager state, and
 * isFreshInstall runs it once per install.
 */
package air.vjsol.macheV.live.DataManager;

import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.ReviewManager;
import air.vjsol.macheV.live.Utility.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.facebook.login.LoginManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesManager {
    /**
     * Created eagerly when the class loads; sharedPref stays null until the first getInstance call
     * fills it.
     */
    private static final PreferencesManager prefManager = new PreferencesManager();
    private SharedPreferences sharedPref = null;
    /**
     * Reassigned by every setter: each write takes a new editor from sharedPref and applies it at
     * once, so no edits are batched across calls.
     */
    private  SharedPreferences.Editor editor;
    /**
     * Holds at most one callback; a second registration replaces the first.
     */
    private PreferencesCallback listener = null;
    private PreferencesManager() { }
    /**
     * The Context only matters on the first call, which opens the preferences; later calls return
     * the same object and ignore their argument. The constructor is private, so this is the only
     * way to reach the instance, and sharedPref is set before any other method runs.
     */
    public static PreferencesManager getInstance(Context context) {
        if (prefManager.sharedPref == null) {prefManager.sharedPref = context.getSharedPreferences("sharedPreference", Context.MODE_PRIVATE);}
        return prefManager;
    }

    public void addPreferenceManagerCallback(PreferencesCallback viewGoal) {
        listener = viewGoal;
    }
    /**
     * Receives display text for balances; setSmileRemain and setPointRemain call it after storing
     * the new number.
     */
    public interface PreferencesCallback {
        void onSmilesChanged(String smiles);
        void onPointsChanged(String points);
    }

    public void setTalentName(String talentName) {
        try {
            // Percent-decodes before storing, so "A%20B" or "A+B" is saved as "A B". A malformed
            // escape such as "%zz" throws IllegalArgumentException, which is caught here, and the
            // undecoded text is stored instead.
            talentName = URLDecoder.decode(talentName, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        editor = sharedPref.edit();
        editor.putString("talent_name",talentName);
        editor.apply();
    }

    public String getTalentName(){return sharedPref.getString("talent_name", "");}

    public void setName(String name) {
        try {
            // Decoded the same way as in setTalentName, keeping the raw value when decoding fails.
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        editor = sharedPref.edit();
        editor.putString("name",name);
        editor.apply();
    }

    public String getName(){return sharedPref.getString("name", "");}

    public void setLoginToken(String loginToken) {
        editor = sharedPref.edit();
        editor.putString("login_token",loginToken);
        editor.apply();
    }

    public String getLoginToken(){return sharedPref.getString("login_token", "");}

    public Boolean isUserLoggedIn() {
        // A session counts as open when the stored login token is non-empty; logout stores "" so
        // this returns false afterwards.
        return !getLoginToken().equalsIgnoreCase("");
    }

    public void setRegister(boolean isRegister){
        editor = sharedPref.edit();
        editor.putBoolean("is_Register", isRegister);
        editor.apply();
    }

    public boolean isRegistered(){return sharedPref.getBoolean("is_Register", false);}

    public void setDeviceToken(String deviceToken) {
        editor = sharedPref.edit();
        editor.putString("device_token",deviceToken);
        editor.apply();
        // apply() updates the in-memory values at once, so getDeviceToken reads the token just
        // written; the server update carries whatever member id is stored at this moment, or "" if
        // none is.
        MainApplication.volleyRequestHelper.deviceTokenUpdate(getDeviceToken(),getMaleMemberId());
    }

    public String getDeviceToken(){return sharedPref.getString("device_token", "");}

    public void setLoginKey(String loginKey) {
        editor = sharedPref.edit();
        editor.putString("login_key",loginKey);
        editor.apply();
    }

    public String getLoginKey(){return sharedPref.getString("login_key", "");}

    public void setMaleMemberId(String maleMemberId) {
        editor = sharedPref.edit();
        editor.putString("male_member_id",maleMemberId);
        editor.apply();
    }

    public String getMaleMemberId(){return sharedPref.getString("male_member_id", "");}

    public void setAppVersion (String appVersion) {
        editor = sharedPref.edit();
        editor.putString("app_version",appVersion);
        editor.apply();
    }

    /**
     * Falls back to "1.0.0" when no version has been saved.
     */
    public String getAppVersion(){return sharedPref.getString("app_version", "1.0.0");}

    public void setImageId (String id) {
        editor = sharedPref.edit();
        editor.putString("image_id",id);
        editor.apply();
    }

    public String getImageId(){return sharedPref.getString("image_id", "");}

    public void setCurrentTalentImage (String id) {
        editor = sharedPref.edit();
        editor.putString("talent_image_c",id);
        editor.apply();
    }

    public String getCurrentTalentImage(){return sharedPref.getString("talent_image_c", "");}

    public void setTalentImage (String id) {
        editor = sharedPref.edit();
        editor.putString("talent_image",id);
        editor.apply();
    }

    public String getTalentImage(){return sharedPref.getString("talent_image", "");}

    // For user Profile
    public void setIsUserImageUnderReview(Boolean isUserImageUnderReview) {
        editor = sharedPref.edit();
        editor.putBoolean("user_image_review",isUserImageUnderReview);
        editor.apply();
    }

    public boolean isUserImageUnderReview(){return sharedPref.getBoolean("user_image_review", false);}

    public void setIsTalentImageUnderReview(Boolean isTalentImageUnderReview) {
        editor = sharedPref.edit();
        editor.putBoolean("talent_image_review",isTalentImageUnderReview);
        editor.apply();
    }

    public boolean isTalentImageUnderReview(){return sharedPref.getBoolean("talent_image_review", false);}
    public void setAnimationEnabled(Boolean isAnimationEnabled) {
        editor = sharedPref.edit();
        editor.putBoolean("animation_enabled",isAnimationEnabled);
        editor.apply();
    }

    /**
     * Animation is on unless it has been turned off; logout restores this default.
     */
    public boolean isAnimationEnabled(){return sharedPref.getBoolean("animation_enabled", true);}

    public void setMaxSmiles(boolean isMaxSmiles){
        editor = sharedPref.edit();
        editor.putBoolean("is_max_smiles",isMaxSmiles);
        editor.apply();
    }

    public long getSmileRemain(){return sharedPref.getLong("smile_remain", 0);}

    public void setSmileRemain(long smileRemain){
        editor = sharedPref.edit();
        editor.putLong("smile_remain",smileRemain);
        editor.apply();
        // Notifies only after the value is stored; the listener gets formatted text from Utility,
        // not the raw number.
        if(listener!=null) listener.onSmilesChanged(Utility.getFormattedSmiles());
    }

    public long getPointRemain(){return sharedPref.getLong("point_remain", 0);}

    public void setPointRemain(long pointRemain){
        editor = sharedPref.edit();
        editor.putLong("point_remain",pointRemain);
        editor.apply();
        // Same order as setSmileRemain: store first, then pass formatted text to the listener if
        // one is registered.
        if(listener!=null) listener.onPointsChanged(Utility.getFormattedPoints());
    }

    public String getAccessToken(){return sharedPref.getString("access_token", "");}

    public void setAccessToken(String accessToken) {
        editor = sharedPref.edit();
        editor.putString("access_token",accessToken);
        editor.apply();
    }

    public String getAccessTokenSecret(){return sharedPref.getString("access_token_secret", "");}

    public void setAccessTokenSecret (String accessTokenSecret) {
        editor = sharedPref.edit();
        editor.putString("access_token_secret",accessTokenSecret);
        editor.apply();
    }

    public String getTwitterImage(){return sharedPref.getString("twitter_img", "");}

    public void setTwitterImage (String twitterImage) {
        editor = sharedPref.edit();
        editor.putString("twitter_img",twitterImage);
        editor.apply();
    }

    public void setIsTalent(boolean isTalent) {
        editor = sharedPref.edit();
        editor.putBoolean("is_talent", isTalent);
        editor.apply();
    }

    public String getTalentId(){return sharedPref.getString("talent_id", "");}

    public void setTalentId(String talentId) {
        editor = sharedPref.edit();
        editor.putString("talent_id", talentId);
        editor.apply();
    }

    public String getTalentCode(){return sharedPref.getString("talent_code", "");}

    public void setTalentCode(String talentCode) {
        editor = sharedPref.edit();
        editor.putString("talent_code", talentCode);
        editor.apply();
    }

    public boolean getIsTalent(){return sharedPref.getBoolean("is_talent", false);}

    public int getBrightnessLastValue() {
        // 80 is the default both here and in logout when it resets brightness.
        return sharedPref.getInt("brightness_last_value", 80);
    }

    public void setBrightness (int brightness) {
        editor = sharedPref.edit();
        editor.putInt("brightness_last_value",brightness);
        editor.apply();
    }

    /**
     * Builds a fresh JSON snapshot of the stored profile; each call reads the preferences again.
     */
    public JSONObject getUserInfo(){
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.putOpt("id", getMaleMemberId());
            userInfo.putOpt("login_token", getLoginToken());
            userInfo.putOpt("nickname", getName());
            userInfo.putOpt("is_talent", getIsTalent());
            // Both icon_image_url and image_url carry the same stored image id.
            userInfo.putOpt("icon_image_url", getImageId());
            userInfo.putOpt("image_url", getImageId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    private void setIsFreshInstall() {
        editor = sharedPref.edit();
        editor.putBoolean("is_fresh_install", false);
        editor.apply();
    }

    public void isFreshInstall() {
        // The key defaults to true, so the first call while it is absent logs out and then stores
        // false; later calls do nothing until the preference file is cleared.
        if (sharedPref.getBoolean("is_fresh_install", true)) {
            logout();
            setIsFreshInstall();
        }
    }

    public void setAdID (String adId) {
        editor = sharedPref.edit();
        editor.putString("ad_id",adId);
        editor.apply();
    }

    /**
     * Placeholder returned when no advertising ID has been stored.
     */
    public String getAdID(){return sharedPref.getString("ad_id", "default_android_idfa");}

    /**
     * Each reset goes through the normal setter, so setSmileRemain(0) and setPointRemain(0) also
     * fire the callback, and every setter applies its own separate edit.
     */
    public void logout(){
        setLoginKey("");
        setLoginToken("");
        setMaleMemberId("");
        setIsTalent(false);
        setRegister(false);
        setName("");
        setImageId("");
        setSmileRemain(0);
        setPointRemain(0);
        setMaxSmiles(false);
        setAccessToken("");
        setAccessTokenSecret("");
        setTalentId("");
        setTalentCode("");
        setTalentName("");
        setTalentImage("");
        setIsTalent(false);
        setBrightness(80);
        setAnimationEnabled(true);
        MainApplication.appData.setAlerts(new JSONArray());
        // Runs after the member id was reset above, so the server receives the device token paired
        // with an empty member id.
        MainApplication.volleyRequestHelper.deviceTokenUpdate(getDeviceToken(),getMaleMemberId());
        // Passing null means the outcome of cookie removal is not observed.
        CookieManager.getInstance().removeAllCookies(null);
        LoginManager.getInstance().logOut();
        // Clear data held by ReviewManager
        ReviewManager.Companion.getInstance().logout();
    }

    public void setMinorTalent(boolean isMinor) {
        editor = sharedPref.edit();
        editor.putBoolean("is_minor", isMinor);
        editor.apply();
    }

    public boolean isMinorTalent(){return sharedPref.getBoolean("is_minor", false);}

    public void setDenied(boolean isDenied) {
        editor = sharedPref.edit();
        editor.putBoolean("is_denied", isDenied);
        editor.apply();
    }

    public boolean isDenied(){return sharedPref.getBoolean("is_denied", false);}

    public void setSurveyComment(String comment) {
        editor = sharedPref.edit();
        editor.putString("survey",comment);
        editor.apply();
    }

    public String getSurveyComment(){return sharedPref.getString("survey", "");}

    public void setProfileUrl(String short_profile_url) {
        editor = sharedPref.edit();
        editor.putString("profile_url", short_profile_url);
        editor.apply();
    }

    public void setTwitterProfileUrl(String twitterProfile) {
        editor = sharedPref.edit();
        editor.putString("twitter_profile",twitterProfile);
        editor.apply();
    }

    public String getTwitterProfile(){return sharedPref.getString("twitter_profile", "");}

    public void setTalentBroadcastState(boolean isHidden){
        editor = sharedPref.edit();
        editor.putBoolean("is_hidden",isHidden);
        editor.apply();
    }
    /**
     * Defaults to true, so a talent counts as hidden until a state is saved.
     */
    public boolean isTalentHidden(){return sharedPref.getBoolean("is_hidden", true);}
}
