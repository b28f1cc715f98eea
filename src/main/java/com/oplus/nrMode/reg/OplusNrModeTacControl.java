/*
 * Watches the LTE tracking area code (TAC) of one phone and, when a changed TAC is still reported
 * after a delay, asks the NR mode manager to recheck the mode so SA can be tried again. A cell
 * location listener reads the TAC from the CS registration's cell identity and keeps the latest
 * one in mLastTac. On each real change it schedules one EVENT_TAC_CHANGED message carrying that
 * TAC, replacing any pending one. The handler compares that TAC with the current one, and on a
 * match, with the switch on, starts the check and moves the delay through a 10/20/30 minute cycle.
 * A subscription listener moves the cell listener to the phone's current subId.
 */
package com.oplus.nrMode.reg;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.OplusFeature;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.nrNetwork.OplusNrUtils;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeCenter;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;
import com.oplus.nrMode.OplusNrPlugInUtils;

/**
 * Tries to recover SA after the TAC stays changed for the control time.
 */
public class OplusNrModeTacControl extends OplusNrModeControlBase {

    private static final String TAG = "OplusNrModeTacControl";
    private static final boolean DBG = OplusNrPlugInUtils.isInNrTestMode();
    /**
     * Delays are configured in minutes and kept in milliseconds, so every minute value is
     * multiplied by this.
     */
    private static final long MIN_TO_MS = 60 * 1000;

    private Object mSyncHold = new Object();
    private int mCount;
    /**
     * -1 means no TAC known yet; calculateCurTac also returns -1 for null or non-LTE cells.
     */
    private int mLastTac = -1;//record last tac
    private int mLastSubId;//record last subId

    /**
     * Replaced by the ro property, then the persist test property, then by updateTacControlTimer
     * after each recovery attempt.
     */
    private long mTacCtrlTime = 600000;//The Time that set sa after tac changed, default 10 min.
    /**
     * When false, timers still run but onCheckTacChanged never triggers the mode check.
     */
    private boolean mTacCtrlSwitch = OplusFeature.OPLUS_FEATURE_SA_TAC_CONTROL;
    private final int EVENT_TAC_CHANGED = 100;

    private TelephonyManager mTelephonyManager;
    private SubscriptionManager mSubscriptionManager;

    public OplusNrModeTacControl(int phoneId, Context context, Looper looper, OplusNrModeChangeType chgType) {
        super(context, looper, chgType);
        mPhoneId = phoneId;
        // Seeds the subId the subscription listener compares against, so only a later change
        // re-registers.
        mLastSubId = OplusNrUtils.getSubIdForPhone(mPhoneId);

        //listen move TAC
        mTelephonyManager = TelephonyManager.from(mContext).createForSubscriptionId(OplusNrUtils.getSubIdForPhone(mPhoneId));
        mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_CELL_LOCATION);

        //listen sub change
        mSubscriptionManager = SubscriptionManager.from(mContext);
        mSubscriptionManager.addOnSubscriptionsChangedListener(mOnSubscriptionsChangeListener);

        // Tac ctrl time set from property.
        int propTacPeriod = SystemProperties.getInt("ro.oplus.radio.tac_changed_timer", -1);
        // -1 is the property default here, so it means unset; a set value is in minutes, e.g. 15
        // gives 900000 ms.
        if (propTacPeriod != -1) {
            OplusNrLog.d(TAG, mPhoneId, "Set tac changed timer from property, timer = " + propTacPeriod + " min.");
            mTacCtrlTime = propTacPeriod * MIN_TO_MS;
        }

