package air.vjsol.macheV.live.Activity.Webview;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Objects;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private Bundle extras;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.webview);
        String url = getIntent().getStringExtra("url");

        // Without a non-null "url" extra, nothing loads and the client is never attached, so the
        // screen stays blank.
        if (getIntent().hasExtra("url") && url != null) {
            // Hidden here and made visible only in the client's onPageFinished, so a half-loaded
            // page is never shown.
            webView.setVisibility(View.GONE);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportZoom(false);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);


            // url is already non-null here, so requireNonNull never throws. Only URLs containing
            // "/sns/google/" get this fixed mobile user agent; all other URLs keep the WebView
            // default.
            if (Objects.requireNonNull(url).contains("/sns/google/")) {
                webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 7.0; SM-G930V Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36");
            }

            // The client field is set during instance initialization, which runs before onCreate,
            // so it is non-null at this point.
            webView.setWebViewClient(webViewClient);

            webView.loadUrl(url);
        }
    }


    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Log.d("MACHEVARA", "onPageStarted : " + url);

            // Works with onBackPressed, which sets the flag back to false when the user leaves a
            // page whose URL still contains this text.
            if (url.contains("set_nick_name")) {
                MainApplication.appData.setHasSetNickName(true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {


            // Runs after every finished page, error pages included, so the view becomes visible
            // even when loading fails.
            webView.setVisibility(View.VISIBLE);
            Log.d("MACHEVARA", "onPageFinished: " + url);
        }

        // The body is empty and super is not called, so the default handling for the auth request
        // does not run.
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            Log.d("MACHEVARA WEVIEW 1", errorCode + "--" + description + "--" + failingUrl);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Hands off to the older overload, so each error on newer platforms writes both log
            // lines.
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            Log.d("MACHEVARA WEVIEW 2", error.getErrorCode() + "--" + error.getDescription().toString() + "--" + request.getUrl().toString());

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Goes past certificate errors only when Constants.env equals "stg". In any other
            // environment this method calls neither proceed nor cancel.
            if (Constants.env.equals("stg")) {
                handler.proceed();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the app-scheme URL itself. The URL is
            // stored before the share check because that check may clear it again.
            if (url.contains("machevar-inn://")) {
                MainApplication.appData.setReturnUrl(url);
                checkTweeterShareCallback(url);

                finish();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * Parses the URL's data with Utility.getUriData. Only when "type" is "twitter" is the stored
     * return URL cleared to "" and the URL returned with RESULT_OK under "url". Otherwise appData
     * keeps the URL and no result is set. It runs before finish(), so the result is set in time.
     */
    private void checkTweeterShareCallback(String url) {
        JSONObject data = Utility.getUriData(url);
        if (!data.has("type")) return;
        String type = data.optString("type");
        if (!type.equals("twitter")) return;
        MainApplication.appData.setReturnUrl("");

        Intent intent = new Intent();
        intent.putExtra("url", url);
        setResult(RESULT_OK, intent);
    }


    @Override
    public void onBackPressed() {
        // Check if we can go back
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Reached only when the WebView has no history left. The page being left decides
            // whether the nickname flag is undone.
            String currentUrl = webView.getUrl();
            if (currentUrl != null && currentUrl.contains("set_nick_name")) {
                MainApplication.appData.setHasSetNickName(false);
            }
            super.onBackPressed();
        }
    }





}
