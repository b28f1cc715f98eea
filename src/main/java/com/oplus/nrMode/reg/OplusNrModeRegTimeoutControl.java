/*
 * Runs a per-phone countdown that disables SA once the phone has been eligible for SA but not
 * registered on NR for mDisableSaTimer (10 minutes by default). registerDeviceStateChange hooks
 * service-state, SIM-state, subscription and preferred-network-mode notifications;
 * setRegTimeoutCtrlRusSwitch turns that whole set on or off. Several triggers start a single
 * delayed EVENT_SA_REG_TIMEOUT: SIM readiness, leaving airplane mode, a 5G network mode, SA being
 * turned on, and a fallback from NR. NR registration, SIM absence, entering airplane mode, a
 * non-5G mode, SA off and disabling remove it. mIsSaRegister tracks whether voice is on NR, so
 * only RAT edges start or cancel the countdown; when the message fires, disableSaForPhone runs.
 */
package com.oplus.nrMode.reg;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncResult;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.SubscriptionManager.OnSubscriptionsChangedListener;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IOplusNetworkManager;
import com.android.internal.telephony.IOplusSsChangedListener;
import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.OplusFeature;
import com.android.internal.telephony.OplusSsChangedListener;
import com.android.internal.telephony.OplusTelephonyFactory;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneConstants;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.RILConstants;
import com.android.internal.telephony.SubscriptionController;
import com.android.internal.telephony.nrNetwork.OplusNrUtils;
import com.oplus.nrMode.OplusNrBroadCastReceiver;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;
import com.oplus.nrMode.OplusNrPlugInUtils;

public class OplusNrModeRegTimeoutControl extends OplusNrModeControlBase {

    private static final String TAG = "OplusNrModeRegTimeoutControl";
    /**
     * Debug logging through logd is on only in NR test mode.
     */
    private static final boolean DBG = OplusNrPlugInUtils.isInNrTestMode();

    // Events
    private static final int EVENT_SA_REG_TIMEOUT = 101;
    private static final int EVENT_SIM_STATE_CHANGE = 102;
    private static final int EVENT_NETWORK_MODE_CHANGED = 103;

    // Constant
    private static final long SEC_TO_MS = 1000;
    private static final long MIN_TO_MS = 60 * 1000;

    // Properties
    private long mDisableSaTimer = 10 * MIN_TO_MS;
    /**
     * Feature default. The constructor forces it off when OPLUS_FEATURE_SMARTSA_DEFAULT_OFF_RUS_ON
     * is set, and setRegTimeoutCtrlRusSwitch switches it later.
     */
    private boolean mSaRegTimeoutCtrl = OplusFeature.OPLUS_FEATURE_SA_REG_TIMEOUT_CONTROL_ENABLED;

    /**
     * True only after registration completes. handleMessage, onApmChanged and checkNrModeChange
     * ignore events while it is false.
     */
    private boolean mIsStateRegistered = false;
    /**
     * True while the phone's voice RAT is NR. It is seeded on registration, cleared on
     * unregistration and otherwise changed only on RAT edges in serviceStateChanged. While it is
     * true, SIM, network-mode and SA-on triggers start no countdown.
     */
    private boolean mIsSaRegister = false;

    // Register device state change listener
    private final IOplusSsChangedListener mSsListener = new OplusSsChangedListener() {
        public void onServiceStateChanged(int phoneId, ServiceState oldSs, ServiceState newSs) {
            // The listener is registered globally, so updates for other phones are filtered here.
            if (phoneId != mPhoneId) {
                logd("return here");
                return;
            }
            serviceStateChanged(mPhoneId, oldSs, newSs);
        }
    };

    /**
     * Starts invalid, so the first subscription callback that finds an id re-registers the
     * network-mode observer even if registration already attached it. registerNetworkModeObserver
     * detaches first, so the observer is never attached twice.
     */
    private int mPreviousSubId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    private OnSubscriptionsChangedListener mOnSubscriptionsChangedListener;
    /**
     * Uses this control as its Handler, so onChange runs on this control's looper. The posted
     * message is dropped by handleMessage while the control is disabled.
     */
    private ContentObserver mNetworkModeObserver = new ContentObserver(this) {
        @Override
        public void onChange(boolean selfChange) {
            logd("Network mode chagned received");
            sendEmptyMessage(EVENT_NETWORK_MODE_CHANGED);
        }
    };


