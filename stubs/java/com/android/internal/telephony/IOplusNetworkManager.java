// Stands in for the host's framework: the network manager that passes each phone's service state
// changes on to the registered listeners.
package com.android.internal.telephony;

import android.telephony.ServiceState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IOplusNetworkManager {
    public static IOplusNetworkManager DEFAULT = new IOplusNetworkManager();

    private final List<IOplusSsChangedListener> mListeners = new CopyOnWriteArrayList<>();

    public void registerServiceStateChanged(IOplusSsChangedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterServiceStateChanged(IOplusSsChangedListener listener) {
        mListeners.remove(listener);
    }

    /** Host: a phone's service state changed. */
    public void notifyServiceStateChanged(int phoneId, ServiceState oldSs, ServiceState newSs) {
        for (IOplusSsChangedListener listener : mListeners) {
            listener.onServiceStateChanged(phoneId, oldSs, newSs);
        }
    }
}
