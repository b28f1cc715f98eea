/*
 * Holds one registration record of four strings: class name, business name, triggers and owner. It
 * is filled either through the four-argument constructor or through the no-argument constructor
 * plus setters. The NR_MODE_* constants give a tag and key names matching the four fields.
 */
package com.oplus.nrMode;

public class OplusNrModeEntry {

    /**
     * Key names only; no code in this class reads them.
     */
    public final static String NR_MODE_ENTRY_TAG = "OplusNrModeEntry";
    public final static String NR_MODE_OWNER = "Owner";
    public final static String NR_MODE_BIZ_NAME = "BizName";
    public final static String NR_MODE_CLASS_NAME = "ClassName";
    public final static String NR_MODE_TRIGGERS = "Triggers";

    private String mClsName;
    private String mBizName;
    private String mTriggers;
    private String mOwner;

    /**
     * Leaves all four fields null until the setters are called.
     */
    public OplusNrModeEntry() {

    }

    public OplusNrModeEntry(String clsName, String bizName, String triggers, String owner) {
        mClsName = clsName;
        mBizName = bizName;
        mTriggers = triggers;
        mOwner = owner;
    }

    public String getClsName() {
        return mClsName;
    }

    public String getBizName() {
        return mBizName;
    }

    public String getTriggers() {
        return mTriggers;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setClsName(String mClsName) {
        this.mClsName = mClsName;
    }

    public void setBizName(String mBizName) {
        this.mBizName = mBizName;
    }

    public void setTriggers(String mTriggers) {
        this.mTriggers = mTriggers;
    }

    public void setOwner(String mOwner) {
        this.mOwner = mOwner;
    }

    /**
     * Prints all four fields in a fixed order, with "null" for any field never set.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("className = ").append(mClsName);
        sb.append(", bizName = ").append(mBizName);
        sb.append(", triggers = ").append(mTriggers);
        sb.append(", owner = ").append(mOwner);
        return sb.toString();
    }
}
