/*
 * Checks the network-reject control through onReceiveErrorCode. RAT 17 with cause 255 turns phone
 * 1 to mode 1 at most once per skip window. The window is between 29 and 31 seconds by default, or
 * the seconds a property gives.
 */
package com.oplus.nrMode.reg;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import com.oplus.nrMode.example.NrModeHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeNwRejControlTest {
    /**
     * Phone 1 is set back to 0 before each reject, so a returned 1 shows that this reject changed
     * it; idle lets the queued handling run.
     */
    private int reject(NrModeHost host, int messageRat, int cause) {
        host.manager.setNrMode(1, 0, null);
        host.plugIn.onReceiveErrorCode(messageRat, cause);
        host.idle();
        return host.manager.getCurrentNrMode(1);
    }

    @Test
    public void anAuthenticationRejectOnNrTurnsSaOffOncePerSkipWindow() throws Exception {
        NrModeHost host = new NrModeHost("46000", "46001").start();
        // Phone 0 keeps 0. A second reject 29 s later is skipped, and one 31 s after the first is
        // acted on.
        assertEquals(1, reject(host, 17, 255));
        assertEquals(0, host.manager.getCurrentNrMode(0));
        host.advance(Duration.ofSeconds(29));
        assertEquals(0, reject(host, 17, 255));
        host.advance(Duration.ofSeconds(2));
        assertEquals(1, reject(host, 17, 255));
    }

    @Test
    public void otherCausesAndRatsDoNothing() throws Exception {
        NrModeHost host = new NrModeHost("46000", "46001").start();
        // Cause 27 on RAT 17, or cause 255 on RAT 16, leaves the mode at 0.
        assertEquals(0, reject(host, 17, 27));
        assertEquals(0, reject(host, 16, 255));
    }

    @Test
    public void theSkipWindowComesFromThePropertyInSeconds() throws Exception {
        // Set before start(); with a 5-second window, a reject 6 s later acts again.
        SystemProperties.set("persist.oplus.network.sa_nw_rej_sec", "5");
        NrModeHost host = new NrModeHost("46000", "46001").start();
        assertEquals(1, reject(host, 17, 255));
        host.advance(Duration.ofSeconds(6));
        assertEquals(1, reject(host, 17, 255));
    }
}
