// Stands in for the host's framework: the device's switchable features and their observers.
package com.oplus.content;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OplusFeatureConfigManager {
    private static OplusFeatureConfigManager sInstance = new OplusFeatureConfigManager();

    private final Set<String> mFeatures = ConcurrentHashMap.newKeySet();
    private final Map<OnFeatureObserver, List<String>> mObservers = new ConcurrentHashMap<>();

    public interface OnFeatureObserver {
        void onFeatureUpdate(List<String> features);
    }

    public static OplusFeatureConfigManager getInstance() {
        return sInstance;
    }

    public static OplusFeatureConfigManager getInstacne() {
        return sInstance;
    }

    public boolean hasFeature(String name) {
        return mFeatures.contains(name);
    }

    public void registerFeatureObserver(List<String> features, OnFeatureObserver observer) {
        mObservers.put(observer, features);
    }

    /** Host: switches a feature on or off and tells the observers that watch it. */
    public void setFeature(String name, boolean enabled) {
        if (enabled) {
            mFeatures.add(name);
        } else {
            mFeatures.remove(name);
        }
        mObservers.forEach((observer, features) -> {
            if (features.contains(name)) {
                observer.onFeatureUpdate(List.of(name));
            }
        });
    }
}
