package com.bravano.vvportal.uidimension;

import android.util.DisplayMetrics;

import com.bravano.vvportal.MyApplication;

public class DimensionTool {

    public static DisplayMetrics getDisplayMetrics() {
        return MyApplication.instance.getResources().getDisplayMetrics();
    }

    /** A tablet is a screen at least 600dp wide on its shorter side. */
    public static boolean isPad() {
        return MyApplication.instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getHeightPX() {
        return getDisplayMetrics().heightPixels;
    }
}
