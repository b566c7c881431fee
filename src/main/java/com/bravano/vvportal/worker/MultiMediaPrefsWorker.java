/*
 * Reads and writes these settings in a private shared preferences file of the app.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

/**
 * Player settings: the audio repeat mode (2 track, 1 list) and whether subtitles show.
 */
public class MultiMediaPrefsWorker {
    private static final String PREFS = "multimedia_prefs";

    private static SharedPreferences prefs() {
        return MyApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getAudioRepeatMode() {
        // Mode 1 holds until a mode is stored.
        return prefs().getInt("audio_repeat_mode", 1);
    }

    public static void setAudioRepeatMode(int repeatMode) {
        // apply writes to disk in the background, while the new value can be read back at once.
        prefs().edit().putInt("audio_repeat_mode", repeatMode).apply();
    }

    public static boolean getSubtitleEnable() {
        // Subtitles stay off until enabled.
        return prefs().getBoolean("subtitle_enable", false);
    }

    public static void setSubtitleEnable(boolean enable) {
        prefs().edit().putBoolean("subtitle_enable", enable).apply();
    }
}
