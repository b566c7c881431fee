/*
 * Callbacks fired by a course playlist row; the pay and login actions carry no lesson.
 */
package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.viewer.course.entiry.Lesson;

/**
 * Row actions of a course playlist.
 */
public interface OnPlaylistClickListener {
    void onPlaylistPlayClick(Lesson lesson);

    void onPlaylistPayClick();

    void onPlaylistDownloadClick(Lesson lesson);

    void onPlaylistPauseClick(Lesson lesson);

    void onPlaylistLoginClick();
}
