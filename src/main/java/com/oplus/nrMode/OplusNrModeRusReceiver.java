/*
 * Reads a system setting that holds semicolon-separated key=value pairs and pushes each value into
 * NR mode controllers obtained from a factory. create stores the context, factory and phone count
 * in static fields, registers a content observer on the setting, and applies the current value
 * once. Later changes to the setting reach the same parser through the observer. Each key is
 * routed to a setter that either calls one shared controller or loops over every phone index,
 * skipping controllers the factory returns as null. The static fields must be filled by create
 * before the observer or any setter runs.
 */
package com.oplus.nrMode;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

public class OplusNrModeRusReceiver {

    private static final String TAG = "OplusNrModeRusReceiver";
    /**
     * Shared by every setter and by the parser; all three are null or zero until create assigns
     * them, and a second create call overwrites them.
     */
    private static Context mContext;
    private static OplusNrModeFactory mFactory;
    /**
     * Upper bound for the per-phone loops; with zero, every per-phone key is read and logged but
     * changes nothing.
     */
    private static int mPhoneNums;
    /**
     * Same setting key that updateSaCtrlConfig reads by name, so changes under this URI trigger a
     * re-read of exactly that value.
     */
    private static final Uri mRusSaCtrlCfgUri = Settings.System.getUriFor("key_rus_sa_switch_cfg");

