/*
 * Builds the app's Android dialogs from layouts and returns them, so callers can attach more
 * listeners before showing them. Most builders only create the dialog, style its window and wire a
 * close control, and they leave showing to the caller. createAlertDialog and
 * createDialogLoginBonus are different: they act on what they are given and show their own
 * dialogs. All builders write to the same fields (dialog, dialogView, tv_title, tv_confirm), so
 * one instance only ever refers to the views of its latest call. The maintenance alert and the
 * login bonus dialog each have their own field, so the general builders cannot overwrite them.
 */
package air.vjsol.macheV.live.Utility;

import air.vjsol.macheV.live.Activity.Top.ServiceDeniedActivity;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.repro.android.Repro;

import java.util.Objects;

import org.json.JSONArray;

public class DialogUtils {
    /**
     * Holds the view this instance inflated most recently, whichever builder did it.
     * showDialogFailEnterRoom and showAppNotInstalled detach the previous view from its parent
     * before they replace it.
     */
    private View dialogView;
    /**
     * Click handlers such as v -> dialog.dismiss() read this field when the click happens, not
     * when the handler is built. A click therefore dismisses whichever dialog this instance built
     * last.
     */
    private Dialog dialog;
    /**
     * Kept apart from dialog so that createAlertDialog can tell whether its own alert is still up,
     * and can dismiss it when the device is denied.
     */
    private Dialog alertDialog;
    private LayoutInflater inflater;
    private TextView tv_title, tv_confirm, tv_cancel;
    /**
     * Non-null from creation until its close button clears it; the bonus guard checks it together
     * with dialogShowing.
     */
    private Dialog loginBonusDialog;
    /**
     * True from the start of createDialogLoginBonus until that dialog is dismissed or its show is
     * skipped. It is unboxed wherever it appears in a condition.
     */
    private Boolean dialogShowing = false;

    /**
     * Only the cancel view gets a listener here. The confirm view is labelled OK and has no
     * listener attached in this method.
     */
    public Dialog showDialogConfirmationForTop(Activity act, final String msg) {
        dialog = new Dialog(act, R.style.custom_dialog_full);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inflater = LayoutInflater.from(act);
        dialogView = inflater.inflate(R.layout.confirmation_dialog_top_without_title, null);

        TextView body = dialogView.findViewById(R.id.body);
        TextView confirm = dialogView.findViewById(R.id.confirm);
        TextView cancel = dialogView.findViewById(R.id.cancel);
        // Passing a null family applies the given style to the default typeface.
        body.setTypeface(null, Typeface.NORMAL);
        cancel.setTypeface(null, Typeface.NORMAL);
        confirm.setTypeface(null, Typeface.BOLD);

        confirm.setText("OK");
        body.setText(msg);
        ((TextView) dialogView.findViewById(R.id.cancel)).setOnClickListener(v -> dialog.dismiss());

        dialog.setContentView(dialogView);
        return dialog;
    }

    /**
     * Back and outside taps are both disabled, so this dialog closes only through a handler set on
     * its views, as alertPermissionError does.
     */
    public Dialog showDialogFailEnterRoom(Activity act, String message) {
        dialog = new Dialog(act, R.style.custom_dialog_full);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Utility.hideSystemUI(Objects.requireNonNull(dialog.getWindow()));


        inflater = LayoutInflater.from(act);
        // Removes the previous inflated view from its parent so that the field does not stay
        // attached to an old dialog's window.
        if (dialogView != null) {
            ((ViewGroup) dialogView.getParent()).removeView(dialogView);
        }
        dialogView = inflater.inflate(R.layout.fail_enter_room_dialog, null, false);
        tv_title = dialogView.findViewById(R.id.tv_title);


        tv_title.setText(message);

        tv_confirm = dialogView.findViewById(R.id.tv_confirm);
        tv_confirm.setText(act.getResources().getString(R.string.txt_OK));
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }


