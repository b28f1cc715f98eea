/*
 * Checks which controllers OplusNrModeFactory.initialOnce creates. On a normal two-phone start
 * every getter returns a controller for both phones. With the lab test mode property set, only the
 * TAC, reg timeout, screen and NW reject controllers are created. It also checks that the class
 * list read at start separates listed classes from others.
 */
package com.oplus.nrMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.oplus.nrMode.example.NrModeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrModeFactoryTest {
    @Test
    public void initialOnceCreatesEveryAllowedControllerAndReadsNrModeXml() throws Exception {
        NrModeHost host = new NrModeHost("46000", "46001").start();
        OplusNrModeFactory factory = host.factory;
        assertNotNull(factory.getCityController());
        assertNotNull(factory.getDumpController());
        assertNotNull(factory.getApmController());
        assertNotNull(factory.getForceRecoveryController());
        // Phones 0 and 1: the host was built with two SIMs.
        for (int i = 0; i < 2; i++) {
            assertNotNull(factory.getTacController(i));
            assertNotNull(factory.getRatController(i));
            assertNotNull(factory.getCallController(i));
            assertNotNull(factory.getImsController(i));
            assertNotNull(factory.getTimeController(i));
            assertNotNull(factory.getRegTimeoutController(i));
            assertNotNull(factory.getScreenController(i));
            assertNotNull(factory.getNwRejController(i));
        }
        // The list loads asynchronously, so the listed class is polled for up to 3 s before the
        // unlisted one is checked.
        assertTrue(NrModeHost.await(() -> host.plugIn.addNrModeChangedEvent("OplusNrModeTacControl", 0, 1, false), 3000));
        assertFalse(host.plugIn.addNrModeChangedEvent("SomeOtherClass", 0, 1, false));
    }

    @Test
    public void labTestModeLeavesOnlyTheUngatedControllers() throws Exception {
        // The property is set before the host and start(), because initialOnce is the step that
        // creates or leaves out the controllers.
        SystemProperties.set("persist.sys.oplus.lab_test_mode", "true");
        OplusNrModeFactory factory = new NrModeHost("46000", "46001").start().factory;
        assertNull(factory.getCityController());
        assertNull(factory.getDumpController());
        assertNull(factory.getApmController());
        assertNull(factory.getForceRecoveryController());
        assertNull(factory.getRatController(0));
        assertNull(factory.getCallController(0));
        assertNull(factory.getImsController(0));
        assertNull(factory.getTimeController(0));
        assertNotNull(factory.getTacController(0));
        assertNotNull(factory.getRegTimeoutController(0));
        assertNotNull(factory.getScreenController(0));
        assertNotNull(factory.getNwRejController(0));
    }
}
