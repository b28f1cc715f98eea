// Stands in for the host's framework: hands out the telephony features. A feature is asked for by its
// DEFAULT, which here is the working instance itself; IOplusPhone is kept per phone.
package com.android.internal.telephony;

import java.util.HashMap;
import java.util.Map;

public class OplusTelephonyFactory {
    private static final OplusTelephonyFactory sInstance = new OplusTelephonyFactory();
    private static final Map<Integer, IOplusPhone> sPhoneFeatures = new HashMap<>();

    public static OplusTelephonyFactory getInstance() {
        return sInstance;
    }

    public Object getFeature(Object def, Object... args) {
        return def;
    }

    public static synchronized Object getFeatureFromCache(int phoneId, Object def) {
        if (def instanceof IOplusPhone) {
            return sPhoneFeatures.computeIfAbsent(phoneId, IOplusPhone::new);
        }
        return def;
    }
}
