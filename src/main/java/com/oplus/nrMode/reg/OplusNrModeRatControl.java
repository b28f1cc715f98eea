/*
 * Disables SA for one phone after its data RAT falls back from NR and stays off NR for
 * mSaTimeInternal ms. The service-state listener registered in the constructor calls
 * backOffSaWhenRatChangedIfNeed. That method posts a delayed EVENT_RAT_FALLBACK_FROM_SA on
 * NR-to-non-NR transitions and cancels it when data returns to NR; handleMessage then calls
 * disableSaForPhone. Call start and end events toggle mIsInCall: a call start cancels the pending
 * disable, and service-state changes are ignored during a call. mRatCtrlRus gates the listener and
 * can be changed at runtime.
 */
package com.oplus.nrMode.reg;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.telephony.ServiceState;

import com.android.internal.telephony.IOplusNetworkManager;
import com.android.internal.telephony.IOplusSsChangedListener;
import com.android.internal.telephony.OplusFeature;
import com.android.internal.telephony.OplusSsChangedListener;
import com.android.internal.telephony.OplusTelephonyFactory;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;

public class OplusNrModeRatControl extends OplusNrModeControlBase {
    private static final String TAG = "OplusNrModeRatControl";

    /* message code */
    private static final int EVENT_RAT_FALLBACK_FROM_SA = 100;
    private static final int EVENT_RAT_DISABLE_SA_DONE = 101;
    private static final int EVENT_CALL_START = 102;
    private static final int EVENT_CALL_END = 103;

    /**
     * Milliseconds per minute, used to convert the minutes passed to setSaTimeInternalRusSwitch.
     */
    private static final int MIN_TO_MS = 1000 * 60;

    /* member variables */
    private int mSaTimeInternal = 600000;

    /**
     * Checked only when a service-state change arrives, so turning it off does not cancel an
     * already scheduled disable.
     */
    private boolean mRatCtrlRus = true;

    /**
     * Set on call start and cleared on call end; while true, RAT changes do not schedule or cancel
     * a disable.
     */
    private boolean mIsInCall = false;

    // add listener for service state changed
    private final IOplusSsChangedListener mSsListener = new OplusSsChangedListener() {
        @Override
        public void onServiceStateChanged(int phoneId, ServiceState oldSs, ServiceState newSs) {
            // The listener receives changes for every phone, so changes for other phones are
            // filtered out here.
            if (phoneId != mPhoneId) {
                OplusNrLog.d(TAG, mPhoneId, "return here");
                return;
            }
            if (mRatCtrlRus) {
                backOffSaWhenRatChangedIfNeed(mPhoneId, oldSs, newSs);
            }
        }
    };

    public OplusNrModeRatControl(int phoneId, Context context, Looper looper, OplusNrModeChangeType chgType) {
        super(context, looper, chgType);
        mPhoneId = phoneId;
        //usku/ust just turn off this feature. Turn on by rus
        if (OplusFeature.OPLUS_FEATURE_SMARTSA_DEFAULT_OFF_RUS_ON) {
            mRatCtrlRus = false;
            OplusNrLog.d(TAG, phoneId, "OplusNrModeRatControl if usku/ust just turn off this feature. Turn on by rus ");
        }
        // register to ssChanged
        registerToSsChanged();
        // register for call start & end msg
        mINrModeMgr.registerForCallStart(mContext, this, EVENT_CALL_START, null);
        // Call events from mINrModeMgr arrive as EVENT_CALL_START and EVENT_CALL_END on this
        // handler.
        mINrModeMgr.registerForCallEnd(mContext, this, EVENT_CALL_END, null);
        OplusNrLog.d(TAG, phoneId, "Create OplusNrModeRatControl for mPhoneId = " + phoneId);
    }

    public void onNrModeChanged(int nrMode, OplusNrModeChangeType chgType) {
        // don't care about nr mode
    }

    public void onNrModeChanged(int phoneId, int nrMode, OplusNrModeChangeType chgType) {
        // don't care about nr mode
    }

    public void onGetNrModeDone(Message msg) {
        // don't care about nr mode
    }

    public void onSetNrModeDone(Message msg) {
        // don't care about nr mode
    }

