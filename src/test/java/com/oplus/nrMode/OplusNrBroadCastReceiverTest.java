/*
 * Checks that the OplusNrBroadCastReceiver singleton turns each broadcast into a message for the
 * handlers registered for that broadcast, and sends nothing once a handler is unregistered or for
 * an action nobody asked for. mHandler runs on the main looper, which the host's idle() drains,
 * and it keeps a copy of every message. last() and result() read the newest copy, so each
 * assertion runs right after the broadcast it checks.
 */
package com.oplus.nrMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CarrierConfigManager;

import com.android.internal.telephony.IccCardConstants;
import com.oplus.nrMode.example.NrModeHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OplusNrBroadCastReceiverTest {
    /**
     * Copies made in handleMessage, because Android recycles a dispatched Message once the handler
     * returns.
     */
    private final List<Message> mReceived = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mReceived.add(Message.obtain(msg));
        }
    };

    /**
     * Throws IndexOutOfBoundsException if nothing has been received yet.
     */
    private Message last() {
        return mReceived.get(mReceived.size() - 1);
    }

    /**
     * Each message's obj is an AsyncResult: result holds the broadcast's payload and userObj the
     * object given at registration.
     */
    private Object result() {
        return ((AsyncResult) last().obj).result;
    }

    @Test
    public void eachBroadcastReachesItsRegisteredHandlersWithItsPayload() throws Exception {
        NrModeHost host = new NrModeHost("46000", "46001").start();
        OplusNrBroadCastReceiver receiver = OplusNrBroadCastReceiver.getInstance();
        // Each registration uses its own what code from 1 to 7, so last().what alone shows which
        // one fired.
        receiver.registerForApmChanged(mHandler, 1, "apm");
        receiver.registerForCarrierConfigChanged(mHandler, 2, null);
        receiver.registerForSimStateChanged(mHandler, 3, null);
        receiver.registerForGameSpaceChanged(mHandler, 4, null);
        receiver.registerForDateChanged(mHandler, 5, null);
        receiver.registerForDdsChanged(mHandler, 6, null);
        receiver.registerForCloseSystemDialogs(mHandler, 7, "close");

        // The APM payload is a Boolean, and the same broadcast also sets isApmMode on the
        // controllers of both phones.
        host.setAirplaneMode(true);
        assertEquals(1, last().what);
        assertEquals("apm", ((AsyncResult) last().obj).userObj);
        assertEquals(true, result());
        assertTrue(host.factory.getTacController(0).isApmMode);
        host.setAirplaneMode(false);
        assertEquals(false, result());
        assertFalse(host.factory.getRatController(1).isApmMode);

        Intent carrierConfig = new Intent(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
        // For carrier config and SIM state the payload is the received Intent itself, so its
        // action and extras can be read back.
        host.app.sendBroadcast(carrierConfig);
        host.idle();
        assertEquals(2, last().what);
        assertEquals(carrierConfig.getAction(), ((Intent) result()).getAction());

        host.setSimState(1, IccCardConstants.INTENT_VALUE_ICC_READY);
        assertEquals(3, last().what);
        assertEquals("READY", ((Intent) result()).getStringExtra(IccCardConstants.INTENT_KEY_ICC_STATE));

        // Game space also carries a Boolean and sets isGameSpace on the NW reject controller.
        host.setGameSpace(true);
        assertEquals(4, last().what);
        assertEquals(true, result());
        assertTrue(host.factory.getNwRejController(0).isGameSpace);
        host.setGameSpace(false);
        assertEquals(false, result());
        assertFalse(host.factory.getNwRejController(0).isGameSpace);

        // Date and DDS are checked by their what code only; close-system-dialogs returns its
        // userObj with a null result.
        host.app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        host.idle();
        assertEquals(5, last().what);
        host.app.sendBroadcast(new Intent("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED"));
        host.idle();
        assertEquals(6, last().what);
        host.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        host.idle();
        assertEquals(7, last().what);
        assertEquals("close", ((AsyncResult) last().obj).userObj);
        assertNull(result());
    }

    @Test
    public void unregisteredHandlersAndUnknownActionsGetNothing() throws Exception {
        NrModeHost host = new NrModeHost("46000", "46001").start();
        OplusNrBroadCastReceiver receiver = OplusNrBroadCastReceiver.getInstance();
        receiver.registerForApmChanged(mHandler, 1, null);
        receiver.registerForDateChanged(mHandler, 5, null);
        receiver.unregisterForApmChanged(mHandler);
        host.setAirplaneMode(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.idle();
        // Neither the unregistered APM handler nor the unregistered SCREEN_ON action produced a
        // message.
        assertTrue(mReceived.isEmpty());
        host.app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        host.idle();
        // Exactly one message arrives, from the date registration that stayed, and it targets
        // mHandler.
        assertEquals(1, mReceived.size());
        assertSame(mHandler, last().getTarget());
    }
}
