/*
 * A WebView that hosts the app's main web pages and acts as their bridge to native screens. Pages
 * signal actions by navigating to URLs whose query decodes to func, param and callback.
 * shouldOverrideUrlLoading dispatches on func to open activities, save photos, track events or run
 * JavaScript back into the page. load(Activity) must run first, since it stores the activity and
 * drawer that every handler uses. writeInitialData pushes app state into the page and records the
 * login token, which checkToken later compares to decide whether to push it again.
 */
package air.vjsol.macheV.live.CustomView;

import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2;
import air.vjsol.macheV.live.Activity.Top.CameraActivity;
import air.vjsol.macheV.live.Activity.Top.LoginActivity;
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2;
import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Top.NavOtherStatus;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.DialogUtils;
import air.vjsol.macheV.live.Utility.PermissionUtils;
import air.vjsol.macheV.live.Utility.Utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import io.repro.android.Repro;
import io.repro.android.tracking.ViewContentProperties;

import java.io.File;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomWebView extends WebView implements ActivityCompat.OnRequestPermissionsResultCallback  {

    /**
     * Stays true until the first asInitHtmlCommon request; that request clears it after notifying
     * HomePage, and checkToken ignores calls until then.
     */
    private boolean firstLoad = true;
    private Activity activity;
    private DrawerLayout drawerLayout;
    /**
     * Holds the result of the last permission request made by downloadPhoto.
     */
    private boolean mPermissionsGranted;
    DialogUtils dialogUtils;
    /**
     * Quote-stripped URL kept between a permission request and its result, so
     * onRequestPermissionsResult can retry the same download.
     */
    private String downloadUrl;
    /**
     * Storage permissions that downloadPhoto asks for before writing into the public Downloads
     * folder.
     */
    private final String[] mRequiredPermission = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Template path of the last page opened through loadPage; asHideWebView reads it and then
     * resets it to empty.
     */
    private String lastUrl = "";
    /**
     * Login token that was current when writeInitialData last ran; checkToken compares it with the
     * stored preference.
     */
    private String loginToken = "";

    /**
     * Declares a callback for the end of the first load; this class calls
     * HomePage.completedFirstLoad directly through a cast instead.
     */
    public interface WebViewLoadEvent{
        void completedFirstLoad();
    }

    // WebViewが生成された場合、コンストラクタが呼び出される
    public CustomWebView(Context context) {
        // Every constructor routes the context through getFixedContext before the WebView is
        // built.
        super(getFixedContext(context));
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    /**
     * 問題発生のコンテキストを修正する
     *
     * @param context コンテキスト
     * @return コンテキスト
     */
    private static Context getFixedContext(Context context) {
        // Only API 21 and 22 take this branch; the WebView then gets a context made from a new
        // default Configuration instead of the caller's context.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }

    /**
     * Must be called before the page can use the bridge, because the clients below read activity
     * and drawerLayout. drawerLayout is null when the activity's layout has no drawer_layout, and
     * asShowSideMenu checks for that.
     */
    public void load(Activity _activity) {
        this.activity = _activity;
        this.drawerLayout = this.activity.findViewById(R.id.drawer_layout);
        dialogUtils = new DialogUtils();

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        this.getSettings().setAppCacheEnabled(false);
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        this.setWebChromeClient(webChromeClient);

        this.setWebViewClient(webViewClient);

        // The stored app version is appended straight onto the home URL, so the page is requested
        // per version; no-cache mode above keeps it from being served from cache.
        this.loadUrl(Constants.APP_HOME_URL + MainApplication.preferencesManager.getAppVersion());
    }

    /**
     * paramsChar is pasted inside the options object, so it must begin with a comma. For example,
     * path "13-faq.html" with ",data:{id:1}" runs
     * resetToPage('ons-template/13-faq.html',{animation:'fade',data:{id:1}}). An empty paramsChar
     * leaves just the fade option.
     */
    public void loadPage(String path, String paramsChar) {
        // "rule" opens in the external browser and returns early, so lastUrl keeps its previous
        // value.
        if( "rule".equals(path) ){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://site.example/About/rule/"));
            activity.startActivity(intent);

            return;
        }

        this.loadUrl("javascript:myNavigator.resetToPage('ons-template/" + path + "',{animation:'fade'" + paramsChar + "})");
        lastUrl = path;
    }

    public void checkToken() {
        // Acts only after the first page load and while the view is visible. If the stored token
        // differs from the one sent last, the page gets fresh initial data.
        if (!firstLoad && this.getVisibility() == View.VISIBLE) {
            if (!loginToken.equals(MainApplication.preferencesManager.getLoginToken())) {
                writeInitialData();
            }
        }
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String msg = consoleMessage.message();

            // When the page logs this undefined-property error, the app sends the user to
            // LoginActivity on tab 1 and hides the web view. Every message is still logged, and
            // returning true marks it as handled.
            if( msg.contains("'rakuten_open_id_return_url' of undefined") ){
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("tab", 1);
                activity.startActivity(intent);
                hideWebView();
            }

            Log.d("WebView", msg);
            return true;
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // --------------------------------------------------------------------- //
            // ブロックされたら何もしない
            // --------------------------------------------------------------------- //
            if (url.contains("about:blank#blocked")) {
                // Returning true stops the WebView from loading the blocked placeholder URL.
                return true;
            }

            // --------------------------------------------------------------------- //
            // クエリーの解析
            // --------------------------------------------------------------------- //
            JSONObject json = Utility.uriDecoder(url);
            if (json == null) {
                // A URL whose query can't be decoded is left for the WebView to load normally.
                return false;
            }
            String func = json.optString("func");
            String _param = json.optString("param");
            String callback = json.optString("callback");
            JSONObject param = null;
            // A param that isn't a JSON object, such as a bare quoted id or "1", leaves param null
            // while the raw text stays in _param; handlers below use whichever form they need.
            try {
                param = new JSONObject(_param);
            } catch (JSONException e) {}

            // --------------------------------------------------------------------- //
            // 各種分岐
            // --------------------------------------------------------------------- //
            if (url.contains(Constants.URL_SITE_DOMAIN_AUTH + "/app/")) {
                // Only bridge URLs under the auth domain's /app/ path reach this switch. A missing
                // func comes back from optString as "" and lands in default.
                switch (func) {
                    // -------------------------------------- //
                    // 画面起動時実行
                    // -------------------------------------- //
                    case "asInitHtmlCommon":
                        // Initial data is written on every init call, not just the first, so each
                        // new page gets current state.
                        writeInitialData();

                        if(firstLoad) {
                            Log.d("TEST", "Complete");
                            if(activity instanceof HomePage) {
                                ((HomePage) activity).completedFirstLoad();
                            }
                            firstLoad = false;
                        }

                        runCallback(callback);
                        return true;

                    // -------------------------------------- //
                    // サイドメニューを開く
                    // -------------------------------------- //
                    case "asShowSideMenu":
                        if (drawerLayout == null) {
                            return true;
                        }
                        drawerLayout.openDrawer(Gravity.START);
                        return true;

                    // -------------------------------------- //
                    // タレントルームへいく
                    // -------------------------------------- //
                    case "asTalentRoomEnter":
                        String talentId;
                        String vcrId;
                        String broadcastId;

                        // Two input forms are accepted. An object param gives the talent, chat
                        // room and broadcast ids, each defaulting to "0". A bare quoted string
                        // such as "\"123\"" fails to parse as JSON and yields talentId "123" with
                        // empty room and broadcast ids.
                        if (param != null && param.has("talentId")) {
                            talentId = param.optString("talentId", "0");
                            vcrId = param.optString("vcr_id", "0");
                            broadcastId = param.optString("variety_event_broadcast_id", "0");
                        }
                        else {
                            // optString never returns null here. An empty value or the literal
                            // text "null" means there is nothing to open.
                            if (_param == null || _param.equals("") || _param.equals("null")) {
                                return true;
                            }
                            talentId = _param.replace("\"", "");
                            broadcastId = "";
                            vcrId = "";
                        }

                        if (talentId.equals("")) {
                            return true;
                        }

                        // Clears the cached viewer state before ViewerActivity2 starts, so it
                        // doesn't reuse data from a previous room.
                        MainApplication.appData.setHasJoinedMinute(false);
                        MainApplication.appData.setBroadcastChats(null);
                        MainApplication.appData.setModel(null);

                        Intent intent = new Intent(activity, ViewerActivity2.class);
                        // REORDER_TO_FRONT brings an existing ViewerActivity2 forward instead of
                        // stacking another one. Request code 102 is the one the activity sees in
                        // its result.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        intent.putExtra("talent_id", talentId);
                        intent.putExtra("chat_room_id", vcrId);
                        intent.putExtra("broadcast_id", broadcastId);

                        activity.startActivityForResult(intent, 102);

                        Bundle params = new Bundle();
                        params.putString("content_type", "event");
                        // The analytics item id comes from the top-level talentCode query value,
                        // not from param.
                        params.putString("item_id", json.optString("talentCode"));
                        Utility.sendEventLogs("select_content", params);
                        return true;

                    // -------------------------------------- //
                    // 写真を保存する
                    // -------------------------------------- //
                    case "asSaveImage":
                        // The raw param is passed because downloadPhoto strips the quotes from it
                        // itself.
                        downloadPhoto(_param);
                        return true;

                    // -------------------------------------- //
                    // 支払い（処理なし）
                    // -------------------------------------- //
                    case "asPurchase":
                        return true;

                    // -------------------------------------- //
                    // 購入情報をリセットする
                    // -------------------------------------- //
                    case "asResetPurchaseData":
                        runCallback(callback);
                        return true;

                    // -------------------------------------- //
                    // カメラロールを開く
                    // -------------------------------------- //
                    case "asGetImage":
                        if (param == null) {
                            return true;
                        }
                        startCameraIntent(param);
                        return true;

                    // -------------------------------------- //
                    // スワイプ終了時に初期データを書き込む
                    // -------------------------------------- //
                    case "asSwipperEndScroll":
                        if (param == null) {
                            return true;
                        }
                        // Sends the param object back to the page unchanged as initial data for
                        // the swiped-to page.
                        loadUrl("javascript:wvWriteInitialData(" + param + ")");
                        return true;

                    case "asShowTrace":
                        if (param == null) {
                            return true;
                        }
                        // Trace messages are logged only outside the live environment.
                        if (!Constants.env.equals("live")) {
                            Log.d("[asShowTrace]", param.optString("message"));
                        }
                        return true;

                    case "asTalentProfile":
                        if (param == null) {
                            return true;
                        }
                        Intent profile = new Intent(activity, TalentProfileActivity2.class);
                        // The profile screen gets talent_code from the page under the extra name
                        // talent_id.
                        profile.putExtra("talent_id", param.optString("talent_code"));

                        activity.startActivity(profile);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        return true;

                    case "asHideWebView": {
                        // Closing one of these info pages also updates the shared NavOtherStatus
                        // singleton; any other page just hides the view.
                        switch (lastUrl) {
                            case "12-spec.html":
                            case "13-faq.html":
                            case "15-tokutei.html":
                            case "16-company.html":
                            case "17-privacy.html":
                            case "rule":
                                NavOtherStatus.getMInstance().updateNavOtherShowHide();
                                break;

                            default:
                                break;
                        }
                        lastUrl = "";
                        hideWebView();
                        return true;
                    }

                    case "asSaveLoginToken": {
                        if (param == null) {
                            return true;
                        }
                        // --------------------------------- //
                        // ログアウト時
                        // --------------------------------- //
                        if( param.optString("login_key").equals("") && activity instanceof HomePage ) {
                            activity.findViewById(R.id.nav_logout).performClick();
                        }

                        return true;
                    }

                    case "asMoveWebView": {
                        if (param == null) {
                            return true;
                        }
                        // ページ区分が0、または支払いキャンセル時はホームへ戻る
                        if(
                                (param.optInt("intPageDivision") == 0 || param.optInt("isPurchaseCancel") == 1)
                                && activity instanceof HomePage
                        ) {
                            ( (HomePage) activity).callWebView("home", "", "");
                        }
                        return true;
                    }

                    case "asRequireLogin":
                        Intent login = new Intent(activity.getApplicationContext(), LoginActivity.class);
                        // 第1引数：Applicationクラスオブジェクト
                        // 第2引数：起動するActivity
                        login.putExtra("tab", 1);
                        activity.startActivity(login);

                        return true;

                    case "asTrackTalentDetail":
                        if (param == null) {
                            return true;
                        }
                        ViewContentProperties talentDetailProperty = new ViewContentProperties();
                        talentDetailProperty.setContentName(String.valueOf(param.optString("talentName")));
                        Repro.trackViewContent("【画面】タレント詳細", talentDetailProperty);
                        return true;


                    case "asTrackCommentRegistration":
                        Repro.track("【完了】推薦コメント登録");
                        return true;


                    case "asTrackFollowTap":
                        Repro.track("【タップ】フォロー");
                        return true;

                    case "asTrackEventDetail":
                        Repro.track("【画面】イベント詳細");
                        return true;

                    case "asTrackPointPurchase":
                        Repro.track("【画面】ポイント購入");
                        return true;

                    case "asTrackSchedule":
                        Repro.track("【画面】番組表");
                        return true;

                    // -------------------------------------- //
                    // 何もしない
                    // -------------------------------------- //
                    case "asMens":
                    case "asSetSideMenu":
                    case "asJudgeShowVersionUp":
                    case "asSaveUserInfo":
                    case "asSaveConst":
                    case "asProgramPre":
                    case "asCurfewStart":
                        return true;

                    // -------------------------------------- //
                    // パラメータが"1"または"2"の場合はカメラを起動する
                    // -------------------------------------- //
                    default:
                        // An unlisted func with a raw param other than "1" or "2" returns false,
                        // so the WebView loads the URL itself.
                        if (!_param.equals("1") && !_param.equals("2")) {
                            return false;
                        }
                        if (param == null) {
                            return true;
                        }
                        startCameraIntent(param);
                        return true;
                }
            }
            else if( url.contains("twitter.com/oauth/") ){
                // The sign-in page opens in HomePage's separate authWeb view, set up like this
                // view but with authClient. On other activities the URL is only swallowed by the
                // return true below.
                if(activity instanceof HomePage) {
                    HomePage p = (HomePage)activity;

                    p.authWeb.getSettings().setJavaScriptEnabled(true);
                    p.authWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    p.authWeb.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    p.authWeb.getSettings().setAppCacheEnabled(false);
                    p.authWeb.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                    p.authWeb.setWebChromeClient(webChromeClient);
                    p.authWeb.setWebViewClient(authClient);

                    p.authWeb.setVisibility(VISIBLE);
                    p.authWeb.loadUrl(url);
                }
            }
            else if( (!url.contains("for_mobile/2home") && !url.contains("for_mobile/2account" )) ){
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                activity.startActivity(i);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    };

    /**
     * Installed only by the twitter branch above when the activity is a HomePage, which is what
     * makes the cast below hold.
     */
    private WebViewClient authClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            HomePage p = (HomePage)activity;
            // A denied sign-in blanks authWeb, clears its cache and hides it.
            if( url.contains("denied") ){
                p.authWeb.loadUrl("about:blank");
                p.authWeb.clearCache(true);
                p.authWeb.setVisibility(GONE);
                return true;
            }
            else if( url.contains("machevar-inn://") ){
                Uri u = Uri.parse(url);
                Set<String> queries = u.getQueryParameterNames();
                // A callback URL without both status and content is ignored.
                if( !queries.contains("status") || !queries.contains("content") ){
                    return true;
                }

                String status = u.getQueryParameter("status");
                String message = u.getQueryParameter("content");
                // Success with empty content goes straight to the account page. Any other result
                // first shows the content text in an alert, quoted as a JS string, and goes to the
                // account page when the alert is closed. Either way authWeb is then blanked and
                // hidden.
                if( message.equals("") && status.equals("success") ){
                    loadUrl("javascript:" + "myNavigator.resetToPage('ons-template/10-5-account.html',{animation:'fade'})");

                }
                else{
                    // メッセージはJS文字列リテラルとしてエスケープして埋め込む
                    loadUrl("javascript:showAlertWithCallback({message:" + JSONObject.quote(message) + "}, function() {myNavigator.resetToPage('ons-template/10-5-account.html',{animation:'fade'})})");
                }
                p.authWeb.loadUrl("about:blank");
                p.authWeb.clearCache(true);
                p.authWeb.setVisibility(GONE);
            }
            // URLs other than the denied one return false, leaving their loading to authWeb.
            return false;
        }
    };

    /**
     * Builds the state object the page reads through wvWriteInitialData. putOpt skips null values,
     * so purchase and const are left out of the object rather than sent as null.
     */
    private void writeInitialData() {
        JSONObject initialJson = new JSONObject();
        try{
            initialJson.putOpt("userInfo", MainApplication.preferencesManager.getUserInfo());
            initialJson.putOpt("baseUrl", Constants.BASE_URL);
            initialJson.putOpt("baseDomain", Constants.BASE_DOMAIN);
            initialJson.putOpt("siteDomain", Constants.SITE_DOMAIN);
            initialJson.putOpt("version", MainApplication.preferencesManager.getAppVersion());
            initialJson.putOpt("blnIOS", false);
            initialJson.putOpt("purchase", null);
            initialJson.putOpt("gotoUrl", "");
            initialJson.putOpt("other_auth", "");
            initialJson.putOpt("other_auth_type", "");
            initialJson.putOpt("free_point_result_message", "");
            initialJson.putOpt("const", null);
            initialJson.putOpt("pushTalentId", "");
            initialJson.putOpt("pushTalentName", "");
            initialJson.putOpt("error_message", "");
            initialJson.putOpt("error_title", "");
        }
        catch (JSONException e) {
            // A JSON error is only printed, and the partly filled object is still sent.
            e.printStackTrace();
        }

        // The token is recorded before the JavaScript runs, so checkToken treats the page as up to
        // date from this point.
        loginToken = MainApplication.preferencesManager.getLoginToken();
        // The JSONObject's string form is a valid JS object literal, so it is passed to the page
        // as an argument directly.
        this.loadUrl("javascript:wvWriteInitialData(" + initialJson + ")");
    }

    private void startCameraIntent(JSONObject param){
        Intent intent = new Intent(activity, CameraActivity.class);

        // Missing keys default to camera 0 and radio false.
        intent.putExtra("camera", param.optInt("camera"));
        intent.putExtra("radio", param.optBoolean("radio"));
        intent.putExtra("is_profile", true);
        // radio takes priority: radio gives radio_img, then a talent user gives talent_img, and
        // anyone else viewer_img.
        intent.putExtra("type", param.optBoolean("radio") ? "radio_img" : MainApplication.preferencesManager.getIsTalent() ? "talent_img" : "viewer_img");
        // Request code 2 is what the activity receives when the camera screen returns.
        activity.startActivityForResult(intent, 2);
    }

    /**
     * Calls the page function named by callback with no arguments. optString gives "" when the
     * query has none, and then nothing runs.
     */
    private void runCallback(String callback) {
        if (callback != null && !callback.isEmpty()) {
            this.loadUrl("javascript:" + callback + "()");
        }
    }

    public void hideWebView() {
        // The fade starts but the view is set GONE at once. Alpha is left at 0, which is why
        // showWebView animates it back to 1.
        this.animate().alpha(0).setDuration(300);
        this.setVisibility(GONE);
    }

    public void showWebView() {
        this.setVisibility(VISIBLE);
        this.animate().alpha(1).setDuration(200);
    }

    /////////////////////////
    // DL用
    /////////////////////////
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Any denied permission reports failure to the page and stops. When all are granted, or
        // grantResults is empty, the saved URL is downloaded.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                this.loadUrl("javascript:wvCompleteSaveImage('" + this.getContext().getString(R.string.txt_download_access_failed) + "')");

                return;
            }
        }
        downloadPhoto(downloadUrl);
    }

    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadComplete() {
            // Download results go back to the page through wvCompleteSaveImage, with a localized
            // message inside single quotes.
            loadUrl("javascript:wvCompleteSaveImage('" + getContext().getString(R.string.txt_download_complete) + "')");
        }

        @Override
        public void onError(ANError anError) {
            loadUrl("javascript:wvCompleteSaveImage('" + getContext().getString(R.string.txt_download_failed) + "')");
        }
    };

    public void downloadPhoto(String url) {
        downloadUrl = url.replaceAll("\"","");
        // When permission isn't held, this returns and leaves downloadUrl set for
        // onRequestPermissionsResult to retry.
        mPermissionsGranted = PermissionUtils.permissionRequest(activity, mRequiredPermission);
        if (!mPermissionsGranted) {
            return;
        }

        String dirPath = Environment.getExternalStorageDirectory() + "/"
                + Environment.DIRECTORY_DOWNLOADS + "/";

        // The file is saved under the public Downloads directory with a name from
        // Utility.getFileName.
        String fileName = Utility.getFileName(false);

        File file = new File(dirPath, fileName);

        AndroidNetworking.download(downloadUrl, dirPath, fileName)
                .build()
                .startDownload(downloadListener);

        // Cleared once the download has been queued.
        downloadUrl = "";
    }
}
