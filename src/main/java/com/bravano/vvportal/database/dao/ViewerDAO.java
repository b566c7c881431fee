/*
 * Maps the book_info, course, lesson, bookmark, epub_bookmark, epub_read_record, link_setting and
 * book_menu tables to the objects and containers the viewers use. It goes through
 * DatabaseConnectionTool's parameter-bound query and execute. One lazily created instance is
 * shared and keeps no state, so results reflect the database at call time. Single-row readers
 * return null when the row is missing, list readers return empty containers, and the EPUB read
 * record falls back to zeros. Try-with-resources closes every cursor, even on early returns.
 */
package com.bravano.vvportal.database.dao;

import android.database.Cursor;
import android.util.SparseArray;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.pdf.entity.download.BookInfo;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * What the viewers read and write: book info, bookmarks, read records, menus, links, courses.
 */
public class ViewerDAO {
    private static ViewerDAO instance;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized ViewerDAO getInstance() {
        if (instance == null) {
            instance = new ViewerDAO();
        }
        return instance;
    }

    private static Cursor query(String sql, Object... args) throws SQLException {
        return DatabaseConnectionTool.getInstance().query(sql, args);
    }

    private static void update(String sql, Object... args) throws SQLException {
        DatabaseConnectionTool.getInstance().execute(sql, args);
    }

    /** Null when the book has no info. */
    public BookInfo getBookInfoById(int bookId) throws SQLException {
        // Only the first matching row is used if several exist.
        try (Cursor c = query("SELECT * FROM book_info WHERE book_id = ?", bookId)) {
            if (!c.moveToFirst()) {
                return null;
            }
            BookInfo info = new BookInfo();
            // Taken from the argument rather than from a column.
            info.bookId = bookId;
            info.bookPage = c.getInt(c.getColumnIndexOrThrow("book_page"));
            info.bookFreePage = c.getInt(c.getColumnIndexOrThrow("book_free_page"));
            info.bookWidth = c.getInt(c.getColumnIndexOrThrow("book_width"));
            info.bookHeight = c.getInt(c.getColumnIndexOrThrow("book_height"));
            info.bookFileUrl = c.getString(c.getColumnIndexOrThrow("book_file_url"));
            info.bookBigPdfUrl = c.getString(c.getColumnIndexOrThrow("book_big_pdf_url"));
            info.bookFontUrl = c.getString(c.getColumnIndexOrThrow("book_font_url"));
            info.bookMenuVisible = c.getInt(c.getColumnIndexOrThrow("book_menu_visible"));
            info.bookDisplay = c.getInt(c.getColumnIndexOrThrow("book_display"));
            return info;
        }
    }

    /** The EPUB file's URL, the one the EPUB viewer opens. */
    public String getEpubFileUrlById(int bookId) throws SQLException {
        BookInfo info = getBookInfoById(bookId);
        // Null both when the book has no info row and when book_big_pdf_url is null. The EPUB URL
        // is kept in the same column as the big-PDF URL.
        return info == null ? null : info.bookBigPdfUrl;
    }

