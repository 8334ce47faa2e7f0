/*
 * Builds a test device around the app: it creates the Device Control object and an
 * OTAUpdateService2, and registers their binders so that matching bindService calls connect to
 * them. The static helpers drive time and the UI. settle drains the main looper, with an optional
 * named background looper first. waitUntil polls for results that real background threads post.
 * screen and texts read the visible text, and clickOption and clickDialog click by resource id and
 * settle afterwards. serve and url provide a loopback HTTP source for downloads.
 */
package com.android.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.android.devicecontrol.services.OTAOperationsStandIn;
import com.android.update.newui.UpdateActivity;
import com.android.update.services.OTAUpdateService2;
import com.demo.weupdate.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part around the app under Robolectric: it registers the Device Control stand-in
 * for Device Control's component and OTAUpdateService2's own binder for its component, starts
 * screens and services, and runs the main looper.
 */
public class Box {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the constructor's flags and ROM JSON; tests read what it recorded, such as its
     * received list.
     */
    public final OTAOperationsStandIn deviceControl;
    public final OTAUpdateService2 updateService;

    public Box(boolean verificationEnabled, int interval, boolean inTimeWindow, boolean allowLocal, String romJson) {
        // The five constructor arguments go straight to Device Control unchanged, so each test's
        // flags decide what Device Control reports.
        deviceControl = new OTAOperationsStandIn(verificationEnabled, interval, inTimeWindow, allowLocal, romJson);
        ComponentName deviceControlName = new ComponentName(app.getString(R.string.device_control_package),
                "com.android.devicecontrol.services.OTAOperationsService");
        // Registers Device Control's binder for this action and component, so the app's
        // bindService with an equal intent connects to deviceControl.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.wbc.ACTION_OTA").setComponent(deviceControlName), deviceControlName, deviceControl);
        // The service is created once per Box; tests call onStartCommand on it directly, and its
        // onBind binder is what clients of OTAUpdateService2 connect to.
        updateService = Robolectric.buildService(OTAUpdateService2.class).create().get();
        Intent updateIntent = new Intent(app, OTAUpdateService2.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(updateIntent, updateIntent.getComponent(),
                updateService.onBind(null));
    }

    /** A ROM JSON as Device Control sends it. */
    public static String rom(int status, String path, String buildNumber, boolean force) {
        return "{\"status\":" + status + ",\"build\":\"" + buildNumber + "\",\"path\":\"" + path
                + "\",\"releaseNotes\":\"Fixes for " + buildNumber + "\",\"buildNumber\":\"" + buildNumber
                + "\",\"force\":" + force + ",\"wipe\":false}";
    }

    /**
     * Set by launch; null until a screen has been launched.
     */
    public ActivityController<UpdateActivity> controller;

    /** The reasons the app rebooted the box with, in order. */
    public List<String> rebootReasons() {
        return shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons();
    }

    public UpdateActivity launch(Intent intent) {
        // setup runs the activity through create, start and resume; settle then runs whatever that
        // posted to the main looper.
        controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Serves body at /update.zip on loopback; every other path answers 404. */
    public static HttpServer serve(byte[] body) throws IOException {
        // Port 0 makes the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/update.zip");
            // A length of -1 sends a response with no body, which is used for every path other
            // than /update.zip.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs what the named background thread has queued, then the main looper. */
    public static void settle(String thread) {
        // Every looper whose thread has that name is drained, then the main looper, so work the
        // background thread posts back to the main thread also runs.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(thread)) {
                shadowOf(looper).idle();
            }
        }
        settle();
    }

    /** Runs the main looper until nothing is left on it. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for what background threads post. */
    public static void waitUntil(BooleanSupplier condition) {
        // Gives up after 30 seconds. It settles before the first check, then sleeps 20 ms and
        // settles again between checks.
        long end = System.currentTimeMillis() + 30000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    /** The texts on the screen, then those of the dialog on top, if one shows. */
    public static String screen(UpdateActivity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // An invisible view hides its whole subtree from the output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // AdapterView must be checked before ViewGroup, since it is one; its items are read from
        // the adapter, so rows not laid out still appear.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                out.append("  * ").append(list.getItemAtPosition(i)).append('\n');
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                // Button extends TextView, so it is tested inside this branch and bracketed; empty
                // texts are left out.
                out.append(view instanceof Button ? "  [" + text + "]" : text).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Clicks the option with this text on the screen's list. */
    public static void clickOption(UpdateActivity activity, int option) {
        AdapterView<?> list = activity.findViewById(R.id.lv_options);
        for (int i = 0; i < list.getCount(); i++) {
            // option is a string resource id whose text is compared with each item; every matching
            // row is clicked, and none if nothing matches.
            if (activity.getString(option).equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        settle();
    }

    /** Clicks a button of the dialog on top. */
    public static void clickDialog(int button) {
        // Throws if no dialog has been shown or it lacks that view id.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        settle();
    }
}
