/*
 * Callback carrying a single, argument-free refresh notification.
 */
package com.android.update.newui;

public interface RefreshListener {
    void onRefresh();
}
