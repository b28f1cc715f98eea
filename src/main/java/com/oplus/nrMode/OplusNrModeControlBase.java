/*
 * Base for NR mode controllers: a Handler that checks and sends NR mode requests to the telephony
 * NR mode manager and routes the replies back. The constructor looks up the manager, registers
 * itself with OplusNrModeCenter and subscribes to APM and game-space changes, whose handlers keep
 * isApmMode and isGameSpace current. Each setNrMode overload first asks canSetNrMode, then hands
 * the manager a message carrying the requested mode. The reply arrives in handleMessage, which on
 * success reports the mode to the center with this controller's change type and then calls the
 * subclass hook onSetNrModeDone.
 */
package com.oplus.nrMode;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.internal.telephony.IOplusNrModeManager;
import com.android.internal.telephony.OplusTelephonyFactory;

public abstract  class OplusNrModeControlBase extends Handler {
    private final String TAG = "OplusNrModeControlBase";

    /**
     * Read once at class load from the NR test mode flag; when true, test SIMs are not blocked in
     * canSetNrMode.
     */
    private static final boolean DBG = OplusNrPlugInUtils.isInNrTestMode();

    public Context mContext;
    public OplusNrModeChangeType mChgType;
    /**
     * Runtime simple name of the concrete subclass, used as the source label in events logged to
     * the center.
     */
    public String mMySelf;
    public IOplusNrModeManager mINrModeMgr;

    /**
     * Message codes handled in handleMessage; any other what reaching it falls to the default
     * branch and is ignored.
     */
    private final int EVENT_SET_NR_MODE_DONE = 1000;
    private final int EVENT_GET_NR_MODE_DONE = 1001;
    private final int EVENT_APM_CHANGED = 1002;

    private final int EVENT_GAME_SPACE_CHANGE = 1003;

    /**
     * Set by the failing check in canSetNrMode and never cleared on success, so it keeps the last
     * refusal.
     */
    public String mReason = "";

    /**
     * -1 means no specific phone: set replies are then reported to the center without a phone id,
     * and the test-SIM check is asked about -1.
     */
    public int mPhoneId = -1;

    /**
     * Updated by onApmChanged; while true every setNrMode request is refused.
     */
    public boolean isApmMode = false; //Default we have no apm mode

    /**
     * Updated by onGameSpaceChanged; canSetNrMode logs it but does not decide on it.
     */
    public boolean isGameSpace = false;

    public OplusNrModeControlBase(Context context, Looper looper, OplusNrModeChangeType type) {
        super(looper);

        this.mContext = context;
        this.mChgType = type;

        mMySelf = this.getClass().getSimpleName();

        OplusNrLog.d(TAG, "mChgType = " + mChgType + " mMySelf = " + mMySelf);

        // Fetched from the telephony factory with no arguments; every set, get and check in this
        // class goes through it.
        mINrModeMgr = (IOplusNrModeManager) OplusTelephonyFactory.getInstance()
                .getFeature(IOplusNrModeManager.DEFAULT, new Object[]{});

        // Hands this instance to the center, which calls onNrModeChanged back; the two
        // subscriptions deliver EVENT_APM_CHANGED and EVENT_GAME_SPACE_CHANGE to this handler's
        // looper.
        OplusNrModeCenter.getInstance().registerNrModeChanged(this);

        OplusNrBroadCastReceiver.getInstance().registerForApmChanged(this, EVENT_APM_CHANGED, null);
        OplusNrBroadCastReceiver.getInstance().registerForGameSpaceChanged(this,EVENT_GAME_SPACE_CHANGE,null);
    }

