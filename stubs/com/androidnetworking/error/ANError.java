// Stand-in for Fast Android Networking: not the real library. Only the file download the app uses; it does the real download.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(Throwable cause) {
        super(cause);
    }
}
