/*
 * Switches the call control disabled feature at runtime: while it is on, phone 1 has no call
 * controller and an NR call rejection leaves its mode at 0; once it is off again, the controller
 * exists and the same rejection sets mode 1.
 */
package com.oplus.nrMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.telephony.TelephonyManager;

import com.oplus.nrMode.example.NrModeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeFeatureTest {
    private static final String FEATURE = "oplus.software.radio.sa_call_control_disabled";

    @Test
    public void theCallControlDisabledFeatureTurnsCallControlOffAndOn() throws Exception {
        NrModeHost host = new NrModeHost("46000", "46001").start();
        host.setFeature(FEATURE, true);
        assertNull(host.factory.getCallController(1));
        host.plugIn.onRejectedCall(1, TelephonyManager.NETWORK_TYPE_NR);
        host.idle();
        assertEquals(0, host.manager.getCurrentNrMode(1));

        host.setFeature(FEATURE, false);
        assertNotNull(host.factory.getCallController(1));
        host.plugIn.onRejectedCall(1, TelephonyManager.NETWORK_TYPE_NR);
        host.idle();
        assertEquals(1, host.manager.getCurrentNrMode(1));
    }
}
