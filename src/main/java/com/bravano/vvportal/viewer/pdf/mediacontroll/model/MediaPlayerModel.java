package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.bravano.vvportal.download.DownloadTool;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;

import java.io.IOException;

/**
 * Plays the audio clip of a PDF link: the span start..end (ms) of an audio file, named by the
 * link's id and the URL's index among its URLs. While it plays, it sends its absolute time.
 */
public class MediaPlayerModel implements MediaPlayer.OnPreparedListener {
    private static final long PROGRESS_TIME = 500;
    private static MediaPlayerModel instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int time = player.getCurrentPosition();
            if (time >= clipEnd) {
                player.pause();
                return;
            }
            Intent intent = new Intent("com.bravano.vvportal.viewer.media.audio.progress.response");
            intent.putExtra("KEY_AUDIO_PARAM_CURRENT_TIME", time);
            intent.putExtra("KEY_AUDIO_PARAM_LINK_ID", linkId);
            intent.putExtra("KEY_AUDIO_PARAM_URL_INDEX", urlIndex);
            BroadcastTool.sendLocalBroadcast(intent);
            handler.postDelayed(this, PROGRESS_TIME);
        }
    };

    private MediaPlayer player;
    private boolean prepared;
    private int clipStart;
    private int clipEnd;
    private int linkId;
    private int urlIndex;
    private float volume = 1f;

    public static synchronized MediaPlayerModel getInstance() {
        if (instance == null) {
            instance = new MediaPlayerModel();
        }
        return instance;
    }

    /** Plays start..end of the file at the server path, for the link's URL of that index. */
    public void playClip(String path, int start, int end, int linkId, int urlIndex) {
        if (player != null) {
            player.release();
        }
        handler.removeCallbacks(progressRunnable);
        prepared = false;
        clipStart = start;
        clipEnd = end;
        this.linkId = linkId;
        this.urlIndex = urlIndex;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setVolume(volume, volume);
        try {
            player.setDataSource(DownloadTool.getServerUrl(path));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            LogTool.error(e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.seekTo(clipStart);
        mp.start();
        handler.post(progressRunnable);
    }

    /** Answers with the info broadcast: start, current, end, volume, link id, URL index. */
    public void getAudioPlayInfo() {
        int current = prepared ? player.getCurrentPosition() : clipStart;
        Intent intent = new Intent("com.bravano.vvportal.viewer.media.audio.info.response");
        intent.putExtra("KEY_SEARCH_ONE_PAGE_RESULT", new String[]{String.valueOf(clipStart), String.valueOf(current),
                String.valueOf(clipEnd), String.valueOf(volume), String.valueOf(linkId), String.valueOf(urlIndex)});
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /** Seeks to the absolute time, only in the clip that the link id and URL index name. */
    public void changeTimePlay(int time, int linkId, int urlIndex) {
        if (prepared && linkId == this.linkId && urlIndex == this.urlIndex) {
            player.seekTo(Math.max(clipStart, Math.min(time, clipEnd)));
        }
    }
}
