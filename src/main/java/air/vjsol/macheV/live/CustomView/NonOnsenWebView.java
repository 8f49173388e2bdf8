/*
 * A WebView for site pages outside the main bridge view, such as manuals, campaigns and
 * recruitment events. callUrl turns a short key into a full URL. onPageStarted slides the view in
 * when a real page starts while it is hidden. Custom-scheme links are mapped to calls on the
 * NonOnsenCallback given to load, which must run before any page loads because the client uses
 * that callback.
 */
package air.vjsol.macheV.live.CustomView;

import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

public class NonOnsenWebView extends WebView {
    private NonOnsenCallback callback;
    /**
     * URL of the page that most recently started loading; the top-page link uses it to choose how
     * to close.
     */
    private String lastUrl;

    public interface NonOnsenCallback {
        void webViewRoute(int id);
        boolean webViewCheck();
        void hide();
    }

    public NonOnsenWebView(Context context) {
        super(context);
    }

    public NonOnsenWebView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NonOnsenWebView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void load(final NonOnsenCallback callback) {
        this.callback = callback;

        this.setWebViewClient(client);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setAppCacheEnabled(false);
    }

    private WebViewClient client = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            lastUrl = url;

            // The site root and about:blank are excluded, so the about:blank load inside slideOut
            // doesn't slide the view back in.
            if(!url.equals(Constants.SITE_DOMAIN + "/") && !url.equals("about:blank") && getVisibility() == View.GONE) {
                slideIn();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if( url.contains("machevar-inn://mv_show_sidebar") ){
                // サイドバーを表示する
                callback.webViewRoute(0);
                return true;
            }
            else if( url.contains("machevar-inn://mv_show_top_page") ){
                // トップページに戻る
                if( !lastUrl.contains("manual") && !lastUrl.contains("recruitment") ){
                    callback.webViewRoute(R.id.black_home);

                    // 消す
                    animate().alpha(0).setDuration(300);
                    setVisibility(View.GONE);
                }
                else{
                    // webViewCheckがfalseの場合のみスライドアウトする
                    if( !callback.webViewCheck() ){
                        slideOut();
                    }
                }
                return true;
            }
            else if( url.contains("machevar-inn://mv_show_contact_page") ){
                // 問い合わせフォームに飛ぶ
                callback.webViewRoute(R.id.black_question);
                // 消す
                animate().alpha(0).setDuration(300);
                setVisibility(View.GONE);
                return true;
            }
            // Other URLs load normally in this view.
            return false;
        }
    };

    // 指定されたページのURLを読み込む
    public void callUrl(String url) {
        String requestUrl;
        // Unknown keys return without loading anything. For example, "campaign" for a talent user
        // loads BASE_URL + "/campaign/?is_talent=1".
        switch(url) {
            case "manual":
                requestUrl = Constants.BASE_URL + "/manual/";
                break;

            case "manual/?gallery":
                requestUrl = Constants.BASE_URL + "/manual/?content=gallery";
                break;

            case "manual/?talent_image":
                requestUrl = Constants.BASE_URL + "/manual/?content=talent_image";
                break;

            case "campaign":
                String is_talent_c = "0";
                if(MainApplication.preferencesManager.getIsTalent()) {
                    is_talent_c = "1";
                }

                requestUrl = Constants.BASE_URL + "/campaign/?is_talent=" + is_talent_c;
                break;

            case "recruiting":
                // is_mens is sent as "0" when appData.isMens() is true and "1" otherwise.
                // Uri.Builder encodes the token and key values in the query.
                String is_mens = "1";
                if(MainApplication.appData.isMens()) {
                    is_mens = "0";
                }

                Uri.Builder builderManual = Uri.parse(Constants.BASE_URL + "/event/get_variety_event_with_recruitment/").buildUpon();
                builderManual.appendQueryParameter("login_token", MainApplication.preferencesManager.getLoginToken());
                builderManual.appendQueryParameter("login_key", MainApplication.preferencesManager.getLoginKey());
                builderManual.appendQueryParameter("is_mens", is_mens);
                Uri uri = builderManual.build();

                requestUrl = uri.toString();
                break;

            default:
                return;
        }

        this.loadUrl(requestUrl);
    }

    public void slideIn() {
        Animation slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        this.setVisibility(VISIBLE);
        this.animate().alpha(1).setDuration(200);
        this.startAnimation(slideIn);
    }

    public void slideOut() {
        Animation slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
        this.setVisibility(GONE);
        this.startAnimation(slideOut);
        // Loading about:blank drops the page, then the callback's hide() is called.
        this.loadUrl("about:blank");

        callback.hide();
    }
}
