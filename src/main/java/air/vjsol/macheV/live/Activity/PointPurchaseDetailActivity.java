/*
 * Purchase confirmation screen. It reads the product details from intent extras and shows the
 * points and yen amount with thousands separators. On confirm it first logs the purchase with the
 * server to get a transaction id, then opens PurchaseActivity with request code 1. A successful
 * result shows a thank-you dialog whose OK returns to HomePage, and Back reopens the point list.
 */
package air.vjsol.macheV.live.Activity;

import air.vjsol.macheV.live.Activity.Top.PurchaseActivity;
import air.vjsol.macheV.live.CustomView.CustomHeader;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.DialogUtils;
import air.vjsol.macheV.live.Utility.UpdateSideMenuUtil;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class PointPurchaseDetailActivity extends CustomHeader implements View.OnClickListener {

    /**
     * All come from intent extras except transacId, which is filled from the purchase-log
     * response.
     */
    private String mpoint, amnt, itemID, productId, storePrice, addPoint, money, transacId;
    private long mLastClickTime;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_purchase_detail);
        setTitle("決済内容確認");

        Intent intent = getIntent();
        if (intent != null) {
            mpoint = intent.getStringExtra("points");
            amnt = intent.getStringExtra("amount");
            productId = intent.getStringExtra("product_id");
            itemID = intent.getStringExtra("itemId");
            addPoint = intent.getStringExtra("addPoint");
            storePrice = intent.getStringExtra("productValue");
            money = intent.getStringExtra("money");
        }

        TextView realPrice = findViewById(R.id.tv_real_price);
        TextView realAmt = findViewById(R.id.tv_real_amount);
        // formatNumber parses with Integer.parseInt, so a missing or non-numeric "points" or
        // "amount" extra throws NumberFormatException here.
        mpoint = formatNumber(mpoint);
        amnt = formatNumber(amnt);
        realPrice.setText(mpoint.concat("pt"));
        realAmt.setText(amnt.concat("円"));
        View btnEnter = findViewById(R.id.btn_enter);
        btnEnter.setOnClickListener(this);
        View goBack = findViewById(R.id.go_back);
        goBack.setOnClickListener(this);

    }

    private String formatNumber(String num) {
        // Groups by three digits: "12000" becomes "12,000" and "1234567" becomes "1,234,567".
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        return formatter.format(Integer.parseInt(num));
    }

    @Override
    public void onClick(View v) {
        // Debounce shared by both buttons. Taps at 5000 ms and 5600 ms are 600 ms apart, under the
        // 1000 ms minimum, so the second is dropped. mLastClickTime starts at 0, so the first tap
        // passes.
        final long MIN_CLICK_INTERVAL=1000;
        long currentClickTime=SystemClock.elapsedRealtime();
        long elapsedTime=currentClickTime-mLastClickTime;
        if(elapsedTime<MIN_CLICK_INTERVAL)return;
        mLastClickTime=currentClickTime;

        switch (v.getId()) {
            case R.id.btn_enter:
                addPurchaseLog();
                break;
            case R.id.go_back:
                onBackPressed();
                break;
        }
    }

    private void addPurchaseLog() {
        // The payment step starts only after the log call succeeds; on error the screen stays as
        // it is.
        MainApplication.volleyRequestHelper.addPurchaseLog(productId, new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                Log.d("MACHEVARA PURCHASELOG", "finish: " + jsonObject.toString());
                // optString yields an empty string when the response has no transaction_id.
                transacId = jsonObject.optString("transaction_id");
                startPaying();
            }

            @Override
            public void error(String errorCode, String message) {
                Log.d("MACHEVARA PURCHASELOG", "error: " + message);
            }
        });
    }

    private void startPaying() {
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("orientation", "portrait");
        intent.putExtra("product_id", productId);
        intent.putExtra("store_price", storePrice);
        intent.putExtra("item_id", itemID);
        intent.putExtra("add_point", addPoint);
        intent.putExtra("transaction_id", transacId);
        intent.putExtra("money", money);
        // Request code 1 is the one onActivityResult reacts to.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes this screen; the list screen is started anew and enters from the left.
        startActivity(new Intent(this, PointPurchaseActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(final int requestCode,final int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without a non-null "result" extra, or one that is not RESULT_OK, is ignored
        // before the request code is checked.
        if (data == null) return;
        if (!data.hasExtra("result")) return;
        if (data.getStringExtra("result") == null) return;

        if (resultCode != RESULT_OK) return;

        if (requestCode == 1) {
            dialog = new DialogUtils().showDialogFailEnterRoom(this, "ご購入ありがとうございます。\nポイントが追加されました。");
            TextView header = dialog.findViewById(R.id.tv_title);
            header.setTextColor(getResources().getColor(R.color.mv434a54));
            TextView tvOk = dialog.findViewById(R.id.tv_confirm);
            tvOk.setTextColor(getResources().getColor(R.color.mv00a0c8));
            // CLEAR_TOP brings back an existing HomePage and closes the activities above it in the
            // task.
            tvOk.setOnClickListener(v -> {
                    Intent intent = new Intent(this, HomePage.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                });

            RelativeLayout messageContainer = dialog.findViewById(R.id.message_container);
            // The message container gets new wrap-content params with 40sdp side margins,
            // replacing those from the dialog layout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) getResources().getDimension(R.dimen._40sdp);
            params.rightMargin = (int) getResources().getDimension(R.dimen._40sdp);
            messageContainer.setLayoutParams(params);
            if(!isFinishing() && !dialog.isShowing()) dialog.show();
            UpdateSideMenuUtil.getInstance().invokeMenu();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity window.
        if(dialog != null) dialog.dismiss();
    }

}
