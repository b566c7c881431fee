/*
 * Checks the audio progress dialog against a clip played through MediaPlayerModel. setUp plays the
 * clip, shows AudioProgressFragment over a bare activity and captures the info replies the model
 * broadcasts. Tests then send progress broadcasts and simulated drags and read the dialog's views
 * back. Times in the dialog count from the clip's start, which the numbers below trace.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.fragment.AudioProgressFragment;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioProgressTest {
    private AudioProgressFragment dialog;
    private SeekBar bar;
    /**
     * Filled by the receiver with the six strings of each info response; index 1 is read as the
     * play position.
     */
    private final String[] info = new String[6];

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        BroadcastTool.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.arraycopy(intent.getStringArrayExtra("KEY_SEARCH_ONE_PAGE_RESULT"), 0, info, 0, 6);
            }
        }, new IntentFilter("com.bravano.vvportal.viewer.media.audio.info.response"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The clip runs from 500 ms to 2500 ms of the file; 7 and 1 match the link id and url
        // index the progress broadcasts below carry.
        MediaPlayerModel.getInstance().playClip("courses/3/1.mp3", 500, 2500, 7, 1);
        AppHost.runUntil(() -> false, 100);
        dialog = AudioProgressFragment.newInstance();
        dialog.show(activity.getFragmentManager(), "audio_progress");
        AppHost.runUntil(() -> false, 100);
        bar = dialog.getDialog().findViewById(R.id.sb_audio_progress);
    }

    private String text(int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private static void progress(int time, int linkId) {
        Intent intent = new Intent("com.bravano.vvportal.viewer.media.audio.progress.response");
        intent.putExtra("KEY_AUDIO_PARAM_CURRENT_TIME", time);
        intent.putExtra("KEY_AUDIO_PARAM_LINK_ID", linkId);
        intent.putExtra("KEY_AUDIO_PARAM_URL_INDEX", 1);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    @Test
    public void showsTheClipRelativeToItsStartFollowsItsOwnLinkAndSeeksTheClip() {
        // The clip spans 2000 ms and shows as 0:02, not the file's own length.
        assertEquals("0:02", text(R.id.tv_audio_prg_total_time));
        assertTrue(ViewerBookState.getInstance().isShowAudioControl);
        // Seeking to 500, the clip start, puts the bar back near zero before the progress checks.
        MediaPlayerModel.getInstance().changeTimePlay(500, 7, 1);

        // The broadcast for link 8 must be ignored; link 7 at 1500 ms is 1000 ms into a 2000 ms
        // clip, half of 100000.
        progress(1500, 8);
        AppHost.runUntil(() -> false, 50);
        assertTrue(bar.getProgress() < 50000);
        progress(1500, 7);
        AppHost.runUntil(() -> false, 50);
        assertEquals(50000, bar.getProgress());

        dialog.onStartTrackingTouch(bar);
        bar.setProgress(75000);
        dialog.onProgressChanged(bar, 75000, true);
        dialog.onStopTrackingTouch(bar);
        // 75000 of 100000 over the 2000 ms clip is 1500 ms in, shown as 0:01; the info reply then
        // gives 500 + 1500 = 2000 ms in file time, within 100.
        assertEquals("0:01", text(R.id.tv_audio_prg_cur_time));
        AppHost.runUntil(() -> false, 20);
        MediaPlayerModel.getInstance().getAudioPlayInfo();
        AppHost.runUntil(() -> false, 50);
        assertEquals(2000, Integer.parseInt(info[1]), 100);
    }

    @Test
    public void hidesThreeSecondsAfterItShowed() {
        // The dialog must still be up at 2.5 s and gone by 3.5 s, which also clears
        // isShowAudioControl.
        assertFalse(AppHost.runUntil(() -> dialog.getDialog() == null, 2500));
        assertTrue(AppHost.runUntil(() -> dialog.getDialog() == null, 1000));
        assertFalse(ViewerBookState.getInstance().isShowAudioControl);
    }
}
