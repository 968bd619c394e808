/*
 * Background-priority handler thread with a cancel flag; SyncService sets the flag on shutdown,
 * and running actions poll it through isInterrupted.
 */
package com.zenmevia.android.sms.net.sync;

import android.os.HandlerThread;
import android.os.Process;

public class SyncHandlerThread extends HandlerThread {

  private boolean canceled = false;

  public SyncHandlerThread() {
    super("SyncThread", Process.THREAD_PRIORITY_BACKGROUND);
  }

  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }
  
}
