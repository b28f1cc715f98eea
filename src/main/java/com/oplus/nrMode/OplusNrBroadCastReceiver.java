/*
 * Turns a set of system broadcasts into notifications for handlers that asked for them. Two
 * BroadcastReceivers map each intent action to an event code and post a Message to this Handler,
 * whose handleMessage routes the code to an on* method, which calls the matching notify* method to
 * fan out to one RegistrantList. init must run once before getInstance returns anything, and
 * registerReceiver or registerComponentSafeReceiver must be called before any broadcast arrives.
 * Handlers join a list through registerFor* with their own what and obj, and get that what back
 * when the list is notified.
 */
package com.oplus.nrMode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.RegistrantList;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;

public class OplusNrBroadCastReceiver extends Handler {
    private static String TAG = "OplusNrModeReceiver";
    private static OplusNrBroadCastReceiver sInstance = null;
    /**
     * One list per event kind; each notify* call reaches only the handlers added through the
     * matching registerFor* method.
     */
    private final RegistrantList mApmChangedRegistrants = new RegistrantList();
    private final RegistrantList mCarrierConfigChangedRegistrants = new RegistrantList();
    private final RegistrantList mSimStateChangedRegistrants = new RegistrantList();
    private final RegistrantList mGameSpaceChangedRegistrants = new RegistrantList();
    private final RegistrantList mDateChangedRegistrants = new RegistrantList();
    private final RegistrantList mDefaultDataSubScriptionChanged = new RegistrantList();
    private final RegistrantList mCloseSystemDialogs = new RegistrantList();

    /**
     * Compared with the global airplane-mode setting; OFF is also the default used when the
     * setting cannot be found.
     */
    private final int AIRPLANE_ON = 1;
    private final int AIRPLANE_OFF = 0;
    /**
     * Carried in Message.arg1, not obj, from the component-safe receiver to onGameSpaceChanged.
     */
    private final int GAME_SPACE_START = 1;
    private final int GAME_SPACE_END = 0;

    /**
     * Codes 100 to 106 are what mReceiver and mComponentSafeReceiver write into msg.what;
     * EVENT_INVALID marks an action with no mapping, and such a message is never sent.
     */
    private final int EVENT_INVALID = -1;
    private final int EVENT_AIRPLANE_MODE_CHANGE = 100;
    private final int EVENT_CARRIERCONFIG_CHANGE = 101;
    private final int EVENT_SIM_STATE_CHANGE = 102;
    private final int EVENT_GAME_SPACE_CHANGE = 103;
    private final int EVENT_DATE_CHANGE = 104;
    private final int EVENT_DDS_CHANGE = 105;
    private final int EVENT_CLOSE_SYSTEM_DIALOGS = 106;

    private final Context mContext;

    /**
     * Private so that init is the only way to build one. The implicit Handler super() binds to the
     * Looper of the calling thread, so init must run on a thread that has one, and every
     * handleMessage and broadcast-driven notify runs on that thread.
     */
    private OplusNrBroadCastReceiver(Context context) {
        mContext = context;
        OplusNrLog.d(TAG, "Created OplusNrModeReceiver");
    }

    @Override
    public void handleMessage(Message msg) {
        // A code that matches no case, including EVENT_INVALID, is logged and dropped.
        OplusNrLog.d(TAG, "handleMessage what=" + msg.what);
        switch (msg.what) {
            case EVENT_AIRPLANE_MODE_CHANGE:
                onApmChanged(msg);
                break;
            case EVENT_CARRIERCONFIG_CHANGE:
                onCarrierConfigChanged(msg);
                break;
            case EVENT_SIM_STATE_CHANGE:
                onSimStateChanged(msg);
                break;
            case EVENT_GAME_SPACE_CHANGE:
                // Only this case reads arg1; the other cases take the intent from msg.obj or need
                // nothing.
                onGameSpaceChanged(msg.arg1);
                break;
            case EVENT_DATE_CHANGE:
                onDateChanged();
                break;
            case EVENT_DDS_CHANGE:
                onDdsChanged();
                break;
            case EVENT_CLOSE_SYSTEM_DIALOGS:
                onCloseSystemDialogs();
                break;
        }
    }

    /**
     * Holds the class lock, so two threads cannot both create an instance; a second call throws
     * instead of replacing the first.
     */
    public static synchronized void init(Context context) {
        if (sInstance != null) {
            throw new RuntimeException("OplusNrModeReceiver: Multiple initialization");
        }
        sInstance = new OplusNrBroadCastReceiver(context);
    }

