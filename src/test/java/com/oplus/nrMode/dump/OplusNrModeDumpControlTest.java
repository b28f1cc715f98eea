/*
 * Checks the modem-dump counter. Dumps reach the plug-in one at a time through modemDumpMonitor,
 * and the tests read its disable-SA and BWP-dump flags and the DDS phone's mode as the clock
 * moves. Three dumps whose reason contains nr5g within the window set the disable flag, and 30
 * seconds later the DDS phone, phone 0 in these tests, goes to mode 1. Other tests cover the
 * cancel calls, dumps spread past the window, reasons without nr5g, the manager's change lock and
 * a mode-0 config.
 */
package com.oplus.nrMode.dump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oplus.nrMode.example.NrModeHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The dump window is timed with System.currentTimeMillis(): the control's package is instrumented, so
 * that it reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.nrMode.dump")
public class OplusNrModeDumpControlTest {
    private NrModeHost host;

    @Before
    public void setUp() throws Exception {
        host = new NrModeHost("46000", "46001").start();
    }

    /**
     * Each dump has an empty second argument, and queued work runs after each one, so the plug-in
     * has counted every dump before the next arrives.
     */
    private void dumps(int count, String reason) {
        for (int i = 0; i < count; i++) {
            host.plugIn.modemDumpMonitor(reason, "");
            host.idle();
        }
    }

    /**
     * Clock advances add up across calls, so 29 and then 2 mean the second read comes 31 seconds
     * after the third dump.
     */
    private int ddsModeAfterSeconds(int seconds) {
        host.advance(Duration.ofSeconds(seconds));
        return host.manager.getCurrentNrMode(0);
    }

    @Test
    public void threeNrDumpsInTheWindowTurnSaOffOnTheDdsThirtySecondsLater() {
        // Two dumps leave the flag off and the third sets it. The mode changes between 29 and 31
        // seconds later, and only on phone 0.
        dumps(2, "modem crash in nr5g_rrc");
        assertFalse(host.plugIn.getDisableSAState());
        dumps(1, "modem crash in nr5g_rrc");
        assertTrue(host.plugIn.getDisableSAState());
        assertEquals(0, ddsModeAfterSeconds(29));
        assertEquals(1, ddsModeAfterSeconds(2));
        assertEquals(0, host.manager.getCurrentNrMode(1));
    }

    @Test
    public void cancellingOrDumpsOutsideTheWindowTurnNothingOff() {
        // Cancelling after three dumps drops the pending change: 31 seconds later phone 0 is still
        // at 0.
        dumps(3, "nr5g_rrc");
        host.plugIn.cancelDisableSAState();
        assertEquals(0, ddsModeAfterSeconds(31));
        // Two dumps, 121 minutes, then one more: the first two fall outside the window, so the
        // count never reaches three.
        dumps(2, "nr5g_rrc");
        host.advance(Duration.ofMinutes(121));
        dumps(1, "nr5g_rrc");
        assertFalse(host.plugIn.getDisableSAState());
        // Reasons without nr5g do not count toward the three.
        dumps(3, "lte crash");
        assertFalse(host.plugIn.getDisableSAState());
    }

    @Test
    public void aBwpDumpIsKeptUntilCancelled() {
        // A reason containing bwp sets the BWP flag from a single dump, and the flag stays set
        // until cancelBWPDumpCause.
        dumps(1, "bwp switch failure");
        assertTrue(host.plugIn.getHasBWPDumpCause());
        host.plugIn.cancelBWPDumpCause();
        assertFalse(host.plugIn.getHasBWPDumpCause());
    }

    @Test
    public void bothStatesReadFalseWhileTheManagerDisallowsChanges() {
        // Three "nr5g bwp" dumps set both flags. Both getters read false while changes are
        // disallowed and true again once they are allowed, so the flags themselves are kept.
        dumps(3, "nr5g bwp");
        host.manager.setNrModeChangedAllow(false, false);
        assertFalse(host.plugIn.getDisableSAState());
        assertFalse(host.plugIn.getHasBWPDumpCause());
        host.manager.setNrModeChangedAllow(true, false);
        assertTrue(host.plugIn.getDisableSAState());
        assertTrue(host.plugIn.getHasBWPDumpCause());
    }

    @Test
    public void theModeNoneConfigTurnsSaOffNowhere() {
        // disable5G_mode=0 with the same counter, window and list means three nr5g dumps set no
        // flag and change no mode.
        host.putSystemSetting("Disable5GCauseDumpCfg",
                "disable5G_mode=0;dumpcause_maxcounter=3;dumpcause_maxduration=120;dumpcause_list=nr5g");
        dumps(3, "nr5g_rrc");
        assertFalse(host.plugIn.getDisableSAState());
        assertEquals(0, ddsModeAfterSeconds(31));
    }
}
