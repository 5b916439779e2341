package com;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that fills the screen.
 */
public class FullScreenDialog extends Dialog {

    public FullScreenDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }
}
