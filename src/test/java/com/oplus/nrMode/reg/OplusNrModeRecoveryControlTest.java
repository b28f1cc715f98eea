/*
 * Checks the force-recovery control with a force-recovery time of 500, set before the host starts.
 * The tests expect an NR user mode on a ready SIM to put phone 0's mode back, and airplane mode on
 * to lock NR mode changes. After either, changes are locked for a window that ends by itself.
 */
package com.oplus.nrMode.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.android.internal.telephony.IccCardConstants;
import com.oplus.nrMode.example.NrModeHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeRecoveryControlTest {
    private static final String USER_MODE = "oplus_user_preferred_network_mode1";
    private NrModeHost host;

    @Before
    public void setUp() throws Exception {
        SystemProperties.set("persist.sys.oplus.radio.force_recovery_time", "500");
        host = new NrModeHost("46000", "46001").start();
        // Each test starts with phone 0 at 1, so a read of 0 shows a recovery.
        host.manager.setNrMode(0, 1, null);
    }

    /**
     * Changes are still allowed at 2.9 s, locked at 3.1 s, and must be allowed again within the
     * 3000 ms await.
     */
    private void assertChangesForbiddenForTheWindow() throws InterruptedException {
        host.advance(Duration.ofMillis(2900));
        assertTrue(host.manager.getNrModeChangedAllow());
        host.advance(Duration.ofMillis(200));
        assertFalse(host.manager.getNrModeChangedAllow());
        assertTrue(NrModeHost.await(host.manager::getNrModeChangedAllow, 3000));
    }

    @Test
    public void anNrUserModeRecoversSaThenForbidsChangesForTheWindow() throws Exception {
        // The SIM is made ready before mode 33 is written, and the recovery is already seen before
        // any clock advance.
        host.setSimState(0, IccCardConstants.INTENT_VALUE_ICC_READY);
        host.putGlobalSetting(USER_MODE, 33);
        assertEquals(0, host.manager.getCurrentNrMode(0));
        assertChangesForbiddenForTheWindow();
    }

    @Test
    public void airplaneModeForbidsChangesTheSameWay() throws Exception {
        host.setAirplaneMode(true);
        assertChangesForbiddenForTheWindow();
    }

    @Test
    public void aNonNrUserModeOrAnAbsentSimDoesNothing() {
        // Mode 9 on a ready SIM and mode 33 on an absent SIM both leave phone 0 at 1, with changes
        // still allowed, four seconds on.
        host.setSimState(0, IccCardConstants.INTENT_VALUE_ICC_READY);
        host.putGlobalSetting(USER_MODE, 9);
        host.setSimState(0, IccCardConstants.INTENT_VALUE_ICC_ABSENT);
        host.putGlobalSetting(USER_MODE, 33);
        host.advance(Duration.ofSeconds(4));
        assertEquals(1, host.manager.getCurrentNrMode(0));
        assertTrue(host.manager.getNrModeChangedAllow());
    }
}
