package com.oplus.nrMode;

import static org.junit.Assert.assertFalse;

import android.os.SystemProperties;

import com.oplus.nrMode.example.NrModeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The NR test mode is read once, when OplusNrPlugInUtils loads: this class runs in a sandbox of its own
 * (its own instrumentation configuration), where the property is set before that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oplus.nrMode.nrtestmode")
public class OplusNrPlugInUtilsNrTestModeTest {
    @Test
    public void inNrTestModeNoSimIsATestSim() throws Exception {
        SystemProperties.set("persist.oplus.network.nr_mode_test", "true");
        new NrModeHost("00101", "00101").start();
        assertFalse(OplusNrPlugInUtils.isTestSim(0));
        assertFalse(OplusNrPlugInUtils.isTestSim(1));
    }
}
