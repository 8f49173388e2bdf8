/*
 * Collects a nickname for a sign-up that arrives as a JSON string in the "object" extra, then
 * posts it to the SNS "register" request. The input is checked for 1 to 33 characters after
 * stripping surrounding spaces. On success the app is marked registered, and the request JSON, now
 * holding sns_nick_name, is returned as the "object" result with RESULT_OK. Close returns
 * RESULT_CANCELED. A missing or unparsable extra finishes the activity at once.
 */
package air.vjsol.macheV.live.Activity.Top;

import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.DialogUtils;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SnsNicknameActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView alertText;
    private EditText nickName;
    private LinearLayout error;
    private Button save;
    private JSONObject jObject;
    private ImageView errorImage;
    private DialogUtils dialogUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sns_nickname);

        dialogUtils = new DialogUtils();
        alertText = findViewById(R.id.alert_text);
        nickName = findViewById(R.id.et_nickname);
        error = findViewById(R.id.ll_alert);
        save = findViewById(R.id.btn_save);
        errorImage = findViewById(R.id.img_alert);

        // finish() here does not return from onCreate, so the click listeners below are still set;
        // jObject stays null and requestSnsRegister returns early.
        if (getIntent().hasExtra("object")) {
            try {
                String object = getIntent().getExtras().getString("object");
                jObject = new JSONObject(object);
            } catch (JSONException e) {
                finish();
            }
        } else {
            finish();
        }

        findViewById(R.id.btn_close).setOnClickListener(this);
        save.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save: {
                checkNickName();
                break;
            }

            case R.id.btn_close: {
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
        }
    }

    private void checkNickName() {
        // The length is taken after trim(), which only strips chars up to U+0020, so an
        // ideographic space U+3000 still counts here.
        int nicName = nickName.getText().toString().trim().length();
        nickName.setText(nickName.getText().toString().replaceAll("(^\\p{Z}+|\\p{Z}+$)", ""));

        // Rejects a value that is empty after stripping, such as a single U+3000 (trim length 1,
        // stripped length 0), or a trimmed length outside 1–33 UTF-16 units; 34 characters is
        // rejected, 33 passes.
        if (nickName.getText().toString().trim().length() == 0 || (nicName < 1 || nicName > 33)) {
            alertText.setText("1～33文字以内で入力してください");
            error.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
        } else {
            error.setVisibility(View.GONE);
            errorImage.setVisibility(View.GONE);
            requestSnsRegister(nickName.getText().toString());
        }
    }

    private void requestSnsRegister(String name) {
        // ニックネーム指定
        try {
            // Without a parsed request object nothing is sent and no loading dialog appears.
            if (jObject == null) return;
            jObject.putOpt("sns_nick_name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Dialog dialog = dialogUtils.showLoginProcess(SnsNicknameActivity.this, "login");
        dialog.show();

        MainApplication.volleyRequestHelper.requestSNS("register", jObject, new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject jObject) {
                // Inside the callback, jObject is the server response; the outer
                // SnsNicknameActivity.this.jObject is the request with the nickname, and that one
                // goes into the result.
                if (jObject.optBoolean("is_success")) {
                    MainApplication.preferencesManager.setRegister(true);

                    Intent intent = new Intent();
                    intent.putExtra("object", String.valueOf(SnsNicknameActivity.this.jObject));
                    setResult(RESULT_OK, intent);
                    // Dismissed here before finish() because the check at the end of the callback
                    // is skipped once isFinishing() is true.
                    if (!isFinishing()) {
                        dialog.dismiss();
                    }
                    SnsNicknameActivity.this.finish();
                } else {
                    //error case
                    if (jObject.has("error_1c")) {
                        alertText.setText(jObject.optString("error_1c"));
                        error.setVisibility(View.VISIBLE);
                        errorImage.setVisibility(View.VISIBLE);
                    }
                }
                if (!SnsNicknameActivity.this.isFinishing() && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void error(String msg, String type) {
                // Finishes without calling setResult, so the caller gets the default
                // RESULT_CANCELED.
                dialog.dismiss();
                SnsNicknameActivity.this.finish();
            }
        });
    }
}
