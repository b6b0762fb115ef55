/*
 * Callback that passes a received android.os.Message to the implementer.
 */
package com.jalvezo.cloudplatform.common;

import android.os.Message;

public interface xwhCallOnMsg
{
    void onMsg(Message msg);
}
