// Stand-in for the Tencent XG push SDK (not served here): a notification that was opened (0) or cleared (2).
package com.tencent.android.tpush;

public class XGPushClickedResult extends XGPushTextMessage {
    private final long actionType;

    public XGPushClickedResult(String title, String content, String customContent, long actionType) {
        super(title, content, customContent);
        this.actionType = actionType;
    }

    public long getActionType() { return actionType; }
}
