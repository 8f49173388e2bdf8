/*
 * Runs social sign-in for an activity and sends the resulting identity to the backend "login"
 * request. appLogin starts Facebook or Twitter sign-in by package name, and the host activity must
 * forward its onActivityResult here so the SDK callbacks and the LINE and nickname results arrive.
 * Each provider builds a JSON payload with sns_auth_id, sns_user_name and auth_type, and all of
 * them go through snsLoginSuccess. A successful reply is handed to SNSLoginCallback.save;
 * otherwise SnsNicknameActivity is opened with the payload, and its returned object is posted
 * again.
 */
package air.vjsol.macheV.live.Model.Top;

import air.vjsol.macheV.live.Activity.Top.SnsNicknameActivity;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.Utility.Utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSLogin {
    private Activity activity;
    /**
     * Receives the server reply once the backend reports is_success; it is never called for a
     * failed or errored request.
     */
    private final SNSLoginCallback callback;
    private VolleyRequestHelper volleyRequestHelper;
    /**
     * Created once per instance and shared by the Facebook login registration and the result
     * forwarding, so both must use this same manager.
     */
    private CallbackManager callbackManager;
    /**
     * Holds the last payload sent to the nickname screen; it is written here but the retry uses
     * the copy returned in the result intent.
     */
    private JSONObject savedObject;

    public interface SNSLoginCallback {
        void save(JSONObject object);
    }

    public SNSLogin(Activity activity, SNSLoginCallback callback) {
        this.activity = activity;
        this.callback = callback;
        volleyRequestHelper = new VolleyRequestHelper(activity);
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Only the two package names below start a sign-in; any other string does nothing. The Twitter
     * result arrives later through onActivityResult, which must be forwarded for the callback to
     * fire.
     */
    public void appLogin(String app) {
        switch (app) {
            case "com.facebook.katana":
                LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
                LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
                break;
            case "com.twitter.android":
                // Clears any authorization still pending on the shared client before starting a
                // new one.
                twitterAuthClient.cancelAuthorize();
                twitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        twitterUserData(result);
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        Log.d("MACHEVARA ERROR: ", "failure: " + exception);
                        // Send an event log with the twitter error details
                        Bundle params = new Bundle();
                        params.putString("cause", String.valueOf(exception.getCause()));
                        params.putString("message", exception.getMessage());
                        Utility.sendEventLogs("twitter_error", params);
                    }
                });
                break;
        }
    }

    /**
     * Returns the package's enabled flag, so an installed but disabled app counts as absent; a
     * missing package or a runtime error from the package manager also gives false.
     */
    public boolean isAppInstalled(String uri) {
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            ApplicationInfo ai = pm.getApplicationInfo(uri, 0);
            return ai.enabled;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shared by appLogin and onActivityResult, so the result is routed to the same client that
     * started the authorization.
     */
    private TwitterAuthClient twitterAuthClient = new TwitterAuthClient();
    /**
     * Set to the provider of the most recent sign-in just before its payload is built.
     */
    private String authType = null;

    /**
     * Only RESULT_OK results are routed. Code 1 is the nickname screen, code 2 is parsed as a LINE
     * login, 64206 goes to the Facebook manager, and every other code is handed to the Twitter
     * client. A cancel is silent, and any other result code shows an error toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    proccessNickName(data.getStringExtra("object"));
                    break;
                case 2:
                    lineUserData(data);
                    break;
                case 64206:
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                    break;
                default:
                    twitterAuthClient.onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            Toast.makeText(activity, "通信エラーが発生しました。", Toast.LENGTH_SHORT).show();
        }
    }

    private void twitterUserData(Result<TwitterSession> result) {
        TwitterSession session = result.data;
        TwitterAuthToken authToken = session.getAuthToken();
        authType = "twitter"; //authentication_type
        JSONObject response = new JSONObject();

        try {
            // The numeric user id is turned into a string so every provider sends sns_auth_id as
            // text.
            response.putOpt("sns_auth_id", session.getUserId() + "");
            response.putOpt("sns_user_name", session.getUserName());
            response.putOpt("auth_type", authType);
            // Only the Twitter payload carries an access token and secret; the Facebook and LINE
            // payloads have just id, name and auth type.
            response.putOpt("access_token", authToken.token);
            response.putOpt("access_token_secret", authToken.secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("MACHEVARA", "TWITTTER RESPONSE : " + response.optString("sns_auth_id"));
        snsLoginSuccess(response);
    }

    private ProfileTracker mProfileTracker;

    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        public void onSuccess(LoginResult loginResult) {
            // Right after login the profile may not be loaded yet. In that case a tracker waits
            // for the first profile change, builds the payload from it and stops itself, so the
            // payload is sent once.
            if (Profile.getCurrentProfile() == null) {
                mProfileTracker = new ProfileTracker() {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                        facebookUserData(currentProfile);
                        Log.v("facebook - profile", currentProfile.getFirstName());
                        mProfileTracker.stopTracking();
                    }
                };
            } else {
                Profile profile = Profile.getCurrentProfile();
                facebookUserData(profile);
                Log.v("facebook - profile", profile.getFirstName());
            }

        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException exception) {
            Toast.makeText(activity, "通信エラーが発生しました。", Toast.LENGTH_SHORT).show();
        }
    };

    private void facebookUserData(Profile profile) {
        authType = "facebook";
        JSONObject response = new JSONObject();

        try {
            response.putOpt("sns_auth_id", profile.getId());
            response.putOpt("sns_user_name", profile.getName());
            response.putOpt("auth_type", authType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        snsLoginSuccess(response);
    }

    private void lineUserData(Intent data) {
        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        // Any response other than SUCCESS, including a user cancel, ends here with no message and
        // no request.
        if (result.getResponseCode() != LineApiResponseCode.SUCCESS) {
            return;
        }
        authType = "line";
        JSONObject response = new JSONObject();

        try {
            response.putOpt("sns_auth_id", result.getLineProfile().getUserId());
            response.putOpt("sns_user_name", result.getLineProfile().getDisplayName());
            response.putOpt("auth_type", authType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        snsLoginSuccess(response);
    }

    /**
     * Posts the payload as the "login" request. If is_success is false, the user is sent to the
     * nickname screen. When that screen returns with code 1, proccessNickName posts its object
     * here again, so this loop repeats until the server accepts. A network error only shows a
     * toast.
     */
    private void snsLoginSuccess(final JSONObject postObjectRequest) {
        volleyRequestHelper.requestSNS("login", postObjectRequest, new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject responseObject) {
                if (responseObject.optBoolean("is_success")) {
                    callback.save(responseObject);
                } else {
                    requestNickName(postObjectRequest);
                }
            }

            @Override
            public void error(String message, String errorCode) {
                Toast.makeText(activity, "通信エラーが発生しました。", Toast.LENGTH_SHORT).show();
            }

        });
    }

    private void requestNickName(JSONObject object) {
        savedObject = object;
        Intent intent = new Intent(activity, SnsNicknameActivity.class);
        intent.putExtra("object", savedObject.toString());
        // Request code 1 ties this screen's result to the nickname branch in onActivityResult.
        activity.startActivityForResult(intent, 1);
    }

    private void proccessNickName(String object) {
        try {
            // A returned string that is not valid JSON is only logged, which ends the login
            // attempt silently.
            snsLoginSuccess(new JSONObject(object));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
