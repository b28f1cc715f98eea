// Stands in for the host's framework: the SA city and province lists of one SIM type.
package com.android.internal.telephony.nrNetwork;

import java.util.ArrayList;
import java.util.List;

public class OplusNrModeCityInfo {
    private final OplusNrModeConstant.SimType mSimType;
    private List<String> mSaCityList = new ArrayList<>();
    private List<String> mSaProvinceList = new ArrayList<>();

    public OplusNrModeCityInfo(OplusNrModeConstant.SimType simType) {
        mSimType = simType;
    }

    public List<String> getSaCityList() {
        return mSaCityList;
    }

    public void setSaCityList(List<String> list) {
        mSaCityList = list;
    }

    public List<String> getSaProvinceList() {
        return mSaProvinceList;
    }

    public void setSaProvinceList(List<String> list) {
        mSaProvinceList = list;
    }

    @Override
    public String toString() {
        return mSimType + " cities = " + mSaCityList + " provinces = " + mSaProvinceList;
    }
}
