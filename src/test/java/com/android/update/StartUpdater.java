/*
 * Launches the updater once under Robolectric and prints the device-control answer and the screen
 * text, asserting nothing. The ROM JSON comes from -Drom, defaulting to a status 1 box-1.1.0
 * offer. Local update is allowed unless -DallowLocal is false.
 */
package com.android.update;

import android.content.Intent;

import com.android.update.newui.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the updater from the launcher as Android would, with the Device Control stand-in answering
 * (-Drom=ROM JSON, -DallowLocal=true|false), and prints what the screen and any dialog show.
 * Not a test: run it with mvn test -Dtest=StartUpdater.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpdater {

    @Test
    public void start() {
        String rom = System.getProperty("rom", Box.rom(1, "http://localhost/box-1.1.0.zip", "box-1.1.0", false));
        Box box = new Box(true, 60, true, Boolean.parseBoolean(System.getProperty("allowLocal", "true")), rom);
        UpdateActivity activity = box.launch(new Intent(Intent.ACTION_MAIN));
        System.out.println("Device Control answered: " + rom + "\n--- screen ---\n" + Box.screen(activity));
    }
}
