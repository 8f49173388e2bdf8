/*
 * Hosts a web-based account linking flow and reports its outcome to one registered
 * TwitterLinkingCallback. startTwitterLinking clears cookies and loads the linking page. The
 * WebViewClient then inspects each navigation: a URL carrying the app scheme has its query
 * parameters read, passed to the callback, and replaced by a blank page.
 */
package air.vjsol.macheV.live.CustomView

import air.vjsol.macheV.live.Constants
import air.vjsol.macheV.live.MainApplication

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class ViewerWebview : WebView {

    private var twitterListener: TwitterLinkingCallback? = null

    private val client: WebViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: ""

                // Matches the scheme anywhere in the URL. Returning true stops the WebView from
                // loading it, while false lets other URLs load normally.
                if (url.contains("machevar-inn://")) {
                    val uri: Uri? = Uri.parse(url)

                    // True only when the parameter is exactly "1"; a missing one falls back to ""
                    // and gives false.
                    val isLinkBonus = uri?.getQueryParameter("bonus_smiles_100") ?: "" == "1"
                    val error = uri?.getQueryParameter("error") ?: ""
                    val token = uri?.getQueryParameter("token") ?: ""
                    val secret = uri?.getQueryParameter("secret") ?: ""
                    val imageUrl = uri?.getQueryParameter("profile_img_url") ?: ""
                    val screenName = uri?.getQueryParameter("twitter_screen_name") ?: ""
                    val isTwitterBonus = uri?.getQueryParameter("can_receive_twitter_post_smiles") ?: "" == "1"

                    // An empty or absent error counts as success, and any missing credentials are
                    // passed on as empty strings.
                    if (error.isEmpty()) {
                        twitterListener?.success(token, secret, screenName, imageUrl, isTwitterBonus, isLinkBonus)
                        loadUrl("about:blank")
                    } else {
                        twitterListener?.error(error)
                        loadUrl("about:blank")
                        // Clearing cookies on failure makes the next attempt start without this
                        // session.
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.removeAllCookies(null)
                    }
                    return true
                }
                return false
            }

            // Also fires for the about:blank load that follows a result, so finishWeb can run more
            // than once per flow.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                twitterListener?.finishWeb()
            }
        }

    constructor(context: Context?) : super(context) {
        webViewClient = client
        settings.javaScriptEnabled = true
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        webViewClient = client
        settings.javaScriptEnabled = true
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        webViewClient = client
        settings.javaScriptEnabled = true
    }

    fun startTwitterLinking() {
        twitterListener?.startWeb()
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        loadUrl(Constants.TWITTER_ACCESS + MainApplication.preferencesManager.maleMemberId + "&is_for_linking=1&is_talent=")
    }

    /**
     * Replaces any earlier listener; until one is set, results are dropped.
     */
    fun addTwitterLinkListener(listener : TwitterLinkingCallback) {
        twitterListener = listener
    }

    interface TwitterLinkingCallback {
        fun success(token: String, secret: String, name: String, img: String, twitterBonus: Boolean, linkBonus: Boolean)
        fun error(error: String)
        fun startWeb()
        fun finishWeb()
    }
}
