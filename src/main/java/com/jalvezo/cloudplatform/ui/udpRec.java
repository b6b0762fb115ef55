/*
 * A Service with no behaviour of its own; onBind returns null, so clients cannot bind to it.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class udpRec extends Service {
    public udpRec() {
    }

    @Nullable 
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
