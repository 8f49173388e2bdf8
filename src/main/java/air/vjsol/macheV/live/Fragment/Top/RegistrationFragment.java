/*
 * Sign-up entry screen offering social logins and a switch to email registration. Clicks are
 * ignored for one second after an accepted click, then dispatched by view id. A provider either
 * hands off to its installed app through `SNSLogin` or `LineLoginApi`, or falls back to
 * `WebViewActivity` with a login URL. Results come back through `onActivityResult` into
 * `SNSLogin`, which calls `save`; `saveLoginSession` then stores the session, updates the device
 * token and closes the activity after one second.
 */
package air.vjsol.macheV.live.Fragment.Top;

import air.vjsol.macheV.live.Activity.Webview.WebViewActivity;
import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Top.SNSLogin;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.DialogUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public class RegistrationFragment extends Fragment implements SNSLogin.SNSLoginCallback {
    private DialogUtils dialogUtils;
    private Button btn_fb, btn_line, btn_rakuten;
    private LinearLayout ll_twitter, ll_google, ll_email;
    private TextView tv_terms;
    private SNSLogin snsLogin;
    /**
     * elapsedRealtime milliseconds of the last accepted click; starting at 0 lets the first click
     * through.
     */
    private long mLastClickTime = 0;
    /**
     * The LINE intent is started from the activity, so its result goes to the activity's
     * onActivityResult rather than this fragment's.
     */
    private int LINE_AUTHENTICATION_REQUEST_CODE  = 2;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_registration, container, false);
        // This fragment is passed as the callback, so SNSLogin can deliver the login response
        // through save.
        snsLogin = new SNSLogin(getActivity(), this);
        dialogUtils = new DialogUtils();

        ll_twitter = view.findViewById(R.id.ll_twitter);
        ll_google = view.findViewById(R.id.ll_google);
        ll_email = view.findViewById(R.id.ll_email);
        btn_line = view.findViewById(R.id.btn_line);
        btn_fb = view.findViewById(R.id.btn_fb);
        btn_rakuten = view.findViewById(R.id.btn_rakuten);
        tv_terms = view.findViewById(R.id.tv_terms);

        ll_twitter.setOnClickListener(onClickListener);
        ll_google.setOnClickListener(onClickListener);
        ll_email.setOnClickListener(onClickListener);
        btn_line.setOnClickListener(onClickListener);
        btn_fb.setOnClickListener(onClickListener);
        btn_rakuten.setOnClickListener(onClickListener);
        tv_terms.setOnClickListener(onClickListener);

        // Keeps this instance across configuration changes, so snsLogin and mLastClickTime survive
        // a rotation.
        setRetainInstance(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any keyboard left open, for example after leaving the email form; getView is
        // non-null by onResume.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(snsLogin == null) return;
        // Every result is forwarded, and SNSLogin decides by request code which ones it handles.
        snsLogin.onActivityResult(requestCode,resultCode, data);
    }

    private View.OnClickListener onClickListener = v -> {
        // Ignore repeated clicks within one second
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        // Only accepted clicks update the time: accepted at 5000, a click at 5800 is dropped (800
        // < 1000), one at 6100 is accepted.
        mLastClickTime = SystemClock.elapsedRealtime();
        // Both stay null in branches that finish their work inline; only the web fallbacks set
        // both.
        Intent mIntent = null;
        String URL = null;
        switch (v.getId()){
            case R.id.ll_twitter:
                // An installed app is logged in through SNSLogin; otherwise the provider's web
                // login opens in WebViewActivity.
                if(snsLogin.isAppInstalled("com.twitter.android")){
                    snsLogin.appLogin("com.twitter.android");
                }else{
                    URL = Constants.URL_TWITTER_LOGIN;
                    mIntent = new Intent(getContext(), WebViewActivity.class);
                }
                break;

            case R.id.ll_google:
                URL = Constants.URL_GOOGLE_LOGIN;
                mIntent = new Intent(getContext(), WebViewActivity.class);
                break;

            case R.id.ll_email:
                // Swaps in the email form without a back-stack entry; its close button swaps back.
                Objects.requireNonNull(getFragmentManager()).beginTransaction().replace(R.id.container, new RegisterEmailFragment()).disallowAddToBackStack().commit();
                break;

            case R.id.btn_line:
                if(snsLogin.isAppInstalled("jp.naver.line.android")){
                    // Builds a LINE SDK login intent that requests only the profile scope.
                    Intent loginIntent = LineLoginApi.getLoginIntent(
                            v.getContext(),
                            "YOUR_LINE_CHANNEL_ID",
                            new LineAuthenticationParams.Builder()
                                    .scopes(Arrays.asList(Scope.PROFILE))
                                    .build());
                    getActivity().startActivityForResult(loginIntent, LINE_AUTHENTICATION_REQUEST_CODE );
                }else{
                    URL = Constants.URL_LINE_LOGIN;
                    mIntent = new Intent(getContext(), WebViewActivity.class);
                }
                break;

            case R.id.btn_fb:
                if(snsLogin.isAppInstalled("com.facebook.katana")){
                    snsLogin.appLogin("com.facebook.katana");
                }else{
                    URL = Constants.URL_FACEBOOK_LOGIN;
                    mIntent = new Intent(getContext(), WebViewActivity.class);
                }
                break;

            case R.id.btn_rakuten:
                URL = Constants.URL_RAKUTEN_LOGIN;
                mIntent = new Intent(getContext(), WebViewActivity.class);
                break;

            case R.id.tv_terms:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://service.example/About/rule/"));
                getActivity().startActivity(intent);
                break;

        }
        // True only on a web fallback path.
        if(mIntent != null && URL != null) onStartActivity(mIntent, URL);
    };

    /**
     * Adds the login URL under the "url" extra before starting the activity.
     */
    private void onStartActivity(Intent intent, String url){
        if (intent != null) {
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    /**
     * Shows a "logged" dialog, copies each `login_info` field into preferences, and updates the
     * device token with the newly stored member id. Talent code and id are written only when
     * `is_talent` is true, so otherwise their earlier values stay.
     */
    private void saveLoginSession(JSONObject jsonObject){
        if(getContext() == null) return;
        Dialog progressDialog = dialogUtils.showLoginProcess(getContext(), "logged");
        progressDialog.show();
        JSONObject result = jsonObject.optJSONObject("login_info");
        MainApplication.preferencesManager.setName(result.optString("name"));
        MainApplication.preferencesManager.setLoginToken(result.optString("token"));
        MainApplication.preferencesManager.setLoginKey(result.optString("login_key"));
        MainApplication.preferencesManager.setImageId(result.optString("img_url"));
        MainApplication.preferencesManager.setMaleMemberId(result.optString("male_member_id"));
        MainApplication.preferencesManager.setMaxSmiles(result.optBoolean("is_max_smiles"));
        MainApplication.preferencesManager.setSmileRemain(result.optLong("smiles"));
        MainApplication.preferencesManager.setPointRemain(result.optLong("points"));
        MainApplication.preferencesManager.setIsTalent(result.optBoolean("is_talent"));
        if(result.optBoolean("is_talent")){
            MainApplication.preferencesManager.setTalentCode(result.optString("code"));
            MainApplication.preferencesManager.setTalentId(result.optString("talent_id"));
        }

        MainApplication. volleyRequestHelper.deviceTokenUpdate(MainApplication.preferencesManager.getDeviceToken(), MainApplication.preferencesManager.getMaleMemberId());

        // After one second, dismisses the dialog unless the activity is already finishing, then
        // finishes the activity either way.
        new Handler().postDelayed(() -> {
            if (!Objects.requireNonNull(getActivity()).isFinishing()) {
                progressDialog.dismiss();
            }
            Objects.requireNonNull(getActivity()).finish();
        }, 1000);
    }

    @Override
    public void save(JSONObject jsonObject) {
        saveLoginSession(jsonObject);
    }
}
