// Stand-in for Espressif's EspTouch SmartConfig SDK (not served here): one device's answer.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    String getBssid();

    boolean isCancelled();

    InetAddress getInetAddress();
}
