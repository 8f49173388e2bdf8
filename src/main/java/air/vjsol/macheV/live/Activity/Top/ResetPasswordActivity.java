package air.vjsol.macheV.live.Activity.Top;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Asks the server to send a password reset mail to the entered address and shows its answer.
 */
public class ResetPasswordActivity extends BaseActivity {

    private EditText etEmail;
    private Button btnSend;
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        etEmail = findViewById(R.id.et_email);
        btnSend = findViewById(R.id.btn_send);
        tvResult = findViewById(R.id.tv_result);

        btnSend.setOnClickListener(v -> resetPassword(etEmail.getText().toString().trim()));
    }

    private void resetPassword(String email) {
        // Disabled until the answer arrives, so one tap sends one mail.
        btnSend.setEnabled(false);
        MainApplication.volleyRequestHelper.resetPassword(email, new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject response) {
                btnSend.setEnabled(true);
                // The server's "message" is shown as is; without one, a fixed text follows
                // "is_success".
                String message = response.optString("message");
                if (message.equals("")) {
                    message = response.optBoolean("is_success")
                            ? "パスワード再設定のメールを送信しました。"
                            : "メールアドレスをご確認ください。";
                }
                showResult(message);
            }

            @Override
            public void error(String errorStat, String errMsg) {
                btnSend.setEnabled(true);
                showResult("通信エラーが発生しました。");
            }
        });
    }

    private void showResult(String message) {
        tvResult.setText(message);
        tvResult.setVisibility(View.VISIBLE);
    }
}
