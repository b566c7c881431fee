package com.bravano.vvportal.viewer.course.variables;

import java.io.Serializable;

public class ViewerCourseState implements Serializable {
    /** In trial, only the first courseTrial lessons play. */
    public boolean shidu;
    /** Lessons 1..validLessonNo may be played and downloaded. */
    public int validLessonNo;
    public long serialNo;
    public boolean isOffLineRead;
}
