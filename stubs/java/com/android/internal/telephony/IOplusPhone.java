// Stands in for the host's framework: the per-phone feature; its SIM is a test card by the same rule
// as the NR-mode manager's.
package com.android.internal.telephony;

public class IOplusPhone {
    public static final IOplusPhone DEFAULT = new IOplusPhone(0);

    private final int mPhoneId;

    IOplusPhone(int phoneId) {
        mPhoneId = phoneId;
    }

    public boolean isTestCard() {
        return IOplusNrModeManager.DEFAULT.isTestCardByPhoneId(mPhoneId);
    }
}
