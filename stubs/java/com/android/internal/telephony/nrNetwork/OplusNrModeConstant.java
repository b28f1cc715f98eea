// Stands in for the host's framework: the SIM types and the kinds of city configuration.
package com.android.internal.telephony.nrNetwork;

public class OplusNrModeConstant {
    public enum SimType {
        SIM_TYPE_CMCC,
        SIM_TYPE_CU,
        SIM_TYPE_CT,
        SIM_TYPE_TEST,
        SIM_TYPE_OTHER
    }

    public enum CfgType {
        CITY,
        PROVINCE
    }
}
