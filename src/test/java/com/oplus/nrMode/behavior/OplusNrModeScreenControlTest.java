/*
 * Checks that keeping the screen off past the timeout set by the property moves a phone to mode 1,
 * that turning the screen on restarts the wait, and that the test SIM in slot 1 stays at mode 0.
 * The first screen-off starts at about 0 s and is cancelled by the screen-on; the second comes
 * about 3 s later. The loop asserts mode 0 until 61 s, past the point where the first timer would
 * have fired, and the await then sees mode 1 within 5 s, around 63 s.
 */
package com.oplus.nrMode.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.oplus.nrMode.example.NrModeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeScreenControlTest {
    /** The wait is a java.util.Timer, in real time: one minute at least. */
    @Test
    public void theScreenOffForTheTimeoutTurnsSaOffButNotOnTestSims() throws Exception {
        SystemProperties.set("persist.oplus.network.sa_screen_off_min", "1");
        NrModeHost host = new NrModeHost("46000", "00101").start();
        long start = System.currentTimeMillis();
        host.setScreenOn(false);
        host.setScreenOn(true);
        Thread.sleep(3000);
        host.setScreenOn(false);
        while (System.currentTimeMillis() - start < 61_000) {
            Thread.sleep(200);
            host.idle();
            assertEquals(0, host.manager.getCurrentNrMode(0));
        }
        assertTrue(NrModeHost.await(() -> {
            host.idle();
            return host.manager.getCurrentNrMode(0) == 1;
        }, 5000));
        assertEquals(0, host.manager.getCurrentNrMode(1));
    }
}
