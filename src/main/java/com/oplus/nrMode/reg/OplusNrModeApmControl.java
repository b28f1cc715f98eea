/*
 * Listens for airplane-mode and radio-state changes and, in response, schedules an NR mode
 * re-check on the default-data phone. With dual NR enabled, it also schedules one on the phone for
 * the other slot. onApmChanged records the radio state to wait for (0 when airplane mode turns on,
 * 1 when it turns off), and when turning on it also tries a recovery at once. Radio-state events
 * registered in the constructor reach onRadioStateChanged through handleMessage. That method
 * retries once when the radio reaches the awaited state, then resets the wait. mApmCtrlSwitcher
 * gates every recovery attempt, and NR mode callbacks are ignored.
 */
package com.oplus.nrMode.reg;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.OplusFeature;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.nrNetwork.OplusNrUtils;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeCenter;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;

public class OplusNrModeApmControl extends OplusNrModeControlBase {
    private static final String TAG = "OplusNrModeApmControl";

    /* message code */
    private static final int EVENT_RADIO_STATE_CHANGED = 101;

    /* member variables */
    private boolean mApmCtrlSwitcher = true;
    private SubscriptionManager mSubscriptionManager;
    /**
     * -1 means no radio state is awaited; 0 or 1 is compared with the default phone's
     * getRadioState() result in onRadioStateChanged.
     */
    private int mDesiredRadioState = -1;

    public OplusNrModeApmControl(Context context, Looper looper, OplusNrModeChangeType chgType) {
        super(context, looper, chgType);
        mSubscriptionManager = SubscriptionManager.from(context);
        // Only the default phone's command interface is registered, so radio changes on other
        // phones never reach this handler.
        PhoneFactory.getDefaultPhone().mCi.registerForRadioStateChanged(this, EVENT_RADIO_STATE_CHANGED, null);
        OplusNrLog.d(TAG, "OplusNrModeApmControl Created");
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
        OplusNrLog.d(TAG, "handleMessage : " + msg.what);
        switch (msg.what) {
            case EVENT_RADIO_STATE_CHANGED:
                // The current radio state is read here instead of being taken from the message.
                onRadioStateChanged(PhoneFactory.getDefaultPhone().mCi.getRadioState());
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    // Intercept isApmMode
    public void onApmChanged(Message msg) {
        // The inherited isApmMode is read only after the superclass handler has run for this
        // message.
        super.onApmChanged(msg);
        int phoneId = SubscriptionManager.getPhoneId(SubscriptionManager.getDefaultDataSubscriptionId());
        OplusNrLog.d(TAG, "onApmChanged : isApmMode = " + isApmMode);
        // With no valid default-data phone nothing is recorded, so a later radio change will not
        // trigger a retry either.
        if (SubscriptionManager.isValidPhoneId(phoneId)) {
            if (isApmMode) {
                // Entering airplane mode retries now and again once the radio reports 0; leaving
                // it only retries after the radio reports 1.
                mDesiredRadioState = 0;
                tryRecoverySa(phoneId);
            } else {
                mDesiredRadioState = 1;
            }
        }
    }

    private void onRadioStateChanged(int state) {
        // Example: after airplane mode is turned off, mDesiredRadioState is 1; a report of 0 is
        // ignored and a report of 1 triggers the retry.
        if ((mDesiredRadioState != -1) && (state == mDesiredRadioState)) {
            OplusNrLog.d(TAG, "try to recovery SA again");
            int phoneId = SubscriptionManager.getPhoneId(SubscriptionManager.getDefaultDataSubscriptionId());
            if (SubscriptionManager.isValidPhoneId(phoneId)) {
                // Cleared before the retry so later reports of the same state do not retry again;
                // if the phone id is invalid, the wait stays armed for the next report.
                mDesiredRadioState = -1;
                tryRecoverySa(phoneId);
            }
        }
    }

    private void tryRecoverySa(final int ddsPhoneId) {
        // When disabled, nothing is logged or posted, but callers have already updated
        // mDesiredRadioState.
        if (mApmCtrlSwitcher) {
            OplusNrModeCenter.getInstance().addNrModeChangedEvent(ddsPhoneId, "APM", "Trying Recovery SA");
            // Each check runs 1000 ms later on this handler's looper and passes a null reply
            // message to getNrModeToCheck.
            postDelayed (new Runnable() {
                @Override
                public void run() {
                    mINrModeMgr.getNrModeToCheck(ddsPhoneId, null);
                }
            }, 1000L);
            if (OplusFeature.isDualNrEnabled()) {
                // The second check targets the phone that OplusNrUtils maps to the sub slot of the
                // default-data phone.
                final int subPhone = OplusNrUtils.getPhoneIdForSubSlot(ddsPhoneId);
                OplusNrModeCenter.getInstance().addNrModeChangedEvent(subPhone, "APM", "Trying Recovery SA");
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mINrModeMgr.getNrModeToCheck(subPhone, null);
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Changing the switch does not cancel checks already posted by postDelayed.
     */
    public void setApmCtrlSwitcher(boolean enabled) {
        mApmCtrlSwitcher = enabled;
    }
}
