/*
 * Tests the update service's rules and error paths under Robolectric. It checks which found ROM
 * the service offers to a bound client, and how a local install behaves with and without a saved
 * ROM. It also checks the recovery command text written for each wipe choice, and that a download
 * survives a screen restart but ends in a toast when the screen is destroyed. Each test builds its
 * own Box, whose device-control side answers with the ROM JSON it was given. The service is
 * reached through its AIDL stub, as a bound client would reach it.
 */
package com.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import app.aidl.UpdateCallback;
import app.aidl.UpdateService;
import app.config.model.RomInfo;
import app.json.GsonProvider;

import com.android.update.newui.UpdateActivity;
import com.android.update.util.RecoveryUtils;
import com.android.update.util.UpdatePrefs;
import com.demo.weupdate.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * The rules and error paths the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** A client of the update service that notes each answer: "none", "offered" or the error. */
    private static UpdateCallback client(List<String> answers) {
        // Records one entry per onResult or onError, so a test can assert the exact sequence of
        // answers. Progress is ignored, so a download's percentages never reach the list.
        return new UpdateCallback.UpdateCallbackStub() {
            public void onResult(Bundle bundle) {
                // Only whether an offer came is kept, not the bundle's contents.
                answers.add(bundle == null ? "none" : "offered");
            }

            public void onProgress(int progress) {
            }

            public void onError(String message, int code) {
                answers.add(message);
            }
        };
    }

    @Test
    public void foundRomIsOfferedOnlyWithStatusOneAValidZipUrlAndAnotherBuild() throws Exception {
        Box box = new Box(true, 60, true, false, null);
        List<String> answers = new ArrayList<>();
        UpdateCallback client = client(answers);
        // onBind(null) hands back the service's binder, and asInterface wraps it, so every call
        // below passes through the AIDL stub as a bound client's would.
        UpdateService service = UpdateService.UpdateServiceStub.asInterface(box.updateService.onBind(null));
        // Pairs of ROM JSON and the single expected answer. Status 2 gives no offer. A blank URL,
        // one without a scheme, or one not ending in .zip gives the package-path error. Build
        // box-1.0.0 gives the same-build error, so the test treats it as the box's current build.
        // Only status 1 with an http zip and build b2 is offered.
        String[][] cases = {
                {Box.rom(2, "http://h/u.zip", "b2", false), "none"},
                {Box.rom(1, " ", "b2", false), "Package path is empty, has an invalid url and/or invalid extension (must be a zip file)"},
                {Box.rom(1, "h/u.zip", "b2", false), "Package path is empty, has an invalid url and/or invalid extension (must be a zip file)"},
                {Box.rom(1, "http://h/u.img", "b2", false), "Package path is empty, has an invalid url and/or invalid extension (must be a zip file)"},
                {Box.rom(1, "http://h/u.zip", "box-1.0.0", false), "Current build and update are the same."},
                {Box.rom(1, "http://h/u.zip", "b2", false), "offered"},
        };
        for (String[] romAndAnswer : cases) {
            box.deviceControl.romJson = romAndAnswer[0];
            // Cleared on each pass, so one case's answer cannot satisfy the next.
            answers.clear();
            // Registering the callback is what makes the service answer for the ROM just set,
            // since the answer is expected right after settle.
            service.addCallback(client);
            Box.settle();
            // The ROM JSON is the failure message, so a failure names its case; a second answer
            // would also fail the exact-list match.
            assertEquals(romAndAnswer[0], List.of(romAndAnswer[1]), answers);
        }
    }

    @Test
    public void localInstallWithoutAnEarlierCheckReportsACopyFailureOrReboots() throws Exception {
        Box box = new Box(true, 60, true, false, null);
        List<String> answers = new ArrayList<>();
        UpdateService service = UpdateService.UpdateServiceStub.asInterface(box.updateService.onBind(null));
        // The zip is not written yet, so the first startInstall runs with no saved ROM and no
        // file.
        File zip = new File(Environment.getExternalStorageDirectory(), "local-update.zip");
        service.startInstall(zip.getPath(), false, client(answers));
        // Exactly one answer must come back for that first call; its text is not checked.
        assertEquals(1, answers.size());

        // Saves a ROM as an earlier check would, parsed with Gson from the same JSON Box.rom
        // builds.
        UpdatePrefs.saveRom(GsonProvider.getInstance().getGson().fromJson(Box.rom(1, "http://h/u.zip", "b2", false), RomInfo.class));
        FileUtils.writeStringToFile(zip, "package", StandardCharsets.UTF_8);
        service.startInstall(zip.getPath(), false, client(answers));
        // With a saved ROM and an existing file, the install reboots into recovery. The list holds
        // one reason, so the first call did not reboot.
        assertEquals(List.of("recovery"), box.rebootReasons());
        // The install copies the zip to /cache under the same name; removing it keeps later tests
        // from finding it.
        FileUtils.deleteQuietly(new File("/cache/local-update.zip"));
    }

    @Test
    public void recoveryCommandWipesDataAndCacheOrCacheForCacheOrNothing() throws IOException {
        File command = File.createTempFile("command", null);
        // The command always ends with the JVM default locale, so the expected text follows
        // whatever locale the run uses.
        String locale = "--locale=" + Locale.getDefault() + "\n";
        // With the wipe flag, both data and cache are wiped, in that order after the package line.
        // Each call replaces the file, since each read must equal only the new command.
        RecoveryUtils.writeUpdateCommand("/data/u.zip", command.getPath(), true);
        assertEquals("--update_package=/data/u.zip\n--wipe_data\n--wipe_cache\n" + locale,
                FileUtils.readFileToString(command, StandardCharsets.UTF_8));
        // A package under /cache gets --wipe_cache even without the wipe flag...
        RecoveryUtils.writeUpdateCommand("/cache/u.zip", command.getPath(), false);
        assertEquals("--update_package=/cache/u.zip\n--wipe_cache\n" + locale,
                FileUtils.readFileToString(command, StandardCharsets.UTF_8));
        // ...while a package under /data without it gets no wipe lines, so the cache wipe depends
        // on the path as well as the flag.
        RecoveryUtils.writeUpdateCommand("/data/u.zip", command.getPath(), false);
        assertEquals("--update_package=/data/u.zip\n" + locale, FileUtils.readFileToString(command, StandardCharsets.UTF_8));
        command.delete();
    }

    @Test
    public void cancelledDownloadOnlyShowsAToast() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Announces 2000 bytes but sends only 1000 before waiting, so the client reports 50%
            // and then blocks in its read.
            exchange.sendResponseHeaders(200, 2000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1000]);
            body.flush();
            try {
                // Holds the body half sent until the test lets it go, which keeps the download
                // running across the lifecycle steps.
                release.await();
                body.write(new byte[1000]);
            } catch (InterruptedException | IOException e) {
                // the client has gone
            }
            // Closes the exchange whether or not the second half went out.
            exchange.close();
        });
        server.start();
        try {
            Box box = new Box(true, 60, true, false, Box.rom(1, Box.url(server, "/update.zip"), "b2", false));
            UpdateActivity activity = box.launch(new Intent(Intent.ACTION_MAIN));
            Box.clickOption(activity, R.string.update_now);
            Box.clickDialog(R.id.btConfirm);
            Box.waitUntil(() -> Box.screen(activity).contains("50%"));
            // Pausing, stopping, restarting and resuming the screen must not cancel the download,
            // so 50% is still shown afterwards.
            box.controller.pause().stop().restart().resume();
            Box.settle();
            assertTrue(Box.screen(activity).contains("50%"));

            box.controller.pause().stop().destroy();
            // Destroying the screen cancels. The release then unblocks the read: the reader sees
            // the cancel, stops, and the download fails with "Download cancelled", which surfaces
            // as the toast.
            release.countDown();
            Box.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Download cancelled", ShadowToast.getTextOfLatestToast());
            // Device control hears the cancel with code 0 and nothing else, so the list must hold
            // exactly this line.
            assertEquals(List.of("reportError 0 Download cancelled"), box.deviceControl.received);
        } finally {
            // Counted down again so the handler thread is never left waiting if an assertion
            // failed first; a second countDown has no effect.
            release.countDown();
            server.stop(0);
            FileUtils.deleteQuietly(new File("/cache/update.zip"));
        }
    }
}
