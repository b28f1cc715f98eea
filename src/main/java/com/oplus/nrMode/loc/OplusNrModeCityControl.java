/*
 * Sets the NR mode of the default-data SIM in auto mode from cloud lists kept in Settings.System,
 * namely per-SIM-type SA city and province lists, an operator MCC/MNC list and the
 * sa_prefered_city flag. The constructor reads the location and the configuration, then after two
 * seconds registers for screen and location events. A location change works out a target mode
 * through getNrModeFromCityCfg and applies it at once if the screen is off, or else marks it
 * pending until the next screen-off. updateDdsAndSubSimInfo fills the SIM MCC/MNC values that pick
 * which configuration applies; until it runs they are empty and the SIM types stay SIM_TYPE_OTHER.
 * CITYS_CFG is static and shared by every instance.
 */
package com.oplus.nrMode.loc;

import android.content.Context;
import android.os.AsyncResult;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.android.internal.telephony.OplusLocationListener;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.nrNetwork.OplusNrModeCityInfo;
import com.android.internal.telephony.nrNetwork.OplusNrModeConstant.SimType;
import com.android.internal.telephony.nrNetwork.OplusNrUtils;
import com.android.internal.telephony.uicc.IccRecords;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * smartNr feature, controlled by the cloud SA city configuration.
 * two type control:
 *      1)city controlled  2)operator controlled
 */
public class OplusNrModeCityControl extends OplusNrModeControlBase {
    private static final String TAG = "OplusNrModeCityControl";

    private static final int EVENT_UPDATE_BY_LOC_CHANGED = 200;
    private static final int EVENT_OEM_SCREEN_CHANGED = 201;
    private static final int EVENT_LOC_CHANGED = 202;
    private static final int EVENT_REGISTER_EVENTS = 203;

    /**
     * Two seconds between construction and registering for screen and location events; events
     * before then are not received.
     */
    private static final int DELAY_REGISTER_EVENTS = 2 * 1000;

    /**
     * Set when a location change comes while the screen is on; screen-off clears it and applies a
     * freshly computed mode.
     */
    private boolean isSetNrModePending = false;
    /**
     * Stays empty until updateDdsAndSubSimInfo runs, and becomes null if the records return a null
     * operator numeric.
     */
    private String mDdsSimMccMnc = "";
    private String mSubSimMccMnc = "";
    private Phone mPhone = PhoneFactory.getDefaultPhone();
    private SimType mDdsSimType = SimType.SIM_TYPE_OTHER;
    private SimType mSubSimType = SimType.SIM_TYPE_OTHER;
    private String mCity;
    private String mProvince;
    private List<String> mOperatorSaList = new ArrayList<String>();
    /**
     * Starts false, so a location change before any screen event is applied at once.
     */
    private boolean isScreenOn = false;
    private HandlerThread mHt;
    private boolean isSaPrefered = false;

    /**
     * Three city keys and three province keys; getSimTypeForKey and getCfgTypeForKey decide the
     * map entry and list each key fills.
     */
    private static List<String> CITYS_CFG_KEYS = new ArrayList<String>();
    static {
        CITYS_CFG_KEYS.add("cmcc_sa_city_list");
        CITYS_CFG_KEYS.add("cu_sa_city_list");
        CITYS_CFG_KEYS.add("ct_sa_city_list");
        CITYS_CFG_KEYS.add("cmcc_sa_pro_list");
        CITYS_CFG_KEYS.add("cu_sa_pro_list");
        CITYS_CFG_KEYS.add("ct_sa_pro_list");
    }

    /**
     * Static, so all instances share it; an entry is created the first time a SimType is seen and
     * reused after that.
     */
    private static Map<SimType, OplusNrModeCityInfo> CITYS_CFG =
            new HashMap<SimType, OplusNrModeCityInfo>();

    public OplusNrModeCityControl(Context context, Looper looper, OplusNrModeChangeType chgType) {
        super(context, looper, chgType);
        mContext = context;
        mCity = OplusLocationListener.getInstance().getCity();
        mProvince = OplusLocationListener.getInstance().getProvince();
        updateCityNrModeCfg();
        // Registration is delayed by a message rather than done here in the constructor.
        sendEmptyMessageDelayed(EVENT_REGISTER_EVENTS, DELAY_REGISTER_EVENTS);
        logd("OplusNrModeCityControl Created");
    }

