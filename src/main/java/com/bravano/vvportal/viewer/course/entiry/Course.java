/*
 * Carries a course and its lessons between Android components as a Parcelable: writeToParcel and
 * the Parcel constructor move the same fields in the same order, and CREATOR rebuilds the course,
 * with each lesson rebuilt through Lesson.CREATOR.
 */
package com.bravano.vvportal.viewer.course.entiry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An audio (courseType 2) or video (3) course; its id is its book's id. lastLesson is 1-based.
 */
public class Course implements Parcelable {
    public int courseId;
    public int courseType;
    public String courseAuthor;
    /** Empty when the course has no cover. */
    public String courseCoverUrl;
    /**
     * The number of leading lessons playable in trial; LessonPlaylistFragment uses it as the
     * highest lesson number in range when the book is not fully open.
     */
    public int courseTrial;
    public int courseLessonCount;
    public int lastLesson;
    /** In lesson order. */
    public ArrayList<Lesson> mLessons = new ArrayList<>();

    public Course() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, since a parcel carries no
     * field names and a reorder on either side shifts every later value; createTypedArrayList
     * replaces the default empty list with the lessons written by writeTypedList.
     */
    protected Course(Parcel in) {
        courseId = in.readInt();
        courseType = in.readInt();
        courseAuthor = in.readString();
        courseCoverUrl = in.readString();
        courseTrial = in.readInt();
        courseLessonCount = in.readInt();
        lastLesson = in.readInt();
        mLessons = in.createTypedArrayList(Lesson.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(courseId);
        dest.writeInt(courseType);
        dest.writeString(courseAuthor);
        dest.writeString(courseCoverUrl);
        dest.writeInt(courseTrial);
        dest.writeInt(courseLessonCount);
        dest.writeInt(lastLesson);
        dest.writeTypedList(mLessons);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Course> CREATOR = new Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };
}
