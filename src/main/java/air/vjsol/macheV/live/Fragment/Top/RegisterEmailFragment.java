/*
 * Collects a login id, password and optional nickname, and turns them into an account and a stored
 * session. Tapping register shows a progress dialog and sends the registration request. On success
 * the same credentials are used to log in, the returned `login_info` is saved to
 * `preferencesManager`, the device token is updated, and the host activity closes after one
 * second. On failure, alert rows appear under the rejected fields, and `TextChange` hides a row
 * again once its field is edited. The `dialog` field is reassigned at each step, so every callback
 * dismisses whichever progress dialog is current.
 */
package air.vjsol.macheV.live.Fragment.Top;

import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.DialogUtils;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import org.json.JSONObject;

public class RegisterEmailFragment extends Fragment {
    /**
     * Used by the login callbacks; the register click builds its own local instance instead.
     */
    private DialogUtils dialogUtils;
    private VolleyRequestHelper volleyRequestHelper;
    /**
     * The progress dialog currently on screen, or null before the first registration attempt; each
     * step replaces it.
     */
    private Dialog dialog;
    private Button bg_registration, btn_close, btn_nickname;
    private EditText et_username, et_password, et_nickname;
    /**
     * Alert rows are numbered per field: 1 is the login id, 2 the password, 3 the nickname; the
     * same numbering applies to the text and icon fields below.
     */
    private LinearLayout ll_alert1, ll_alert2, ll_alert3;
    private TextView tv_alert1, tv_alert2, tv_alert3;
    private ImageView img_alert1, img_alert2, img_alert3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_register_email, container, false);
        dialogUtils = new DialogUtils();
        volleyRequestHelper = new VolleyRequestHelper(getActivity());
        ll_alert1 = view.findViewById(R.id.ll_alert1);
        ll_alert2 = view.findViewById(R.id.ll_alert2);
        ll_alert3 = view.findViewById(R.id.ll_alert3);
        img_alert1 = view.findViewById(R.id.img_alert1);
        img_alert2 = view.findViewById(R.id.img_alert2);
        img_alert3 = view.findViewById(R.id.img_alert3);
        tv_alert1 = view.findViewById(R.id.tv_alert1);
        tv_alert2 = view.findViewById(R.id.tv_alert2);
        tv_alert3 = view.findViewById(R.id.tv_alert3);
        et_username = view.findViewById(R.id.et_username);
        et_password = view.findViewById(R.id.et_password);
        et_nickname = view.findViewById(R.id.et_nickname);
        // Each field gets its own watcher holding that field, so the watcher can tell which alert
        // row to hide.
        et_username.addTextChangedListener(new TextChange(et_username));
        et_password.addTextChangedListener(new TextChange(et_password));
        et_nickname.addTextChangedListener(new TextChange(et_nickname));
        btn_nickname = view.findViewById(R.id.btn_nickname);
        bg_registration = view.findViewById(R.id.bg_registration);
        btn_close = view.findViewById(R.id.btn_close);
        btn_nickname.setOnClickListener(onClickListener);
        bg_registration.setOnClickListener(onClickListener);
        btn_close.setOnClickListener(onClickListener);
        return view;
    }

    /**
     * One listener serves all three buttons and dispatches on the clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_nickname:
                    randomNickName();
                    break;

                case R.id.btn_close:
                    backToLogin();
                    break;

                case R.id.bg_registration:
                    // Returns before anything is shown if the fragment is detached, because the
                    // dialog needs a Context.
                    if(getContext() == null) return;
                    DialogUtils dialogUtils = new DialogUtils();
                    dialog = dialogUtils.showLoginProcess(getContext(), "register");
                    dialog.show();
                    // A nickname made only of whitespace is sent as empty
                    String nickName = et_nickname.getText().toString().replaceAll("\\s+", "");
                    // Only the blank check uses the stripped text: "  " strips to "" and sends "",
                    // while " ab c" is non-blank and is sent unchanged as " ab c".
                    register(et_username.getText().toString(), et_password.getText().toString(), !nickName.equals("") ? et_nickname.getText().toString() : "");
                    break;

            }
        }
    };

    /**
     * Callbacks act only while the host activity exists and is not finishing; a successful
     * registration chains straight into login with the same credentials.
     */
    private void register(String loginId, String password, String nickName){
        volleyRequestHelper.register(loginId, password, nickName, new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    if (dialog != null) dialog.dismiss();
                    // optBoolean yields false when the key is absent, so a response without
                    // `is_success` counts as a failure.
                    if (jsonObject.optBoolean("is_success")) {
                        login(loginId, password);
                    } else {
                        // Each error key is checked separately, so several alerts can show at
                        // once; login id and password show the server's text, but the nickname row
                        // always shows a fixed message.
                        if (jsonObject.has("error_1a")) showErrorUsername(jsonObject.optString("error_1a"));
                        if (jsonObject.has("error_1b")) showErrorPassword(jsonObject.optString("error_1b"));
                        if (jsonObject.has("error_1c")) showErrorNickname("1～33文字以内で入力してください");
                    }
                }
            }

            @Override
            public void error(String code, String errorMessage) {
                // A request error only dismisses the dialog; no field alert is shown.
                if(getActivity() != null && !getActivity().isFinishing())if(dialog != null) dialog.dismiss();
            }
        });
    }

    private void login(String loginId, String password){
        volleyRequestHelper.login(loginId, password, new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                if(getContext() == null) return;
                // The register dialog was already dismissed, so the field now holds this new one.
                dialog = dialogUtils.showLoginProcess(getContext(), "registered");
                dialog.show();
                JSONObject result = jsonObject.optJSONObject("login_info");
                // Without `login_info`, an "unstable" dialog shows for one second and the activity
                // stays open.
                if (result == null) {
                    if (dialog != null) dialog.dismiss();
                    dialog = dialogUtils.showLoginProcess(getContext(), "unstable");
                    dialog.show();
                    new Handler().postDelayed(() -> dialog.dismiss(), 1000);

                } else {
                    // optString gives "" and optLong gives 0 for missing keys, so absent fields
                    // overwrite stored values with empty ones.
                    MainApplication.preferencesManager.setName(result.optString("name"));
                    MainApplication.preferencesManager.setLoginKey(result.optString("login_key"));
                    MainApplication.preferencesManager.setLoginToken(result.optString("token"));
                    MainApplication.preferencesManager.setIsTalent(result.optBoolean("is_talent"));
                    MainApplication.preferencesManager.setImageId(result.optString("img_url"));
                    MainApplication.preferencesManager.setMaleMemberId(result.optString("male_member_id"));
                    MainApplication.preferencesManager.setMaxSmiles(result.optBoolean("is_max_smiles"));
                    MainApplication.preferencesManager.setSmileRemain(result.optLong("smiles"));
                    MainApplication.preferencesManager.setPointRemain(result.optLong("points"));
                    MainApplication.preferencesManager.setRegister(true);

                    // Reads the member id just stored, so this call must come after
                    // setMaleMemberId.
                    volleyRequestHelper.deviceTokenUpdate(MainApplication.preferencesManager.getDeviceToken(), MainApplication.preferencesManager.getMaleMemberId());

                    // requireNonNull throws if the fragment has detached before the one-second
                    // delay ends.
                    new Handler().postDelayed(() -> {
                        dialog.dismiss();
                        Objects.requireNonNull(getActivity()).finish();
                    }, 1000);
                }
            }

            @Override
            public void error(String code, String errorMessage) {
                // Same one-second "unstable" notice as a missing `login_info`, after dismissing
                // the "registered" dialog if it is showing.
                if(getContext() == null) return;
                if (dialog != null) dialog.dismiss();
                dialog = dialogUtils.showLoginProcess(getContext(), "unstable");
                dialog.show();
                new Handler().postDelayed(() -> dialog.dismiss(), 1000);
            }
        });
    }

    /**
     * Fills the nickname field with a server suggestion; setText fires the nickname watcher, which
     * hides any nickname alert.
     */
    private void randomNickName(){
        volleyRequestHelper.randomNickName(new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                et_nickname.setText(jsonObject.optString("nick_name"));
            }

            @Override
            public void error(String s, String s1) {
                if(dialog != null) dialog.dismiss();
            }
        });
    }

    /**
     * Nothing is put on the back stack, so pressing back from the sign-up screen does not return
     * here.
     */
    private void backToLogin(){
        Objects.requireNonNull(getFragmentManager()).beginTransaction().replace(R.id.container, new RegistrationFragment()).disallowAddToBackStack().commit();
    }

    // Hides the error alert of the field being edited
    private class TextChange implements TextWatcher {
        /**
         * The edited field; its id selects which alert row to hide.
         */
        View view;

        private TextChange(View view){
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only the row and icon are hidden; the alert text is left as is and is overwritten
            // the next time that error shows.
            switch (view.getId()){
                case R.id.et_username:
                    ll_alert1.setVisibility(View.GONE);
                    img_alert1.setVisibility(View.GONE);
                    break;

                case R.id.et_password:
                    ll_alert2.setVisibility(View.GONE);
                    img_alert2.setVisibility(View.GONE);
                    break;

                case R.id.et_nickname:
                    ll_alert3.setVisibility(View.GONE);
                    img_alert3.setVisibility(View.GONE);
                    break;

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Row, text and icon are set together; TextChange undoes the row and icon on the next edit of
     * the login id.
     */
    private void showErrorUsername(String message){
        ll_alert1.setVisibility(View.VISIBLE);
        tv_alert1.setText(message);
        img_alert1.setVisibility(View.VISIBLE);
    }

    private void showErrorPassword(String message){
        ll_alert2.setVisibility(View.VISIBLE);
        tv_alert2.setText(message);
        img_alert2.setVisibility(View.VISIBLE);
    }

    private void showErrorNickname(String message){
        ll_alert3.setVisibility(View.VISIBLE);
        tv_alert3.setText(message);
        img_alert3.setVisibility(View.VISIBLE);
    }
}
