package com.bravano.vvportal.viewer.fragment;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.viewer.course.entiry.Course;

/**
 * The video player's playlist, added over the video in container_video_playlist.
 */
public class VideoPlaylistFragment extends LessonPlaylistFragment {

    public static VideoPlaylistFragment newInstance(Course course, Book book, int index) {
        return withArgs(new VideoPlaylistFragment(), course, book, index);
    }
}
