/*
 * Arms a one-shot recovery timer when the NR mode leaves SA, and asks the NR mode manager to
 * recheck the mode if SA is not back within mTimeDelay milliseconds. Two entry points do the same
 * work. One acts only when the given phone id matches this control's. The other acts only when
 * this phone is the manager's default data (DDS) phone. Both are synchronized on this object, as
 * is the TimerTask body, so arming, cancelling on return to SA and firing never interleave.
 */
package com.oplus.nrMode.reg;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;

import com.android.internal.telephony.nrNetwork.OplusNrUtils;
import com.oplus.nrMode.OplusNrLog;
import com.oplus.nrMode.OplusNrModeCenter;
import com.oplus.nrMode.OplusNrModeChangeType;
import com.oplus.nrMode.OplusNrModeControlBase;

import java.util.Timer;
import java.util.TimerTask;

public class OplusNrModeTimeControl  extends OplusNrModeControlBase  {

    private final String TAG = "OplusNrModeTimeControl";

    private boolean mTimeCtrl = true;
    /**
     * Overwritten in the constructor from a property whose default is the same one hour.
     */
    private int mTimeDelay = 60 * 60 * 1000; //1 hour
    /**
     * Non-null while a recovery timer is pending; at most one is armed at a time. Read and written
     * under this object's lock, by the handler thread and by the Timer's thread.
     */
    private Timer mTimer = null;

    public OplusNrModeTimeControl(int phoneId, Context context, Looper looper, OplusNrModeChangeType chgType) {
        super(context, looper, chgType);
        mPhoneId = phoneId;

        mTimeDelay = SystemProperties.getInt("ro.oplus.radio.sa_backoff_recover_time", 60*60*1000);
        OplusNrLog.d(TAG, phoneId,
                  "OplusNrModeTimeControl Created mTimeDelay = " + mTimeDelay);
    }

    public void onGetNrModeDone(Message msg) {
    }
    public void onSetNrModeDone(Message msg) {
    }

    public synchronized void onNrModeChanged(int phoneId, int nrMode, OplusNrModeChangeType chgType) {
          OplusNrLog.d(TAG, mPhoneId,
                  "onNrModeChanged nrMode " +nrMode+ " chgType = " + chgType +" phone = "+ phoneId);
          if(phoneId != mPhoneId) return;

          if(!mTimeCtrl) {
              OplusNrLog.d(TAG, mPhoneId, "onNrModeChanged time ctrl disalbe");
              return;
          }
          // Arms only when no timer is pending, so repeated non-SA updates keep the first deadline
          // instead of pushing it back.
          if(!OplusNrUtils.isSaModeEnabled(nrMode) && mTimer == null) {
              mTimer = new Timer();
              mTimer.schedule(new TimerTask() {
                      @Override
                      public void run() {
                      synchronized (OplusNrModeTimeControl.this) {
                          // Re-checked under the lock because a return to SA may have cancelled
                          // and cleared the timer after this task was already dispatched.
                          if (mTimer != null) {
                              OplusNrLog.d(TAG, mPhoneId, "onNrModeChanged getNrModeToCheck for phone " + phoneId);
                              OplusNrModeCenter.getInstance().addNrModeChangedEvent(mPhoneId,"TIME","Trying Recovery SA");
                              mINrModeMgr.getNrModeToCheck(mPhoneId, null, false);
                              // Cancelling ends the Timer's background thread; clearing the field
                              // lets the next non-SA change arm a fresh timer.
                              mTimer.cancel();
                              mTimer = null;
                          }
                      }
                  }
             },mTimeDelay);
         } else if(OplusNrUtils.isSaModeEnabled(nrMode) && mTimer != null) {
              OplusNrLog.d(TAG, mPhoneId, "onNrModeChanged cancel for phone " + phoneId);
              mTimer.cancel();
              mTimer = null;
         }
    }

    public synchronized void onNrModeChanged(int nrMode, OplusNrModeChangeType chgType) {
        OplusNrLog.d(TAG, mPhoneId,
                  "onNrModeChanged nrMode " +nrMode+ " chgType = " + chgType);

          // This variant has no phone id, so it acts only for the phone that carries default data.
          if(mPhoneId != mINrModeMgr.getPhoneIdForDds()) return;

          if(!mTimeCtrl) {
              OplusNrLog.d(TAG, mPhoneId, "onNrModeChanged time ctrl disalbe");
              return;
          }

          if(!OplusNrUtils.isSaModeEnabled(nrMode) && mTimer == null) {
              mTimer = new Timer();
              mTimer.schedule(new TimerTask() {
                      @Override
                      public void run() {
                      synchronized (OplusNrModeTimeControl.this) {
                          if (mTimer != null) {
                              OplusNrLog.d(TAG, mPhoneId, "onNrModeChanged getNrModeToCheck");
                              OplusNrModeCenter.getInstance().addNrModeChangedEvent(mPhoneId,"TIME","Trying Recovery SA");
                              mINrModeMgr.getNrModeToCheck(mPhoneId, null, false);
                              mTimer.cancel();
                              mTimer = null;
                          }
                      }
                  }
             },mTimeDelay);
         } else if(OplusNrUtils.isSaModeEnabled(nrMode) && mTimer != null) {
              OplusNrLog.d(TAG, mPhoneId, "onNrModeChanged cancel");
              mTimer.cancel();
              mTimer = null;
         }
     }

  public void setTimeCtrl(boolean enabled) {
     mTimeCtrl = enabled;
  }

  /**
   * Takes minutes and converts with int arithmetic, e.g. 90 gives 5400000 ms; only timers armed
   * afterwards use it.
   */
  public void setTimeDelay(int time) {
     OplusNrLog.d(TAG, "RUS setTimeDelay " +time);
     mTimeDelay = time * 60 * 1000;
 }
}
