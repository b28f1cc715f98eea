// Stands in for the host's framework: NR-mode and SIM helpers.
package com.android.internal.telephony.nrNetwork;

import android.telephony.SubscriptionManager;

import com.android.internal.telephony.nrNetwork.OplusNrModeConstant.CfgType;
import com.android.internal.telephony.nrNetwork.OplusNrModeConstant.SimType;

import java.util.Arrays;
import java.util.List;

public class OplusNrUtils {
    private static final List<String> CMCC = Arrays.asList("46000", "46002", "46004", "46007", "46008");
    private static final List<String> CU = Arrays.asList("46001", "46006", "46009");
    private static final List<String> CT = Arrays.asList("46003", "46005", "46011", "46012");

    /** China Mobile, Unicom and Telecom by their PLMNs, a test PLMN by MCC 001. */
    public static SimType getSimType(String mccMnc) {
        if (CMCC.contains(mccMnc)) {
            return SimType.SIM_TYPE_CMCC;
        } else if (CU.contains(mccMnc)) {
            return SimType.SIM_TYPE_CU;
        } else if (CT.contains(mccMnc)) {
            return SimType.SIM_TYPE_CT;
        } else if (mccMnc != null && mccMnc.startsWith("001")) {
            return SimType.SIM_TYPE_TEST;
        }
        return SimType.SIM_TYPE_OTHER;
    }

    public static boolean isValidNrMode(int mode) {
        return mode >= 0 && mode <= 3;
    }

    public static boolean isSaModeEnabled(int mode) {
        return isValidNrMode(mode) && mode != 1;
    }

    public static int getModeWithoutSa(int mode) {
        return 1;
    }

    public static int getPhoneIdForSubSlot(int phoneId) {
        return phoneId == 0 ? 1 : 0;
    }

    public static int getSubIdForPhone(int phoneId) {
        return SubscriptionManager.getSubscriptionId(phoneId);
    }

    public static SimType getSimTypeForKey(String key) {
        if (key.startsWith("cmcc_")) {
            return SimType.SIM_TYPE_CMCC;
        } else if (key.startsWith("cu_")) {
            return SimType.SIM_TYPE_CU;
        } else if (key.startsWith("ct_")) {
            return SimType.SIM_TYPE_CT;
        }
        return SimType.SIM_TYPE_OTHER;
    }

    public static CfgType getCfgTypeForKey(String key) {
        return key.endsWith("_pro_list") ? CfgType.PROVINCE : CfgType.CITY;
    }

    /** "a,b" gives {"a", "b"}; null or empty gives null. */
    public static String[] coverStringToArray(String list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.split(",");
    }
}
