// Stands in for the host's framework: told of every phone's service state change.
package com.android.internal.telephony;

import android.telephony.ServiceState;

public interface IOplusSsChangedListener {
    void onServiceStateChanged(int phoneId, ServiceState oldSs, ServiceState newSs);
}
