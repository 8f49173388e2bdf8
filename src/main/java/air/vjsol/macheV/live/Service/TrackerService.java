/*
 * Copies server-supplied analytics data into Repro user profile attributes and reports point
 * purchases as Adjust revenue events. Each payload method reads its own sub-object, repro or
 * adjust, and returns with no side effect when it is missing. updateLogoutUserPushSettings instead
 * writes fixed values, and only for logged-out users.
 */
package air.vjsol.macheV.live.Service;

import air.vjsol.macheV.live.MainApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import io.repro.android.Repro;

import org.json.JSONObject;

public class TrackerService {

    public void udpateReproProfile(JSONObject payLoadJson) {
        JSONObject reproJson = payLoadJson.optJSONObject("repro");
        if (reproJson == null) return;
        // The user id comes from local preferences, not from the payload. Missing string keys
        // become empty strings through optString and missing counts become 0, so every attribute
        // is written on each call, overwriting earlier values.
        Repro.setUserID(MainApplication.preferencesManager.getMaleMemberId());
        Repro.setStringUserProfile("OS", "Android");
        Repro.setStringUserProfile("OS側のPUSH通知許諾", "ON");
        Repro.setStringUserProfile("会員登録ステータス", reproJson.optString("member_registration_status"));
        Repro.setStringUserProfile("ログイン", reproJson.optString("login"));
        Repro.setIntUserProfile("所持スマイル数", reproJson.optInt("no_of_smiles_in_possesion", 0));
        Repro.setIntUserProfile("所持ポイント数", reproJson.optInt("no_of_points_in_possesion", 0));
        Repro.setStringUserProfile("コメント実行経験あり", reproJson.optString("chat_history_inside_broadcast"));
        Repro.setIntUserProfile("フォロー数", reproJson.optInt("no_of_following", 0));
        Repro.setStringUserProfile("課金経験", reproJson.optString("point_purchase_history"));
        Repro.setIntUserProfile("累計ポイント購入金額", reproJson.optInt("total_point_purchase_amount", 0));
        Repro.setIntUserProfile("累計商品購入数", reproJson.optInt("total_product_purchase_count", 0));
        Repro.setIntUserProfile("累計Live閲覧数", reproJson.optInt("total_live_broadcast_view_count", 0));
        Repro.setStringUserProfile("最後にLiveを閲覧した日", reproJson.optString("last_live_broadcast_viewing_date"));
        Repro.setStringUserProfile("最後に閲覧したタレント", reproJson.optString("last_viewed_talent"));
        // A missing key gives OFF.
        Repro.setStringUserProfile("通知設定", reproJson.optBoolean("variety_push_notif", false) == true ? "ON" : "OFF");
        Repro.setStringUserProfile("登録元", reproJson.optString("registration_source"));
        Repro.setStringUserProfile("メールアドレス", reproJson.optString("email_address"));
        // Written as an empty string on every call rather than read from the payload.
        Repro.setStringUserProfile("パスワード", "");
        Repro.setStringUserProfile("配信者登録", reproJson.optString("mm_type"));
    }

    public void updateLogoutUserPushSettings() {
        // Does nothing for a logged-in user; otherwise it overwrites only these four attributes
        // and leaves the rest of the profile as last set.
        if (!MainApplication.preferencesManager.isUserLoggedIn()) {
            Repro.setStringUserProfile("OS", "Android");
            Repro.setStringUserProfile("OS側のPUSH通知許諾", "ON");
            Repro.setStringUserProfile("ログイン", "未");
            Repro.setStringUserProfile("通知設定", "ON");
        }
    }

    public void trackPointPurchaseAdjust(JSONObject payLoadJson) {
        JSONObject adjustJson = payLoadJson.optJSONObject("adjust");
        if (adjustJson == null) return;
        String adjustEvent = adjustJson.optString("adjust_event");
        // optInt gives 0 when store_price is absent, and an absent adjust_event becomes an empty
        // token. The price is recorded as revenue in yen, so store_price 480 is reported as
        // revenue 480 JPY.
        int storePrice = adjustJson.optInt("store_price");
        AdjustEvent event = new AdjustEvent(adjustEvent);
        event.setRevenue(storePrice, "JPY");
        Adjust.trackEvent(event);
    }
}
