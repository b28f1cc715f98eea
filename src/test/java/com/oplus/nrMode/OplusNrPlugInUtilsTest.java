/*
 * Checks the static helpers of OplusNrPlugInUtils: SIM type and test SIM detection from each
 * phone's operator numeric after a host start, the mode-number-to-name mapping, and the format of
 * the current time string. The mapping and time checks need no host.
 */
package com.oplus.nrMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.internal.telephony.nrNetwork.OplusNrModeConstant.SimType;
import com.oplus.nrMode.example.NrModeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrPlugInUtilsTest {
    @Test
    public void simsAreTypedAndTestSimsFoundFromTheirOperator() throws Exception {
        // Slot 0 gets 46000 and slot 1 gets 00101, the numeric expected to count as a test SIM.
        new NrModeHost("46000", "00101").start();
        assertFalse(OplusNrPlugInUtils.isTestSim(0));
        assertTrue(OplusNrPlugInUtils.isTestSim(1));
        assertEquals(SimType.SIM_TYPE_CMCC, OplusNrPlugInUtils.getSimTypeForPhone(0));
        assertEquals(SimType.SIM_TYPE_TEST, OplusNrPlugInUtils.getSimTypeForPhone(1));
        // Phone 5 does not exist on this two-phone device and gives SIM_TYPE_OTHER.
        assertEquals(SimType.SIM_TYPE_OTHER, OplusNrPlugInUtils.getSimTypeForPhone(5));
    }

    @Test
    public void modesAndTimesReadAsTheirCommentsSay() {
        assertEquals("NSA_PRE", OplusNrPlugInUtils.getNrModeString(0));
        assertEquals("NSA_ONLY", OplusNrPlugInUtils.getNrModeString(1));
        assertEquals("SA_ONLY", OplusNrPlugInUtils.getNrModeString(2));
        assertEquals("SA_PRE", OplusNrPlugInUtils.getNrModeString(3));
        // Any number past 3 is INVALID.
        assertEquals("INVALID", OplusNrPlugInUtils.getNrModeString(4));
        // Four colon-separated digit groups of 2, 2, 2 and 3 digits.
        assertTrue(OplusNrPlugInUtils.getCurrentTimeString().matches("\\d\\d:\\d\\d:\\d\\d:\\d\\d\\d"));
    }
}
