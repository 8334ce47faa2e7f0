/*
 * Shows the release notes of a RomInfo passed through the fragment arguments, in a scrollable text
 * view. When the notes are null or empty it shows a placeholder instead. Confirm dismisses the
 * dialog and calls the listener's onConfirm(false), which marks a non-local update. Cancel only
 * dismisses. The listener comes from setListener, or from the host activity when none was set.
 */
package com.android.update.newui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.config.model.RomInfo;

import com.demo.weupdate.R;

public class ReleaseNotesDialogFragment extends DialogFragment {

    private static String EXTRA_KEY = "extra_item";

    private UpdateActionListener listener;

    private RomInfo romItem;

    public void setListener(UpdateActionListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the RomInfo as a Parcelable, so it survives dialog recreation along with the
     * arguments.
     */
    public static ReleaseNotesDialogFragment newInstance(RomInfo romItem) {
        ReleaseNotesDialogFragment frag = new ReleaseNotesDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_KEY, romItem);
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
        TextView txInfo = view.findViewById(R.id.label_info);

        // Without a movement method, notes longer than the view would be cut off instead of
        // scrolling.
        txInfo.setMovementMethod(new ScrollingMovementMethod());

        romItem = (RomInfo) getArguments().get(EXTRA_KEY);

        // TextUtils.isEmpty treats both null and "" as missing notes.
        if(TextUtils.isEmpty(romItem.getReleaseNotes()))
            txInfo.setText(R.string.no_release_notes);
        else
            txInfo.setText(romItem.getReleaseNotes());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.Theme_AppCompat_Dialog_Alert);


        builder.setView(view);
        // Create the AlertDialog
        final AlertDialog dialog = builder.create();

        View btCancel = view.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });


        view.findViewById(R.id.btConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    // Passing false tells the listener this is the normal update, unlike the local
                    // dialog's onConfirm(true).
                    listener.onConfirm(false);
                }
            }
        });

        // Gives the confirm button initial focus.
        view.findViewById(R.id.btConfirm).requestFocus();

        return dialog;
    }
}
