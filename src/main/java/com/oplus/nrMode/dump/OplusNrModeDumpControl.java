/*
 * Watches modem crash reasons and, when enough matching reasons arrive within a set time, flags 5G
 * SA (and, in one mode, ENDC) as to be disabled. modemDumpMonitor posts each reason to this
 * handler. handleMessage then runs check5GDump, checkCounterAndDuration and execDisable5G in turn,
 * and 30 seconds later runs checkModemNrMode, which calls disableSaForDds and writes the collected
 * key log. The rules come from a ';'-separated Settings.System string that is re-read whenever it
 * changes, and each re-read resets all counters and flags. Callers poll the flags through the
 * getters and clear them with the cancel methods.
 */
package com.oplus.nrMode.dump;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.OplusKeyLogBase;
import android.telephony.OplusTelephonyManager;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.nrNetwork.OplusNrUtils;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeCenter;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OplusNrModeDumpControl extends OplusNrModeControlBase {
    private static String TAG = "OplusNrModeDumpControl";
    private static final String ACTION_COMMAND_FORCE_DISABLE_ENDC = "android.intent.force_disable_endc";
    private static final String KEY_DISABLE_5G_CAUSE_DUMP_CFG = "Disable5GCauseDumpCfg";
    private static final String KEY_VALUE_SEPARATOR = ";";
    private static final String KEY_VALUE_DISABLE5G_MODE = "disable5G_mode";
    private static final String KEY_VALUE_MAX_COUNTER = "dumpcause_maxcounter";
    private static final String KEY_VALUE_MAX_DURATION = "dumpcause_maxduration";
    private static final String KEY_VALUE_CAUSE_LIST = "dumpcause_list";

    /**
     * Values for disable5G_mode in the settings string: 0 never disables, 1 flags SA only, 2 flags
     * both SA and ENDC.
     */
    private static final int DISABLE_5G_MODE_NONE = 0;
    private static final int DISABLE_5G_MODE_SA = 1;
    private static final int DISABLE_5G_MODE_SA_NSA = 2;

    /**
     * Default number of matching crashes needed in one window, read once from a system property
     * with a fallback of 3.
     */
    private static final int MODEM_DUMP_MAX_COUNTER = SystemProperties.getInt(
            "ro.oplus.radio.disable_sa_dump_times", 3);
    /**
     * Default window length in minutes; checkCounterAndDuration multiplies it by 60 to compare
     * with elapsed seconds.
     */
    private static final int MODEM_DUMP_MAX_DURATION = 120;
    private static final String MODEM_DUMP_CAUSE_LIST = "err_inject_crash,go_to_error_fatal,"
                            + "nrfw_,nr5g,nr5g_nsa,nr5g_rrc,nr5g_ml1,nr5g_mac,bwp";
    private static final String MTK_MODEM_DUMP_CAUSE_LIST = "nr_,[ASSERT] file:mcu/protocol/layer4/l4/"
                            + "atci/src/rmmi_validator_em.c";
    private static final String MODEM_BWP_DUMP_CAUSE_LIST = "err_inject_crash,go_to_error_fatal,bwp";

    private static final int EVENT_MODEM_DUMP_MONITOR = 100;
    private static final int EVENT_CHECK_NR_MODE = 101;
    private static final int EVENT_CHECK_NR_MODE_DONE = 102;

    /**
     * Delay in milliseconds between flagging SA as disabled and checking the modem NR mode.
     */
    private static final int CHECK_NR_MODE_DELAY_TIME = 30000;

    /**
     * Crashes counted in the current window; it returns to 0 once it reaches the maximum.
     */
    private int mModemDumpCurrCounter = 0;
    /**
     * Wall-clock time in milliseconds of the first crash in the current window.
     */
    private long mModemDumpBegtime = 0;
    private String[] mModemDumpCauseList;
    private String mModemReason = "";
    private List<String> mKeylogList;

    private int mDisable5GMode;
    private int mModemDumpMaxCounter;
    private int mModemDumpMaxDuration;
    private boolean mDisableSAState;
    private boolean mDisableEndcState;

    /**
     * Substrings that set mHasBWPDumpCause. They are matched on every reason, separately from the
     * configurable cause list.
     */
    private String[] mModemBWPDumpCauseList;
    private boolean mHasBWPDumpCause;

    private ContentObserver mSettingObserver;

    public OplusNrModeDumpControl(Context context, Looper looper,
            OplusNrModeChangeType chgType) {
        super(context, looper, chgType);
        // The observer reloads the whole config on any change to the setting, which also clears
        // all counters and flags.
        mSettingObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                updateConfig();
            }
        };
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(KEY_DISABLE_5G_CAUSE_DUMP_CFG), true,
                mSettingObserver);

        // Must run before the first message is handled, because check5GDump reads
        // mModemDumpCauseList.
        updateConfig();
        mModemBWPDumpCauseList = MODEM_BWP_DUMP_CAUSE_LIST.split(",");
        mHasBWPDumpCause = false;
        OplusNrLog.d(TAG, "OplusNrModeDumpControl Created");
    }

    /**
     * Expected form, for example
     * "disable5G_mode=2;dumpcause_maxcounter=3;dumpcause_maxduration=120;dumpcause_list=nr5g,bwp".
     * Entries are read by position, not by key order.
     */
    private void updateConfig() {
        String nrConfig = Settings.System.getString(mContext.getContentResolver(),
                KEY_DISABLE_5G_CAUSE_DUMP_CFG);
        String[] paraArray;
        if (nrConfig!=null && !nrConfig.isEmpty() && nrConfig.contains(KEY_VALUE_SEPARATOR)) {
            paraArray = nrConfig.split(KEY_VALUE_SEPARATOR);
            // With fewer than four entries the method returns before the reset below, so counters,
            // flags and earlier values all stay unchanged.
            if (paraArray.length < 4) {
                OplusNrLog.d(TAG, "updateConfig length is  " + paraArray.length);
                return;
            }
            // An entry is applied only if it contains its key and splits into exactly two parts on
            // '='. Otherwise that field keeps its previous value. A non-numeric value makes
            // Integer.parseInt throw out of this method.
            if(paraArray[0].contains(KEY_VALUE_DISABLE5G_MODE)) {
                String[] tempPara = paraArray[0].split("=");
                if(2 == tempPara.length)
                    mDisable5GMode = Integer.parseInt(tempPara[1]);
            }
            if(paraArray[1].contains(KEY_VALUE_MAX_COUNTER)) {
                String[] tempPara = paraArray[1].split("=");
                if(2 == tempPara.length)
                    mModemDumpMaxCounter = Integer.parseInt(tempPara[1]);
            }
            if(paraArray[2].contains(KEY_VALUE_MAX_DURATION)) {
                String[] tempPara = paraArray[2].split("=");
                if(2 == tempPara.length)
                    mModemDumpMaxDuration = Integer.parseInt(tempPara[1]);
            }
            if(paraArray[3].contains(KEY_VALUE_CAUSE_LIST)) {
                String[] tempPara = paraArray[3].split("=");
                if(2 == tempPara.length)
                    mModemDumpCauseList = tempPara[1].split(",");
            }
        } else {
            mDisable5GMode = DISABLE_5G_MODE_SA;
            mModemDumpMaxCounter = MODEM_DUMP_MAX_COUNTER;
            mModemDumpMaxDuration = MODEM_DUMP_MAX_DURATION;
            if (OplusTelephonyManager.isQcomPlatform()) {
                mModemDumpCauseList = MODEM_DUMP_CAUSE_LIST.split(",");
            } else if(OplusTelephonyManager.isMTKPlatform()) {
                mModemDumpCauseList = MTK_MODEM_DUMP_CAUSE_LIST.split(",");
            }
            OplusNrLog.d(TAG, "mModemDumpCauseList:" + mModemDumpCauseList);
        }
        // Any config change starts a fresh window and clears the SA and ENDC flags, but not
        // mHasBWPDumpCause.
        mModemDumpCurrCounter = 0;
        mModemDumpBegtime = 0;
        mModemReason = "";
        mDisableSAState = false;
        mDisableEndcState = false;
        mKeylogList = new ArrayList<String>();
        OplusNrLog.d(TAG, "updateConfig mDisable5GMode: " + mDisable5GMode
            + ", mModemDumpMaxCounter: " + mModemDumpMaxCounter
            + ", mModemDumpMaxDuration: " + mModemDumpMaxDuration
            + ", mModemDumpCauseList: " + Arrays.toString(mModemDumpCauseList));
    }

    /**
     * Joins the collected entries as "index:text;", for example "0:a;1:b;". It writes them through
     * mINrModeMgr together with the type and description taken from an overlay string resource,
     * then starts a new list.
     */
    private void writeDisable5GKeylog() {
        StringBuffer strKeylog = new StringBuffer();
        for (int i = 0; i < mKeylogList.size(); i++) {
            strKeylog.append(i + ":" + mKeylogList.get(i) + ";");
        }
        int type = 67;

        String issue = OplusKeyLogBase.getStringFromType(type);
        String logString = getOemRes(mContext, "zz_oplus_critical_log_" + type, "");
        // If the resource is missing, the method returns here without clearing mKeylogList, so
        // later entries are added to the same list.
        if (logString.equals("") == true) {
            OplusNrLog.d(TAG, "Can not get resource of identifier zz_oplus_critical_log_" + type);
            return;
        }
        String[] logArray = logString.split(",");
        // The resource is expected as "type,description". If it has fewer than two comma parts
        // nothing is written, but the list is still reset below.
        if (logArray.length >= 2) {
            int logType = Integer.valueOf(logArray[0]);
            String logDesc = logArray[1];
            OplusNrLog.d(TAG, "logType:" + logType + ", logDesc:" + logDesc
                    + ",strKeylog " + strKeylog.toString());
            mINrModeMgr.writeDisable5GKeylog(logType, strKeylog.toString(), issue, logDesc);
        }
        mKeylogList = new ArrayList<String>();
    }

    /**
     * Looks up a string resource by name in the "oplus" package. Any failure, such as a zero
     * identifier or an unknown name, returns defValue.
     */
    public static String getOemRes(Context context, String resName, String defValue) {
        try {
            return context.getString(context.getResources().getIdentifier(resName,
                    "string", "oplus"));
        } catch (Exception e) {
            return defValue;
        }
    }
    /**
     * Maps the default data subscription to its phone id. It returns 0 when no SubscriptionManager
     * is available.
     */
    private int getDataSlotId() {
        int dataSlotId = 0;
        final SubscriptionManager subscriptionManager = SubscriptionManager.from(mContext);
        if (subscriptionManager != null) {
            dataSlotId = SubscriptionManager.getPhoneId(SubscriptionManager.getDefaultDataSubscriptionId());
        }
        OplusNrLog.d(TAG, "getDataSlotId dataSlotId = " + dataSlotId);
        return dataSlotId;
    }
    private boolean checkModemContainsNr5gSA(int currentModemMode) {
        OplusNrLog.d(TAG, "checkModemContainsNr5gSA currentModemMode: " + currentModemMode);
        if (OplusNrUtils.isSaModeEnabled(currentModemMode)) {
            return true;
        }
        return false;
    }

    /**
     * Matching is by substring on the raw reason. A reason containing "bwp" always sets
     * mHasBWPDumpCause, even when SA is already flagged.
     */
    private boolean check5GDump(String sModemReason) {
        boolean iscontains = false;
        for (int i = 0; i < mModemBWPDumpCauseList.length; i++) {
            if (sModemReason.contains(mModemBWPDumpCauseList[i])) {
                mHasBWPDumpCause = true;
                break;
            }
        }

        // Once SA is flagged, reasons are no longer counted. This stops a new window from starting
        // until cancelDisableSAState or a config reload clears the flag.
        if (mDisableSAState) {
            OplusNrLog.d(TAG, "check5GDump iscontains: " + iscontains
                    + ",mDisableSAState:" + mDisableSAState+ ", sModemReason: " + sModemReason
                    + ", mModemDumpCauseList: "
                    + Arrays.toString(mModemDumpCauseList));
            return iscontains;
        }
        for (int i = 0; i < mModemDumpCauseList.length; i++) {
            if (sModemReason.contains(mModemDumpCauseList[i])) {
                // Only matching reasons are stored, so the key log records the reason that
                // triggered the count.
                mModemReason = sModemReason;
                iscontains = true;
                break;
            }
        }
        OplusNrLog.d(TAG, "check5GDump iscontains: " + iscontains + ", sModemReason: "
                + sModemReason + ", mModemDumpCauseList: "
                + Arrays.toString(mModemDumpCauseList));
        return iscontains;
    }
    /**
     * Returns true only on the crash that reaches the maximum count, and only if it falls within
     * the window. For example, with max 3 and 120 minutes, a third crash 100 minutes (6000 s)
     * after the first gives 6000 ≤ 7200, which returns true.
     */
    private boolean checkCounterAndDuration() {
        boolean iscontains = false;
        long currentTime = System.currentTimeMillis();
        long durationtime = 0;
        mModemDumpCurrCounter++;
        if (mModemDumpCurrCounter == 1) {
            mModemDumpBegtime = currentTime;
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String dateStr = null;
            try {
                dateStr = dateformat.format(mModemDumpBegtime);
            } catch (Exception e) {
            }
            mKeylogList.add("mModemDumpBegtime:" + dateStr);
        }
        mKeylogList.add("ModemDumpCause " + mModemDumpCurrCounter + ":" + mModemReason);
        if (mModemDumpCurrCounter >= mModemDumpMaxCounter) {
            // Elapsed time is measured from the first crash of the window, in whole seconds.
            durationtime = (currentTime - mModemDumpBegtime) / 1000;
            if (durationtime <= mModemDumpMaxDuration * 60L) {
                iscontains = true;
                mKeylogList.add("Durationtime(" + durationtime
                        + ") < MaxDuration(" + mModemDumpMaxDuration * 60 + ")");
            } else {
                // When the window has run out, the log is flushed here and the caller stops. The
                // reset below then starts a new window on the next crash.
                mKeylogList.add("Durationtime(" + durationtime + ") > MaxDuration("
                        + mModemDumpMaxDuration * 60 + ") ,Disable5G fail");
                writeDisable5GKeylog();
            }
        }
        OplusNrLog.d(TAG, "checkCounterAndDuration iscontains: " + iscontains
                + ", mModemDumpCurrCounter: " + mModemDumpCurrCounter
                + ", mModemDumpMaxCounter: " + mModemDumpMaxCounter
                + ", mModemDumpBegtime: " + mModemDumpBegtime
                + ", currentTime: " + currentTime + ", durationtime: " + durationtime
                + ", mModemDumpMaxDuration: " + mModemDumpMaxDuration);
        // The window resets whenever the maximum is reached, whether or not the time check passed.
        if (mModemDumpCurrCounter >= mModemDumpMaxCounter) {
            mModemDumpCurrCounter = 0;
            mModemDumpBegtime = 0;
        }
        return iscontains;
    }

    /**
     * Sets the flags that the getters report. It returns false only for mode 0, which ends the
     * handling chain. An unknown mode value sets no flag but still returns true.
     */
    private boolean execDisable5G() {
        if (mDisable5GMode == DISABLE_5G_MODE_NONE) {
            OplusNrLog.d(TAG,
                    "execDisable5G mDisable5GMode == DISABLE_5G_MODE_NONE Disable5G fail");
            mKeylogList.add("execDisable5G mDisable5GMode == DISABLE_5G_MODE_NONE Disable5G fail");
            writeDisable5GKeylog();
            return false;
        } else if (mDisable5GMode == DISABLE_5G_MODE_SA) {
            mDisableSAState = true;
            mKeylogList.add("execDisable5G Disable5GMode == DISABLE_5G_MODE_SA");
            OplusNrLog.d(TAG, "execDisable5G Disable5GMode == DISABLE_5G_MODE_SA");
        } else if (mDisable5GMode == DISABLE_5G_MODE_SA_NSA) {
            mDisableSAState = true;
            mDisableEndcState = true;
            getDataSlotId();
            mKeylogList.add("execDisable5G Disable5GMode == DISABLE_5G_MODE_SA_NSA");
            OplusNrLog.d(TAG, "execDisable5G Disable5GMode == DISABLE_5G_MODE_SA_NSA");
        }
        return true;
    }

    /**
     * Removes any pending check so that repeated triggers restart the 30-second wait instead of
     * queueing several checks.
     */
    private void delayCheckModemNrMode() {
        if (hasMessages(EVENT_CHECK_NR_MODE)) {
            removeMessages(EVENT_CHECK_NR_MODE);
        }
        sendMessageDelayed(obtainMessage(EVENT_CHECK_NR_MODE), CHECK_NR_MODE_DELAY_TIME);
    }

    /**
     * The SA flag may have been cleared during the delay through cancelDisableSAState. In that
     * case only the log is written. For a DDS test card nothing is disabled or written, and the
     * entries stay in the list.
     */
    private void checkModemNrMode() {
        if (mDisableSAState) {
            mKeylogList.add("checkModemNrMode Modem ");
            OplusNrLog.d(TAG, "checkModemNrMode Modem ");
            if (!mINrModeMgr.isDdsTestCard()) {
                disableSaForDds();
                writeDisable5GKeylog();
            } else {
                OplusNrLog.d(TAG, "checkModemNrMode dds test card");
            }
        } else {
            mKeylogList.add("checkModemNrMode mDisableSAState change false");
            OplusNrLog.d(TAG, "checkModemNrMode mDisableSAState change false");
            writeDisable5GKeylog();
        }
    }

    /**
     * Expects an AsyncResult whose result is an int array with the current modem mode at index 0.
     */
    private void checkModemNrModeDone(Message msg) {
        AsyncResult ar = (AsyncResult) msg.obj;
        OplusNrLog.d(TAG, "checkModemNrModeDone ar.exception" + ar.exception);
        if (ar.exception == null) {
            int currentModemMode = ((int[]) ar.result)[0];
            OplusNrLog.d(TAG, "currentModemMode from modem  = " + currentModemMode);
            checkDisable5G(currentModemMode);
        } else {
            OplusNrLog.d(TAG, "checkModemNrModeDone fail");
            mKeylogList.add("checkModemNrModeDone fail");
            OplusNrLog.d(TAG, "checkModemNrModeDone fail");
            writeDisable5GKeylog();
        }
    }
    /**
     * Calls disableSaForDds only when mode 0 is not set, SA is still flagged, and the reported
     * mode has SA enabled. Each path ends by writing the log.
     */
    private void checkDisable5G(int currentModemMode) {
        if (mDisable5GMode == DISABLE_5G_MODE_NONE) {
            OplusNrLog.d(TAG,
                    "checkDisable5G mDisable5GMode == DISABLE_5G_MODE_NONE Disable5G fail");
            mKeylogList.add(
                    "checkDisable5G mDisable5GMode == DISABLE_5G_MODE_NONE Disable5G fail");
            writeDisable5GKeylog();
            return;
        }

        if (!mDisableSAState) {
            mKeylogList.add("checkDisable5G mDisableSAState change false");
            OplusNrLog.d(TAG, "checkDisable5G mDisableSAState change false");
            writeDisable5GKeylog();
            return;
        }
        if (checkModemContainsNr5gSA(currentModemMode)) {
            mKeylogList.add("checkDisable5G Modem Contain Nr5gSA");
            OplusNrLog.d(TAG, "checkDisable5G Modem Contain Nr5gSA");
            disableSaForDds();
        } else {
            mKeylogList.add("checkDisable5G Modem not Contain Nr5gSA");
            OplusNrLog.d(TAG, "checkDisable5G Modem not Contain Nr5gSA");
        }

        writeDisable5GKeylog();
    }

    @Override
    public void onGetNrModeDone(Message msg) {
    }

    @Override
    public void onSetNrModeDone(Message msg) {
    }

    @Override
    public void handleMessage(Message msg) {
        OplusNrLog.d(TAG, "handleMessage = " + msg.what);
        switch (msg.what) {
            case EVENT_MODEM_DUMP_MONITOR:
                if (!check5GDump((String) msg.obj)) {
                    return;
                }
                if (!checkCounterAndDuration()) {
                    return;
                }

                if (!execDisable5G()) {
                    return;
                }
                delayCheckModemNrMode();
                break;
            case EVENT_CHECK_NR_MODE:
                checkModemNrMode();
                break;
            case EVENT_CHECK_NR_MODE_DONE:
                checkModemNrModeDone(msg);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Returns false whenever OplusNrModeCenter does not allow NR mode changes. The stored flag is
     * left as it is, so it can be reported again later.
     */
    public boolean getDisableSAState() {
        OplusNrLog.d(TAG, "getDisableSAState = " + mDisableSAState);
        if (!OplusNrModeCenter.getInstance().getNrModeChangedAllow()) {
            OplusNrLog.d(TAG, "getDisableSAState NrModeChangedAllow ");
            return false;
        }
        return mDisableSAState;
    }

    public void cancelDisableSAState() {
        OplusNrLog.d(TAG, "cancelDisableSAState");
        mDisableSAState = false;
    }

    /**
     * Uses the same NR-mode-change gate as getDisableSAState.
     */
    public boolean getHasBWPDumpCause() {
        OplusNrLog.d(TAG, "mHasBWPDumpCause = " + mHasBWPDumpCause);
        if (!OplusNrModeCenter.getInstance().getNrModeChangedAllow()) {
            OplusNrLog.d(TAG, "getHasBWPDumpCause NrModeChangedAllow ");
            return false;
        }
        return mHasBWPDumpCause;
    }

    public void cancelBWPDumpCause() {
        OplusNrLog.d(TAG, "cancelBWPDumpCause");
        mHasBWPDumpCause = false;
    }

    public boolean getDisableEndcState() {
        return mDisableEndcState;
    }

    public void cancelDisableEndcState() {
        mDisableEndcState = false;
    }

    /**
     * Any monitor message still waiting in the queue is replaced, so only the newest reason is
     * handled if several arrive before the handler runs.
     */
    public void modemDumpMonitor(String sModemReason, String sModemEvent) {
        Message msg = Message.obtain();
        msg.what = EVENT_MODEM_DUMP_MONITOR;
        msg.obj = sModemReason;
        if (hasMessages(EVENT_MODEM_DUMP_MONITOR)) {
            removeMessages(EVENT_MODEM_DUMP_MONITOR);
        }
        sendMessage(msg);
    }

    @Override
    public void onNrModeChanged(int nrMode, OplusNrModeChangeType chgType) {}
    @Override
    public void onNrModeChanged(int phoneId, int nrMode, OplusNrModeChangeType chgType) {}
}
