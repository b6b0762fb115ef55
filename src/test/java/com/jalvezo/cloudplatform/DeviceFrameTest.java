/*
 * Round-trips bodies through xwhCommon: a frame built by makeAes256Command is read back with the
 * matching resolve method and the same key, once with encryption on and once with it off.
 */
package com.jalvezo.cloudplatform;

import com.jalvezo.cloudplatform.common.xwhCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The frames the app sends to devices (xwhCommon), read back as a device reads them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFrameTest {
    @Test
    public void anEncryptedFrameCarriesAWholeBodyWithChineseText() {
        // The read-back joins "12", "1" and the body with no separator, and the body's Chinese
        // characters and '&' come back intact.
        String frame = xwhCommon.makeAes256Command("12", "1", "我的家&homepass", true, "0000", null);
        assertEquals("121我的家&homepass", xwhCommon.resolveAes256Command1(frame, "0000", null));
    }

    @Test
    public void anUnencryptedFrameGivesItsBodyBack() {
        // With encryption off, resolveAes256Command must hand back exactly the body that was
        // passed in.
        String frame = xwhCommon.makeAes256Command("1010101", false, "FFFF", null);
        assertEquals("1010101", xwhCommon.resolveAes256Command(frame, "FFFF", null));
    }
}
