/*
 * Checks runtime permissions, requests the ones still missing, and shows an error dialog that
 * closes the calling activity when it is confirmed.
 */
package air.vjsol.macheV.live.Utility;

import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    public static boolean permissionRequest(Activity activity, String[] permissions) {
        // Below API 23, permissions are granted at install time, so the method returns true
        // without checking them.
        if (Build.VERSION.SDK_INT >= 23 && !hasPermissions(activity, permissions)) {
            // Asks for the whole array with request code 4; the answer arrives later in the
            // activity's onRequestPermissionsResult, so false means the result is pending.
            ActivityCompat.requestPermissions(activity, permissions, 4);
            return false;
        }
        return true;
    }

    /**
     * Returns false at the first permission that is not granted; an empty array returns true.
     */
    public static boolean hasPermissions(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void alertPermissionError(final Activity activity, String message){
        DialogUtils dialogUtils = new DialogUtils();
        // Reuses the fail-enter-room dialog, whose back and outside cancelling are already
        // disabled, so the confirm row is the only way to close it.
        final Dialog dialog = dialogUtils.showDialogFailEnterRoom(activity, message);
        dialog.findViewById(R.id.rl_dialog_confirm).setOnClickListener(v -> {
            dialog.dismiss();
            // Confirming dismisses the dialog and then finishes the calling activity.
            activity.finish();
        });
        Utility.hideSystemUI(dialog.getWindow());
        dialog.show();
        dialog.setCancelable(false);
    }
}
