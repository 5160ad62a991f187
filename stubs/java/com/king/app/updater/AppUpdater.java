// Stand-in for com.king.app.updater.AppUpdater (jenly1314 AppUpdater, not on Maven Central): downloads the
// APK with OkHttp to path/filename, then asks the system to install it.
package com.king.app.updater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppUpdater {
    private static final String TAG = "AppUpdater";
    private final Context context;
    private final Builder config;

    private AppUpdater(Context context, Builder config) {
        this.context = context;
        this.config = config;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apk = new File(config.path, config.filename);
                try {
                    if (config.reDownload || !apk.isFile() || apk.length() == 0) {
                        download(apk);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "download failed: " + e);
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        finished(apk);
                    }
                });
            }
        }, TAG).start();
    }

    private void download(File apk) throws Exception {
        File dir = apk.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        Response response = new OkHttpClient().newCall(new Request.Builder().url(config.url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            response.close();
        }
    }

    private void finished(File apk) {
        if (config.showNotification) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder nb;
            if (Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
                nb = new Notification.Builder(context, TAG);
            } else {
                nb = new Notification.Builder(context);
            }
            nm.notify(TAG.hashCode(), nb.setSmallIcon(config.notificationIcon).setContentTitle(apk.getName()).build());
        }
        if (config.installApk) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static class Builder {
        private String path;
        private String url;
        private String filename;
        private boolean installApk;
        private int notificationIcon;
        private boolean showNotification;
        private boolean reDownload;

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder serUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder setInstallApk(boolean installApk) {
            this.installApk = installApk;
            return this;
        }

        public Builder setNotificationIcon(int notificationIcon) {
            this.notificationIcon = notificationIcon;
            return this;
        }

        public Builder setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        public Builder setReDownload(boolean reDownload) {
            this.reDownload = reDownload;
            return this;
        }

        public AppUpdater build(Context context) {
            return new AppUpdater(context, this);
        }
    }
}
