/*
 * Base for one sync job. Subclasses implement startSync and return true on success, and
 * isInterrupted reports whether the attached SyncHandlerThread was canceled; it stays false until
 * setHandlerThread is called.
 */
package com.zenmevia.android.lib.net.sync;

import android.content.Intent;

public abstract class SyncAction {
	
	private SyncHandlerThread handlerThread = null;
	
	public abstract boolean startSync(Intent intent);
	
	public boolean isInterrupted() {
		return handlerThread != null && handlerThread.isCanceled();
	}
	
	protected void setHandlerThread(SyncHandlerThread handlerThread) {
	  this.handlerThread = handlerThread;
	}

}
