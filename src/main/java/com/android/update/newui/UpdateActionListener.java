/*
 * User actions from the update screens: confirm (local or not), dismiss, check, retry.
 */
package com.android.update.newui;

public interface UpdateActionListener {
    void onConfirm(boolean local);

    void onDismiss();

    void onCheckUpdates();

    void onRetry();
}
