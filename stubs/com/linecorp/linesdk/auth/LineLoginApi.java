// Stand-in for the LINE SDK (a sign-in service): not the real library. No LINE account is reachable here, so every login ends cancelled.
// getLoginIntent opens LineAuthenticationActivity, which finishes at once with RESULT_CANCELED;
// getLoginResultFromIntent always answers CANCEL with no profile.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;

public final class LineLoginApi {
    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(context, LineAuthenticationActivity.class);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        return new LineLoginResult(LineApiResponseCode.CANCEL, null);
    }
}
