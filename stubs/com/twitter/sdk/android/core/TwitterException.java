// Stand-in for Twitter Kit (a sign-in service): not the real library. No Twitter account is reachable here, so no sign-in ever succeeds.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
