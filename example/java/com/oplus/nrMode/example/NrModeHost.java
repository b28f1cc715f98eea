// The host's part, as the telephony framework plays it: a device of two phones with SIMs, plain
// stand-ins for the phone process's objects (Mockito mocks answering from real ServiceState and
// CellIdentityLte objects), the telephony services, and the plug-in started as an IOplusNrModePlugIn.
// The example and the tests start the plug-in with it, and drive the device through it.
package com.oplus.nrMode.example;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RegistrantList;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityLte;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.android.internal.telephony.CommandsInterface;
import com.android.internal.telephony.IOplusNetworkManager;
import com.android.internal.telephony.IOplusNrModeManager;
import com.android.internal.telephony.IOplusNrModePlugIn;
import com.android.internal.telephony.ISub;
import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.OplusLocationListener;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneConstants;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.ServiceStateTracker;
import com.android.internal.telephony.data.PhoneSwitcher;
import com.android.internal.telephony.uicc.IccRecords;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nrMode.OplusNrBroadCastReceiver;
import com.oplus.nrMode.OplusNrModeCenter;
import com.oplus.nrMode.OplusNrModeFactory;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Builds a simulated device of one phone per SIM numeric for Robolectric. The constructor fills
 * the framework's static singletons and Mockito answers, start() loads the plug-in, and each
 * setter changes one input and then calls idle(), so the plug-in's reaction has run before the
 * setter returns. Tests read the results back through manager, factory and plugIn.
 */
public class NrModeHost {
    /**
     * Passed as the receiver permission of both game space broadcasts in setGameSpace.
     */
    private static final String COMPONENT_SAFE = "oplus.permission.OPLUS_COMPONENT_SAFE";

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Also installed as IOplusNrModeManager.DEFAULT in the constructor. Tests read NR modes and
     * key logs from this same object, and the phone and PhoneSwitcher answers consult it each time
     * they are called.
     */
    public final IOplusNrModeManager manager;
    public final Phone[] phones;
    public final int[] subIds;
    /**
     * Indexed by slot and read at call time by the Phone, ServiceStateTracker and ITelephony
     * answers, so replacing an entry (setServiceState) changes what all of them report from then
     * on.
     */
    public final ServiceState[] serviceStates;
    /**
     * plugIn and factory point to the same object once start() has run; both are null before that,
     * which idle() checks through factory.
     */
    public IOplusNrModePlugIn plugIn;
    public OplusNrModeFactory factory;
    /**
     * Shared by all phones: every phone's mCi registration lands here, so setRadioState notifies
     * the handlers of every phone at once.
     */
    private final RegistrantList mRadioStateRegistrants = new RegistrantList();
    /**
     * Read by every phone's getRadioState answer; it starts as powered on.
     */
    private int mRadioState = TelephonyManager.RADIO_POWER_ON;

