// Stands in for the host's framework: the device's feature flags, set by the host before initialOnce.
package com.android.internal.telephony;

public class OplusFeature {
    public static boolean OPLUS_FEATURE_LOC_CONTROL_SWITCH = true;
    public static boolean OPLUS_FEATURE_DISABLE_NR5G_CAUSE_5G_DUMP = true;
    public static boolean OPLUS_FEATURE_SA_RAT_CONTROL = true;
    public static boolean OPLUS_FEATURE_SA_TAC_CONTROL = true;
    public static boolean OPLUS_FEATURE_SA_APM_CONTROL = true;
    public static boolean OPLUS_FEATURE_SA_PINGPONG_CONTROL_EABLED = true;
    public static boolean OPLUS_FEATURE_SA_CALL_CONTROL_EABLED = true;
    public static boolean OPLUS_FEATURE_SA_IMS_CONTROL = true;
    public static boolean OPLUS_FEATURE_SA_TIME_CONTROL = true;
    public static boolean OPLUS_FEATURE_SA_REG_TIMEOUT_CONTROL_ENABLED = true;
    public static boolean OPLUS_FEATURE_SA_SCREEN_OFF_DISABLE_SA_ENABLED = true;
    public static boolean OPLUS_FEATURE_SA_DATA_CALL_CONTROL_DISABLED = false;
    public static boolean OPLUS_FEATURE_SA_BACKOFF_SA_CAUSE_NETWORK_REJECT = true;
    public static boolean OPLUS_FEATURE_GAME_BACKOFF_SA = true;
    public static boolean OPLUS_FEATURE_RECOVERY_NRMODE = true;
    public static boolean OPLUS_FEATURE_SMARTSA_DEFAULT_OFF_RUS_ON = false;
    public static boolean OPLUS_FEATURE_UST_USKU_DEVICE = false;
    public static boolean OPLUS_FEATURE_UST_UNIFIED_DEVICE = false;
    public static boolean OPLUS_FEATURE_DISABLE_ALL_SA_BACKOFF = false;
    public static boolean sDualNrEnabled = false;

    public static boolean isDualNrEnabled() {
        return sDualNrEnabled;
    }
}
