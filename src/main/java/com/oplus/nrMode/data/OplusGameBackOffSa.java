/*
 * Watches in-game network latency on mobile data and lowers SA (NR) priority on a slot when high
 * latency persists there. It restores SA when high latency persists on LTE, when the game leaves,
 * and on a DDS switch or airplane mode change. The public report methods only post messages, and
 * the decisions run in handleMessage on this handler's looper. Samples above the high threshold go
 * into time-stamped lists per radio type, and samples below the low threshold clear those lists
 * and count discrete bursts instead. A self-rearming recheck injects a synthetic high sample while
 * latency stays high. Done flags for the data slot and the other slot record what this object
 * changed, so restores only undo its own actions, and twelve counters are exposed as a string.
 */
package com.oplus.nrMode.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IOplusNrModeManager;
import com.android.internal.telephony.OplusTelephonyFactory;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneConstants;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.data.PhoneSwitcher;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Acts as a Handler: ContentObserver is built on it, and the report methods post their messages to
 * it. The feature switch read from settings gates handleMessage and most public entry points.
 */
public class OplusGameBackOffSa extends OplusNrModeControlBase {
    private static final String LOG_TAG = "OplusGameBackOffSa";
    private static final int PRIORITY_HIGH = 1;
    private static final int PRIORITY_LOW = 0;
    /**
     * Cap on each latency list. Adds stop once the size exceeds it, so a list holds at most 11
     * entries, and a check treats 11 entries as sustained latency.
     */
    private static final int MAX_SIZE = 10;
    /**
     * Synthetic sample fed by the recheck. With the default high threshold of 300 it exceeds the
     * threshold, so each recheck re-arms the next one.
     */
    private static final int HIGHEST_LATENCY = 460;
    /**
     * Delay before checking whether any data path is still connected after SA was lowered on the
     * data slot.
     */
    private static final int CHECK_CONNECTED_STATE_TIMER = 3000;
    /**
     * A leave is posted this long after it is reported, so a game re-entered within a minute
     * cancels it and keeps its state.
     */
    private static final int ONE_MINUTE = 60000;
    /**
     * Settings.System key holding the ';'-separated config that updateConfig parses.
     */
    private static final String KEY_GAME_BACKOFFSA_CFG = "OplusGameBackOffSaConfig";
    private static final String KEY_VALUE_SEPARATOR = ";";
    private static final String KEY_VALUE_FEATURE_MODE = "gamebackofffeature_mode";
    private static final int RUS_FEATURE_MODE = 1;
    private static final String KEY_VALUE_GAME_LATENCY_COUNT = "delay_count";
    private static final int RUS_GAME_LATENCY_COUNT = 5;
    private static final String KEY_VALUE_HIGH_LATENCY = "high_delay_ms";
    private static final int RUS_HIGH_LATENCY = 300;
    private static final String KEY_VALUE_LOW_LATENCY = "low_delay_ms";
    private static final int LOW_LATENCY = 200;
    private static final String KEY_VALUE_RECHECK_TIMER = "recheck_timer";
    private static final int RUS_RECHECK_TIMER = 1000;
    private static final String KEY_VALUE_LATENCY_DURATION = "delay_duration";
    private static final int RUS_LATENCY_DURATION = 6000;
    private static final String KEY_VALUE_SA_SILENCE_MODE = "sa_silence_mode";
    /**
     * Minimum number of config fields; a shorter config keeps every default.
     */
    private static final int RUS_SIZE = 7;
    private static final int ZERO = 0;
    private static final int ONE = 1;
    private static final int TWO = 2;
    /**
     * Reason string passed to setSaSilenceMode for both lowering and restoring.
     */
    private static final String SET_SA_REASON = "game_backoff_sa";

    private static final int MSG_GAME_EVENT_GAME_ENTER = 0;
    private static final int MSG_GAME_EVENT_GAME_LEAVE = 1;
    private static final int MSG_GAME_EVENT_GAME_LATENCY = 2;
    private static final int MSG_CHECK_MOBILE_STATE = 3;
    private static final int MSG_GAME_EVENT_GAME_LOBBY = 4;    //reset latency count

    /**
     * Posted by each slot's service state tracker once this handler is registered on SIM LOADED;
     * it is handled by refreshing the RAT baselines.
     */
    private static final int MSG_DATA_REGSTATE_RAT_CHANGED = 5;
    private static final int MSG_EVENT_SA_LATENCY = 6;//deprio sa on dds
    private static final int MSG_EVENT_LTE_LATENCY = 7;//restore sa priority
    private static final int MSG_EVENT_RAT_LATENCY = 8;//deprio sa on non dds

    /**
     * Self-rearming recheck, scheduled after every sample above the high threshold.
     */
    private static final int MSG_EVENT_FAKE_LATENCY = 9;

    private static final int MSG_GAME_EVENT_GAME_LOADING = 10; //for reset all info

    // 需要点: 缓存用来检测是否是持续的高延迟的数据
    private ArrayList<LatencyInfo> mSaLatencylist = null;
    private ArrayList<LatencyInfo> mLteLatencylist = null;
    private int mLteLatencyCount = 0;//lte离散
    private int mSaLatencyCount = 0;//离散
    /**
     * Counts high samples seen right after a network type change on the data slot; reaching
     * mRusGameLatencyCount lowers SA on the data slot.
     */
    private int mRatLatencyCount = 0;//rat change
    /**
     * Same count for the non-data slot; reaching the threshold lowers SA there instead.
     */
    private int mNonDdsRatLatencyCount = 0;
    /**
     * Set once high latency on LTE has restored SA. Until resetLatencyState it blocks further
     * lowering on the data slot, synthetic rechecks and discrete LTE triggers.
     */
    private boolean mLteLatencyState = false;
    /**
     * Set only when the data slot is lowered and cleared only by resetLatencyState, so an
     * LTE-triggered restore leaves it true.
     */
    private boolean mIfGameFeatureBackOffSa = false;//是否已降低sa优先级

