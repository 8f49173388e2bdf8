/*
 * Sends the app's HTTP calls to its backend through one Volley request queue shared by every
 * instance. Each public method either fills a JSONObject body, or builds a URL with query
 * parameters and sets a get_request flag. It then hands the result to createPostRequest, which
 * expects a JSON reply, or to createStringPostRequest, which expects plain text. Those two choose
 * GET or POST from the flag, attach login, version and device values read from
 * MainApplication.preferencesManager, log the path, set timeout and retry, and enqueue. Parsed
 * JSON replies reach VolleyRequestCallback.finish only after a set of success checks, text replies
 * go straight to finishString, and transport failures go to error.
 */
package air.vjsol.macheV.live.NetworkHelper;

import air.vjsol.macheV.live.MainApplication;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static air.vjsol.macheV.live.Constants.BASE_DOMAIN;
import static air.vjsol.macheV.live.Constants.BASE_URL;
import static air.vjsol.macheV.live.Utility.Utility.isNumeric;

/**
 * Instances keep no state of their own. Every public method is an instance method, so the
 * constructor has always run, and the shared queue exists, before any request is queued.
 */
public class VolleyRequestHelper {

    /**
     * Static, so all helpers feed one queue. It is assigned only in the constructor and is never
     * replaced or stopped here.
     */
    private static RequestQueue mQueue;

