/*
 * Drives the game SA back-off path through NrModeHost. A host with phone 0 on NR enters a game and
 * reports the same latency once a second for eight seconds. The tests then read each phone's NR
 * mode, the plug-in's back-off flag and its info string. The first test also follows the timed
 * recovery and a reset by game info. The second uses SA silence mode in place of the mode change,
 * and the third checks a latency below the threshold and a config with the feature off. Each test
 * builds its own host, so no state carries from one to the next.
 */
package com.oplus.nrMode.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.oplus.nrMode.example.NrModeHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class OplusGameBackOffSaTest {
    private static final int NR = TelephonyManager.NETWORK_TYPE_NR;

    /**
     * Phone 0's service state goes into serviceStates before start(), so the host starts with
     * voice and data already on NR instead of changing to NR later.
     */
    private NrModeHost start() throws Exception {
        NrModeHost host = new NrModeHost("46000", "46001");
        host.serviceStates[0] = NrModeHost.serviceState(NR, NR, NrModeHost.lteCell(1));
        return host.start();
    }

    /**
     * Enters the game and runs queued work, then sends the latency eight times, one simulated
     * second apart. Eight reports are more than the delay_count=5 that the third test writes into
     * its config.
     */
    private void playWithLatency(NrModeHost host, String latency) {
        host.plugIn.reportGameEnterOrLeave(true);
        host.idle();
        for (int i = 0; i < 8; i++) {
            host.plugIn.reportNetWorkLatency(latency);
            host.advance(Duration.ofSeconds(1));
        }
    }

    @Test
    public void sustainedLatencyOnNrTurnsSaOffUntilTheGameLeaves() throws Exception {
        // Set before the host starts; with this value the test expects phone 0 back at mode 0
        // within the 3000 ms await below.
        SystemProperties.set("ro.oplus.radio.sa_backoff_recover_time", "300");
        NrModeHost host = start();
        playWithLatency(host, "400");
        // Only the phone on NR backs off: phone 0 reads 1 and phone 1 keeps 0.
        assertEquals(1, host.manager.getCurrentNrMode(0));
        assertEquals(0, host.manager.getCurrentNrMode(1));
        assertTrue(host.plugIn.updateIfGameFeatureBackOffSa());
        // The info string starts with 1 while back-off is active; the message argument prints the
        // whole string if the prefix check fails.
        assertTrue(host.plugIn.getGameBackoffSaInfo(), host.plugIn.getGameBackoffSaInfo().startsWith("[1, "));
        // The test waits for this recovery instead of advancing the clock, then expects the TIME
        // recovery entry for slot 0 in the event log.
        assertTrue(NrModeHost.await(() -> host.manager.getCurrentNrMode(0) == 0, 3000));
        assertTrue(host.plugIn.getNrModeChangedEvent().containsValue("Slot0>TIME>Trying Recovery SA"));

        // Setting mode 1 by hand and leaving the game starts a second wait: the mode still reads 1
        // after 59 s and 0 after 61 s, so the recovery falls between the two.
        host.manager.setNrMode(0, 1, null);
        host.plugIn.reportGameEnterOrLeave(false);
        host.advance(Duration.ofSeconds(59));
        assertEquals(1, host.manager.getCurrentNrMode(0));
        host.advance(Duration.ofSeconds(2));
        assertEquals(0, host.manager.getCurrentNrMode(0));
        // Ten seconds further on, the flag reads false, while the info string keeps 1 in its first
        // and fourth fields.
        host.advance(Duration.ofSeconds(10));
        assertFalse(host.plugIn.updateIfGameFeatureBackOffSa());
        assertTrue(host.plugIn.getGameBackoffSaInfo().startsWith("[1, 0, 0, 1, "));

        // A game-info JSON with GAME_SELF_LOADING set resets the info to twelve zeros once the
        // queue has run.
        host.plugIn.reportGameInfo("{\"GAME_SELF_LOADING\":1}");
        host.idle();
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", host.plugIn.getGameBackoffSaInfo());
    }

    /**
     * With the silence-mode feature on, high latency sets SA silence mode on phone 0 and leaves
     * its mode at 0. Airplane mode on clears the silence, and so does a DDS switch after a second
     * game session.
     */
    @Test
    public void theSilenceModeFeatureSilencesSaInsteadUntilAirplaneModeOrADdsSwitch() throws Exception {
        NrModeHost host = new NrModeHost("46000", "46001");
        host.setFeature("oplus.software.radio.smart5g_silence_mode", true);
        host.serviceStates[0] = NrModeHost.serviceState(NR, NR, NrModeHost.lteCell(1));
        host.start();
        playWithLatency(host, "400");
        assertTrue(host.manager.isSaSilenceMode(0));
        assertEquals(0, host.manager.getCurrentNrMode(0));

        host.setAirplaneMode(true);
        assertFalse(host.manager.isSaSilenceMode(0));
        host.setAirplaneMode(false);
        playWithLatency(host, "400");
        assertTrue(host.manager.isSaSilenceMode(0));
        // The shadow's default data subscription is changed before the switch-done broadcast is
        // sent; the silence is expected to be gone once the queue has run.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        host.app.sendBroadcast(new Intent("org.codeaurora.intent.action.ACTION_DDS_SWITCH_DONE"));
        host.idle();
        assertFalse(host.manager.isSaSilenceMode(0));
    }

    /**
     * Latency 250 leaves phone 0 at 0. After a config with gamebackofffeature_mode=0 is written,
     * even 400 changes nothing and the back-off flag stays false.
     */
    @Test
    public void lowLatencyOrTheFeatureModeOffLeaveSaAlone() throws Exception {
        NrModeHost host = start();
        playWithLatency(host, "250");
        assertEquals(0, host.manager.getCurrentNrMode(0));
        host.putSystemSetting("OplusGameBackOffSaConfig", "gamebackofffeature_mode=0;delay_count=5;"
                + "high_delay_ms=300;low_delay_ms=200;recheck_timer=1000;delay_duration=6000;sa_silence_mode=0");
        playWithLatency(host, "400");
        assertEquals(0, host.manager.getCurrentNrMode(0));
        assertFalse(host.plugIn.updateIfGameFeatureBackOffSa());
    }
}
