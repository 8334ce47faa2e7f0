/*
 * Status screen that lists a check-updates entry and, when local updates are allowed, a
 * local-update entry; choosing one calls onRefresh or the activity's onRetry. Both flags come from
 * the arguments set in newInstance and are read in onCreate, before onCreateView builds the list
 * and the loading state. onRefresh switches to loading and asks the attached activity to check for
 * updates; UpdateActivity also calls it through RefreshListener from onDismiss. The listener is
 * the activity from onAttach until onDetach.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.demo.weupdate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpdateStatusFragment extends Fragment implements RefreshListener {
    TextView subtitleView;
    TextView titleView;
    ImageView iconView;
    ListView optionsList;
    ProgressBar progressBar;
    UpdateActionListener listener;
    boolean isLoading;
    boolean hasLocal;

    /**
     * Fragments need a public no-argument constructor for recreation; values go through the
     * newInstance arguments instead.
     */
    public UpdateStatusFragment() {
    }

    /**
     * Argument order is hasLocal, then isLoading; UpdateActivity passes its refresh flag second.
     */
    public static UpdateStatusFragment newInstance(boolean hasLocal, boolean isLoading) {
        UpdateStatusFragment fragment = new UpdateStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("has_local", hasLocal);
        bundle.putBoolean("is_loading", isLoading);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here, before onCreateView uses them to build the list and set the loading state.
        if (getArguments() != null) {
            hasLocal = getArguments().getBoolean("has_local");
            isLoading = getArguments().getBoolean("is_loading");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_update, container, false);
        titleView = root.findViewById(R.id.status_title);
        titleView.setText(R.string.status_system_updated);
        subtitleView = root.findViewById(R.id.subtitle);
        iconView = root.findViewById(R.id.system_icon);
        iconView.setImageResource(R.drawable.bitmap);

        progressBar = root.findViewById(R.id.progress);

        List<String> updateOptions = new ArrayList<>();
        updateOptions.add(getString(R.string.check_updates));
        // Check updates is always first; the local entry is added only when allowed.
        if (hasLocal) {
            updateOptions.add(getString(R.string.local_update));
        }
        optionsList = root.findViewById(R.id.lv_options);

        OptionAdapter optionAdapter = new OptionAdapter(getActivity(), R.layout.custom_preference_item_info, updateOptions);
        optionsList.setAdapter(optionAdapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entries are told apart by comparing the shown text with the same string
                // resources.
                String value = (String) parent.getAdapter().getItem(position);
                if (TextUtils.equals(value, getString(R.string.local_update))) {
                    // listener is null outside onAttach to onDetach, so the click then does
                    // nothing.
                    if(listener != null){
                        listener.onRetry();
                    }
                } else if (TextUtils.equals(value, getString(R.string.check_updates))) {
                    onRefresh();
                }
            }
        });

        // Must follow the findViewById calls, as it writes to progressBar and subtitleView.
        updateLoadingState(isLoading);

        optionsList.requestFocus();

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be UpdateActivity, or this cast throws ClassCastException.
        listener = (UpdateActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void updateLoadingState(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            subtitleView.setText(R.string.loading_info);
        } else {
            progressBar.setVisibility(View.GONE);
            // When not loading, the spinner hides and the subtitle shows the current time, such as
            // 14:05:09, in refreshed_at.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String time = sdf.format(new Date());
            subtitleView.setText(getString(R.string.refreshed_at, time));
        }
    }

    @Override
    public void onRefresh() {
        // Loading is shown even when no listener is attached to carry out the check.
        updateLoadingState(true);
        if (listener != null) {
            listener.onCheckUpdates();
        }
    }
}
