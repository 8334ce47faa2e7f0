/*
 * Displays update progress as a progress bar and a percentage label. As a ProgressListener, it
 * lets a caller push each new value through setProgress. onCreateView caches the bar and the label
 * in fields, so setProgress only works after the view exists. The host must be an UpdateActivity.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.demo.weupdate.R;

public class ProgressFragment extends Fragment implements ProgressListener {

    TextView percentText;
    ProgressBar progressBar;

    public static ProgressFragment newInstance() {
        return new ProgressFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_progress_update, container, false);
        TextView title = view.findViewById(R.id.status_title);
        TextView subtitle = view.findViewById(R.id.subtitle);
        // Kept as fields because setProgress writes to them after inflation.
        percentText = view.findViewById(R.id.tx_perc);
        progressBar = view.findViewById(R.id.progress_bar);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting here throws ClassCastException on attach if the host is not an UpdateActivity.
        UpdateActivity activity = (UpdateActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * One value drives both widgets: 42 sets the bar to 42 and the label to "42%". Calling this
     * before onCreateView finds null fields.
     */
    @Override
    public void setProgress(int value) {
        progressBar.setProgress(value);
        percentText.setText(value + "%");
    }
}
