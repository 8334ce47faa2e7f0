package com.android.update.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.update.Update;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Writes OTA update commands for recovery
 */
public class RecoveryUtils {

    /**
     * Writes the recovery command file to install the OTA package
     *
     * @throws IOException if anything goes wrong
     */
    public static void writeUpdateCommand(String otaFile, String commandFile, boolean isDataWipe)
            throws IOException {
        // Packages under /cache also get a cache wipe in recovery, even without a data wipe.
        boolean isWriteCacheWipe = otaFile.startsWith("/cache");
        writeUpdateCommandWithOptions(otaFile, commandFile, isDataWipe, isWriteCacheWipe);
    }

    /**
     * Write the recovery command file with custom wipe options
     *
     * @param otaFile            path to .zip containing update
     * @param commandFile        The command file to write
     * @param isDataWipe         Whether to perform a user data wipe
     * @param isWriteCacheWipe whether to wipe /cache while in recovery
     * @throws IOException if writing the command file fails
     */
    public static void writeUpdateCommandWithOptions(String otaFile, String commandFile,
                                                     boolean isDataWipe, boolean isWriteCacheWipe) throws IOException {
        StringBuilder command = new StringBuilder();
        command.append("--update_package=");
        command.append(otaFile);
        command.append("\n");
        // A data wipe always adds --wipe_cache too, so the cache flag is only needed on its own
        // branch.
        if (isDataWipe) {
            command.append("--wipe_data");
            command.append("\n");
            command.append("--wipe_cache");
            command.append("\n");
        } else if (isWriteCacheWipe) {
            command.append("--wipe_cache");
            command.append("\n");
        }
        // Each option is one line ending in a newline. For /cache/u.zip with no data wipe and
        // locale en_US, the lines are --update_package=/cache/u.zip, --wipe_cache and
        // --locale=en_US.
        command.append("--locale=");
        command.append(Locale.getDefault().toString());
        command.append("\n");
        Log.i("OtaUpdateUtils", "Command: " + command.toString());

        FileUtils.writeStringToFile(new File(commandFile), command.toString(), "UTF-8", false);
        Log.i("OtaUpdateUtils", "Wrote " + command.toString().replace("\n", " ") + " to " + commandFile);
    }

    /**
     * Marks the reboot as caused by an update and reboots into recovery mode.
     */
    public static void rebootToRecovery() {
        // Both flags are written before the reboot call. They use apply, which commits to disk
        // asynchronously.
        UpdatePrefs.markRebootForUpdate();
        UpdatePrefs.saveVersionBeforeReboot();

        PowerManager powerManager = (PowerManager) Update.getInstance().getSystemService(Context.POWER_SERVICE);
        powerManager.reboot("recovery");
    }

    public static String getSystemProperty(String key) throws IOException {
        final String[] cmd = new String[]{"/system/bin/getprop", key};
        Process process = Runtime.getRuntime().exec(cmd);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Only the first output line is returned, or null if getprop prints nothing.
        String line = reader.readLine();
        process.destroy(); // closes its streams
        return line;
    }

    /**
     * Returns true if the current build display id equals the one being passed.
     *
     * @param buildId the build id of the new OTA
     */
    public static boolean matchesBuildNumber(String buildId) throws IOException {
        String currentBuild = getSystemProperty("ro.build.display.id");
        // buildId must not be null. A null property value makes the result false.
        return buildId.equals(currentBuild);
    }

    public static boolean getPrefBoolean(Context context, String pref, boolean defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(pref, defaultValue);
    }

    public static void setPrefBoolean(Context context, String pref, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(pref, value).apply();
    }
}