    /**
     * A device whose slot i holds a SIM of operator simNumerics[i] as subscription i + 1; data is on
     * subscription 1. Nothing of an earlier run of the plug-in is left in the framework.
     */
    public NrModeHost(String... simNumerics) throws Exception {
        // Clears singletons left by an earlier host in the same JVM, so the plug-in's center and
        // broadcast receiver are created anew and the location listener and feature config start
        // fresh.
        ReflectionHelpers.setStaticField(OplusNrModeCenter.class, "sInstance", null);
        ReflectionHelpers.setStaticField(OplusNrBroadCastReceiver.class, "sInstance", null);
        ReflectionHelpers.setStaticField(OplusLocationListener.class, "sInstance", new OplusLocationListener());
        ReflectionHelpers.setStaticField(OplusFeatureConfigManager.class, "sInstance",
                new OplusFeatureConfigManager());
        // One manager object serves both as the framework's default and as this host's manager
        // field.
        IOplusNrModeManager.DEFAULT = manager = new IOplusNrModeManager();
        IOplusNetworkManager.DEFAULT = new IOplusNetworkManager();
        SystemProperties.set("ro.board.platform", "sm8550");
        // The cloud's city configuration as the device holds it: SA is not preferred in listed cities.
        Settings.System.putString(app.getContentResolver(), "sa_prefered_city", "0");

        // At least one numeric is required, because subIds[0] below throws on an empty argument
        // list.
        int count = simNumerics.length;
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setPhoneCount(count);
        shadowOf(tm).setActiveModemCount(count);
        phones = new Phone[count];
        subIds = new int[count];
        serviceStates = new ServiceState[count];
        SubscriptionInfo[] infos = new SubscriptionInfo[count];
        ISub iSub = mock(ISub.class);
        ITelephony iTelephony = mock(ITelephony.class);
        for (int i = 0; i < count; i++) {
            // A copy of i that the answer lambdas can capture; each answer reads
            // serviceStates[slot] when it is called, not when it is built.
            int slot = i;
            // Subscription ids start at 1: slot 0 gets subscription 1, and slot 1 gets
            // subscription 2.
            subIds[i] = i + 1;
            infos[i] = SubscriptionInfoBuilder.newBuilder().setId(subIds[i]).setSimSlotIndex(i)
                    .buildSubscriptionInfo();
            shadowOf(tm).setTelephonyManagerForSubscriptionId(subIds[i], new TelephonyManager(app, subIds[i]));
            // Maps each subscription back to its slot, the inverse of subIds.
            when(iSub.getPhoneId(subIds[i])).thenReturn(i);
            when(iSub.isActiveSubId(eq(subIds[i]), any(), any())).thenReturn(true);
            when(iTelephony.getDataNetworkTypeForSubscriber(eq(subIds[i]), any(), any()))
                    .thenAnswer(a -> serviceStates[slot].getDataNetworkType());
            // Every phone starts in service on LTE for both voice and data, in tracking area code
            // 1.
            serviceStates[i] = serviceState(TelephonyManager.NETWORK_TYPE_LTE,
                    TelephonyManager.NETWORK_TYPE_LTE, lteCell(1));
            phones[i] = phone(i, simNumerics[i]);
        }
        // Puts the two mocks into TelephonyManager's static service fields with the cache flag on,
        // so its lookups reach the answers set up in the loop.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISub", iSub);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", iTelephony);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
        // Default data goes to subscription 1, which is phone 0.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(subIds[0]);

        // PhoneFactory is given the phones array, phone 0 as the default phone, and a flag saying
        // its defaults are made.
        ReflectionHelpers.setStaticField(PhoneFactory.class, "sPhones", phones);
        ReflectionHelpers.setStaticField(PhoneFactory.class, "sPhone", phones[0]);
        ReflectionHelpers.setStaticField(PhoneFactory.class, "sMadeDefaults", true);
        PhoneSwitcher phoneSwitcher = mock(PhoneSwitcher.class);
        // The preferred data phone follows whatever the manager reports for DDS at each call,
        // rather than a fixed value.
        when(phoneSwitcher.getPreferredDataPhoneId()).thenAnswer(a -> manager.getPhoneIdForDds());
        ReflectionHelpers.setStaticField(PhoneSwitcher.class, "sPhoneSwitcher", phoneSwitcher);
    }

    /**
     * Builds one phone for a slot. Every answer that depends on state reads the host's fields when
     * it is called.
     */
    private Phone phone(int slot, String simNumeric) {
        Phone phone = mock(Phone.class);
        IccRecords iccRecords = mock(IccRecords.class);
        // OplusNrPlugInUtilsTest expects these numerics to set the SIM type: 46000 gives
        // SIM_TYPE_CMCC and 00101 gives a test SIM.
        when(iccRecords.getOperatorNumeric()).thenReturn(simNumeric);
        when(phone.getIccRecords()).thenReturn(iccRecords);
        ServiceStateTracker sst = mock(ServiceStateTracker.class);
        when(sst.getServiceState()).thenAnswer(a -> serviceStates[slot]);
        when(phone.getServiceStateTracker()).thenReturn(sst);
        when(phone.getServiceState()).thenAnswer(a -> serviceStates[slot]);
        when(phone.getSubId()).thenReturn(subIds[slot]);
        // OFFHOOK while the manager's call flag (setCallActive) is set, and IDLE otherwise.
        when(phone.getState()).thenAnswer(a -> manager.isCallActivity(app)
                ? PhoneConstants.State.OFFHOOK : PhoneConstants.State.IDLE);
        // mCi is a field, so it is assigned directly rather than stubbed.
        phone.mCi = mock(CommandsInterface.class);
        doAnswer(a -> {
            // Stores the handler, what and object exactly as registered, so notifyRegistrants
            // delivers messages carrying those values.
            mRadioStateRegistrants.add(a.getArgument(0), a.getArgument(1), a.getArgument(2));
            return null;
        }).when(phone.mCi).registerForRadioStateChanged(any(), anyInt(), any());
        when(phone.mCi.getRadioState()).thenAnswer(a -> mRadioState);
        return phone;
    }

    /** Creates the plug-in as the framework does, and starts it with the plug-in's APK. */
    public NrModeHost start() {
        plugIn = new OplusNrModeFactory();
        plugIn.initialOnce(app, System.getProperty("nrmode.apk", "target/nrMode.apk"));
        // factory is set only after initialOnce returns, so looper() and the controller getters
        // can be used from the idle() call below onward.
        factory = (OplusNrModeFactory) plugIn;
        idle();
        return this;
    }

    /** The plug-in's looper: every controller runs on it. */
    public Looper looper() {
        // Needs start() first and tac controller 0 to exist; OplusNrModeFactoryTest shows that
        // controller is created even in lab test mode.
        return factory.getTacController(0).getLooper();
    }

