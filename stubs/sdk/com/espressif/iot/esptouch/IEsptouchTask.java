// Stand-in for Espressif's EspTouch SmartConfig SDK (not served here).
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setEsptouchListener(IEsptouchListener listener);

    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
