/*
 * Error dialog whose try-again button either retries the download or hands control back to the
 * listener. The status passed to newInstance is kept in the arguments and read in onCreateDialog.
 * Status 2 makes try-again call onConfirm(false), and any other status calls onDismiss; cancel
 * only closes the dialog.
 */
package com.android.update.newui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.demo.weupdate.R;

public class UpdateInfoDialogFragment extends DialogFragment {
    private static String EXTRA_ITEM_KEY = "extra_item";
    private UpdateActionListener listener;
    /**
     * Stays 1 when the fragment has no arguments.
     */
    private int currentStatus = 1;

    public void setListener(UpdateActionListener listener) {
        this.listener = listener;
    }

    public static UpdateInfoDialogFragment newInstance(int currentStatus) {

        UpdateInfoDialogFragment fragment = new UpdateInfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_ITEM_KEY, currentStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getArguments() != null) {
            currentStatus = getArguments().getInt(EXTRA_ITEM_KEY);
        }
        // A dialog the system recreated had no setListener call: its activity is the listener.
        if (listener == null) {
            // Relies on the activity implementing UpdateActionListener; otherwise the cast throws.
            listener = (UpdateActionListener) getActivity();
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.dialog_update_info, null);
        TextView title = view.findViewById(R.id.title);
        // The texts are the same for every status; only the try-again action depends on it.
        title.setText(R.string.title_wrong);
        TextView subtitle = view.findViewById(R.id.subTitle1);
        subtitle.setText(R.string.subtitle_wrong);
        TextView label = view.findViewById(R.id.label_info);
        label.setVisibility(View.GONE);
        Button bTryAgain = view.findViewById(R.id.btConfirm);
        bTryAgain.setText(R.string.try_again_label);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog_Alert);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        bTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("TestW", "currentStatus: " + currentStatus);
                // status 2: the download failed, so retry it
                if (currentStatus == 2) {
                    listener.onConfirm(false);
                } else {
                    listener.onDismiss();
                }
                // Dismissed after either action, once the listener has run.
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel calls no listener method.
                dialog.dismiss();
            }
        });

        bTryAgain.requestFocus();

        return dialog;
    }
}
