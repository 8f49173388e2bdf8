/*
 * Runs the login screen: username/password login against the server plus social logins, which
 * either hand off to an installed app or open a login page in WebViewActivity. Password results
 * return through the request callback, which either saves the session or shows one of three inline
 * alerts. Social results arrive through onActivityResult forwarded to SNSLogin, its save callback,
 * or a return URL read in onResume. Every success path ends in saveLoginSession, which copies the
 * account fields into preferencesManager, registers the device token, shows a "logged" dialog and
 * finishes the host activity a second later.
 */
package air.vjsol.macheV.live.Fragment.Top;

import air.vjsol.macheV.live.Activity.Top.LoginActivity;
import air.vjsol.macheV.live.Activity.Top.ResetPasswordActivity;
import air.vjsol.macheV.live.Activity.Webview.WebViewActivity;
import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Top.SNSLogin;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.DialogUtils;
import air.vjsol.macheV.live.Utility.Utility;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives completed social logins from SNSLogin through save, and routes them into the same
 * session-saving path as a password login.
 */
public class LoginFragment extends Fragment implements SNSLogin.SNSLoginCallback {
    private EditText et_username, et_password;
    private LoginActivity mActivity;
    private VolleyRequestHelper volleyRequestHelper;
    private DialogUtils dialogUtils;
    /**
     * One dialog field is shared by the login-progress, "unstable" and "logged" dialogs; each show
     * replaces the reference, so a dismiss acts on whichever was shown last.
     */
    private Dialog dialog;
    /**
     * Timestamp of the last accepted click, used to drop repeated taps on any button wired to
     * onClickListener.
     */
    private long mLastClickTime = 0;
    private SNSLogin snsLogin;
    private TextView tvAlert1, tvAlert2, tvAlert3;
    private LinearLayout ll_alert1, ll_alert2, ll_alert3;
    private Button btn_fb, btn_line, btn_rakuten, btn_login;
    private TextView tv_forget_pass;
    private ImageView img_alert2, img_alert3;
    private LinearLayout ll_twitter, ll_google;
    /**
     * Shared listener for every tappable view in onCreateView; it branches on the view id and
     * leaves url set only when a login page should be opened in the web view.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores a click that comes less than 1000 ms after the last accepted one; for
            // example, a second tap at 600 ms does nothing, while one at 1200 ms is handled and
            // resets the timer.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent intent;
            String url = null;
            switch (v.getId()) {
                case R.id.ll_twitter:
                    // When the named package is installed, SNSLogin handles the login and url
                    // stays null, so no web view opens.
                    if (snsLogin.isAppInstalled("com.twitter.android")) {
                        snsLogin.appLogin("com.twitter.android");
                    } else {
                        url = Constants.URL_TWITTER_LOGIN;
                    }
                    break;
                case R.id.ll_google:
                    url = Constants.URL_GOOGLE_LOGIN;
                    break;
                case R.id.btn_fb:
                    if (snsLogin.isAppInstalled("com.facebook.katana")) {
                        snsLogin.appLogin("com.facebook.katana");
                    } else {
                        url = Constants.URL_FACEBOOK_LOGIN;
                    }
                    break;
                case R.id.btn_line:
                    if (snsLogin.isAppInstalled("jp.naver.line.android")) {
                        // Builds the LINE SDK login intent asking only for the PROFILE scope.
                        Intent loginIntent = LineLoginApi.getLoginIntent(
                                v.getContext(),
                                "YOUR_LINE_CHANNEL_ID",
                                new LineAuthenticationParams.Builder()
                                        .scopes(Arrays.asList(Scope.PROFILE))
                                        .build()
                        );
                        // Launched from the host activity with request code 2, so the result is
                        // delivered to LoginActivity's own onActivityResult.
                        mActivity.startActivityForResult(loginIntent, 2);
                    } else {
                        url = Constants.URL_LINE_LOGIN;
                    }
                    break;
                case R.id.btn_rakuten:
                    url = Constants.URL_RAKUTEN_LOGIN;
                    break;
                case R.id.tv_forget_pass:
                    intent = new Intent(getContext(), ResetPasswordActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_login:
                    // With no context the dialog below cannot be built, so the login request is
                    // skipped too.
                    if (getContext() == null) {
                        return;
                    }
                    // The request is sent before the progress dialog is assigned to dialog; the
                    // callbacks dismiss it only if it is still showing.
                    login(et_username.getText().toString(), et_password.getText().toString());
                    dialog = dialogUtils.showLoginProcess(getContext(), "login");
                    dialog.show();
            }
            // Reached for every case that set url, so each web login opens through onStartActivity
            // with the url as an extra.
            if (url != null) {
                intent = new Intent(getContext(), WebViewActivity.class);
                onStartActivity(intent, url);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mActivity is already set here because onAttach runs before onCreateView, and both
        // SNSLogin and VolleyRequestHelper are built with it.
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        dialogUtils = new DialogUtils();
        snsLogin = new SNSLogin(mActivity, this);

        volleyRequestHelper = new VolleyRequestHelper(mActivity);

        ll_twitter = view.findViewById(R.id.ll_twitter);
        ll_google = view.findViewById(R.id.ll_google);
        ll_alert1 = view.findViewById(R.id.ll_alert1);
        tvAlert1 = view.findViewById(R.id.tv_alert1);
        ll_alert2 = view.findViewById(R.id.ll_alert2);
        tvAlert2 = view.findViewById(R.id.tv_alert2);
        ll_alert3 = view.findViewById(R.id.ll_alert3);
        tvAlert3 = view.findViewById(R.id.tv_alert3);

        img_alert2 = view.findViewById(R.id.img_alert2);
        img_alert3 = view.findViewById(R.id.img_alert3);

        et_username = view.findViewById(R.id.et_username);
        et_password = view.findViewById(R.id.et_password);
        tv_forget_pass = view.findViewById(R.id.tv_forget_pass);

        // Each watcher keeps its own field so onTextChanged can tell which input changed and hide
        // only that input's alert.
        et_username.addTextChangedListener(new TextChange(et_username));
        et_password.addTextChangedListener(new TextChange(et_password));

        btn_line = view.findViewById(R.id.btn_line);
        btn_fb = view.findViewById(R.id.btn_fb);
        btn_rakuten = view.findViewById(R.id.btn_rakuten);
        btn_login = view.findViewById(R.id.btn_login);

        tv_forget_pass.setOnClickListener(onClickListener);

        ll_twitter.setOnClickListener(onClickListener);
        ll_google.setOnClickListener(onClickListener);
        btn_line.setOnClickListener(onClickListener);
        btn_fb.setOnClickListener(onClickListener);
        btn_rakuten.setOnClickListener(onClickListener);
        btn_login.setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity stays null if the host is not a LoginActivity; every later use of it is
        // checked against null or goes through SNSLogin.
        if (context instanceof LoginActivity) mActivity = (LoginActivity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so late network callbacks and the delayed finish in saveLoginSession see null
        // and skip touching a dead activity.
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A web login leaves its result as a return URL in appData; it is read on every resume,
        // and the values "" and "contact" mean there is no login to process.
        String returnUrl = MainApplication.appData.getReturnUrl();
        if (!returnUrl.equals("") && !returnUrl.equals("contact")) {
            try {
                // Utility.getUriData turns the URL into the login fields, which are wrapped under
                // "login_info" to match the shape saveLoginSession expects from the server.
                JSONObject loginInfo = Utility.getUriData(returnUrl);
                JSONObject data = new JSONObject();
                data.putOpt("login_info", loginInfo);
                // The URL is cleared before saving so the next onResume does not apply the same
                // login again.
                MainApplication.appData.setReturnUrl("");
                // A pending nickname flag is converted into the registered flag in preferences and
                // then reset, so it is consumed once.
                if (MainApplication.appData.isHasSetNickName()) {
                    MainApplication.preferencesManager.setRegister(true);
                    MainApplication.appData.setHasSetNickName(false);
                }
                saveLoginSession(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (snsLogin != null) {
            // Passes the result to SNSLogin, which is null only before onCreateView has run.
            snsLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void login(String emailStr, String passwordStr) {
        volleyRequestHelper.login(emailStr, passwordStr, new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(final JSONObject response) {
                // The dialog is dismissed only while the activity is alive and the dialog is still
                // on screen, since the response may arrive after the screen is gone.
                if (mActivity != null && !mActivity.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response.optBoolean("is_success")) {
                    saveLoginSession(response);
                } else {
                    // The password length overrides the server's answer here: error_2 is shown
                    // only for passwords of 4 or more characters. A 3-character password always
                    // shows the error_1b alert, with empty text if the response has no error_1b
                    // key.
                    if (response.has("error_2") && et_password.length() >= 4) {
                        showError("error_2", response.optString("error_2", ""));
                    }
                    if (response.has("error_1a")) {
                        showError("error_1a", response.optString("error_1a", ""));
                    }
                    if (response.has("error_1b") || et_password.length() < 4) {
                        showError("error_1b", response.optString("error_1b", ""));
                    }
                }
            }

            @Override
            public void error(final String errorCode, final String errorMessage) {
                // Apart from the timeout case below, a failure is only logged and the progress
                // dialog closed, with no message on screen.
                Log.d("MACHEVARA", "error_code: " + errorCode + "errorMessage: " + errorMessage);
                if (mActivity != null && !mActivity.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A timeout is detected from the text of the error message and shown as an
                // "unstable" dialog that closes itself after 1000 ms.
                if (errorMessage.contains("com.android.volley.TimeoutError")) {
                    if (getContext() == null) {
                        return;
                    }
                    dialog = dialogUtils.showLoginProcess(getContext(), "unstable");
                    dialog.show();
                    new Handler().postDelayed(() -> dialog.dismiss(), 1000);
                }
            }
        });
    }

    /**
     * Only the url is added as an extra, under the key "url", which WebViewActivity reads to load
     * the login page.
     */
    private void onStartActivity(Intent intent, String url) {
        if (intent != null) {
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    /**
     * Maps each server error key to one alert row; error_2 shows only its row and text, while the
     * 1a and 1b errors also show an icon. Unknown keys are ignored.
     */
    private void showError(String key, String value) {
        switch (key) {
            case "error_2":
                tvAlert1.setText(value);
                ll_alert1.setVisibility(View.VISIBLE);
                break;
            case "error_1a":
                tvAlert2.setText(value);
                ll_alert2.setVisibility(View.VISIBLE);
                img_alert2.setVisibility(View.VISIBLE);
                break;
            case "error_1b":
                tvAlert3.setText(value);
                ll_alert3.setVisibility(View.VISIBLE);
                img_alert3.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void save(JSONObject jsonObject) {
        saveLoginSession(jsonObject);
    }

    /**
     * Expects a "login_info" object inside response; the server reply, the return-URL path and
     * SNSLogin all supply this shape. Missing fields are stored as the opt defaults: empty text,
     * false, or 0.
     */
    private void saveLoginSession(JSONObject response) {
        if (getContext() == null) {
            return;
        }
        // Exits early with no context, so nothing is stored and the activity is not finished.
        dialog = dialogUtils.showLoginProcess(getContext(), "logged");
        dialog.show();
        JSONObject userData = response.optJSONObject("login_info");
        MainApplication.preferencesManager.setName(userData.optString("name"));
        MainApplication.preferencesManager.setLoginToken(userData.optString("token"));
        MainApplication.preferencesManager.setLoginKey(userData.optString("login_key"));
        MainApplication.preferencesManager.setImageId(userData.optString("img_url"));
        MainApplication.preferencesManager.setMaleMemberId(userData.optString("male_member_id"));
        MainApplication.preferencesManager.setMaxSmiles(userData.optBoolean("is_max_smiles"));
        MainApplication.preferencesManager.setSmileRemain(userData.optLong("smiles"));
        MainApplication.preferencesManager.setPointRemain(userData.optLong("points"));
        MainApplication.preferencesManager.setIsTalent(userData.optBoolean("is_talent"));
        MainApplication.preferencesManager.setTalentBroadcastState(userData.optBoolean("is_hidden_talent"));
        // The server sends the pending flag as a number, and only the value 1 counts as under
        // review.
        MainApplication.preferencesManager.setIsUserImageUnderReview(userData.optInt("is_img_pending") == 1);
        // Talent fields are written only for talent accounts; for other accounts, talent values
        // already in preferences are left as they were.
        if (userData.optBoolean("is_talent")) {
            MainApplication.preferencesManager.setTalentCode(userData.optString("code"));
            MainApplication.preferencesManager.setTalentId(userData.optString("talent_id"));
            MainApplication.preferencesManager.setIsTalentImageUnderReview(userData.optInt("is_talent_img_pending") == 1);
            MainApplication.preferencesManager.setMinorTalent(userData.optBoolean("is_minor_talent"));
            MainApplication.preferencesManager.setTalentImage(userData.optString("talent_img_url"));
            MainApplication.preferencesManager.setTalentName(userData.optString("talent_name"));
            // The current talent image is replaced only when the new image is not pending review.
            if (!MainApplication.preferencesManager.isTalentImageUnderReview()) {
                MainApplication.preferencesManager.setCurrentTalentImage(userData.optString("talent_img_url"));
            }
        }
        // Runs after setMaleMemberId above, so the token update uses the id of the account just
        // logged in.
        volleyRequestHelper.deviceTokenUpdate(MainApplication.preferencesManager.getDeviceToken(), MainApplication.preferencesManager.getMaleMemberId());

        // After 1000 ms the "logged" dialog is closed and LoginActivity finishes; if the fragment
        // was destroyed meanwhile, mActivity is null and nothing happens.
        new Handler().postDelayed(() -> {
            if (mActivity == null) {
                return;
            }
            if (!mActivity.isFinishing())
                dialog.dismiss();
            Objects.requireNonNull(mActivity).finish();
        }, 1000);
    }

    /**
     * Hides stale error alerts as soon as the user edits a field, so old messages do not stay on
     * screen after a correction.
     */
    private class TextChange implements TextWatcher {
        View view;

        private TextChange(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Username edits hide the error_1a row and password edits hide the error_1b row. The
            // error_2 row is hidden after either edit.
            switch (view.getId()) {
                case R.id.et_username:
                    ll_alert2.setVisibility(View.GONE);
                    img_alert2.setVisibility(View.GONE);
                    break;
                case R.id.et_password:
                    ll_alert3.setVisibility(View.GONE);
                    img_alert3.setVisibility(View.GONE);
            }
            ll_alert1.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

    }
}
