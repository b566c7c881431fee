/*
 * Holds a viewer's book-loading and subtitle-parsing tasks in a fragment that has no view and is
 * kept across configuration changes, so a recreated activity can get the same task objects back
 * through the getters.
 */
package com.bravano.vvportal.viewer.fragment.data;

import android.app.Fragment;
import android.os.Bundle;

import com.bravano.vvportal.viewer.video.MultiMediaGetBookTask;
import com.bravano.vvportal.viewer.video.ParseSubtitleTask;

/**
 * A retained fragment without a view: keeps a viewer's running tasks across recreation.
 */
public class ViewerDataFragment extends Fragment {
    private MultiMediaGetBookTask getBookTask;
    private ParseSubtitleTask parseSubtitleTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setRetainInstance keeps this instance, with both task fields, when the activity is
        // recreated for a configuration change.
        setRetainInstance(true);
    }

    public MultiMediaGetBookTask getGetBookTask() {
        return getBookTask;
    }

    public void setGetBookTask(MultiMediaGetBookTask getBookTask) {
        this.getBookTask = getBookTask;
    }

    public ParseSubtitleTask getParseSubtitleTask() {
        return parseSubtitleTask;
    }

    public void setParseSubtitleTask(ParseSubtitleTask parseSubtitleTask) {
        this.parseSubtitleTask = parseSubtitleTask;
    }
}
