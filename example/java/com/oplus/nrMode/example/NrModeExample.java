// The start, as the telephony framework runs it: a device of two phones (slot 0 SIM 46000 as
// subscription 1, slot 1 SIM 46001 as subscription 2, data on subscription 1) loads the plug-in
// and calls initialOnce; the plug-in's log is printed.
package com.oplus.nrMode.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NrModeExample {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        NrModeHost host = new NrModeHost("46000", "46001").start();
        System.out.println("NR modes: phone 0 = " + host.manager.getCurrentNrMode(0)
                + ", phone 1 = " + host.manager.getCurrentNrMode(1));
    }
}