    public OplusNrModeRegTimeoutControl(int phoneId, Context ctxt, Looper looper, OplusNrModeChangeType chgType) {
        super(ctxt, looper, chgType);
        mPhoneId = phoneId;
        // With this flag the control starts disabled, and the registration below does nothing
        // until setRegTimeoutCtrlRusSwitch(true).
        if (OplusFeature.OPLUS_FEATURE_SMARTSA_DEFAULT_OFF_RUS_ON) {
            mSaRegTimeoutCtrl = false;
            logd("OplusNrModeRegTimeoutControl if usku/unify just turn off this feature. Turn on by rus ");
        }
        registerDeviceStateChange();

        logi("Creating OplusNrModeRegTimeoutControl on phone " + phoneId);
    }

    private void registerDeviceStateChange() {
        try {
            // The mIsStateRegistered guard makes a repeated enable a no-op, so listeners are not
            // added twice.
            if (mSaRegTimeoutCtrl && !mIsStateRegistered) {
                IOplusNetworkManager impl = (IOplusNetworkManager)OplusTelephonyFactory.getInstance()
                        .getFeature(IOplusNetworkManager.DEFAULT);
                impl.registerServiceStateChanged(mSsListener);
                // register sim state change event
                OplusNrBroadCastReceiver.getInstance().registerForSimStateChanged(this, EVENT_SIM_STATE_CHANGE, null);

                // Test override in minutes: a value of 2 gives 2 * 60000 = 120000 ms, and -1
                // (unset) keeps the current timer. It is reread on each registration, so on
                // re-enable it replaces a value set by setRegTimeoutCtrlTime.
                int testMinProp = SystemProperties.getInt("persist.oplus.network.sa_reg_timeout_min", -1);
                if (testMinProp != -1) {
                    if (DBG) logd("Set reg timeout timer for test, timer = " + testMinProp + " min.");
                    mDisableSaTimer = testMinProp * MIN_TO_MS;
                }

                mOnSubscriptionsChangedListener = new OnSubscriptionsChangedListener() {
                    @Override
                    public void onSubscriptionsChanged() {
                        int newSubId = OplusNrUtils.getSubIdForPhone(mPhoneId);
                        if (mPreviousSubId != newSubId) {
                            logd("onSubscriptionsChanged to new subId:" + newSubId);
                            registerNetworkModeObserver(newSubId);
                            mPreviousSubId = newSubId;
                        }
                    }
                };

                SubscriptionManager.from(mContext).addOnSubscriptionsChangedListener(
                        mOnSubscriptionsChangedListener);
                int subId = OplusNrUtils.getSubIdForPhone(mPhoneId);
                logi("registerDeviceStateChange "
                        + (SubscriptionManager.isValidSubscriptionId(subId) ? "for subId: " + subId
                        : "for invalid subId, skip register"));
                // Without a valid subscription now, the subscriptions listener attaches the
                // observer later.
                if (SubscriptionManager.isValidSubscriptionId(subId)) {
                    registerNetworkModeObserver(subId);
                }

                mIsStateRegistered = true;
                // Created or re-enabled while already on NR: the next fallback is an edge too.
                mIsSaRegister = PhoneFactory.getPhone(mPhoneId).getServiceState()
                        .getRilVoiceRadioTechnology() == ServiceState.RIL_RADIO_TECHNOLOGY_NR;
            } else {
                logi("did not registerDeviceStateChange cause mSaRegTimeoutCtrl: " + mSaRegTimeoutCtrl
                + ", mIsStateRegistered: " + mIsStateRegistered);
            }
        } catch (Exception e) {
            loge("registerDeviceStateChange(): e = " + e);
        }
    }

