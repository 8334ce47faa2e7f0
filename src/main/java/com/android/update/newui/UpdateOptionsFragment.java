/*
 * Shows the "system update available" screen with the time of the refresh, an icon and a list of
 * options whose localized strings serve as both labels and keys. A click compares the chosen
 * string. "Update now" opens ReleaseNotesDialogFragment with the found RomInfo and hands it this
 * fragment's listener. "Local update" calls onRetry. "Check updates" reveals the progress bar and
 * calls onCheckUpdates. The listener is the UpdateActivity set in onAttach and cleared in
 * onDetach. The list built here holds one entry.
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

import app.config.model.RomInfo;

import com.demo.weupdate.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpdateOptionsFragment extends Fragment {

    TextView statusTitle;

    TextView subtitle;

    ListView optionList;

    ImageView systemIcon;

    UpdateActionListener listener;

    ProgressBar progressBar;

    private RomInfo romItem;

    /**
     * The RomInfo goes into the arguments under "found_rom", and onCreate reads it back.
     */
    public static UpdateOptionsFragment newInstance(RomInfo info) {
        UpdateOptionsFragment fragment = new UpdateOptionsFragment();
        Bundle args = new Bundle();
        args.putParcelable("found_rom", info);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built without newInstance. romItem then
        // stays null and is passed to the dialog as null.
        if (getArguments() != null) {
            romItem = getArguments().getParcelable("found_rom");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        statusTitle = view.findViewById(R.id.status_title);
        subtitle = view.findViewById(R.id.subtitle);
        systemIcon = view.findViewById(R.id.system_icon);
        progressBar = view.findViewById(R.id.progress);

        // The spinner stays hidden until the "check updates" branch shows it.
        progressBar.setVisibility(View.GONE);

        statusTitle.setAllCaps(false);
        statusTitle.setText(R.string.status_system_available);

        // A 24-hour clock time, such as 14:05:09, is substituted into the refreshed_at format
        // string.
        Format formatter = new SimpleDateFormat("HH:mm:ss");
        String dateString = formatter.format(new Date());

        subtitle.setText(getString(R.string.refreshed_at, dateString));
        systemIcon.setImageResource(R.drawable.ic_av);

        // These strings are matched by equality in the click handler, so a label and its branch
        // must use the same resource.
        List<String> items = new ArrayList<String>();

        items.add(getString(R.string.update_now));


        optionList = view.findViewById(R.id.lv_options);
        OptionAdapter adapter = new OptionAdapter(getActivity(), R.layout.custom_preference_item_info, items);

        optionList.setAdapter(adapter);

        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String clicked = (String) adapterView.getAdapter().getItem(i);

                if (TextUtils.equals(clicked, getString(R.string.update_now))) {
                    ReleaseNotesDialogFragment dialogUpdateInfoFragment = ReleaseNotesDialogFragment.newInstance(romItem);
                    // Hands over this fragment's listener. If it is null after detach, the dialog
                    // falls back to its own activity.
                    dialogUpdateInfoFragment.setListener(listener);
                    // Uses the parent fragment manager, so the dialog is managed alongside this
                    // fragment.
                    dialogUpdateInfoFragment.show(getParentFragmentManager(), "TAG");
                } else if (TextUtils.equals(clicked, getString(R.string.local_update))) {
                    // The null checks skip callbacks for clicks that arrive after onDetach cleared
                    // the listener.
                    if (listener != null) {
                        listener.onRetry();
                    }
                } else if (TextUtils.equals(clicked, getString(R.string.check_updates))) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onCheckUpdates();
                    }
                }
            }
        });

        optionList.requestFocus();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not an UpdateActivity.
        listener = (UpdateActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
