// Stand-in for Espressif's EspTouch SmartConfig SDK (not served here).
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
