/*
 * Watches network reject causes for one phone. When a reject with RAT 7 and cause 255 arrives on
 * platform type 1, it reads the NR mode and disables SA unless that mode is 1. onReceiveErrorCode
 * forwards codes as messages only while mIsStateRegistered is set. handleMessage passes them to
 * onNetworkRejectCodeReceived, which decodes phone, RAT and cause, then posts
 * EVENT_TRY_TO_DISABLE_SA. It then blocks further attempts for mSkipDisableSaTimer ms, until
 * EVENT_SKIP_DISABLE_SA_TIMEOUT clears mSkipDisableSa. tryToDisableSa requests the NR mode, and
 * onGetNrModeDone parses the reply, skipping everything in airplane mode.
 */
package com.oplus.nrMode.reg;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.OplusTelephonyManager;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.OplusFeature;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;
import com.oplus.nrMode.OplusNrPlugInUtils;

public class OplusNrModeNwRejControl extends OplusNrModeControlBase {
    private static final String TAG = "OplusNrModeNwRejControl";
    /**
     * Debug logs through logd are emitted only when NR test mode was on at class load.
     */
    private static final boolean DBG = OplusNrPlugInUtils.isInNrTestMode();


    private static final int EVENT_NETWORK_REJECT_CAUSE_RECEIVED = 101;
    private static final int EVENT_TRY_TO_DISABLE_SA = 102;
    private static final int EVENT_SKIP_DISABLE_SA_TIMEOUT = 103;

    private static final long SEC_TO_MS = 1000;
    /**
     * 30 seconds, used unless the system property or setNwRejTimer overrides it.
     */
    private static final long DEFAULT_SKIP_DISABLE_SA_TIMER = 30000;

    private static final int REJ_REASON_N1_MODE_NOT_ALLOW = 27;
    private static final int REJ_REASON_AUTHENTICATION_FAIL = 255;

    /* member variables */
    private boolean mNwRejCtrl = OplusFeature.OPLUS_FEATURE_SA_BACKOFF_SA_CAUSE_NETWORK_REJECT;

    /**
     * Effective on/off switch: set only by registerDeviceStateChange, cleared by
     * unregisterDeviceStateChange, and checked before any reject code is queued.
     */
    private boolean mIsStateRegistered = false;
    /**
     * True during the backoff window that follows a disable attempt; incoming rejects are then
     * logged and dropped.
     */
    private boolean mSkipDisableSa = false;
    /**
     * Selects how onGetNrModeDone parses the reply: 1 expects int[], 2 expects String[]; any other
     * value aborts parsing.
     */
    private int mPlatformType = 0;

    private long mSkipDisableSaTimer = DEFAULT_SKIP_DISABLE_SA_TIMER;

    public OplusNrModeNwRejControl(int phoneId, Context context, Looper looper, OplusNrModeChangeType chgType) {
        super(context, looper, chgType);
        mPhoneId = phoneId;
        //usku just turn off this feature. Turn on by rus
        if (OplusFeature.OPLUS_FEATURE_SMARTSA_DEFAULT_OFF_RUS_ON) {
            mNwRejCtrl = false;
            logi("OplusNrModeNwRejControl if usku just turn off this feature. Turn on by rus ");
        }
        mPlatformType = OplusTelephonyManager.getProductPlatform();
        // The property is in seconds; for example 60 gives 60000 ms, while -1 (also the default
        // when unset) keeps the 30 s timer.
        int testMinProp = SystemProperties.getInt("persist.oplus.network.sa_nw_rej_sec", -1);
        if (testMinProp != -1) {
            logi("Set skip disable timer for test, timer = " + testMinProp + " sec.");
            mSkipDisableSaTimer = testMinProp * SEC_TO_MS;
        }
        // Sets the flag only if mNwRejCtrl is still true after the SKU check above.
        registerDeviceStateChange();
        logi("Creating OplusNrModeNwRejControl");
    }

    private void registerDeviceStateChange() {
        // The mIsStateRegistered check makes repeated enable calls no-ops.
        if (mNwRejCtrl && !mIsStateRegistered) {
            mIsStateRegistered = true;
        } else {
            logi("did not registerDeviceStateChange cause mNwRejCtrl: " + mNwRejCtrl +
                ", mIsStateRegistered: " + mIsStateRegistered);
        }
    }

    private void unregisterDeviceStateChange() {
        mIsStateRegistered = false;
    }

    /**
     * Disabling stops new codes from being queued, but does not remove messages already posted or
     * end a running backoff window.
     */
    public void setNwRejCtrlRus(boolean enabled) {
        logi("setNwRejCtrlRus: enabled = " + enabled);
        mNwRejCtrl = enabled;
        if (enabled) {
            registerDeviceStateChange();
        } else {
            unregisterDeviceStateChange();
        }
    }

    public void setNwRejTimer(int sec) {
        logi("setNwRejTimer: sec = " + sec);
        // Example: 45 gives 45000 ms; the product is long because SEC_TO_MS is long, and it
        // applies from the next backoff window onward.
        mSkipDisableSaTimer = sec * SEC_TO_MS;
    }

