/*
 * Update screen that binds to the OTA update service and shows one of three fragments in a single
 * container as results arrive. If the launch intent carries a validated ROM bundle, it binds the
 * update service at once. Otherwise it first binds the box control service and registers
 * configCallback, and the config reply binds the update service with the allow-local flag. Update
 * callbacks become Messages for a main-looper Handler, whose codes pick the status, update-options
 * or progress screen and are kept in currentStatus to steer error handling. Fragments and dialogs
 * call back through UpdateActionListener. onDestroy removes the callback when connected, unbinds
 * both services and clears the handler, so late callbacks are dropped.
 */
package com.android.update.newui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.aidl.BundleService;
import app.aidl.ResponseConfigsCallback;
import app.aidl.UpdateCallback;
import app.aidl.UpdateService;
import app.config.model.RomInfo;
import app.json.GsonProvider;

import com.android.update.services.OTAUpdateService2;
import com.android.update.util.RecoveryUtils;
import com.demo.weupdate.R;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;

public class UpdateActivity extends FragmentActivity implements UpdateActionListener {
    /**
     * Made in onCreate and nulled in onDestroy; every bind and unbind of the update service goes
     * through it.
     */
    private ServiceConnection updateServiceConnection;
    /**
     * Remote update service, present only between connect and disconnect; onCheckUpdates and
     * onConfirm do nothing while it is null.
     */
    private UpdateService updateService;
    /**
     * ROM being offered: parsed from the launch extra or an onResult bundle, or a path-only
     * RomInfo built by onRetry. While it is null, a new connection only registers the callback.
     */
    private RomInfo rom;
    // Set when this screen binds, so onDestroy unbinds exactly what it bound.
    private boolean isUpdateServiceBound;
    /**
     * True once bindService was called for the box control service, which happens only when the
     * launch intent brought no validated ROM.
     */
    private boolean isBoxControlBound;
    Intent serviceIntent;
    /**
     * Set by every showProgressFragment call and not cleared in this class, so once a progress
     * screen was shown, onStart no longer puts back the status screen.
     */
    private ProgressListener progressFragment;
    /**
     * Latest status screen; onDismiss asks it to refresh.
     */
    private RefreshListener statusFragment;
    BundleService boxControlService;
    /**
     * Raw result bundle; onServiceConnected replays it through onResult when it connects with a
     * known ROM.
     */
    private Bundle validatedRomBundle;
    /**
     * Command extra of the launch intent, -1 when that intent has the ROM but no command. Without
     * a launch ROM it keeps its default 0, so a connection made after a result has set rom still
     * takes the replay branch in onServiceConnected.
     */
    private int command;
    /**
     * Passed to the status fragment as hasLocal, which decides whether the local-update entry is
     * listed.
     */
    private boolean isLocalAllowed;
    // code of the last message handled: 0 result, 1 idle/no result, 2 downloading, 3 progress screen
    private int currentStatus = 1;
    /**
     * Bound to the main looper, so the fragment changes it makes run on the main thread whatever
     * thread the callbacks arrive on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Stored before the switch for every code, each progress tick included, so onError
            // reads the screen most recently asked for.
            currentStatus = msg.what;
            Log.i("UpdateActivity", "handleMessage: " + msg.what);
            switch (msg.what) {
                case 1: // no update result
                    rom = null;
                    showStatusFragment(false, isLocalAllowed);
                    break;
                case 0: // update result received
                    rom = (RomInfo) msg.obj;
                    showUpdateInfoFragment();
                    break;
                case 2: // download progress
                    // The progress value travels in arg2.
                    showProgress(msg.arg2);
                    break;
                case 3:
                    showProgressFragment();
                    break;
                default:
                    break;
            }
        }
    };

    private ServiceConnection boxControlConnection;

    /**
     * Both reply variants end in the same bind; the verification, interval and time-window
     * arguments are not used here.
     */
    private ResponseConfigsCallback configCallback = new ResponseConfigsCallback.ResponseConfigsCallbackStub() {

        @Override
        public void onConfigsResponseExtended(boolean isVerificationEnabled, int interval, boolean isInTimeWindow, boolean allowLocal) {
            Log.i("UpdateActivity", "onConfigsResultSchedule Thread: " + Thread.currentThread());
            bindUpdateService(allowLocal);
        }

        @Override
        public void onConfigsResponse(boolean isVerificationEnabled, int interval, boolean allowLocal) {
            Log.i("UpdateActivity", "onConfigsResult Thread: " + Thread.currentThread());
            bindUpdateService(allowLocal);
        }

        private void bindUpdateService(boolean allowLocal) {
            if (updateServiceConnection == null) {
                return; // the screen was destroyed before the configs came
            }
            // Saved so that a later launch carrying a validated ROM reads this flag in onCreate
            // instead of asking box control again.
            RecoveryUtils.setPrefBoolean(getApplicationContext(), "PREF_ALLOW_LOCAL", allowLocal);
            serviceIntent = new Intent(UpdateActivity.this, OTAUpdateService2.class);
            Log.i("UpdateActivity", "Starting ota update service binding...");
            isLocalAllowed = allowLocal;
            serviceIntent.putExtra("com.android.update.extra.COMMAND", 1);
            serviceIntent.putExtra("EXTRA_IS_LOCAL_ALLOWED", isLocalAllowed);
            // Set before bindService, so onDestroy unbinds even if the connection never reported
            // connected.
            isUpdateServiceBound = true;
            bindService(serviceIntent, updateServiceConnection, BIND_AUTO_CREATE);
        }
    };

