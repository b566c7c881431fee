/*
 * Bound foreground service that plays a course's audio lessons one at a time. A caller gets it
 * through LocalBinder and must call setParams before any playback method; it may also set a
 * listener for progress, lesson switches, play state and end of list. course.lastLesson, counted
 * from 1, names the current lesson: load swaps in a new MediaPlayer for it, onPrepared seeks to
 * the saved position and starts if playing is set, and a main-thread runnable polls the position.
 * Every change of play state rebuilds the foreground notification, whose buttons come back through
 * onStartCommand as local broadcasts.
 */
package com.bravano.vvportal.viewer.course;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bravano.vvportal.R;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import java.io.IOException;

/**
 * Plays a course's lessons 1..validLessonNo with MediaPlayer, from course.lastLesson and its saved
 * position, and shows a foreground notification whose buttons reach the player screen as the
 * "lesson_remote_*" broadcasts. At the end of a lesson it follows the repeat mode: 2 plays the
 * lesson again, 1 goes on down the list.
 */
public class LessonAudioPlayService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public interface OnLessonAudioServiceListener {
        void onAudioPlayerProgressChange(int lessonPos, float progress);

        void switchLesson(int lastLesson);

        void switchPlayIcon(boolean playState);

        void recordPlayPosition(int lessonNo, int playPosition);

        void tipsLastLesson();

        void tipsFirstLesson();