    /** Runs what is due on the main looper and the plug-in's looper, until both rest. */
    public void idle() {
        // Five passes rather than a loop until empty: work that one looper posts to the other is
        // picked up on the next pass, so chains up to five hops deep finish here.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Before start() only the main looper exists to run.
            if (factory != null) {
                shadowOf(looper()).idle();
            }
        }
    }

    /** Waits in real time (java.util.Timer, the XML parser's thread) until the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is in nanoseconds: a timeout of 3000 ms ends 3,000,000,000 ns after the
        // call.
        long end = System.nanoTime() + timeoutMillis * 1_000_000;
        // The condition is checked first, so one that already holds returns true at once.
        // Otherwise it is polled every 20 ms, and false is returned only after a check that still
        // fails past the deadline.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Lets the device's time pass. */
    public void advance(Duration duration) {
        // Runs the plug-in looper's tasks that fall due within the duration while moving
        // Robolectric's clock; java.util.Timer work keeps real time and is not sped up.
        shadowOf(looper()).idleFor(duration);
        idle();
    }

    /**
     * Builds an in-service state with one WWAN home registration per domain: CS carries the voice
     * type, PS the data type, and both use the same cell.
     */
    public static ServiceState serviceState(int voiceNetworkType, int dataNetworkType, CellIdentity cell) {
        ServiceState ss = new ServiceState();
        ss.setVoiceRegState(ServiceState.STATE_IN_SERVICE);
        ss.setDataRegState(ServiceState.STATE_IN_SERVICE);
        for (int domain : new int[] {NetworkRegistrationInfo.DOMAIN_CS, NetworkRegistrationInfo.DOMAIN_PS}) {
            ss.addNetworkRegistrationInfo(new NetworkRegistrationInfo.Builder()
                    .setDomain(domain)
                    .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                    .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                    .setAccessNetworkTechnology(domain == NetworkRegistrationInfo.DOMAIN_CS
                            ? voiceNetworkType : dataNetworkType)
                    .setCellIdentity(cell)
                    .build());
        }
        return ss;
    }

    /**
     * Only the tracking area code varies; the rest of the identity is fixed, with MCC "460" and
     * MNC "00".
     */
    public static CellIdentityLte lteCell(int tac) {
        return new CellIdentityLte(1, 1, tac, 1, new int[0], 0, "460", "00", "", "",
                Collections.emptyList(), null);
    }

    /** The phone's service state changed; a new cell is reported as a cell location change. */
    public void setServiceState(int phoneId, ServiceState newSs) {
        // The old state is kept so it can be passed to the listener together with the new one.
        ServiceState oldSs = serviceStates[phoneId];
        serviceStates[phoneId] = newSs;
        IOplusNetworkManager.DEFAULT.notifyServiceStateChanged(phoneId, oldSs, newSs);
        shadowOf(app.getSystemService(TelephonyManager.class).createForSubscriptionId(subIds[phoneId]))
                .setCellLocation(new GsmCellLocation());
        idle();
    }

    /** The modem reports a radio state (TelephonyManager.RADIO_POWER_*) on every phone. */
    public void setRadioState(int state) {
        // The value is set before notifying, so a handler that reads getRadioState in response
        // sees the new state.
        mRadioState = state;
        mRadioStateRegistrants.notifyRegistrants();
        idle();
    }

    public void setAirplaneMode(boolean on) {
        // The setting is written before the broadcast, so a receiver that reads either the setting
        // or the state extra gets the same value.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        idle();
    }

    /** A SIM state (IccCardConstants.INTENT_VALUE_ICC_*) for a slot. */
    public void setSimState(int slot, String state) {
        // The slot travels in the phone key extra next to the ICC state.
        app.sendBroadcast(new Intent(Intent.ACTION_SIM_STATE_CHANGED)
                .putExtra(IccCardConstants.INTENT_KEY_ICC_STATE, state)
                .putExtra(PhoneConstants.PHONE_KEY, slot));
        idle();
    }

    public void setScreenOn(boolean on) {
        // Goes through the manager's flag rather than a broadcast, then idles like every other
        // setter here.
        manager.setScreenOn(on);
        idle();
    }

    public void setCallActive(boolean active) {
        manager.setCallActive(active);
        idle();
    }

    public void setLocation(String province, String city) {
        OplusLocationListener.getInstance().setLocation(province, city);
        idle();
    }

    public void setFeature(String name, boolean enabled) {
        OplusFeatureConfigManager.getInstance().setFeature(name, enabled);
        idle();
    }

    public void putSystemSetting(String name, String value) {
        Settings.System.putString(app.getContentResolver(), name, value);
        idle();
    }

    public void putGlobalSetting(String name, int value) {
        Settings.Global.putInt(app.getContentResolver(), name, value);
        idle();
    }

    /** A game space broadcast, sent with the permission its receiver asks for. */
    public void setGameSpace(boolean enter) {
        app.sendBroadcast(new Intent(enter ? "oplus.intent.action.ENTER_GAME_SPACE_OPTIMIZE"
                : "oplus.intent.action.EXIT_GAME_SPACE_OPTIMIZE"), COMPONENT_SAFE);
        idle();
    }
}
