// Stands in for the host's framework: SDK 35 dropped this class; it hands on to SubscriptionManager.
package com.android.internal.telephony;

import android.app.ActivityThread;
import android.telephony.SubscriptionManager;

public class SubscriptionController {
    private static final SubscriptionController sInstance = new SubscriptionController();

    public static SubscriptionController getInstance() {
        return sInstance;
    }

    public boolean isActiveSubId(int subId) {
        return SubscriptionManager.from(ActivityThread.currentApplication())
                .isActiveSubscriptionId(subId);
    }
}
