// Stands in for the host's framework: the interface through which the telephony framework calls the
// NR-mode plug-in (OplusNrModeFactory implements it).
package com.android.internal.telephony;

import android.content.Context;

import java.util.Map;

public interface IOplusNrModePlugIn {
    void initialOnce(Context context, String plugInApk);

    void updateDdsAndSubSimInfo(int curSubId);

    int getNrModeFromCityCfg(int slotId, int mode);

    void updateCityNrModeCfg();

    void reportNetWorkLatency(String info);

    void reportGameInfo(String gameInfo);

    void reportGameEnterOrLeave(boolean isGameEnterOrLeave);

    boolean updateIfGameFeatureBackOffSa();

    String getGameBackoffSaInfo();

    void modemDumpMonitor(String oemCmd, String cmdPara);

    boolean getDisableSAState();

    void cancelDisableSAState();

    boolean getHasBWPDumpCause();

    void cancelBWPDumpCause();

    void onRejectedCall(int phoneId, int rat);

    void onReceiveErrorCode(int messrat, int messErrcode);

    Map<String, String> getNrModeChangedEvent();

    void addNrModeChangedEvent(int slotId, String bizName, String whatToDo);

    boolean addNrModeChangedEvent(String clsName, int slotId, int mode, boolean isSpecial);

    void notifyNrModeChanged(int phoneId, int nrMode);
}
