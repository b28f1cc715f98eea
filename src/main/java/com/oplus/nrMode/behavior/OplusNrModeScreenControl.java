/*
 * Turns SA off for one phone after the screen has stayed off for a set time. While the feature
 * switch is on, the class registers for OEM screen events. A screen-off event starts a one-shot
 * Timer whose task posts EVENT_TRY_TO_DISABLE_SA back to this handler, and a screen-on event
 * cancels that timer. The handler skips test cards and requests the NR mode; onGetNrModeDone
 * checks airplane mode and the screen again before disabling SA unless the mode is 1. The timer
 * field is guarded by the object lock because the TimerTask runs on the Timer's own thread.
 */
package com.oplus.nrMode.behavior;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.OplusTelephonyManager;

import com.android.internal.telephony.OplusFeature;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;
import com.oplus.nrMode.OplusNrPlugInUtils;

import java.util.Timer;
import java.util.TimerTask;

public class OplusNrModeScreenControl extends OplusNrModeControlBase {
    private static final boolean DBG = OplusNrPlugInUtils.isInNrTestMode();

    private static final String TAG = "OplusNrModeScreenControl";

    /**
     * Default wait of 2 * 60 * 1000 = 120000 ms, used when the timeout property reads 0.
     */
    private static final long DEFAULT_DISABLE_SA_SCREEN_OFF_MILLIS = 2 * 60 * 1000;
    private static final long MINUTE_MILLIS = 60 * 1000;
    private static final int EVENT_OEM_SCREEN_CHANGED = 101;
    private static final int EVENT_TRY_TO_DISABLE_SA = 102;

    /**
     * True only while registered for screen events, so registration happens once and onApmChanged
     * can ignore changes while unregistered.
     */
    private boolean mIsStateRegistered = false;
    /**
     * Starts true and is reset to true on unregister, so onGetNrModeDone refuses to disable SA
     * unless an off event has been seen since.
     */
    private boolean mIsScreenOn = true;
    private boolean mScreenOffDisableSaCtrl = OplusFeature.OPLUS_FEATURE_SA_SCREEN_OFF_DISABLE_SA_ENABLED;
    private Timer mPIScreenOffTimer = null;
    /**
     * Length of the current wait in whole minutes, used only in the cancel log.
     */
    private int mScreenOffMin = 0;

    public OplusNrModeScreenControl(int phoneId, Context context, Looper looper,
            OplusNrModeChangeType chgType) {
        super(context, looper, chgType);
        mPhoneId = phoneId;

        if (OplusFeature.OPLUS_FEATURE_UST_USKU_DEVICE || OplusFeature.OPLUS_FEATURE_UST_UNIFIED_DEVICE) {
            //if device is usku, turn off this feature; rus can turn it on
            mScreenOffDisableSaCtrl = false;
            OplusNrLog.d(TAG, phoneId, "OplusNrModeScreenControl if usku just turn off this feature. Turn on by rus ");
        }
        
        // Runs after the device check, so a switch cleared there skips registration.
        registerDeviceStateChange();
        logi("Creating OplusNrModeScreenControl on phone " + phoneId);
    }

    private void registerDeviceStateChange() {
        try {
            if (mScreenOffDisableSaCtrl && !mIsStateRegistered) {
                mINrModeMgr.registerForOemScreenChanged(this, EVENT_OEM_SCREEN_CHANGED, null);
                mIsStateRegistered = true;
            } else {
                logi("did not registerDeviceStateChange cause mScreenOffDisableSaCtrl: " + mScreenOffDisableSaCtrl + ", mIsStateRegistered: " + mIsStateRegistered );
            }
        } catch (Exception e) {
            loge("registerDeviceStateChange(): e = " + e);
        }
    }

    private void unregisterDeviceStateChange() {
        try {
            // Besides unregistering, this cancels any pending wait and marks the screen on, so a
            // wait started earlier cannot disable SA after the switch is turned off; if the
            // unregister call throws, those resets are skipped.
            mINrModeMgr.unregisterOemScreenChanged(this);
            stopScreenOffPendingIntent();
            mIsStateRegistered = false;
            mIsScreenOn = true;
        } catch (Exception e) {
            loge("unregisterDeviceStateChange(): e = " + e);
        }
    }

