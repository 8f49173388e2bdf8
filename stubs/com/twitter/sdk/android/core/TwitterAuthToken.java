// Stand-in for Twitter Kit (a sign-in service): not the real library. No Twitter account is reachable here, so no sign-in ever succeeds.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
