/*
 * Carries one lesson's playback and download state between Android components as a Parcelable; the
 * Parcel constructor and writeToParcel handle the same ten fields in the same order, and CREATOR
 * rebuilds a lesson from a parcel.
 */
package com.bravano.vvportal.viewer.course.entiry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One lesson of a course. lessonNo is 1-based. Download states: 0 none, 1 downloading, 2 stopped,
 * 3 done, 4 waiting, 5 error. Times are milliseconds.
 */
public class Lesson implements Parcelable {
    public int courseId;
    public int lessonNo;
    public String lessonName;
    public int lessonDuration;
    /** The media file's path on the content server. */
    public String lessonUrl;
    public int lessonHasSubtitle;
    public String lessonSubtitleUrl;
    public int lastPosition;
    /**
     * LessonPlaylistFragment uses this value as an index into the lesson_download_states string
     * array. It shows a pause action for 1 and 4, no action for 3 and a download action otherwise.
     */
    public int lessonDownloadState;
    /**
     * A percentage, shown as for example 42% while the state is 1;
     * LessonPlaylistFragment.updateProgress writes it in place.
     */
    public int lessonDownloadProgress;

    public Lesson() {
    }

    /**
     * Must match writeToParcel field for field, because values are read back purely by position.
     */
    protected Lesson(Parcel in) {
        courseId = in.readInt();
        lessonNo = in.readInt();
        lessonName = in.readString();
        lessonDuration = in.readInt();
        lessonUrl = in.readString();
        lessonHasSubtitle = in.readInt();
        lessonSubtitleUrl = in.readString();
        lastPosition = in.readInt();
        lessonDownloadState = in.readInt();
        lessonDownloadProgress = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(courseId);
        dest.writeInt(lessonNo);
        dest.writeString(lessonName);
        dest.writeInt(lessonDuration);
        dest.writeString(lessonUrl);
        dest.writeInt(lessonHasSubtitle);
        dest.writeString(lessonSubtitleUrl);
        dest.writeInt(lastPosition);
        dest.writeInt(lessonDownloadState);
        dest.writeInt(lessonDownloadProgress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Lesson> CREATOR = new Creator<Lesson>() {
        @Override
        public Lesson createFromParcel(Parcel in) {
            return new Lesson(in);
        }

        @Override
        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };
}
