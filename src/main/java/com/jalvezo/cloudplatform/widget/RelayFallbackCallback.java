/*
 * Handles the reply to a command sent straight to a device. On success it decodes the reply with
 * the device's index and random key, sets link state 1 and passes the reply on. On failure it
 * resends the same encrypted command through the cloud relay on port 8888, then sets link state 2
 * or -1 by the relay's outcome before calling the caller's callback.
 */
package com.jalvezo.cloudplatform.widget;

import com.jalvezo.cloudplatform.xwhApplication;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.common.xwhCommon;

final class RelayFallbackCallback implements xwhApi_new.myBackStr {
    final EquipmentDetails ed;
    final xwhApi_new.myBackStr myBack;
    final String cmd;

    RelayFallbackCallback(EquipmentDetails ed, xwhApi_new.myBackStr myBack, String cmd) {
        this.ed = ed;
        this.myBack = myBack;
        this.cmd = cmd;
    }

    @Override
    public void doBack(boolean success, String result) {
        if (success) {
            String resolved = xwhCommon.resolveAes256Command(result, ed.getIndex(), ed.getRandom());
            ed.setIsLinked(1);
            myBack.doBack(true, resolved);
            return;
        }
        // The relay at cloud_IP gets "forward&remoteIP&remotePort&cmd", so cmd stays encrypted
        // with the device's own key and the reply is decoded with that key too.
        xwhApi_new.UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, "forward&" + ed.getRemoteIP() + "&" + ed.getRemotePort() + "&" + cmd, new xwhApi_new.myBackStr() {
            @Override
            public void doBack(boolean success, String result) {
                if (success) {
                    ed.setIsLinked(2);
                    result = xwhCommon.resolveAes256Command(result, ed.getIndex(), ed.getRandom());
                } else {
                    ed.setIsLinked(-1);
                }
                myBack.doBack(success, result);
            }
        });
    }
}
