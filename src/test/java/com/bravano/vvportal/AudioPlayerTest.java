/*
 * Drives the course audio player end to end under Robolectric: each test resets the app through
 * AppHost, opens book 3 as type 2 through the loading screen into ContentAudioActivity, and checks
 * the activity's views against the shared LessonAudioPlayService. Lesson, course and book rows are
 * edited with SQL before opening to choose the starting lesson, position, charge or download
 * source. DAO reads afterwards confirm what the player wrote back. The tests also cover the
 * playlist dialog, notification actions, seeking, repeat mode, cover loading and back navigation,
 * and end with direct checks of two static helpers. Seek bars run on a 0 to 100000 scale against a
 * 3000 ms lesson, which is how the numbers in the assertions relate.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadTool;
import com.bravano.vvportal.stub.BillingStandIn;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.bravano.vvportal.AppHost.row;
import static com.bravano.vvportal.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * Taken only after AppHost.setUp, so it is the service instance set up for the current test;
     * tests compare its playing flag and course with what the screen shows.
     */
    private LessonAudioPlayService service;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        service = AppHost.audioService.get();
    }

    /**
     * Opens course book 3 with type 2 through the loading screen and the viewer it hands over to,
     * then waits for playback before returning.
     */
    private ContentAudioActivity open() throws Exception {
        ContentAudioActivity activity = (ContentAudioActivity) AppHost.launch(AppHost.waitForViewer(AppHost.startLoading(3, 2).get()));
        // Fails the test if playback has not begun within 2000 ms, so every test that calls open
        // starts from a playing lesson.
        assertTrue(AppHost.runUntil(() -> service.isPlayAudio(), 2000));
        // The player prepares the lesson.
        AppHost.runUntil(() -> false, 200);
        return activity;
    }

    @Test
    public void playsTheLastLessonFromItsPositionAndSavesItOnPause() throws Exception {
        // Lesson 2 at 1000 ms is stored before opening, so the player has to resume there instead
        // of at lesson 1's start.
        AppHost.sql("UPDATE course SET last_lesson = 2 WHERE id = 3");
        AppHost.sql("UPDATE lesson SET last_position = 1000 WHERE course_id = 3 AND lesson_no = 2");
        ContentAudioActivity activity = open();
        assertEquals("Middle tone", text(activity, R.id.tv_audio_title));
        assertEquals("A. Teacher", text(activity, R.id.tv_audio_author));
        // The 3000 ms lesson shows as 0:03, and the next-track label names the lesson after lesson
        // 2.
        assertEquals("0:03", text(activity, R.id.tv_audio_duration_time));
        assertEquals("Next: High tone", text(activity, R.id.tv_audio_next_track));
        AppHost.runUntil(() -> false, 300);
        // 1000 ms of 3000 is about 33333 on the 100000 scale, so a value above 33000 shows
        // playback resumed at the saved position and kept moving.
        assertTrue(((SeekBar) activity.findViewById(R.id.sb_content_audio)).getProgress() > 33000);

        // Tapping play while playing pauses; the stored position then has to rise above 1000
        // within 2 s, showing the pause wrote the current position back to the lesson row.
        activity.findViewById(R.id.btn_audio_play).performClick();
        assertFalse(service.isPlayAudio());
        assertTrue(AppHost.runUntilLesson(3, 2, lesson -> lesson.lastPosition > 1000, 2000));
    }

    @Test
    public void previousNextAndTheEndOfTheTrialAsksToBuy() throws Exception {
        ContentAudioActivity activity = open();
        // From lesson 1, previous only raises the first-track toast; next moves to lesson 2, and a
        // second next records a request for id 3 with BillingStandIn and stops playback.
        activity.findViewById(R.id.btn_audio_pre).performClick();
        assertEquals(MyApplication.instance.getString(R.string.first_track), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_audio_next).performClick();
        assertEquals("Middle tone", text(activity, R.id.tv_audio_title));
        activity.findViewById(R.id.btn_audio_next).performClick();
        assertEquals(3, BillingStandIn.lastRequestedId);
        assertFalse(service.isPlayAudio());
    }

    @Test
    public void memberBookPastItsTrialAsksToSignInAtTheLastLesson() throws Exception {
        // With charge 2 and the last lesson set to 3, the player opens on lesson 3; next then
        // raises an alert dialog and the last-track toast instead of moving on.
        AppHost.sql("UPDATE book SET charge = 2 WHERE id = 3");
        AppHost.sql("UPDATE course SET last_lesson = 3 WHERE id = 3");
        ContentAudioActivity activity = open();
        activity.findViewById(R.id.btn_audio_next).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MyApplication.instance.getString(R.string.last_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationButtonsReachThePlayer() throws Exception {
        ContentAudioActivity activity = open();
        NotificationManager manager = MyApplication.instance.getSystemService(NotificationManager.class);
        // The first posted notification must carry three actions; the intents below call
        // onStartCommand directly with the next and switch action strings, and the screen and play
        // state must follow.
        assertEquals(3, shadowOf(manager).getAllNotifications().get(0).actions.length);
        service.onStartCommand(new Intent("lesson_remote_next_play"), 0, 1);
        assertTrue(AppHost.runUntil(() -> "Middle tone".equals(text(activity, R.id.tv_audio_title)), 1000));
        service.onStartCommand(new Intent("lesson_remote_switch_play"), 0, 2);
        assertTrue(AppHost.runUntil(() -> !service.isPlayAudio(), 1000));
    }

    @Test
    public void draggingSeeksAndRepeatModeDecidesWhatFollowsALesson() throws Exception {
        ContentAudioActivity activity = open();
        SeekBar bar = activity.findViewById(R.id.sb_content_audio);
        // The drag is simulated by calling the listener methods in the order a touch produces
        // them: start tracking, a change with fromUser true, then stop tracking.
        activity.onStartTrackingTouch(bar);
        bar.setProgress(90000);
        activity.onProgressChanged(bar, 90000, true);
        activity.onStopTrackingTouch(bar);
        // 90000 of 100000 on a 3000 ms lesson is 2700 ms, which the seek stores as lesson 1's
        // lastPosition at once.
        assertEquals(2700, service.getCourse().mLessons.get(0).lastPosition);

        // One tap sets repeat mode 2; with 300 ms left after 2700, the lesson ends and starts
        // over, so lastPosition drops below 1000 while the title stays Low tone.
        activity.findViewById(R.id.btn_audio_repeat_switch).performClick();
        assertEquals(2, MultiMediaPrefsWorker.getAudioRepeatMode());
        assertTrue(AppHost.runUntil(() -> service.getCourse().mLessons.get(0).lastPosition < 1000, 2000));
        assertEquals("Low tone", text(activity, R.id.tv_audio_title));

        // A second tap changes the mode again, and seeking to 2900 ms then lets playback move on
        // to lesson 2.
        activity.findViewById(R.id.btn_audio_repeat_switch).performClick();
        service.changeTimePlayHandler(2900);
        assertTrue(AppHost.runUntil(() -> "Middle tone".equals(text(activity, R.id.tv_audio_title)), 2000));
    }

    @Test
    public void playlistShowsLessonsDownloadsAndTheBuyActionPastTheTrial() throws Exception {
        ContentAudioActivity activity = open();
        // The 100 ms wait lets the dialog fragment commit before it is looked up by its tag.
        activity.findViewById(R.id.btn_audio_playlist).performClick();
        AppHost.runUntil(() -> false, 100);
        DialogFragment playlist = (DialogFragment) activity.getFragmentManager().findFragmentByTag("frag_audio_playlist");
        ListView list = playlist.getDialog().findViewById(R.id.lv_playlist);
        // The course's lessons download by themselves once the player opened.
        assertTrue(AppHost.runUntil(() -> service.getCourse().mLessons.get(1).lessonDownloadState == 3, 5000));
        assertEquals("Downloaded", row(list, 1, R.id.tv_lesson_state));
        assertEquals("Buy", row(list, 2, R.id.tv_lesson_action));
        list.getChildAt(1).performClick();
        assertEquals("Middle tone", text(activity, R.id.tv_audio_title));
        // The Buy row asks billing for id 3, as next does past the trial.
        list.getChildAt(2).performClick();
        assertEquals(3, BillingStandIn.lastRequestedId);

        // Another course's lesson 1 failing to download leaves this course's lesson 1 as it is.
        AppHost.sql("UPDATE lesson SET media_url = 'courses/4/missing.mp4' WHERE course_id = 4 AND lesson_no = 1");
        // Course 4's lesson 1 points at a missing file and must end in state 5; row 0 still
        // reading Downloaded shows the failure was not applied to course 3's lesson 1 by lesson
        // number alone.
        DownloadManager.getInstance().courseLessonJump(4, 3, false, 1);
        assertTrue(AppHost.runUntilLesson(4, 1, lesson -> lesson.lessonDownloadState == 5, 5000));
        AppHost.runUntil(() -> false, 100);
        assertEquals("Downloaded", row(list, 0, R.id.tv_lesson_state));

        // A progress broadcast of 40 for course 3 lesson 2 is scaled to 40000 on the bar's
        // secondary progress and shown as 40% in row 1.
        Intent progress = new Intent("lesson_download_update_progress");
        progress.putExtra("KEY_PARAM_COURSE_ID", 3);
        progress.putExtra("KEY_PARAM_LESSON_NO", 2);
        progress.putExtra("KEY_PARAM_LESSON_PROGRESS", 40);
        BroadcastTool.sendLocalBroadcast(progress);
        AppHost.runUntil(() -> false, 100);
        assertEquals(40000, ((SeekBar) activity.findViewById(R.id.sb_content_audio)).getSecondaryProgress());
        assertEquals("40%", row(list, 1, R.id.tv_lesson_state));

        // Tapping the playlist button again removes the fragment.
        activity.findViewById(R.id.btn_audio_playlist).performClick();
        AppHost.runUntil(() -> false, 100);
        assertNull(activity.getFragmentManager().findFragmentByTag("frag_audio_playlist"));
    }

    /**
     * Builds the player intent directly with MultiMediaWorker.setVideoIntent, overriding only the
     * course cover URL and starting at lesson 2, so cover handling runs without the loading
     * screen.
     */
    private ImageView openWithCover(String coverUrl) throws Exception {
        Intent intent = new Intent(MyApplication.instance, ContentAudioActivity.class);
        Course course = ViewerDAO.getInstance().getCourseInfoById(3);
        course.courseCoverUrl = coverUrl;
        ViewerCourseState state = new ViewerCourseState();
        state.validLessonNo = 2;
        MultiMediaWorker.setVideoIntent(intent, BookStoreAndSetDAO.getInstance().getMyBookForViewer(3), course, state);
        return AppHost.launch(intent).findViewById(R.id.iv_audio_bg);
    }

    @Test
    public void coverComesFromTheMemoryCacheOrTheServerElseADefault() throws Exception {
        // The key is the MD5 of the full server URL with ".audio" appended, so the test can look
        // up or plant the same cache entry the activity uses.
        String key = VVPMD5.md5(DownloadTool.getServerUrl("courses/3/cover.png") + ".audio");
        final ImageView fromServer = openWithCover("courses/3/cover.png");
        assertTrue(AppHost.runUntil(() -> MyApplication.instance.mMemoryCache.getBitmapFromCache(key) != null, 5000));
        assertTrue(fromServer.getDrawable() instanceof BitmapDrawable);

        // A planted 2x2 bitmap under that key must be shown as it is, proving the memory cache is
        // checked before any download.
        Bitmap cached = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        MyApplication.instance.mMemoryCache.addToLruCache(key, cached);
        assertEquals(cached, ((BitmapDrawable) openWithCover("courses/3/cover.png").getDrawable()).getBitmap());

        // A missing file ends in the default book background; an empty URL shows the course-audio
        // background at once.
        final ImageView failed = openWithCover("courses/3/missing.png");
        assertTrue(AppHost.runUntil(() -> failed.getDrawable() != null, 5000));
        assertEquals(R.mipmap.bg_def_book, shadowOf(failed.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.bg_course_audio, shadowOf(openWithCover("").getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backStopsTheServiceAndQuitsTheViewer() throws Exception {
        ContentAudioActivity activity = open();
        // Back must finish the activity, stop playback, ask the system to stop
        // LessonAudioPlayService and clear inViewer.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(service.isPlayAudio());
        assertEquals(LessonAudioPlayService.class.getName(), shadowOf(MyApplication.instance).getNextStoppedService().getComponent().getClassName());
        assertFalse(MyApplication.instance.inViewer);
    }

    @Test
    public void freeTypeAndMediaPositionRules() {
        assertEquals(2, UIWorker.getFreeType(3, 1));
        assertEquals(0, UIWorker.getFreeType(3, 2));
        assertEquals(1, UIWorker.getFreeType(2, 1));
        assertEquals(0, UIWorker.getFreeType(1, 1));
        // 50000 of 100000 on 3000 ms gives 1500; a max of 0 gives 0 rather than a scaled value.
        assertEquals(1500, MultiMediaWorker.getMediaPosition(50000, 100000, 3000));
        assertEquals(0, MultiMediaWorker.getMediaPosition(5, 0, 3000));
    }
}
