/*
 * Callback for pushing an integer progress value to a display.
 */
package com.android.update.newui;

public interface ProgressListener {
    void setProgress(int value);
}
