/*
 * Shows each option string in a row built from the given layout resource, leaving row views and
 * item lookup entirely to ArrayAdapter.
 */
package com.android.update.newui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One row per option text; getItem returns the text that the screens match clicks by.
 */
public class OptionAdapter extends ArrayAdapter<String> {

    public OptionAdapter(Context context, int resource, List<String> options) {
        super(context, resource, options);
    }
}
