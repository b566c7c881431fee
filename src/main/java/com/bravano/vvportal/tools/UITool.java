/*
 * Screen helpers for activities: locking phones to portrait, and putting a window into sticky
 * full-screen mode.
 */
package com.bravano.vvportal.tools;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.bravano.vvportal.uidimension.DimensionTool;

public class UITool {

    /** Phones are held in portrait; tablets may turn. */
    public static void setScreenPortAtPhone(Activity activity) {
        if (!DimensionTool.isPad()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void hideSystemUI(View decorView) {
        // Hides the status and navigation bars and lays the content out behind them; with
        // immersive sticky, a swipe shows the bars briefly and they hide again.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
