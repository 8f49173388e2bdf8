// Stand-in for the Wowza GoCoder SDK's broadcast status: not the real library.
// A snapshot of the broadcaster's state (0 idle, 1 initializing, 2 ready, 3 running, 4 stopping)
// and the last error, if any.
package com.wowza.gocoder.sdk.api.status;

import com.wowza.gocoder.sdk.api.errors.WOWZError;

public class WOWZStatus {
    public static final int IDLE = 0;
    public static final int INITIALIZING = 1;
    public static final int READY = 2;
    public static final int RUNNING = 3;
    public static final int STOPPING = 4;

    private final int state;
    private final WOWZError lastError;

    public WOWZStatus(int state, WOWZError lastError) {
        this.state = state;
        this.lastError = lastError;
    }

    public int getState() {
        return state;
    }

    public boolean isIdle() {
        return state == IDLE;
    }

    public WOWZError getLastError() {
        return lastError;
    }
}
