// Stand-in for the Pgyer update SDK (not served here).
package com.pgyersdk.update;

import android.net.Uri;

public interface DownloadFileListener {
    void downloadFailed();

    void downloadSuccessful(Uri uri);

    void onProgressUpdate(Integer... integers);
}