    // 需要点: 保存上一时刻装备的数据连接技术和当前最新上来的值
    private int mOldRat;
    /**
     * Each current type is compared with its baseline on each high sample. Baselines are refreshed
     * by updatePhoneState, RAT change events and setSaDeprio.
     */
    private int mNewRat;
    private int mNonDdsOldRat;
    private int mNonDdsNewRat;

    // 需要点: 保存上次关闭sa的时间点
    private long mCloseSaTime = 0;

    private Context mContext = null;

    // 判断游戏进出的标志位
    private boolean mIsGameExit = true;
    private long mStartGameTime = 0;
    private long mEndGameTime = 0;

    private static final String ACTION_DDS_SWITCH_DONE =
            "org.codeaurora.intent.action.ACTION_DDS_SWITCH_DONE";
    /**
     * Shared by all slots, so the latest SIM state broadcast from any slot decides whether the RAT
     * listeners are registered.
     */
    private boolean mOldIsSimStateReady = false;

    // 游戏各事件统计信息：X号代表该事件一共发生了X次
    // 0 - 数据卡SA降低优先级的次数
    // 1 - lte高延迟时回退SA优先级的次数
    // 2 - DDS切换或飞行模式变化的次数
    // 3 - 离开游戏时回退SA优先级的次数
    // 4 - SA持续高延迟的次数
    // 5 - lte持续高延迟的次数
    // 6 - 未降低优先级时的延迟次数
    // 7 - 未降低优先级时的高延迟次数
    // 8 - 降低优先级后仍然为延迟的次数
    // 9 - 降低优先级后仍然为高延迟的次数
    // 10 - SA离散延迟的次数
    // 11 - lte离散延迟的次数
    private int[] mLatencyInfo = {0,0,0,0,0,0,0,0,0,0,0,0};

    // 数据卡和非数据卡信息
    private Phone mPhone = null;
    /**
     * The non-data slot is derived only when this count is 2.
     */
    private int mPhoneNums = 2;
    /**
     * Stays -1, with the phone null, unless the device reports two phones.
     */
    private int mNonDdsPhoneId = -1;
    private Phone mNonDdsPhone = null;

    // 是否已降低SA优先级
    private boolean mSetSaPriorityDone = false;
    /**
     * Counterpart of mSetSaPriorityDone for the non-data slot; both tell restoreSaDeprio whether
     * there is anything to undo.
     */
    private boolean mSetNonDdsSaPriorityDone = false;

    // for RUS
    private int mRusFeatureMode;
    /**
     * Config values; updateConfig resets them to defaults and reparses them on every settings
     * change.
     */
    private int mRusGameLatencyCount;
    private int mRusHighLatency;
    private int mRusLowLatency;
    private int mRusLatencyRecheckTimer;
    private int mRusLatencyDuration;
    /**
     * Chooses between setSaSilenceMode and disableSaForPhone when lowering, and between
     * setSaSilenceMode and getNrModeToCheck when restoring.
     */
    private boolean mRusSilenceMode;

    private IOplusNrModeManager mINrModeMgr;

    /**
     * Registered without a scheduler, so onReceive runs on the process main thread.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logd("onReceive:" + action);
            switch (action) {
                case "android.intent.action.SIM_STATE_CHANGED": {
                    // The value LOADED marks the SIM as ready; any other state, including a
                    // missing extra, counts as not ready.
                    String state = intent.getStringExtra("ss");
                    boolean isSimStateReady = false;
                    logd("sim state " + state);
                    if ("LOADED".equals(state)) {
                        isSimStateReady = true;
                    }
                    // Registration changes only on a transition, so repeated LOADED broadcasts do
                    // not register the handler twice.
                    if (mOldIsSimStateReady != isSimStateReady) {
                        if (isSimStateReady) {
                            registerForDataRegStateOrRatChanged();
                        } else {
                            unregisterForDataRegStateOrRatChanged();
                        }
                    }
                    mOldIsSimStateReady = isSimStateReady;
                    break;
                }
                // What this game deprioritised is restored on the old ids before the reset clears
                // the done flags. updatePhoneState must run before the reset, so that later events
                // use the new DDS and non-DDS ids.
                case ACTION_DDS_SWITCH_DONE: {
                    restoreSaDeprio(mPhoneId, ZERO);
                    restoreSaDeprio(mNonDdsPhoneId, ZERO);
                    // update dds phone info when dds switch done
                    updatePhoneState();
                    resetLatencyState();
                    mLatencyInfo[TWO]++;
                    break;
                }
                case Intent.ACTION_AIRPLANE_MODE_CHANGED: {
                    // Unlike a DDS switch, the slot ids are not refreshed here before the reset.
                    restoreSaDeprio(mPhoneId, ZERO);
                    restoreSaDeprio(mNonDdsPhoneId, ZERO);
                    resetLatencyState();
                    mLatencyInfo[TWO]++;
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Order matters. The receiver and observer field initialisers have already run after super, so
     * both are non-null when registered. mContext must be set before rusOplusGameBackOffSa because
     * updateConfig reads it.
     */
    public OplusGameBackOffSa(Context context, Looper looper, OplusNrModeChangeType chgType) {
        super(context, looper, chgType);
        updatePhoneState();
        mContext = context;
        rusOplusGameBackOffSa(context);

        mINrModeMgr = (IOplusNrModeManager) OplusTelephonyFactory.getInstance().getFeature(
                IOplusNrModeManager.DEFAULT, new Object[0]);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction(ACTION_DDS_SWITCH_DONE);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        mContext.registerReceiver(mIntentReceiver, filter);
        // sa
        mSaLatencylist = new ArrayList<LatencyInfo>();
        // lte
        mLteLatencylist = new ArrayList<LatencyInfo>();
    }