    public void handleMessage(Message msg) {
        OplusNrLog.d(TAG, mPhoneId, "handleMessage what=" + msg.what);
        switch (msg.what) {
            case EVENT_RAT_FALLBACK_FROM_SA:
                // Reached only if the delayed message survived the full interval without a return
                // to NR or a call start.
                disableSaForPhone(mPhoneId);
                break;
            case EVENT_RAT_DISABLE_SA_DONE:
                onDisableSaDone();
                break;
            case EVENT_CALL_START:
                onCallStart(msg);
                break;
            case EVENT_CALL_END:
                onCallEnd(msg);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    protected void onCallStart(Message msg) {
        mIsInCall = true;
        // if in call, remove disable message
        if (hasMessages(EVENT_RAT_FALLBACK_FROM_SA)) {
            // After the call ends, nothing is rescheduled until the next NR-to-non-NR transition.
            removeMessages(EVENT_RAT_FALLBACK_FROM_SA);
        }
    }

    protected void onCallEnd(Message msg) {
        mIsInCall = false;
    }

    protected void onDisableSaDone() {
        OplusNrLog.d(TAG, mPhoneId, "onDisableSaDone");
    }

    private void registerToSsChanged() {
        IOplusNetworkManager impl =
                (IOplusNetworkManager) OplusTelephonyFactory.getInstance().getFeature(
                IOplusNetworkManager.DEFAULT, new Object[0]);
        impl.registerServiceStateChanged(mSsListener);
    }

    private void backOffSaWhenRatChangedIfNeed(int ssChgPhoneId, ServiceState oldSs, ServiceState newSs) {
        // Repeats the phone check made in the listener, so direct callers are filtered too.
        if (mPhoneId != ssChgPhoneId) return;

        if (mINrModeMgr.isTestCardByPhoneId(mPhoneId)) {
            OplusNrLog.d(TAG, mPhoneId, "onServiceStateChanged: test sim");
            return;
        }

        if (mIsInCall) {
            OplusNrLog.d(TAG, mPhoneId, "onServiceStateChanged: in call");
            return;
        }

        int oldDataRat = oldSs.getRilDataRadioTechnology();
        int newDataRat = newSs.getRilDataRadioTechnology();
        OplusNrLog.d(TAG, mPhoneId, "NR RAT switch on Phone = " + mPhoneId + " RAT from "
            + ServiceState.rilRadioTechnologyToString(oldDataRat) + " -> "
            + ServiceState.rilRadioTechnologyToString(newDataRat));

        // Example: NR to LTE restarts the timer; a later LTE to UMTS change leaves the existing
        // timer running, because the old RAT is not NR.
        if (oldDataRat == ServiceState.RIL_RADIO_TECHNOLOGY_NR && newDataRat != ServiceState.RIL_RADIO_TECHNOLOGY_NR) {
            OplusNrLog.d(TAG, mPhoneId, "NR fallback on Phone = " + mPhoneId);
            if (hasMessages(EVENT_RAT_FALLBACK_FROM_SA)) {
                removeMessages(EVENT_RAT_FALLBACK_FROM_SA);
            }
            // Send disable Sa Message
            sendMessageDelayed(obtainMessage(EVENT_RAT_FALLBACK_FROM_SA), mSaTimeInternal);
        } else if (newDataRat == ServiceState.RIL_RADIO_TECHNOLOGY_NR) {
            // Any switch to NR cancels the pending disable, whatever the previous RAT was.
            OplusNrLog.d(TAG, mPhoneId, "NR forward on Phone = " + mPhoneId);
            // Forward to NR. Clear msg
            if (hasMessages(EVENT_RAT_FALLBACK_FROM_SA)) {
                removeMessages(EVENT_RAT_FALLBACK_FROM_SA);
            }
        }
    }

    public void setRatCtrlRusSwitch(boolean enabled) {
        OplusNrLog.d(TAG, mPhoneId, "setRatCtrlRusSwitch: enabled = " + enabled);
        mRatCtrlRus = enabled;
    }

    public void setSaTimeInternalRusSwitch(int satime) {
        OplusNrLog.d(TAG, mPhoneId, "setSaTimeInternalRusSwitch: satime = " + satime);
        // satime is in minutes; for example 5 gives 300000 ms. The product is an int, so it holds
        // only up to 35791 minutes, and the new value applies to the next scheduled disable.
        mSaTimeInternal = MIN_TO_MS * satime;
    }
}