    public String getCourseCoverUrlById(int courseId) throws SQLException {
        try (Cursor c = query("SELECT cover_url FROM course WHERE id = ?", courseId)) {
            // Null when no course has this id.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The course with its lessons in order, or null. */
    public Course getCourseInfoById(int courseId) throws SQLException {
        // Built before the lookup and discarded when the course row is missing.
        Course course = new Course();
        try (Cursor c = query("SELECT * FROM course WHERE id = ?", courseId)) {
            if (!c.moveToFirst()) {
                return null;
            }
            course.courseId = courseId;
            course.courseType = c.getInt(c.getColumnIndexOrThrow("course_type"));
            course.courseAuthor = c.getString(c.getColumnIndexOrThrow("author"));
            String cover = c.getString(c.getColumnIndexOrThrow("cover_url"));
            // A null cover_url becomes an empty string, so a found course never has a null
            // courseCoverUrl.
            course.courseCoverUrl = cover == null ? "" : cover;
            course.courseTrial = c.getInt(c.getColumnIndexOrThrow("trial"));
            course.courseLessonCount = c.getInt(c.getColumnIndexOrThrow("lesson_count"));
            course.lastLesson = c.getInt(c.getColumnIndexOrThrow("last_lesson"));
        }
        // Runs after the course cursor is closed and sorts by lesson_no. With lessons numbered 1,
        // 2, 3, lesson n sits at index n-1. A course without lessons comes back with an empty
        // mLessons.
        try (Cursor c = query("SELECT * FROM lesson WHERE course_id = ? ORDER BY lesson_no", courseId)) {
            while (c.moveToNext()) {
                Lesson lesson = new Lesson();
                lesson.courseId = courseId;
                lesson.lessonNo = c.getInt(c.getColumnIndexOrThrow("lesson_no"));
                lesson.lessonName = c.getString(c.getColumnIndexOrThrow("name"));
                lesson.lessonDuration = c.getInt(c.getColumnIndexOrThrow("duration"));
                lesson.lessonUrl = c.getString(c.getColumnIndexOrThrow("media_url"));
                lesson.lessonHasSubtitle = c.getInt(c.getColumnIndexOrThrow("has_subtitle"));
                lesson.lessonSubtitleUrl = c.getString(c.getColumnIndexOrThrow("subtitle_url"));
                lesson.lastPosition = c.getInt(c.getColumnIndexOrThrow("last_position"));
                lesson.lessonDownloadState = c.getInt(c.getColumnIndexOrThrow("download_state"));
                lesson.lessonDownloadProgress = c.getInt(c.getColumnIndexOrThrow("download_progress"));
                course.mLessons.add(lesson);
            }
        }
        return course;
    }

    /** Stores the lesson's play position and makes it the course's last lesson. */
    public void updateLessonRecord(int courseId, int lessonNo, int position) throws SQLException {
        // The position is written before last_lesson. Ids that match no row change nothing.
        update("UPDATE lesson SET last_position = ? WHERE course_id = ? AND lesson_no = ?", position, courseId, lessonNo);
        update("UPDATE course SET last_lesson = ? WHERE id = ?", lessonNo, courseId);
    }

    public void updateLessonDownload(int courseId, int lessonNo, int state, int progress) throws SQLException {
        // Writes state and progress together for one lesson. DownloadManager stores states 0 to 5
        // here, with progress raised to at least 0.
        update("UPDATE lesson SET download_state = ?, download_progress = ? WHERE course_id = ? AND lesson_no = ?",
                state, progress, courseId, lessonNo);
    }

    /** Bookmarked pages, in page order. */
    public ArrayList<Integer> getMemberBookmarksByBookId(int bookId, int memberId) throws SQLException {
        ArrayList<Integer> pages = new ArrayList<>();
        // The list is empty when the member has no bookmarks, and duplicate rows for a page would
        // appear twice.
        try (Cursor c = query("SELECT page_no FROM bookmark WHERE book_id = ? AND member_id = ? ORDER BY page_no", bookId, memberId)) {
            while (c.moveToNext()) {
                pages.add(c.getInt(0));
            }
        }
        return pages;
    }

    /** Bookmarks as {section, progress}, in reading order. */
    public ArrayList<float[]> getMemberEpubBookmarksByBookId(int bookId, int memberId) throws SQLException {
        ArrayList<float[]> marks = new ArrayList<>();
        try (Cursor c = query("SELECT section, progress FROM epub_bookmark WHERE book_id = ? AND member_id = ? ORDER BY section, progress",
                bookId, memberId)) {
            while (c.moveToNext()) {
                // The section is widened to float next to the progress, so section 3 at progress
                // 0.25 gives {3.0, 0.25}.
                marks.add(new float[]{c.getInt(0), c.getFloat(1)});
            }
        }
        return marks;
    }

    /** {Integer section, Float progress}; section 0 and progress 0 when there is no record. */
    public Object[] getEpubReadRecordByBookId(int bookId, int memberId) throws SQLException {
        try (Cursor c = query("SELECT section, progress FROM epub_read_record WHERE book_id = ? AND member_id = ?", bookId, memberId)) {
            if (c.moveToFirst()) {
                // Boxed as Integer and Float, so callers cast element 0 and element 1 to those
                // types.
                return new Object[]{c.getInt(0), c.getFloat(1)};
            }
            // The literals 0 and 0f box to Integer and Float, matching the types of a found
            // record.
            return new Object[]{0, 0f};
        }
    }

    /** Link id to URL. */
    public SparseArray<String> getLinkSetting(int bookId) throws SQLException {
        SparseArray<String> links = new SparseArray<>();
        try (Cursor c = query("SELECT link_id, url FROM link_setting WHERE book_id = ?", bookId)) {
            while (c.moveToNext()) {
                // A repeated link_id keeps the URL from the last row the cursor returns.
                links.put(c.getInt(0), c.getString(1));
            }
        }
        return links;
    }

    /** 0: the menu titles in page order; 1: each entry's first page to its index. */
    public SparseArray<Object> getBookMenu(int bookId) throws SQLException {
        ArrayList<String> menu = new ArrayList<>();
        SparseArray<Integer> pageIndex = new SparseArray<>();
        try (Cursor c = query("SELECT title, page_no FROM book_menu WHERE book_id = ? ORDER BY page_no", bookId)) {
            while (c.moveToNext()) {
                // The index is taken before the title is added, so it equals the title's position.
                // Rows at pages 1, 5 and 9 map page 1 to 0, page 5 to 1 and page 9 to 2. Two
                // entries on the same page keep only the later index.
                pageIndex.put(c.getInt(1), menu.size());
                menu.add(c.getString(0));
            }
        }
        SparseArray<Object> result = new SparseArray<>();
        // Keys 0 and 1 hold different types, so callers cast to ArrayList<String> and
        // SparseArray<Integer> respectively.
        result.put(0, menu);
        result.put(1, pageIndex);
        return result;
    }
}
