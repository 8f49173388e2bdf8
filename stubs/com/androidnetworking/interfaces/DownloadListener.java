// Stand-in for Fast Android Networking: not the real library. Only the file download the app uses; it does the real download.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
