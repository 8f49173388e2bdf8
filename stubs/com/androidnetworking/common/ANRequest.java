// Stand-in for Fast Android Networking: not the real library. Only the file download the app uses; it does the real download.
// startDownload fetches the url with HttpURLConnection on a background thread and writes it to
// dirPath/fileName (creating the folder), then calls onDownloadComplete, or onError with an
// ANError on any failure or a non-2xx answer, on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ANRequest {
    private final String url;
    private final String dirPath;
    private final String fileName;

    private ANRequest(DownloadBuilder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
    }

    public void startDownload(final DownloadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts a new thread and the request cannot be cancelled, unlike the real
        // library, which queues downloads on its own executor and lets them be cancelled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException failure = null;
                try {
                    download();
                } catch (IOException e) {
                    failure = e;
                }
                final IOException error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            listener.onDownloadComplete();
                        } else {
                            listener.onError(new ANError(error));
                        }
                    }
                });
            }
        }, "AndroidNetworking-download").start();
    }

    private void download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // A non-2xx answer reaches onError only as a wrapped IOException; the real ANError
            // carries the HTTP code, which getErrorCode reports, and this stub's ANError has no
            // such value.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            File dir = new File(dirPath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dirPath);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
