// Stand-in for the AnyChat SDK (not served here): event interface.
package com.bairuitech.anychat;

public interface AnyChatRecordEvent {
    void OnAnyChatRecordEvent(int dwUserId, int dwErrorCode, String lpFileName, int dwElapse, int dwFlags, int dwParam, String lpUserStr);
    void OnAnyChatSnapShotEvent(int dwUserId, int dwErrorCode, String lpFileName, int dwFlags, int dwParam, String lpUserStr);
}
