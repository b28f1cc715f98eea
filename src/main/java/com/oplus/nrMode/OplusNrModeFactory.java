/*
 * Builds the NR mode controllers behind IOplusNrModePlugIn and routes the plug-in's calls to them.
 * The constructor sizes the per-phone arrays from the phone count and copies the build-time
 * feature flags. initialOnce must then run once. It starts a shared background looper, loads the
 * plug-in APK's resources into OplusNrModeCenter, clears every flag in lab test mode, and creates
 * the controllers: device-wide ones only when their flag is set, per-phone ones for each slot.
 * After that, the public methods forward through getters that return null while a flag is off, so
 * the call is skipped or a default is returned.
 */
package com.oplus.nrMode;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IOplusNrModePlugIn;
import com.android.internal.telephony.OplusFeature;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nrMode.behavior.OplusNrModeScreenControl;
import com.oplus.nrMode.call.OplusNrModeCallControl;
import com.oplus.nrMode.data.OplusGameBackOffSa;
import com.oplus.nrMode.dump.OplusNrModeDumpControl;
import com.oplus.nrMode.ims.OplusNrModeImsControl;
import com.oplus.nrMode.loc.OplusNrModeCityControl;
import com.oplus.nrMode.reg.OplusNrModeApmControl;
import com.oplus.nrMode.reg.OplusNrModeNwRejControl;
import com.oplus.nrMode.reg.OplusNrModeRatControl;
import com.oplus.nrMode.reg.OplusNrModeRecoveryControl;
import com.oplus.nrMode.reg.OplusNrModeRegTimeoutControl;
import com.oplus.nrMode.reg.OplusNrModeTacControl;
import com.oplus.nrMode.reg.OplusNrModeTimeControl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class OplusNrModeFactory extends Handler implements IOplusNrModePlugIn {
    private static final String TAG = "OplusNrModeControlFactory";
    /**
     * Feature switches copied from OplusFeature in the constructor; initialOnce clears all of them
     * in lab test mode, and after that only mCallCtrlFtr is written again, by FeatureObserver.
     */
    private boolean mTacCtrlFtr;
    private boolean mRatCtrlFtr;
    private boolean mCityCtrlFtr;
    private boolean mDumpCtrlFtr;
    private boolean mApmCtrlFtr;
    private boolean mPipoCtrlFtr;
    private boolean mCallCtrlFtr;
    private boolean mImsCtrlFtr;
    private boolean mTimeCtrlFtr;
    private boolean mSaRegTimeoutFtr;
    private boolean mScreenCtrlFtr;
    private boolean mDataCallCtrlFtr;
    private boolean mNwRejCtrlFtr;
    private boolean mGameSaCtrlFtr;
    private boolean mRecoveryCtrlFtr;
    private Resources mResource = null;
    /**
     * Per-phone arrays of length mPhoneNums; entries for flag-gated controllers stay null when
     * their flag was off during initialOnce.
     */
    private OplusNrModeTacControl[] mTacCtrl;
    private OplusNrModeRatControl[] mRatCtrl;
    private OplusNrModeCallControl[] mCallCtrl;
    private OplusNrModeImsControl[] mImsCtrl;
    private OplusNrModeTimeControl[] mTimeCtrl;
    private OplusNrModeRegTimeoutControl[] mRegTimeoutCtrl;
    private OplusNrModeScreenControl[] mScreenCtrl;
    private OplusNrModeNwRejControl[] mNwRejCtrl;
    /**
     * Device-wide controllers, null until initialOnce runs and null afterwards unless their flag
     * was set at that time.
     */
    private OplusNrModeApmControl mApmCtrl;
    private OplusNrModeDumpControl mDumpCtrl;
    private OplusNrModeCityControl mCityCtrl;
    private OplusGameBackOffSa mDataGameCtrl;
    private OplusNrModeRecoveryControl mRecoveryCtrl;
    private Context mContext;
    private Looper mLooper;
    /**
     * Read once in the constructor; every per-phone array and loop uses it, so valid phone ids run
     * from 0 to mPhoneNums - 1.
     */
    private int mPhoneNums;
    private HandlerThread mHt;

    /**
     * Used both to register FeatureObserver and, inside it, to check whether each reported feature
     * is present.
     */
    private OplusFeatureConfigManager mOplusFeatureConfigManager =
                                      OplusFeatureConfigManager.getInstacne();
    private FeatureObserver mObserver = new FeatureObserver();
    /**
     * Feature names handed to registerFeatureObserver in initialOnce; the static block fills it
     * once, at class load.
     */
    private static final List<String> sFeatureList = new ArrayList<String>();

    /**
     * When this persistent property is true, initialOnce turns every feature switch off before any
     * controller is built.
     */
    private static final String PERSIST_CONFIG_LAB_TEST_KEY = "persist.sys.oplus.lab_test_mode";

    public OplusNrModeFactory() {
        // The phone count is fixed here, so the array sizes never follow a later change in slot
        // count.
        mPhoneNums = TelephonyManager.getDefault().getPhoneCount();
        mTacCtrl = new OplusNrModeTacControl[mPhoneNums];
        mRatCtrl = new OplusNrModeRatControl[mPhoneNums];
        mCallCtrl = new OplusNrModeCallControl[mPhoneNums];
        mImsCtrl = new OplusNrModeImsControl[mPhoneNums];
        mTimeCtrl = new OplusNrModeTimeControl[mPhoneNums];
        mRegTimeoutCtrl = new OplusNrModeRegTimeoutControl[mPhoneNums];
        mScreenCtrl = new OplusNrModeScreenControl[mPhoneNums];
        mNwRejCtrl = new OplusNrModeNwRejControl[mPhoneNums];
        // These are only snapshots; initialOnce may still clear them before any controller exists.
        mCityCtrlFtr = OplusFeature.OPLUS_FEATURE_LOC_CONTROL_SWITCH;
        mDumpCtrlFtr = OplusFeature.OPLUS_FEATURE_DISABLE_NR5G_CAUSE_5G_DUMP;
        mRatCtrlFtr = OplusFeature.OPLUS_FEATURE_SA_RAT_CONTROL;
        mTacCtrlFtr = OplusFeature.OPLUS_FEATURE_SA_TAC_CONTROL;
        mApmCtrlFtr = OplusFeature.OPLUS_FEATURE_SA_APM_CONTROL;
        mPipoCtrlFtr = OplusFeature.OPLUS_FEATURE_SA_PINGPONG_CONTROL_EABLED;
        mCallCtrlFtr = OplusFeature.OPLUS_FEATURE_SA_CALL_CONTROL_EABLED;
        mImsCtrlFtr = OplusFeature.OPLUS_FEATURE_SA_IMS_CONTROL;
        mTimeCtrlFtr = OplusFeature.OPLUS_FEATURE_SA_TIME_CONTROL;
        mSaRegTimeoutFtr = OplusFeature.OPLUS_FEATURE_SA_REG_TIMEOUT_CONTROL_ENABLED;
        mScreenCtrlFtr = OplusFeature.OPLUS_FEATURE_SA_SCREEN_OFF_DISABLE_SA_ENABLED;
        mDataCallCtrlFtr = OplusFeature.OPLUS_FEATURE_SA_DATA_CALL_CONTROL_DISABLED;
        mNwRejCtrlFtr = OplusFeature.OPLUS_FEATURE_SA_BACKOFF_SA_CAUSE_NETWORK_REJECT;
        mGameSaCtrlFtr = OplusFeature.OPLUS_FEATURE_GAME_BACKOFF_SA;
        mRecoveryCtrlFtr = OplusFeature.OPLUS_FEATURE_RECOVERY_NRMODE;

    }

    static {
           // The single feature watched at run time; its presence makes FeatureObserver set
           // mCallCtrlFtr to false.
           sFeatureList.add("oplus.software.radio.sa_call_control_disabled");
    }

    /**
     * Lazily creates and starts the thread on first use, so repeated calls share one looper; start
     * must come before getLooper, which waits until the thread's looper is ready.
     */
    private HandlerThread getHandlerThread() {
        if (mHt == null) {
            mHt = new HandlerThread(TAG);
            mHt.start();
        }

        return mHt;
    }

    public void initialOnce(Context con, String plugInApk) {
        OplusNrLog.d(TAG, "initialing NrMode Controllers");
        mContext = con;
        // Every controller created below is given this same looper.
        mLooper = getHandlerThread().getLooper();
        // Must run before OplusNrModeCenter.getInstance() is used for XML parsing here and for the
        // event methods at the end of the class.
        OplusNrModeCenter.init(con);
        try {
            // addAssetPath is reached by reflection to load the plug-in APK path into a fresh
            // AssetManager; the Resources reuse the host context's display metrics and
            // configuration.
            AssetManager asset = new AssetManager();
            Method method = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            method.invoke(asset, plugInApk);
            mResource = new Resources(asset, con.getResources().getDisplayMetrics(),
                              con.getResources().getConfiguration());
            OplusNrModeCenter.getInstance().parseNrModeXml(mResource);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Initialised here so that getInstance() at the receiver registration step below refers to
        // this instance.
        OplusNrBroadCastReceiver.init(con);

        // Must precede controller creation, because the flags cleared here decide which
        // controllers get built; if the property is unset, it reads as false.
        if (SystemProperties.getBoolean(PERSIST_CONFIG_LAB_TEST_KEY, false)) {
            mCityCtrlFtr = false;
            mDumpCtrlFtr = false;
            mRatCtrlFtr = false;
            mTacCtrlFtr = false;
            mApmCtrlFtr = false;
            mPipoCtrlFtr = false;
            mCallCtrlFtr = false;
            mImsCtrlFtr = false;
            mTimeCtrlFtr = false;
            mSaRegTimeoutFtr = false;
            mScreenCtrlFtr = false;
            mDataCallCtrlFtr = false;
            mNwRejCtrlFtr = false;
            mGameSaCtrlFtr = false;
            mRecoveryCtrlFtr = false;
        }

        // Device-wide controllers: one instance each, built only when the matching flag survived
        // the lab test check.
        if (mCityCtrlFtr) {
            mCityCtrl = new OplusNrModeCityControl(con, mLooper,
                    OplusNrModeChangeType.NR_CITY);
        }

        if (mDumpCtrlFtr) {
            mDumpCtrl = new OplusNrModeDumpControl(con, mLooper,
                    OplusNrModeChangeType.NR_DUMP);
        }

        if (mApmCtrlFtr) {
            mApmCtrl = new OplusNrModeApmControl(con, mLooper,
                    OplusNrModeChangeType.NR_APM);
        }

        if (mRecoveryCtrlFtr) {
            mRecoveryCtrl = new OplusNrModeRecoveryControl(con, mLooper,
                    OplusNrModeChangeType.NR_FORCE_RECOVERY);
        }

        if (mGameSaCtrlFtr) {
            mDataGameCtrl = new OplusGameBackOffSa(con, mLooper,
                    OplusNrModeChangeType.NR_NETWORK_GAME_SA);
        }

        OplusNrLog.d(TAG, "mPhoneNums = " + mPhoneNums);
        // With two phones, this loop builds slot 0 and then slot 1, passing the slot index as the
        // first argument of each constructor.
        for (int i = 0;i < mPhoneNums; i++) {

            // The registration timeout, screen, TAC and network reject controllers are built for
            // every slot regardless of any flag, lab test mode included.
            mRegTimeoutCtrl[i] = new OplusNrModeRegTimeoutControl(i, con, mLooper,
                    OplusNrModeChangeType.NR_REG_TIMEOUT);

            mScreenCtrl[i] = new OplusNrModeScreenControl(i, con, mLooper,
                    OplusNrModeChangeType.NR_SCREEN);

            mTacCtrl[i] = new OplusNrModeTacControl(i, con, mLooper,
                    OplusNrModeChangeType.NR_TAC);

            mNwRejCtrl[i] = new OplusNrModeNwRejControl(i, con, mLooper,
                    OplusNrModeChangeType.NR_NW_REJ);

            // Rat, call, IMS and time controllers are gated per flag; when a flag is off, the
            // matching entries stay null.
            if (mRatCtrlFtr) {
                mRatCtrl[i] = new OplusNrModeRatControl(i, con, mLooper,
                        OplusNrModeChangeType.NR_RAT);
            }

            if (mCallCtrlFtr) {
                mCallCtrl[i] = new OplusNrModeCallControl(i, con, mLooper,
                        OplusNrModeChangeType.NR_CALL);
            }

            if (mImsCtrlFtr) {
                mImsCtrl[i] = new OplusNrModeImsControl(i, con, mLooper,
                        OplusNrModeChangeType.NR_IMS);
            }

            if (mTimeCtrlFtr) {
                mTimeCtrl[i] = new OplusNrModeTimeControl(i, con, mLooper,
                        OplusNrModeChangeType.NR_TIME);
            }
        }
        // Receivers are registered only after every controller exists.
        OplusNrBroadCastReceiver.getInstance().registerReceiver();
        OplusNrBroadCastReceiver.getInstance().registerComponentSafeReceiver();

        // Null-checked because the manager comes from a static getInstacne() call in the field
        // initializer.
        if (mOplusFeatureConfigManager != null) {
             mOplusFeatureConfigManager.registerFeatureObserver(sFeatureList, mObserver);
        }

        // Receives this factory and the phone count, after the controllers have been built.
        OplusNrModeRusReceiver.create(con, this, mPhoneNums);
        OplusNrLog.d(TAG, "InitialOnce End");
    }

    /**
     * Only mCallCtrlFtr is ever changed after construction. The scan stops at the first feature
     * that is present, which disables call control. If none is present, the flag ends up true.
     * Turning the flag on here creates no controllers, so mCallCtrl entries not built in
     * initialOnce stay null.
     */
    private class FeatureObserver implements OplusFeatureConfigManager.OnFeatureObserver {
            public void onFeatureUpdate(List<String> features) {
                 // A null or empty update leaves mCallCtrlFtr unchanged.
                 if (features == null || features.size() <= 0) {
                       return;
                  }
                 for (String feature: features) {
                        OplusNrLog.d(TAG, "onFeatureUpdate ,feature="
                               + feature);
                        // For the list [A, B], if A is absent and B is present, the flag is set to
                        // true and then to false.
                        if (mOplusFeatureConfigManager.hasFeature(feature)) {
                               OplusNrLog.d(TAG, "set mCallCtrlFtr as false");
                               mCallCtrlFtr = false;
                               return;
                        } else {
                               OplusNrLog.d(TAG, "set mCallCtrlFtr as true");
                               mCallCtrlFtr = true;
                      }
                }
        }
    }


    public void updateDdsAndSubSimInfo(int curSubId) {
        if (getCityController() != null) {
            getCityController().updateDdsAndSubSimInfo(curSubId);
        }
    }

    /**
     * Without a city controller, the requested mode comes back unchanged.
     */
    public int getNrModeFromCityCfg(int slotId, int modeupdate) {
        if (getCityController() != null) {
            return getCityController().getNrModeFromCityCfg(slotId, modeupdate);
        }
        return modeupdate;
    }

    public void reportNetWorkLatency(String info) {
        // Both the flag and the null check matter: a controller exists only if its flag was on
        // when initialOnce ran.
        if (mGameSaCtrlFtr && mDataGameCtrl != null) {
            mDataGameCtrl.reportNetWorkLatency(info);
        }
    }

    public void reportGameInfo(String gameInfo) {
         if (mGameSaCtrlFtr && mDataGameCtrl != null) {
             mDataGameCtrl.reportGameInfo(gameInfo);
        }
    }

    public void reportGameEnterOrLeave(boolean isGameEnterOrLeave) {
        if (mGameSaCtrlFtr && mDataGameCtrl != null) {
            mDataGameCtrl.reportGameEnterOrLeave(isGameEnterOrLeave);
        }
    }

    public boolean updateIfGameFeatureBackOffSa() {
        if (mGameSaCtrlFtr && mDataGameCtrl != null) {
            return mDataGameCtrl.updateIfGameFeatureBackOffSa();
        }
        return false;
    }

    /**
     * The fallback is the fixed string "[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", twelve zeros.
     */
    public String getGameBackoffSaInfo() {
        if (mGameSaCtrlFtr && mDataGameCtrl != null) {
            return mDataGameCtrl.getGameBackoffSaInfo();
        } else {
            return Arrays.toString(new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        }
    }

    public void modemDumpMonitor(String oemCmd, String cmdPara) {
        if (getDumpController() != null) {
            getDumpController().modemDumpMonitor(oemCmd, cmdPara);
        }
    }

    /**
     * Reports false whenever dump control is off or its controller was never built.
     */
    public boolean getDisableSAState() {
        if (getDumpController() != null) {
            return getDumpController().getDisableSAState();
        }
        return false;
    }

    public void cancelDisableSAState() {
        if (getDumpController() != null) {
            getDumpController().cancelDisableSAState();
        }
    }

    public boolean getHasBWPDumpCause() {
        if (getDumpController() != null) {
            return getDumpController().getHasBWPDumpCause();
        }
        return false;
    }

    public void cancelBWPDumpCause() {
        if (getDumpController() != null) {
            getDumpController().cancelBWPDumpCause();
        }
    }

    /**
     * Looks up the controller through getCallController, so a run-time change to mCallCtrlFtr
     * takes effect on the next call; phoneId must be a valid slot.
     */
    public void onRejectedCall(int phoneId, int rat) {
        if (getCallController(phoneId) != null) {
            getCallController(phoneId).onRejectedCall(phoneId, rat);
        }
    }

    public void updateCityNrModeCfg() {
        if (getCityController() != null) {
            getCityController().updateCityNrModeCfg();
        }
    }

    public void onReceiveErrorCode(int messrat,int messErrcode) {
        // the phone id is encoded in the low bits of messrat
        int phoneId = (messrat&0x1f)/10;
        if (getNwRejController(phoneId) != null ) {
            getNwRejController(phoneId).onReceiveErrorCode(messrat, messErrcode);
        }
    }

    /**
     * Flag-gated getters check the flag on each call rather than once, so clearing a flag hides a
     * controller that already exists.
     */
    public OplusNrModeDumpControl getDumpController(){
        if (mDumpCtrlFtr) {
            return mDumpCtrl;
        }else{
            return null;
        }
    }

    public OplusNrModeCityControl getCityController(){
        if (mCityCtrlFtr) {
            return mCityCtrl;
        } else{
            return null;
        }
    }

    public OplusNrModeApmControl getApmController(){
        if (mApmCtrlFtr) {
            return mApmCtrl;
        } else{
            return null;
        }
    }

    public OplusNrModeRecoveryControl getForceRecoveryController(){
        if (mRecoveryCtrlFtr) {
            return mRecoveryCtrl;
        } else{
            return null;
        }
    }

    /**
     * Not flag-gated; a phoneId outside 0 to mPhoneNums - 1 throws ArrayIndexOutOfBoundsException,
     * and the entry is null before initialOnce runs.
     */
    public OplusNrModeTacControl getTacController(int phoneId) {
        return mTacCtrl[phoneId];
    }

    /**
     * Returns the slot entry only while its flag is on; the same phoneId range rule applies.
     */
    public OplusNrModeRatControl getRatController(int phoneId){
        if (mRatCtrlFtr) {
            return mRatCtrl[phoneId];
        } else{
            return null;
        }
    }

    public OplusNrModeCallControl getCallController(int phoneId){
        if (mCallCtrlFtr) {
            return mCallCtrl[phoneId];
        } else{
            return null;
        }
    }

    public OplusNrModeImsControl getImsController(int phoneId){
        if (mImsCtrlFtr) {
            return mImsCtrl[phoneId];
        } else{
            return null;
        }
    }

    public OplusNrModeTimeControl getTimeController(int phoneId){
        if (mTimeCtrlFtr) {
            return mTimeCtrl[phoneId];
        } else{
            return null;
        }
    }

    /**
     * Like the TAC getter, this one and the next two return entries filled for every slot by
     * initialOnce.
     */
    public OplusNrModeRegTimeoutControl getRegTimeoutController(int phoneId){
        return mRegTimeoutCtrl[phoneId];
    }

    public OplusNrModeScreenControl getScreenController(int phoneId){
        return mScreenCtrl[phoneId];
    }

    public OplusNrModeNwRejControl getNwRejController(int phoneId){
        return mNwRejCtrl[phoneId];
    }

    /**
     * The event methods below delegate to the OplusNrModeCenter singleton, so they depend on
     * initialOnce having called OplusNrModeCenter.init first.
     */
    public Map<String, String> getNrModeChangedEvent() {
        return OplusNrModeCenter.getInstance().getNrModeChangedEvent();
    }

    public void addNrModeChangedEvent(int slotId, String bizName, String whatToDo) {
        OplusNrModeCenter.getInstance().addNrModeChangedEvent(slotId, bizName, whatToDo);
    }

    /**
     * Returns the center's boolean result as is.
     */
    public boolean addNrModeChangedEvent(String clsName, int slotId, int mode,
            boolean isSpecial) {
        return OplusNrModeCenter.getInstance().addNrModeChangedEvent(clsName, slotId, mode,
            isSpecial);
    }

    /**
     * Passes NR_PLUGIN as the change type for every mode change reported through this entry point.
     */
    public void notifyNrModeChanged(int phoneId, int nrMode) {
        OplusNrModeCenter.getInstance().notifyNrModeChanged(phoneId, nrMode,
                 OplusNrModeChangeType.NR_PLUGIN);
    }
}
