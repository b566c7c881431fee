/*
 * Drives the video course player, ContentVideoActivity, for course 4 (book type 3) through
 * Robolectric's ActivityController, so tests can recreate, pause and resume the same screen. The
 * open helper loads the course through AppHost and launches the player. prepare then reports a
 * 3000 ms video as ready and runs the looper for 600 ms so the toolbar and seek bar settle. Tests
 * steer the player through its public callbacks, the VideoToolbarFragment's SeekBar listener,
 * playlist rows and local broadcasts. They check titles, positions, subtitles, dialogs and toasts.
 * The trial and sign-in cases depend on whether MyApplication.instance.member is null or set.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.stub.BillingStandIn;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.fragment.VideoToolbarFragment;
import com.bravano.vvportal.viewer.video.VVPSubtitle;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Collections;

import static com.bravano.vvportal.AppHost.row;
import static com.bravano.vvportal.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * Held in a field so prepare and the recreation tests always reach the activity instance the
     * controller currently holds.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    private ContentVideoActivity open() throws Exception {
        // launchController is used instead of launch so the tests keep control of the player's
        // lifecycle.
        controller = AppHost.launchController(AppHost.waitForViewer(AppHost.startLoading(4, 3).get()));
        prepare();
        return (ContentVideoActivity) controller.get();
    }

    /** The video device has the lesson ready. */
    private ShadowVideoView prepare() {
        ShadowVideoView video = shadowOf((VideoView) controller.get().findViewById(R.id.vv_content_video));
        // A 3000 ms duration is the base for every position and seek-bar value below.
        video.setDuration(3000);
        // Calls the player's own prepared listener directly, as the video view would do once the
        // file is ready.
        video.getOnPreparedListener().onPrepared(null);
        // The condition is always false, so this just runs the looper for the full 600 ms.
        AppHost.runUntil(() -> false, 600);
        return video;
    }

    private static VideoToolbarFragment toolbar(Activity activity) {
        // Looks the toolbar up afresh on each call, so the fragment attached to the current
        // activity is the one returned.
        return MultiMediaWorker.getToolbarFragment(activity.getFragmentManager());
    }

    @Test
    public void playsTheLastLessonFromItsPositionWithTheToolbar() throws Exception {
        // A signed-in member lets lesson 2 play instead of stopping at the trial.
        MyApplication.instance.member = new Member();
        // Course 4 resumes at lesson 2, 1000 ms in.
        AppHost.sql("UPDATE course SET last_lesson = 2 WHERE id = 4");
        AppHost.sql("UPDATE lesson SET last_position = 1000 WHERE course_id = 4 AND lesson_no = 2");
        ContentVideoActivity activity = open();
        VideoView video = activity.findViewById(R.id.vv_content_video);
        assertTrue(shadowOf(video).getVideoPath().endsWith(".mp4"));
        assertTrue(video.isPlaying());
        // The bar's own change rounds the position to the bar's steps.
        assertEquals(1000, video.getCurrentPosition(), 1);
        assertEquals("Test card two", text(activity, R.id.tv_content_video_title));
        // The 3000 ms duration is shown as "0:03".
        assertEquals("0:03", text(activity, R.id.tv_content_video_total_time));
        // The bar runs from 0 to 100000, so 1000 ms of 3000 ms gives 1000 * 100000 / 3000 = 33333.
        assertEquals(33333, ((SeekBar) activity.findViewById(R.id.sb_content_video)).getProgress(), 100);
        // The lesson has no subtitle.
        assertFalse(activity.findViewById(R.id.btn_content_video_subtitle).isShown());
    }

    @Test
    public void tapTogglesTheToolbarWhichHidesAfterFiveSecondsAndItsButtonsWork() throws Exception {
        ContentVideoActivity activity = open();
        activity.onSingleTap();
        AppHost.runUntil(() -> false, 100);
        assertTrue(toolbar(activity).isHidden());
        activity.onSingleTap();
        AppHost.runUntil(() -> false, 100);
        assertFalse(toolbar(activity).isHidden());
        // Once shown, the toolbar hides itself after five seconds, and the 6000 ms limit leaves a
        // margin.
        assertTrue(AppHost.runUntil(() -> toolbar(activity).isHidden(), 6000));
        // Shows the toolbar again so its buttons can be clicked.
        activity.onSingleTap();

        VideoView video = activity.findViewById(R.id.vv_content_video);
        // The play button toggles between pause and play.
        activity.findViewById(R.id.btn_content_video_play).performClick();
        assertFalse(video.isPlaying());
        activity.findViewById(R.id.btn_content_video_play).performClick();
        assertTrue(video.isPlaying());

        SeekBar bar = activity.findViewById(R.id.sb_content_video);
        // The full start, change and stop sequence is what seeks: 50000 of 100000 on a 3000 ms
        // video gives 1500 ms.
        toolbar(activity).onStartTrackingTouch(bar);
        toolbar(activity).onProgressChanged(bar, 50000, true);
        toolbar(activity).onStopTrackingTouch(bar);
        assertEquals(1500, video.getCurrentPosition());

        // The return button finishes the player and clears MyApplication.instance.inViewer.
        activity.findViewById(R.id.btn_content_video_return).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(MyApplication.instance.inViewer);
    }

    @Test
    public void playlistAddsAndRemovesItselfAndItsRowsWork() throws Exception {
        MyApplication.instance.member = new Member();
        ContentVideoActivity activity = open();
        activity.findViewById(R.id.btn_content_video_playlist).performClick();
        AppHost.runUntil(() -> false, 100);
        Fragment playlist = activity.getFragmentManager().findFragmentByTag("frag_video_playlist");
        // The playlist fragment is placed inside container_video_playlist.
        assertEquals(R.id.container_video_playlist, ((android.view.View) playlist.getView().getParent()).getId());
        ListView list = playlist.getView().findViewById(R.id.lv_playlist);
        // Gives the list one second to fill its rows.
        AppHost.runUntil(() -> false, 1000);
        // Reports lesson 3 of course 4 as downloaded and lesson 2 as stopped; rows count from 0,
        // so lesson 3 is row 2 and lesson 2 is row 1.
        for (String action : new String[]{"lesson_download_ok", "lesson_download_stop"}) {
            Intent intent = new Intent(action);
            intent.putExtra("KEY_PARAM_COURSE_ID", 4);
            intent.putExtra("KEY_PARAM_LESSON_NO", action.endsWith("ok") ? 3 : 2);
            BroadcastTool.sendLocalBroadcast(intent);
        }
        AppHost.runUntil(() -> false, 100);
        assertEquals("Downloaded", row(list, 2, R.id.tv_lesson_state));
        assertEquals("Paused", row(list, 1, R.id.tv_lesson_state));
        // The action on the paused row resumes its download, which then ends as Downloaded.
        list.getChildAt(1).findViewById(R.id.tv_lesson_action).performClick();
        assertTrue(AppHost.runUntil(() -> "Downloaded".equals(row(list, 1, R.id.tv_lesson_state)), 5000));

        // Tapping row 2 plays lesson 3 and closes the playlist.
        list.getChildAt(2).performClick();
        assertEquals("Test card three", text(activity, R.id.tv_content_video_title));
        AppHost.runUntil(() -> false, 100);
        assertNull(activity.getFragmentManager().findFragmentByTag("frag_video_playlist"));
    }

    @Test
    public void subtitlesDownloadParseAndFollowThePosition() throws Exception {
        ContentVideoActivity activity = open();
        // Lesson 1 has a subtitle, so the button is shown here, unlike for lesson 2.
        assertTrue(activity.findViewById(R.id.btn_content_video_subtitle).isShown());
        activity.findViewById(R.id.btn_content_video_subtitle).performClick();
        // The click stores the subtitle setting in MultiMediaPrefsWorker.
        assertTrue(MultiMediaPrefsWorker.getSubtitleEnable());
        // Polls until the subtitle file is fetched and parsed and its first line is shown.
        assertTrue(AppHost.runUntil(() -> "Hello from lesson one.".equals(text(activity, R.id.tv_video_subtitle)), 5000));
        // Progress 50000 means 1500 ms, where the second line applies.
        activity.onProgressBarChange(50000, true);
        assertTrue(AppHost.runUntil(() -> text(activity, R.id.tv_video_subtitle).startsWith("The second line"), 2000));

        // A result for another subtitle file is dropped.
        activity.onSubtitleParseFinish(4, "courses/4/2.srt", new ArrayList<>(Collections.singletonList(new VVPSubtitle(0, 3000, "stale"))));
        // Seeking back to 0 must show lesson one's own line, which proves the "stale" list for
        // "courses/4/2.srt" was not applied.
        activity.onProgressBarChange(0, true);
        assertTrue(AppHost.runUntil(() -> "Hello from lesson one.".equals(text(activity, R.id.tv_video_subtitle)), 2000));

        // After recreation the player keeps lesson 1 and the subtitle setting, plays again and
        // shows the subtitle.
        controller.recreate();
        prepare();
        ContentVideoActivity recreated = (ContentVideoActivity) controller.get();
        assertEquals("Test card one", text(recreated, R.id.tv_content_video_title));
        assertTrue(recreated.subtitleEnable);
        assertTrue(((VideoView) recreated.findViewById(R.id.vv_content_video)).isPlaying());
        assertTrue(AppHost.runUntil(() -> "Hello from lesson one.".equals(text(recreated, R.id.tv_video_subtitle)), 2000));
    }

    /**
     * Opens the playlist, waits 100 ms for the fragment, and returns its list view.
     */
    private static ListView openPlaylist(Activity activity) {
        activity.findViewById(R.id.btn_content_video_playlist).performClick();
        AppHost.runUntil(() -> false, 100);
        return activity.getFragmentManager().findFragmentByTag("frag_video_playlist").getView().findViewById(R.id.lv_playlist);
    }

    @Test
    public void playlistRowsPastTheTrialAskToSignInAndPlayOnceSignedIn() throws Exception {
        ContentVideoActivity activity = open();
        ListView list = openPlaylist(activity);
        // With no member, rows 1 and 2 lie past the trial and offer sign-in.
        assertEquals("Sign in", row(list, 1, R.id.tv_lesson_action));
        assertEquals("Sign in", row(list, 2, R.id.tv_lesson_action));
        // Tapping a locked row brings up the sign-in dialog.
        list.getChildAt(1).performClick();
        // The player goes to the background while the book is read again, and comes back.
        synchronized (DatabaseConnectionTool.getInstance()) {
            // Signing in starts the book refetch, and holding DatabaseConnectionTool keeps that
            // task alive while the player is paused, stopped and saves its state.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.runUntil(() -> activity.getViewerDataFragment().getGetBookTask() != null, 1000);
            controller.pause().stop().saveInstanceState(new Bundle());
        }
        AppHost.runUntil(() -> false, 300);
        // The player comes back only after the lock is released and the refetch has been able to
        // run.
        controller.restart().resume();
        // Waits up to 3000 ms for the refetch to end and for a member to be set.
        assertTrue(AppHost.runUntil(() -> activity.getViewerDataFragment().getGetBookTask() == null
                && MyApplication.instance.member != null, 3000));
        AppHost.runUntil(() -> false, 100);
        // Now signed in, row 1 plays lesson 2.
        list.getChildAt(1).performClick();
        assertEquals("Test card two", text(activity, R.id.tv_content_video_title));
    }

    @Test
    public void lessonDownloadedWhileThePlayerOpensShowsAsDownloaded() throws Exception {
        Intent player;
        // Holding the downloads until the loading screen has read the course.
        synchronized (DownloadManager.getInstance()) {
            player = AppHost.waitForViewer(AppHost.startLoading(4, 3).get());
        }
        // Waits until lesson 1 of course 4 reaches state 3, which the playlist below shows as
        // Downloaded.
        assertTrue(AppHost.runUntilLesson(4, 1, lesson -> lesson.lessonDownloadState == 3, 5000));
        // The player launches only after that change, so the playlist must read the lesson's
        // current state.
        controller = AppHost.launchController(player);
        prepare();
        ListView list = openPlaylist(controller.get());
        assertEquals("Downloaded", row(list, 0, R.id.tv_lesson_state));
    }

    @Test
    public void recreatedPlayerGoesOnFromItsPosition() throws Exception {
        ContentVideoActivity activity = open();
        SeekBar bar = activity.findViewById(R.id.sb_content_video);
        toolbar(activity).onStartTrackingTouch(bar);
        // 66667 of 100000 on a 3000 ms video gives 66667 * 3000 / 100000 = 2000 ms.
        toolbar(activity).onProgressChanged(bar, 66667, true);
        toolbar(activity).onStopTrackingTouch(bar);
        assertEquals(2000, ((VideoView) activity.findViewById(R.id.vv_content_video)).getCurrentPosition(), 1);
        // The bar follows the position.
        AppHost.runUntil(() -> false, 600);
        controller.recreate();
        prepare();
        // The recreated player resumes at the same 2000 ms.
        assertEquals(2000, ((VideoView) controller.get().findViewById(R.id.vv_content_video)).getCurrentPosition(), 1);
    }

    @Test
    public void endOfALessonAsksToSignInOrBuyAtTheTrialEndElsePlaysOnToTheLast() throws Exception {
        ContentVideoActivity activity = open();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.vv_content_video));
        // At the end of lesson 1 with no member, a dialog appears and the title stays on lesson 1.
        video.getOnCompletionListener().onCompletion(null);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Test card one", text(activity, R.id.tv_content_video_title));

        MyApplication.instance.member = new Member();
        AppHost.sql("UPDATE course SET last_lesson = 2 WHERE id = 4");
        activity = open();
        video = shadowOf((VideoView) activity.findViewById(R.id.vv_content_video));
        video.getOnCompletionListener().onCompletion(null);
        // Signed in and starting at lesson 2, the end of a lesson moves on to lesson 3, and the
        // end of that last lesson shows the last_video toast.
        assertEquals("Test card three", text(activity, R.id.tv_content_video_title));
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(MyApplication.instance.getString(R.string.last_video), ShadowToast.getTextOfLatestToast());

        // A member of type 2 reads this book in its paid trial.
        MyApplication.instance.member.type = 2;
        activity = open();
        shadowOf((VideoView) activity.findViewById(R.id.vv_content_video)).getOnCompletionListener().onCompletion(null);
        // With member type 2, the end of a lesson requests a purchase of book 4.
        assertEquals(4, BillingStandIn.lastRequestedId);
    }
}
