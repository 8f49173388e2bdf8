/*
 * Buys one in-app item through Google Play billing and has the server credit it. The calls run in
 * a fixed chain: onCreate reads the extras and starts the connection; onBillingSetupFinished asks
 * for productId's details; launchBillingFlow opens the store; onPurchasesUpdated passes the
 * matching purchase to addPurchaseTransaction; the consume callback closes with RESULT_OK.
 * billingClient and the five extras are shared by every step. Each failure along the way goes to
 * finishUnpaid, and onDestroy dismisses the loading dialog and ends the connection.
 */
package air.vjsol.macheV.live.Activity.Top;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Buys the Google Play item "product_id" and records the store's receipt on the server under the
 * "transaction_id" from add_purchase_log. Only a purchase the server accepts returns RESULT_OK with
 * a "result" extra; any billing error, cancel or pending purchase ends with RESULT_CANCELED.
 */
public class PurchaseActivity extends BaseActivity implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Built in onCreate and used by every later callback, so it must exist before startConnection
     * answers.
     */
    private BillingClient billingClient;
    /**
     * productId picks the item to query and the purchase to accept; all five values go to the
     * server unchanged.
     */
    private String productId, itemId, addPoint, transactionId, money;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Keeps the orientation of the screen that opened the purchase.
        setRequestedOrientation("landscape".equals(intent.getStringExtra("orientation"))
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        productId = intent.getStringExtra("product_id");
        itemId = intent.getStringExtra("item_id");
        addPoint = intent.getStringExtra("add_point");
        transactionId = intent.getStringExtra("transaction_id");
        money = intent.getStringExtra("money");

        // The dialog stays up for the whole purchase; onDestroy dismisses it, so every exit path
        // needs nothing more.
        showDialogLoading();
        // This activity is both the purchases listener and the state listener, so the store's
        // answers arrive in its own methods.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        // Answered by onBillingSetupFinished or, if the connection drops, by
        // onBillingServiceDisconnected.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            finishUnpaid();
            return;
        }
        // Only productId is requested, as a one-time in-app item.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(productId))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, (result, skuDetailsList) -> {
            // A null or empty list means the store returned no details for productId; otherwise
            // entry 0 is the one product asked for.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()) {
                finishUnpaid();
                return;
            }
            launchBillingFlow(skuDetailsList.get(0));
        });
    }

    private void launchBillingFlow(SkuDetails skuDetails) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult result = billingClient.launchBillingFlow(this, flowParams);
        // On OK the store's screen answers through onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            finishUnpaid();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // There is no reconnect; a drop at any stage ends the purchase unpaid.
        finishUnpaid();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // USER_CANCELED, any other error code or a null list skips the loop and ends unpaid.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only the first purchase that holds productId and is PURCHASED is sent; a PENDING
                // one falls through to finishUnpaid.
                if (purchase.getSkus().contains(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    addPurchaseTransaction(purchase);
                    return;
                }
            }
        }
        finishUnpaid();
    }

    /**
     * The points are added by the server. Once it has accepted the receipt the purchase is consumed,
     * so the same item can be bought again.
     */
    private void addPurchaseTransaction(Purchase purchase) {
        // The store's signed receipt (original JSON plus signature) goes with the intent's extras,
        // so the server can check it before adding points.
        MainApplication.volleyRequestHelper.addPurchaseTransaction(productId, itemId, money, addPoint, transactionId,
                purchase.getOriginalJson(), purchase.getSignature(), new VolleyRequestHelper.VolleyRequestCallback() {
                    @Override
                    public void finish(JSONObject response) {
                        // A missing "is_success" reads as false, so it counts as a rejection.
                        if (!response.optBoolean("is_success")) {
                            finishUnpaid();
                            return;
                        }
                        // The points are already added, so the result is OK whatever the consume
                        // answers.
                        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                (result, purchaseToken) -> {
                                    Intent data = new Intent();
                                    // The caller gets the server's whole answer as a JSON string.
                                    data.putExtra("result", response.toString());
                                    setResult(RESULT_OK, data);
                                    // The call is qualified because inside the callback the name
                                    // finish resolves to the callback's own finish(JSONObject), so
                                    // a bare finish() would not compile.
                                    PurchaseActivity.this.finish();
                                });
                    }

                    @Override
                    public void error(String errorStat, String errMsg) {
                        finishUnpaid();
                    }
                });
    }

    /**
     * The one exit for every failure, so all of them report RESULT_CANCELED the same way.
     */
    private void finishUnpaid() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) loadingDialog.dismiss();
        // Releases the billing service connection that onCreate opened.
        if (billingClient != null) billingClient.endConnection();
    }
}
