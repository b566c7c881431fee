/*
 * Looks up, off the main thread, the subtitle whose time span holds a playback position, and hands
 * that subtitle to the listener on the main thread, or null when no line holds the position.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Finds the subtitle line shown at a position, or null.
 */
public class GetSubtitleTask extends AsyncTask<Void, Void, VVPSubtitle> {

    public interface OnGetSubtitleListener {
        void onGetSubtitle(VVPSubtitle subtitle);
    }

    private final ArrayList<VVPSubtitle> subtitles;
    private final int position;
    private final OnGetSubtitleListener listener;

    public GetSubtitleTask(ArrayList<VVPSubtitle> subtitles, int position, OnGetSubtitleListener listener) {
        this.subtitles = subtitles;
        this.position = position;
        this.listener = listener;
    }

    @Override
    protected VVPSubtitle doInBackground(Void... voids) {
        return find(subtitles, position);
    }

    /** The line with start <= position < end. */
    static VVPSubtitle find(ArrayList<VVPSubtitle> subtitles, int position) {
        if (subtitles != null) {
            for (int i = 0; i < subtitles.size(); i++) {
                VVPSubtitle subtitle = subtitles.get(i);
                if (subtitle.start <= position && position < subtitle.end) {
                    return subtitle;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(VVPSubtitle subtitle) {
        listener.onGetSubtitle(subtitle);
    }
}
