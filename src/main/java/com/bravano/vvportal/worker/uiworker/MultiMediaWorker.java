/*
 * Helps the course players: it packs course, book and state into a player intent, picks lessons by
 * list index, and records where a lesson was left, in memory at once and in the database later. It
 * also formats times, scales seek bars to media time, finds the toolbar fragment by its tag and
 * chooses between a downloaded lesson file and its server URL.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadTool;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.viewer.fragment.VideoToolbarFragment;

import java.io.File;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Helpers of the audio and video players. Lesson numbers are 1-based, list indexes 0-based.
 */
public class MultiMediaWorker {
    private static final String TAG_FRAG_VIDEO_TOOLBAR = "frag_video_toolbar";

    public static void setVideoIntent(Intent intent, Book book, Course course, ViewerCourseState state) {
        intent.putExtra("KEY_COURSE_DATA", course);
        intent.putExtra("KEY_BOOK_DATA", book);
        intent.putExtra("KEY_STATE_DATA", state);
    }

    /** Null when the index is out of range. */
    public static Lesson getCurLesson(Course course, int index) {
        // The bounds check lets getNextLesson ask past the end: index 2 of a three-lesson course
        // gives null as the next lesson.
        if (course == null || index < 0 || index >= course.mLessons.size()) {
            return null;
        }
        return course.mLessons.get(index);
    }

    public static Lesson getNextLesson(Course course, int index) {
        return getCurLesson(course, index + 1);
    }

    public static int getIndexByNo(int lessonNo) {
        // Lesson 1 is at index 0.
        return lessonNo - 1;
    }

    /** Stores the lesson's position and makes it the course's last lesson, off the main thread. */
    public static void insertRecord(Course course, int index, final int position) {
        final Lesson lesson = getCurLesson(course, index);
        if (lesson == null) {
            return;
        }
        // The in-memory course changes at once, so the player sees the new position before the
        // database write on the app's executor has finished.
        lesson.lastPosition = position;
        course.lastLesson = lesson.lessonNo;
        final int courseId = course.courseId;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewerDAO.getInstance().updateLessonRecord(courseId, lesson.lessonNo, position);
                } catch (SQLException e) {
                    // A failed write is only logged, and the in-memory record stays.
                    LogTool.error(e);
                }
            }
        });
    }

    /** Shows milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static void setDurTimeMilli(TextView textView, int millis) {
        // Negative times show as 0:00, and the division drops leftover milliseconds.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Example: 3725000 ms is 3725 s, so 1 hour, 62 % 60 = 2 minutes and 5 seconds, shown
            // as 1:02:05.
            textView.setText(String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60));
        } else {
            // Below an hour the minutes are not padded: 65000 ms shows as 1:05.
            textView.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        }
    }

    /** value out of max, scaled to total; 0 when max is 0. */
    public static int getMediaPosition(int value, int max, int total) {
        // The product is taken as a long because it can pass the int range: 500 of 1000 on a
        // 7200000 ms video is 3600000000 before the division, which gives 3600000 ms.
        return max == 0 ? 0 : (int) ((long) value * total / max);
    }

    public static VideoToolbarFragment getToolbarFragment(FragmentManager fragmentManager) {
        // Null when no toolbar was added under the tag.
        return (VideoToolbarFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIDEO_TOOLBAR);
    }

    public static void addToolbarFragment(FragmentTransaction transaction, VideoToolbarFragment fragment) {
        // The fixed tag is what getToolbarFragment looks up, and the commit may be lost if the
        // state was already saved.
        transaction.add(R.id.container_video_toolbar, fragment, TAG_FRAG_VIDEO_TOOLBAR).commitAllowingStateLoss();
    }

    public static void setVideoPath(VideoView videoView, Lesson lesson) {
        videoView.setVideoPath(getLessonPath(lesson));
    }

    /** The downloaded file when there is one, else the server URL. */
    public static String getLessonPath(Lesson lesson) {
        try {
            // When storage is not mounted, the error is logged and the lesson streams from the
            // server instead.
            File file = FileTool.getLocalFileByUrl(lesson.courseId, lesson.lessonUrl);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        } catch (SdCardNotMountException e) {
            LogTool.error(e);
        }
        return DownloadTool.getServerUrl(lesson.lessonUrl);
    }
}
