package com.bravano.vvportal.tools;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

public class DialogTool {

    /** A dialog without title on a clear window; cancelOutside lets a tap outside close it. */
    public static void initDialogStyle(Dialog dialog, boolean cancelOutside) {
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(cancelOutside);
        }
    }

    /** Four fifths of the screen's width. */
    public static void setAudioProgressSize(Dialog dialog, Resources resources) {
        if (dialog != null) {
            dialog.getWindow().setLayout(resources.getDisplayMetrics().widthPixels * 4 / 5,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
