/*
 * Drives the plug-in's NR mode change log and its NR mode changes through a two-phone host. Events
 * are added with addNrModeChangedEvent, which returns whether the class is listed, and read back
 * as the values of getNrModeChangedEvent. Several results appear in real time, so the tests poll
 * with await or sleep rather than idle the looper.
 */
package com.oplus.nrMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.oplus.nrMode.example.NrModeHost;

import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeCenterTest {
    private NrModeHost host;

    @Before
    public void setUp() throws Exception {
        // Set before start() so the plug-in finds it when it starts.
        SystemProperties.set("ro.oplus.radio.sa_backoff_recover_time", "300");
        host = new NrModeHost("46000", "46001").start();
        // Waits up to 3 s in real time until a listed class is accepted, which shows the class
        // list has been loaded before any test runs.
        assertTrue(NrModeHost.await(() -> host.plugIn.addNrModeChangedEvent(
                "OplusNrModeUpdater", 0, 1, false), 3000));
    }

    private Collection<String> events() {
        return host.plugIn.getNrModeChangedEvent().values();
    }

    /**
     * Sleeps 2 ms before each add. The two identical TacControl adds below must both stay in the
     * map for the count of four, so the map's key is not the event text alone.
     */
    private void addEvent(String clsName, boolean listed) throws InterruptedException {
        Thread.sleep(2);
        assertEquals(listed, host.plugIn.addNrModeChangedEvent(clsName, 1, 1, false));
    }

    @Test
    public void eventsAreLoggedAndUploadedWithTheirNsaOnlyCounts() throws Exception {
        // The three-argument overload logs free text as Slot<phone>><name>><text>.
        host.plugIn.addNrModeChangedEvent(0, "TAC", "Trying Recovery SA");
        addEvent("OplusNrModeTacControl", true);
        addEvent("OplusNrModeTacControl", true);
        addEvent("SomeOtherClass", false);
        // Listed classes are logged by a short name with the mode string and Passed; an unlisted
        // class keeps its full name and is Blocked.
        assertTrue(events().contains("Slot0>TAC>Trying Recovery SA"));
        assertTrue(events().contains("Slot1>TAC>NSA_ONLY>Passed"));
        assertTrue(events().contains("Slot1>SomeOtherClass>NSA_ONLY>Blocked"));
        assertEquals(4, events().size());

        // The upload arrives within 8 s in real time as the first key log, and the event map is
        // empty afterwards.
        assertTrue(NrModeHost.await(() -> !host.manager.keylogs.isEmpty(), 8000));
        String upload = host.manager.keylogs.get(0);
        assertTrue(upload, upload.contains(">Slot0>TAC>Trying Recovery SA;"));
        // The KPI tail counts the NSA_ONLY events per name: SomeOtherClass once and TAC twice,
        // from the two TacControl adds.
        assertTrue(upload, upload.endsWith(";SaBackOffInfoKpi:SomeOtherClass:1;TAC:2;"));
        assertTrue(events().isEmpty());
    }

    @Test
    public void listedChangesAreBlockedWhileTheManagerDisallowsThemUnlessSpecial() throws Exception {
        // With changes disallowed, the ordinary RAT event is Blocked while the CALL event marked
        // special still Passes.
        host.manager.setNrModeChangedAllow(false, false);
        assertTrue(host.plugIn.addNrModeChangedEvent("OplusNrModeRatControl", 0, 0, false));
        Thread.sleep(2);
        assertTrue(host.plugIn.addNrModeChangedEvent("OplusNrModeCallControl", 0, 1, true));
        assertTrue(events().contains("Slot0>RAT>NSA_PRE>Blocked"));
        assertTrue(events().contains("Slot0>CALL>NSA_ONLY>Passed"));
    }

    @Test
    public void aNonSaModeNotifiedBringsTheTimeControlsRecoveryAndAnSaModeCancelsIt() throws Exception {
        // Mode 1 notified on phone 0 is brought back to 0 by the time control within 3 s, and the
        // recovery is logged.
        host.manager.setNrMode(0, 1, null);
        host.plugIn.notifyNrModeChanged(0, 1);
        assertTrue(NrModeHost.await(() -> host.manager.getCurrentNrMode(0) == 0, 3000));
        assertTrue(events().contains("Slot0>TIME>Trying Recovery SA"));

        host.manager.setNrMode(0, 1, null);
        host.plugIn.notifyNrModeChanged(0, 1);
        // A mode 3 notice that follows mode 1 cancels the recovery, so after 800 ms phone 0 is
        // still in mode 1.
        host.plugIn.notifyNrModeChanged(0, 3);
        Thread.sleep(800);
        assertEquals(1, host.manager.getCurrentNrMode(0));
    }

    @Test
    public void aControllersOwnSetNrModeIsPassedOnOnlyWhenTheManagerTookIt() throws Exception {
        // An NR call rejection sets phone 0 to mode 1 at once, and the time control later restores
        // 0.
        host.plugIn.onRejectedCall(0, TelephonyManager.NETWORK_TYPE_NR);
        host.idle();
        assertEquals(1, host.manager.getCurrentNrMode(0));
        assertTrue(NrModeHost.await(() -> host.manager.getCurrentNrMode(0) == 0, 3000));

        // While the manager refuses changes, phone 1's rejection leads to no TIME recovery event.
        host.manager.setNrModeChangedAllow(false, false);
        host.plugIn.onRejectedCall(1, TelephonyManager.NETWORK_TYPE_NR);
        host.idle();
        Thread.sleep(800);
        assertFalse(events().contains("Slot1>TIME>Trying Recovery SA"));
    }
}