    /**
     * Returns null until init has run, so callers must check the result.
     */
    public static synchronized OplusNrBroadCastReceiver getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        OplusNrLog.d(TAG, "getInstance sInstance= null");
        return sInstance;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            OplusNrLog.d(TAG, "onReceive : " + action);
            // The intent goes in msg.obj so onCarrierConfigChanged and onSimStateChanged can pass
            // it on unchanged; what starts as EVENT_INVALID and the switch overwrites it.
            Message msg = obtainMessage(EVENT_INVALID, intent);
            switch (action) {
                case Intent.ACTION_SIM_STATE_CHANGED:
                    msg.what = EVENT_SIM_STATE_CHANGE;
                    break;
                case "android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED":
                    msg.what = EVENT_DDS_CHANGE;
                    break;
                case CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED:
                    msg.what = EVENT_CARRIERCONFIG_CHANGE;
                    break;
                case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                    msg.what = EVENT_AIRPLANE_MODE_CHANGE;
                    break;
                case Intent.ACTION_DATE_CHANGED:
                    msg.what = EVENT_DATE_CHANGE;
                    break;
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    msg.what = EVENT_CLOSE_SYSTEM_DIALOGS;
                    break;
                default:
                    msg.what = EVENT_INVALID;
                    break;
            }

