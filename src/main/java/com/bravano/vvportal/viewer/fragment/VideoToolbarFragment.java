/*
 * Provides the video player's toolbar: return, play, subtitle, next, playlist and share buttons, a
 * seek bar, and title and time labels. Button clicks and seek bar events are forwarded to a single
 * OnVideoToolbarClickListener. The handlers call that listener directly, so it has to be set
 * before the view takes input. The host activity is cast to ContentVideoActivity, whose
 * subtitleEnable, duration and maxPro fields the toolbar reads. The host pushes playback state
 * back through the public setters: play/pause icon, subtitle icon, times, progress and buffer.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

public class VideoToolbarFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * onProgressBarChange receives every bar change, onUserChangeProgress only changes made by the
     * user, and the last two bracket a drag.
     */
    public interface OnVideoToolbarClickListener{
        void onReturnClick();
        void onPlayClick();
        void onSubtitleClick();
        void onPlayNext();
        void onPlaylistClick();
        void onShareClick();
        void onProgressBarChange(int progress, boolean fromUser);
        void onUserChangeProgress(int progress);
        void startTrackingTouch();
        void stopTrackingTouch();
    }

    private ImageView btnReturn,btnPlay, btnSubtitle, btnNext, btnPlaylist, btnShare;
    private SeekBar seekBar;
    private TextView tvCurTime,tvTotalTime,tvTitle;
    private OnVideoToolbarClickListener listener;

    /**
     * The course is stored as a Parcelable under the "data" key of the arguments.
     */
    public static VideoToolbarFragment newInstance(Course course) {
        VideoToolbarFragment videoToolbarFragment = new VideoToolbarFragment();

        final Bundle args = new Bundle();
        args.putParcelable("data", course);

        videoToolbarFragment.setArguments(args);
        return videoToolbarFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_toolbar, container, false);

        getViews(view);
        setViews();

        return view;
    }

    /**
     * The initial state is the play icon (paused), a subtitle icon taken from the activity's
     * subtitleEnable flag, and both times at zero.
     */
    private void setViews() {
        UIWorker.setReturnImage(btnReturn);
        pauseState();
        if (((ContentVideoActivity)getActivity()).subtitleEnable) {
            subtitleEnableState();
        } else {
            subtitleDisableState();
        }

        btnReturn.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnSubtitle.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnPlaylist.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        MultiMediaWorker.setDurTimeMilli(tvCurTime, 0);
        MultiMediaWorker.setDurTimeMilli(tvTotalTime, 0);
        UIWorker.setShareBtnVisible(btnShare);
    }

    private void getViews(View view) {
        btnReturn = view.findViewById(R.id.btn_content_video_return);
        btnPlay = view.findViewById(R.id.btn_content_video_play);
        btnSubtitle = view.findViewById(R.id.btn_content_video_subtitle);
        btnNext = view.findViewById(R.id.btn_content_video_next);
        btnPlaylist = view.findViewById(R.id.btn_content_video_playlist);
        btnShare = view.findViewById(R.id.btn_content_video_share);
        seekBar = view.findViewById(R.id.sb_content_video);
        tvCurTime = view.findViewById(R.id.tv_content_video_cur_time);
        tvTotalTime = view.findViewById(R.id.tv_content_video_total_time);
        tvTitle = view.findViewById(R.id.tv_content_video_title);
    }

    /**
     * Maps each button id to its callback; a click from any other view is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_content_video_return:
                listener.onReturnClick();
                break;
            case R.id.btn_content_video_playlist:
                listener.onPlaylistClick();
                break;
            case R.id.btn_content_video_share:
                listener.onShareClick();
                break;
            case R.id.btn_content_video_play:
                listener.onPlayClick();
                break;
            case R.id.btn_content_video_next:
                listener.onPlayNext();
                break;
            case R.id.btn_content_video_subtitle:
                listener.onSubtitleClick();
                break;
        }
    }

    public void setTitle(String title) {
        TextTool.setText(tvTitle, title);
    }

    public void subtitleEnableState() {
        btnSubtitle.setImageResource(R.mipmap.btn_video_enable_subtitle);
    }

    /**
     * The null checks allow calling this before onCreateView; INVISIBLE keeps the button's space,
     * so the rest of the toolbar does not shift.
     */
    public void showBtnSubtitle() {
        if (btnSubtitle != null) {
            btnSubtitle.setVisibility(View.VISIBLE);
        }
    }

    public void hideBtnSubtitle() {
        if (btnSubtitle != null) {
            btnSubtitle.setVisibility(View.INVISIBLE);
        }
    }

    public void subtitleDisableState() {
        btnSubtitle.setImageResource(R.mipmap.btn_video_disable_subtitle);
    }

    /**
     * While the video plays, the button shows the pause icon; pauseState switches it back to the
     * play icon.
     */
    public void startState() {
        btnPlay.setImageResource(R.mipmap.btn_video_pause);
    }

    public void pauseState() {
        btnPlay.setImageResource(R.mipmap.btn_video_play);
    }

    public void setTotalTime(int duration) {
        MultiMediaWorker.setDurTimeMilli(tvTotalTime, duration);
    }

    public void setCurTime(int time) {
        MultiMediaWorker.setDurTimeMilli(tvCurTime, time);
    }

    /**
     * Drawn as the bar's secondary progress, on the same scale as the main progress.
     */
    public void setBuffer(int bufferPercentage) {
        seekBar.setSecondaryProgress(bufferPercentage);
    }

    public void setProgress(int percentage) {
        seekBar.setProgress(percentage);
    }

    /**
     * Fills the bar to the seek_bar_max resource value.
     */
    public void setProgressMax() {
        seekBar.setProgress(getResources().getInteger(R.integer.seek_bar_max));
    }

    /**
     * Clears both the buffer and the play position, for example before the next video starts.
     */
    public void resetSeekBar(){
        seekBar.setSecondaryProgress(0);
        seekBar.setProgress(0);
    }

    /**
     * Every change is forwarded first, then user changes a second time. The current-time label is
     * skipped while the activity's duration is 0. Example: progress 500 with maxPro 1000 and
     * duration 60000 is passed to getMediaPosition to compute the label's time.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        listener.onProgressBarChange(progress, fromUser);
        if (fromUser) {
            listener.onUserChangeProgress(progress);
        }
        ContentVideoActivity activity = (ContentVideoActivity) getActivity();
        if (activity.duration != 0) {
            setCurTime(MultiMediaWorker.getMediaPosition(progress, activity.maxPro, activity.duration));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        listener.startTrackingTouch();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        listener.stopTrackingTouch();
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setOnVideoToolbarClickListener(OnVideoToolbarClickListener listener){
        this.listener = listener;
    }
}