    /**
     * Enabling registers (no-op when already registered); disabling always unregisters, even if
     * registration never happened.
     */
    public void setScreenOffDisableSaRusSwitch(boolean enabled) {
        logi("setScreenOffDisableSaRus: enabled = " + enabled);
        mScreenOffDisableSaCtrl = enabled;
        if (enabled) {
            registerDeviceStateChange();
        } else {
            unregisterDeviceStateChange();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        logd("handleMessage what=" + msg.what);

        switch(msg.what) {
            case EVENT_OEM_SCREEN_CHANGED:
                // Handles both screen-on and screen-off results, despite the method name.
                onScreenStateOn(msg);
                break;
            case EVENT_TRY_TO_DISABLE_SA:
                tryToDisableSa();
                break;
            default:
                super.handleMessage(msg);
        }
    }

    @Override
    public void onNrModeChanged(int phoneId, int nrMode, OplusNrModeChangeType chgType) {
    }

    @Override
    public void onNrModeChanged(int nrMode, OplusNrModeChangeType chgType) {
    }

    @Override
    public void onGetNrModeDone(Message msg) {
        // Airplane mode is checked again here because it can turn on during the screen-off wait,
        // and the screen because it can turn on while the query is under way.
        if (isApmMode) {
            logi("onGetNrModeDone(): Airplane mode on, do not disable SA");
            return;
        }
        if (mIsScreenOn) {
            logi("onGetNrModeDone(): screen on, do not disable SA");
            return;
        }

        // Stays 0 when the result is null or parsing throws, and 0 leads to disabling SA below.
        int saMode = 0;
        try {
            AsyncResult ar = (AsyncResult) msg.obj;
            if (ar != null) {
                // platform 1 reports the mode as int[], platform 2 as "key:value" strings
                if (1 == OplusTelephonyManager.getProductPlatform()) {
                    int[] values = (int[])ar.result;
                    saMode = values[0];
                } else if (2 == OplusTelephonyManager.getProductPlatform()) {
                    String[] smodes = (String[])ar.result;
                    // A first entry of "k: 1" splits into "k" and " 1", which trims and parses to
                    // 1.
                    String[] smode = smodes[0].split(":");
                    saMode = Integer.parseInt(smode[1].trim());
                } else {
                    loge("unknown platform!");
                    return;
                }
                logd("onGetNrModeDone: getSaModeDone, nrMode:" + saMode);
            }
        } catch (Exception e) {
            loge("onGetNrModeDone, e: " + e);
        }

        // Only mode 1 is left alone; every other value, including the default 0, disables SA.
        if (1 != saMode) {
            logd("onGetNrModeDone, disable SA");
            disableSaForPhone(mPhoneId, false);
        }
    }

    @Override
    public void onSetNrModeDone(Message msg) {
    }

    protected void onScreenStateOn(Message msg) {
        AsyncResult ar = (AsyncResult) msg.obj;
        // The event result is a Boolean; true means the screen turned on.
        boolean isOn = (Boolean) ar.result;

        logd("onScreenStateOn : isOn = " + isOn);
        if (isOn) {
            mIsScreenOn = true;
            stopScreenOffPendingIntent();
        } else {
            mIsScreenOn = false;
            startScreenOffPendingIntent();
        }
    }

    @Override
    public void onApmChanged(Message msg) {
        super.onApmChanged(msg);
        if (!mIsStateRegistered) {
            return;
        }
        logi("onApmChanged = " + isApmMode);
    }

    protected synchronized void startScreenOffPendingIntent() {
        if (isApmMode) {
            logi("startScreenOffPendingIntent(): Airplane mode on, do not disable SA");
            return;
        }

        // The property is in minutes: 5 gives 5 * 60000 = 300000 ms and mScreenOffMin 5, while 0
        // gives the 120000 ms default and mScreenOffMin 2.
        int timeout = SystemProperties.getInt("persist.oplus.network.sa_screen_off_min", 0);
        long timer = (timeout != 0) ? timeout * MINUTE_MILLIS : DEFAULT_DISABLE_SA_SCREEN_OFF_MILLIS;
        mScreenOffMin = (int)(timer/MINUTE_MILLIS);

        long start = SystemClock.elapsedRealtime();

        logi("Current time: " + start + ", Wait for " + timer + " ms to disable SA");
        // An existing timer is kept, so a repeated off event does not push back the original
        // deadline.
        if (mPIScreenOffTimer == null) {
            mPIScreenOffTimer = new Timer();
            mPIScreenOffTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Holding the lock and rechecking the field means a stop that ran first
                    // prevents the message, even if the task had already started.
                    synchronized (OplusNrModeScreenControl.this) {
                        if (mPIScreenOffTimer != null) {
                            // Posting the message moves the disable work onto the handler's looper
                            // thread.
                            Message msg = obtainMessage(EVENT_TRY_TO_DISABLE_SA);
                            sendMessage(msg);
                            mPIScreenOffTimer.cancel();
                            mPIScreenOffTimer = null;
                        }
                    }
                }
            }, timer);
        }
    }

    protected synchronized void stopScreenOffPendingIntent() {
        // Does nothing when no wait is pending.
        if (mPIScreenOffTimer != null) {
            logi("No need to auto turn on SA (In " + mScreenOffMin + " minutes).");
            mPIScreenOffTimer.cancel();
            mPIScreenOffTimer = null;
        }
    }

    protected void tryToDisableSa() {
        // Test cards never trigger the NR mode query.
        if (mINrModeMgr.isTestCardByPhoneId(mPhoneId)) {
            logi("tryToDisableSa(): test sim, return");
            return;
        }

        logi("tryToDisableSa(): phoneId = " + mPhoneId);
        getNrMode(mPhoneId);
    }

    private void logd(String msg) {
        // Debug lines are written only in NR test mode.
        if (DBG) {
            OplusNrLog.d(TAG, mPhoneId, msg);
        }
    }

    private void logi(String msg) {
        OplusNrLog.i(TAG, mPhoneId, msg);
    }

    private void loge(String msg) {
        OplusNrLog.e(TAG, mPhoneId, msg);
    }
}