    /**
     * Receives results, progress and errors from the service; each method hands the work to the
     * main thread before views are touched.
     */
    private UpdateCallback updateCallback = new UpdateCallback.UpdateCallbackStub() {
        @Override
        public void onResult(Bundle bundle) {
            Log.i("UpdateActivity", "onUpdateResult Thread= " + Thread.currentThread().getName());
            // The bundle is kept even when null, so a later connection can replay it through
            // onResult.
            validatedRomBundle = bundle;
            if (bundle != null) {
                String response = bundle.getString("JSON_RESPONSE");
                Log.i("UpdateActivity", "On OTA result: " + response);
                // Parsed before the handler check, so rom is updated even when the screen is
                // already destroyed.
                rom = GsonProvider.getInstance().getGson().fromJson(response, RomInfo.class);
            }

            // handler is null after onDestroy, so results arriving later are dropped. It is read
            // once, as onDestroy may clear the field meanwhile.
            Handler handler = UpdateActivity.this.handler;
            if (handler != null) {
                Message message = new Message();
                if (bundle != null) {
                    message.obj = rom;
                    // Code 0 carries the parsed ROM in obj; code 1 means no result, and the
                    // handler then clears rom.
                    message.what = 0;
                    handler.sendMessage(message);
                } else {
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }
        }

        @Override
        public void onProgress(int progress) {
            Log.i("UpdateActivity", "Received progress: " + progress + " thread: " + Thread.currentThread().getName());
            Handler handler = UpdateActivity.this.handler;
            if (handler != null) {
                Message message = new Message();
                message.arg2 = progress;
                message.what = 2;
                handler.sendMessage(message);
            }
        }

        @Override
        public void onError(String message, int code) {
            Log.e("UpdateActivity", "Error: " + message + " code: " + code);
            // This posts through a new main-thread Handler, not the field, so it still runs after
            // onDestroy. Status 1 shows the idle screen plus an error dialog. Status 2 shows a
            // toast for a cancelled download and a retry dialog otherwise. Any other status is ignored.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (currentStatus == 1) {
                        showStatusFragment(false, isLocalAllowed);
                        showUpdateInfoDialog(currentStatus);
                    } else if (currentStatus == 2) {
                        if (code == ThinDownloadManager.ERROR_DOWNLOAD_CANCELLED) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        } else {
                            showUpdateInfoDialog(currentStatus);
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // Connecting only registers configCallback; the update service is bound later, from the
        // config reply.
        boxControlConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                Log.i("UpdateActivity", "Box control service is connected");
                boxControlService = BundleService.BundleServiceStub.asInterface(binder);

                try {
                    boxControlService.registerConfigsCallback(configCallback);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i("UpdateActivity", "Box control service is disconnected");
            }
        };

        updateServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i("UpdateActivity", "Service is connected");
                updateService = UpdateService.UpdateServiceStub.asInterface(service);
                // Also set here, so a connection restored after onServiceDisconnected is unbound
                // again in onDestroy.
                isUpdateServiceBound = true;

                // With no ROM known, the callback is only registered, and the service's answers
                // then come back through it.
                if (rom == null) {
                    Log.i("UpdateActivity", "Rom is null, checking updates...");
                    try {
                        updateService.addCallback(updateCallback);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                } else if (command == 2 || command == 0) {
                    Log.i("UpdateActivity", "Command: " + command);
                    if (rom.getForceUpdate()) {
                        onConfirm(false);
                    } else {
                        try {
                            updateCallback.onResult(validatedRomBundle);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i("UpdateActivity", "Service is disconnected");
                // With the flag false, onDestroy skips unbindService, and with updateService null
                // the check and confirm actions do nothing until it reconnects.
                isUpdateServiceBound = false;
                updateService = null;
            }
        };
        serviceIntent = new Intent(this, OTAUpdateService2.class);
        boolean isOnOtaResult = false;
        // A launch that already carries a validated ROM skips the box control step and binds the
        // update service directly.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_VALIDATED_ROM")) {
            validatedRomBundle = getIntent().getBundleExtra("EXTRA_VALIDATED_ROM");
            String response = validatedRomBundle.getString("JSON_RESPONSE");
            Log.i("UpdateActivity", "On OTA result: " + response);
            rom = GsonProvider.getInstance().getGson().fromJson(response, RomInfo.class);
            command = getIntent().getIntExtra("com.android.update.extra.COMMAND", -1);
            isLocalAllowed = getIntent().getBooleanExtra("EXTRA_IS_LOCAL_ALLOWED", false);
            // The bundle is forwarded to the service inside the bind intent.
            serviceIntent.putExtra("EXTRA_VALIDATED_ROM", validatedRomBundle);
            isOnOtaResult = true;
        }

        if (isOnOtaResult) {
            Log.i("UpdateActivity", "Starting ota update service binding...");
            // The intent's allow-local flag is replaced by the one bindUpdateService saved, or
            // false when none was saved.
            isLocalAllowed = RecoveryUtils.getPrefBoolean(this, "PREF_ALLOW_LOCAL", false);
            serviceIntent.putExtra("com.android.update.extra.COMMAND", 1);
            serviceIntent.putExtra("EXTRA_IS_LOCAL_ALLOWED", isLocalAllowed);
            isUpdateServiceBound = true;
            bindService(serviceIntent, updateServiceConnection, BIND_AUTO_CREATE);
        } else {
            Log.i("UpdateActivity", "Get configurations first, binding to box control...");
            // Explicit intent: the package comes from the device_control_package string resource,
            // the class name is fixed.
            ComponentName componentName = new ComponentName(getApplicationContext().getString(R.string.device_control_package), "com.android.devicecontrol.services.OTAOperationsService");
            Intent intent = new Intent("com.wbc.ACTION_OTA");
            intent.setComponent(componentName);

            isBoxControlBound = true;
            bindService(intent, boxControlConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // command is 2 only after a launch ROM was parsed, so rom is set here. On the first start
        // the service is not yet connected and onConfirm does nothing; onServiceConnected then
        // starts the forced download.
        if (command == 2 && rom.getForceUpdate()) {
            onConfirm(false);
        } else if (progressFragment == null) { // a download's progress screen stays on return
            // true shows the loading state until a result replaces this screen.
            showStatusFragment(true, isLocalAllowed);
        }
    }

    private void showUpdateInfoFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // All three screens share this container, so each replace drops whichever screen was
        // there.
        transaction.replace(R.id.settingsFragment, UpdateOptionsFragment.newInstance(rom));
        // Allowing state loss lets a message that arrives after the state is saved still change
        // the screen instead of throwing.
        transaction.commitAllowingStateLoss();
    }

    private void showStatusFragment(boolean refreshProgress, boolean hasLocal) {
        statusFragment = UpdateStatusFragment.newInstance(hasLocal, refreshProgress);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settingsFragment, (UpdateStatusFragment)statusFragment);
        transaction.commitAllowingStateLoss();
    }

    private void showProgressFragment() {
        // A new instance each time; showProgress reuses the field and creates one only when none
        // exists.
        progressFragment = ProgressFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settingsFragment, (ProgressFragment)progressFragment);
        transaction.commitAllowingStateLoss();
    }

    private void showProgress(int progress) {
        if (progressFragment == null) {
            showProgressFragment();
        }
        progressFragment.setProgress(progress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the callback also cancels a running download.
        if (updateService != null) {
            try {
                updateService.removeCallback(updateCallback);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
        if (updateServiceConnection != null && isUpdateServiceBound) {
            unbindService(updateServiceConnection);
        }
        updateServiceConnection = null;
        if (boxControlConnection != null && isBoxControlBound) {
            unbindService(boxControlConnection);
        }
        boxControlConnection = null;
        if (handler != null) {
            // Drops queued messages, so no screen change runs on the destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    @Override
    public void onCheckUpdates() {
        // Adding the callback again serves as the check request; nothing happens until the service
        // is connected.
        if (updateService != null) {
            try {
                Log.i("UpdateActivity", "Checking OTA updates...");
                updateService.addCallback(updateCallback);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onRetry() {
        // Looks only at the top level of external storage. Every name containing .zip replaces the
        // path, so with two zip files the one listed last wins; with none, or when listFiles
        // returns null, the path stays the no_local_update string.
        File parent = Environment.getExternalStorageDirectory();
        Log.i("UpdateActivity", "Local update: " + Environment.getExternalStorageDirectory().getPath());
        File[] files = parent.listFiles();
        String localUpdatePath = getString(R.string.no_local_update);
        if (files != null) {
            for (File file : files) {
                if (file.getName().contains(".zip")) {
                    localUpdatePath = file.getAbsolutePath();
                }
            }
        }
        // The offered ROM becomes a path-only RomInfo, which onConfirm then passes to the service
        // together with its wipe flag.
        rom = new RomInfo();
        rom.setPath(localUpdatePath);
        LocalUpdateDialogFragment dialogLocalUpdateFragment = LocalUpdateDialogFragment.newInstance(localUpdatePath);
        // The dialog's choices come back through this activity's UpdateActionListener methods.
        dialogLocalUpdateFragment.setListener(this);
        dialogLocalUpdateFragment.show(getSupportFragmentManager(), "TAG2");
    }

    @Override
    public void onConfirm(boolean isLocal) {
        // Nothing happens until both the service and a ROM are present.
        if (updateService != null && rom != null) {
            Log.i("UpdateActivity", "on confirm clicked");
            try {
                if (!isLocal) {
                    // Status 2 is set before the download starts, so an error that arrives before
                    // any progress message still takes the download branch of onError. A local
                    // install changes neither the status nor the screen.
                    currentStatus = 2;
                    showProgressFragment();
                    updateService.startDownload(rom.getPath(), rom.getWipeData(), updateCallback);
                } else {
                    updateService.startInstall(rom.getPath(), rom.getWipeData(), updateCallback);
                }
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onDismiss() {
        // Reached from the info dialog for statuses other than 2; the refresh shows loading and
        // asks the service again.
        if (statusFragment != null) {
            statusFragment.onRefresh();
        }
    }

    private void showUpdateInfoDialog(int currentStatus) {
        // show commits a fragment transaction, which throws once the state is saved, so in that
        // case the dialog is skipped.
        if (!getSupportFragmentManager().isStateSaved()) {
            UpdateInfoDialogFragment dialogUpdateInfoFragment = UpdateInfoDialogFragment.newInstance(currentStatus);
            dialogUpdateInfoFragment.setListener(this);
            dialogUpdateInfoFragment.show(getSupportFragmentManager(), "TAG");
        }
    }
}