    /**
     * A Handler built without a Looper binds to the Looper of the thread that first initializes
     * this class, so onChange is delivered on that thread, which must have a Looper.
     */
    private static ContentObserver mSettingObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // selfChange is ignored; the whole setting is re-read and every pair is applied again,
            // so keys dropped from a new value keep whatever was last set for them.
            updateSaCtrlConfig();
        }
    };

    /**
     * A null or empty setting applies nothing and leaves all controllers as they were.
     */
    private static void updateSaCtrlConfig() {
        String rusSaCtrlCfg = Settings.System.getString(mContext.getContentResolver(),
                "key_rus_sa_switch_cfg");
        OplusNrLog.d(TAG, "updateSaCtrlConfig : rusSaCtrlCfg = " + rusSaCtrlCfg);
        if (rusSaCtrlCfg != null && !rusSaCtrlCfg.isEmpty()) {
           // Pairs are applied one by one. A pair without "=" or with a non-integer value throws,
           // which is logged and skips that pair and all later ones. Pairs already applied stay
           // in effect.
           try {
               // Example: "ApmCtrl=1;TacTime=30" yields setRusSaCtrlCfg("ApmCtrl", 1) and then
               // setRusSaCtrlCfg("TacTime", 30); a trailing ";" is harmless because split drops
               // trailing empty strings.
               String[] paras = rusSaCtrlCfg.split(";");
               for (int i = 0; i < paras.length; i++) {
                   // For "TacTime=30=5" only tmp[0] and tmp[1] are used, so the value is 30 and
                   // the rest is ignored.
                   String[] tmp = paras[i].split("=");
                   String key = tmp[0];
                   // parseInt does not trim, so "ImsTime= 5" throws, while a negative value is
                   // accepted and passed on.
                   int value = Integer.parseInt(tmp[1]);
                   setRusSaCtrlCfg(key, value);
               }
            } catch (Exception e) {
                OplusNrLog.d(TAG, "updateSaCtrlConfig : " + e);
            }
        }
    }

    /**
     * Keys are matched exactly and case-sensitively; an unknown key or one with surrounding spaces
     * falls to default and is only logged. Boolean keys treat any value above zero as on, so 0 or
     * -1 turns them off, while time keys pass the integer through unchanged.
     */
    private static void setRusSaCtrlCfg(String key, int value) {
        OplusNrLog.d(TAG, "setRusSaCtrlCfg : key = " + key + " value = " + value);
        switch (key) {
            case "ApmCtrl":
                // ApmCtrl and ForceRecoveryTime go to a single controller; all other keys are
                // applied to each phone index.
                setApmCtrlSwitch(value > 0);
                break;
            case "TacCtrl":
                setTacCtrlSwitch(value > 0);
                break;
            case "TacTime":
                setTacCtrlTime(value);
                break;
            case "TimeCtrl":
                setTimeCtrlSwitch(value > 0);
                break;
            case "TimeCtrlTime":
                setTimeCtrlTime(value);
                break;
            case "RatCtrl":
                setRatCtrlSwitch(value > 0);
                break;
            case "SaTime":
                setSaTimeInternalSwitch(value);
                break;
            case "CallCtrl":
                setCallCtrlSwitch(value > 0);
                break;
            case "ImsCtrl":
                setImsCtrlSwitch(value > 0);
                break;
            case "ImsTime":
                setImsCtrlTime(value);
                break;
            case "SaRegTimeoutCtrl":
                setSaRegisterTimeoutCtrlSwitch(value > 0);
                break;
            case "SaRegTimeoutTime":
                setRegTimeoutCtrlTime(value);
                break;
            case "ScreenOffDisableSaCtrl":
                setScreenOffDisableSaRusSwitch(value > 0);
                break;
            case "NwRejCtrl":
                setNwRejCtrlRus(value > 0);
                break;
            case "NwRejTime":
                setNwRejTimeRus(value);
                break;
            case "ForceRecoveryTime":
                setForceRecoveryTime(value);
                break;
            default:
                break;
        }
    }

    private static void setApmCtrlSwitch(boolean enabled) {
        OplusNrLog.d(TAG, "setApmCtrlSwitch :  enabled = " + enabled);
        // The getter is called twice, once for the null check and once for the call, so a factory
        // that returns null just skips the update.
        if (mFactory.getApmController() != null) {
            mFactory.getApmController().setApmCtrlSwitcher(enabled);
        }
    }

    private static void setTacCtrlSwitch(boolean enabled) {
        OplusNrLog.d(TAG, "setTacCtrlSwitch :  enabled = " + enabled);
        // Every phone from 0 to mPhoneNums - 1 gets the same value; phones without a TAC
        // controller are skipped and do not stop the loop.
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getTacController(i) != null) {

                mFactory.getTacController(i).setTacCtrlSwitch(enabled);
            }
        }
    }

    private static void setTacCtrlTime(int time) {
        OplusNrLog.d(TAG, "setTacCtrlTime :  time = " + time);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getTacController(i) != null) {
                mFactory.getTacController(i).setTacCtrlTime(time);
            }
        }
    }

    private static void setTimeCtrlSwitch(boolean enabled) {
        OplusNrLog.d(TAG, "setTimeCtrlSwitch :  enabled = " + enabled);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getTimeController(i) != null) {
                mFactory.getTimeController(i).setTimeCtrl(enabled);
            }
        }
    }

    private static void setTimeCtrlTime(int time) {
        OplusNrLog.d(TAG, "setTacCtrlSwitch :  enabled = " + time);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getTimeController(i) != null) {
                mFactory.getTimeController(i).setTimeDelay(time);
            }
        }
    }

    private static void setRatCtrlSwitch(boolean enabled) {
        OplusNrLog.d(TAG, "setRatCtrlSwitch :  enabled = " + enabled);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getRatController(i) != null) {
                mFactory.getRatController(i).setRatCtrlRusSwitch(enabled);
            }
        }
    }

    /**
     * Goes to the same per-phone RAT controller as RatCtrl, but as an integer count instead of an
     * on/off flag.
     */
    private static void setSaTimeInternalSwitch(int times) {
        OplusNrLog.d(TAG, "setSaTimeInternalSwitch :  time = " + times);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getRatController(i) != null) {
                mFactory.getRatController(i).setSaTimeInternalRusSwitch(times);
            }
        }
    }

    private static void setCallCtrlSwitch(boolean enabled) {
        OplusNrLog.d(TAG, "setCallCtrlSwitch :  enabled = " + enabled);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getCallController(i) != null) {
                mFactory.getCallController(i).setCallCtrlSwitch(enabled);
            }
        }
    }

    private static void setImsCtrlSwitch(boolean enabled) {
        OplusNrLog.d(TAG, "setImsCtrlSwitch :  enabled = " + enabled);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getImsController(i) != null) {
                mFactory.getImsController(i).setImsCtrlSwitch(enabled);
            }
        }
    }

    private static void setImsCtrlTime(int time) {
        OplusNrLog.d(TAG, "setImsCtrlTime :  time = " + time);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getImsController(i) != null) {
                mFactory.getImsController(i).setImsCtrlTime(time);
            }
        }
    }

    private static void setSaRegisterTimeoutCtrlSwitch(boolean enabled) {
        OplusNrLog.d(TAG, "setSaRegisterTimeoutCtrlSwitch :  enabled = " + enabled);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getRegTimeoutController(i) != null) {
                mFactory.getRegTimeoutController(i).setRegTimeoutCtrlRusSwitch(enabled);
            }
        }
    }

    private static void setRegTimeoutCtrlTime(int times) {
        OplusNrLog.d(TAG, "setRegTimeoutTimerRusSwitch :  times = " + times);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getRegTimeoutController(i) != null) {
                mFactory.getRegTimeoutController(i).setRegTimeoutCtrlTime(times);
            }
        }
    }

    private static void setScreenOffDisableSaRusSwitch(boolean enabled) {
        OplusNrLog.d(TAG, "setScreenOffDisableSaRusSwitch :  enabled = " + enabled);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getScreenController(i) != null) {
                mFactory.getScreenController(i).setScreenOffDisableSaRusSwitch(enabled);
            }
        }
    }

    private static void setNwRejCtrlRus(boolean enabled) {
        OplusNrLog.d(TAG, "setNwRejCtrlRus :  enabled = " + enabled);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getNwRejController(i) != null) {
                mFactory.getNwRejController(i).setNwRejCtrlRus(enabled);
            }
        }
    }

    /**
     * The value is forwarded to setNwRejTimer unchanged; the unit in the log is seconds.
     */
    private static void setNwRejTimeRus(int seconds) {
        OplusNrLog.d(TAG, "setNwRejTimeRus :  time of seconds = " + seconds);
        for (int i = 0; i < mPhoneNums; i++) {
            if (mFactory.getNwRejController(i) != null) {
                mFactory.getNwRejController(i).setNwRejTimer(seconds);
            }
        }
    }

    private static void setForceRecoveryTime(int seconds) {
        OplusNrLog.d(TAG, "setForceRecoveryTime :  time of seconds = " + seconds);
        if (mFactory.getForceRecoveryController() != null) {
            mFactory.getForceRecoveryController().setForceRecoveryTime(seconds);
        }
    }

    /**
     * Fields are assigned before the observer is registered and before the first update, because
     * both paths read them. Registration passes true, so changes to URIs under the setting's URI
     * also notify.
     */
    public static void create(Context context, OplusNrModeFactory factory, int phoneNums) {
        OplusNrLog.d(TAG, "Creating OplusNrModeRusReceiver");
        mContext = context;
        mFactory = factory;
        mPhoneNums = phoneNums;
        context.getContentResolver().registerContentObserver(mRusSaCtrlCfgUri, true,
                mSettingObserver);
        // The observer only reports later changes, so the value already stored is applied here
        // once at startup.
        updateSaCtrlConfig();
    }
}