    /**
     * Mode-change callbacks and set/get results are ignored; this class acts only on its own
     * messages.
     */
    @Override
    public void onNrModeChanged(int nrMode, OplusNrModeChangeType chgType){}

    @Override
    public void onNrModeChanged(int phoneId, int nrMode, OplusNrModeChangeType chgType){}

    @Override
    public void onSetNrModeDone(Message msg) {
    }

    @Override
    public void onGetNrModeDone(Message msg) {
    }

    @Override
    public void handleMessage(Message msg) {
        // Checked before the switch, so with the feature off every message is dropped, including
        // those that would go to super.handleMessage.
        if (mRusFeatureMode != 1) {
            logd("feature not enable");
            return;
        }

        // One timestamp per message, used as the game start time, the game end time and the
        // SA-close time.
        long time = SystemClock.elapsedRealtime();

        switch (msg.what) {
            case MSG_GAME_EVENT_GAME_ENTER: {
                logd("end game leave timer");
                // A pending delayed leave is cancelled first, so re-entering within a minute keeps
                // the current session's lowered slots and latency history.
                removeMessages(MSG_GAME_EVENT_GAME_LEAVE);
                if (!mIsGameExit) {
                    logd("not leave game,return ");
                    return;
                }
                mIsGameExit = false; // 设置游戏态标识,等待高延迟优先级降低
                mStartGameTime = time;
                logd("mStartGameTime is " + mStartGameTime);
                // Re-reads the data and non-data slots and their network types as fresh baselines
                // for this game.
                updatePhoneState();
                break;
            }
            // Restores both slots and then clears all flags, so the next game starts with SA at
            // normal priority and empty history. The pending high-latency recheck ends with the
            // game.
            case MSG_GAME_EVENT_GAME_LEAVE: {
                logd("MSG_GAME_EVENT_GAME_LEAVE");
                removeMessages(MSG_GAME_EVENT_GAME_LEAVE);
                removeMessages(MSG_EVENT_FAKE_LATENCY);
                mEndGameTime = time;
                mIsGameExit = true; // 设置非游戏态标识
                restoreSaDeprio(mPhoneId, MSG_GAME_EVENT_GAME_LEAVE); //恢复SA优先级
                // The non-data phone is set only on two-slot devices.
                if (mNonDdsPhone != null) {
                    restoreSaDeprio(mNonDdsPhoneId, MSG_GAME_EVENT_GAME_LEAVE);
                }
                resetLatencyState();
                break;
            }
            case MSG_GAME_EVENT_GAME_LATENCY: {
                // Samples arriving while the scene check fails are dropped without touching
                // statistics, lists or the recheck.
                if (isSceneToDoMonitor()) {
                    reportNetWorkLatencyImpl((String)msg.obj);
                }
                break;
            }
            case MSG_CHECK_MOBILE_STATE: {
                // Three seconds after SA was lowered, if neither Wi-Fi nor mobile data is
                // connected, the NR mode manager is asked to check the data slot again.
                if (!checkWifiConnected(mContext) && !checkMobileConnected(mContext)) {
                    mINrModeMgr.getNrModeToCheck(mPhoneId, null);
                }

                break;
            }
            case MSG_GAME_EVENT_GAME_LOBBY: {
                // The lobby clears counters and lists but keeps the done flags and the LTE state.
                resetLatencyCount();
                break;
            }
            case MSG_DATA_REGSTATE_RAT_CHANGED:
                // Re-reads both baselines, so reportNetWorkLatencyImpl counts only a type change
                // it sees before this event is handled; a null non-data phone gives UNKNOWN.
                mOldRat = getDataNetType(mPhone);
                mNonDdsOldRat = getDataNetType(mNonDdsPhone);
                break;
            case MSG_EVENT_SA_LATENCY:
                logd("MSG_EVENT_SA_LATENCY");
                // setSaDeprio re-checks NR, the monitoring scene and call state, so a trigger may
                // end with nothing changed.
                setSaDeprio(mPhoneId, time, mPhone);
                break;
            case MSG_EVENT_LTE_LATENCY:
                logd("MSG_EVENT_LTE_LATENCY");
                // Restores the data slot if this object lowered it. The LTE state then blocks
                // synthetic rechecks and any further lowering of the data slot until the next full
                // reset.
                restoreSaDeprio(mPhoneId, MSG_EVENT_LTE_LATENCY);
                mLteLatencyState = true;
                break;
            case MSG_EVENT_RAT_LATENCY:
                logd("MSG_EVENT_RAT_LATENCY");
                // Lowers the non-data slot; setSaDeprio picks its branch by the live preferred
                // data slot.
                setSaDeprio(mNonDdsPhoneId, time, mNonDdsPhone);
                break;
            case MSG_EVENT_FAKE_LATENCY: {
                logd("MSG_EVENT_FAKE_LATENCY");
                checkFakeLatency();
                break;
            }
            case MSG_GAME_EVENT_GAME_LOADING:
                logd("MSG_GAME_EVENT_GAME_LOADING");
                // Loading only zeroes the statistics; latency state and lowered slots are
                // untouched.
                resetBigData();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Only posts messages. With the feature off nothing is posted, so neither enter nor leave is
     * tracked.
     */
    public void reportGameEnterOrLeave(boolean enter) {
        if (mRusFeatureMode != 1) {
            logd("feature not enable");
            return;
        }
        logd("game enter or leave " + enter);
        if (enter) {
            obtainMessage(MSG_GAME_EVENT_GAME_ENTER).sendToTarget();
        } else {
            sendMessageDelayed(obtainMessage(MSG_GAME_EVENT_GAME_LEAVE), ONE_MINUTE);
        }
    }

    /**
     * Only the keys of the JSON object matter; values are ignored. Each recognised key posts its
     * own message, so an object carrying both keys posts both. Malformed JSON is logged and
     * dropped.
     */
    public void reportGameInfo(String gameInfo) {
        if (mRusFeatureMode != 1) {
            logd("feature not enable");
            return;
        }
        if(gameInfo == null) {
            return;
        }
        try {
            JSONObject jObj = new JSONObject(gameInfo);
            Iterator<String> itor = jObj.keys();
            while (itor.hasNext()) {
                String key = itor.next();
                if (key == null) {
                    return;
                }
                switch (key) {
                    case "GAME_LOBBY":
                        logd("game lobby enter");
                        obtainMessage(MSG_GAME_EVENT_GAME_LOBBY).sendToTarget();
                        break;
                    case "GAME_SELF_LOADING":
                        logd("game loading");
                        obtainMessage(MSG_GAME_EVENT_GAME_LOADING).sendToTarget();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            logd("notifyGameInfoJsonStr catch exception: " + e);
        }
    }

    /**
     * info is passed on unparsed; parsing and its failures happen on the handler in
     * reportNetWorkLatencyImpl.
     */
    public void reportNetWorkLatency(String info) {
        if (mRusFeatureMode != 1) {
            logd("feature not enable");
            return;
        }
        obtainMessage(MSG_GAME_EVENT_GAME_LATENCY, info).sendToTarget();
    }

    /**
     * Returns false with the feature off. Otherwise it tells whether the data slot has been
     * lowered since the last full reset.
     */
    public boolean updateIfGameFeatureBackOffSa() {
        if (mRusFeatureMode != 1) {
            logd("feature not enable");
            return false;
        }
        return mIfGameFeatureBackOffSa;
    }

    /**
     * Not gated by the feature switch. Returns the twelve counters in Arrays.toString form, for
     * example "[1, 0, 2, ...]".
     */
    public String getGameBackoffSaInfo() {
        return Arrays.toString(mLatencyInfo);
    }

    /**
     * Zeroes the counters in place; the null branch recreates the twelve-slot array.
     */
    private void resetBigData() {
        if (mLatencyInfo == null) {
            mLatencyInfo = new int[]{0,0,0,0,0,0,0,0,0,0,0,0};
            return;
        }
        for (int i = 0; i < mLatencyInfo.length; i++) {
            mLatencyInfo[i] = 0;
        }
    }

    /**
     * Registers this handler with every phone's service state tracker. The try wraps the whole
     * loop, so an exception skips the remaining phones.
     */
    private void registerForDataRegStateOrRatChanged() {
        try {
            for (Phone phone : PhoneFactory.getPhones()) {
                if (phone != null) {
                    phone.getServiceStateTracker().
                            registerForDataRegStateOrRatChanged(ServiceState.STATE_IN_SERVICE,
                            this, MSG_DATA_REGSTATE_RAT_CHANGED, null);
                }
            }
        } catch (Exception e) {
            logd("registerForDataRatChange failed!" + e.getMessage());
        }
    }

    /**
     * Mirror of the registration loop; an exception likewise skips the remaining phones.
     */
    private void unregisterForDataRegStateOrRatChanged() {
        try {
            for (Phone phone : PhoneFactory.getPhones()) {
                if (phone != null) {
                    phone.getServiceStateTracker().
                            unregisterForDataRegStateOrRatChanged(
                                    ServiceState.STATE_IN_SERVICE, this);
                }
            }
        } catch (Exception e) {
            logd("unregisterForDataRegStateOrRatChanged failed!" + e.getMessage());
        }
    }

    /**
     * Derives the non-data slot as 1 - DDS (0 gives 1, 1 gives 0) only on two-phone devices;
     * otherwise the previous non-data values stay.
     */
    private void updatePhoneState() {
        // update new dds and no dds phone id
        mPhoneId = PhoneSwitcher.getInstance().getPreferredDataPhoneId();
        mPhone = PhoneFactory.getPhone(mPhoneId);
        if (mPhone != null) {
            // A null phone leaves the old baseline unchanged.
            mOldRat = getDataNetType(mPhone);
        }

        mPhoneNums = TelephonyManager.getDefault().getPhoneCount();
        if (mPhoneNums == 2) {
            mNonDdsPhoneId = 1 - mPhoneId;
            mNonDdsPhone = PhoneFactory.getPhone(mNonDdsPhoneId);
            if (mNonDdsPhone != null) {
                mNonDdsOldRat = getDataNetType(mNonDdsPhone);
            }
        }
        logd("DDS: " + mPhoneId + " ,nonDDS" + mNonDdsPhoneId);
    }

    /**
     * Full reset after a leave, DDS switch or airplane change: counters, lists and every done and
     * LTE flag. Callers restore first, because clearing the flags forgets which slots were
     * lowered.
     */
    private void resetLatencyState() {
        mLteLatencyCount = 0;
        mSaLatencyCount = 0;
        mRatLatencyCount = 0;
        mNonDdsRatLatencyCount = 0;
        mLteLatencyState = false;
        mSetSaPriorityDone = false;
        mSetNonDdsSaPriorityDone = false;
        mIfGameFeatureBackOffSa = false;
        clearLatency();
    }

    /**
     * Partial reset: counters and lists only, so lowered slots and the LTE state remain.
     */
    private void resetLatencyCount() {
        mLteLatencyCount = 0;
        mSaLatencyCount = 0;
        mRatLatencyCount = 0;
        mNonDdsRatLatencyCount = 0;
        clearLatency();
    }

    /**
     * Ends the recheck loop once an LTE restore has happened, because no synthetic sample is fed
     * to re-arm the timer.
     */
    private void checkFakeLatency() {
        if (mLteLatencyState) {
            return;
        }
        reportNetWorkLatencyImpl(String.valueOf(HIGHEST_LATENCY));
    }

    /**
     * Removes any pending recheck first, so a real report always replaces the synthetic one. A
     * report above the high threshold re-arms it below, and that recheck feeds HIGHEST_LATENCY
     * back in here through checkFakeLatency. Sustained high latency therefore keeps producing
     * samples every mRusLatencyRecheckTimer ms (default 1000) even when the game stops reporting,
     * until the game leaves.
     */
    private void reportNetWorkLatencyImpl(String info) {
        // 先移除上次延迟发送的伪延迟复检消息
        removeMessages(MSG_EVENT_FAKE_LATENCY);

        // Integer.valueOf throws on null or non-numeric text; the catch logs it and drops the
        // sample.
        try {
            int delay = Integer.valueOf(info);
            // Statistics use >= on both thresholds, while the branches below use > high and < low.
            // With the defaults 200/300, a sample of 250 counts in index 6 only. A sample of 300
            // counts in 6 and 7 but is still treated as mid-range, and 301 enters the high branch.
            if (delay >= mRusLowLatency && !mSetSaPriorityDone) {
                mLatencyInfo[6]++;
            }
            if (delay >= mRusHighLatency && !mSetSaPriorityDone) {
                mLatencyInfo[7]++;
            }
            if (delay >= mRusLowLatency && mSetSaPriorityDone) {
                mLatencyInfo[8]++;
            }
            if (delay >= mRusHighLatency && mSetSaPriorityDone) {
                mLatencyInfo[9]++;
            }

            // Mid-range samples neither record nor clear anything, so a sustained window can span
            // them.
            if (delay > mRusHighLatency) {
                sendMessageDelayed(obtainMessage(MSG_EVENT_FAKE_LATENCY),
                        mRusLatencyRecheckTimer);

                // A type change on the non-data slot takes precedence: it is counted, and the
                // sample is not recorded for the data slot.
                if (mNonDdsPhone != null) {
                    mNonDdsNewRat = getDataNetType(mNonDdsPhone);
                    // For example, if the non-data slot moves from NR to LTE between two high
                    // samples, the count becomes 1. With the default threshold of 5, the fifth
                    // such change posts MSG_EVENT_RAT_LATENCY.
                    if (mNonDdsNewRat != mNonDdsOldRat) {
                        mNonDdsOldRat = mNonDdsNewRat;
                        logd("add ratdelay count");
                        mNonDdsRatLatencyCount++;
                        logd("ratdelay count: " + mNonDdsRatLatencyCount);
                        if (mNonDdsRatLatencyCount >= mRusGameLatencyCount) {
                            obtainMessage(MSG_EVENT_RAT_LATENCY).sendToTarget();
                        }
                        return;
                    }
                }
                mNewRat = getDataNetType(mPhone);
                // A change on the data slot only moves the baseline and counts; the sample goes
                // into neither list.
                if (mNewRat != mOldRat) {
                    mOldRat = mNewRat;
                    logd("add ratdelay count");
                    mRatLatencyCount++;
                    logd("ratdelay count: " + mRatLatencyCount);
                    if (mRatLatencyCount >= mRusGameLatencyCount) {
                        obtainMessage(MSG_EVENT_SA_LATENCY).sendToTarget();
                    }
                    return;
                }

                // Samples on any other type, such as UNKNOWN, only reach the statistics and keep
                // the recheck armed.
                if (mNewRat == TelephonyManager.NETWORK_TYPE_LTE) {
                    // With the defaults, samples of 350 every 1000 ms on LTE at t=0 through 6000
                    // give seven entries spanning 6000 >= 6000, so the seventh posts
                    // MSG_EVENT_LTE_LATENCY.
                    updateLteLatency(delay);
                    if (checkLteLatency()) {
                        obtainMessage(MSG_EVENT_LTE_LATENCY).sendToTarget();
                    }
                } else if (mNewRat == TelephonyManager.NETWORK_TYPE_NR) {
                    updateSaLatency(delay);
                    if (checkSaLatency()) {
                        obtainMessage(MSG_EVENT_SA_LATENCY).sendToTarget();
                    }
                }
            } else if (delay < mRusLowLatency) { // 当前没有高延迟则检查离散情况,并清除状态
                // The discrete check must run before clearing, because it reads the last entry of
                // each list.
                checkDiscreteLatency();
                clearLatency();
            }
        } catch (Exception e) {
            logd("reportNetWorkLatencyImpl failed " + e.getMessage());
        }
    }

    /**
     * NetworkInfo for the mobile transport; null means no such network and gives false.
     */
    private boolean checkMobileConnected(Context context) {
        NetworkInfo ni = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE))
            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ni != null && ni.isConnected();
    }

    /**
     * Same lookup for Wi-Fi; null gives false.
     */
    private boolean checkWifiConnected(Context context) {
        NetworkInfo ni = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE))
            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ni != null) {
            return ni.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Reads the data slot through mPhoneId. True only when its data registration is out of
     * service; false when the phone or its state is missing.
     */
    private boolean isGameOosPs() {
        Phone phone = PhoneFactory.getPhone(mPhoneId);

        if (phone != null && phone.getServiceState() != null) {
            ServiceState ss = phone.getServiceState();
            return ServiceState.STATE_OUT_OF_SERVICE == ss.getDataRegState();
        }
        return false;
    }

    /**
     * Asks PhoneSwitcher directly rather than using mPhoneId, so setSaDeprio picks its branch by
     * the current preferred data slot.
     */
    private boolean isDefaultDataPhoneId(int phoneId) {
        return PhoneSwitcher.getInstance().getPreferredDataPhoneId() == phoneId;
    }

    /**
     * Any phone not IDLE counts as in a call, which blocks lowering.
     */
    private boolean isInVoiceCall() {
        for (Phone phone : PhoneFactory.getPhones()) {
            if (phone.getState() != PhoneConstants.State.IDLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * NR here means the RIL data radio technology; setSaDeprio requires it before it lowers
     * anything.
     */
    private boolean checkIfInNr(Phone phone) {
        if (phone == null || phone.getServiceState() == null) {
            return false;
        }
        ServiceState ss = phone.getServiceState();
        return (ss.getRilDataRadioTechnology() == ServiceState.RIL_RADIO_TECHNOLOGY_NR);
    }

    /**
     * Monitoring needs all three: no Wi-Fi, the data slot not out of data service, and mobile data
     * connected.
     */
    private boolean isSceneToDoMonitor() {
        return !checkWifiConnected(mContext) && !isGameOosPs()
            && checkMobileConnected(mContext);
    }

    /**
     * A null phone maps to NETWORK_TYPE_UNKNOWN, which then compares like any other type in the
     * change checks.
     */
    private int getDataNetType(Phone phone) {
        if (phone != null) {
            return TelephonyManager.getDefault().getDataNetworkType(phone.getSubId());
        }

        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    /**
     * Guards run in order: valid id and NR, then the monitoring scene, then no call. Any failure
     * returns before the baseline is refreshed or a flag changes.
     */
    private void setSaDeprio(int phoneId, long time, Phone phone) {
        // check phone valid and in SA mode
        if (!SubscriptionManager.isValidPhoneId(phoneId) || !checkIfInNr(phone)) {
            logd("invalid.");
            return;
        }

        // check if do need monitor game
        if (!isSceneToDoMonitor()) {
            logd("not need to do monitor");
            return;
        }

        // check if in call
        if (isInVoiceCall()) {
            logd("in call");
            return;
        }

        if (isDefaultDataPhoneId(phoneId)) {
            // The baseline is refreshed even when the method then returns, so the next sample does
            // not count this type as a change.
            mOldRat = getDataNetType(phone);
            // The LTE state blocks lowering until the next full reset, so a later NR trigger does
            // not undo an LTE-triggered restore.
            if (mSetSaPriorityDone || mLteLatencyState) {
                logd("not deprio sa twice.");
                return;
            }
            logd("start deprio SA for game, solt: " + phoneId);
            if (mRusSilenceMode) {
                mINrModeMgr.setSaSilenceMode(phoneId, true, ONE, ONE, SET_SA_REASON);
            } else {
                disableSaForPhone(phoneId);
            }
            mIfGameFeatureBackOffSa = true;
            mLatencyInfo[0]++;
            mSetSaPriorityDone = true;
            // Stops synthetic samples; the loop restarts only with the next real sample above the
            // high threshold.
            removeMessages(MSG_EVENT_FAKE_LATENCY);
            mCloseSaTime = time; // 记录关闭SA的时间点
            // 3s后检查数据连接状态
            sendMessageDelayed(obtainMessage(MSG_CHECK_MOBILE_STATE),
                    CHECK_CONNECTED_STATE_TIMER);
        } else {
            // The non-data path has no LTE-state guard and neither sets mIfGameFeatureBackOffSa
            // nor counts index 0.
            mNonDdsOldRat = getDataNetType(phone);
            if (mSetNonDdsSaPriorityDone) {
                logd("not deprio nonDds twice.");
                return;
            }
            logd("start deprio SA for game, nonDds solt: " + phoneId);
            if (mRusSilenceMode) {
                mINrModeMgr.setSaSilenceMode(phoneId, true, ONE, ONE, SET_SA_REASON);
            } else {
                disableSaForPhone(phoneId);
            }
            mSetNonDdsSaPriorityDone = true;
            removeMessages(MSG_EVENT_FAKE_LATENCY);
        }
    }

    /**
     * Only acts if this object set the deprioritisation. In silence mode the silence flag is
     * cleared; otherwise the NR mode manager is asked to re-evaluate. state selects which
     * statistic is counted. mPhoneId, not PhoneSwitcher, tells which done flag is phoneId's: while
     * a DDS switch is handled it still holds the old DDS.
     */
    private void restoreSaDeprio(int phoneId, int state) {
        // check phond valid
        if (!SubscriptionManager.isValidPhoneId(phoneId)) {
            logd("InValid.");
            return;
        }

        // Any id other than mPhoneId is handled as the non-data slot and checked against
        // mSetNonDdsSaPriorityDone.
        if (phoneId == mPhoneId) {
            // restore SA
            if (mSetSaPriorityDone) {
                logd("start prio SA for game, solt: " + phoneId);
                if (mRusSilenceMode) {
                    mINrModeMgr.setSaSilenceMode(phoneId, false, ONE, ONE, SET_SA_REASON);
                } else {
                    mINrModeMgr.getNrModeToCheck(phoneId, null);
                }
                mSetSaPriorityDone = false;
                // Callers passing ZERO (DDS switch, airplane mode) restore without counting a
                // statistic.
                if (state == MSG_EVENT_LTE_LATENCY) {
                    mLatencyInfo[1]++;
                } else if (state == MSG_GAME_EVENT_GAME_LEAVE) {
                    mLatencyInfo[3]++;
                }
            }
        } else {
            if (mSetNonDdsSaPriorityDone) {
                logd("start prio SA for game, solt: " + phoneId);
                if (mRusSilenceMode) {
                    mINrModeMgr.setSaSilenceMode(phoneId, false, ONE, ONE, SET_SA_REASON);
                } else {
                    mINrModeMgr.getNrModeToCheck(phoneId, null);
                }
                mSetNonDdsSaPriorityDone = false;
            }
        }
    }

    /**
     * The observer also watches descendant URIs, and updateConfig runs once immediately, so the
     * values are set before the first message.
     */
    private void rusOplusGameBackOffSa(Context context) {
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(KEY_GAME_BACKOFFSA_CFG), true, mSettingObserver);
        updateConfig();
    }

    /**
     * Built on this handler, so onChange, and with it updateConfig, runs on this handler's looper.
     */
    private ContentObserver mSettingObserver = new ContentObserver(this) {
        @Override
        public void onChange(boolean selfChange) {
            updateConfig();
        }
    };

    /**
     * Every call first resets all values to defaults, so removing the setting restores them;
     * silence mode defaults to a device feature flag.
     */
    private void updateConfig() {
        String nrConfig = Settings.System.getString(mContext.getContentResolver(),
                KEY_GAME_BACKOFFSA_CFG);
        // init value and change value if get config
        mRusFeatureMode = RUS_FEATURE_MODE;
        mRusGameLatencyCount = RUS_GAME_LATENCY_COUNT;
        mRusHighLatency = RUS_HIGH_LATENCY;
        mRusLowLatency = LOW_LATENCY;
        mRusLatencyRecheckTimer = RUS_RECHECK_TIMER;
        mRusLatencyDuration = RUS_LATENCY_DURATION;
        mRusSilenceMode = OplusFeatureConfigManager.getInstance()
                .hasFeature("oplus.software.radio.smart5g_silence_mode");

        logd("start init");
        // The format is seven ';'-separated key=value fields in fixed order, for example
        // gamebackofffeature_mode=1;delay_count=5;high_delay_ms=300;low_delay_ms=200;recheck_timer=1000;delay_duration=6000;sa_silence_mode=1.
        // A string without ';' is ignored.
        if (nrConfig != null && nrConfig.contains(KEY_VALUE_SEPARATOR)) {
            try {
                String[] paraArray = nrConfig.split(KEY_VALUE_SEPARATOR);
                logd("paraArray is  " + Arrays.toString(paraArray));
                // Fewer than seven fields keeps every default; extra fields are ignored.
                if (paraArray.length < RUS_SIZE) {
                    logd("updateConfig length is  " + paraArray.length);
                    return;
                }
                // gamebackofffeature_mode=1
                if (paraArray[ZERO].contains(KEY_VALUE_FEATURE_MODE)) {
                    // A field is applied only if it contains its key and splits on '=' into
                    // exactly two parts, so "delay_count=" or "a=b=c" keeps the default.
                    String[] tempPara = paraArray[ZERO].split("=");
                    if (TWO == tempPara.length) {
                        // Any value other than 1 turns the whole feature off. A non-numeric value
                        // in any field throws: fields parsed before it keep their new values and
                        // later ones keep defaults.
                        mRusFeatureMode = Integer.parseInt(tempPara[ONE]);
                        logd("mRusFeatureMode is  " + mRusFeatureMode);
                    }
                }
                // delay_count=5
                if (paraArray[ONE].contains(KEY_VALUE_GAME_LATENCY_COUNT)) {
                    String[] tempPara = paraArray[ONE].split("=");
                    if (TWO == tempPara.length) {
                        mRusGameLatencyCount = Integer.parseInt(tempPara[ONE]);
                        logd("mRusGameLatencyCount is  " + mRusGameLatencyCount);
                    }
                }
                // high_delay_ms=300
                if (paraArray[TWO].contains(KEY_VALUE_HIGH_LATENCY)) {
                    String[] tempPara = paraArray[TWO].split("=");
                    if (TWO == tempPara.length) {
                        mRusHighLatency = Integer.parseInt(tempPara[ONE]);
                        logd("mRusHighLatency is  " + mRusHighLatency);
                    }
                }
                // low_delay_ms=200
                if (paraArray[3].contains(KEY_VALUE_LOW_LATENCY)) {
                    String[] tempPara = paraArray[3].split("=");
                    if (TWO == tempPara.length) {
                        mRusLowLatency = Integer.parseInt(tempPara[ONE]);
                        logd("mRusLowLatency is  " + mRusLowLatency);
                    }
                }
                // recheck_timer=1000
                if (paraArray[4].contains(KEY_VALUE_RECHECK_TIMER)) {
                    String[] tempPara = paraArray[4].split("=");
                    if (TWO == tempPara.length) {
                        mRusLatencyRecheckTimer = Integer.parseInt(tempPara[ONE]);
                        logd("mRusLatencyRecheckTimer is  " + mRusLatencyRecheckTimer);
                    }
                }
                // delay_duration=6000
                if (paraArray[5].contains(KEY_VALUE_LATENCY_DURATION)) {
                    String[] tempPara = paraArray[5].split("=");
                    if (TWO == tempPara.length) {
                        mRusLatencyDuration = Integer.parseInt(tempPara[ONE]);
                        logd("mRusLatencyDuration is  " + mRusLatencyDuration);
                    }
                }
                // sa_silence_mode=1
                if (paraArray[6].contains(KEY_VALUE_SA_SILENCE_MODE)) {
                    String[] tempPara = paraArray[6].split("=");
                    if (TWO == tempPara.length) {
                        int tempInt = Integer.parseInt(tempPara[ONE]);
                        // Only 1 enables silence mode; any other number disables it, overriding
                        // the device default.
                        if (tempInt == 1) {
                            mRusSilenceMode = true;
                        } else {
                            mRusSilenceMode = false;
                        }
                        logd("silence mode is  " + mRusSilenceMode);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Timestamps are taken when the sample is recorded. Once the list has more than MAX_SIZE
     * entries new samples are dropped, so it holds at most 11.
     */
    private void updateSaLatency(int latency) {
        long currentTime = SystemClock.elapsedRealtime();
        LatencyInfo latencyInfo = new LatencyInfo(latency, currentTime);
        if (mSaLatencylist == null) {
            mSaLatencylist = new ArrayList<LatencyInfo>();
        }
        if (mSaLatencylist.size() > MAX_SIZE) {// 限制size
            logd("list full");
            return;
        }
        mSaLatencylist.add(latencyInfo);
    }

    /**
     * Sustained means either more than MAX_SIZE entries, which is not counted in index 4, or at
     * least two entries whose first and last timestamps are mRusLatencyDuration apart. The list is
     * not cleared here, so every further high sample returns true again until a low sample or a
     * reset clears it.
     */
    private boolean checkSaLatency() {
        if (mSaLatencylist == null) {
            return false;
        }
        if (mSaLatencylist.size() > MAX_SIZE) {
            logd("too much sa latency");
            return true;
        }
        if (mSaLatencylist.size() > ONE) {
            long startTime = mSaLatencylist.get(0).mCurrentTime;
            long endTime = mSaLatencylist.get(mSaLatencylist.size() - 1).mCurrentTime;
            if (endTime - startTime >= mRusLatencyDuration) {
                logd("sa latency");
                mLatencyInfo[4]++;
                return true;
            }
        }
        return false;
    }

    /**
     * Same bounded append as updateSaLatency, for LTE samples.
     */
    private void updateLteLatency(int latency) {
        long currentTime = SystemClock.elapsedRealtime();
        LatencyInfo latencyInfo = new LatencyInfo(latency, currentTime);
        if (mLteLatencylist == null) {
            mLteLatencylist = new ArrayList<LatencyInfo>();
        }
        if (mLteLatencylist.size() > MAX_SIZE) {
            logd("list full");
            return;
        }
        mLteLatencylist.add(latencyInfo);
    }

    /**
     * Same rule as checkSaLatency, counting index 5; a true result leads to a restore and sets the
     * LTE state.
     */
    private boolean checkLteLatency() {
        if (mLteLatencylist == null) {
            return false;
        }
        if (mLteLatencylist.size() > MAX_SIZE) {
            logd("too much lte latency");
            return true;
        }
        if (mLteLatencylist.size() > ONE) {
            long startTime = mLteLatencylist.get(0).mCurrentTime;
            long endTime = mLteLatencylist.get(mLteLatencylist.size() - 1).mCurrentTime;
            if (endTime - startTime >= mRusLatencyDuration) {
                logd("lte latency");
                mLatencyInfo[5]++;
                return true;
            }
        }
        return false;
    }

    /**
     * The null checks cover a reset from the receiver before the constructor has created the
     * lists.
     */
    private void clearLatency() {
        if (mSaLatencylist != null) {
            mSaLatencylist.clear();
        }
        if (mLteLatencylist != null) {
            mLteLatencylist.clear();
        }
    }

    /**
     * Runs on each sample below the low threshold, checking the triggers before counting. With the
     * default count of 5, five high bursts each ended by a low sample bring mSaLatencyCount to 5,
     * and the next low sample posts MSG_EVENT_SA_LATENCY. A trigger does not reset the counters;
     * only a lobby or a full reset does.
     */
    private void checkDiscreteLatency() {
        // SA is checked first, so when both counters qualify only SA fires on this sample.
        if (mSaLatencyCount >= mRusGameLatencyCount && !mSetSaPriorityDone) {
            logd("discrete sa latency");
            mLatencyInfo[10]++;
            obtainMessage(MSG_EVENT_SA_LATENCY).sendToTarget();
            return;
        }
        if (mLteLatencyCount >= mRusGameLatencyCount && !mLteLatencyState) {
            logd("discrete lte latency");
            mLatencyInfo[11]++;
            obtainMessage(MSG_EVENT_LTE_LATENCY).sendToTarget();
            return;
        }
        // A non-empty list means a burst just ended on that radio. Entries are added only above
        // the high threshold, so under unchanged config its last entry passes this check.
        if (mSaLatencylist != null && mSaLatencylist.size() > 0) {
            if (mSaLatencylist.get(mSaLatencylist.size() - 1).mCurrentLatency >= mRusHighLatency) {
                mSaLatencyCount++;
                logd("discrete sa count: " + mSaLatencyCount);
            }
        }
        if (mLteLatencylist != null && mLteLatencylist.size() > 0) {
            if (mLteLatencylist.get(mLteLatencylist.size() - 1).mCurrentLatency
                >= mRusHighLatency) {
                mLteLatencyCount++;
                logd("discrete lte count: " + mLteLatencyCount);
            }
        }
    }

    /**
     * Tags each log line with mPhoneId, the data slot at the time of logging.
     */
    private void logd(String s) {
        OplusNrLog.d(LOG_TAG, mPhoneId, s);
    }

    /**
     * Non-static inner class, so each entry holds a reference to this object; it pairs a latency
     * value with elapsedRealtime at recording.
     */
    public class LatencyInfo {
        public int mCurrentLatency;
        public long mCurrentTime;

        public LatencyInfo(int latency, long time) {
            mCurrentLatency = latency;
            mCurrentTime = time;
        }
    }
}
