/*
 * Watches IMS registration and the data radio technology of one phone, and turns SA off for that
 * phone when data has been on NR without IMS registration for mImsCtrlTime. IMS registration
 * callbacks set a synchronized flag and post EVENT_IMS_REGISTERED or EVENT_IMS_UNREGISTERED to
 * this handler. The service-state listener sets mRilDataRat and schedules or cancels the delayed
 * EVENT_IMS_TRY_DISABLE_SA itself. When that message fires, getNrMode is called, and
 * onGetNrModeDone disables SA only if the reported modem mode has SA enabled and mImsSwitcher is
 * still true.
 */
package com.oplus.nrMode.ims;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Looper;
import android.os.Message;
import android.telephony.ServiceState;
import android.telephony.ims.ImsReasonInfo;
import android.telephony.ims.RegistrationManager;

import com.android.ims.FeatureConnector;
import com.android.ims.ImsException;
import com.android.ims.ImsManager;
import com.android.internal.telephony.IOplusNetworkManager;
import com.android.internal.telephony.IOplusSsChangedListener;
import com.android.internal.telephony.OplusFeature;
import com.android.internal.telephony.OplusSsChangedListener;
import com.android.internal.telephony.OplusTelephonyFactory;
import com.android.internal.telephony.nrNetwork.OplusNrUtils;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;

public class OplusNrModeImsControl extends OplusNrModeControlBase {

    private final String TAG = "OplusNrModeImsControl";

    /**
     * Message codes for handleMessage; 102 is the delayed SA check, which registration, loss of
     * service or leaving NR cancels.
     */
    private final int EVENT_IMS_REGISTERED = 100;
    private final int EVENT_IMS_UNREGISTERED = 101;
    private final int EVENT_IMS_TRY_DISABLE_SA = 102;

    /**
     * Gates every scheduling of the SA check and the final disable; when it is turned off, an
     * already queued check still fires but no longer disables SA.
     */
    private boolean mImsSwitcher = true;
    /**
     * Delay in milliseconds before the SA check runs; the default is 60 * 1000 = 60000 ms, which
     * is one minute.
     */
    private int mImsCtrlTime = 60 * 1000;

    /**
     * Starts at 0, so isRilDataNrRat is false until the first service-state update arrives.
     */
    private int mRilDataRat = 0;
    private int mOldRilDataRat = 0;

    private ImsManager mImsManager = null;

    public OplusNrModeImsControl(int phoneId, Context context,
            Looper looper, OplusNrModeChangeType chgType) {
        super(context, looper, chgType);
        mPhoneId = phoneId;
        // With this feature flag set the control starts disabled, and setImsCtrlSwitch(true) can
        // enable it later.
        if (OplusFeature.OPLUS_FEATURE_SMARTSA_DEFAULT_OFF_RUS_ON) {
            mImsSwitcher = false;
            logd("OplusNrModeImsControl if usku/ust just turn off this feature. Turn on by rus ");
        }
        // Init Ims Service
        mImsManagerConnector = ImsManager.getConnector(context, phoneId, TAG + phoneId,
                new FeatureConnector.Listener<ImsManager>() {
                    @Override
                    public void connectionReady(ImsManager manager, int subId) {
                        logd("Ims Service Connect Ready subId :" + subId);
                        mImsManager = manager;
                        startToListenImsRegState();
                    }

                    @Override
                    public void connectionUnavailable(int reason) {
                        logd("Ims Service Connect Unavailable");
                        stopToListenImsRegState();
                    }
                }, context.getMainExecutor());
        mImsManagerConnector.connect();
        // Registers the service-state listener, which drives both the scheduling and the
        // cancelling of the SA check.
        registerToSsChanged();
        logd("OplusNrModeImsControl Created");
    }


    @Override
    public void onNrModeChanged(int phoneId, int value, OplusNrModeChangeType chgType) {
    }

    @Override
    public void onNrModeChanged(int value, OplusNrModeChangeType chgType) {
    }

