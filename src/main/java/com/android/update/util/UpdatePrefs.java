/*
 * Static helpers that read and write the default SharedPreferences of the Update application
 * object, so Update.onCreate must have run first. The ROM is stored as Gson JSON under rom_found;
 * the other helpers keep a reboot-for-update flag, the build time before a reboot and the last OTA
 * zip path. Writes use apply, so they are queued rather than finished when the method returns.
 */
package com.android.update.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.config.model.RomInfo;

import app.json.GsonProvider;

import com.android.update.Update;

import java.io.File;

public class UpdatePrefs {

    public static void saveRom(RomInfo rom) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Update.getInstance());
        preferences.edit().putString("rom_found", GsonProvider.getInstance().getGson().toJson(rom)).apply();
    }

    public static RomInfo loadRom() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Update.getInstance());
        // The empty default means nothing was saved, and loadRom then returns null.
        String romJson = preferences.getString("rom_found", "");
        if (!TextUtils.isEmpty(romJson)) {
            return GsonProvider.getInstance().getGson().fromJson(romJson, RomInfo.class);
        } else {
            return null;
        }
    }

    public static void markRebootForUpdate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Update.getInstance());
        // RecoveryUtils.rebootToRecovery sets this just before rebooting into recovery.
        preferences.edit().putBoolean("reboot_reason_update", true).apply();
    }

    public static void clearRebootForUpdate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Update.getInstance());
        preferences.edit().putBoolean("reboot_reason_update", false).apply();
    }

    public static void saveVersionBeforeReboot() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Update.getInstance());
        // Build.TIME is in milliseconds; integer division stores seconds, so 1234567 ms becomes
        // 1234.
        preferences.edit().putLong("version_before_reboot", Build.TIME / 1000).apply();
    }

    public static void saveLastOtaZipPath(File otaZipFile) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Update.getInstance());
        // Stored as the absolute path of the file.
        preferences.edit().putString("last_ota_zip_path", otaZipFile.getAbsolutePath()).apply();
    }
}
