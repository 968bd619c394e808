/*
 * Background-priority looper thread named SyncThread. Its cancel only sets a flag that
 * SyncAction.isInterrupted reads and does not stop the thread.
 */
package com.zenmevia.android.lib.net.sync;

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
