// Stand-in for the AnyChat SDK (not served here): event interface.
package com.bairuitech.anychat;

public interface AnyChatStateChgEvent {
    void OnAnyChatMicStateChgMessage(int dwUserId, boolean bOpenMic);
    void OnAnyChatCameraStateChgMessage(int dwUserId, int dwState);
    void OnAnyChatChatModeChgMessage(int dwUserId, boolean bPublicChat);
    void OnAnyChatActiveStateChgMessage(int dwUserId, int dwState);
    void OnAnyChatP2PConnectStateMessage(int dwUserId, int dwState);
}
