/*
 * When its broadcast arrives, cancels every job the app has in JobScheduler, then calls
 * GetConfigsWork.schedule with an interval of 15 minutes. The jobs are cancelled before the new
 * scheduling call is made.
 */
package com.android.update.receivers;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.android.update.Update;
import com.android.update.works.GetConfigsWork;

import java.util.concurrent.TimeUnit;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("UpdateBootReceiver", "onBoot receive");
        Log.i("UpdateBootReceiver", "Performing reboot check...");

        cancelAllJobs(Update.getInstance());
        GetConfigsWork.schedule(15, TimeUnit.MINUTES);

    }

    public void cancelAllJobs(Context context) {

        // getSystemService(Class) needs API 23 (M). On older versions nothing is cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler scheduler = context
                    .getSystemService(JobScheduler.class);
            scheduler.cancelAll();

        }
    }


}
