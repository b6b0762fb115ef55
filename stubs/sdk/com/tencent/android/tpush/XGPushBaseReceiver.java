// Stand-in for the Tencent XG push SDK (not served here): the receiver XGPushManager's broadcasts reach.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"), intent.getStringExtra("content"), intent.getStringExtra("customContent")));
        } else if ("register".equals(intent.getStringExtra("feedback"))) {
            onRegisterResult(context, intent.getIntExtra("errorCode", -1), new XGPushRegisterResult(intent.getStringExtra("token")));
        } else if ("unregister".equals(intent.getStringExtra("feedback"))) {
            onUnregisterResult(context, intent.getIntExtra("errorCode", -1));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    /**
     * onSetTagResult, onDeleteTagResult and both notification callbacks are never called by this
     * stub's onReceive, while the XG SDK calls them on tag changes and on notifications being
     * shown or opened.
     */
    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