    @Override
    public void handleMessage(Message msg) {
        OplusNrLog.d(TAG , "handleMessage = " + msg.what  + " chgType = " + mChgType);
        switch (msg.what) {
            case EVENT_SET_NR_MODE_DONE:{
                AsyncResult arNrMode = (AsyncResult) msg.obj;
                if (arNrMode.exception == null) {
                    // The requested mode is read back from userObj, not from result; the center
                    // hears of it only when there is no exception, but onSetNrModeDone runs either
                    // way so subclasses also see failures.
                    int nwMode = (int) arNrMode.userObj;
                    if (mPhoneId == -1) {
                        OplusNrModeCenter.getInstance().notifyNrModeChanged(nwMode,mChgType);
                    } else {
                        OplusNrModeCenter.getInstance().notifyNrModeChanged(mPhoneId,nwMode,mChgType);
                    }
                }
                onSetNrModeDone(msg);
                break;
            }
            case EVENT_GET_NR_MODE_DONE: {
                OplusNrLog.d(TAG , "onGetNrModeDone");
                onGetNrModeDone(msg);
                break;
            }
            case EVENT_APM_CHANGED: {
                onApmChanged(msg);
                break;
            }
            case EVENT_GAME_SPACE_CHANGE:{
                onGameSpaceChanged(msg);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The done hooks get the raw reply Message; the onNrModeChanged pair is called by the center,
     * with or without a phone id.
     */
    abstract public void onGetNrModeDone(Message msg);
    abstract public void onSetNrModeDone(Message msg);
    abstract public void onNrModeChanged(int phoneId, int topSub, OplusNrModeChangeType type);
    abstract public void onNrModeChanged(int topSub, OplusNrModeChangeType type);

    public OplusNrModeChangeType getChgType() {
        return mChgType;
    }

    /**
     * Checks run in this order and the first that fails sets mReason and returns false. Example:
     * getUserPreferAutoMode() returns 1, so isAuto is true, and getAutoNrMode() returns 2; the
     * result is false with reason SA_ONLY even while a call is active.
     */
    public boolean canSetNrMode() {
        boolean isAuto = mINrModeMgr.getUserPreferAutoMode() > 0;
        boolean isTestSim = mINrModeMgr.isTestCardByPhoneId(mPhoneId);
        boolean isCallActivity = mINrModeMgr.isCallActivity(mContext);
        int userMode = mINrModeMgr.getUserPreferNrMode();
        int autoNrMode = mINrModeMgr.getAutoNrMode();

        OplusNrLog.d(TAG, "canSetNrMode :  isAuto = " + isAuto +
                " isCallActivity = " + isCallActivity +
                " isGameSpace = " + isGameSpace +
                " isTestSim = " + isTestSim +
                " autoNrMode = " + autoNrMode +
                " userMode = " + userMode +
                " isApmMode = " + isApmMode);

        // Mode 2 is the value this code labels SA_ONLY; isAuto picks which preference is compared,
        // autoNrMode in auto mode and userMode otherwise.
        if(( isAuto && autoNrMode == 2 ) || (!isAuto && userMode == 2)){
            OplusNrLog.d(TAG, "Currently we working on SA_ONLY");
            mReason = "SA_ONLY";
            return false;
        }

        if (isCallActivity) {
            OplusNrLog.d(TAG, "Currently we working on call");
            mReason = "IN_CALL";
            return false;
        }

        if (isApmMode) {
            OplusNrLog.d(TAG, "Currently we working on APM");
            mReason = "IN_APM";
            return false;
        }

        // The non-short-circuit & on two plain booleans gives the same result as &&; test SIMs
        // block only outside NR test mode.
        if (!DBG & isTestSim) {
            OplusNrLog.d(TAG, "Currently we working on Test Sim");
            mReason = "TEST_SIM";
            return false;
        }
        return true;
    }

    /**
     * Default no-op, called by the two setNrMode forms without an immediately flag after a
     * refusal; subclasses can override it to react.
     */
    public void onCannotSetNrMode() {
        return;
    }

    /**
     * A refusal is logged to the center under mMySelf with mReason. Otherwise msg.obj carries the
     * mode and the reply returns to handleMessage as EVENT_SET_NR_MODE_DONE.
     */
    public void setNrMode(int nrMode) {
        if (!canSetNrMode()) {
            OplusNrModeCenter.getInstance().addNrModeChangedEvent(mPhoneId,
                    mMySelf," Cann't Set NrMode for Reason " + mReason);
            onCannotSetNrMode();
            return;
        }

        OplusNrLog.d(TAG, "setNrMode = " + nrMode + " for reason " + mChgType);
        Message msg = obtainMessage(EVENT_SET_NR_MODE_DONE);
        msg.obj = nrMode;
        mINrModeMgr.setNrMode(nrMode, msg);
    }

    /**
     * Like setNrMode(int) but passes immediately on to the manager; a refusal here returns without
     * logging to the center or calling onCannotSetNrMode.
     */
    public void setNrMode(int nrMode, boolean immediately) {
        if (!canSetNrMode()) {
            return;
        }
        OplusNrLog.d(TAG, "setNrMode = " + nrMode + " for reason " + mChgType + (immediately ? " right now." : " can delay."));
        Message msg = obtainMessage(EVENT_SET_NR_MODE_DONE);
        msg.obj = nrMode;
        mINrModeMgr.setNrMode(nrMode, msg, immediately);
    }

    /**
     * Targets the given phoneId, yet canSetNrMode still asks about the test SIM for mPhoneId; the
     * refusal event is logged under phoneId.
     */
    public void setNrMode(int phoneId, int nrMode) {
        if (!canSetNrMode()) {
            OplusNrModeCenter.getInstance().addNrModeChangedEvent(phoneId,
                    mMySelf," Cann't Set NrMode for Reason " + mReason);
            onCannotSetNrMode();
            return;
        }

        OplusNrLog.d(TAG, "setNrMode = " + nrMode + " for reason " + mChgType + " in phoneId = " + phoneId);
        Message msg = obtainMessage(EVENT_SET_NR_MODE_DONE);
        msg.obj = nrMode;
        mINrModeMgr.setNrMode(phoneId, nrMode, msg);
    }

    public void setNrMode(int phoneId, int nrMode, boolean immediately) {
        if (!canSetNrMode()) {
            return;
        }
        OplusNrLog.d(TAG, "setNrMode = " + nrMode + " for reason " + mChgType + " in phoneId = " + phoneId + (immediately ? " right now." : " can delay."));
        Message msg = obtainMessage(EVENT_SET_NR_MODE_DONE);
        msg.obj = nrMode;
        mINrModeMgr.setNrMode(phoneId, nrMode, msg, immediately);
    }

    /**
     * Gated by the center's getNrModeChangedAllow flag instead of canSetNrMode, and no reply
     * message is passed, so this call yields no EVENT_SET_NR_MODE_DONE.
     */
    public void disableSaForDds() {
        if(!OplusNrModeCenter.getInstance().getNrModeChangedAllow()){
            OplusNrModeCenter.getInstance().addNrModeChangedEvent(mPhoneId,
                    mMySelf,"disable Sa not allow");
            return;
        }
        OplusNrModeCenter.getInstance().addNrModeChangedEvent(mPhoneId,
                mMySelf,"disableSaForDds");
        mINrModeMgr.disableSaForDds();
    }

    /**
     * Mode 1 is what each disable-SA helper sends; all of them go through canSetNrMode.
     */
    public void disableSa(boolean immediately) {
        setNrMode(1, immediately);
    }

    public void disableSaForPhone(int phoneId) {
        setNrMode(phoneId, 1);
    }

    public void disableSaForPhone(int phoneId, boolean immediately) {
        setNrMode(phoneId, 1, immediately);
    }

    /**
     * Not gated by canSetNrMode; the reply goes only to onGetNrModeDone and is not reported to the
     * center.
     */
    public void getNrMode(int phoneId) {
        Message msg = obtainMessage(EVENT_GET_NR_MODE_DONE);
        OplusNrLog.d(TAG, "getNrMode for phone " + phoneId);
        mINrModeMgr.getNrMode(phoneId, msg);
    }

    public int getPhoneId() {
        return mPhoneId;
    }

    public void onApmChanged(Message msg){
        // A null or non-boolean result is caught here and leaves isApmMode as it was.
        try {
            AsyncResult arNrFlag  = (AsyncResult)msg.obj;
            isApmMode = (boolean) arNrFlag.result;
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onGameSpaceChanged(Message msg) {
        // Unlike onApmChanged, a null or non-boolean result here throws out of handleMessage.
        AsyncResult arNrFlag  = (AsyncResult)msg.obj;
        isGameSpace = (boolean) arNrFlag.result;
    }
}