        void lessonListPlayEnd();
    }

    public class LocalBinder extends Binder {
        public LessonAudioPlayService getService() {
            return LessonAudioPlayService.this;
        }
    }

    private static final String CHANNEL_ID = "lesson_audio";
    private static final int NOTIFICATION_ID = 1;
    private static final long PROGRESS_TIME = 500;

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every 500 ms while playing, stores the position in the lesson and reports it as a fraction,
     * e.g. 30000 of 120000 ms gives 0.25; once paused or unprepared it stops reposting.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            Lesson lesson = getLesson();
            if (prepared && playing && lesson != null) {
                lesson.lastPosition = player.getCurrentPosition();
                // Falls back to the lesson's own duration when the player reports none.
                int duration = player.getDuration() > 0 ? player.getDuration() : lesson.lessonDuration;
                if (listener != null && duration > 0) {
                    // The listener gets a 0-based lesson position, while lastLesson counts from 1.
                    listener.onAudioPlayerProgressChange(course.lastLesson - 1, (float) lesson.lastPosition / duration);
                }
                handler.postDelayed(this, PROGRESS_TIME);
            }
        }
    };

    private Course course;
    private ViewerCourseState state;
    private OnLessonAudioServiceListener listener;
    private MediaPlayer player;
    /** The lesson the player holds, 0 for none. */
    private int playerLessonNo;
    /**
     * True only from onPrepared until the next load; every player call that needs a prepared
     * player checks it first.
     */
    private boolean prepared;
    /** Playing, or about to play once prepared. */
    private boolean playing;

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Intents that carry an action, as the notification's PendingIntents do, are re-sent as
        // local broadcasts; the service does not act on them itself.
        if (action != null) {
            // The notification's buttons.
            BroadcastTool.sendLocalBroadcast(new Intent(action));
        }
        // If the system kills the service, it is not recreated on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the progress runnable first, so it can't run against a released player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Must come before any playback method; course and state are used without null checks.
     */
    public void setParams(Course course, ViewerCourseState state) {
        this.course = course;
        this.state = state;
    }

    public void setAudioServiceListener(OnLessonAudioServiceListener listener) {
        this.listener = listener;
    }

    public Course getCourse() {
        return course;
    }

    public boolean isPlayAudio() {
        return playing;
    }

    /**
     * getCurLesson takes a 0-based index, so lesson 3 is index 2.
     */
    private Lesson getLesson() {
        return MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
    }

    public void startPlayAudio() {
        playing = true;
        // A new player is needed when there is none or it holds another lesson. Otherwise a
        // prepared player resumes, and an unprepared one starts in onPrepared, because playing is
        // now true.
        if (player == null || playerLessonNo != course.lastLesson) {
            load();
        } else if (prepared) {
            player.start();
            startProgress();
        }
        switchPlayIcon();
    }

    private void load() {
        Lesson lesson = getLesson();
        if (player != null) {
            player.release();
        }
        // Together with prepared = false, this keeps the progress poll off the new player until it
        // is prepared.
        handler.removeCallbacks(progressRunnable);
        prepared = false;
        // Set before preparing, so startPlayAudio treats this lesson as loaded while preparation
        // is still running.
        playerLessonNo = course.lastLesson;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(MultiMediaWorker.getLessonPath(lesson));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            LogTool.error(e);
            playing = false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        Lesson lesson = getLesson();
        // Resumes only from a saved spot inside the track; for example, 200000 ms saved in a
        // 180000 ms file plays from the start.
        if (lesson != null && lesson.lastPosition > 0 && lesson.lastPosition < mp.getDuration()) {
            mp.seekTo(lesson.lastPosition);
        }
        // A pause during preparation has cleared playing, so the prepared player just waits.
        if (playing) {
            mp.start();
            startProgress();
        }
    }

    private void startProgress() {
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    public void pausePlayAudio() {
        pausePlayAudioNotRecord();
        Lesson lesson = getLesson();
        if (lesson != null) {
            // With a listener the position is saved through it; without one it goes straight to
            // MultiMediaWorker, using a 0-based index.
            if (listener != null) {
                listener.recordPlayPosition(lesson.lessonNo, lesson.lastPosition);
            } else {
                MultiMediaWorker.insertRecord(course, lesson.lessonNo - 1, lesson.lastPosition);
            }
        }
    }

    public void pausePlayAudioNotRecord() {
        // prepared is tested first, so this is skipped while no player exists.
        if (prepared && player.isPlaying()) {
            player.pause();
            getLesson().lastPosition = player.getCurrentPosition();
        }
        // Cleared even when nothing was playing, e.g. during preparation, so onPrepared won't
        // start the audio.
        playing = false;
        handler.removeCallbacks(progressRunnable);
        switchPlayIcon();
    }

    public void prePlayAudio() {
        if (course.lastLesson <= 1) {
            if (listener != null) listener.tipsFirstLesson();
        } else {
            startPlayAudioByNo(course.lastLesson - 1);
        }
    }

    public void nextPlayAudio() {
        // validLessonNo caps the list: with 5 valid lessons, next from lesson 5 only shows the
        // last-lesson tip.
        if (course.lastLesson >= state.validLessonNo) {
            if (listener != null) listener.tipsLastLesson();
        } else {
            startPlayAudioByNo(course.lastLesson + 1);
        }
    }

    /** Plays the lesson from its saved position; lessons past validLessonNo do not play. */
    public void startPlayAudioByNo(int lessonNo) {
        if (lessonNo < 1 || lessonNo > state.validLessonNo) {
            return;
        }
        // Keeps where the current lesson had got to, but only if the player really holds it.
        if (prepared && playerLessonNo == course.lastLesson) {
            getLesson().lastPosition = player.getCurrentPosition();
        }
        Lesson lesson = MultiMediaWorker.getCurLesson(course, lessonNo - 1);
        // load below uses course.lastLesson rather than lessonNo, so the lesson that plays is
        // whatever that field holds after these two calls.
        MultiMediaWorker.insertRecord(course, lessonNo - 1, lesson.lastPosition);
        if (listener != null) listener.switchLesson(lessonNo);
        playing = true;
        load();
        switchPlayIcon();
    }

    /** Seeks the lesson playing to the time in milliseconds. */
    public void changeTimePlayHandler(int time) {
        if (prepared) {
            player.seekTo(time);
            // Set directly, because the poll is stopped while paused and would not update it.
            getLesson().lastPosition = time;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Lesson lesson = getLesson();
        // The finished lesson is recorded with position 0.
        MultiMediaWorker.insertRecord(course, lesson.lessonNo - 1, 0);
        // Mode 2 repeats the lesson on the same player without reloading; any other mode moves on,
        // and after the last valid lesson playback stops and the listener is told the list has
        // ended.
        if (MultiMediaPrefsWorker.getAudioRepeatMode() == 2) {
            mp.seekTo(0);
            mp.start();
        } else if (course.lastLesson < state.validLessonNo) {
            startPlayAudioByNo(course.lastLesson + 1);
        } else {
            playing = false;
            handler.removeCallbacks(progressRunnable);
            switchPlayIcon();
            if (listener != null) listener.lessonListPlayEnd();
        }
    }

    /** Updates the screen's play button and the notification. */
    private void switchPlayIcon() {
        if (listener != null) {
            // The listener gets the inverse of playing, so true means playback is stopped.
            listener.switchPlayIcon(!playing);
        }
        Lesson lesson = getLesson();
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.btn_audio_play)
                .setContentTitle(lesson != null ? lesson.lessonName : "")
                .addAction(action(R.mipmap.btn_audio_pre, R.string.previous, "lesson_remote_prev_play"))
                .addAction(action(playing ? R.mipmap.btn_audio_pause : R.mipmap.btn_audio_play,
                        playing ? R.string.pause : R.string.play, "lesson_remote_switch_play"))
                .addAction(action(R.mipmap.btn_audio_next, R.string.next, "lesson_remote_next_play"))
                .build();
        // The same id each time replaces the notification instead of adding another.
        startForeground(NOTIFICATION_ID, notification);
    }

    private Notification.Action action(int icon, int title, String action) {
        Intent intent = new Intent(this, LessonAudioPlayService.class).setAction(action);
        // Each button gets its own request code from the hash of its action; FLAG_IMMUTABLE stops
        // whoever fires the intent from filling it in.
        PendingIntent pendingIntent = PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), getString(title), pendingIntent).build();
    }
}
