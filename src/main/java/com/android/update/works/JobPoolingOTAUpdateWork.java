/*
 * Schedules and cancels the periodic OTA verification job. schedule packs three maintenance flags
 * into the job's extras. Each run reads them back from the JobParameters and starts
 * OTAUpdateService2 with command 0 and those flags. The service does the actual check; this job
 * only launches it and finishes.
 */
package com.android.update.works;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import com.android.update.Update;
import com.android.update.services.OTAUpdateService2;

import java.util.concurrent.TimeUnit;

/**
 * Periodic OTA verification: every interval minutes, starts OTAUpdateService2 with command 0 and
 * the maintenance flags the job carries.
 */
public class JobPoolingOTAUpdateWork extends JobService {

    /**
     * Distinct from GetConfigsWork's ID 1, so scheduling or cancelling one job leaves the other
     * pending.
     */
    private static final int JOB_ID = 2;

    public static void schedule(int interval, boolean maintenanceActive, boolean inMaintenanceWindow, boolean allowLocal) {
        Context context = Update.getInstance();
        // The flags travel in the job's extras because the system creates the JobService and it
        // only sees what the JobParameters carry.
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("EXTRA_MAINTENANCE_ACTIVE", maintenanceActive);
        extras.putBoolean("EXTRA_IS_IN_MAINTENANCE_WINDOW", inMaintenanceWindow);
        extras.putBoolean("EXTRA_IS_LOCAL_ALLOWED", allowLocal);
        // The interval is in minutes: for example 30 becomes 1,800,000 ms. Rescheduling replaces
        // any job already pending under JOB_ID.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, JobPoolingOTAUpdateWork.class))
                .setPeriodic(TimeUnit.MINUTES.toMillis(interval))
                .setExtras(extras)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    public static void cancel() {
        // Cancels by ID, so only this job is removed.
        Update.getInstance().getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        Log.i("JobPoolingOTAUpdateWork", "Starting OTA update verification...");
        // A missing key reads as false through getBoolean, so a job scheduled without extras
        // starts the service with all three flags off.
        startService(OTAUpdateService2.createMaintenanceIntent(this, 0,
                extras.getBoolean("EXTRA_MAINTENANCE_ACTIVE"),
                extras.getBoolean("EXTRA_IS_IN_MAINTENANCE_WINDOW"),
                extras.getBoolean("EXTRA_IS_LOCAL_ALLOWED")));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
