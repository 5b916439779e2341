package com;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.obdevel.videoeditor.R;

/**
 * Shows a tool's options as words, one item each, for a HorizontalListView.
 */
public class OptionAdapter extends ArrayAdapter<String> {

    public OptionAdapter(Context context, String[] options) {
        super(context, R.layout.item_option, options);
    }
}
