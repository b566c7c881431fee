package com.bravano.vvportal;

import android.app.Activity;
import android.widget.SeekBar;

import com.bravano.vvportal.viewer.fragment.AudioProgressFragment;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example (see README): nothing in this version opens the audio progress dialog, so this does the
 * caller's part: over the sample PDF's viewer it plays link 1's clip (its whole 3 s file),
 * shows the dialog, and drags its bar to the middle.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioClipExample {

    @Test
    public void showDialog() throws Exception {
        AppHost.setUp();
        Activity viewer = AppHost.launch(AppHost.waitForViewer(AppHost.startLoading(1, 0).get()));
        MediaPlayerModel.getInstance().playClip(ViewerBookState.getInstance().linkSettingArray.get(1), 0, 3000, 1, 0);
        AudioProgressFragment dialog = AudioProgressFragment.newInstance();
        dialog.show(viewer.getFragmentManager(), "audio_progress");
        AppHost.runUntil(() -> false, 500);
        System.out.print("== the dialog, half a second in:\n" + AppHost.describe(dialog.getDialog().getWindow().getDecorView()));

        SeekBar bar = dialog.getDialog().findViewById(R.id.sb_audio_progress);
        dialog.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() / 2);
        dialog.onProgressChanged(bar, bar.getMax() / 2, true);
        dialog.onStopTrackingTouch(bar);
        AppHost.runUntil(() -> false, 300);
        System.out.print("== after dragging to the middle:\n" + AppHost.describe(dialog.getDialog().getWindow().getDecorView())
                + "sb_audio_progress: " + bar.getProgress() + " of " + bar.getMax() + "\n");
    }
}
