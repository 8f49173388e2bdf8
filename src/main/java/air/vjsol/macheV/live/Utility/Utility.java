package air.vjsol.macheV.live.Utility;

import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens.
 */
public class Utility {

    /**
     * The loading dialog. It is returned without being shown and cannot be cancelled by the user.
     * dimBackground darkens the screen behind the spinner; false leaves it fully visible.
     */
    public static Dialog createDialog(Activity activity, boolean dimBackground) {
        Dialog dialog = new Dialog(activity, R.style.loading_dialog_transparent);
        dialog.getWindow().setBackgroundDrawable(dimBackground
                ? new ColorDrawable(ContextCompat.getColor(activity, R.color.transparentBlackLight2))
                : new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Immersive full screen: hides the status and navigation bars until the user swipes. Does
     * nothing for a null window.
     */
    public static void hideSystemUI(Window window) {
        if (window == null) return;
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Stores the server's alert names for the side menu badges (a missing list counts as empty),
     * then lets DialogUtils act on them. Without an activity only the names are stored.
     */
    public static void alerts(JSONArray alerts, Activity activity) {
        JSONArray list = alerts != null ? alerts : new JSONArray();
        MainApplication.appData.setAlerts(list);
        if (activity == null) return;
        new DialogUtils().createAlertDialog(activity, list);
    }

    public static String getFormattedPoints() {
        return localeUSFormatter(String.valueOf(MainApplication.preferencesManager.getPointRemain()));
    }

    public static String getFormattedSmiles() {
        return localeUSFormatter(String.valueOf(MainApplication.preferencesManager.getSmileRemain()));
    }

    /**
     * Groups thousands with commas: "12000" becomes "12,000". Text that is not a number is
     * returned unchanged.
     */
    public static String localeUSFormatter(String number) {
        try {
            return NumberFormat.getNumberInstance(Locale.US).format(new BigDecimal(number.trim()));
        } catch (NumberFormatException e) {
            return number;
        }
    }

    /**
     * The query of an app callback URL (machevar-inn://...?a=1&b=2) as a JSONObject of decoded
     * strings. Never null: a URL without a query, or one that cannot be decoded, gives what was
     * read so far.
     */
    public static JSONObject getUriData(String url) {
        JSONObject data = new JSONObject();
        try {
            putQuery(url, data);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * The query of a web page navigation URL as a JSONObject; the bridge calls
     * (".../app/?func=X&param=...&callback=...&talentCode=...") read func, param, callback and
     * talentCode from it. Returns null when the query cannot be decoded.
     */
    public static JSONObject uriDecoder(String url) {
        JSONObject data = new JSONObject();
        try {
            putQuery(url, data);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    private static void putQuery(String url, JSONObject data) throws JSONException, UnsupportedEncodingException {
        int start = url.indexOf('?');
        if (start < 0) return;
        for (String pair : url.substring(start + 1).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            data.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /**
     * A new jpg name from the current time, e.g. "radio_20240101_120000_123.jpg".
     */
    public static String getFileName(boolean isRadio) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return (isRadio ? "radio_" : "img_") + time + ".jpg";
    }

    public static float dipToPixel(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The machevara switch image for the current mode.
     */
    public static int getSwitchButtonDrawable() {
        return MainApplication.appData.isMens() ? R.drawable.switch_mens : R.drawable.switch_ladies;
    }

    /**
     * True while this app's process is the foreground one.
     */
    public static boolean isAppInForground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Phones move the navigation bar to the side in landscape; tablets and portrait keep it at the
     * bottom.
     */
    public static boolean isSystemBarOnBottom(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        boolean canMove = metrics.widthPixels != metrics.heightPixels && configuration.smallestScreenWidthDp < 600;
        return !canMove || metrics.widthPixels < metrics.heightPixels;
    }

    /**
     * Analytics events are only written to the log.
     */
    public static void sendEventLogs(String event, Bundle params) {
        Log.d("EventLogs", event + " " + params);
    }

    public static Animation setFadeIn(int duration) {
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(duration);
        return fadeIn;
    }

    public static Animation setFadeOut(int duration, int startOffset) {
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(duration);
        fadeOut.setStartOffset(startOffset);
        return fadeOut;
    }

    /**
     * True for a non-empty string of digits only (a talent id, as opposed to a talent code).
     */
    public static boolean isNumeric(String value) {
        return value != null && value.matches("\\d+");
    }
}
