/*
 * Base for the sync jobs SyncService runs: subclasses implement startSync, and isInterrupted
 * reports the cancel flag of the thread they were given.
 */
package com.zenmevia.android.sms.net.sync;

import android.content.Intent;

public abstract class SyncAction {

  private SyncHandlerThread handlerThread = null;
  
  protected void setHandlerThread(SyncHandlerThread handlerThread) {
    this.handlerThread = handlerThread;
  }

  public abstract void startSync(Intent intent);

  public boolean isInterrupted() {
    return (handlerThread != null) ? handlerThread.isCanceled() : false;
  }

}
