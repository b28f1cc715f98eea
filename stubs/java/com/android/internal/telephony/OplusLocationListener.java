// Stands in for the host's framework: the location service's current province and city.
package com.android.internal.telephony;

import android.os.Handler;
import android.os.RegistrantList;

public class OplusLocationListener {
    private static OplusLocationListener sInstance = new OplusLocationListener();

    private final RegistrantList mLocChangedRegistrants = new RegistrantList();
    private String mProvince;
    private String mCity;

    public static OplusLocationListener getInstance() {
        return sInstance;
    }

    public String getCity() {
        return mCity;
    }

    public String getProvince() {
        return mProvince;
    }

    public void registerForLocChanged(Handler h, int what, Object obj) {
        mLocChangedRegistrants.addUnique(h, what, obj);
    }

    /** Host: the device moved. */
    public void setLocation(String province, String city) {
        mProvince = province;
        mCity = city;
        mLocChangedRegistrants.notifyRegistrants();
    }
}
