package com.zenmevia.android.lib.calls.listener;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dagger.DaggerJobService;
import com.zenmevia.android.lib.util.PermissionUtil;

/**
 * Job service to trigger call listener.
 * 
 */
@SuppressLint("NewApi")
public class ListenerJobService extends DaggerJobService {

	private Thread thread;

	/**
	 * Returning true tells the scheduler the work continues on the thread, so the job stays open
	 * until jobFinished is called there.
	 */
	@Override
	public boolean onStartJob(final JobParameters params) {

		// check required permissions, if these are not granted the call listener won't run
		if (!PermissionUtil.checkRequiredPermissions(getApplicationContext(), false)) {
			return false;
		}

		// run check in background thread
		thread = new Thread() {
			@Override
			public void run() {

				// check call
				App.getCallManager().checkCalls();

				// notify that we are done
				jobFinished(params, false);
			}
		};
		thread.start();

		return true;
	}

	@Override
	public boolean onStopJob(final JobParameters params) {
		// Returning true asks the scheduler to reschedule the job after it is stopped.
		if (thread != null) {
			thread.interrupt();
		}
		return true;
	}

}
