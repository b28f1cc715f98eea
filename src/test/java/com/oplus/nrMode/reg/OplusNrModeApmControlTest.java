/*
 * Checks recovery of SA around airplane mode and radio power. The tests set both phones to mode 1,
 * change airplane mode or radio state through the host, and read the modes after stepped clock
 * advances. Which phone recovers, and whether a repeat trigger recovers again, is decided by the
 * times and states asserted here.
 */
package com.oplus.nrMode.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.OplusFeature;
import com.oplus.nrMode.example.NrModeHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeApmControlTest {
    private NrModeHost host;

    @Before
    public void setUp() throws Exception {
        // No force-recovery window, which would forbid the mode changes that this test makes.
        SystemProperties.set("persist.sys.oplus.radio.force_recovery_time", "0");
        host = new NrModeHost("46000", "46001").start();
    }

    @After
    public void tearDown() {
        OplusFeature.sDualNrEnabled = false;
    }

    /**
     * Both phones go to 1, so each read shows which phone recovered.
     */
    private void saOff() {
        host.manager.setNrMode(0, 1, null);
        host.manager.setNrMode(1, 1, null);
    }

    /**
     * Steps add up: 900 then 200 ms means the check falls between 0.9 and 1.1 s after the trigger.
     */
    private int modeAfterMillis(int phoneId, int millis) {
        host.advance(Duration.ofMillis(millis));
        return host.manager.getCurrentNrMode(phoneId);
    }

    @Test
    public void airplaneModeOnRecoversTheDdsASecondLaterAndAgainOnRadioOff() {
        // Airplane mode on brings phone 0 back to 0 between 900 and 1100 ms while phone 1 keeps 1,
        // and the APM entry for slot 0 is logged.
        saOff();
        host.setAirplaneMode(true);
        assertEquals(1, modeAfterMillis(0, 900));
        assertEquals(0, modeAfterMillis(0, 200));
        assertEquals(1, host.manager.getCurrentNrMode(1));
        assertTrue(host.plugIn.getNrModeChangedEvent().containsValue("Slot0>APM>Trying Recovery SA"));

        // The first radio-off recovers phone 0. After a second saOff and radio-off, phone 0 still
        // reads 1 at 1.1 s, so the repeat does not recover.
        saOff();
        host.setRadioState(TelephonyManager.RADIO_POWER_OFF);
        assertEquals(0, modeAfterMillis(0, 1100));
        saOff();
        host.setRadioState(TelephonyManager.RADIO_POWER_OFF);
        assertEquals(1, modeAfterMillis(0, 1100));
    }

    @Test
    public void airplaneModeOffRecoversOnceTheRadioIsOn() {
        // Airplane mode off alone leaves phone 0 at 1; phone 0 reads 0 only 1.1 s after the radio
        // is on.
        host.setAirplaneMode(true);
        host.advance(Duration.ofSeconds(2));
        saOff();
        host.setAirplaneMode(false);
        assertEquals(1, modeAfterMillis(0, 1100));
        host.setRadioState(TelephonyManager.RADIO_POWER_ON);
        assertEquals(0, modeAfterMillis(0, 1100));
    }

    @Test
    public void withDualNrTheOtherPhoneRecoversToo() {
        // With dual NR, both phones are back at 0 1.1 s after airplane mode goes on.
        OplusFeature.sDualNrEnabled = true;
        saOff();
        host.setAirplaneMode(true);
        assertEquals(0, modeAfterMillis(1, 1100));
        assertEquals(0, host.manager.getCurrentNrMode(0));
    }
}
