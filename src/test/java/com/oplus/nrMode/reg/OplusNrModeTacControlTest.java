/*
 * Checks the TAC control on phone 0. Starting from mode 1, a serving LTE cell whose TAC is held
 * long enough brings the mode back to 0. Successive recoveries wait 10, 20, 30 and then 10 minutes
 * again. A new TAC restarts the wait, and a cell identity that is not LTE starts none.
 */
package com.oplus.nrMode.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.CellIdentityNr;
import android.telephony.TelephonyManager;

import com.oplus.nrMode.example.NrModeHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeTacControlTest {
    private static final int LTE = TelephonyManager.NETWORK_TYPE_LTE;
    private NrModeHost host;

    @Before
    public void setUp() throws Exception {
        host = new NrModeHost("46000", "46001").start();
        // Each test starts with phone 0 at 1.
        host.manager.setNrMode(0, 1, null);
    }

    /**
     * Voice and data stay on LTE; only the LTE cell's TAC changes.
     */
    private void moveToTac(int tac) {
        host.setServiceState(0, NrModeHost.serviceState(LTE, LTE, NrModeHost.lteCell(tac)));
    }

    private int modeAfterMinutes(int minutes) {
        host.advance(Duration.ofMinutes(minutes));
        return host.manager.getCurrentNrMode(0);
    }

    @Test
    public void aTacHeldForTheControlTimeRecoversSa() {
        moveToTac(7);
        // Recovery falls between 9 and 11 minutes and logs the TAC entry for slot 0.
        assertEquals(1, modeAfterMinutes(9));
        assertEquals(0, modeAfterMinutes(2));
        assertTrue(host.plugIn.getNrModeChangedEvent().containsValue("Slot0>TAC>Trying Recovery SA"));
    }

    @Test
    public void aNewTacRestartsTheWait() {
        // Moving to TAC 8 at 6 minutes resets the wait: phone 0 is still 1 at 12 minutes and 0 at
        // 17, which is 11 minutes after the move.
        moveToTac(7);
        assertEquals(1, modeAfterMinutes(6));
        moveToTac(8);
        assertEquals(1, modeAfterMinutes(6));
        assertEquals(0, modeAfterMinutes(5));
    }

    @Test
    public void cellsOtherThanLteDoNotCount() {
        host.setServiceState(0, NrModeHost.serviceState(LTE, LTE, new CellIdentityNr()));
        assertEquals(1, modeAfterMinutes(11));
    }

    @Test
    public void theNextWaitsCycleTwentyThirtyTenMinutes() {
        // Each round sets 1 again and moves to a fresh TAC, 20 to 23. The mode reads 1 a minute
        // before the round's wait and 0 a minute after; in round two, for example, it is 1 at 19
        // minutes and 0 at 21.
        int[] waits = {10, 20, 30, 10};
        for (int i = 0; i < waits.length; i++) {
            host.manager.setNrMode(0, 1, null);
            moveToTac(20 + i);
            assertEquals(1, modeAfterMinutes(waits[i] - 1));
            assertEquals(0, modeAfterMinutes(2));
        }
    }
}
