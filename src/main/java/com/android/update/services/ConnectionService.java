/*
 * Fetches update configuration from a remote device-control service and uses it to schedule or
 * cancel the periodic OTA check. onStartCommand records the intent action and binds if no binding
 * exists. Once connected, an ACTION_GET_CONFIGS action makes the service register configCallback
 * on a private handler thread. When the remote side answers, applyConfigs stores the allow-local
 * flag, waits, schedules or cancels JobPoolingOTAUpdateWork, and stops the service. onDestroy then
 * unbinds and shuts the thread down. The static isBound flag decides whether a start binds or
 * calls remoteService directly.
 */
package com.android.update.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import app.aidl.BundleService;
import app.aidl.ResponseConfigsCallback;

import com.android.update.util.RecoveryUtils;
import com.android.update.works.JobPoolingOTAUpdateWork;
import com.demo.weupdate.R;

public class ConnectionService extends Service {
    /**
     * Static, so all instances in the process share it. onStartCommand reads it to choose between
     * binding and calling remoteService at once, and onDestroy resets it after unbinding.
     */
    private static boolean isBound;
    private HandlerThread handlerThread;
    private Handler handler;
    BundleService remoteService;

    private String action;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ConnectionService", "on create...");
        // A dedicated looper thread, so the registration in handleMessage runs off the main thread
        // where ServiceConnection callbacks arrive.
        handlerThread = new HandlerThread("OSER");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Code 1 is sent only from onServiceConnected, after remoteService has been
                // assigned.
                if (msg.what == 1) {
                    try {
                        remoteService.registerConfigsCallback(configCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("ConnectionService", "Service is connected" + " Thread: " + Thread.currentThread().getName());
            remoteService = BundleService.BundleServiceStub.asInterface(service);
            isBound = true;

            // action was captured by the onStartCommand that caused the bind. Only a start with
            // ACTION_GET_CONFIGS asks for configs on connect; other starts just set up the
            // binding.
            if (action != null && action.equals("com.weupdate.ACTION_GET_CONFIGS")) {
                Message msg=new Message();
                msg.what=1;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("ConnectionService", "Service is disconnected");
            remoteService = null;
            isBound = false;
        }
    };

    private ResponseConfigsCallback configCallback = new ResponseConfigsCallback.ResponseConfigsCallbackStub() {
        @Override
        public void onConfigsResponseExtended(boolean isVerificationEnabled, int interval, boolean isInTimeWindow, boolean allowLocal) {
            Log.i("ConnectionService", "onConfigsResultSchedule Thread= " + Thread.currentThread());
            applyConfigs(isVerificationEnabled, interval, isInTimeWindow, allowLocal);
        }

        @Override
        public void onConfigsResponse(boolean isVerificationEnabled, int interval, boolean allowLocal) {
            Log.i("ConnectionService", "onConfigsResult Thread= " + Thread.currentThread());
            applyConfigs(isVerificationEnabled, interval, false, allowLocal);
        }

        private void applyConfigs(boolean isVerificationEnabled, int interval, boolean isInTimeWindow, boolean allowLocal) {
            Log.i("ConnectionService", "After getting values: isVerificationEnabled = "
                    + isVerificationEnabled + " interval = "
                    + interval + " isInTimeWindow=" + isInTimeWindow+" allowLocal= "+allowLocal);

            // Persisted so that OTAUpdateService2 can read PREF_ALLOW_LOCAL when it launches
            // UpdateActivity.
            RecoveryUtils.setPrefBoolean(getApplicationContext(), "PREF_ALLOW_LOCAL", allowLocal);

            try {
                // Blocks the thread delivering the callback for 20 seconds before the job changes.
                // The service stays alive for that time because stopSelf comes afterwards.
                Thread.sleep(20000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A zero or negative interval counts as disabled. For example, isVerificationEnabled
            // true with interval 0 still cancels the job.
            if (!isVerificationEnabled || interval <= 0) {
                Log.i("ConnectionService", "Ota disabled, cancelling periodic verification...");
                JobPoolingOTAUpdateWork.cancel();
            } else {
                Log.i("ConnectionService", "Ota enabled, scheduling periodic verification...");
                JobPoolingOTAUpdateWork.schedule(interval, isInTimeWindow, isInTimeWindow, allowLocal);
            }

            // Ends the one-shot config fetch; onDestroy then unbinds from the remote service.
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("ConnectionService", "onStartCommand");
        // The system restarts this sticky service with a null intent.
        action = intent != null ? intent.getAction() : null;

        // Without a binding, the config request waits until onServiceConnected. With one, the
        // callback is registered immediately on the calling thread.
        if (!isBound) {
            // Bind to the service to get the ota configs
            bindDeviceControlService();
        } else {
            if (action != null && action.equals("com.weupdate.ACTION_GET_CONFIGS")) {
                Log.i("ConnectionService", "Service is bound, getting configs...");
                try {
                    remoteService.registerConfigsCallback(configCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so this service can only be started, not bound.
        return null;
    }

    private void bindDeviceControlService() {
        Log.i("ConnectionService", "Binding to device control service...");

        // Uses an explicit component, with the package from a string resource and a fixed class
        // name. BIND_AUTO_CREATE starts the remote service if it is not running.
        ComponentName componentName = new ComponentName(
                getApplicationContext().getString(R.string.device_control_package),
                "com.android.devicecontrol.services.OTAOperationsService");
        Intent intentDevice = new Intent("com.wbc.ACTION_OTA");
        intentDevice.setComponent(componentName);
        bindService(intentDevice, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Unbinds only when a binding is recorded, because unbindService throws for a connection
        // that is not registered.
        if (isBound) {
            Log.i("ConnectionService", "unbinding device control service...");
            unbindService(serviceConnection);
            isBound = false;
        }

        serviceConnection = null;
        configCallback = null;

        // Queued messages are dropped before the looper quits, so a pending registration does not
        // run after teardown.
        handler.removeCallbacksAndMessages(null);
        handler = null;

        handlerThread.quitSafely();
        handlerThread = null;

        super.onDestroy();
    }
}
