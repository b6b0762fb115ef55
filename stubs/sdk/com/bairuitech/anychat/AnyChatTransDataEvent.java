// Stand-in for the AnyChat SDK (not served here): event interface.
package com.bairuitech.anychat;

public interface AnyChatTransDataEvent {
    void OnAnyChatTransFile(int dwUserid, String FileName, String TempFilePath, int dwFileLength, int wParam, int lParam, int dwTaskId);
    void OnAnyChatTransBuffer(int dwUserid, byte[] lpBuf, int dwLen);
    void OnAnyChatTransBufferEx(int dwUserid, byte[] lpBuf, int dwLen, int wParam, int lParam, int dwTaskId);
    void OnAnyChatSDKFilterData(byte[] lpBuf, int dwLen);
}
