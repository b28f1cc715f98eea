// Stands in for the host's framework: the NR-mode manager, holding each phone's NR mode in memory
// (0 NSA_PRE, 1 NSA_ONLY, 2 SA_ONLY, 3 SA_PRE) and the user's choice that a recovery puts back.
package com.android.internal.telephony;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.RegistrantList;
import android.telephony.Rlog;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.nrNetwork.OplusNrModeConstant;
import com.android.internal.telephony.nrNetwork.OplusNrUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IOplusNrModeManager {
    private static final String TAG = "IOplusNrModeManager";
    public static IOplusNrModeManager DEFAULT = new IOplusNrModeManager();

    private final Map<Integer, Integer> mNrModes = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> mSilenceModes = new ConcurrentHashMap<>();
    private final RegistrantList mCallStartRegistrants = new RegistrantList();
    private final RegistrantList mCallEndRegistrants = new RegistrantList();
    private final RegistrantList mScreenRegistrants = new RegistrantList();
    private volatile boolean mNrModeChangedAllow = true;
    private volatile boolean mCallActive;
    private volatile int mUserPreferAutoMode = 1;
    private volatile int mUserPreferNrMode;
    private volatile int mAutoNrMode;

    /** Host: what the keylog uploads received, in order. */
    public final List<String> keylogs = new CopyOnWriteArrayList<>();

    public void setNrMode(int mode, Message msg) {
        setNrMode(getPhoneIdForDds(), mode, msg);
    }

    public void setNrMode(int mode, Message msg, boolean immediately) {
        setNrMode(getPhoneIdForDds(), mode, msg);
    }

    public void setNrMode(int phoneId, int mode, Message msg, boolean immediately) {
        setNrMode(phoneId, mode, msg);
    }

    public void setNrMode(int phoneId, int mode, Message msg) {
        Throwable ex = null;
        if (mNrModeChangedAllow) {
            mNrModes.put(phoneId, mode);
        } else {
            ex = new IllegalStateException("NR mode changes are not allowed");
        }
        Rlog.d(TAG, "setNrMode phone " + phoneId + " mode " + mode + (ex == null ? "" : " refused"));
        answer(msg, null, ex);
    }

    public void getNrMode(int phoneId, Message msg) {
        answer(msg, new int[] {getCurrentNrMode(phoneId)}, null);
    }

    /** Host: the phone's NR mode now; the user's choice until something sets it. */
    public int getCurrentNrMode(int phoneId) {
        return mNrModes.getOrDefault(phoneId, getWantedNrMode(phoneId));
    }

    public void disableSaForDds() {
        if (mNrModeChangedAllow) {
            mNrModes.put(getPhoneIdForDds(), 1);
        }
    }

    public void getNrModeToCheck(int phoneId, Message msg) {
        mNrModes.put(phoneId, getWantedNrMode(phoneId));
        Rlog.d(TAG, "getNrModeToCheck phone " + phoneId + " back to " + mNrModes.get(phoneId));
        answer(msg, new int[] {mNrModes.get(phoneId)}, null);
    }

    public void getNrModeToCheck(int phoneId, Message msg, boolean immediately) {
        getNrModeToCheck(phoneId, msg);
    }

    private int getWantedNrMode(int phoneId) {
        return getUserPreferAutoMode() > 0 ? getAutoNrMode(phoneId) : getUserPreferNrMode();
    }

    private static void answer(Message msg, Object result, Throwable ex) {
        if (msg != null) {
            AsyncResult.forMessage(msg, result, ex);
            msg.sendToTarget();
        }
    }

    public int getUserPreferAutoMode() {
        return mUserPreferAutoMode;
    }

    public int getUserPreferNrMode() {
        return mUserPreferNrMode;
    }

    public int getAutoNrMode() {
        return mAutoNrMode;
    }

    public int getAutoNrMode(int slotId) {
        return mAutoNrMode;
    }

    /** Host: the user's settings (auto mode on when above 0, the user's mode, the auto mode). */
    public void setUserPreference(int autoMode, int userNrMode, int autoNrMode) {
        mUserPreferAutoMode = autoMode;
        mUserPreferNrMode = userNrMode;
        mAutoNrMode = autoNrMode;
    }

    public boolean getNrModeChangedAllow() {
        return mNrModeChangedAllow;
    }

    public void setNrModeChangedAllow(boolean allow, boolean fromUser) {
        Rlog.d(TAG, "setNrModeChangedAllow " + allow);
        mNrModeChangedAllow = allow;
    }

    public boolean isTestCardByPhoneId(int phoneId) {
        return SubscriptionManager.isValidPhoneId(phoneId) && PhoneFactory.getPhone(phoneId)
                .getIccRecords() != null && OplusNrUtils.getSimType(PhoneFactory.getPhone(phoneId)
                .getIccRecords().getOperatorNumeric()) == OplusNrModeConstant.SimType.SIM_TYPE_TEST;
    }

    public boolean isDdsTestCard() {
        return isTestCardByPhoneId(getPhoneIdForDds());
    }

    public int getPhoneIdForDds() {
        return SubscriptionManager.getPhoneId(SubscriptionManager.getDefaultDataSubscriptionId());
    }

    public boolean isCallActivity(Context context) {
        return mCallActive;
    }

    public void registerForCallStart(Context context, Handler h, int what, Object obj) {
        mCallStartRegistrants.addUnique(h, what, obj);
    }

    public void registerForCallEnd(Context context, Handler h, int what, Object obj) {
        mCallEndRegistrants.addUnique(h, what, obj);
    }

    /** Host: a call started or ended. */
    public void setCallActive(boolean active) {
        mCallActive = active;
        (active ? mCallStartRegistrants : mCallEndRegistrants).notifyRegistrants();
    }

    public void registerForOemScreenChanged(Handler h, int what, Object obj) {
        mScreenRegistrants.addUnique(h, what, obj);
    }

    public void unregisterOemScreenChanged(Handler h) {
        mScreenRegistrants.remove(h);
    }

    /** Host: the screen went on or off. */
    public void setScreenOn(boolean on) {
        mScreenRegistrants.notifyRegistrants(new AsyncResult(null, on, null));
    }

    public void setSaSilenceMode(int phoneId, boolean enable, int a, int b, String reason) {
        Rlog.d(TAG, "setSaSilenceMode phone " + phoneId + " " + enable + " for " + reason);
        mSilenceModes.put(phoneId, enable);
    }

    /** Host: whether SA is silenced on the phone. */
    public boolean isSaSilenceMode(int phoneId) {
        return mSilenceModes.getOrDefault(phoneId, false);
    }

    public void writeSaBackOffKeylog(Context context, String detail) {
        Rlog.d(TAG, "writeSaBackOffKeylog " + detail);
        keylogs.add(detail);
    }

    public void writeDisable5GKeylog(int type, String log, String issue, String desc) {
        Rlog.d(TAG, "writeDisable5GKeylog " + type + " " + issue + " " + desc + " " + log);
        keylogs.add(log);
    }
}
