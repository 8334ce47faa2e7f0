/*
 * Checks for, downloads and installs OTA packages, both as a started service driven by command
 * intents and as a bound UpdateService. Each entry path reaches checkForUpdates, which binds to
 * BundleService if needed and registers updateResultCallback. That callback parses the JSON into a
 * RomInfo, filters it, saves it, and then either opens UpdateActivity or passes the bundle to the
 * client's UpdateCallback. startDownload and startInstall place the package in the install folder,
 * and installUpdate writes the recovery command and reboots. The callback, remoteService, bound
 * and download fields are shared by all paths, and errors end in stopSelf.
 */
package com.android.update.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import app.config.model.RomInfo;
import app.json.GsonProvider;
import app.aidl.BundleService;
import app.aidl.ProgressCallback;
import app.aidl.UpdateCallback;
import app.aidl.UpdateService;

import com.android.update.Update;
import com.android.update.newui.UpdateActivity;
import com.android.update.util.RecoveryUtils;
import com.android.update.util.UpdatePrefs;
import com.demo.weupdate.R;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class OTAUpdateService2 extends Service {
    /**
     * Read from EXTRA_VALIDATED_ROM. When it and a client callback are both present,
     * onStartCommand returns it directly instead of querying the remote service.
     */
    Bundle validatedRom;

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Holds a single client callback. Each binder method replaces it, so only the latest caller
     * gets results, progress and errors.
     */
    private UpdateCallback callback;
    private BundleService remoteService;
    /**
     * Set whenever remoteService is connected or used; onDestroy unbinds only when it is true.
     */
    private boolean bound;
    /**
     * Highest progress value forwarded so far. The starting value of -1 lets the first report
     * through, even a report of 0.
     */
    private int downloadProgress = -1;

    /**
     * Command from the start intent, or -1 when none was given. Commands 0, 1 and 2 make a found
     * update open UpdateActivity, and 0 is also tested against the maintenance window.
     */
    int command = -1;
    boolean maintenanceActive;
    boolean inMaintenanceWindow;
    boolean startActivityPending;
    boolean localAllowed;

    private static String logTag = "OTAUpdateService2";

    /**
     * Id of the running download, or -1 when there is none; removeCallback and cancelDownload test
     * it.
     */
    private int downloadId = -1;
    static boolean running = false;
    ThinDownloadManager downloadManager;

    /**
     * Builds an intent for a plain command start. onStartCommand defaults the maintenance extras
     * to false when they are absent.
     */
    public static Intent createCommandIntent(Context context, int command, boolean isLocalAllowed) {
        Intent commandIntent = new Intent(context, OTAUpdateService2.class);
        commandIntent.putExtra("com.android.update.extra.COMMAND", command);
        commandIntent.putExtra("EXTRA_IS_LOCAL_ALLOWED", isLocalAllowed);
        return commandIntent;
    }

    public static Intent createMaintenanceIntent(Context context, int command, boolean maintenanceActive
            , boolean inMaintenanceWindow, boolean isLocalAllowed) {
        Intent commandIntent = new Intent(context, OTAUpdateService2.class);
        commandIntent.putExtra("com.android.update.extra.COMMAND", command);
        commandIntent.putExtra("EXTRA_MAINTENANCE_ACTIVE", maintenanceActive);
        commandIntent.putExtra("EXTRA_IS_IN_MAINTENANCE_WINDOW", inMaintenanceWindow);
        commandIntent.putExtra("EXTRA_IS_LOCAL_ALLOWED", isLocalAllowed);
        return commandIntent;
    }

    /**
     * Returned from onBind. These methods run on binder threads, and each one first replaces
     * callback.
     */
    private UpdateService.UpdateServiceStub binder = new UpdateService.UpdateServiceStub() {
        @Override
        public void addCallback(UpdateCallback iBundleCallbackTest) {
            callback = iBundleCallbackTest;
            checkForUpdates();
        }

        @Override
        public void startDownload(String packageUrl, boolean wipeData, UpdateCallback iResponseUpdateCallback) throws RemoteException {
            callback = iResponseUpdateCallback;

            OTAUpdateService2.this.startDownload(packageUrl, wipeData);
        }

        @Override
        public void startInstall(String absoluteZipPath, boolean wipeData, UpdateCallback iResponseUpdateCallback) throws RemoteException {
            callback = iResponseUpdateCallback;

            // Runs the same cache cleanup and space check as a download, measured here against the
            // local file's real size. A null return means the check failed and reportError has
            // already run.
            File destinationFile = prepareDownloadFile(absoluteZipPath);

            try {
                if (destinationFile != null) {
                    // The package is copied into the install folder instead of being used in
                    // place, so installUpdate always points recovery at that folder.
                    FileUtils.copyFile(new File(absoluteZipPath), destinationFile);
                    installUpdate(destinationFile, wipeData);
                }
            } catch (IOException e) {
                e.printStackTrace();
                reportError(e.getMessage(), 0);
            }
        }

        @Override
        public void removeCallback(UpdateCallback iResponseUpdateCallback) {
            // A running download keeps the callback until its cancellation (ERROR_DOWNLOAD_CANCELLED) reaches it.
            callback = downloadId != -1 ? iResponseUpdateCallback : null;

            cancelDownload();
        }
    };

    /**
     * Does nothing when no download is active. The manager is released and dropped, so the next
     * startDownload creates a new one.
     */
    private void cancelDownload() {
        if (downloadId != -1) {
            downloadManager.cancel(downloadId);
            downloadId = -1;
            downloadManager.release();
            downloadManager = null;

            //Check if there're incomplete download files and remove them
            Iterator<File> fileIterator = FileUtils.iterateFiles(new File("/cache"),
                    new AbstractFileFilter() {
                        @Override
                        public boolean accept(File file, String s) {
                            return (s.startsWith("DB-J"));
                        }
                    }, null);
            while (fileIterator.hasNext()) {
                FileUtils.deleteQuietly(fileIterator.next());
            }
        }
    }

    private void bindDeviceControl() {
        Log.i(logTag, "Binding to Device Control...");
        ComponentName componentName = new ComponentName(getString(R.string.device_control_package),
                "com.android.devicecontrol.services.OTAOperationsService");
        Intent intentService = new Intent();
        intentService.setComponent(componentName);
        intentService.setAction("com.wbc.ACTION_OTA");
        bindService(intentService, deviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * With a connection, registers for results. Otherwise it binds, and onServiceConnected calls
     * back here once remoteService is set.
     */
    private void checkForUpdates() {
        if (remoteService != null) {
            Log.i(logTag, "Remote service is not null, checking updates...");

            try {
                bound = true;

                remoteService.registerProgressCallback(updateResultCallback);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            bindDeviceControl();
        }
    }

    private ServiceConnection deviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(logTag, "Service is connected, checking OTA Updates...");

            remoteService = BundleService.BundleServiceStub.asInterface(service);
            bound = true;

            // Calls checkForUpdates again, which now takes the registration branch.
            checkForUpdates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(logTag, "Service is disconnected");

            // bound stays true, so onDestroy still unbinds. The next checkForUpdates sees a null
            // remoteService and binds again.
            remoteService = null;
        }
    };

    /**
     * Sends a null result, the same value onResult uses for no update, and then stops; the message
     * only goes to the log.
     */
    private void finishWithoutUpdate(String message, int errorCode) throws RemoteException {
        Log.i(logTag, message);
        if (callback != null) {
            callback.onResult(null);
        }

        stopSelf();
    }

    /**
     * Both error paths stop the service after telling the client. Without a callback, only the log
     * records the error.
     */
    private void reportError(String message, int error) throws RemoteException {
        Log.i(logTag, message);
        if (callback != null) {
            callback.onError(message, error);
        }
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("OTAT");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Extras are read only when a command is present, so a restart with a null intent keeps the
     * earlier field values.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "on start command...running: " + running);

        if (intent != null && intent.hasExtra("com.android.update.extra.COMMAND")) {
            command = intent.getIntExtra("com.android.update.extra.COMMAND", -1);
            Log.i(logTag, "Received command: " + command);

            maintenanceActive = intent.getBooleanExtra("EXTRA_MAINTENANCE_ACTIVE", false);
            inMaintenanceWindow = intent.getBooleanExtra("EXTRA_IS_IN_MAINTENANCE_WINDOW", false);

            // Commands 0, 1 and 2 request the activity. Any other value, including -1, leaves
            // results to the callback.
            startActivityPending = command == 1 ||
                    command == 0 ||
                    command == 2;
            Log.i(logTag, "command received: " + command + " startActivity= " + startActivityPending);

            validatedRom = intent.getBundleExtra("EXTRA_VALIDATED_ROM");
            localAllowed = intent.getBooleanExtra("EXTRA_IS_LOCAL_ALLOWED", false);
        }

        Log.i(logTag, "Setting true periodic verification");
        // Written on every start, whether or not the intent carried a command.
        RecoveryUtils.setPrefBoolean(Update.getInstance(), "PREF_CHECK_CONFIGS_PERIODICALLY", true);

        // The check runs on the handler thread, not on the main thread that delivers
        // onStartCommand.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Just return if update is available straight away
                if (validatedRom != null && callback != null) {
                    try {
                        callback.onResult(validatedRom);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    checkForUpdates();
                }
            }
        });

        return super.onStartCommand(intent, flags, startId);
    }

    private ProgressCallback updateResultCallback = new ProgressCallback.ProgressCallbackStub() {

        @Override
        public void onResult(Bundle romBundle) throws RemoteException {
            if (romBundle != null) {
                String romStr = romBundle.getString("JSON_RESPONSE");
                Log.i(logTag, "On OTA result: " + romStr);

                RomInfo romInfo = GsonProvider.getInstance().getGson().fromJson(romStr, RomInfo.class);
                Log.i(logTag, "command: " + command + " isMaintenanceActive=" + maintenanceActive
                        + " isInTimeWindow=" + inMaintenanceWindow);

                // With an active maintenance period, do not start any update outside the maintenance window
                if (command == 0 && maintenanceActive && !inMaintenanceWindow) {
                    // For example, command 0 with maintenanceActive true and inMaintenanceWindow
                    // false returns here, and no result, error or stopSelf follows. Commands 1 and
                    // 2 skip this test.
                    Log.i(logTag, "Update is outside maintenance period, stopping and rescheduling it...");
                    return;
                }

                // Any status other than 1 ends the run with a null result.
                if (romInfo.getStatus() != 1) {
                    finishWithoutUpdate("No new Roms detected", 0);
                } else if (TextUtils.isEmpty(romInfo.getPath().trim())
                        || !URLUtil.isValidUrl(romInfo.getPath().trim())
                        || !romInfo.getPath().contains("zip")) {
                    reportError("Package path is empty, has an invalid url and/or invalid extension (must be a zip file)", 0);
                } else {
                    try {
                        // An update whose build number matches the running build is reported as an
                        // error, not as no update.
                        if (RecoveryUtils.matchesBuildNumber(romInfo.getBuildNumber().trim())) {
                            Log.i(logTag, "Current build and update are the same.");
                            reportError("Current build and update are the same.", 0);
                            return;
                        }
                    } catch (IOException e) {
                        reportError(e.getMessage(), 0);
                        return;
                    }

                    // Saved before any hand-off; installUpdate later loads it to send the build
                    // number and path to remoteService.
                    UpdatePrefs.saveRom(romInfo);

                    Log.i(logTag, "StartActivity: " + startActivityPending);
                    // Replaces the value from the start intent with PREF_ALLOW_LOCAL, which
                    // ConnectionService.applyConfigs writes.
                    if (startActivityPending) {
                        localAllowed = RecoveryUtils.getPrefBoolean(getApplicationContext(), "PREF_ALLOW_LOCAL", false);

                        Intent newOtaIntent = new Intent(OTAUpdateService2.this, UpdateActivity.class);
                        newOtaIntent.putExtra("EXTRA_VALIDATED_ROM", romBundle);
                        newOtaIntent.putExtra("com.android.update.extra.COMMAND", command);
                        newOtaIntent.putExtra("EXTRA_IS_LOCAL_ALLOWED", localAllowed);
                        newOtaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Cleared first, so a later result in the same run goes to the client
                        // callback instead of opening another activity.
                        startActivityPending = false;
                        startActivity(newOtaIntent);
                    } else if (callback != null) {
                        callback.onResult(romBundle);
                    }
                }
            } else {
                // A null bundle means no update. With no client registered, the service stops
                // itself.
                Log.i(logTag, "No new ota.");
                if (callback != null) callback.onResult(null);
                else stopSelf();
            }

        }

        @Override
        public void onError(String message, int errorCode) throws RemoteException {
            reportError(message, errorCode);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the UpdateService methods only through this binder.
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unbinds first, then drops queued checks, quits the thread and cancels downloads, so no
        // pending work outlives the service.
        if (bound) {
            Log.i(logTag, "Unbinding from Device Control");
            unbindService(deviceConnection);
            deviceConnection = null;
            bound = false;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }

        if (downloadManager != null) {
            downloadManager.cancelAll();
            downloadManager.release();
            downloadManager = null;
        }
        super.onDestroy();
    }

    private File prepareDownloadFile(String fileUrl) throws RemoteException {
        String downloadPath = getString(R.string.zip_install_path);
        String fileName = fileUrl.substring(fileUrl.lastIndexOf('/'), fileUrl.length());
        File destinationFolder = new File(downloadPath);
        File destinationFile = new File(destinationFolder, fileName);

        Iterator<File> fileIterator = FileUtils.iterateFiles(new File("/cache"),
                new AbstractFileFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return (s.startsWith("DB-J"));
                    }
                }, null);
        while (fileIterator.hasNext()) {
            FileUtils.deleteQuietly(fileIterator.next());
        }

        // Holds back 2% of usable space. For example, 1,000,000,000 usable bytes gives
        // 980,000,000, so a 500,000,000-byte local zip passes.
        long availableSpace = Math.round((destinationFolder.getUsableSpace() * 0.98f));
        // The local package's size in bytes; a download's size is not known yet.
        long size = new File(fileUrl).length();

        // For a URL, File.length returns 0 because no such local path exists, so the check then
        // only needs some free space.
        if (availableSpace - size <= 0) {
            // Not enough space
            String msg = "Not enough free space to download the OTA update. Available space: "
                    + availableSpace + " - update size: " + size;
            Log.e(logTag, msg);
            // The remote side gets code 1 with the detailed message; the client gets code 0 with a
            // short one.
            if (remoteService != null) remoteService.reportError(1, msg);
            reportError("Not enough free space to download the OTA update. ", 0);
            return null;
        }
        return destinationFile;
    }

    private void startDownload(String url, boolean wipeData) throws RemoteException {
        final File destinationFile = prepareDownloadFile(url);
        if (destinationFile == null) {
            return;
        }

        Log.d(logTag, "Downloading file " + url);
        DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(url.trim()));
        // Initial timeout of 5000 ms, up to 10 retries, with each timeout growing by a factor of
        // 1.5.
        downloadRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 10, 1.5f));

        downloadRequest.setDestinationURI(Uri.parse(destinationFile.getAbsolutePath()));
        downloadRequest.setDownloadContext(destinationFile.getName());
        downloadRequest = downloadRequest.setStatusListener(new DownloadStatusListenerV1() {

            @Override
            public void onDownloadComplete(DownloadRequest request) {
                Log.i(logTag, "Download completed!");
                try {
                    callback.onProgress(100);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // The install starts straight from the completion callback, using the file and
                // wipeData captured from startDownload.
                installUpdate(destinationFile, wipeData);
            }

            @Override
            public void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
                Log.e(logTag, "Download failed with error code " + errorCode + " and message " + errorMessage);

                // After a failure, only progress values above 0 are forwarded.
                downloadProgress = 0;
                try {
                    if (remoteService != null) remoteService.reportError(0, errorMessage);
                    callback.onError(errorMessage, errorCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                stopSelf();
            }

            @Override
            public void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {
                // Only increases are forwarded. For example, reports of 5, 5 and 7 send 5 and 7,
                // which cuts repeated binder calls.
                if (progress > downloadProgress) {
                    Log.i(logTag, "onProgress download: " + downloadProgress + " " + Thread.currentThread().getName());
                    downloadProgress = progress;

                    try {
                        callback.onProgress(progress);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Reused across downloads, and created again after cancelDownload or onDestroy has
        // released it.
        if (downloadManager == null) {
            downloadManager = new ThinDownloadManager();
        }
        // The id is kept so removeCallback can cancel this download.
        downloadId = downloadManager.add(downloadRequest);
        Log.i(logTag, "Download started with ID " + downloadId);
    }

    /**
     * Writes the recovery command, records the package path, reports the start to remoteService,
     * then reboots into recovery. A failed remote report is only logged and does not stop the
     * reboot.
     */
    private void installUpdate(File destinationFile, boolean wipeData) {
        Log.i(logTag, "OTA file: " + destinationFile.getAbsolutePath());

        //Create the update command for the recovery
        try {
            RecoveryUtils.writeUpdateCommand(destinationFile.getAbsolutePath()
                    , getResources().getString(R.string.recovery_path), wipeData);

            Log.i(logTag, "The OTA update is ready to be installed");

            //Save last OTA path
            UpdatePrefs.saveLastOtaZipPath(destinationFile);
            RomInfo rom = UpdatePrefs.loadRom();

            try {
                if (rom != null && remoteService != null) remoteService.startUpdate(rom.getBuildNumber(), rom.getPath());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            //Reboot to install the OTA
            Log.i(logTag, "Rebooting to install the update");
            UpdatePrefs.clearRebootForUpdate();
            RecoveryUtils.rebootToRecovery();
            stopSelf();
        } catch (IOException ex) {
            // On this path there is no reboot: the remote side gets code 1 and the client gets
            // code 0.
            Log.e(logTag, "Cannot create the recovery update command: " + ex.getMessage());
            try {
                if (remoteService != null) remoteService.reportError(1, "Cannot create the recovery update command" + ex.getMessage());
                reportError("Cannot create recovery command", 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
