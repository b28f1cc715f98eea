/*
 * Checks the IMS control on phone 0. With voice on LTE and data on NR for a minute, the test
 * expects SA to go off. Moving data off NR, or losing voice service, before the minute is up
 * cancels it.
 */
package com.oplus.nrMode.ims;

import static org.junit.Assert.assertEquals;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.oplus.nrMode.example.NrModeHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeImsControlTest {
    private static final int LTE = TelephonyManager.NETWORK_TYPE_LTE;
    private static final int NR = TelephonyManager.NETWORK_TYPE_NR;
    private NrModeHost host;

    @Before
    public void setUp() throws Exception {
        host = new NrModeHost("46000", "46001").start();
        // setUp already puts data on NR, so each test's clock counts from this point.
        host.setServiceState(0, dataOn(NR));
    }

    /**
     * Voice stays on LTE in LTE cell 1; only the data RAT varies.
     */
    private static ServiceState dataOn(int dataRat) {
        return NrModeHost.serviceState(LTE, dataRat, NrModeHost.lteCell(1));
    }

    private int modeAfterSeconds(int seconds) {
        host.advance(Duration.ofSeconds(seconds));
        return host.manager.getCurrentNrMode(0);
    }

    @Test
    public void dataOnNrWithoutImsForAMinuteTurnsSaOff() {
        // Mode 1 appears between 59 and 61 seconds, which places the timer at one minute.
        assertEquals(0, modeAfterSeconds(59));
        assertEquals(1, modeAfterSeconds(2));
    }

    @Test
    public void leavingNrOrServiceCancelsIt() {
        host.setServiceState(0, dataOn(LTE));
        assertEquals(0, modeAfterSeconds(61));
        host.setServiceState(0, dataOn(NR));
        // Data goes back on NR first, then voice goes out of service with data still on NR, so
        // only the lost service can be what cancels.
        ServiceState outOfService = dataOn(NR);
        outOfService.setVoiceRegState(ServiceState.STATE_OUT_OF_SERVICE);
        host.setServiceState(0, outOfService);
        assertEquals(0, modeAfterSeconds(61));
    }
}
