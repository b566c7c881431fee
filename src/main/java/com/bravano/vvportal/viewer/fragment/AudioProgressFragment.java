/*
 * Shows an audio clip's playback position in a dialog with a seek bar, a current-time label and a
 * total-time label, and closes itself three seconds after the last touch. When the view is created
 * it registers a local receiver for two broadcasts, asks MediaPlayerModel for play info and starts
 * the hide timer. The info response sets the clip's start offset, duration, link id and url index.
 * Later progress broadcasts move the bar only for that same link and url index, and only while the
 * user is not dragging. When a drag ends, the bar position becomes a clip-relative time and is
 * sent back to MediaPlayerModel with the start offset added. ViewerBookState.isShowAudioControl is
 * true from view creation until onDestroy.
 */
package com.bravano.vvportal.viewer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

public class AudioProgressFragment extends VVPBaseDialogFragment implements SeekBar.OnSeekBarChangeListener {

    private AudioProgressViewReceiver mReceiver;
    /**
     * Delay in milliseconds before the dialog dismisses itself; restarted after each drag and
     * cancelled while a drag is in progress.
     */
    private final static long AUDIO_PROGRESS_HIDE_TIME = 3000L;

    public static AudioProgressFragment newInstance() {
        return new AudioProgressFragment();
    }

    /**
     * Posted on audioProgressHandler by autoHideView; dismissAllowingStateLoss lets it close even
     * after the fragment's state has been saved.
     */
    class AutoHideViewRunnable implements Runnable {

        @Override
        public void run() {
            dismissAllowingStateLoss();
        }
    }

    private TextView tvCurTime, tvTotalTime;
    private SeekBar sbAudioProgress;
    /**
     * audioStartTime is the clip's offset inside the played media; audioCrtTime and audioTotalTime
     * are measured from that offset, not from zero.
     */
    private int audioStartTime;
    private int audioCrtTime;
    private int audioTotalTime;
    private int maxPro;
    private int audioLinkId;
    private int audioUrlIndex;
    private float audioVolume;
    /**
     * Stays false until readAudioPlayInfo parses a six-field response; until then bar changes map
     * to no time and progress broadcasts are ignored.
     */
    private boolean isResponseInfo;
    /**
     * True during a drag, so incoming progress broadcasts don't move the thumb under the user's
     * finger.
     */
    private boolean isTrackingProgress;
    /**
     * Reset when a touch starts, so a touch that never moves the thumb does not cause a seek when
     * it ends.
     */
    private boolean isFromUser;

    private Handler audioProgressHandler;
    private AutoHideViewRunnable autoHideRunnable;

    @Override
    public void onDestroy() {
        if (mReceiver != null) BroadcastTool.unregisterLocalReceiver(mReceiver);
        // Drops the pending auto-hide post so it cannot run against a destroyed fragment.
        audioProgressHandler.removeCallbacksAndMessages(null);
        ViewerBookState.getInstance().isShowAudioControl = false;
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.fragment_audio_progress, container, false);

