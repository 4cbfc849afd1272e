/*
 * Stand-in for the DownloadManager of the library io.github.azhon:appupdate, which no registry
 * here serves: only the members that the app calls. download() fetches apkUrl off the main thread
 * into a file named apkName in the app's cache folder, reporting progress to the listener. It
 * shows no notification and installs nothing.
 */
package com.azhon.appupdate.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.azhon.appupdate.listener.OnDownloadListenerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {

    private final Builder mBuilder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private DownloadManager(Builder builder) {
        mBuilder = builder;
    }

    public void download() {
        new Thread(this::fetch).start();
    }

    private void fetch() {
        File apk = new File(mBuilder.activity.getCacheDir(), mBuilder.apkName);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mBuilder.apkUrl).openConnection();
            int max = connection.getContentLength();
            int progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    report(max, progress);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            if (mBuilder.enableLog) {
                Log.e("DownloadManager", "download of " + mBuilder.apkUrl + " failed", e);
            }
        }
    }

    private void report(int max, int progress) {
        if (mBuilder.listener != null) {
            mHandler.post(() -> mBuilder.listener.downloading(max, progress));
        }
    }

    public static class Builder {
        private final Activity activity;
        private String apkUrl;
        private String apkName;
        private OnDownloadListenerAdapter listener;
        private boolean enableLog;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder apkUrl(String apkUrl) {
            this.apkUrl = apkUrl;
            return this;
        }

        public Builder apkName(String apkName) {
            this.apkName = apkName;
            return this;
        }

        /**
         * The icon of the download notification, which this stand-in does not show.
         */
        public Builder smallIcon(int smallIcon) {
            return this;
        }

        public Builder onDownloadListener(OnDownloadListenerAdapter listener) {
            this.listener = listener;
            return this;
        }

        public Builder enableLog(boolean enableLog) {
            this.enableLog = enableLog;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
