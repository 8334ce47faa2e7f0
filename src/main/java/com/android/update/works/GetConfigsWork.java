/*
 * Runs the periodic config poll through JobScheduler. schedule registers a repeating job under a
 * fixed ID. Each run checks the periodic-configs preference and starts ConnectionService with the
 * get-configs action only when it is true. The job ends as soon as the service is started and does
 * not wait for it.
 */
package com.android.update.works;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.update.Update;
import com.android.update.services.ConnectionService;
import com.android.update.util.RecoveryUtils;

import java.util.concurrent.TimeUnit;

/**
 * Periodic config poll: while periodic checks are on, asks ConnectionService for the configs.
 */
public class GetConfigsWork extends JobService {

    /**
     * A fixed ID, so scheduling again replaces the pending poll instead of adding a second one;
     * JobPoolingOTAUpdateWork uses 2.
     */
    private static final int JOB_ID = 1;

    public static void schedule(long interval, TimeUnit unit) {
        Context context = Update.getInstance();
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, GetConfigsWork.class))
                .setPeriodic(unit.toMillis(interval))
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // With the preference unset the default false applies, so the run starts nothing.
        if (RecoveryUtils.getPrefBoolean(this, "PREF_CHECK_CONFIGS_PERIODICALLY", false)) {
            Log.i("GetConfigsWork", "Getting configs...");
            Intent intent = new Intent(this, ConnectionService.class);
            intent.setAction("com.weupdate.ACTION_GET_CONFIGS");
            startService(intent);
        }
        // Returning false tells JobScheduler the work is already done, because starting the
        // service is the whole job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks for no retry of an interrupted run; the periodic job still fires at
        // its next interval.
        return false;
    }
}