    /**
     * Only the first construction creates the queue, using the context passed at that time.
     * Contexts passed to later constructions are not used at all.
     */
    public VolleyRequestHelper(Context context) {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context);
        }
    }

    /**
     * Returns the shared static queue; by the reasoning above it is non-null whenever a request
     * method runs.
     */
    private RequestQueue getRequestQueue() {
        return mQueue;
    }

    /**
     * Form for calls whose reply nobody reads. With a null callback the response listener only
     * logs the reply and the error listener does nothing.
     */
    private void createPostRequest(String url, JSONObject params) {
        createPostRequest(url, params, null);
    }

    /**
     * Central path for JSON replies. Params either become the POST body or, when they carry
     * get_request=true, only choose GET while the URL carries the data. Listeners run on the
     * thread Volley delivers on, which for a default queue is the main thread.
     */
    private void createPostRequest(String url, JSONObject params, final VolleyRequestCallback callback) {

        int methods = Request.Method.POST;
        // get_request is the single switch between the two global-parameter styles. Every method
        // below that builds a query string sets it; methods that fill a body leave it out and so
        // default to POST.
        if (params.optBoolean("get_request", false)) {
            // For GET the caller's values are already in the URL, so the globals go there too and
            // the rebuilt URL replaces the one passed in.
            url = addGlobalParametersForGet(url);
            methods = Request.Method.GET;
        } else {
            // The object is changed in place before the request is constructed. JsonObjectRequest
            // turns params into its body text in its constructor, so values added after that point
            // would not be sent.
            addGlobalParametersForPost(params);
        }

        // Only the path is logged; query and body may carry passwords and tokens
        Log.d("MACHEVARA", "REQUEST URL: " + Uri.parse(url).getPath());

        // The lambda below may only capture effectively final locals, and url may have been
        // reassigned above, so a final copy is taken for the success checks.
        final String finalUrl = url;
        // Passes the possibly rebuilt URL and the completed params. Volley hands the listener a
        // parsed JSONObject only when the body parses as a JSON object.
        JsonObjectRequest req = new JsonObjectRequest(methods, url, params, response -> {
            // Logs the full reply body; only the request side is trimmed to the path.
            Log.d("MACHEVARA", "REQUEST RESULT: " + response);
            // Null callback means fire-and-forget; the reply has already been logged and nothing
            // else happens.
            if (callback == null) {
                return;
            }
            // optString yields "" for a missing key and String.valueOf for other types, so a JSON
            // boolean true in status, success or is_success also matches "true". For example
            // {"status":true} passes, and so does {"status":"fail"} from any URL containing
            // "/android/". Every URL built below from BASE_DOMAIN plus a path starting with
            // /android/ meets that URL test, so for those endpoints finish runs for any parsed
            // reply.
            if (response.optString("status").equals("success") ||
                    response.optString("status").equals("true") ||
                    response.optString("success").equals("true") ||
                    response.optString("is_success").equals("true") ||
                    finalUrl.contains("live_push") ||
                    response.has("break_no") ||
                    finalUrl.contains("/android/") ||
                    finalUrl.contains("googleapis") ||
                    response.has("created_at") ||
                    response.has("errors") ||
                    response.has("twitter_res")) {
                // When none of the checks match, neither finish nor error is called, so a caller
                // waiting on this callback gets no signal for that reply.
                callback.finish(response);
            }
        }, volleyError -> {
            if (callback == null) {
                return;
            }
            // Volley wraps a body that fails to parse as a JSON object in an error whose cause is
            // JSONException. That case is reported as a success carrying an empty JSONObject, so
            // callers must handle missing keys rather than rely on error.
            if (volleyError.getCause() instanceof JSONException) {
                callback.finish(new JSONObject());
            } else {
                // All other failures, such as timeouts, connection errors and HTTP error statuses,
                // reach the caller as the fixed tag "volley_error" plus the error's toString text.
                callback.error("volley_error", volleyError.toString());
            }
        });

        // Timeout in milliseconds for the first attempt. Any URL containing "android/login" gets
        // 6000 instead, which covers both /android/login/ and /android/login_sns/.
        int times = 30000;
        if (url.contains("android/login")) {
            times = 6000;
        }

        // One retry, with backoff multiplier 1.0. DefaultRetryPolicy adds timeout × multiplier to
        // the current timeout on each retry, so a normal call waits 30000 ms then 60000 ms, up to
        // about 90 s in all. A login call waits 6000 then 12000 ms. POSTs are retried too, so a
        // timed-out send may reach the server twice.
        req.setRetryPolicy(new DefaultRetryPolicy(times, 1, 1.0f));
        // Replies are never taken from or stored in Volley's cache, so repeated GETs such as
        // heartbeats always hit the network.
        req.setShouldCache(false);
        getRequestQueue().add(req);
    }

    /**
     * Same method choice, global parameters, logging and timeouts as createPostRequest, but the
     * reply is handed over as raw text with no success checks and no JSON parsing.
     */
    private void createStringPostRequest(String url, JSONObject params, final VolleyRequestCallbackString callback) {

        int methods = Request.Method.POST;
        if (params.optBoolean("get_request", false)) {
            url = addGlobalParametersForGet(url);
            methods = Request.Method.GET;
        } else {
            addGlobalParametersForPost(params);
        }

        // Captured after the globals were added so that login_token, app_version and device_id are
        // part of the body. StringRequest has no body of its own, hence the overrides below.
        final String requestBody = params.toString();

        // Only the path is logged; query and body may carry passwords and tokens
        Log.d("MACHEVARA", "REQUEST URL: " + Uri.parse(url).getPath());

        // Any reply Volley treats as a success is passed on unchanged, even an empty string.
        StringRequest stringRequest = new StringRequest(methods, url, response -> {
            if (callback == null) {
                return;
            }
            callback.finishString(response);
        }, error -> {
            if (callback == null) {
                return;
            }
            // Same error contract as the JSON path: "volley_error" plus the error's text.
            callback.error("volley_error", error.toString());
        }) {
            @Override
            public String getBodyContentType() {
                // Declares the body as JSON so the server reads the serialized params rather than
                // form fields.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // Encodes the snapshot taken before construction; later changes to params do not
                // reach the wire.
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }
        };

        int times = 30000;
        if (url.contains("android/login")) {
            times = 6000;
        }

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(times, 1, 1.0f));
        stringRequest.setShouldCache(false);
        getRequestQueue().add(stringRequest);
    }

    /**
     * org.json putOpt skips a null value, so a missing login token simply omits login_token. A
     * non-null value replaces any same-named key already present in parameters.
     */
    private void addGlobalParametersForPost(JSONObject parameters) {
        try {
            // Sent on every POST, including login and register, whether or not a user is logged
            // in; the stored value decides whether anything is added.
            parameters.putOpt("login_token", MainApplication.preferencesManager.getLoginToken());
            parameters.putOpt("app_version", MainApplication.preferencesManager.getAppVersion());
            parameters.putOpt("device_id", MainApplication.preferencesManager.getAdID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the URL with extra query parameters; the caller's own parameters keep their order
     * and come first.
     */
    private String addGlobalParametersForGet(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // The plain substring check stops a second male_member_id when the caller already appended
        // one. For example, viewerHeartBeat always includes it, so nothing is added here for that
        // call.
        if (MainApplication.preferencesManager.isUserLoggedIn() &&
                !url.contains("male_member_id")) {
            builder.appendQueryParameter("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
        }
        // Unlike male_member_id, these two are appended unconditionally. Uri.Builder adds a
        // further entry instead of replacing one, so a caller that already put version in the
        // query sends it twice.
        builder.appendQueryParameter("version", MainApplication.preferencesManager.getAppVersion());
        builder.appendQueryParameter("device_id", MainApplication.preferencesManager.getAdID());
        builder.build();
        // Concatenation with "" uses Uri.Builder.toString, which renders the current scheme, path
        // and encoded query as the URL text.
        return builder + "";
    }

    /**
     * Joins a broadcast by POST. The reply goes through the JSON success checks; the /android/
     * path means any parsed reply reaches finish.
     */
    public void joinBroadcast(String talentId, String vcrId, String evBcd, Boolean spendPoint, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/join_broadcast/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("talent_id", talentId);
            params.putOpt("vcr_id", vcrId);
            params.putOpt("variety_event_broadcast_id", evBcd);

            // Unboxes the Boolean, so a null spendPoint throws NullPointerException here. When
            // false the key is left out rather than sent as 0.
            if (spendPoint) {
                params.putOpt("spend_point_ok", 1);
            }

            // Read from preferences at call time, not taken from the caller.
            params.putOpt("male_member_id", MainApplication.preferencesManager.getMaleMemberId());

            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget POST; the reply is only logged.
     */
    public void leaveBroadcast(String vcrUserId, String vcrAnonymousUserId) {
        String url = BASE_DOMAIN + "/android/leave_broadcast/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("vcr_user_id", vcrUserId);
            params.putOpt("vcr_anonymous_user_id", vcrAnonymousUserId);

            createPostRequest(url, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget POST of one chat line. talent_id is added only when isTalent is true, and it
     * comes from preferences rather than from vcrTalentId.
     */
    public void sendMessage(String vcrId, String vcrTalentId, boolean isTalent, String message) {
        String url = BASE_DOMAIN + "/android/send_chat/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            if (isTalent) {
                params.putOpt("talent_id", MainApplication.preferencesManager.getTalentId());
            }
            params.putOpt("vcr_id", vcrId);
            params.putOpt("vcr_talent_id", vcrTalentId);
            params.putOpt("chat", message);

            createPostRequest(url, params);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polled GET; every value travels in the query string and the params object carries only the
     * flag.
     */
    public void viewerHeartBeat(String vcrId, String vcrUserId, String vcrAnonymousUserId, String evbcId, Boolean isMinute, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/get_viewer_heartbeat/";

        JSONObject params = new JSONObject();
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            builder.appendQueryParameter("vcr_id", vcrId);
            builder.appendQueryParameter("vcr_user_id", vcrUserId);
            builder.appendQueryParameter("vcr_anonymous_user_id", vcrAnonymousUserId);
            builder.appendQueryParameter("variety_event_broadcast_id", evbcId);
            // Boolean unboxing: null isMinute throws NullPointerException. true maps to "1", false
            // to "0".
            builder.appendQueryParameter("is_minute", String.valueOf(isMinute ? 1 : 0));
            // Because this is already in the URL, addGlobalParametersForGet sees "male_member_id"
            // and does not append it again.
            builder.appendQueryParameter("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            builder.build();

            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET of the block list for the member stored in preferences; only the query string varies.
     */
    public void getBlockedList(VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_block_list/";

        JSONObject params = new JSONObject();
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            builder.appendQueryParameter("male_member_id", MainApplication.preferencesManager.getMaleMemberId());

            builder.build();

            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * POST that expects a plain-text reply, so the callback is the string variant and no success
     * checks apply.
     */
    public void blockUser(String userId, VolleyRequestCallbackString callback) {
        String url = BASE_DOMAIN + "/android/block/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("block_id", userId);
            params.putOpt("male_member_id", MainApplication.preferencesManager.getMaleMemberId());

            createStringPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET with vcr_id and version. The global step appends a second version entry and also
     * device_id, plus male_member_id when logged in.
     */
    public void getTalentRanking(String vcrId, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/get_vcr_talent_ranking/";

        JSONObject params = new JSONObject();
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            builder.appendQueryParameter("vcr_id", vcrId);
            builder.appendQueryParameter("version", MainApplication.preferencesManager.getAppVersion());
            builder.build();

            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as getTalentRanking with a different path, so the query also ends up holding
     * version twice.
     */
    public void getUserRanking(String vcrId, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/get_vcr_viewer_ranking/";

        JSONObject params = new JSONObject();
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            builder.appendQueryParameter("vcr_id", vcrId);
            builder.appendQueryParameter("version", MainApplication.preferencesManager.getAppVersion());
            builder.build();

            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as the two ranking calls, again with version appended twice.
     */
    public void getGiftingLogs(String vcrId, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/get_vcr_gifting_logs/";

        JSONObject params = new JSONObject();
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            builder.appendQueryParameter("vcr_id", vcrId);
            builder.appendQueryParameter("version", MainApplication.preferencesManager.getAppVersion());
            builder.build();

            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * male_member_id is added only when logged in. When it is present, the global step's substring
     * check prevents a duplicate.
     */
    public void getTalentProfile(String talentId, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/get_vcr_talent_profile/";

        JSONObject params = new JSONObject();
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            builder.appendQueryParameter("talent_id", talentId);
            builder.appendQueryParameter("version", MainApplication.preferencesManager.getAppVersion());
            if (MainApplication.preferencesManager.isUserLoggedIn()) {
                builder.appendQueryParameter("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            }
            builder.build();

            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * POST of a gift. inputted_text is omitted when inputText is empty, and a null inputText
     * throws NullPointerException at the equals call.
     */
    public void sendGifting(String vcrId, String vcrUserId, String vcrTalentId, String gId, String inputText, int count, boolean isSagawa, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/send_gift/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            params.putOpt("vcr_id", vcrId);
            params.putOpt("vcr_user_id", vcrUserId);
            params.putOpt("vcr_talent_id", vcrTalentId);
            params.putOpt("gifting_id", gId);

            if (!inputText.equals("")) {
                params.putOpt("inputted_text", inputText);
            }

            params.putOpt("count", count);
            // Sent as a JSON boolean, unlike is_minute and is_portrait elsewhere, which are sent
            // as 1 or 0.
            params.putOpt("is_sagawa", isSagawa);

            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of blockUser with unblock_id; the reply arrives as text.
     */
    public void unblockUser(String userId, VolleyRequestCallbackString callback) {
        String url = BASE_DOMAIN + "/android/unblock/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("unblock_id", userId);
            params.putOpt("male_member_id", MainApplication.preferencesManager.getMaleMemberId());

            createStringPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polled GET for the broadcasting side. talent_id and male_member_id both come from
     * preferences, while the broadcast identifiers come from the caller.
     */
    public void talentHeartBeat(String vcrId, String evBcId, String performerId, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/get_talent_heartbeat/";

        JSONObject params = new JSONObject();
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            builder.appendQueryParameter("talent_id", MainApplication.preferencesManager.getTalentId());
            builder.appendQueryParameter("vcr_id", vcrId);
            builder.appendQueryParameter("variety_event_broadcast_id", evBcId);
            builder.appendQueryParameter("variety_event_broadcast_performer_id", performerId);
            builder.appendQueryParameter("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            builder.build();

            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET with only vcr_id plus the global query values.
     */
    public void getUserList(String vcrId, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/get_vcr_user_list/";

        JSONObject params = new JSONObject();
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            builder.appendQueryParameter("vcr_id", vcrId);
            builder.build();

            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget text-reply POST; with a null callback both listeners return at once.
     */
    public void udpateMemo(String vcrId, String talentMemo) {
        String url = BASE_DOMAIN + "/android/update_vcr_talent_memo/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("vcr_id", vcrId);
            params.putOpt("talent_memo", talentMemo);

            createStringPostRequest(url, params, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget; is_muted goes out as a JSON boolean.
     */
    public void muteBroadcast(String vcrId, Boolean isMuted) {
        String url = BASE_DOMAIN + "/android/mute_unmute_vcr/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("vcr_id", vcrId);
            params.putOpt("is_muted", isMuted);

            createStringPostRequest(url, params, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget text-reply POST carrying the three identifiers of the broadcast to stop.
     */
    public void stopBroadcast(String vcrId, String broadcastId, String performerId) {
        String url = BASE_DOMAIN + "/android/stop_broadcast/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("vcr_id", vcrId);
            params.putOpt("variety_event_broadcast_id", broadcastId);
            params.putOpt("variety_event_broadcast_performer_id", performerId);
            createStringPostRequest(url, params, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateOrientation(String vcrId, boolean isPortrait) {
        String url = BASE_DOMAIN + "/android/update_vcr_orientation/";
        // The server receives 1 or 0 rather than a JSON boolean.
        int isPortraitNum = isPortrait ? 1 : 0;

        JSONObject params = new JSONObject();
        try {
            params.putOpt("vcr_id", vcrId);
            params.putOpt("is_portrait", isPortraitNum);

            createStringPostRequest(url, params, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Its URL contains "android/login", so it gets the 6000 ms first timeout. The password travels
     * in the POST body, and only the path is logged.
     */
    public void login(String loginId, String password, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/login/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("login_id", loginId);
            params.putOpt("password", password);

            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * POST of the sign-up fields; the globals add login_token only when a stored token exists.
     */
    public void register(String email, String password, String nickName, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/register/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("email", email);
            params.putOpt("password", password);
            params.putOpt("nick_name", nickName);

            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET with no parameters of its own; the global step supplies version, device_id and, when
     * logged in, male_member_id.
     */
    public void randomNickName(VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/get_random_nick_name/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("get_request", true);
            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * finish receives either a reply that passed the success checks or an empty JSONObject after a
     * JSON parse failure. error receives "volley_error" and the error text.
     */
    public interface VolleyRequestCallback {
        void finish(JSONObject response);

        void error(String errorStat, String errMsg);
    }

    /**
     * Text-reply counterpart. finishString receives the raw body unfiltered, and error has the
     * same meaning as above.
     */
    public interface VolleyRequestCallbackString {
        void finishString(String response);

        void error(String errorStat, String errMsg);
    }

    /**
     * Built on BASE_URL, not BASE_DOMAIN, so this URL meets the "/android/" check only if BASE_URL
     * itself contains it. That hardly matters, since no callback is given.
     */
    public void onPushNotificationToken(String tokenId) {
        String url = BASE_URL + "/push/android_new/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("token_id", tokenId);
            // The previously stored device token goes along with the new one.
            params.putOpt("old_token", MainApplication.preferencesManager.getDeviceToken());

            createPostRequest(url, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fire-and-forget; the member id comes from the caller rather than from preferences.
     */
    public void deviceTokenUpdate(String tokenId, String maleMemberId) {
        String url = BASE_URL + "/push/android_update/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("token_id", tokenId);
            params.putOpt("male_member_id", maleMemberId);

            createPostRequest(url, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * GET on BASE_URL with login_token in the query. isMensPhp is passed through as given, unlike
     * the calls below that derive is_mens from appData.
     */
    public void getAccount(String isMensPhp, VolleyRequestCallback callback) {

        String url = BASE_URL + "/member_mypage/get_account";

        JSONObject params = new JSONObject();
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            builder.appendQueryParameter("login_token", MainApplication.preferencesManager.getLoginToken());
            builder.appendQueryParameter("is_mens", isMensPhp);
            builder.build();

            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps pageType to a path. An unknown pageType returns before any request, so the callback
     * never runs, and a null pageType throws NullPointerException at the switch.
     */
    public void getEventCards(String pageType, String viewType, VolleyRequestCallback callback) {

        String path = "";
        switch (pageType) {
            case "top":
                path = "/android/get_home_page/";
                break;
            case "free":
                path = "/android/get_free_page/";
                break;
            case "live":
                path = "/android/get_live_page/";
                break;
            case "follow":
                path = "/android/get_follow_page/";
                break;
            case "follow_live":
                path = "/android/get_follow_live_page/";
                break;
        }

        if (path.equals("")) {
            return;
        }

        // is_mens is "0" when appData.isMens() is true and "1" otherwise. Every appData-based call
        // below uses the same mapping.
        String isMensNum = MainApplication.appData.isMens() ? "0" : "1";

        String url = BASE_DOMAIN + path;

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("is_mens", isMensNum);
            // An unknown viewType adds no filter and still sends the request; a null viewType
            // throws NullPointerException.
            switch (viewType) {
                case "live_events":
                    builder.appendQueryParameter("is_live_events_only", "1");
                    break;
                case "live_talents":
                    builder.appendQueryParameter("is_live_talents_only", "1");
                    break;
                case "is_in_follow_live_page":
                    builder.appendQueryParameter("is_in_follow_live_page", "1");
                    break;
            }
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET for one archive page; the page number is sent as given, including 0.
     */
    public void getArchivePage(int page, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_archive_page/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("page", String.valueOf(page));
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or null list returns without a request, and the callback is not called.
     */
    public void getTopCardsViewerCount(JSONArray vcrIds, VolleyRequestCallback callback) {

        if (vcrIds == null || vcrIds.length() == 0) {
            return;
        }

        // Also returns silently unless appData.isGetUser() is true.
        if (!MainApplication.appData.isGetUser()) {
            return;
        }

        String url = BASE_DOMAIN + "/android/get_viewer_count/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            // One entry per id with the same key; Uri.Builder percent-encodes the brackets. For
            // ids ["5","9"] the query starts chat_room_ids%5B%5D=5&chat_room_ids%5B%5D=9.
            // optString gives "" for null entries.
            for (int i = 0; i < vcrIds.length(); i++) {
                builder.appendQueryParameter("chat_room_ids[]", vcrIds.optString(i));
            }
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A single POST that toggles; the server decides whether this follows or unfollows.
     */
    public void followUnfollowTalent(String talentId, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/follow_unfollow/";

        JSONObject params = new JSONObject();
        try {
            params.putOpt("talent_id", talentId);
            params.putOpt("male_member_id", MainApplication.preferencesManager.getMaleMemberId());

            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "talents" and "predictive" share search_talent, except that an empty keyword under "talents"
     * switches to get_all_talents2. An unknown pageTitle returns without a request.
     */
    public void searchTalentOrEvent(String pageTitle, String keyword, int page, VolleyRequestCallback callback) {

        String path = "";
        switch (pageTitle) {
            case "talents":
                path = "/android/search_talent/";
                if (keyword.equals("")) {
                    path = "/android/get_all_talents2/";
                }
                break;
            case "predictive":
                path = "/android/search_talent/";
                break;
            case "event_all":
                path = "/android/search_event/";
                break;
            case "open_events":
                path = "/android/get_open_events/";
                break;
            case "closed_events":
                path = "/android/get_closed_events/";
                break;
        }

        if (path.equals("")) {
            return;
        }

        String isMensVal = MainApplication.appData.isMens() ? "0" : "1";

        String url = BASE_DOMAIN + path;

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            // Page 0 omits the parameter. keyword is always appended, even when empty, giving
            // keyword= in the query.
            if (page != 0) {
                builder.appendQueryParameter("page", String.valueOf(page));
            }
            builder.appendQueryParameter("keyword", keyword);
            builder.appendQueryParameter("is_mens", isMensVal);
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET whose only parameter of its own is is_mens, derived from appData with the same 0/1
     * mapping.
     */
    public void getUpdatedSideMenu(VolleyRequestCallback callback) {

        String isMensVal = MainApplication.appData.isMens() ? "0" : "1";

        String url = BASE_DOMAIN + "/android/get_updated_side_menu/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("is_mens", isMensVal);
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The email travels in the query string of a GET.
     */
    public void resetPassword(String email, VolleyRequestCallback volleyRequestCallback) {

        String url = BASE_DOMAIN + "/android/forgot_password/";

        JSONObject params = new JSONObject();
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("email", email);
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, volleyRequestCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies selected fields from the caller's object into a new body under the server's names;
     * sns_auth_id becomes sns_id. An unknown path returns without a request.
     */
    public void requestSNS(String path, JSONObject params, VolleyRequestCallback callback) {

        String url = "";
        switch (path) {
            case "login":
                url = BASE_DOMAIN + "/android/login_sns/";
                break;
            case "register":
                url = BASE_DOMAIN + "/android/register_sns/";
                break;
        }

        if (url.equals("")) {
            return;
        }

        JSONObject defaultParams = new JSONObject();
        try {
            // optString returns "" for a missing key, so absent fields are sent as empty strings
            // rather than left out.
            defaultParams.putOpt("sns_id", params.optString("sns_auth_id"));

            // Only registration carries the provider name, SNS user name and nickname.
            if (path.equals("register")) {
                defaultParams.putOpt("sns", params.optString("auth_type"));
                defaultParams.putOpt("sns_name", params.optString("sns_user_name"));
                defaultParams.putOpt("nick_name", params.optString("sns_nick_name"));
            }

            // Token and secret are added for twitter on both login and register.
            if (params.optString("auth_type").equals("twitter")) {
                defaultParams.putOpt("access_token", params.optString("access_token"));
                defaultParams.putOpt("access_token_secret", params.optString("access_token_secret"));
            }

            createPostRequest(url, defaultParams, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getEventCards, is_mens comes from the isMens argument, though with the same mapping:
     * true gives "0".
     */
    public void talentReferral(String memberId, boolean isMens, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_talent_referral_page/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("male_member_id", memberId);
            builder.appendQueryParameter("is_mens", isMens ? "0" : "1");
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads is_mens from appData at call time.
     */
    public void getProductsForTalent(VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_talent_product_list/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("is_mens", MainApplication.appData.isMens() ? "0" : "1");
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Viewer counterpart of talentReferral, with identical parameters.
     */
    public void viewerReferral(String memberId, boolean isMens, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/get_viewer_referral_page/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("male_member_id", memberId);
            builder.appendQueryParameter("is_mens", isMens ? "0" : "1");
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET for one product by id.
     */
    public void getProductDetail(String productId, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_product_details/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("product_id", productId);
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses put, which throws JSONException on a null key but not on a null value. The POST globals
     * then add app_version and overwrite device_id with the same preference value.
     */
    public void sendViewerReferral(String memberId, String referralCode, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/send_viewer_referral_code/";

        JSONObject params = new JSONObject();

        try {
            params.put("version", MainApplication.preferencesManager.getAppVersion());
            params.put("male_member_id", memberId);
            params.put("referral_code", referralCode);
            params.put("device_id", MainApplication.preferencesManager.getAdID());
            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET despite the name: the token, secret and message all travel in the query string. Built on
     * BASE_DOMAIN under /sns/, so whether finish runs depends on the reply's own fields, such as
     * twitter_res or errors.
     */
    public void twitterShare(String accessToken, String accessTokenSecret, String messageString, Boolean isViewerOnBroadcast, String vcrTalentId, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/sns/twitter_share/";

        JSONObject params = new JSONObject();

        // The share text is the message, two line breaks, then the device's current local time
        // formatted with the pattern below.
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
        sdf.applyLocalizedPattern("yyyy-MM-dd HH:mm:ss");
        String dateFormat = sdf.format(date);

        String messageBody = messageString + "\n\n" + dateFormat;

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("version", MainApplication.preferencesManager.getAppVersion());
            builder.appendQueryParameter("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            builder.appendQueryParameter("is_talent", String.valueOf(MainApplication.preferencesManager.getIsTalent() ? 1 : 0));
            builder.appendQueryParameter("token", accessToken);
            // A null vcrTalentId throws NullPointerException; an empty one leaves the parameter
            // out.
            if (!vcrTalentId.isEmpty()) {
                builder.appendQueryParameter("vcr_talent_id", vcrTalentId);
            }
            builder.appendQueryParameter("secret", accessTokenSecret);
            builder.appendQueryParameter("message", messageBody);
            builder.appendQueryParameter("is_viewer_inside_broadcast", String.valueOf(isViewerOnBroadcast ? 1 : 0));
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET with product and point values in the query; talent_id comes from preferences.
     */
    public void purchaseTalentProduct(String productId, String productName, String points, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/purchase_product/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("product_id", productId);
            builder.appendQueryParameter("talent_id", MainApplication.preferencesManager.getTalentId());
            builder.appendQueryParameter("product_name", productName);
            builder.appendQueryParameter("points", points);
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * isNumeric decides which key the value is sent under, so an all-digit code would be sent as
     * talent_id. Every talentKey method below uses this same split.
     */
    public void requestTalentProfile(String talentKey, String isMens, VolleyRequestCallback callback) {
        String url = BASE_DOMAIN + "/android/get_talent_profile/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (isNumeric(talentKey)) {
                // Talent ID
                builder.appendQueryParameter("talent_id", talentKey);
            } else {
                // Talent Code
                builder.appendQueryParameter("talent_code", talentKey);
            }
            builder.appendQueryParameter("is_mens", isMens);
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestTalentParticipatedEvents(String talentKey, int page, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_talent_participated_events/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            if (isNumeric(talentKey)) {
                // Talent ID
                builder.appendQueryParameter("talent_id", talentKey);
            } else {
                // Talent Code
                builder.appendQueryParameter("talent_code", talentKey);
            }
            builder.appendQueryParameter("page", String.valueOf(page));
            // Page size fixed at 30, the same as in requestTalentFollowers and the
            // broadcast-history calls.
            builder.appendQueryParameter("per_page", String.valueOf(30));
            builder.appendQueryParameter("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET keyed only by the talent id stored in preferences.
     */
    public void broadcastPreparation(VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/talent_broadcast_prepare/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("talent_id", MainApplication.preferencesManager.getTalentId());
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up another talent's gallery by key; the no-argument overload further down loads the
     * current talent's own gallery page.
     */
    public void requestTalentGallery(String talentKey, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_talent_galleries/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (isNumeric(talentKey)) {
                // Talent ID
                builder.appendQueryParameter("talent_id", talentKey);
            } else {
                // Talent Code
                builder.appendQueryParameter("talent_code", talentKey);
            }
            builder.appendQueryParameter("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * is_mens is passed through as a string from the caller.
     */
    public void requestDownloadablePhotos(String talentKey, String isMens, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_talent_downloadable_photos/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (isNumeric(talentKey)) {
                // Talent ID
                builder.appendQueryParameter("talent_id", talentKey);
            } else {
                // Talent Code
                builder.appendQueryParameter("talent_code", talentKey);
            }
            builder.appendQueryParameter("is_mens", isMens);
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paged at 30 per page; page is sent even when 0.
     */
    public void requestTalentFollowers(String talentKey, String isMens, int page, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_talent_followers/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (isNumeric(talentKey)) {
                // Talent ID
                builder.appendQueryParameter("talent_id", talentKey);
            } else {
                // Talent Code
                builder.appendQueryParameter("talent_code", talentKey);
            }
            builder.appendQueryParameter("page", String.valueOf(page));
            builder.appendQueryParameter("per_page", String.valueOf(30));
            builder.appendQueryParameter("is_mens", isMens);
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same ID/code split, placed after is_mens; query order does not change the parameters sent.
     */
    public void requestRecommendations(String talentKey, String isMens, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_talent_recommend_comment_list/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("is_mens", isMens);
            if (isNumeric(talentKey)) {
                // Talent ID
                builder.appendQueryParameter("talent_id", talentKey);
            } else {
                // Talent Code
                builder.appendQueryParameter("talent_code", talentKey);
            }
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * No parameters of its own; the builder only round-trips the URL before the global GET values
     * are added.
     */
    public void getPointRates(VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_android_point_rates/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty commentId leaves comment_id out; a non-empty one is sent along with the comment.
     */
    public void saveRecommendationComment(String commentId, String comment, String id, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/save_or_update_recommend_comment/";

        JSONObject params = new JSONObject();

        try {
            if (!commentId.isEmpty()) {
                params.put("comment_id", commentId);
            }
            params.put("comment", comment);
            // Same numeric test as the GET calls, but applied to body keys.
            if (isNumeric(id)) {
                // Talent ID
                params.put("talent_id", id);
            } else {
                // Talent Code
                params.put("talent_code", id);
            }
            params.put("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * POST; the globals add app_version next to the version key set here.
     */
    public void addPurchaseLog(String productId, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/add_purchase_log/";

        JSONObject params = new JSONObject();

        try {
            params.put("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            params.put("version", MainApplication.preferencesManager.getAppVersion());
            params.put("product_id", productId);
            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * GET carrying comment_id and either talent_id or talent_code; male_member_id is in the query,
     * so it is not appended twice.
     */
    public void deleteRecommendationComment(String recommendId, String talentId, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/member_delete_recommend_comment/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("comment_id", recommendId);
            if (isNumeric(talentId)) {
                // Talent ID
                builder.appendQueryParameter("talent_id", talentId);
            } else {
                // Talent Code
                builder.appendQueryParameter("talent_code", talentId);
            }
            builder.appendQueryParameter("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * male_member_id only when logged in, as in getTalentProfile.
     */
    public void requestRelatedTalents(String talentKey, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_talents_related_to_talent/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (isNumeric(talentKey)) {
                // Talent ID
                builder.appendQueryParameter("talent_id", talentKey);
            } else {
                // Talent Code
                builder.appendQueryParameter("talent_code", talentKey);
            }
            if (MainApplication.preferencesManager.isUserLoggedIn()) {
                builder.appendQueryParameter("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            }
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id array is embedded as a nested JSON array in the POST body.
     */
    public void requestPurchasePhotos(JSONArray photoIds, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/purchase_download_talent_photo/";

        JSONObject params = new JSONObject();

        try {
            params.putOpt("download_photo_ids", photoIds);
            params.putOpt("male_member_id", MainApplication.preferencesManager.getMaleMemberId());

            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caller names map to server keys: productName goes to item_id, point to add_point and
     * signature to receipt.
     */
    public void addPurchaseTransaction(String productId, String productName, String money, String point, String transactionId, String purchaseData, String signature, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/app_purchase_transaction/";

        JSONObject params = new JSONObject();

        try {
            params.put("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            params.put("version", MainApplication.preferencesManager.getAppVersion());
            params.put("product_id", productId);
            params.put("item_id", productName);
            params.put("money", money);
            params.put("add_point", point);
            params.put("transaction_id", transactionId);
            params.put("purchase_data", purchaseData);
            params.put("receipt", signature);
            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget POST. The branches below decide is_talent_review, and that value decides
     * whether male_member_id is included.
     */
    public void setUserReview(String review, String talentId) {

        String url = BASE_DOMAIN + "/android/send_slack_user_review/";

        JSONObject params = new JSONObject();

        try {
            params.put("version", MainApplication.preferencesManager.getAppVersion());
            params.put("review", review);
            params.put("is_logged_in", MainApplication.preferencesManager.isUserLoggedIn() ? 1 : 0);

            // An empty talentId means a review by the current talent: its own id is used and
            // is_talent_review is true. A null talentId throws NullPointerException.
            if (talentId.isEmpty()) {
                params.put("talent_id", MainApplication.preferencesManager.getTalentId());
                params.put("is_talent_review", true);
            } else {
                params.put("talent_id", talentId);
                // True only when the user is a talent and the given id equals the stored talent
                // id. For example a viewer reviewing talent "12" gets false.
                params.put("is_talent_review", (MainApplication.preferencesManager.getIsTalent() && MainApplication.preferencesManager.getTalentId().equals(talentId)));
            }

            // Reads back the boolean just stored. For a logged-in viewer in the example above,
            // male_member_id is added; for a talent review it never is.
            if (MainApplication.preferencesManager.isUserLoggedIn() && !params.optBoolean("is_talent_review")) {
                params.put("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            }
            createPostRequest(url, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget POST recording the member and app version.
     */
    public void saveUserReview() {

        String url = BASE_DOMAIN + "/android/save_user_review/";

        JSONObject params = new JSONObject();

        try {
            params.put("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            params.put("version", MainApplication.preferencesManager.getAppVersion());
            createPostRequest(url, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET with version and the stored talent id; the global step appends version a second time.
     */
    public void getBroadcastInfo(VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_pre_broadcast_info/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("version", MainApplication.preferencesManager.getAppVersion());
            builder.appendQueryParameter("talent_id", MainApplication.preferencesManager.getTalentId());
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * POST; the globals add app_version beside version.
     */
    public void deleteRoomBackground(String roomBgId, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/delete_room_bg/";

        JSONObject params = new JSONObject();

        try {
            params.put("version", MainApplication.preferencesManager.getAppVersion());
            params.put("room_bg_id", roomBgId);
            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads broadcast settings from the Bundle. Android's JSONObject.put with a null value removes
     * the key, so absent Bundle strings are left out of the body. A missing isMuted reads as 0.
     */
    public void startBroadcastApi(Bundle bundle, VolleyRequestCallback callback) {

        // BROADCAST
        String url = BASE_DOMAIN + "/android/start_broadcast/";

        JSONObject params = new JSONObject();

        try {
            params.put("version", MainApplication.preferencesManager.getAppVersion());
            params.put("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            params.put("talent_id", MainApplication.preferencesManager.getTalentId());
            params.put("variety_event_id", bundle.getString("varEventId"));
            params.put("variety_event_performer_id", bundle.getString("varEventPerformerId"));
            params.put("room_bg_id", bundle.getString("roomBgId"));
            params.put("talent_memo", bundle.getString("memo"));
            params.put("variety_event_broadcast_id", bundle.getString("varEventBroadcastId"));
            params.put("radio_img_id", bundle.getString("radioImgId"));
            params.put("is_muted", bundle.getInt("isMuted"));
            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paged GET for one talent, 30 per page.
     */
    public void requestBroadcastHistory(String talentId, int page, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_broadcast_history/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("talent_id", talentId);
            builder.appendQueryParameter("page", String.valueOf(page));
            builder.appendQueryParameter("per_page", "30");
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same paging as requestBroadcastHistory, on the gifting variant path.
     */
    public void requestBroadcastHistoryWithGifting(String talentId, int page, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_broadcast_history_with_gifting/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("talent_id", talentId);
            builder.appendQueryParameter("page", String.valueOf(page));
            builder.appendQueryParameter("per_page", "30");
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget; the null callback matches the two-argument overload.
     */
    public void updateHistoryReadFlag(String vcrId) {

        String url = BASE_DOMAIN + "/android/update_broadcast_history_read_flag/";

        JSONObject params = new JSONObject();

        try {
            params.put("variety_chat_room_id", vcrId);
            createPostRequest(url, params, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key male_member_id holds a JSON array of the selected ids, not a single id.
     */
    public void requestThankYouMessage(JSONArray selectedUserIds, String vcrId, String message, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/broadcast_history_send_mail/";

        JSONObject params = new JSONObject();

        try {
            params.put("male_member_id", selectedUserIds);
            params.put("variety_chat_room_id", vcrId);
            params.put("message_body", message);
            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestChatRoomUserRanking(String vcrId, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_chat_room_user_rankings/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("variety_chat_room_id", vcrId);
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * type is sent as given; talent_id comes from preferences.
     */
    public void requestChatRoomGifting(String vcrId, String vebcId, String type, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_chat_room_user_gifts/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("variety_chat_room_id", vcrId);
            builder.appendQueryParameter("variety_event_broadcast_id", vebcId);
            builder.appendQueryParameter("type", type);
            builder.appendQueryParameter("talent_id", MainApplication.preferencesManager.getTalentId());
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller picks the key. Because status is written afterwards, a key of "status" is
     * overwritten with "complete".
     */
    public void requestUpdateRequestStatus(String value, String key, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/update_app_status/";

        JSONObject params = new JSONObject();

        try {
            params.put(key, value);
            params.put("status", "complete");
            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET for the stored member's account page.
     */
    public void requestUserProfile(VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_viewer_acct_page/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty fields are left out so that only changed values are sent. mainColor is sent as
     * skin_color and subColor as outer_color. A null argument throws NullPointerException at its
     * equals check.
     */
    public void requestSaveUserProfile(String imgId, String userName, String intro, String hairColor, String mainColor, String subColor, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/save_viewer_acct_info/";

        JSONObject params = new JSONObject();

        try {
            params.put("male_member_id", MainApplication.preferencesManager.getMaleMemberId());
            boolean isRequired = false;
            if (!imgId.equals("")) {
                params.put("img_id", imgId);
                isRequired = true;
            }
            if (!userName.equals("")) {
                params.put("name", userName);
                isRequired = true;
            }
            if (!intro.equals("")) {
                params.put("intro", intro);
                isRequired = true;
            }
            if (!hairColor.equals("")) {
                params.put("hair_color", hairColor);
                isRequired = true;
            }
            if (!mainColor.equals("")) {
                params.put("skin_color", mainColor);
                isRequired = true;
            }
            if (!subColor.equals("")) {
                params.put("outer_color", subColor);
                isRequired = true;
            }
            // When every field is empty, nothing is sent and the callback is never invoked.
            if (!isRequired) {
                return;
            }
            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestTalentEditProfile(VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_talent_acct_page/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("talent_id", MainApplication.preferencesManager.getTalentId());
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same skip-empty rule as requestSaveUserProfile: all three empty means no request and no
     * callback.
     */
    public void requestSaveTalentProfile(String coverId, String profileImageId, String intro, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/save_talent_acct_info/";

        JSONObject params = new JSONObject();

        try {
            params.put("talent_id", MainApplication.preferencesManager.getTalentId());
            boolean isRequired = false;
            if (!coverId.equals("")) {
                params.put("cover_id", coverId);
                isRequired = true;
            }
            if (!profileImageId.equals("")) {
                params.put("img_id", profileImageId);
                isRequired = true;
            }
            if (!intro.equals("")) {
                params.put("intro", intro);
                isRequired = true;
            }
            if (!isRequired) {
                return;
            }
            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overload with no key: always loads the gallery page of the talent stored in preferences.
     */
    public void requestTalentGallery(VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/get_talent_img_gallery_page/";

        JSONObject params = new JSONObject();

        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("talent_id", MainApplication.preferencesManager.getTalentId());
            builder.build();
            params.putOpt("get_request", true);
            createPostRequest(builder.toString(), params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * POST naming the single gallery image to delete.
     */
    public void requestGalleryItemDelete(String tgId, VolleyRequestCallback callback) {

        String url = BASE_DOMAIN + "/android/delete_talent_gallery_img/";

        JSONObject params = new JSONObject();

        try {
            params.put("tg_img_id", tgId);
            createPostRequest(url, params, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
