/*
 * Tests the background entry points: the poll trigger, boot, the periodic config poll and the
 * periodic verification. Each test builds a Box wired to Device Control with chosen flags and a
 * ROM. It then drives receivers and job services by hand and runs the started services itself,
 * because Robolectric records service starts without running them. runJob fetches a pending job's
 * extras the way the system would deliver them. runUpdateService drains the update service's
 * worker thread and the main looper before reading which activity opened.
 */
package com.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;

import com.android.update.newui.UpdateActivity;
import com.android.update.receivers.BootReceiver;
import com.android.update.receivers.TriggerPollUpdateReceiver;
import com.android.update.services.ConnectionService;
import com.android.update.services.OTAUpdateService2;
import com.android.update.util.RecoveryUtils;
import com.android.update.works.GetConfigsWork;
import com.android.update.works.JobPoolingOTAUpdateWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 6 to 9: the trigger, boot, the config poll and the periodic verification.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * A ROM with status 1 and build UpdateActivityTest.NEW_BUILD; the trigger test expects it back
     * verbatim under JSON_RESPONSE.
     */
    private static final String ROM = Box.rom(1, "http://localhost/update.zip", UpdateActivityTest.NEW_BUILD, false);

    private static JobScheduler scheduler(Box box) {
        return box.app.getSystemService(JobScheduler.class);
    }

    /** Runs the pending job as JobScheduler does, and returns the service it started, if any. */
    private static Intent runJob(Box box, Class<? extends JobService> work) {
        // Picks the pending job by service class name; get throws if that job is not scheduled,
        // which fails the test.
        JobInfo job = scheduler(box).getAllPendingJobs().stream()
                .filter(info -> info.getService().getClassName().equals(work.getName())).findFirst().get();
        // JobParameters has no public constructor, so an instance is made through the shadow and
        // its private extras field is set from the pending JobInfo.
        JobParameters params = Shadow.newInstanceOf(JobParameters.class);
        ReflectionHelpers.setField(params, "extras", job.getExtras());
        // Clears earlier records so the return value is only what this job started, or null when
        // it started nothing.
        shadowOf(box.app).clearStartedServices();
        Robolectric.buildService(work).create().get().onStartJob(params);
        return shadowOf(box.app).getNextStartedService();
    }

    /** Starts OTAUpdateService2 with the intent and lets its check run through. */
    private static Intent runUpdateService(Box box, Intent intent) {
        // The service's check runs on the thread named OTAT, so that looper is drained before the
        // main looper; the result is null when no activity opened.
        box.updateService.onStartCommand(intent, 0, 1);
        Box.settle("OTAT");
        return shadowOf(box.app).getNextStartedActivity();
    }

    @Test
    public void triggerStartsTheCheckThatOpensTheUpdaterOrTurnsOnPeriodicChecks() {
        // Verification on, interval 60, inside the time window and local updates off, so the check
        // that follows may open the updater.
        Box box = new Box(true, 60, true, false, ROM);
        new TriggerPollUpdateReceiver().onReceive(box.app, new Intent().putExtra("COMMAND_PAYLOAD", "check"));
        Intent service = shadowOf(box.app).getNextStartedService();
        // The trigger payload "check" maps to command 2 on OTAUpdateService2.
        assertEquals(2, service.getIntExtra("com.android.update.extra.COMMAND", -1));

        Intent updater = runUpdateService(box, service);
        assertEquals(UpdateActivity.class.getName(), updater.getComponent().getClassName());
        assertEquals(2, updater.getIntExtra("com.android.update.extra.COMMAND", -1));
        assertEquals(ROM, updater.getBundleExtra("EXTRA_VALIDATED_ROM").getString("JSON_RESPONSE"));

        // The preference is reset first so the assertion that follows can only pass if the
        // receiver set it.
        RecoveryUtils.setPrefBoolean(box.app, "PREF_CHECK_CONFIGS_PERIODICALLY", false);
        new TriggerPollUpdateReceiver().onReceive(box.app, new Intent().putExtra("EXTRA_SCHEDULE_PERIODIC_VERIFICATION", true));
        assertTrue(RecoveryUtils.getPrefBoolean(box.app, "PREF_CHECK_CONFIGS_PERIODICALLY", false));
    }

    @Test
    public void bootCancelsTheJobsAndSchedulesTheConfigPoll() {
        Box box = new Box(true, 60, true, false, ROM);
        // A verification job is pending before boot, so the single job left afterwards shows that
        // boot removed it.
        JobPoolingOTAUpdateWork.schedule(30, false, false, false);
        box.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Box.settle();

        List<JobInfo> jobs = scheduler(box).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(new ComponentName(box.app, GetConfigsWork.class), jobs.get(0).getService());
        // Boot schedules the config poll every 15 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(15), jobs.get(0).getIntervalMillis());
    }

    @Test
    public void configPollGetsTheConfigsAndSchedulesTheVerificationOnlyWhenChecksAreOn() {
        Box box = new Box(true, 30, true, true, ROM);
        GetConfigsWork.schedule(15, TimeUnit.MINUTES);
        // The periodic-configs preference is unset here, so the poll starts nothing.
        assertNull(runJob(box, GetConfigsWork.class));

        RecoveryUtils.setPrefBoolean(box.app, "PREF_CHECK_CONFIGS_PERIODICALLY", true);
        Intent intent = runJob(box, GetConfigsWork.class);
        assertEquals("com.weupdate.ACTION_GET_CONFIGS", intent.getAction());
        // The started service is built and run by hand with the intent the job produced.
        ServiceController<ConnectionService> connection = Robolectric.buildService(ConnectionService.class, intent);
        connection.create().startCommand(0, 1);

        // ConnectionService talks to Device Control off the main thread, so the test polls until
        // both the poll and the verification job are pending.
        Box.waitUntil(() -> scheduler(box).getAllPendingJobs().size() == 2);
        connection.destroy();
        // Device Control was created with local updates allowed, and the service stores that in
        // this preference.
        assertTrue(RecoveryUtils.getPrefBoolean(box.app, "PREF_ALLOW_LOCAL", false));
        // The verification job's extras carry command 0 and all three flags true, matching the
        // true flags given to this Box.
        Intent verification = runJob(box, JobPoolingOTAUpdateWork.class);
        assertEquals(0, verification.getIntExtra("com.android.update.extra.COMMAND", -1));
        assertTrue(verification.getBooleanExtra("EXTRA_MAINTENANCE_ACTIVE", false));
        assertTrue(verification.getBooleanExtra("EXTRA_IS_IN_MAINTENANCE_WINDOW", false));
        assertTrue(verification.getBooleanExtra("EXTRA_IS_LOCAL_ALLOWED", false));

        // Restarted by the system with no intent, then told that verification is off.
        new Box(false, 30, true, true, ROM);
        ConnectionService restarted = Robolectric.buildService(ConnectionService.class).create().get();
        // A null intent with START_FLAG_RETRY must be handled without a crash before the real
        // intent is redelivered.
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        Box.settle();
        // The new Box reports verification off, so handling the same intent again cancels the
        // verification job and leaves only the config poll.
        restarted.onStartCommand(intent, 0, 2);
        Box.waitUntil(() -> scheduler(box).getAllPendingJobs().size() == 1);
        assertEquals(new ComponentName(box.app, GetConfigsWork.class), scheduler(box).getAllPendingJobs().get(0).getService());
    }

    @Test
    public void periodicVerificationOpensTheUpdaterOnlyInsideAnActiveMaintenanceWindow() {
        Box box = new Box(true, 30, false, false, ROM);
        JobPoolingOTAUpdateWork.schedule(30, true, false, false);
        // Maintenance is active but the job says it is outside the window, so the check opens no
        // activity.
        assertNull(runUpdateService(box, runJob(box, JobPoolingOTAUpdateWork.class)));

        Box inside = new Box(true, 30, true, false, ROM);
        JobPoolingOTAUpdateWork.schedule(30, true, true, false);
        Intent updater = runUpdateService(inside, runJob(inside, JobPoolingOTAUpdateWork.class));
        // Inside the window the updater opens with command 0, the same command the job passed on.
        assertEquals(0, updater.getIntExtra("com.android.update.extra.COMMAND", -1));
    }
}
