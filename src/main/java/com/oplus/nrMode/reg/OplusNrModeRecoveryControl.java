/*
 * Temporarily blocks NR mode changes after the user picks a 5G-capable preferred network mode, or
 * after airplane mode turns on. A SIM-state receiver attaches one of two settings observers to the
 * per-subscription user preference key when slot 0 or 1 becomes READY, and detaches it when that
 * SIM is absent. Each observer change runs checkFiveGStatus, which asks the mode manager to
 * recheck NR mode and posts EVENT_FORBID_BACKOFF_SA after mEventTimeDelay. Handling that event
 * calls setNrModeChangedAllow(false, false) and starts a Timer that allows changes again after
 * mTimeDelay. mTimer, guarded by this object's monitor, keeps at most one such window open.
 */
package com.oplus.nrMode.reg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.OplusFeature;
import com.android.internal.telephony.PhoneConstants;
import com.android.internal.telephony.RILConstants;
import com.android.internal.telephony.TelephonyIntents;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;

import java.util.Timer;
import java.util.TimerTask;

public class OplusNrModeRecoveryControl extends OplusNrModeControlBase{
    private static final String TAG = "OplusNrModeRecoveryControl";
    private static final String OPLUS_USER_PREFERRED_NETWORK_MODE = "oplus_user_preferred_network_mode";
    private static final String OPLUS_USER_PREFERRED_NETWORK_MODE_URI = "content://settings/global/"
        + OPLUS_USER_PREFERRED_NETWORK_MODE;
    private static final int SLOT_ID0 = 0;
    private static final int SLOT_ID1 = 1;
    private static final int INVALID_NETWORKTYPE = -1;
    private static final int EVENT_FORBID_BACKOFF_SA = 101;
    private static final String INTENT_RECOVERY_NR_CONTROL_MODE = "com.oplus.intent.action.radio.oplusrecoverynrmode";

    private Timer mTimer = null;
    /**
     * Length of the forbid window in milliseconds: 20 minutes (1,200,000 ms) unless the persisted
     * property overrides it. Zero or less turns the feature off in both checkFiveGStatus and
     * setNrModeChangedForbidden.
     */
    private int mTimeDelay = 20 * 60 * 1000;
    /**
     * Delay in milliseconds (3 s) between a trigger and the handling of EVENT_FORBID_BACKOFF_SA
     * that opens the forbid window.
     */
    private int mEventTimeDelay = 3000;
    private ContentObserver mPrimarySlotFiveGStatusObserver;
    private ContentObserver mSecondarySlotFiveGStatusObserver;
    private SubscriptionManager mSubscriptionManager;
    boolean needFroceRecovery = true;

