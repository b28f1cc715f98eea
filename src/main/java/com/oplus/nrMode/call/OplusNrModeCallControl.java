/*
 * Disables SA for its phone when a call is rejected while the radio technology is NR. This happens
 * only while mSaCallCtrlRus is true. That switch starts on, but is off from the start when
 * OPLUS_FEATURE_SMARTSA_DEFAULT_OFF_RUS_ON is set, and setCallCtrlSwitch can change it later. The
 * NR mode callbacks inherited from the base class do nothing here.
 */
package com.oplus.nrMode.call;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.OplusFeature;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;

public class OplusNrModeCallControl extends OplusNrModeControlBase {
    private static final String TAG = "OplusNrModeCallControl";

    /**
     * Switch checked on each rejected call.
     */
    private boolean mSaCallCtrlRus = true;

    public OplusNrModeCallControl(int phoneId, Context context, Looper looper,
            OplusNrModeChangeType chgType) {
        super(context, looper, chgType);
        mPhoneId = phoneId;
        logd("Creat OplusNrModeCallControl for phone " + phoneId);
        if (OplusFeature.OPLUS_FEATURE_SMARTSA_DEFAULT_OFF_RUS_ON) {
            //if device is usku, turn off this feature; rus can turn it on
            mSaCallCtrlRus = false;
            logd("OplusNrModeCallControl if usku just turn off this feature. Turn on by rus ");
        }
    }

    @Override
    public void onNrModeChanged(int nrMode, OplusNrModeChangeType chgType) {
    }

    @Override
    public void onNrModeChanged(int phoneId, int nrMode, OplusNrModeChangeType chgType) {
    }

    @Override
    public void onGetNrModeDone(Message msg) {
    }

    @Override
    public void onSetNrModeDone(Message msg) {
    }

    /**
     * The phoneId argument is only logged; SA is disabled for this instance's mPhoneId.
     */
    public void onRejectedCall(int phoneId, int rat) {
        logd("onRejectedCall on phone " + phoneId + " while rat = " + rat);
        // Other radio technologies, or a cleared switch, leave SA untouched.
        if(rat == TelephonyManager.NETWORK_TYPE_NR && mSaCallCtrlRus) {
            disableSaForPhone(mPhoneId);
        }
    }

    /**
     * Takes effect on the next rejected call; nothing is registered or cancelled.
     */
    public void setCallCtrlSwitch(boolean enabled) {
        logd("setCallCtrlSwitch: enabled = " + enabled);
        mSaCallCtrlRus = enabled;
    }

    private void logd(String msg) {
        OplusNrLog.d(TAG, mPhoneId, msg);
    }
}
