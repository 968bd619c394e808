/*
 * Schedules a persisted background job and, when it runs, resumes pending network work if the
 * device is online. The static helpers read the active network from ConnectivityManager and can be
 * called without an instance. The job fields syncManager, sendManager and accountPreferences are
 * filled by the Dagger inject adapter before onStartJob uses them. Each run does its work
 * synchronously and reports itself finished.
 */
package com.zenmevia.android.lib.net;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerJobService;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.util.PendingMessagesUtil;

import org.apache.log4j.Logger;

import javax.inject.Inject;

public class PendingJobService extends DaggerJobService
{
	private static Logger logger = Logger.getLogger(PendingJobService.class);

	@Inject
	SyncManager syncManager;

	@Inject
	SendManager sendManager;

	@Inject
	AccountPreferences accountPreferences;

	/**
	 * Returns true only when the active network is a connected mobile one whose subtype is GPRS or
	 * EDGE; Wi-Fi, no network or any other mobile subtype gives false.
	 */
	public static boolean is2Gonly(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isConnected()
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)
		{
			return activeNetInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS
					|| activeNetInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE;
		}
		else
		{
			return false;
		}
	}

	public static boolean isConnected(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null && activeNetInfo.isConnected();
	}

	public static void schedule(Context context)
	{
		ComponentName serviceComponent = new ComponentName(context, PendingJobService.class);
		// Job id 9000 identifies this job, so calling schedule again replaces the earlier pending
		// job rather than adding a second one.
		JobInfo.Builder builder = new JobInfo.Builder(9000, serviceComponent);
		builder.setRequiresCharging(false);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		// 5 * 60 * 1000 is 300,000 ms, so the job waits at least five minutes; the deadline below
		// is 86,400,000 ms, or 24 hours, after which it runs even if its network requirement is
		// unmet.
		builder.setMinimumLatency(5 * 60 * 1000);
		builder.setOverrideDeadline(24 * 60 * 60 * 1000);
		builder.setPersisted(true);

		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.schedule(builder.build());
	}

	@Override
	public boolean onStartJob(JobParameters params)
	{
		// Connectivity is checked again here because a deadline-triggered run can start with no
		// network.
		boolean online = isConnected(this);

		logger.debug("start pending jobs - online: " + online);

		if (online)
		{
			syncManager.startPendingSyncs();
			sendManager.scheduleService(true);
			PendingMessagesUtil.processPendingMessages(this, true);
		}

		// Returning false marks the job as done, so no jobFinished call follows, and the job does
		// not repeat until schedule is called again.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		// Returning false asks the system not to reschedule a job that was stopped early.
		return false;
	}
}
