/*
 * A JobScheduler job that wakes the socket connection periodically. schedule registers the job,
 * and onStartJob starts the connection service and a handler thread whose message ends the job
 * about 9 seconds later. Both handleMessage and onStopJob stop the service and ask to be
 * rescheduled only when the socket is not connected.
 */
package com.zenmevia.android.lib.net.socket;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.apache.log4j.Logger;

public class SocketConnectionJobService extends JobService {

  private static Logger logger = Logger.getLogger(SocketConnectionJobService.class);

  private Handler handler;

  public static void schedule(Context context) {
    // The job runs between 1 minute and 1 hour after scheduling, on any network, and persists
    // across reboots.
    JobInfo jobInfo = new JobInfo.Builder(9010, new ComponentName(context, SocketConnectionJobService.class))
      .setRequiresCharging(false)
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setMinimumLatency(60 * 1000)
      .setOverrideDeadline(60 * 60 * 1000)
      .setPersisted(true)
      .build();

    JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    jobScheduler.schedule(jobInfo);
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    logger.debug("start socket connection jobs service");
    SocketConnectionService.start();

    HandlerThread handlerThread = new HandlerThread("SocketConnectionJobService-" + hashCode());
    handlerThread.start();

    handler = new ServiceHandler(this, params, handlerThread);
    // The message is handled after 9000 ms, which gives the connection time to open before the
    // status is checked.
    handler.sendEmptyMessageDelayed(0, 9000);

    // Returning true keeps the job running until ServiceHandler calls jobFinished.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // When the system stops the job early, it is rescheduled only if the socket is not yet
    // connected.
    boolean reschedule = SocketConnectionService.getStatus() != SocketConnection.ConnectionStatus.CONNECTED;
    logger.debug("stop socket connection jobs service - reschedule: " + reschedule);

    SocketConnectionService.stop();

    if (handler != null) {
      // Quitting the looper ends the handler thread, so the delayed message is never handled.
      handler.getLooper().quit();
    }

    return reschedule;
  }

  private static class ServiceHandler extends Handler {
    private JobService jobService;
    private JobParameters jobParameters;

    private ServiceHandler(JobService jobService, JobParameters jobParameters, HandlerThread handlerThread) {
      super(handlerThread.getLooper());
      this.jobService = jobService;
      this.jobParameters = jobParameters;
    }

    @Override
    public void handleMessage(Message msg) {
      // The same reschedule rule as onStopJob. The service is stopped and the thread quits after
      // the job is reported finished.
      boolean reschedule = SocketConnectionService.getStatus() != SocketConnection.ConnectionStatus.CONNECTED;
      logger.debug("finish socket connection jobs service - reschedule: " + reschedule);
      jobService.jobFinished(jobParameters, reschedule);
      SocketConnectionService.stop();
      getLooper().quit();
    }
  }
}