    @Override
    public void handleMessage(Message msg) {
        logd("handleMessage : " + msg.what);
        switch (msg.what) {
            case EVENT_OEM_SCREEN_CHANGED:
                onScreenStateOn(msg);
                break;
            case EVENT_LOC_CHANGED:
                onLocationChanged(msg);
                break;
            case EVENT_REGISTER_EVENTS:
                mINrModeMgr.registerForOemScreenChanged(this, EVENT_OEM_SCREEN_CHANGED, null);
                OplusLocationListener.getInstance().registerForLocChanged(this,
                        EVENT_LOC_CHANGED, null);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    @Override
    public void onNrModeChanged(int phoneId, int nrMode, OplusNrModeChangeType chgType) {
    }

    @Override
    public void onNrModeChanged(int nrMode, OplusNrModeChangeType chgType) {
    }

    @Override
    public void onGetNrModeDone(Message msg) {
    }

    @Override
    public void onSetNrModeDone(Message msg) {
    }

    /*************************************** start to implement city control ********************************************/
    /**
     * Location Changed for SA city.
     */
    protected void onLocationChanged(Message msg) {
        logd("onLocationChanged");
        mCity = OplusLocationListener.getInstance().getCity();
        mProvince = OplusLocationListener.getInstance().getProvince();
        // An empty or null city or province skips the update, and the last values read are kept in
        // the fields.
        if (TextUtils.isEmpty(mProvince) || TextUtils.isEmpty(mCity)) {
            return;
        }
        int userMode = mINrModeMgr.getUserPreferNrMode();
        // An invalid user-preferred mode falls back to the auto NR mode before the city lists are
        // checked.
        userMode = OplusNrUtils.isValidNrMode(userMode)
                ? userMode : mINrModeMgr.getAutoNrMode();
        logd("onLocationChanged: userMode = " + userMode);
        // cause 2: nr mode change triggered by a location change
        setNrModeforWhiteCitylist(userMode, 2);
    }

    /**
     * Screen state changed for SA city.
     * @param msg
     */
    protected void onScreenStateOn(Message msg) {
        AsyncResult ar = (AsyncResult) msg.obj;
        // Unboxes ar.result as a Boolean; a null result would throw here.
        boolean isOn = (boolean) ar.result;
        logd("onScreenStateOn : isOn = " + isOn);
        if (isOn) {
            isScreenOn = true;
        } else {
            isScreenOn = false;
            // A pending change is applied only once, recomputed from the current mode and location
            // rather than from a stored target.
            if (isSetNrModePending) {
                isSetNrModePending = false;
                int userMode = mINrModeMgr.getUserPreferNrMode();
                userMode = OplusNrUtils.isValidNrMode(userMode)
                        ? userMode : mINrModeMgr.getAutoNrMode();
                logd("received SCREEN OFF userMode = " + userMode);
                setNrModeforWhiteCitylist(userMode, 2);
                logd("set nr mode when isSetNrModePending is true");
            }
        }
    }

    /**
     * dds changed or sub changed ,update the city info for judging.
     * @param dds
     */
    public void updateDdsAndSubSimInfo(int dds) {
        // The dds argument is only logged; the phone id comes from the manager, and if it is
        // invalid every SIM field stays unchanged.
        logd("updateDdsAndSubSimInfo : dds = " + dds);
        int phoneId = mINrModeMgr.getPhoneIdForDds();
        if (SubscriptionManager.isValidPhoneId(phoneId)) {
            mPhone = PhoneFactory.getPhone(phoneId);
            IccRecords iccRecords = mPhone.getIccRecords();
            mDdsSimMccMnc = iccRecords != null ? mPhone
                    .getIccRecords().getOperatorNumeric() : "";
            // A null operator numeric leaves the previous SIM type in place, even though the
            // MCC/MNC field is now null.
            if (mDdsSimMccMnc != null) {
                mDdsSimType = OplusNrUtils.getSimType(mDdsSimMccMnc);
            }

            // The second SIM is read from the phone paired with the DDS slot and is skipped if
            // that phone is null.
            int subPhoneId = OplusNrUtils.getPhoneIdForSubSlot(phoneId);
            Phone subPhone = PhoneFactory.getPhone(subPhoneId);
            if (subPhone != null) {
                mSubSimMccMnc = subPhone.getIccRecords() != null ? subPhone
                        .getIccRecords().getOperatorNumeric() : "";
                if (mSubSimMccMnc != null) {
                    mSubSimType = OplusNrUtils.getSimType(mSubSimMccMnc);
                }
            }
        }
    }

    /**
     * update the city nr mode configuration
     */
    public final void updateCityNrModeCfg() {
        // For each key, the list for its SimType is cleared and then replaced by the parsed
        // setting; a setting that parses to null leaves that list empty.
        for (int i = 0; i < CITYS_CFG_KEYS.size(); i++) {
            String key = CITYS_CFG_KEYS.get(i);
            String list = Settings.System.getString(mContext.getContentResolver(), key);
            SimType simType = OplusNrUtils.getSimTypeForKey(key);
            logd("updateCityNrModeCfg: key = " + key
                    + " ,list = " + list + " ,simType = " + simType);
            OplusNrModeCityInfo info = null;
            // A SimType that already has an entry reuses it, so keys mapped to the same type fill
            // one shared object.
            if (CITYS_CFG.containsKey(simType)) {
                logd("city configuration was in map already");
                info = CITYS_CFG.get(simType);
            } else {
                logd("creat new city configuration");
                info = new OplusNrModeCityInfo(simType);
                CITYS_CFG.put(simType, info);
            }
            switch (OplusNrUtils.getCfgTypeForKey(key)) {
                case CITY:
                    info.getSaCityList().clear();
                    String tmpCity[] = OplusNrUtils.coverStringToArray(list);
                    if (tmpCity != null) {
                        info.setSaCityList(new ArrayList<String>(
                                Arrays.asList(tmpCity)));
                    }
                    break;
                case PROVINCE:
                    info.getSaProvinceList().clear();
                    String tmpPro[] = OplusNrUtils.coverStringToArray(list);
                    if (tmpPro != null) {
                        info.setSaProvinceList(new ArrayList<String>(
                                Arrays.asList(tmpPro)));
                    }
                    break;
                default:
                    break;
            }
        }
        /* Start to update operator */
        String opSalist = Settings.System.getString(mContext.getContentResolver(),
                "operator_sa_list");
        String tmpOp[] = OplusNrUtils.coverStringToArray(opSalist);
        // Unlike the city lists, the operator list keeps its previous value when the setting
        // parses to null.
        if (tmpOp != null) {
            mOperatorSaList = new ArrayList<String>(Arrays.asList(tmpOp));
        }

        /* Start to update sa_prefered */
        String saPreferedValue = Settings.System.getString(mContext.getContentResolver(),
                "sa_prefered_city");
        try {
            // Example: "1" gives true and "0" gives false; a missing or non-numeric value throws
            // inside parseInt and sets the flag to false.
            boolean saPrefered = Integer.parseInt(saPreferedValue) > 0;
            logd("updateCityNrModeCfg: isSaPrefered = " + saPrefered);
            isSaPrefered = saPrefered;
        } catch (Exception ex) {
            isSaPrefered = false;
            ex.printStackTrace();
        }
        dumpConfiguration();
    }

    private void dumpConfiguration() {
        StringBuilder sb = new StringBuilder();
        Set<SimType> keys = CITYS_CFG.keySet();
        for (Iterator<SimType> it = keys.iterator(); it.hasNext();) {
            SimType simType = it.next();
            OplusNrModeCityInfo info = CITYS_CFG.get(simType);
            sb.append(info);
            sb.append(" ,");
        }
        sb.append("mOperatorSaList = ");
        for (int i = 0; i < mOperatorSaList.size(); i++) {
            sb.append(mOperatorSaList.get(i)).append(",");
        }
        sb.append("isSaPrefered = ").append(isSaPrefered);
        logd("dumpConfiguration : " + sb.toString());
    }

    /**
     * Apply the nr mode from the city configuration when in auto mode;
     * a location change while the screen is on is kept pending until screen off.
     * @param mode
     * @param cause
     */
    public void setNrModeforWhiteCitylist(int mode, int cause) {
        // Acts only when auto mode is 1 and the DDS SIM is not a test SIM; an invalid computed
        // target falls back to the auto NR mode.
        if (mINrModeMgr.getUserPreferAutoMode() == 1) {
            if (mDdsSimType == SimType.SIM_TYPE_TEST) {
                logd("setNrModeforWhiteCitylist: TestSim, do nothing");
                return;
            }
            int targetMode = getNrModeFromCityCfg(mINrModeMgr.getPhoneIdForDds(), mode);
            logd("setNrModeforWhitelist mode: " + mode + " targetMode = " + targetMode
                    + " , cause: " + cause);
            if (!OplusNrUtils.isValidNrMode(targetMode)) {
                logd("setNrModeforWhiteCitylist: invlid targetMode");
                targetMode = mINrModeMgr.getAutoNrMode();
            }
            // Cause 2 with the screen on only sets the pending flag; targetMode is thrown away and
            // recomputed at screen-off.
            if (cause == 2 && isScreenOn) {
                logd("send nr mode pending when "
                        + "SET_NR_MODE_LOC_CHANGE && isScreenOn");
                isSetNrModePending = true;
            } else {
                logd("send nr mode directly when cause:" + cause 
                        + ",or isScreenOn:" + isScreenOn);
                setNrMode(targetMode);
            }
        } else {
            logd("setNrModeforWhiteCitylist: not in AUTO mode, do nothing");
        }
    }

    /**
     * get the nr mode from the city configuration.
     * @param mode
     * @return
     */
    public int getNrModeFromCityCfg(int slotId, int mode) {
        // Returns mode unchanged when auto mode is off, when the slot's auto mode already has SA,
        // or when no configuration exists for the SIM type. Otherwise an SA mode at a location
        // without SA has SA removed, and a non-SA mode at an SA location becomes 3 if
        // isSaPrefered, else 0.
        int ret = mode;
        if (mINrModeMgr.getUserPreferAutoMode() != 1) {
            logd("getNrModeFromCityCfg: NOT in AUTO_NR_MODE");
            return ret;
        }
        if (OplusNrUtils.isSaModeEnabled(mINrModeMgr.getAutoNrMode(slotId))) {
            logd("getNrModeFromCityCfg : AutoMode with SA enaled");
            return ret;
        }
        SimType type = SimType.SIM_TYPE_OTHER;
        // The SIM type is recomputed from the stored MCC/MNC string, using the DDS SIM for the DDS
        // slot and the second SIM for any other slot.
        if (slotId == mINrModeMgr.getPhoneIdForDds()) {
            type = OplusNrUtils.getSimType(mDdsSimMccMnc);
        } else {
            type = OplusNrUtils.getSimType(mSubSimMccMnc);
        }
        OplusNrModeCityInfo info = CITYS_CFG.get(type);
        logd("getNrModeFromCityCfg: simType = " + type + " ,info = " + info);
        if (info == null) {
            logd("getNrModeFromCityCfg: city configuration info was null");
            return ret;
        }
        if (OplusNrUtils.isSaModeEnabled(mode)) {
            if (!isCurLocCitySaEnabled(info)) {
                ret = OplusNrUtils.getModeWithoutSa(mode);
            }
        } else {
            if (isCurLocCitySaEnabled(info)) {
                ret = isSaPrefered ? 3 : 0;
            }
        }

        return ret;
    }

    /**
     * The city, province and operator checks run in that order and any match returns true; each is
     * an exact string match against the list.
     */
    private boolean isCurLocCitySaEnabled(OplusNrModeCityInfo info) {
        List<String> citys = info.getSaCityList();
        List<String> provinces = info.getSaProvinceList();
        if (mCity != null && citys != null && citys.contains(mCity)) {
            logd("isCurLocCitySaEnabled : in city list");
            return true;
        }
        if (mProvince != null && provinces != null && provinces.contains(mProvince)) {
            logd("isCurLocCitySaEnabled: in province list");
            return true;
        }
        // The operator check always uses the DDS SIM's MCC/MNC, even when info belongs to the
        // second SIM.
        if (mOperatorSaList != null && mOperatorSaList.contains(mDdsSimMccMnc)) {
            logd("isCurLocCitySaEnabled: in operator list");
            return true;
        }
        return false;
    }

    private void logd(String s) {
        OplusNrLog.d(TAG, s);
    }
}
