package com;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.obdevel.videoeditor.R;

/**
 * The editor's tools, in the order VideoEditorActivity.onItemClick reads the positions.
 */
public class MenuGridAdapter extends ArrayAdapter<String> {

    public MenuGridAdapter(Context context) {
        super(context, R.layout.item_option, context.getResources().getStringArray(R.array.menu_tools));
    }
}
