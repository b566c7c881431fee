/*
 * Reads the stored EPUB reading settings from a private shared preferences file, with defaults
 * when none is stored.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

/**
 * EPUB reading settings: brightness (0..100), font size (px) and page colour.
 */
public class EpubPrefsWorker {
    private static final String PREFS = "epub_prefs";

    private static SharedPreferences prefs() {
        return MyApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getEpubLocalBrightness() {
        // Midway brightness until a value is stored.
        return prefs().getInt("brightness", 50);
    }

    public static int getEpubLocalFontSize() {
        // 36 px until a size is stored.
        return prefs().getInt("font_size", 36);
    }

    public static String getEpubLocalPageColor() {
        // White until a colour is stored.
        return prefs().getString("page_color", "#FFFFFF");
    }
}
