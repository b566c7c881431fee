/*
 * Shows the given text in a short toast in the given context.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.widget.Toast;

public class ToastWorker {

    /** A plain text toast. */
    public static void showNoImgToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
