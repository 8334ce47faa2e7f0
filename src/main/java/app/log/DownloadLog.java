/*
 * Static wrappers around Android's Log that write only after logging has been switched on.
 */
package app.log;

import android.util.Log;

public final class DownloadLog {

    private static String tag = "ThinDownloadManager";
    /**
     * False by default, so nothing is logged until setEnabled(true).
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean s){
        enabled = s;
    }

    public static int logVerbose(String msg) {
        // Returns 0 when disabled, otherwise Log.v's result.
        return enabled ? Log.v(tag, msg) : 0;
    }

    /**
     * The parameter shadows the static tag, so this message uses the caller's tag.
     */
    public static int logVerboseWithTag(String tag, String msg) {
        return enabled ? Log.v(tag, msg) : 0;
    }

    public static int logDebug(String msg) {
        return enabled ? Log.d(tag, msg) : 0;
    }

}
