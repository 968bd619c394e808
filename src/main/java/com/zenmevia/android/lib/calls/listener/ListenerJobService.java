package com.zenmevia.android.lib.calls.listener;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.provider.CallLog;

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
	 * Runs the job when the call log changes. A content trigger fires once, so each run schedules
	 * the job again when its work is done (the fixed id 9020 replaces a pending one).
	 */
	public static void schedule(Context context) {
		JobInfo jobInfo = new JobInfo.Builder(9020, new ComponentName(context, ListenerJobService.class))
			.addTriggerContentUri(new JobInfo.TriggerContentUri(CallLog.Calls.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
			.build();

		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.schedule(jobInfo);
	}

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

				// wait for the next change, then notify that we are done
				schedule(ListenerJobService.this);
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