        // Tac Ctrl time set for test
        int testMinProp = SystemProperties.getInt("persist.oplus.network.sa_tac_change_min", -1);
        if (testMinProp != -1) {
            OplusNrLog.d(TAG, mPhoneId, "Set tac changed timer for test, timer = " + testMinProp + " min.");
            mTacCtrlTime = testMinProp * MIN_TO_MS;
        }
        OplusNrLog.d(TAG, phoneId, "OplusNrModeTacControl for mPhoneId = " + phoneId);
    }

    public void onGetNrModeDone(Message msg) {
    }

    public void onSetNrModeDone(Message msg) {
    }

    @Override
    public void onNrModeChanged(int phoneId, int nrMode, OplusNrModeChangeType chgType) {
    }

    @Override
    public void onNrModeChanged(int nrMode, OplusNrModeChangeType chgType) {
    }

    /**
     * update phoneStateListener when sub change
     */
    private void updatePhoneStateListener(int subId) {
        OplusNrLog.d(TAG, mPhoneId,"updatePhoneStateListener: for phoneId = " + mPhoneId + " with subId = " + subId);
        // Unregisters from the current manager before it may be replaced, so the listener stays
        // registered on only one manager.
        mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
        // For an unusable subId the previous manager is kept and the listener is registered on it
        // again.
        if(SubscriptionManager.isUsableSubscriptionId(subId)) {
            mTelephonyManager = mTelephonyManager.createForSubscriptionId(subId);
        }
        mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    private final SubscriptionManager.OnSubscriptionsChangedListener mOnSubscriptionsChangeListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
        @Override
        public void onSubscriptionsChanged() {
            int curSubId = OplusNrUtils.getSubIdForPhone(mPhoneId);
            synchronized (this) {
                if (SubscriptionManager.isUsableSubscriptionId(curSubId)) {
                    // Re-registers only when the phone's subId really changed and is usable;
                    // repeated callbacks with the same subId do nothing.
                    if (mLastSubId != curSubId) {
                        mLastSubId = curSubId;
                        updatePhoneStateListener(mLastSubId);
                    }
                }
            }
        }
    };


    private final PhoneStateListener mListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            OplusNrLog.d(TAG, mPhoneId,"onCellLocationChanged: phoneId = " + mPhoneId);
                    Phone phone = PhoneFactory.getPhone(mPhoneId);
                    // The TAC comes from the CS-domain WWAN registration; with no such
                    // registration the callback returns without touching mLastTac or any timer.
                    NetworkRegistrationInfo voiceSs = phone.getServiceStateTracker().getServiceState()
                            .getNetworkRegistrationInfo(NetworkRegistrationInfo.DOMAIN_CS, AccessNetworkConstants.TRANSPORT_TYPE_WWAN);
                    if (voiceSs == null) {
                        OplusNrLog.d(TAG, mPhoneId,"voiceSs = null ");
                        return;
                    }
                    CellIdentity ci = voiceSs.getCellIdentity();
                    int curTac = calculateCurTac(ci);
                    if (DBG) {
                        OplusNrLog.d(TAG, mPhoneId,"onCellLocationChanged: last Tac: " + mLastTac + ", cur Tac: " + curTac);
                    }
            // The first valid TAC is only recorded: after this the check below sees curTac ==
            // mLastTac, so no timer starts for the initial reading.
            if (mLastTac == -1 && curTac != -1) {
                //get the initial tac here.
                OplusNrLog.d(TAG, mPhoneId,"onCellLocationChanged: get the initial tac here");
                mLastTac = curTac;
            }
            // Ignores -1 readings, so losing LTE or cell info does not count as a change; e.g.
            // TACs 5, -1, 5 leave mLastTac at 5 with no timer.
            if (curTac != -1 && curTac != mLastTac) {
                mLastTac = curTac;
                // Restarts the wait so only the most recent TAC is checked, and only after a full
                // delay with no further change.
                if (hasMessages(EVENT_TAC_CHANGED)){
                    //Nearly received two or more consecutive tacs change.Should match the last call back tac.
                    OplusNrLog.d(TAG, mPhoneId,"onCellLocationChanged: tac change currently, cancel before timer");
                    removeMessages(EVENT_TAC_CHANGED);
                }
                // arg1 carries the phone id and arg2 the TAC seen now, which onCheckTacChanged
                // compares with the TAC at expiry.
                Message tacMsg = obtainMessage(EVENT_TAC_CHANGED, mPhoneId, mLastTac);
                 OplusNrLog.d(TAG, mPhoneId,"onCellLocationChanged: After " + mTacCtrlTime/MIN_TO_MS + " min will check tac again.");
                 // The delay is read when the message is sent, so changing mTacCtrlTime later
                 // affects only later timers.
                 sendMessageDelayed(tacMsg, mTacCtrlTime);
            }
        }
    };

    @Override
    public void handleMessage(Message msg) {
        OplusNrLog.d(TAG, mPhoneId,"handleMessage : what = " + msg.what);
        switch (msg.what) {
            case EVENT_TAC_CHANGED:
               onCheckTacChanged(msg);
               break;
            default:
               super.handleMessage(msg);
               break;
        }
    }

    private int calculateCurTac(CellIdentity cellIdentity){
        if (cellIdentity == null) {
            OplusNrLog.d(TAG, mPhoneId,"calculateCurTac : get no cellInfos");
            return -1;
        }
        //Only LTE cells give a tac here.
        int curTac = -1;
        OplusNrLog.d(TAG, mPhoneId,"calculateCurTac : CellType = " + cellIdentity.getType());
        switch (cellIdentity.getType()){
            case CellInfo.TYPE_LTE:
                curTac = ((CellIdentityLte)cellIdentity).getTac();
                break;
            default:
                OplusNrLog.d(TAG, mPhoneId,"calculateCurTac : do nothing");
                break;
        }
        return curTac;
    }

    /**
     * Fires once per armed timer and never re-arms itself; if the TAC differs, nothing happens
     * until the next cell location change schedules a new check.
     */
    private void onCheckTacChanged(Message msg) {
        OplusNrLog.d(TAG, mPhoneId,"onCheckTacChanged");
        int phoneId = msg.arg1;
        int tac = msg.arg2;
        // The phone is looked up by mPhoneId, while the id passed to getNrModeToCheck comes from
        // msg.arg1; both are set from mPhoneId.
        Phone phone = PhoneFactory.getPhone(mPhoneId);
        NetworkRegistrationInfo voiceSs = phone.getServiceStateTracker().getServiceState()
                .getNetworkRegistrationInfo(NetworkRegistrationInfo.DOMAIN_CS, AccessNetworkConstants.TRANSPORT_TYPE_WWAN);
        if (voiceSs == null) {
            OplusNrLog.d(TAG, mPhoneId,"voiceSs == null");
            return;
        }
        CellIdentity ci = voiceSs.getCellIdentity();
        int curTac = calculateCurTac(ci);
        if (DBG) {
            OplusNrLog.d(TAG, mPhoneId,"onCheckTacChanged: message Tac: " + tac + ", cur Tac: " + curTac);
        }
        if (tac == curTac && mTacCtrlSwitch) {
            OplusNrLog.d(TAG, mPhoneId,"onCheckTacChanged: reset SA");
            OplusNrModeCenter.getInstance().addNrModeChangedEvent(mPhoneId,"TAC","Trying Recovery SA");
            mINrModeMgr.getNrModeToCheck(phoneId, null, false);
            updateTacControlTimer();
        }
    }

    /**
     * Each recovery attempt bumps mCount and picks the next delay: count 1 gives 20 min, 2 gives
     * 30, 3 gives 10, then it repeats; the wrap to 0 at Integer.MAX_VALUE keeps the count
     * non-negative.
     */
    private synchronized void updateTacControlTimer() {
        if (++mCount == Integer.MAX_VALUE) {
            mCount = 0;
        }
        switch (mCount%3) {
            case 0:
                mTacCtrlTime = 10 * MIN_TO_MS;// 10 min
                break;
            case 1:
                mTacCtrlTime = 20 * MIN_TO_MS;// 20 min
                break;
            case 2:
                mTacCtrlTime = 30 * MIN_TO_MS;// 30 min
                break;
            default:
                break;
          }
        OplusNrLog.d(TAG, mPhoneId,"updateTacControlTimer : mCount = " + mCount + " mTacCtrlTime = " + mTacCtrlTime);
    }

    /**
     * Takes minutes; MIN_TO_MS is a long, so the product is computed in long arithmetic, e.g. 5
     * gives 300000 ms.
     */
    public void setTacCtrlTime(int time) {
        mTacCtrlTime = time * MIN_TO_MS;
    }

    public void setTacCtrlSwitch(boolean enabled) {
        mTacCtrlSwitch = enabled;
    }
}
