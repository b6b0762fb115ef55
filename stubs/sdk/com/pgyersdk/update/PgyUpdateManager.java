// Stand-in for the Pgyer update SDK (not served here). The check finds no update unless a test's own call
// to setAvailableUpdate offers one; a download fetches the offered URL into the app's cache.
package com.pgyersdk.update;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pgyersdk.update.javabean.AppBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PgyUpdateManager {
    private static AppBean available;
    private static Builder current;
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** Offers a version to the next check; null offers none. */
    public static void setAvailableUpdate(AppBean appBean) {
        available = appBean;
    }

    public static class Builder {
        private UpdateManagerListener updateListener;
        private DownloadFileListener downloadListener;

        /**
         * setForced, setUserCanRetry and setDeleteHistroyApk store nothing and change nothing in
         * this stub, while the Pgyer SDK acts on each of them.
         */
        public Builder setForced(boolean forced) { return this; }

        public Builder setUserCanRetry(boolean canRetry) { return this; }

        public Builder setDeleteHistroyApk(boolean delete) { return this; }

        public Builder setUpdateManagerListener(UpdateManagerListener listener) {
            updateListener = listener;
            return this;
        }

        public Builder setDownloadFileListener(DownloadFileListener listener) {
            downloadListener = listener;
            return this;
        }

        /**
         * checkUpdateFailed is never called in this stub, while the Pgyer SDK calls it when its
         * network check fails.
         */
        public void register() {
            current = this;
            final AppBean offer = available;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (current != Builder.this || updateListener == null) return;
                    if (offer == null) updateListener.onNoUpdateAvailable();
                    else updateListener.onUpdateAvailable(offer);
                }
            });
        }
    }

    public static void unRegister() {
        current = null;
    }

    private static Application app() throws ReflectiveOperationException {
        return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }

    public static void downLoadApk(final String url) {
        final Builder b = current;
        if (b == null || b.downloadListener == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File apk = new File(app().getCacheDir(), "update.apk");
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    long total = c.getContentLengthLong(), done = 0;
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; done += n) {
                            out.write(buf, 0, n);
                            final int p = total > 0 ? (int) (100 * (done + n) / total) : 0;
                            main.post(new Runnable() { public void run() { b.downloadListener.onProgressUpdate(p); } });
                        }
                    }
                    final Uri uri = Uri.fromFile(apk);
                    main.post(new Runnable() { public void run() { b.downloadListener.downloadSuccessful(uri); } });
                } catch (Exception e) {
                    main.post(new Runnable() { public void run() { b.downloadListener.downloadFailed(); } });
                }
            }
        }).start();
    }

    public static void installApk(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
            app().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
