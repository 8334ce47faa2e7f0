/*
 * Drives the updater screen under Robolectric as the launcher or the update service would start
 * it, and reads what the screen and any dialog show through Box.screen. It covers the state shown
 * on open, checking again from the menu and from the error dialog, and results that arrive while
 * the screen is stopped. It also covers releasing service bindings on destroy, a full download
 * ending in a recovery reboot, and a local zip install. Files under /cache and the local HTTP
 * server would outlive a test, so cleanUp stops the server and deletes the zips and the recovery
 * command after every test, whatever its outcome.
 */
package com.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;

import com.android.update.newui.UpdateActivity;
import com.android.update.services.OTAUpdateService2;
import com.demo.weupdate.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Jobs 1 to 5: the updater's screens, started as Android starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /**
     * Differs from box-1.0.0, which these tests use when a ROM must be rejected as the current
     * build, so a ROM with this build is offered.
     */
    static final String NEW_BUILD = "box-1.1.0";

    /**
     * JUnit makes a new instance per test, so this stays null unless the test served a download.
     */
    private HttpServer server;

    @After
    public void cleanUp() {
        if (server != null) {
            server.stop(0);
        }
        // A download lands in update.zip and a local package is copied to local-update.zip; a
        // leftover file could let a later test pass on old data.
        FileUtils.deleteQuietly(new File("/cache/update.zip"));
        FileUtils.deleteQuietly(new File("/cache/local-update.zip"));
        FileUtils.deleteQuietly(new File("/cache/recovery/command"));
    }

    private static UpdateActivity open(Box box) {
        // A bare ACTION_MAIN intent opens the screen as the launcher does, so the screen runs its
        // own check.
        return box.launch(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void openShowsTheUpdateFound() {
        Box box = new Box(true, 60, true, false, Box.rom(1, "http://localhost/update.zip", NEW_BUILD, false));
        String screen = Box.screen(open(box));
        assertTrue(screen, screen.contains("A system update is available") && screen.contains("* Update now"));
    }

    @Test
    public void openShowsUpToDateWithLocalUpdateWhenAllowed() {
        // Status 0 means no update; with local update allowed, Local update is listed right after
        // Check for updates.
        Box box = new Box(true, 60, true, true, "{\"status\":0}");
        String screen = Box.screen(open(box));
        assertTrue(screen, screen.contains("Your system is up to date\nRefreshed at "));
        assertTrue(screen, screen.contains("* Check for updates\n  * Local update\n"));
    }

    @Test
    public void openShowsTheErrorDialogWhenTheCheckFails() {
        // Build box-1.0.0 is rejected as the same build, so the screen reads up to date with the
        // error dialog over it.
        Box box = new Box(true, 60, true, false, Box.rom(1, "http://localhost/update.zip", "box-1.0.0", false));
        String screen = Box.screen(open(box));
        assertTrue(screen, screen.contains("Your system is up to date"));
        assertTrue(screen, screen.contains("[dialog]\nSomething went wrong\n") && screen.contains("[Try again]"));

        // The system recreates the screen with the dialog; its "Try again" still checks.
        box.deviceControl.romJson = "{\"status\":0}";
        // No update is the answer around recreate, and a valid offer only afterwards, so the offer
        // shown can come only from the button press, not from a check made while recreating.
        box.controller.recreate();
        Box.settle();
        box.deviceControl.romJson = Box.rom(1, "http://localhost/update.zip", NEW_BUILD, false);
        Box.clickDialog(R.id.btConfirm);
        // After recreate the controller holds a new activity, so the screen is read from
        // controller.get() rather than the old reference.
        assertTrue(Box.screen(box.controller.get()).contains("A system update is available"));
    }

    @Test
    public void checkAgainFromTheStatusScreenAndFromTheErrorDialog() {
        Box box = new Box(true, 60, true, false, "{\"status\":0}");
        UpdateActivity activity = open(box);
        // The open found nothing; the menu check now hits the same-build error, and Try again then
        // checks with the offer set just before.
        box.deviceControl.romJson = Box.rom(1, "http://localhost/update.zip", "box-1.0.0", false);
        Box.clickOption(activity, R.string.check_updates);
        assertTrue(Box.screen(activity).contains("Something went wrong"));

        box.deviceControl.romJson = Box.rom(1, "http://localhost/update.zip", NEW_BUILD, false);
        Box.clickDialog(R.id.btConfirm);
        assertTrue(Box.screen(activity).contains("A system update is available"));
    }

    @Test
    public void aResultOrAnErrorThatArrivesWhileTheScreenIsStoppedIsShown() {
        Box box = new Box(true, 60, true, false, Box.rom(1, "http://localhost/update.zip", NEW_BUILD, false));
        UpdateActivity activity = open(box);
        // Stopped before the service delivers, so the outcome reaches a screen that is not in the
        // foreground.
        box.controller.pause().stop();
        // Null makes device control answer without a bundle, and box-1.0.0 gives a same-build
        // error; either way the screen must show up to date with a refresh time.
        for (String rom : new String[]{null, Box.rom(1, "http://localhost/update.zip", "box-1.0.0", false)}) {
            box.deviceControl.romJson = rom;
            // A maintenance intent started on the service runs a check without the screen asking.
            box.updateService.onStartCommand(OTAUpdateService2.createMaintenanceIntent(box.app, 0, false, false, false), 0, 1);
            Box.settle("OTAT");
            assertTrue(Box.screen(activity).contains("Your system is up to date\nRefreshed at "));
        }
    }

    @Test
    public void closingReleasesTheBindingsAndTheCallbackThatScreenMade() {
        Box box = new Box(true, 60, true, false, Box.rom(1, "http://localhost/update.zip", NEW_BUILD, false));
        open(box);
        ActivityController<UpdateActivity> checked = box.controller;
        // A second screen, opened by the service with a validated ROM, which never binds device
        // control, so its connection must never be unbound.
        UpdateActivity validated = launchValidated(box, 0);
        ServiceConnection neverBound = ReflectionHelpers.getField(validated, "boxControlConnection");
        box.controller.pause().stop().destroy();
        // Unbinding a connection that was never bound is an error on Android, so it must not be
        // among the unbound connections.
        assertFalse(shadowOf(box.app).getUnboundServiceConnections().contains(neverBound));

        // Destroying the screen that registered the callback must clear the service's callback
        // field.
        checked.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(box.updateService, "callback"));

        // Robolectric then makes bindService for this action return false.
        shadowOf(box.app).declareActionUnbindable("com.wbc.ACTION_OTA"); // Device Control never connects
        ActivityController<UpdateActivity> neverConnected = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        ServiceConnection pending = ReflectionHelpers.getField(neverConnected.get(), "boxControlConnection");
        neverConnected.pause().stop().destroy();
        // A connection that never connected is still unbound on destroy.
        assertTrue(shadowOf(box.app).getUnboundServiceConnections().contains(pending));
    }

    @Test
    public void updateNowDownloadsWritesTheRecoveryCommandAndReboots() throws Exception {
        // 300000 bytes take many 8192-byte reads, so the progress climbs through the percentages
        // to 100%.
        byte[] body = new byte[300000];
        server = Box.serve(body);
        Box box = new Box(true, 60, true, false, Box.rom(1, Box.url(server, "/update.zip"), NEW_BUILD, false));
        UpdateActivity activity = open(box);
        Box.clickOption(activity, R.string.update_now);
        // The confirmation names the fixes for the new build before anything downloads.
        assertTrue(Box.screen(activity).contains("Fixes for " + NEW_BUILD));
        Box.clickDialog(R.id.btConfirm);

        // The download runs on a background thread, so the test polls until a reboot is asked for.
        Box.waitUntil(() -> !box.rebootReasons().isEmpty());
        assertEquals(List.of("recovery"), box.rebootReasons());
        assertTrue(Box.screen(activity).contains("100%"));
        // The whole body must have reached /cache/update.zip.
        assertEquals(body.length, new File("/cache/update.zip").length());
        // --wipe_cache is there because the package sits under /cache, as the recovery-command
        // test in RulesTest shows.
        assertTrue(FileUtils.readFileToString(new File("/cache/recovery/command"), StandardCharsets.UTF_8)
                .startsWith("--update_package=/cache/update.zip\n--wipe_cache\n"));
        // Device control hears startUpdate with the build and the URL, and nothing else.
        assertEquals(List.of("startUpdate " + NEW_BUILD + " " + Box.url(server, "/update.zip")), box.deviceControl.received);
    }

    @Test
    public void localUpdateScansAgainThenInstallsTheZipFound() throws Exception {
        Box box = new Box(true, 60, true, true, "{\"status\":0}");
        UpdateActivity activity = open(box);
        Box.clickOption(activity, R.string.local_update);
        // With no zip on external storage the scan reports none; confirming scans again.
        assertTrue(Box.screen(activity).contains("No update package (.zip) was found"));

        File zip = new File(Environment.getExternalStorageDirectory(), "local-update.zip");
        FileUtils.writeStringToFile(zip, "package", StandardCharsets.UTF_8);
        Box.clickDialog(R.id.btConfirm);
        assertTrue(Box.screen(activity).contains(zip.getAbsolutePath()));
        // The second confirm installs: the zip is copied to /cache under its own name, the command
        // points there, and the box reboots to recovery.
        Box.clickDialog(R.id.btConfirm);

        assertEquals(List.of("recovery"), box.rebootReasons());
        assertEquals("package", FileUtils.readFileToString(new File("/cache/local-update.zip"), StandardCharsets.UTF_8));
        assertTrue(FileUtils.readFileToString(new File("/cache/recovery/command"), StandardCharsets.UTF_8)
                .startsWith("--update_package=/cache/local-update.zip\n"));
    }

    /** The service finds the ROM on a command and opens the updater, as the trigger and the OTA job do. */
    private static UpdateActivity launchValidated(Box box, int command) {
        // A command intent makes the service find the ROM and start the updater itself.
        box.updateService.onStartCommand(OTAUpdateService2.createCommandIntent(box.app, command, false), 0, 1);
        // Peeking does not consume the started intent, which getNextStartedActivity then takes and
        // launches, so the screen opens with what the service passed.
        Box.waitUntil(() -> shadowOf(box.app).peekNextStartedActivity() != null);
        return box.launch(shadowOf(box.app).getNextStartedActivity());
    }

    @Test
    public void launchWithAValidatedRomShowsTheOptionsOrDownloadsAForcedRomAtOnce() throws Exception {
        Box box = new Box(true, 60, true, false, Box.rom(1, "http://localhost/update.zip", NEW_BUILD, false));
        // Command 0 with a valid ROM opens on the options without downloading.
        assertTrue(Box.screen(launchValidated(box, 0)).contains("* Update now"));

        server = Box.serve(new byte[10]);
        // True marks the ROM as forced, and the assertion below shows that the server answers
        // /missing.zip with 404.
        Box forced = new Box(true, 60, true, false, Box.rom(1, Box.url(server, "/missing.zip"), NEW_BUILD, true));
        // Command 2 with a forced ROM downloads without a tap; the 404 fails it, so the dialog
        // offers Try again.
        UpdateActivity activity = launchValidated(forced, 2);
        Box.waitUntil(() -> Box.screen(activity).contains("[Try again]"));
        // Only the start is compared, since the message ends with the URL and its changing port.
        assertTrue(forced.deviceControl.received.get(0).startsWith("reportError 0 HTTP error 404"));
    }
}