    @Override
    public void handleMessage(Message msg) {
        logd("handleMessage " + msg.what);
        switch (msg.what) {
            case EVENT_IMS_REGISTERED:
                onImsReg(msg);
                break;
            case EVENT_IMS_UNREGISTERED:
                onImsUnReg();
                break;
            case EVENT_IMS_TRY_DISABLE_SA:
                onTryDisableSAForImsRegFailure();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Runs when the delayed check fires; it only requests the current mode, and the SA decision
     * follows from the reply.
     */
    private void onTryDisableSAForImsRegFailure() {
        logd("onTryDisableSAForImsRegFailure");
        getNrMode(mPhoneId);
    }

    @Override
    public void onGetNrModeDone(Message msg) {
        try {
            AsyncResult ar = (AsyncResult) msg.obj;
            if (ar != null) {
                int modemMode = ((int[]) ar.result)[0];
                logd("onGetNrModeDone modemMode = " + modemMode);
                if (OplusNrUtils.isSaModeEnabled(modemMode) && mImsSwitcher) {
                    disableSaForPhone(mPhoneId);
                }
            }
        } catch (Exception e) {
            loge("onGetNrModeDone, e: " + e);
        }
    }

    @Override
    public void onSetNrModeDone(Message msg) {
    }

    private boolean isRilDataNrRat() {
        return mRilDataRat == ServiceState.RIL_RADIO_TECHNOLOGY_NR;
    }

    /**
     * Written by registration callbacks and read by the service-state listener, so the two
     * accessors are synchronized; it starts false, so reaching NR before the first callback counts
     * as unregistered.
     */
    private boolean isImsRegistered;

    private synchronized void setImsRegState(boolean enabled) {
        logd("setImsRegState : enabled = " + enabled);
        isImsRegistered = enabled;
    }

    private synchronized boolean isImsRegistered() {
        logd("isImsRegistered : " + isImsRegistered);
        return isImsRegistered;
    }

    private void onImsUnReg() {
        logd("onImsUnReg isRilDataNrRat = " + isRilDataNrRat());
        // Schedules the check only while data is on NR; any message already queued is left in
        // place.
        if (mImsSwitcher && isRilDataNrRat()) {
            sendEmptyMessageDelayed(EVENT_IMS_TRY_DISABLE_SA, mImsCtrlTime);
        }
    }

    private void onImsReg(Message msg) {
        logd("onImsReg");
        // A successful registration cancels any pending SA check.
        if (hasMessages(EVENT_IMS_TRY_DISABLE_SA)) {
            removeMessages(EVENT_IMS_TRY_DISABLE_SA);
        }
    }

    /**
     * Each callback updates the flag at once and posts a message, so that the scheduling work runs
     * on this handler's looper.
     */
    private final RegistrationManager.RegistrationCallback mImsRegistrationCallback =
            new RegistrationManager.RegistrationCallback() {
        @Override
        public void onRegistered(int imsTransportType) {
            setImsRegState(true);
            sendEmptyMessage(EVENT_IMS_REGISTERED);
        }

        @Override
        public void onUnregistered(ImsReasonInfo info) {
            setImsRegState(false);
            sendEmptyMessage(EVENT_IMS_UNREGISTERED);
        }
    };

    public void stopToListenImsRegState() {
        if (mImsManager != null) {
            mImsManager.close();
        }
        mImsManager = null;
    }

    public void startToListenImsRegState() {
        if (mImsManager != null) {
            logd("startToListenImsRegState: addRegistrationCallback");
            try {
                // If adding the callback fails, the exception is only printed, and no registration
                // events will arrive.
                mImsManager.addRegistrationCallback(mImsRegistrationCallback, mContext.getMainExecutor());
            } catch (ImsException e) {
                e.printStackTrace();
            }
        }
    }

    private void registerToSsChanged() {
        IOplusNetworkManager impl = (IOplusNetworkManager) OplusTelephonyFactory.getInstance()
                .getFeature(IOplusNetworkManager.DEFAULT);
        impl.registerServiceStateChanged(mSsListener);
    }

    private final IOplusSsChangedListener mSsListener =
            new OplusSsChangedListener() {
                @Override
                public void onServiceStateChanged(int phoneId,
                        ServiceState oldSs, ServiceState newSs) {
                    // One listener sees every phone; events for other phone ids are ignored.
                    if (phoneId != mPhoneId)
                        return;

                    boolean isOutOfService = newSs.getState() == ServiceState.STATE_OUT_OF_SERVICE;
                    // Losing service cancels the pending check, but the RAT handling below still
                    // runs for the same event.
                    if (isOutOfService && mImsSwitcher) {
                        logd("STATE_OUT_OF_SERVICE");
                        if (hasMessages(EVENT_IMS_TRY_DISABLE_SA)) {
                            removeMessages(EVENT_IMS_TRY_DISABLE_SA);
                        }
                    }
                    mRilDataRat = newSs.getRilDataRadioTechnology();
                    mOldRilDataRat =  oldSs.getRilDataRadioTechnology();

                    logd("Data Rat : " + mOldRilDataRat + " -> " + mRilDataRat);
                    // Trace: data goes from LTE (14) to NR (20) while unregistered, so any old
                    // check is replaced by a new one delayed by mImsCtrlTime; NR to NR matches
                    // neither branch and leaves a queued check alone.
                    if (mOldRilDataRat != ServiceState.RIL_RADIO_TECHNOLOGY_NR
                            && mRilDataRat == ServiceState.RIL_RADIO_TECHNOLOGY_NR) {
                        if (!isImsRegistered()) {
                            logd("newSS on NR but no IMS");
                            if (mImsSwitcher) {
                                if (hasMessages(EVENT_IMS_TRY_DISABLE_SA)) {
                                    removeMessages(EVENT_IMS_TRY_DISABLE_SA);
                                }
                                sendEmptyMessageDelayed(EVENT_IMS_TRY_DISABLE_SA,
                                        mImsCtrlTime);
                            }
                        }
                    } else if (mRilDataRat != ServiceState.RIL_RADIO_TECHNOLOGY_NR) {
                        if (mImsSwitcher) {
                            logd("newSS NoT on NR");
                            if (hasMessages(EVENT_IMS_TRY_DISABLE_SA)) {
                                removeMessages(EVENT_IMS_TRY_DISABLE_SA);
                            }
                        }
                    }
                }
            };

    private final FeatureConnector<ImsManager> mImsManagerConnector;

    public void setImsCtrlSwitch(boolean enabled) {
        mImsSwitcher = enabled;
    }

    /**
     * Takes minutes: time = 2 gives 120000 ms, and any time above 35791 overflows int into a
     * negative value, which Handler treats as no delay.
     */
    public void setImsCtrlTime(int time) {
        mImsCtrlTime = time * 60 * 1000;
    }

    private void logd(String s) {
        OplusNrLog.d(TAG, mPhoneId, s);
    }

    private void loge(String s) {
        OplusNrLog.e(TAG, mPhoneId, s);
    }
}
