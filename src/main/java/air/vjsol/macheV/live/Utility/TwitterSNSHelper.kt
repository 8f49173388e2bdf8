/*
 * Runs the Twitter sign-in through an in-app web page and posts tweets through the app's Volley
 * helper. checkAccess opens WebViewActivity with request code 50. The hosting activity must then
 * pass the returned URL and result code to onActivityResult. That method stores the token and
 * secret in preferences and hands them, with the profile image URL, to a KeyCallback. postTweet
 * forwards success and failure unchanged to a ResponseData.
 */
package air.vjsol.macheV.live.Utility

import air.vjsol.macheV.live.Activity.Webview.WebViewActivity
import air.vjsol.macheV.live.Constants
import air.vjsol.macheV.live.DataManager.PreferencesManager
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper

import android.app.Activity
import android.content.Context
import android.content.Intent

import org.json.JSONObject

class TwitterSNSHelper(val context: Context) {

    private val preferences  = PreferencesManager.getInstance(context)

    fun checkAccess(){

        var fullUrl =
            Constants.TWITTER_ACCESS + preferences.getMaleMemberId() + "&version=" + preferences.getAppVersion() + "&is_talent=" + preferences.getIsTalent()
        val webIntent = Intent(context, WebViewActivity::class.java)
        webIntent.putExtra("url", fullUrl)
        (context as Activity).startActivityForResult(webIntent, 50)

    }

    fun onActivityResult(url : String, resultCode : Int, callback : KeyCallback){

        // On any result other than RESULT_OK nothing is stored and the callback is never called.
        if (resultCode == Activity.RESULT_OK) {
            val uriData = Utility.getUriData(url)
            preferences.setAccessToken(uriData.optString("token"))
            preferences.setAccessTokenSecret(uriData.optString("secret"))

            val token = uriData.optString("token")
            val secret = uriData.optString("secret")
            val profile = uriData.optString("profile_img_url")

            callback.keys(token, secret, profile)
        }

    }

    fun postTweet(token : String, secret : String, message : String, callback: ResponseData){

        val volleyRequestHelper = VolleyRequestHelper(context)
        volleyRequestHelper.twitterShare(token, secret, message,
            false, "", object : VolleyRequestHelper.VolleyRequestCallback{
            override fun finish(data: JSONObject) {
                callback.finish(data)
            }

            // Failures are passed on to callback.error.
            override fun error(code: String, message: String) {
                callback.error(code, message)
            }
        })

    }

    interface ResponseData {
        fun finish(data: JSONObject)

        /**
         * The default body is empty, so an implementer that does not override error silently drops
         * failures.
         */
        fun error(code: String, message: String) {}
    }

    interface KeyCallback {

        fun keys(token : String, secret : String, profile_url : String)

    }

}
