/*
 * Checks the RAT control on phone 0. After data drops from NR to LTE, the test expects mode 1 once
 * ten minutes pass. Data returning to NR, or a call in between, cancels the wait.
 */
package com.oplus.nrMode.reg;

import static org.junit.Assert.assertEquals;

import android.telephony.TelephonyManager;

import com.oplus.nrMode.example.NrModeHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeRatControlTest {
    private static final int LTE = TelephonyManager.NETWORK_TYPE_LTE;
    private static final int NR = TelephonyManager.NETWORK_TYPE_NR;
    private NrModeHost host;

    @Before
    public void setUp() throws Exception {
        host = new NrModeHost("46000", "46001").start();
        // ImsCtrl=0 is written before data first reaches NR. setUp then moves data to NR and back
        // to LTE, so every test starts at the fall from NR.
        host.putSystemSetting("key_rus_sa_switch_cfg", "ImsCtrl=0");
        setDataRat(NR);
        setDataRat(LTE);
    }

    private void setDataRat(int dataRat) {
        host.setServiceState(0, NrModeHost.serviceState(LTE, dataRat, NrModeHost.lteCell(1)));
    }

    private int modeAfterMinutes(int minutes) {
        host.advance(Duration.ofMinutes(minutes));
        return host.manager.getCurrentNrMode(0);
    }

    @Test
    public void dataFallingFromNrForTenMinutesTurnsSaOff() {
        // Phone 0 goes to 1 between 9 and 11 minutes; phone 1 stays 0.
        assertEquals(0, modeAfterMinutes(9));
        assertEquals(1, modeAfterMinutes(2));
        assertEquals(0, host.manager.getCurrentNrMode(1));
    }

    @Test
    public void backOnNrOrACallCancelsIt() {
        // Back on NR, nothing changes after 11 minutes. A call that starts and ends after data
        // falls again also leaves 0 after 11 minutes.
        setDataRat(NR);
        assertEquals(0, modeAfterMinutes(11));
        setDataRat(LTE);
        host.setCallActive(true);
        host.setCallActive(false);
        assertEquals(0, modeAfterMinutes(11));
    }
}
