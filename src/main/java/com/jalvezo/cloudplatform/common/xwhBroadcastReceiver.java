/*
 * Receives broadcasts, but onReceive is empty, so every intent delivered to it is ignored.
 */
package com.jalvezo.cloudplatform.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class xwhBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
