/*
 * Screen shown when the service is denied to the user. It offers a button that closes the app and
 * a contact page loaded in an embedded web view, with links to other hosts opened outside the app.
 * The activity registers itself with MainApplication.appData for denied-state callbacks. When a
 * callback finds the app data still marked denied, it opts back in to Repro, clears the denied
 * flag in memory and in preferences, and opens HomePage.
 */
package air.vjsol.macheV.live.Activity.Top;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.AppData;
import air.vjsol.macheV.live.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import io.repro.android.Repro;

public class ServiceDeniedActivity extends BaseActivity implements View.OnClickListener, AppData.ServiceDeniedCallback {

    private LinearLayout webViewContainer;
    private WebView webView;
    /**
     * Parsed once from Constants.BASE_DOMAIN; its host decides which links stay inside the
     * embedded web view.
     */
    private Uri uri = Uri.parse(Constants.BASE_DOMAIN);
    private WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only links on the same host load in the web view; any other host is handed to an
            // ACTION_VIEW intent, and returning true stops the web view from loading it.
            if (!uri.getHost().equals(request.getUrl().getHost())) {
                Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                startActivity(i);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_denied);

        webViewContainer = findViewById(R.id.ll_web_container);
        webView = findViewById(R.id.wv_contact);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(client);

        findViewById(R.id.tv_close_app).setOnClickListener(this);
        findViewById(R.id.tv_contact_link).setOnClickListener(this);
        findViewById(R.id.ib_close_webview).setOnClickListener(this);

        MainApplication.appData.addServiceDeniedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close_app:
                // Clears the denied flag before finishAffinity closes every activity in this task.
                MainApplication.appData.setDenied(false);
                finishAffinity();
                break;
            case R.id.tv_contact_link:
                webView.loadUrl(Constants.BASE_DOMAIN + "/contact/?is_denied=true");
                // The container is made visible right after the load starts; the close button only
                // hides it, and the loaded page stays in the web view.
                webViewContainer.setVisibility(View.VISIBLE);
                break;
            case R.id.ib_close_webview:
                webViewContainer.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainApplication.appData.addServiceDeniedListener(null);
    }

    @Override
    public void onServiceDeniedChanged(Boolean isDenied) {
        // Reads the denied state from appData itself rather than from the isDenied argument.
        if (MainApplication.appData.isDenied()) {
            Repro.optIn(true);
            MainApplication.appData.setDenied(false);
            MainApplication.preferencesManager.setDenied(false);
            Intent intent = new Intent(this, HomePage.class);
            intent.putExtra("activity", "serviceDenied");
            startActivity(intent);
            ServiceDeniedActivity.this.finish();
        }
    }
}