        // initField has to run first because autoHideView uses the handler it creates; the
        // receiver is registered before info is requested so the response has a listener.
        initField();
        getViews(view);
        setViews();
        initAudioProgressReceive();
        MediaPlayerModel.getInstance().getAudioPlayInfo();
        autoHideView();
        ViewerBookState.getInstance().isShowAudioControl = true;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setAudioProgressSize(getDialog(), getResources());
    }

    private void initField() {
        maxPro = getResources().getInteger(R.integer.seek_bar_max);
        isResponseInfo = false;
        audioProgressHandler = new Handler();
        autoHideRunnable = new AutoHideViewRunnable();
    }

    private void getViews(View view) {
        tvCurTime = view.findViewById(R.id.tv_audio_prg_cur_time);
        sbAudioProgress = view.findViewById(R.id.sb_audio_progress);
        tvTotalTime = view.findViewById(R.id.tv_audio_prg_total_time);
    }

    private void initAudioProgressReceive() {
        mReceiver = new AudioProgressViewReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravano.vvportal.viewer.media.audio.info.response");
        filter.addAction("com.bravano.vvportal.viewer.media.audio.progress.response");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    class AudioProgressViewReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == "com.bravano.vvportal.viewer.media.audio.info.response") {
                readAudioPlayInfo(intent.getStringArrayExtra("KEY_SEARCH_ONE_PAGE_RESULT"));
            } else if (action == "com.bravano.vvportal.viewer.media.audio.progress.response") {
                // If the current time is missing, the last known time is kept; a missing link id
                // or url index defaults to 0.
                final int changeTime = intent.getIntExtra("KEY_AUDIO_PARAM_CURRENT_TIME", audioCrtTime);
                final int linkId = intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", 0);
                final int urlIdx = intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX", 0);
                if (!isTrackingProgress && isResponseInfo) {
                    if (audioLinkId == linkId && audioUrlIndex == urlIdx) {
                        // Example: start 10000, broadcast time 25000 and total 60000 give a
                        // current time of 15000, a percent of 0.25 and, with maxPro 1000, progress
                        // 250; setProgress then fires onProgressChanged, which refreshes the time
                        // label.
                        audioCrtTime = changeTime - audioStartTime;
                        float percent = (float)audioCrtTime / audioTotalTime;
                        sbAudioProgress.setProgress((int) (maxPro * percent));
                    }
                }
            }
        }
    }

    // params: start time, current time, total time, volume, link id, url index
    private void readAudioPlayInfo(String[] params) {
        // A response without exactly six entries is ignored, and an empty entry counts as 0. If a
        // number fails to parse, the fields before it keep their new values and isResponseInfo is
        // left unchanged.
        if (params != null && params.length == 6) {
            try {
                audioStartTime = TextUtils.isEmpty(params[0]) ? 0 : Integer.parseInt(params[0]);
                int curTime = TextUtils.isEmpty(params[1]) ? 0 : Integer.parseInt(params[1]);
                int duration = TextUtils.isEmpty(params[2]) ? 0 : Integer.parseInt(params[2]);
                audioVolume = TextUtils.isEmpty(params[3]) ? 0 : Float.parseFloat(params[3]);
                audioLinkId = TextUtils.isEmpty(params[4]) ? 0 : Integer.parseInt(params[4]);
                audioUrlIndex = TextUtils.isEmpty(params[5]) ? 0 : Integer.parseInt(params[5]);
                isResponseInfo = true;
                // Example: start 5000, current 8000 and duration 65000 give a current time of 3000
                // and a total of 60000.
                audioCrtTime = curTime - audioStartTime;
                audioTotalTime = duration - audioStartTime;
                MultiMediaWorker.setDurTimeMilli(tvCurTime, audioCrtTime);
                MultiMediaWorker.setDurTimeMilli(tvTotalTime, audioTotalTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void setViews() {
        sbAudioProgress.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (isResponseInfo) {
            isFromUser = fromUser;
            // Converts the bar position back to clip-relative milliseconds, using maxPro as the
            // bar's full scale and audioTotalTime as the clip length.
            audioCrtTime = MultiMediaWorker.getMediaPosition(progress, maxPro, audioTotalTime);
            MultiMediaWorker.setDurTimeMilli(tvCurTime, audioCrtTime);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTrackingProgress = true;
        isFromUser = false;
        // Keeps the dialog open for as long as the finger is down.
        cancelHideView();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isTrackingProgress = false;
        // If no info has arrived, there is no clip time to seek to; the hide timer still restarts.
        if (isResponseInfo) {
            if (isFromUser) {
                audioCrtTime =
                        MultiMediaWorker.getMediaPosition(sbAudioProgress.getProgress(), maxPro, audioTotalTime);
                // Adds the start offset back, so the model receives a time in the media's own
                // timeline for the same link and url index.
                MediaPlayerModel.getInstance().changeTimePlay(audioStartTime + audioCrtTime , audioLinkId, audioUrlIndex);
            }
        }
        autoHideView();
    }

    private void autoHideView(){
        cancelHideView();
        audioProgressHandler.postDelayed(autoHideRunnable, AUDIO_PROGRESS_HIDE_TIME);
    }

    private void cancelHideView() {
        audioProgressHandler.removeCallbacks(autoHideRunnable);
    }

    /**
     * Lets outside callers close the dialog at once without waiting for the timer.
     */
    public void hideViewImmediately() {
        cancelHideView();
        dismissAllowingStateLoss();
    }
}
