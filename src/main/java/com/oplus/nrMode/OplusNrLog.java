/*
 * Sends every log line under one shared tag and prefixes the caller's tag to the message; the slot
 * overloads add the slot in brackets, so d("X", 1, "on") logs "X[1]: on".
 */
package com.oplus.nrMode;

import android.telephony.Rlog;

public class OplusNrLog {
    private static final String TAG = "OplusNrPlugIn";

    public static void d(String tag, String info) {
        Rlog.d(TAG, tag + ": " + info);
    }

    public static void i(String tag, String info) {
        Rlog.i(TAG, tag + ": " + info);
    }

    public static void e(String tag, String info) {
        Rlog.e(TAG, tag + ": " + info);
    }

    public static void v(String tag, String info) {
        Rlog.v(TAG, tag + ": " + info);
    }

    public static void d(String tag, int slot, String info) {
        Rlog.d(TAG, tag + "[" + slot + "]: " + info);
    }

    public static void i(String tag, int slot, String info) {
        Rlog.i(TAG, tag + "[" + slot + "]: " + info);
    }

    public static void e(String tag, int slot, String info) {
        Rlog.e(TAG, tag + "[" + slot + "]: " + info);
    }

    public static void v(String tag, int slot, String info) {
        Rlog.v(TAG, tag + "[" + slot + "]: " + info);
    }

}
