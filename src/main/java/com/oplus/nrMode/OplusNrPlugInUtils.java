/*
 * Helpers for NR mode code: a test-mode flag read once from a system property, a test SIM check
 * per phone, SIM type lookup from the card's operator numeric, a time-of-day string for logs, and
 * names for NR mode integers.
 */
package com.oplus.nrMode;

import android.os.SystemProperties;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.IOplusPhone;
import com.android.internal.telephony.OplusTelephonyFactory;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.nrNetwork.OplusNrModeConstant;
import com.android.internal.telephony.nrNetwork.OplusNrUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class OplusNrPlugInUtils {
    /**
     * Read once at class initialization, so a later change to the property has no effect until the
     * process restarts.
     */
    public static final boolean DBG = SystemProperties.getBoolean("persist.oplus.network.nr_mode_test", false);
    public static boolean isTestSim(int phoneId) {
        // In NR test mode every phone is reported as not holding a test card.
        if (isInNrTestMode()) {
            return false;
        }
        IOplusPhone tmpPhone = (IOplusPhone) OplusTelephonyFactory.getFeatureFromCache(phoneId, IOplusPhone.DEFAULT);
        return tmpPhone.isTestCard();
    }

    public static boolean isInNrTestMode() {
        return DBG;
    }

    public static OplusNrModeConstant.SimType getSimTypeForPhone(int phoneId) {

        OplusNrModeConstant.SimType simType = OplusNrModeConstant.SimType.SIM_TYPE_OTHER;
        if (SubscriptionManager.isValidPhoneId(phoneId)) {
            Phone phone = PhoneFactory.getPhone(phoneId);
            // Without ICC records the empty string is passed to getSimType; an invalid phone id
            // skips lookup and returns SIM_TYPE_OTHER.
            String mcc = (phone.getIccRecords() != null)
                    ? phone.getIccRecords().getOperatorNumeric() : "";
            if (mcc != null) {
                simType = OplusNrUtils.getSimType(mcc);
            }
        }
        return simType;
    }

    public static String getCurrentTimeString() {
        LocalDateTime dateTime = LocalDateTime.now();
        // Time of day only, with milliseconds after a colon, for example "14:05:09:123".
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss:SSS");
        return  dateTime.format(formatter);
    }

    /**
     * Any value outside 0 to 3, such as -1, maps to "INVALID".
     */
    public static String getNrModeString(int nrMode) {
        switch(nrMode) {
            case 1:
                return "NSA_ONLY";
            case 0:
                return "NSA_PRE";
            case 3:
                return "SA_PRE";
            case 2:
                return "SA_ONLY";
            default:
                break;
        }
        return "INVALID";
    }
}