            // Posting through the Handler moves the work off the broadcast callback and onto this
            // handler's thread.
            if (msg.what != EVENT_INVALID) {
                OplusNrLog.d(TAG, "sendMessage " + msg.what);
                sendMessage(msg);
            }
        }
    };

    /**
     * Registered with a permission in registerComponentSafeReceiver, so only senders holding that
     * permission reach it; it handles only the enter and exit actions, mapping them to
     * GAME_SPACE_START and GAME_SPACE_END.
     */
    private final BroadcastReceiver mComponentSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            OplusNrLog.d(TAG, "onCompReceive : " + action);
            Message msg = obtainMessage(EVENT_INVALID, intent);
            switch (action) {
                case "oplus.intent.action.ENTER_GAME_SPACE_OPTIMIZE":
                    msg.what = EVENT_GAME_SPACE_CHANGE;
                    msg.arg1 = GAME_SPACE_START;
                    break;
                case "oplus.intent.action.EXIT_GAME_SPACE_OPTIMIZE":
                    msg.what = EVENT_GAME_SPACE_CHANGE;
                    msg.arg1 = GAME_SPACE_END;
                    break;
                default:
                    msg.what = EVENT_INVALID;
                    break;
            }

            if (msg.what != EVENT_INVALID) {
                OplusNrLog.d(TAG, "sendMessage " + msg.what);
                sendMessage(msg);
            }
        }
    };

    /**
     * The filter lists the same six actions that mReceiver maps; an action added here without a
     * case in onReceive would be received and then dropped as EVENT_INVALID.
     */
    public void registerReceiver() {
        OplusNrLog.d(TAG, "registerReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SIM_STATE_CHANGED);
        intentFilter.addAction("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
        intentFilter.addAction(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    public void registerComponentSafeReceiver() {
        OplusNrLog.d(TAG, "registerReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("oplus.intent.action.EXIT_GAME_SPACE_OPTIMIZE");
        intentFilter.addAction("oplus.intent.action.ENTER_GAME_SPACE_OPTIMIZE");
        // The null scheduler makes onReceive run on the main thread; from there the message is
        // posted to this handler.
        mContext.registerReceiver(mComponentSafeReceiver, intentFilter,
                "oplus.permission.OPLUS_COMPONENT_SAFE", null);
    }

    /**
     * Reads the current global setting instead of an intent extra. A value of 1 gives true; 0, any
     * other value, or a missing setting gives false. An exception is printed, and no registrant is
     * notified.
     */
    private void onApmChanged(Message msg) {
        OplusNrLog.d(TAG, "onApmChanged");
        try {
            notifyApmChanged(Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, AIRPLANE_OFF) == AIRPLANE_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCarrierConfigChanged(Message msg) {
        OplusNrLog.d(TAG, "onCarrierConfigChanged");
        // msg.obj is the intent that mReceiver attached, so this cast holds for messages this
        // class sends.
        Intent intent = (Intent) msg.obj;
        notifyCarrierConfigChanged(intent);
    }

    private void onSimStateChanged(Message msg) {
        OplusNrLog.d(TAG, "onSimStateChanged");
        Intent intent = (Intent) msg.obj;
        notifySimStateChanged(intent);
    }

    private void onGameSpaceChanged(int mode) {
        OplusNrLog.d(TAG, "onGameSpaceChanged");
        // 1 (enter) becomes true and 0 (exit) becomes false.
        notifyGameSpaceChanged(mode == GAME_SPACE_START);
    }

    private void onDateChanged() {
        OplusNrLog.d(TAG, "onDateChanged");
        notifyDateChanged();
    }

    private void onDdsChanged() {
        OplusNrLog.d(TAG, "onDdsChanged");
        notifyDdsChanged();
    }

    private void onCloseSystemDialogs() {
        OplusNrLog.d(TAG, "onCloseSystemDialogs");
        notifyCloseSystemDialogs();
    }

    /**
     * addUnique keeps a single entry per handler, so registering the same handler again replaces
     * its what and obj.
     */
    public void registerForApmChanged(Handler h, int what, Object obj) {
        mApmChangedRegistrants.addUnique(h, what, obj);
    }

    public void unregisterForApmChanged(Handler h) {
        mApmChangedRegistrants.remove(h);
    }

    /**
     * Registrants get the flag as ar.result, boxed as a Boolean.
     */
    public void notifyApmChanged(boolean enabled) {
        OplusNrLog.d(TAG, "notifyApmChanged : " + enabled);
        AsyncResult ar = new AsyncResult(null, enabled, null);
        mApmChangedRegistrants.notifyRegistrants(ar);
    }

    public void registerForCarrierConfigChanged(Handler h, int what, Object obj) {
        mCarrierConfigChangedRegistrants.addUnique(h, what, obj);
    }

    public void unregisterForCarrierConfigChanged(Handler h) {
        mCarrierConfigChangedRegistrants.remove(h);
    }

    /**
     * Passes the whole broadcast intent as the result, so listeners read its extras themselves.
     */
    public void notifyCarrierConfigChanged(Intent intent) {
        OplusNrLog.d(TAG, "notifyCarrierConfigChanged");
        AsyncResult ar = new AsyncResult(null, intent, null);
        mCarrierConfigChangedRegistrants.notifyRegistrants(ar);
    }

    public void registerForSimStateChanged(Handler h, int what, Object obj) {
        mSimStateChangedRegistrants.addUnique(h, what, obj);
    }

    public void unregisterForSimStateChanged(Handler h) {
        mSimStateChangedRegistrants.remove(h);
    }

    public void notifySimStateChanged(Intent intent) {
        OplusNrLog.d(TAG, "notifySimStateChanged");
        AsyncResult ar = new AsyncResult(null, intent, null);
        mSimStateChangedRegistrants.notifyRegistrants(ar);
    }

    public void registerForGameSpaceChanged(Handler h, int what, Object obj) {
        mGameSpaceChangedRegistrants.addUnique(h, what, obj);
    }

    public void unregisterForGameSpaceChanged(Handler h) {
        mGameSpaceChangedRegistrants.remove(h);
    }

    public void notifyGameSpaceChanged(boolean enabled) {
        OplusNrLog.d(TAG, "notifyGameSpaceChanged : " + enabled);
        AsyncResult ar = new AsyncResult(null, enabled, null);
        mGameSpaceChangedRegistrants.notifyRegistrants(ar);
    }

    public void registerForDateChanged(Handler h, int what, Object obj) {
        mDateChangedRegistrants.addUnique(h, what, obj);
    }

    public void unregisterForDateChanged(Handler h) {
        mDateChangedRegistrants.remove(h);
    }

    /**
     * Sends no payload; registrants learn only that the date changed.
     */
    public void notifyDateChanged() {
        OplusNrLog.d(TAG, "notifyDateChanged");
        mDateChangedRegistrants.notifyRegistrants();
    }

    public void registerForDdsChanged(Handler h, int what, Object obj) {
        mDefaultDataSubScriptionChanged.addUnique(h, what, obj);
    }

    public void unregisterForDdsChanged(Handler h) {
        mDefaultDataSubScriptionChanged.remove(h);
    }

    /**
     * Like the date event, only the fact of the change is sent; registrants must look up the new
     * default data subscription themselves.
     */
    public void notifyDdsChanged() {
        OplusNrLog.d(TAG, "notifyDdsChanged");
        mDefaultDataSubScriptionChanged.notifyRegistrants();
    }

    public void registerForCloseSystemDialogs(Handler h, int what, Object obj) {
        mCloseSystemDialogs.addUnique(h, what, obj);
    }

    public void unregisterForCloseSystemDialogs(Handler h) {
        mCloseSystemDialogs.remove(h);
    }

    public void notifyCloseSystemDialogs() {
        OplusNrLog.d(TAG, "notifyCloseSystemDialogs");
        mCloseSystemDialogs.notifyRegistrants();
    }
}
