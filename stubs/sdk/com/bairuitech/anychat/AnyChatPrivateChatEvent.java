// Stand-in for the AnyChat SDK (not served here): event interface.
package com.bairuitech.anychat;

public interface AnyChatPrivateChatEvent {
    void OnAnyChatPrivateRequestMessage(int dwUserId, int dwRequestId);
    void OnAnyChatPrivateEchoMessage(int dwUserId, int dwErrorCode);
    void OnAnyChatPrivateExitMessage(int dwUserId, int dwErrorCode);
}
