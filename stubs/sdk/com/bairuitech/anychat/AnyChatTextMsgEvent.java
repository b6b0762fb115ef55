// Stand-in for the AnyChat SDK (not served here): event interface.
package com.bairuitech.anychat;

public interface AnyChatTextMsgEvent {
    void OnAnyChatTextMessage(int dwFromUserid, int dwToUserid, boolean bSecret, String message);
}
