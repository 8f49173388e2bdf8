// Stand-in for Twitter Kit (a sign-in service): not the real library. No Twitter account is reachable here, so no sign-in ever succeeds.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