    /**
     * Translucent full-window theme with a dim background color. Cancelling is disabled and no
     * close control is wired, so the caller must dismiss the dialog.
     */
    public Dialog showConnectionStatus(Context context){
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.transparentBlackLight2)));
        dialog.setContentView(R.layout.dialog_connection);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Same setup as showConnectionStatus but with the loading layout; the caller must dismiss it.
     */
    public Dialog showDialogLoading(Context context) {
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.transparentBlackLight2)));
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * description picks the icon and the text. An unmatched value keeps the layout's defaults with
     * the text visible, and a null description throws NullPointerException at the switch.
     */
    public Dialog showLoginProcess(Context context, String description) {
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_login_progress);
        ImageView img = dialog.findViewById(R.id.img_progress);
        TextView tvResult = dialog.findViewById(R.id.tv_result);
        LinearLayout container = dialog.findViewById(R.id.ll_container);
        // Made visible first so that "reset" is the only case that ends with the text hidden.
        tvResult.setVisibility(View.VISIBLE);
        switch (description) {
            case "login":
                img.setBackground(context.getDrawable(R.drawable.progress));
                animateProgress(img);
                tvResult.setText(context.getString(R.string.login));
                break;
            case "register":
                img.setBackground(context.getDrawable(R.drawable.progress));
                animateProgress(img);
                tvResult.setText(context.getString(R.string.register));
                break;
            case "logged":
                img.setBackground(context.getDrawable(R.drawable.checked));
                tvResult.setText(context.getString(R.string.logged));
                break;
            case "registered":
                img.setBackground(context.getDrawable(R.drawable.checked));
                tvResult.setText(context.getString(R.string.registered));
                break;
            case "unstable":
                // Replaces whatever params the layout gave the container with wrap-content in both
                // dimensions, so only this error state shrinks to fit its content.
                container.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                ));
                img.setBackground(context.getDrawable(R.drawable.cross));
                tvResult.setText(context.getString(R.string.logged_error));
                break;
            case "reset":
                // Shows the spinning progress image with no caption.
                img.setBackground(context.getDrawable(R.drawable.progress));
                animateProgress(img);
                tvResult.setVisibility(View.GONE);
                break;
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Rotates the view around its own center (0.5 of its width and height) through one full turn
     * per 1000 ms. The linear interpolator keeps the speed constant, and the rotation repeats
     * indefinitely.
     */
    private void animateProgress(final ImageView imageView) {
        RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(animation);
    }

    /**
     * Order of entries matters: the first "bonus_smiles" or "device_denied" returns at once,
     * skipping later entries, the denied listener and the alert. For example,
     * ["force_update","bonus_smiles"] sets the update text but then only opens the bonus dialog.
     * An empty array just notifies the denied listener.
     */
    public void createAlertDialog(final Activity activity, JSONArray maintenanceMethod) {
        String message = "";
        String methodType = "";
        if(maintenanceMethod.length() <1) {
            MainApplication.appData.callDeniedListener();
            return;
        }
        for(int i=0; i<maintenanceMethod.length(); i++){
            // optString returns an empty string when there is no value at the index, so the string
            // switch never sees null.
            final String type = maintenanceMethod.optString(i);
            // -1 marks any unrecognized type and sends it to the default branch.
            int replyId = -1;
            switch(type) {
                case "bonus_smiles" :
                    replyId = 0;
                    break;

                case "force_update":
                    replyId = 1;
                    break;

                case "device_denied" :
                    replyId = 2;
                    break;
            }
            // methodType ends as the last entry that reached case 1 or default, but default never
            // replaces "force_update". For example, ["force_update", "x"] shows the update text
            // and keeps methodType "force_update", so OK opens the store.
            switch (replyId) {
                case 1:
                    message = activity.getString(R.string.force_update);
                    methodType = maintenanceMethod.optString(i);
                    break;

                case 2:
                    // Once the device is marked denied, later denials do nothing.
                    if (MainApplication.appData.isDenied()) {
                        return;
                    }
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                    // Logs out, opts out of Repro, records the denial both in memory and in
                    // preferences, then replaces the current screen with ServiceDeniedActivity.
                    MainApplication.preferencesManager.logout();
                    Repro.optIn(false);
                    MainApplication.appData.setDenied(true);
                    MainApplication.preferencesManager.setDenied(true);
                    activity.startActivity(new Intent(activity, ServiceDeniedActivity.class));
                    activity.finish();
                    return;

                case 0:
                    createDialogLoginBonus(activity);
                    return;

                default:
                    if (!methodType.equals("force_update")) {
                        methodType = maintenanceMethod.optString(i);
                    }
                    break;
            }
        }

        // Reached only when no entry returned early, that is, when the list has only force_update
        // or unrecognized types.
        MainApplication.appData.callDeniedListener();

        // Allows one maintenance alert at a time; a repeat call while one is showing shows nothing
        // new.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        // message is set only by force_update, so a list of unrecognized types alone produces no
        // dialog.
        if (message.equals("")) {
            return;
        }

        alertDialog = new Dialog(activity, R.style.custom_dialog_dim);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_top_alert, null, false);
        tv_title = dialogView.findViewById(R.id.tv_title);
        tv_confirm = dialogView.findViewById(R.id.tv_confirm);

        tv_title.setText(message);
        // The lambda needs an effectively final copy because methodType is reassigned inside the
        // loop.
        final String finalMethodType = methodType;
        tv_confirm.setOnClickListener(v -> {
            // For force_update, opens the store page through ACTION_VIEW before dismissing; other
            // types only dismiss.
            if (finalMethodType.equals("force_update")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=air.vjsol.macheV.live&hl=ja")));
            }
            alertDialog.dismiss();
        });
        alertDialog.setContentView(dialogView);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        // When the activity is finishing or destroyed, the built alert is kept but never shown, so
        // the showing check above lets a later call build a new one.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()){
            alertDialog.show();
        }
    }

    /**
     * Returns null, with no bonus credited, only when an earlier bonus dialog is still showing
     * while dialogShowing is true. In every other path the smiles are credited before any show
     * attempt.
     */
    public Dialog createDialogLoginBonus(Activity activity) {
        if (loginBonusDialog != null && loginBonusDialog.isShowing() && dialogShowing) {
            return null;
        }

        // Set before the smiles are credited, so a second call made while this dialog shows is
        // refused by the guard.
        dialogShowing = true;

        // add 500 bonus smiles, capped at 10000
        long smileRemain = MainApplication.preferencesManager.getSmileRemain() + 500;
        if (smileRemain > 10000) {
            smileRemain = 10000;
        }
        // Worked example: a balance of 9800 becomes 10300 and is stored as 10000; 200 becomes 700.
        MainApplication.preferencesManager.setSmileRemain(smileRemain);

        loginBonusDialog = new Dialog(activity, R.style.custom_dialog_dim);
        loginBonusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_login_bonus, null, false);
        // Clearing the field lets the next call skip the guard; dialogShowing is reset by the
        // dismiss listener instead.
        dialogView.findViewById(R.id.close_button).setOnClickListener(v -> {
            loginBonusDialog.dismiss();
            loginBonusDialog = null;
        });
        loginBonusDialog.setContentView(dialogView);
        loginBonusDialog.setCanceledOnTouchOutside(false);

        // Every dismissal, including the close button, resets the flag so a later bonus can be
        // shown.
        loginBonusDialog.setOnDismissListener(dialogInterface -> {
            dialogShowing = false;
        });

        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // Compares the exact simple class name, so a subclass of HomePage takes the plain
            // branch below.
            if (activity.getClass().getSimpleName().equals("HomePage")){
                // While firstLoad is showing, the bonus waits for it to close. Setting this
                // listener replaces any dismiss listener already on firstLoad.
                if (!((HomePage) activity).firstLoad.isShowing()){
                    if (!loginBonusDialog.isShowing()) {
                        loginBonusDialog.show();
                    } else {
                        dialogShowing = false;
                    }
                } else {
                    ((HomePage) activity).firstLoad.setOnDismissListener(dialogInterface ->
                    {
                        // Checks again at dismissal time, because the activity may have begun
                        // finishing while it waited.
                        if (!activity.isFinishing() && !loginBonusDialog.isShowing()) {
                            loginBonusDialog.show();
                        } else {
                            dialogShowing = false;
                        }
                    });
                }
            } else {
                if (!activity.isFinishing()) {
                    loginBonusDialog.show();
                } else {
                    dialogShowing = false;
                }
            }
        }

        // May return a dialog that is not showing yet (deferred behind firstLoad) or will never
        // show.
        return loginBonusDialog;
    }

    /**
     * An empty message keeps the layout's own text, and a null message throws at isEmpty.
     * requestWindowFeature must run before setContentView.
     */
    public Dialog infoMessageModal(Context context, String message) {
        dialog = new Dialog(context, R.style.dialog_dim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.info_message);

        TextView infoMessage = dialog.findViewById(R.id.message);
        if (!message.isEmpty()) {
            infoMessage.setText(message);
        }
        return dialog;
    }

    /**
     * Same flow as showDialogFailEnterRoom, with the not-installed layout and the no-title window
     * feature requested before the content is set.
     */
    public Dialog showAppNotInstalled(final Activity act, String msg) {
        dialog = new Dialog(act, R.style.custom_dialog_full);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inflater = LayoutInflater.from(act);
        if (dialogView != null) {
            ((ViewGroup) dialogView.getParent()).removeView(dialogView);
        }
        dialogView = inflater.inflate(R.layout.app_not_installed, null, false);
        tv_title = dialogView.findViewById(R.id.tv_title);
        tv_title.setText(msg);

        tv_confirm = dialogView.findViewById(R.id.tv_confirm);
        tv_confirm.setText(act.getResources().getString(R.string.txt_OK));
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Only the close view is wired; the share targets in the layout get no listeners here.
     */
    public Dialog showDialogShareOptions(final Activity act) {
        dialog = new Dialog(act, R.style.custom_dialog_full);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inflater = LayoutInflater.from(act);
        dialogView = inflater.inflate(R.layout.share_option_dialog, null);

        TextView tvClose = dialogView.findViewById(R.id.close);

        tvClose.setOnClickListener(v -> dialog.dismiss());

        dialog.setContentView(dialogView);
        return dialog;

    }

    /**
     * A tap anywhere on the container dismisses the dialog.
     */
    public Dialog showDialogNewShareOptions(final Activity act) {
        dialog = new Dialog(act, R.style.custom_dialog_full);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inflater = LayoutInflater.from(act);
        dialogView = inflater.inflate(R.layout.talent_profile_share_dialog, null);
        View rlContainer = dialogView.findViewById(R.id.container);
        rlContainer.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(dialogView);
        return dialog;

    }

    public Dialog showDialogConfirmForTop(final Activity act, String title, final String msg) {
        dialog = new Dialog(act, R.style.custom_dialog_full );
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inflater = LayoutInflater.from(act);
        dialogView = inflater.inflate(R.layout.confirmation_dialog_top, null);

        TextView tvTitle = dialogView.findViewById(R.id.title);
        tvTitle.setText(title);

        TextView tvBody = dialogView.findViewById(R.id.body);
        // The body is centered only for this one fixed message; every other message gets the other
        // gravity.
        if (msg.equals("選択した写真を購入しますか?")) {
            tvBody.setGravity(Gravity.CENTER);
        }else {
            tvBody.setGravity(Gravity.AXIS_PULL_BEFORE);
        }
        tvBody.setText(msg);
        ((TextView) dialogView.findViewById(R.id.cancel)).setOnClickListener(v -> dialog.dismiss());

        dialog.setContentView(dialogView);
        return dialog;

    }

    /**
     * Only cancel is wired; the confirm view is left without a listener here.
     */
    public Dialog showDownloadConfirmationDialog(final Activity act) {
        dialog = new Dialog(act, R.style.custom_dialog_full);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inflater = LayoutInflater.from(act);
        dialogView = inflater.inflate(R.layout.confirmation_dialog_download, null);
        ((TextView) dialogView.findViewById(R.id.cancel)).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(dialogView);
        return dialog;
    }

    public Dialog showDeleteDialog(Activity activity, String message) {
        dialog = new Dialog(activity, R.style.custom_dialog_full);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        inflater = LayoutInflater.from(activity);

        dialogView = inflater.inflate(R.layout.delete_dialog,null);

        tv_title = dialogView.findViewById(R.id.tv_title);
        tv_title.setText(message);

        tv_cancel = dialogView.findViewById(R.id.tv_cancel);
        tv_cancel.setText(activity.getResources().getString(R.string.txt_cancel));

        tv_confirm = dialogView.findViewById(R.id.tv_confirm);
        tv_confirm.setText("削除する");

        // The cancel listener goes on the surrounding rl_cancel layout, not on tv_cancel, so the
        // whole row responds to a tap.
        RelativeLayout cancel = dialogView.findViewById(R.id.rl_cancel);
        cancel.setOnClickListener(v -> dialog.dismiss());

        dialog.setContentView(dialogView);
        return dialog;
    }

    /**
     * Builds only the layout, with outside taps disabled and no listeners; the back key can still
     * cancel it.
     */
    public Dialog evaluationModal(Activity activity) {
        dialog = new Dialog(activity, R.style.custom_dialog_dim);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inflater = LayoutInflater.from(activity);
        dialogView = inflater.inflate(R.layout.evaluation_layout, null, false);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(dialogView);
        return dialog;
    }

    /**
     * Same construction as evaluationModal but with the survey layout.
     */
    public Dialog endSurveyModal(Activity activity, boolean didCall) {
        dialog = new Dialog(activity, R.style.custom_dialog_dim);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inflater = LayoutInflater.from(activity);
        dialogView = inflater.inflate(R.layout.survey_dialog, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(dialogView);
        return dialog;
    }

    /**
     * Unlike the other builders, it allows cancelling with an outside tap and keeps the theme's
     * window background.
     */
    public Dialog BroadcastTypeDialog(Activity activity) {
        dialog = new Dialog(activity, R.style.FullScreenDialogStyle);
        inflater = LayoutInflater.from(activity);
        dialogView = inflater.inflate(R.layout.activity_layout_broadcast_type, null, false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(dialogView);

        // Copies the current attributes so that only width and height change, making the window
        // fill the screen. This runs after setContentView.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }
}