    public void onReceiveErrorCode(int messageRat, int messageErrorCode) {
        logd("OplusNrModeNwRejControl: feature " + (mIsStateRegistered ? "on" : "off"));

        if (mIsStateRegistered) {
            // RAT and error code travel as arg1 and arg2 so decoding happens on the handler's
            // looper.
            sendMessage(obtainMessage(EVENT_NETWORK_REJECT_CAUSE_RECEIVED, messageRat, messageErrorCode));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        logd("handleMessage what=" + msg.what);
        switch (msg.what) {
            case EVENT_NETWORK_REJECT_CAUSE_RECEIVED:
                onNetworkRejectCodeReceived(msg.arg1, msg.arg2);
                break;
            case EVENT_SKIP_DISABLE_SA_TIMEOUT:
                onSkipDisableSaTimeout();
                break;
            case EVENT_TRY_TO_DISABLE_SA:
                tryToDisableSa();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    // Intercept isApmMode
    public void onApmChanged(Message msg) {
        super.onApmChanged(msg);
        if (!mIsStateRegistered) return;
        logd("onApmChanged : isApmMode = " + isApmMode);
    }

    // Don't care about nr mode
    public void onNrModeChanged(int nrMode, OplusNrModeChangeType chgType) { }

    public void onNrModeChanged(int phoneId, int nrMode, OplusNrModeChangeType chgType) { }

    public void onGetNrModeDone(Message msg) {
        // In airplane mode it returns before parsing, so no SA disable happens.
        if (isApmMode) {
            logi("onGetNrModeDone(): Airplane mode on, do not disable SA");
            return;
        }
        // Starts at 0, so a null result or any parse exception still leads to disabling SA; only a
        // successfully parsed 1 prevents it.
        int nrMode = 0;
        try {
            AsyncResult ar = (AsyncResult) msg.obj;
            if (ar != null) {
                if (mPlatformType == 1) {
                    int result[] = (int[]) ar.result;
                    nrMode = result[0];
                } else if (mPlatformType == 2) {
                    String result[] = (String[])ar.result;
                    // The mode is the text after the first colon; for example "x: 1" splits to "x"
                    // and " 1", which trims and parses to 1.
                    String[] tmp = result[0].split(":");
                    nrMode = Integer.parseInt(tmp[1].trim());
                } else {
                    loge("unknown platform!");
                    return;
                }
                logd("onGetNrModeDone: getSaModeDone, nrMode:" + nrMode);
            }
        } catch (Exception e) {
            loge("onGetNrModeDone, e: " + e);
        }
        if (nrMode != 1) {
            logd("onGetNrModeDone, disable SA");
            disableSaForPhone(mPhoneId);
        }
    }

    public void onSetNrModeDone(Message msg) { }

    protected void onNetworkRejectCodeReceived(int messageRat, int messageErrorCode) {
        // Only the low 5 bits of messageRat are used; for example 17 gives phoneId 1 and rat 7.
        // For the cause, only the low byte counts, so 0x1ff gives 255.
        int phoneId = (messageRat & 0x1f)/10;
        int rat = (messageRat & 0x1f) % 10;
        int rejCause = messageErrorCode & 0xff;

        if (phoneId != mPhoneId) {
            logd("different phone, skip");
            return;
        }
        if (!SubscriptionManager.isValidPhoneId(phoneId)) {
            loge("onNetworkRejectCodeReceived: InvalidPhoneId = " + phoneId);
            return;
        }

        // Rejects on test cards are ignored completely and do not start a backoff window.
        if (mINrModeMgr.isTestCardByPhoneId(mPhoneId)) {
            logi("Test SIM and not in NwRej testing mode, do nothing");
            return;
        }
        logi("onNetworkRejectCodeReceived: phoneId: " + phoneId
            + ", rat: " + rat + ", rejCause: " + rejCause
            + ", mSkipDisableSa=" + mSkipDisableSa);

        // While a backoff window is open, rejects are only logged.
        if (!mSkipDisableSa) {
            switch (mPlatformType) {
                case 1:
                    if (needToDisableSaByCode(rat, rejCause)) {
                        logd("onNetworkRejectCodeReceived: try to disable SA");
                        sendMessage(obtainMessage(EVENT_TRY_TO_DISABLE_SA));
                        // The flag is set in the same call that posts the attempt, so further
                        // rejects are dropped even before tryToDisableSa runs.
                        mSkipDisableSa = true;
                        logd("onNetworkRejectCodeReceived: mSkipDisableSa=" + mSkipDisableSa);
                        //after timer expire, disable SA check again.
                        sendMessageDelayed(obtainMessage(EVENT_SKIP_DISABLE_SA_TIMEOUT), mSkipDisableSaTimer);
                    }
                    break;
                // Platform 2 and unknown platforms never trigger a disable attempt.
                case 2:
                default:
                    logd("onNetworkRejectCodeReceived: do not support this platform, skip");
                    break;
            }
        }
    }

    protected boolean needToDisableSaByCode(int rat, int rejCause) {
        logd("needToDisableSaByCode: rat = " + rat
            + ", rejCause = " + rejCause);

        // Only rat 7 with cause 255 returns true; for example rat 7 with cause 27 returns false.
        if (rat == 7) {
            switch(rejCause) {
                case REJ_REASON_AUTHENTICATION_FAIL:
                    logd("needToDisableSaByCode: return true");
                    return true;
                default:
                    logd("needToDisableSaByCode: default");
                break;
            }
        }
        logd("needToDisableSaByCode: return false");
        return false;
    }

    private void onSkipDisableSaTimeout() {
        // Reopens the window so the next matching reject can trigger another attempt.
        mSkipDisableSa = false;
        logi("onSkipDisableSaTimeout: mSkipDisableSa=" + mSkipDisableSa);
    }

    /**
     * getNrMode is inherited; its result is parsed in onGetNrModeDone.
     */
    protected void tryToDisableSa() {
         logi("tryToDisableSa()");
        // get NR_MODE
        getNrMode(mPhoneId);
    }

    private void logd(String s) {
        // Info and error logs below are always written; only debug output depends on DBG.
        if (DBG) {
            OplusNrLog.d(TAG, mPhoneId, s);
        }
    }

    private void logi(String s) {
        OplusNrLog.i(TAG, mPhoneId, s);
    }

    private void loge(String s) {
        OplusNrLog.e(TAG, mPhoneId, s);
    }
}
