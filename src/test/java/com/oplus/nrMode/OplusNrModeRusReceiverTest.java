/*
 * Applies the RUS config, a system setting of Key=value pairs joined by ';', read at start and on
 * change. start writes the config before the plug-in starts. nwRejDisablesSa reports a network
 * error code and checks phone 1 went to mode 1. apmRecovers puts phone 0 in mode 1, turns APM on,
 * lets 2 s pass and checks mode 0.
 */
package com.oplus.nrMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.oplus.nrMode.example.NrModeHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeRusReceiverTest {
    private static final String RUS = "key_rus_sa_switch_cfg";

    private NrModeHost start(String rusCfg) throws Exception {
        NrModeHost host = new NrModeHost("46000", "46001");
        host.putSystemSetting(RUS, rusCfg);
        return host.start();
    }

    private boolean nwRejDisablesSa(NrModeHost host) {
        host.plugIn.onReceiveErrorCode(17, 255);
        host.idle();
        return host.manager.getCurrentNrMode(1) == 1;
    }

    private boolean apmRecovers(NrModeHost host) {
        host.manager.setNrMode(0, 1, null);
        host.setAirplaneMode(true);
        host.advance(Duration.ofSeconds(2));
        return host.manager.getCurrentNrMode(0) == 0;
    }

    @Test
    public void aConfigThereAtStartIsApplied() throws Exception {
        NrModeHost host = start("NwRejCtrl=0;ForceRecoveryTime=1234");
        assertFalse(nwRejDisablesSa(host));
        // ForceRecoveryTime is copied into a persistent system property as the same string.
        assertEquals("1234", SystemProperties.get("persist.sys.oplus.radio.force_recovery_time"));
    }

    @Test
    public void aChangedConfigReachesTheControllers() throws Exception {
        NrModeHost host = start(null);
        host.putSystemSetting(RUS, "TacTime=1;ApmCtrl=0");
        // After TacTime=1 arrives at runtime, phone 0 moves to LTE (type 13) in TAC 7, and 61 s of
        // looper time bring a TAC recovery event; ApmCtrl=0 then stops APM recovery.
        host.setServiceState(0, NrModeHost.serviceState(13, 13, NrModeHost.lteCell(7)));
        host.advance(Duration.ofSeconds(61));
        assertTrue(host.plugIn.getNrModeChangedEvent().containsValue("Slot0>TAC>Trying Recovery SA"));
        assertFalse(apmRecovers(host));
    }

    @Test
    public void unknownKeysChangeNothingAndABadPairStopsThePairsAfterIt() throws Exception {
        NrModeHost host = start("Unknown=0;TacCtrl=1;ApmCtrl=off;NwRejCtrl=0");
        // NwRejCtrl=0 after the unparseable ApmCtrl=off has no effect here, unlike in the first
        // test, and APM recovery stays on.
        assertTrue(nwRejDisablesSa(host));
        assertTrue(apmRecovers(host));
    }
}
