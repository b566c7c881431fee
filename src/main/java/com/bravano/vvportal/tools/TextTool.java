package com.bravano.vvportal.tools;

import android.widget.TextView;

public class TextTool {

    /** A null text shows as empty. */
    public static void setText(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text == null ? "" : text);
        }
    }
}