    private void unregisterDeviceStateChange() {
        try {
            IOplusNetworkManager impl = (IOplusNetworkManager)OplusTelephonyFactory.getInstance()
                    .getFeature(IOplusNetworkManager.DEFAULT);
            impl.unregisterServiceStateChanged(mSsListener);

            OplusNrBroadCastReceiver.getInstance().unregisterForSimStateChanged(this);
            removeFallBackChecking("CONTROL DISABLED");
            unregisterNetworkModeObserver();
            SubscriptionManager.from(mContext).removeOnSubscriptionsChangedListener(
                    mOnSubscriptionsChangedListener);

            mIsStateRegistered = false;
            // Cleared so that the next registration seeds it again from the current service state.
            mIsSaRegister = false;
        } catch (Exception e) {
            loge("unregisterDeviceStateChange(): e = " + e);
        }
    }

    private void registerNetworkModeObserver(int subId) {
        logi("registerNetworkModeObserver for new subId: " + subId + " on Phone " + mPhoneId);
        // Detaching first means at most one preference key is watched, so a subscription change
        // moves the observer instead of adding a second one. An invalid id leaves it detached.
        unregisterNetworkModeObserver();
        if (SubscriptionManager.isValidSubscriptionId(subId)) {
            mContext.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.PREFERRED_NETWORK_MODE + subId),
                true,
                mNetworkModeObserver);
        }
    }

    private void unregisterNetworkModeObserver() {
        logi("unregisterNetworkModeObserver");
        mContext.getContentResolver().unregisterContentObserver(mNetworkModeObserver);
    }

    @Override
    public void handleMessage(Message msg) {
        // While disabled, every message is dropped, including base-class ones. Disabling also
        // removes a queued EVENT_SA_REG_TIMEOUT, so a re-enable does not inherit it.
        if (!mIsStateRegistered) {
            return;
        }
        logd("handleMessage what=" + msg.what);
        switch (msg.what) {
            case EVENT_SA_REG_TIMEOUT:
                checkBeforeDisableSa();
                break;

            case EVENT_SIM_STATE_CHANGE:
                onSimStateChanged(msg);
                break;

            case EVENT_NETWORK_MODE_CHANGED:
                onNetworkModeChanged(msg);
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }

    private void checkBeforeDisableSa() {
        // The false flag is passed through to the base-class disable. This control does not
        // restart the countdown afterwards, so only a later trigger starts another.
        disableSaForPhone(mPhoneId, false);
    }

    @Override
    public void onApmChanged(Message msg) {
        // The base handler runs first, and isApmMode is read only after it.
        super.onApmChanged(msg);
        if (!mIsStateRegistered) {
            return;
        }
        logd("onApmChanged : isApmMode = " + isApmMode);
        // Leaving airplane mode starts the countdown; entering it cancels any pending one.
        if (!isApmMode) {
            startRatFallBackChecking("AIRPLANE MODE OFF");
        } else {
            removeFallBackChecking("AIRPLANE MODE ON");
        }
    }
    protected void onSimStateChanged(Message msg) {
        AsyncResult ar = (AsyncResult) msg.obj;
        if (ar == null) {
            loge("onSimStateChanged with unknown msg");
            return;
        }

        try {
            Intent intent = (Intent) ar.result;
            String simStatus = intent.getStringExtra(IccCardConstants.INTENT_KEY_ICC_STATE);
            int phoneId = intent.getIntExtra(PhoneConstants.PHONE_KEY,
                    SubscriptionManager.INVALID_SUBSCRIPTION_ID);
            if (phoneId != mPhoneId) {
                return;
            }
            // A null state string makes the String switch throw NullPointerException, which the
            // catch below logs. Every state not listed, such as ABSENT, cancels the countdown.
            switch (simStatus) {
                case IccCardConstants.INTENT_VALUE_ICC_IMSI:
                case IccCardConstants.INTENT_VALUE_ICC_LOADED:
                case IccCardConstants.INTENT_VALUE_ICC_PRESENT:
                case IccCardConstants.INTENT_VALUE_ICC_READY:
                case IccCardConstants.INTENT_VALUE_ICC_UNKNOWN:
                    // UNKNOWN is grouped with the ready states, so it also starts the countdown.
                    if (!isApmMode && !mIsSaRegister) {
                        startRatFallBackChecking("SIM READY");
                    }
                    break;
                default:
                    removeFallBackChecking("SIM ABSENT");
                    break;
            }
        } catch (Exception e) {
            loge("onSimStateChanged error, e: " + e);
        }
    }

    protected void onNetworkModeChanged(Message msg) {
        int networkMode = Phone.PREFERRED_NT_MODE;
        int subId = OplusNrUtils.getSubIdForPhone(mPhoneId);
        SubscriptionController subContrl = SubscriptionController.getInstance();
        try {
            // An active subscription reads its own key, defaulting to Phone.PREFERRED_NT_MODE when
            // unset. Otherwise the per-phone entry of the shared key is read at index mPhoneId.
            if (subContrl.isActiveSubId(subId)) {
                logd("onNetworkModeChanged: subId: " + subId + " is active");
                networkMode =  Settings.Global.getInt(mContext.getContentResolver(),
                        Settings.Global.PREFERRED_NETWORK_MODE + subId, Phone.PREFERRED_NT_MODE);
            } else {
                logd("onNetworkModeChanged: default network mode");
                networkMode =  TelephonyManager.getIntAtIndex(mContext.getContentResolver(),
                         Settings.Global.PREFERRED_NETWORK_MODE, mPhoneId);
            }
        } catch (Settings.SettingNotFoundException e) {
            loge("onNetworkModeChanged: SettingNotFoundException e:" + e);
            networkMode = Phone.PREFERRED_NT_MODE;
        } catch (Exception e) {
            loge("onNetworkModeChanged: Exception e:" + e);
            networkMode = Phone.PREFERRED_NT_MODE;
        }
        logi("onNetworkModeChanged: " + networkMode);
        // Like SIM READY, a 5G mode starts nothing while registered on NR or in airplane mode.
        if (!isNetworkModeSupportNr(networkMode)) {
            removeFallBackChecking("NETWORK TYPE CHANGE TO NON-5G MODE");
        } else if (!isApmMode && !mIsSaRegister) {
            startRatFallBackChecking("NETWORK TYPE CHANGE TO 5G MODE");
        }
    }

    protected boolean isNetworkModeSupportNr(int networkMode) {
        // Relies on every NR-capable mode constant being numbered at or above
        // NETWORK_MODE_NR_ONLY; the recovery control uses the same comparison.
        return (networkMode >= RILConstants.NETWORK_MODE_NR_ONLY);
    }

    private void serviceStateChanged(int phoneId, ServiceState oldSs, ServiceState newSs) {
        if (mPhoneId != phoneId) {
            return;
        }

        // Test cards neither start nor cancel the countdown through RAT changes, and mIsSaRegister
        // is not updated for them.
        if (mINrModeMgr.isTestCardByPhoneId(mPhoneId)) {
            if (DBG) {
                logd("serviceStateChanged: test sim");
            }
            return;
        }

        int oldVoiceRat = oldSs.getRilVoiceRadioTechnology();
        int newVoiceRat = newSs.getRilVoiceRadioTechnology();
        logd("serviceStateChanged: rat switch from "
                + ServiceState.rilRadioTechnologyToString(oldVoiceRat) + " -> "
                + ServiceState.rilRadioTechnologyToString(newVoiceRat));

        // Only the NR-to-non-NR edge while marked registered counts. For example, NR -> LTE starts
        // a countdown once, and a later LTE -> UMTS change does nothing because mIsSaRegister is
        // already false. In airplane mode the flag still clears, but no countdown starts.
        if (oldVoiceRat == ServiceState.RIL_RADIO_TECHNOLOGY_NR && newVoiceRat != ServiceState.RIL_RADIO_TECHNOLOGY_NR && mIsSaRegister) {
            mIsSaRegister = false;
            if (!isApmMode) {
                startRatFallBackChecking("NR FALLBACK");
            }
        }
        // Entering NR from any other RAT cancels a pending countdown and marks the phone
        // registered.
        if (oldVoiceRat != ServiceState.RIL_RADIO_TECHNOLOGY_NR && newVoiceRat == ServiceState.RIL_RADIO_TECHNOLOGY_NR && !mIsSaRegister) {
            mIsSaRegister = true;
            removeFallBackChecking("NR FORWARD");
        }
    }

    private void startRatFallBackChecking(String reason) {
        startRatFallBackChecking(mDisableSaTimer, reason);
    }

    private void startRatFallBackChecking(long timer, String reason) {
        if (this.mINrModeMgr.isTestCardByPhoneId(this.mPhoneId)) {
            if (DBG) {
                logd("Test sim, do not do any fall back check");
            }
            return;
        }
        // A pending countdown is never restarted, so its deadline stays at the first trigger plus
        // the delay. For example, SIM READY followed one minute later by a 5G mode change still
        // fires 10 minutes after SIM READY.
        if (!hasMessages(EVENT_SA_REG_TIMEOUT)) {
            // Logged in seconds, so the default 600000 ms shows as 600.
            logi("startRatFallBackChecking: after " + timer / SEC_TO_MS + " sec to disable SA, reason: " + reason);
            sendMessageDelayed(obtainMessage(EVENT_SA_REG_TIMEOUT), timer);
        }
    }

    private void removeFallBackChecking(String reason) {
        // Without a pending message nothing happens, so a reason is logged only when a countdown
        // was actually cancelled.
        if (hasMessages(EVENT_SA_REG_TIMEOUT)) {
            logi("removeFallBackChecking: reason: " + reason);
            removeMessages(EVENT_SA_REG_TIMEOUT);
        }
    }

    public void setRegTimeoutCtrlRusSwitch(boolean enabled) {
        logi("setRegTimeoutCtrlRusSwitch: enabled = " + enabled);
        // Stored before registering because registerDeviceStateChange checks this flag.
        mSaRegTimeoutCtrl = enabled;
        if (enabled) {
            registerDeviceStateChange();
        } else {
            unregisterDeviceStateChange();
        }
    }

    public void setRegTimeoutCtrlTime(int time) {
        logi("setRegTimeoutTimerRusSwitch: satime = " + time);
        // Minutes to milliseconds, e.g. 5 gives 300000 ms. Only countdowns started afterwards use
        // it, since a queued message keeps its original delay.
        mDisableSaTimer = time * MIN_TO_MS;
    }

    private void checkNrModeChange(int nrMode) {
        if (!mIsStateRegistered) {
            logd("checkNrModeChange: service did not initial, skip");
            return;
        }

        if (mINrModeMgr.isTestCardByPhoneId(mPhoneId)) {
            if (DBG) {
                logd("checkNrModeChange: test sim");
            }
            return;
        }
        logi("checkNrModeChange: " + nrMode);
        // SA on during airplane mode neither starts nor cancels the timer, nor starts it while
        // registered on NR.
        if (OplusNrUtils.isSaModeEnabled(nrMode) && !isApmMode && !mIsSaRegister) {
            startRatFallBackChecking("NR TRUNED ON");
        } else if (!OplusNrUtils.isSaModeEnabled(nrMode)) {
            removeFallBackChecking("NR TURNED OFF");
        }
    }

    public void onNrModeChanged(int phoneId, int nrMode, OplusNrModeChangeType chgType) {
        if (phoneId != mPhoneId) {
            return;
        }
        checkNrModeChange(nrMode);
    }

    public void onNrModeChanged(int nrMode, OplusNrModeChangeType chgType) {
        // This overload carries no phone id, so only the instance whose phone is the default data
        // phone, per getPhoneIdForDds, applies it.
        if (mPhoneId != mINrModeMgr.getPhoneIdForDds()) {
            return;
        }
        checkNrModeChange(nrMode);
    }

    public void onGetNrModeDone(Message msg) {

    }

    public void onSetNrModeDone(Message msg) {

    }

    private void logd(String msg) {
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
