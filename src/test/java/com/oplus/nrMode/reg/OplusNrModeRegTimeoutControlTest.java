/*
 * Checks the SA registration timeout on phone 0. While voice is off NR, the test expects mode 1
 * after ten minutes by default, or after the minutes a property gives. The wait is cancelled by
 * voice back on NR with a 5G network mode and an NR mode report, by an absent SIM, by a non-5G
 * network mode, or by airplane mode. A ready SIM or a report of SA turned on starts the wait.
 * Pending work is read from the factory's reg timeout controller for phone 0.
 */
package com.oplus.nrMode.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IccCardConstants;
import com.oplus.nrMode.example.NrModeHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeRegTimeoutControlTest {
    private static final int LTE = TelephonyManager.NETWORK_TYPE_LTE;
    private static final int NR = TelephonyManager.NETWORK_TYPE_NR;
    /**
     * Must equal the message code the controller posts for its timeout, since hasMessages matches
     * on that code alone.
     */
    private static final int EVENT_SA_REG_TIMEOUT = 101;
    private NrModeHost host;

    @Before
    public void setUp() throws Exception {
        host = new NrModeHost("46000", "46001").start();
        // setUp starts with voice on NR, so each test's switch to LTE is a fall from NR.
        setVoiceRat(NR);
    }

    /**
     * Only the voice RAT varies; data stays on LTE in cell 1.
     */
    private void setVoiceRat(int voiceRat) {
        host.setServiceState(0, NrModeHost.serviceState(voiceRat, LTE, NrModeHost.lteCell(1)));
    }

    private int modeAfterMinutes(int minutes) {
        host.advance(Duration.ofMinutes(minutes));
        return host.manager.getCurrentNrMode(0);
    }

    @Test
    public void voiceOffNrForTheTimerTurnsSaOff() {
        setVoiceRat(LTE);
        assertEquals(0, modeAfterMinutes(9));
        assertEquals(1, modeAfterMinutes(2));
        assertEquals(0, host.manager.getCurrentNrMode(1));
    }

    @Test
    public void nrSimAbsentAirplaneModeOrANon5gNetworkModeCancelsIt() {
        // Voice returns to NR, and network mode 33 plus an NR mode 3 report arrive before the
        // timer ends, so phone 0 is still 0 after 11 minutes.
        setVoiceRat(LTE);
        setVoiceRat(NR);
        host.putGlobalSetting("preferred_network_mode1", 33);
        host.plugIn.notifyNrModeChanged(0, 3);
        assertEquals(0, modeAfterMinutes(11));

        // With voice off NR again, an absent SIM stops the wait.
        setVoiceRat(LTE);
        host.setSimState(0, IccCardConstants.INTENT_VALUE_ICC_ABSENT);
        assertEquals(0, modeAfterMinutes(11));

        // Network mode 9 written after the SIM turns ready keeps the wait from running.
        host.setSimState(0, IccCardConstants.INTENT_VALUE_ICC_READY);
        host.putGlobalSetting("preferred_network_mode1", 9);
        assertEquals(0, modeAfterMinutes(11));

        // A second ready report leaves a timeout queued on the controller, and airplane mode on
        // removes it; the queue is checked directly instead of waiting out the timer.
        host.setSimState(0, IccCardConstants.INTENT_VALUE_ICC_READY);
        assertTrue(host.factory.getRegTimeoutController(0).hasMessages(EVENT_SA_REG_TIMEOUT));
        host.setAirplaneMode(true);
        assertFalse(host.factory.getRegTimeoutController(0).hasMessages(EVENT_SA_REG_TIMEOUT));
    }

    @Test
    public void simReadyOrSaTurnedOnStartsTheWait() {
        // Here the SIM turns ready after network mode 9 is written, the reverse of the order in
        // the cancel test, and the wait runs to 1. After phone 0 is set back to 0, an NR mode 3
        // report starts another wait with the same result.
        setVoiceRat(LTE);
        host.putGlobalSetting("preferred_network_mode1", 9);
        host.setSimState(0, IccCardConstants.INTENT_VALUE_ICC_READY);
        assertEquals(1, modeAfterMinutes(11));
        host.manager.setNrMode(0, 0, null);
        host.plugIn.notifyNrModeChanged(0, 3);
        assertEquals(1, modeAfterMinutes(11));
    }

    @Test
    public void theTimerComesFromThePropertyInMinutes() throws Exception {
        // Set before a new host replaces setUp's host. With 3 minutes, the change falls between 2
        // and 4 minutes.
        SystemProperties.set("persist.oplus.network.sa_reg_timeout_min", "3");
        host = new NrModeHost("46000", "46001").start();
        setVoiceRat(NR);
        setVoiceRat(LTE);
        assertEquals(0, modeAfterMinutes(2));
        assertEquals(1, modeAfterMinutes(2));
    }
}