    public OplusNrModeRecoveryControl(Context context, Looper looper, OplusNrModeChangeType chgType) {
        super(context, looper, chgType);

        mSubscriptionManager = SubscriptionManager.from(context);

        // Read once per instance, so a value persisted by setForceRecoveryTime carries into a new
        // instance. While the property is unset the 20-minute default stays.
        mTimeDelay = SystemProperties.getInt("persist.sys.oplus.radio.force_recovery_time", mTimeDelay);

        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyIntents.ACTION_SIM_STATE_CHANGED);
        filter.addAction(INTENT_RECOVERY_NR_CONTROL_MODE);
        mContext.registerReceiver(simStateReceiver, filter);
        // Only creates the observers; simStateReceiver attaches them to settings keys later, when
        // a SIM becomes READY.
        initObserver();
        OplusNrLog.d(TAG, "OplusNrModeRecoveryControl Created");
    }

    public void handleMessage(Message msg) {

        OplusNrLog.d(TAG, "handleMessage : " + msg.what);
        switch (msg.what) {
            case EVENT_FORBID_BACKOFF_SA:
                setNrModeChangedForbidden();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    public void onNrModeChanged(int phoneId, int nrMode, OplusNrModeChangeType chgType) {
    }

    public void onNrModeChanged(int nrMode, OplusNrModeChangeType chgType) {
    }

    public void onGetNrModeDone(Message msg) {
    }

    public void onSetNrModeDone(Message msg) {
    }

    public void onApmChanged(Message msg) {
        super.onApmChanged(msg);
        if (isApmMode) {
            OplusNrLog.d(TAG, "close nr control mode by apm");
            // Entering airplane mode opens the same forbid window as a 5G preference change, after
            // the same 3 s delay; leaving it posts nothing.
            sendMessageDelayed(obtainMessage(EVENT_FORBID_BACKOFF_SA), mEventTimeDelay);
        }
    }

    private BroadcastReceiver simStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(TelephonyIntents.ACTION_SIM_STATE_CHANGED)) {
                String state = intent.getExtras().getString(IccCardConstants.INTENT_KEY_ICC_STATE);
                // When PHONE_KEY is missing the slot is INVALID_SIM_SLOT_INDEX, which matches
                // neither slot branch below.
                int slotId = intent.getIntExtra(PhoneConstants.PHONE_KEY, SubscriptionManager.INVALID_SIM_SLOT_INDEX);
                switch (state) {
                    case IccCardConstants.INTENT_VALUE_ICC_ABSENT:
                        // Only slots 0 and 1 have observers; for any other slot nothing is
                        // unregistered, but the log line still runs.
                        if (slotId == SLOT_ID0 && mPrimarySlotFiveGStatusObserver != null) {
                            mContext.getContentResolver().unregisterContentObserver(mPrimarySlotFiveGStatusObserver);
                        } else if (slotId == SLOT_ID1 && mSecondarySlotFiveGStatusObserver != null) {
                            mContext.getContentResolver().unregisterContentObserver(mSecondarySlotFiveGStatusObserver);
                        }
                        OplusNrLog.d(TAG, "unregister ContentObserver for phone" + slotId);
                        break;
                    case IccCardConstants.INTENT_VALUE_ICC_READY: {
                        // The observed key is the preference name with the first subscription id
                        // appended, e.g. subId 3 gives oplus_user_preferred_network_mode3. With no
                        // subscription for the slot, nothing is registered.
                        int[] subId = SubscriptionManager.getSubId(slotId);
                        if (subId == null || subId.length <= 0) break;

                        if (slotId == SLOT_ID0) {
                            mContext.getContentResolver().registerContentObserver(
                                Settings.Global.getUriFor(OPLUS_USER_PREFERRED_NETWORK_MODE + subId[0]),
                                true, mPrimarySlotFiveGStatusObserver);
                        } else if (slotId == SLOT_ID1) {
                            mContext.getContentResolver().registerContentObserver(
                                Settings.Global.getUriFor(OPLUS_USER_PREFERRED_NETWORK_MODE + subId[0]),
                                true, mSecondarySlotFiveGStatusObserver);
                        } else {
                            OplusNrLog.d(TAG, "phoneid error");
                            // Returns instead of breaking, so the registration log is skipped for
                            // slots other than 0 and 1.
                            return;
                        }

                        OplusNrLog.d(TAG, "register ContentObserver for sub" + subId[0] + " and phone" + slotId);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    private void initObserver() {
        OplusNrLog.d(TAG, "registerObserver");
        // new Handler() binds to the looper of the constructing thread, so onChange is delivered
        // there. Both observers share checkFiveGStatus and differ only in which slot's key they
        // watch.
        mPrimarySlotFiveGStatusObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkFiveGStatus(uri);
            }
        };

        mSecondarySlotFiveGStatusObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkFiveGStatus(uri);
            }
        };
    }

    private void checkFiveGStatus(Uri uri) {
        String changeUri = uri.toString().replace(OPLUS_USER_PREFERRED_NETWORK_MODE_URI, "");
        int networkType = Settings.Global.getInt(mContext.getContentResolver(),
                OPLUS_USER_PREFERRED_NETWORK_MODE + changeUri, INVALID_NETWORKTYPE);
        OplusNrLog.d(TAG, "user preferNetworkType change to " + networkType);
        // Only modes numbered at or above NR_ONLY act here; a missing key reads as -1 and is
        // ignored.
        if (networkType >= RILConstants.NETWORK_MODE_NR_ONLY && mTimeDelay > 0) {
            int subID = Integer.parseInt(changeUri);
            int phoneId = SubscriptionManager.getPhoneId(subID);
            mINrModeMgr.getNrModeToCheck(phoneId, null);
            if (OplusFeature.isDualNrEnabled()) {
                // With dual NR the other of the two phones is rechecked too: phoneId 0 gives 1,
                // and 1 gives 0.
                mINrModeMgr.getNrModeToCheck(1 - phoneId, null);
            }
            sendMessageDelayed(obtainMessage(EVENT_FORBID_BACKOFF_SA), mEventTimeDelay);
        }
    }

    private synchronized void setNrModeChangedForbidden() {
        OplusNrLog.d(TAG, "mTimer = " + mTimer);
        // An open window is not extended: a second trigger while mTimer is set returns, so the
        // window still ends mTimeDelay after the first trigger.
        if (mTimer != null || OplusFeature.OPLUS_FEATURE_DISABLE_ALL_SA_BACKOFF || mTimeDelay <= 0) {
            OplusNrLog.d(TAG, "can't exec action");
            return;
        }

        // Changes are disallowed before the timer is scheduled, so they stay blocked for the full
        // mTimeDelay.
        mINrModeMgr.setNrModeChangedAllow(false, false);
        mTimer = new Timer();
        OplusNrLog.d(TAG, "Timer start");
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Holds the same monitor as setNrModeChangedForbidden, so a new window cannot
                // start between re-allowing changes and clearing mTimer. cancel also ends this
                // Timer's thread once the task returns.
                synchronized (OplusNrModeRecoveryControl.this) {
                    if (mTimer != null) {
                        mINrModeMgr.setNrModeChangedAllow(true, false);
                        OplusNrLog.d(TAG, "Timer cancel");
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
            }
        }, mTimeDelay);
    }
    /**
     * to set force recovery time.
     *
     * @param time force recovery time delay, unit is millisecond.
     */
    public void setForceRecoveryTime(int time) {
        // Only windows started later use the new value; a running Timer keeps its original delay.
        // Persisting it lets the constructor pick it up again after a restart, and a value of 0 or
        // less disables new windows.
        mTimeDelay = time;
        SystemProperties.set("persist.sys.oplus.radio.force_recovery_time", String.valueOf(time));
    }
}
