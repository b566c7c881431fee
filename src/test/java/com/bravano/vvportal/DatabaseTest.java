/*
 * Exercises the DAOs the viewers read from against the sample data AppHost.setUp installs: books,
 * book info, book sets, courses with lessons, read records, menus and link settings. Writes made
 * through the DAOs or raw SQL are read back through the same DAOs, so each check covers both the
 * column mapping and the update. One test queries from another thread while the loading screen
 * cycles through its lifecycle, to check the shared DatabaseConnectionTool keeps serving both.
 */
package com.bravano.vvportal;

import android.database.Cursor;
import android.util.SparseArray;

import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.pdf.entity.download.BookInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final ViewerDAO viewerDAO = ViewerDAO.getInstance();

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void bookAndItsInfoReadBackWithWhatTheViewersUse() throws Exception {
        BookStoreAndSetDAO dao = BookStoreAndSetDAO.getInstance();
        Book book = dao.getMyBookForViewer(1);
        assertEquals(Arrays.asList("Sample PDF", "bravano", "pdf-1", "books/1/img/1.jpg", "Five pages, two of them free."),
                Arrays.asList(book.name, book.companyIdentifier, book.identifier, book.cover, book.intro));
        assertArrayEquals(new int[]{1, 7, 0, 1, 3, 0}, new int[]{book.id, book.companyId, book.type, book.payed, book.charge, book.lastPageNo});
        // insertReadRecord returns the page it stored, and the next read of book 1 sees it as
        // lastPageNo; an unknown id reads back as null.
        assertEquals(4, dao.insertReadRecord(1, 4));
        assertEquals(4, dao.getMyBookForViewer(1).lastPageNo);
        assertNull(dao.getMyBookForViewer(99));

        BookInfo info = viewerDAO.getBookInfoById(1);
        assertArrayEquals(new int[]{1, 5, 2, 300, 400, 2, 1},
                new int[]{info.bookId, info.bookPage, info.bookFreePage, info.bookWidth, info.bookHeight, info.bookMenuVisible, info.bookDisplay});
        assertEquals(Arrays.asList("books/1/img/", "books/1/pdf/"), Arrays.asList(info.bookFileUrl, info.bookBigPdfUrl));
        assertEquals("books/2/book.epub", viewerDAO.getEpubFileUrlById(2));
        // Book 3, opened elsewhere as a course, gives null book info.
        assertNull(viewerDAO.getBookInfoById(3));

        // The first item of book set 5 is a Channel whose first series has id 10.
        Channel channel = (Channel) dao.getBookSetData(5).get(0);
        assertEquals(10, channel.seriesList.get(0).id);
    }

    @Test
    public void courseComesWithItsLessonsInOrderAndKeepsWhatIsWritten() throws Exception {
        // Lessons are inserted out of order, lesson 2 first, so the reads below show
        // getCourseInfoById returns them by lesson number; a course with no cover reads back as an
        // empty string.
        AppHost.sql("INSERT INTO course (id, trial, lesson_count) VALUES (6, 1, 2)");
        AppHost.sql(
                "INSERT INTO lesson (course_id, lesson_no, name, media_url) VALUES (6, 2, 'Second', 'b.mp3'), (6, 1, 'First', 'a.mp3')");
        Course course = viewerDAO.getCourseInfoById(6);
        assertEquals("First", course.mLessons.get(0).lessonName);
        assertEquals(2, course.mLessons.get(1).lessonNo);
        assertEquals("", course.courseCoverUrl);

        // updateLessonRecord also moves the course's last lesson, seen as lastLesson 2;
        // updateLessonDownload stores state 3 and progress 100 on that lesson.
        viewerDAO.updateLessonRecord(3, 2, 1500);
        viewerDAO.updateLessonDownload(3, 2, 3, 100);
        course = viewerDAO.getCourseInfoById(3);
        assertArrayEquals(new int[]{2, 1500, 3, 100}, new int[]{course.lastLesson, course.mLessons.get(1).lastPosition,
                course.mLessons.get(1).lessonDownloadState, course.mLessons.get(1).lessonDownloadProgress});
        assertEquals("courses/3/cover.png", viewerDAO.getCourseCoverUrlById(3));
    }

    @Test
    public void queriesAndWritesGoOnWhenTheLoadingScreenClosesTheDatabase() throws Exception {
        ActivityController<ViewerLoadingActivity> loading = AppHost.startLoading(1, 0);
        final DatabaseConnectionTool tool = DatabaseConnectionTool.getInstance();
        // A one-slot array lets the lambda hand back any throwable, since it can capture only
        // effectively final locals.
        final Throwable[] failure = new Throwable[1];
        // Another thread writes and reads, as the downloads and the viewers' tasks do.
        Thread other = new Thread(() -> {
            try {
                for (int i = 0; i < 1000; i++) {
                    tool.execute("UPDATE book SET last_page_no = ? WHERE id = ?", i, 2);
                    try (Cursor cursor = tool.query("SELECT last_page_no FROM book WHERE id = ?", 2)) {
                        cursor.moveToFirst();
                    }
                }
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        other.start();
        try (Cursor cursor = tool.query("SELECT name FROM book WHERE id = ?", 1)) {
            while (other.isAlive()) {
                // The loading screen is cycled through pause, stop, restart, start and resume for
                // as long as the other thread runs, while this thread holds one cursor open;
                // neither the 1000 write and read rounds nor the held cursor may fail.
                loading.pause().stop().restart().start().resume();
            }
            assertNull(failure[0]);
            // The cursor opened before the cycling must still read book 1's name.
            assertTrue(cursor.moveToFirst());
            assertEquals("Sample PDF", cursor.getString(0));
        }
    }

    @Test
    public void readRecordDefaultsToNothingAndMenuHasItsTwoParts() throws Exception {
        // With no record yet, the progress at index 1 is 0f; after the insert the pair comes back
        // as section 3 and progress 0.5f.
        Object[] record = viewerDAO.getEpubReadRecordByBookId(2, 1);
        assertEquals(0f, (Float) record[1], 0f);
        AppHost.sql(
                "INSERT INTO epub_read_record (book_id, member_id, section, progress) VALUES (2, 1, 3, 0.5)");
        assertArrayEquals(new Object[]{3, 0.5f}, viewerDAO.getEpubReadRecordByBookId(2, 1));

        // The menu holds the part names at key 0 and, at key 1, a SparseArray in which key 3 maps
        // to 1; link setting 1 of book 1 is the clip path the audio progress tests play.
        SparseArray<Object> menu = viewerDAO.getBookMenu(1);
        assertEquals(Arrays.asList("Part One", "Part Two"), menu.get(0));
        assertEquals(Integer.valueOf(1), ((SparseArray<?>) menu.get(1)).get(3));
        assertEquals("courses/3/1.mp3", viewerDAO.getLinkSetting(1).get(1));
    }
}
