/*
 * Shows a dialog about a local update, built from a path string stored in the fragment's
 * arguments. When that string equals the localized "no local update" text, the dialog shows it as
 * the subtitle, hides the info line and relabels the confirm button as a retry button. Otherwise
 * it shows the path as the info text. The confirm button dismisses the dialog and calls the
 * listener's onRetry or onConfirm(true), chosen by the button's current label. Cancel only
 * dismisses. The listener comes from setListener before showing, or else from the host activity.
 */
package com.android.update.newui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.demo.weupdate.R;

public class LocalUpdateDialogFragment extends DialogFragment {

    /**
     * Key under which newInstance stores the path and onCreateDialog reads it back.
     */
    private static String EXTRA_KEY = "extra_item";

    private UpdateActionListener listener;

    private String path;

    public void setListener(UpdateActionListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the path in the arguments bundle rather than a field, because the fragment framework
     * keeps arguments when it recreates the dialog.
     */
    public static LocalUpdateDialogFragment newInstance(String path) {
        LocalUpdateDialogFragment frag = new LocalUpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_KEY, path);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog the system recreated had no setListener call: its activity is the listener.
        if (listener == null) {
            listener = (UpdateActionListener) getActivity();
        }

        // Get the layout inflater
        View view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.dialog_update_info, null);
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.title_local_update);

        TextView txSubtitle = view.findViewById(R.id.subTitle1);

        TextView txInfo = view.findViewById(R.id.label_info);


        // Makes the info text wrap its content, so a long path gets as many lines as it needs.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txInfo.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        txInfo.setLayoutParams(params);

        Button bTryAgain = view.findViewById(R.id.btConfirm);

        path = getArguments().getString(EXTRA_KEY);

        Log.i("TestT", "path = " + path);

        // The branch is chosen by an exact string match. If the arguments hold the "no local
        // update" text itself, the subtitle shows that text, the info line is removed from the
        // layout and the button reads "try again". Any other path takes the else branch.
        if (path.equals(getString(R.string.no_local_update))) {
            txSubtitle.setText(path);
            txInfo.setVisibility(View.GONE);
            bTryAgain.setText(R.string.try_again_label);
        } else {
            txSubtitle.setText(R.string.subtitle_local_info);
            txInfo.setText(path);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.Theme_AppCompat_Dialog_Alert);


        builder.setView(view);
        // Create the AlertDialog
        final AlertDialog dialog = builder.create();

        // Cancel closes the dialog without notifying the listener.
        View btCancel = view.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });


        bTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    // The label set earlier decides the action, so it always matches the branch
                    // taken above: "try again" calls onRetry, and any other label calls
                    // onConfirm(true) for the local update.
                    if (bTryAgain.getText().equals(getString(R.string.try_again_label))) {
                        listener.onRetry();
                    } else {
                        listener.onConfirm(true);
                    }
                }
            }
        });

        // Gives the confirm or retry button initial focus.
        bTryAgain.requestFocus();

        return dialog;
    }
}
