/*
 * Acts on broadcasts that carry extras and ignores the rest. With COMMAND_PAYLOAD present, it
 * reads the PREF_ALLOW_LOCAL preference (false by default) and starts OTAUpdateService2 with
 * command 2 and that flag. Otherwise, a true EXTRA_SCHEDULE_PERIODIC_VERIFICATION sets
 * PREF_CHECK_CONFIGS_PERIODICALLY to true.
 */
package com.android.update.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.update.services.OTAUpdateService2;
import com.android.update.util.RecoveryUtils;

public class TriggerPollUpdateReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            // Only the presence of the key is checked, not its value, and it wins over the
            // schedule extra when both are sent.
            if (intent.hasExtra("COMMAND_PAYLOAD")) {
                boolean allowLocal = RecoveryUtils.getPrefBoolean(context, "PREF_ALLOW_LOCAL", false);
                Log.i("TriggerPollUpdater", "Received command from device control, starting OTA update verification...");
                Intent intentService = OTAUpdateService2.createCommandIntent(context, 2, allowLocal);
                context.startService(intentService);

            } else if (intent.getBooleanExtra("EXTRA_SCHEDULE_PERIODIC_VERIFICATION", false)) {
                // This code only ever sets the preference to true. A false or missing extra leaves
                // it unchanged.
                RecoveryUtils.setPrefBoolean(context, "PREF_CHECK_CONFIGS_PERIODICALLY", true);

            }
        }
    }

}
