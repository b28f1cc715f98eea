/*
 * Checks how the call controller reacts to rejected calls: only a rejection on NR moves that phone
 * to mode 1, and a refused change is logged with its reason. assertRefused rejects an NR call,
 * checks the mode did not become 1, and looks for the logged reason.
 */
package com.oplus.nrMode.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.TelephonyManager;

import com.oplus.nrMode.example.NrModeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeCallControlTest {
    @Test
    public void aCallRejectedOnNrTurnsSaOffOnThatPhone() throws Exception {
        NrModeHost host = new NrModeHost("46000", "46001").start();
        // A rejection on LTE leaves phone 1 at mode 0, and the later NR one changes only phone 1.
        host.plugIn.onRejectedCall(1, TelephonyManager.NETWORK_TYPE_LTE);
        host.idle();
        assertEquals(0, host.manager.getCurrentNrMode(1));
        host.plugIn.onRejectedCall(1, TelephonyManager.NETWORK_TYPE_NR);
        host.idle();
        assertEquals(1, host.manager.getCurrentNrMode(1));
        assertEquals(0, host.manager.getCurrentNrMode(0));
    }

    private void assertRefused(NrModeHost host, int phoneId, String reason) {
        host.plugIn.onRejectedCall(phoneId, TelephonyManager.NETWORK_TYPE_NR);
        host.idle();
        assertNotEquals(1, host.manager.getCurrentNrMode(phoneId));
        assertTrue(host.plugIn.getNrModeChangedEvent().containsValue(
                "Slot" + phoneId + ">OplusNrModeCallControl> Cann't Set NrMode for Reason " + reason));
    }

    @Test
    public void aRefusedChangeIsLoggedWithItsReason() throws Exception {
        NrModeHost host = new NrModeHost("46000", "00101").start();
        // Refusals come from the test SIM on slot 1, an active call, APM on, and, after
        // setUserPreference(1, 0, 2), SA_ONLY on phone 0; each condition is cleared before the
        // next is set.
        assertRefused(host, 1, "TEST_SIM");
        host.setCallActive(true);
        assertRefused(host, 0, "IN_CALL");
        host.setCallActive(false);
        host.setAirplaneMode(true);
        assertRefused(host, 0, "IN_APM");
        host.setAirplaneMode(false);
        host.manager.setUserPreference(1, 0, 2);
        assertRefused(host, 0, "SA_ONLY");
    }
}
