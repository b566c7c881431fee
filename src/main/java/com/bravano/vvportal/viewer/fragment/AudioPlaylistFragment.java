/*
 * Adds only a typed factory to LessonPlaylistFragment, storing the course, book and playing index
 * as the arguments that onCreate reads.
 */
package com.bravano.vvportal.viewer.fragment;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.viewer.course.entiry.Course;

/**
 * The audio player's playlist, shown as a dialog.
 */
public class AudioPlaylistFragment extends LessonPlaylistFragment {

    public static AudioPlaylistFragment newInstance(Course course, Book book, int index) {
        return withArgs(new AudioPlaylistFragment(), course, book, index);
    }
}
