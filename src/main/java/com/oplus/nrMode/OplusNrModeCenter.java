/*
 * Records NR mode change requests, reports them once a day, and fans mode changes out to
 * listeners. addNrModeChangedEvent looks the caller's class name up in sNrModeChg to decide the
 * business name and whether the request passed. It then stores a timestamped entry in
 * mNrModeChgEvt and counts NSA_ONLY requests in mNrModeChgEvtKpi, both under mLock. A Timer
 * started in the constructor drains both maps into one string and hands it to the manager's
 * writeSaBackOffKeylog. Listeners added with registerNrModeChanged get each notifyNrModeChanged
 * call unless they share its change type.
 */
package com.oplus.nrMode;

import android.content.Context;
import android.content.res.Resources;

import com.android.internal.telephony.IOplusNrModeManager;
import com.android.internal.telephony.OplusTelephonyFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OplusNrModeCenter {
    private static String TAG = "OplusNrModeCenter";
    private static OplusNrModeCenter sInstance = null;
    /**
     * Taken from the telephony factory in the constructor; getNrModeChangedAllow and
     * writeSaBackOffKeylog both delegate to it.
     */
    public IOplusNrModeManager mINrModeMgr;
    private Context mContext;
    /**
     * Filled from NrMode.xml, on the parser's thread, and keyed by ClassName. Static, so every
     * instance shares it.
     */
    private static final Map<String, OplusNrModeEntry> sNrModeChg =
            Collections.synchronizedMap(new HashMap<>());
    /**
     * Static, so it is shared across instances; it guards both event maps in the add methods and
     * in the timer task.
     */
    private static final Object mLock = new Object();
    /**
     * 24 h x 60 min x 60 s x 1000 ms = 86,400,000 ms, the period of the upload timer.
     */
    private long DAY_PERIOD = (24 * 60 * 60 * 1000);

    /**
     * Copy-on-write lets the notify methods iterate without a lock while register and unregister
     * change the list; those two also lock the list so the duplicate check and the add happen
     * together.
     */
    private final List<OplusNrModeControlBase> mNrModeChgListeners
            = new CopyOnWriteArrayList<OplusNrModeControlBase>();

    public OplusNrModeCenter(Context context) {
        OplusNrLog.d(TAG, "Creating OplusNrModeCenter");
        mContext = context;
        // Set before the timer starts, since the timer task reaches the manager through
        // writeSaBackOffKeylog.
        mINrModeMgr = (IOplusNrModeManager) OplusTelephonyFactory
            .getInstance().getFeature(IOplusNrModeManager.DEFAULT);
        startUploadNrModeChangedTask();
    }

    public boolean getNrModeChangedAllow() {
        return mINrModeMgr.getNrModeChangedAllow();
    }

    public Map<String, String> getNrModeChangedEvent() {
        // Returns the map itself, not a copy, and the timer task clears it under mLock.
        return mNrModeChgEvt;
    }

    public void addNrModeChangedEvent(int subId, String bizName, String whatToDo) {
        synchronized (mLock) {
            // The time string is the key, so a second event with the same string replaces the
            // first one's value. For example, subId 0, "Foo", "NSA_ONLY>Passed" stores
            // "Slot0>Foo>NSA_ONLY>Passed".
            String currentTime = OplusNrPlugInUtils.getCurrentTimeString();
            StringBuilder whereToVerify = new StringBuilder();
            whereToVerify.append("Slot").append(subId).append(">").append(bizName)
                    .append(">").append(whatToDo);
            String whereToVerifyTemp = whereToVerify.toString();
            OplusNrLog.d(TAG, "addNrModeChangedEvent: " + whereToVerifyTemp);
            mNrModeChgEvt.put(currentTime, whereToVerifyTemp);
        }
    }

    public void addNrModeChangedEventKpi(int subId, String bizName, String whatToDo) {
        synchronized (mLock) {
            // Only NSA_ONLY requests are counted, per business name; two such calls for "Foo"
            // leave Foo at 2.
            if ("NSA_ONLY".equals(whatToDo)) {
                if (mNrModeChgEvtKpi.containsKey(bizName)) {
                    int newvalue = mNrModeChgEvtKpi.get(bizName) + 1;
                    mNrModeChgEvtKpi.put(bizName, newvalue);
                } else {
                    mNrModeChgEvtKpi.put(bizName, 1);
                }
            }
        }
    }

    /**
     * Returns true only when clsName was listed in NrMode.xml. Listed entries whose business name
     * is OplusNrModeUpdater are not recorded. Other listed entries are marked Passed when the
     * manager allows changes or isSpecialCase is set. An unlisted class is always recorded as
     * Blocked under its own class name, which includes every class if parsing has not finished.
     */
    public boolean addNrModeChangedEvent(String clsName, int subId, int mode,
            boolean isSpecialCase) {
        String whatToDo = OplusNrPlugInUtils.getNrModeString(mode);
        boolean ret = false;
        if (sNrModeChg.containsKey(clsName)) {
            ret = true;
            OplusNrModeEntry item = sNrModeChg.get(clsName);
            if (!item.getBizName().equals("OplusNrModeUpdater")) {
                // Parsed as (allow || isSpecialCase) ? ">Passed" : ">Blocked".
                String result = getNrModeChangedAllow() || isSpecialCase ? ">Passed" : ">Blocked";
                addNrModeChangedEvent(subId, item.getBizName(), whatToDo + result);
                addNrModeChangedEventKpi(subId, item.getBizName(), whatToDo);
            }
        } else {
            addNrModeChangedEvent(subId, clsName, whatToDo + ">Blocked");
            addNrModeChangedEventKpi(subId, clsName, whatToDo);
        }
        OplusNrLog.d(TAG, "addNrModeChangedEvent ret = " + ret);
        return ret;
    }

    private void startUploadNrModeChangedTask() {
        // Creates a timer thread that is not a daemon; the task below runs on it.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Builds a detail string such as
                // "t1>Slot0>Foo>NSA_ONLY>Passed;SaBackOffInfoKpi:Foo:1;". The KPI part is sorted
                // by name so its order is stable. The lock holds from the first read to the
                // clear, so no event or count is added in between and lost.
                synchronized (mLock) {
                    OplusNrLog.d(TAG, "startUploadNrModeChangedTask : " + mNrModeChgEvt.size());
                    // KPI counts are written and cleared only when there is at least one event;
                    // otherwise they carry over to the next run.
                    if (mNrModeChgEvt.size() > 0) {
                        StringBuilder keylogDetails = new StringBuilder();
                        mNrModeChgEvt.forEach((key, value) -> {
                            OplusNrLog.d(TAG, "key = " + key + " value = " + value);
                            keylogDetails.append(key).append(">").append(value).append(";");
                        });

                        if (mNrModeChgEvtKpi.size() > 0) {
                            List<Map.Entry<String, Integer>> list =
                                    new ArrayList<>(mNrModeChgEvtKpi.entrySet());
                            Collections.sort(list, (o1, o2) -> o1.getKey().compareTo(o2.getKey()));
                            keylogDetails.append("SaBackOffInfoKpi:");
                            for (Map.Entry<String, Integer> entry : list) {
                                OplusNrLog.d(TAG, "mNrModeChgEvtKpi key = " + entry.getKey()
                                        + " value = " + entry.getValue());
                                keylogDetails.append(entry.getKey()).append(":")
                                        .append(entry.getValue()).append(";");
                            }
                            mNrModeChgEvtKpi.clear();
                        }
                        writeSaBackOffKeylog(mContext, keylogDetails.toString());
                    }
                    // Runs on every tick, so the next day's report holds only events added after
                    // this point.
                    mNrModeChgEvt.clear();
                }
            }
        }, 5000, DAY_PERIOD);
    }

    public void writeSaBackOffKeylog(Context context, String detail) {
        mINrModeMgr.writeSaBackOffKeylog(context, detail);
    }

    /**
     * Insertion order is kept, so the uploaded string lists events in the order they were added.
     */
    private final Map<String, String> mNrModeChgEvt = new LinkedHashMap<String, String>();
    private final Map<String, Integer> mNrModeChgEvtKpi = new HashMap<String, Integer>();

    /**
     * The constructor starts the upload timer, so the first report is 5 s after this call; a
     * second call throws.
     */
    public static synchronized void init(Context context) {
        if (sInstance != null) {
            throw new RuntimeException("OplusNrModeCenter: Multiple initialization");
        }
        sInstance = new OplusNrModeCenter(context);
    }

    public static synchronized OplusNrModeCenter getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        OplusNrLog.d(TAG, "getInstance sInstance= null");
        return sInstance;
    }

    /**
     * A listener whose own change type equals chgType is skipped, so the source of a change is
     * not told about it. An exception from one listener is logged and ends the loop, so later
     * listeners are not notified.
     */
    public void notifyNrModeChanged(int mode, OplusNrModeChangeType chgType) {
        try {
            for (OplusNrModeControlBase listener : mNrModeChgListeners) {
                if (chgType != listener.getChgType()) {
                    listener.onNrModeChanged(mode, chgType);
                }
            }
        } catch (Exception e) {
            OplusNrLog.d(TAG, "notifyNrModeChanged: Exception = " + e);
        }
    }

    /**
     * Has the same skip rule and the same exception behaviour as the overload above, and adds the
     * slot to each callback.
     */
    public void notifyNrModeChanged(int slotId, int mode, OplusNrModeChangeType chgType) {
        try {
            for (OplusNrModeControlBase listener : mNrModeChgListeners) {
                if (chgType != listener.getChgType()) {
                    listener.onNrModeChanged(slotId, mode, chgType);
                }
            }
        } catch (Exception e) {
            OplusNrLog.d(TAG, "notifyNrModeChanged: Exception = " + e);
        }
    }

    /**
     * Compares by identity, so a second call with the same object is logged and ignored.
     */
    public void registerNrModeChanged(OplusNrModeControlBase nrCtrl) {
        synchronized (mNrModeChgListeners) {
            for (OplusNrModeControlBase o : mNrModeChgListeners) {
                if (nrCtrl == o) {
                    OplusNrLog.d(TAG, "nrCtrl was already registered");
                    return;
                }
            }
            OplusNrLog.d(TAG, "add listener = " + nrCtrl);
            mNrModeChgListeners.add(nrCtrl);
        }
    }

    /**
     * Removes only the first identical entry; an object that is not registered leaves the list
     * unchanged.
     */
    public void unregisterNrModeChanged(OplusNrModeControlBase nrCtrl) {
        synchronized (mNrModeChgListeners) {
            final int count = mNrModeChgListeners.size();
            for (int i = 0; i < count; i++) {
                OplusNrModeControlBase o = mNrModeChgListeners.get(i);
                if (nrCtrl == o) {
                    mNrModeChgListeners.remove(i);
                    // listeners are registered at most once
                    break;
                }
            }
        }
    }

    /**
     * Returns at once. Until the thread finishes, addNrModeChangedEvent sees a partial or empty
     * sNrModeChg and treats unlisted classes as Blocked.
     */
    public void parseNrModeXml(Resources resource) {
        OplusNrLog.d(TAG, "parseNrModeXml");
        new Thread(new Runnable() {
            @Override
            public void run() {
                parseNrModeXmlInternal(resource);
            }
        }).start();
    }

    public void parseNrModeXmlInternal(Resources resource) {
        OplusNrLog.d(TAG, "parseNrModeXmlInternal");
        InputStream in = null;
        try {
            in = resource.getAssets().open("NrMode.xml");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(in, "utf-8");
            int eventType = parser.getEventType();
            OplusNrModeEntry nrModeEntry = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        // An entry object is made at its start tag with attributes matched by
                        // name, and unknown attributes are skipped. It is stored at the matching
                        // end tag, keyed by class name, so a later entry with the same class name
                        // replaces an earlier one.
                        if (nodeName.equals(OplusNrModeEntry.NR_MODE_ENTRY_TAG)) {
                            nrModeEntry = new OplusNrModeEntry();
                            int attrNum = parser.getAttributeCount();
                            for (int i = 0; i < attrNum; i++) {
                                String name = parser.getAttributeName(i);
                                String value = parser.getAttributeValue(i);
                                if (name.equals(OplusNrModeEntry.NR_MODE_CLASS_NAME)) {
                                    nrModeEntry.setClsName(value);
                                } else if (name.equals(OplusNrModeEntry.NR_MODE_BIZ_NAME)) {
                                    nrModeEntry.setBizName(value);
                                } else if (name.equals(OplusNrModeEntry.NR_MODE_TRIGGERS)) {
                                    nrModeEntry.setTriggers(value);
                                } else if (name.equals(OplusNrModeEntry.NR_MODE_OWNER)) {
                                    nrModeEntry.setOwner(value);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        nodeName = parser.getName();
                        if (nodeName.equals(OplusNrModeEntry.NR_MODE_ENTRY_TAG)) {
                            if (nrModeEntry != null) {
                                sNrModeChg.put(nrModeEntry.getClsName(), nrModeEntry);
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
            in.close();
        } catch (XmlPullParserException e) {
            // A parse or read error is only printed; entries stored before the failure stay in the
            // map.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
