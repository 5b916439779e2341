package com.obdevel.videoeditor.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Lays its adapter's items out in one row that scrolls sideways, and reports item clicks: the
 * framework's own horizontal AdapterView.
 */
public class HorizontalListView extends Gallery {

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
