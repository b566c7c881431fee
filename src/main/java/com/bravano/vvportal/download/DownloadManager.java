package com.bravano.vvportal.download;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.pdf.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.DownloadInfo;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads book and lesson files from the content server over HTTP, one file at a time, and tells
 * the screens by local broadcasts. Requests are handled in order on one thread, the files on
 * another. Lesson download states: 0 none, 1 downloading, 2 stopped, 3 done, 4 waiting, 5 error.
 */
public class DownloadManager {
    public static final String TMP_SUFFIX = ".tmp";

    private static DownloadManager instance;

    private final ExecutorService control = Executors.newSingleThreadExecutor();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final LinkedList<Job> queue = new LinkedList<>();
    private Job current;

    /** One file to fetch: a book's own file (lessonNo 0) or a lesson's media. */
    static class Job {
        int bookId;
        int lessonNo;
        String url;
        File file;
        /** Set for a book's own files: told again when a file completes and openFlag is set. */
        DownloadInfo info;
        /** For a book's own files: this file's place among them, for the progress broadcast. */
        int index;
        int count;
        String progressAction;
        int progress = -1;
        volatile boolean stopped;
        /** The lesson state a stop leaves: 2 when paused, 0 when the viewer quit. */
        int stopState;
        /** The last lesson broadcast sent for it. */
        String lastAction;
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Tells the loading screen to check the book, then fetches what it still lacks: for a PDF the
     * readable pages' images and PDFs, for an EPUB its file, for an audio course its cover; for a
     * course also the lessons in range. A book that is unknown, or lacks files while offline,
     * cannot be opened.
     */
    public void openBook(final DownloadInfo info) {
        control.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Job> jobs = getBookJobs(info);
                    if (jobs == null || (info.isOffline && !jobs.isEmpty())) {
                        sendNotOpen(info.bookId);
                        return;
                    }
                    sendOpen(info);
                    synchronized (DownloadManager.this) {
                        queue.addAll(0, jobs);
                    }
                    if (info.bookType == 2 || info.bookType == 3) {
                        addLessonJobs(info.bookId, info.isOffline, false);
                    }
                    startNext();
                } catch (SQLException | IOException e) {
                    LogTool.error(e);
                    sendNotOpen(info.bookId);
                }
            }
        });
    }

    private ArrayList<Job> getBookJobs(DownloadInfo info) throws SQLException, IOException {
        ArrayList<Job> jobs = new ArrayList<>();
        if (info.bookType == 0 || info.bookType == 1) {
            Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(info.bookId);
            BookInfo bookInfo = ViewerDAO.getInstance().getBookInfoById(info.bookId);
            if (book == null || bookInfo == null) {
                return null;
            }
            if (info.bookType == 1) {
                addJob(jobs, info, bookInfo.bookBigPdfUrl, FileTool.getMergeEpubFile(info.bookId, bookInfo.bookBigPdfUrl));
            } else {
                int free = Math.min(bookInfo.bookFreePage, bookInfo.bookPage);
                int pages = BookshelfWorker.whetherChangeProgress(book) ? bookInfo.bookPage : free;
                String imgPath = FileTool.getJpgFilePathFormatSD(info.bookId);
                for (int page = 1; page <= pages; page++) {
                    addJob(jobs, info, bookInfo.bookFileUrl + page + ".jpg", new File(String.format(imgPath, page)));
                    addJob(jobs, info, bookInfo.bookBigPdfUrl + page + ".pdf", FileTool.getMergePdfFile(info.bookId, page, bookInfo.bookBigPdfUrl));
                }
            }
        } else {
            Course course = ViewerDAO.getInstance().getCourseInfoById(info.bookId);
            if (course == null) {
                return null;
            }
            if (info.bookType == 2 && !TextUtils.isEmpty(course.courseCoverUrl)) {
                addJob(jobs, info, course.courseCoverUrl, FileTool.getLocalFileByUrl(info.bookId, course.courseCoverUrl));
            }
        }
        String action = info.bookType == 0 ? "download_pdf_loading_update_progress" : "download_update_progress";
        for (int i = 0; i < jobs.size(); i++) {
            jobs.get(i).index = i;
            jobs.get(i).count = jobs.size();
            jobs.get(i).progressAction = action;
        }
        return jobs;
    }

    private static void addJob(ArrayList<Job> jobs, DownloadInfo info, String url, File file) {
        if (!file.exists()) {
            Job job = new Job();
            job.bookId = info.bookId;
            job.url = url;
            job.file = file;
            job.info = info;
            jobs.add(job);
        }
    }

    /**
     * Queues the course's lessons within its valid range that are not done, stopped or queued, and
     * announces the others in range in their current state, for a player that has just opened.
     */
    public void refreshCourseDownloadRange(final int courseId, int courseType, final boolean isOffline) {
        control.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    addLessonJobs(courseId, isOffline, true);
                    startNext();
                } catch (SQLException | IOException e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void addLessonJobs(int courseId, boolean isOffline, boolean announce) throws SQLException, IOException {
        if (isOffline) {
            return;
        }
        Course course = ViewerDAO.getInstance().getCourseInfoById(courseId);
        Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(courseId);
        if (course == null || book == null) {
            return;
        }
        int validLessonNo = BookshelfWorker.whetherChangeProgress(book) ? course.courseLessonCount : course.courseTrial;
        for (Lesson lesson : course.mLessons) {
            if (lesson.lessonNo > validLessonNo) {
                continue;
            }
            int state = lesson.lessonDownloadState;
            Job job = findJob(courseId, lesson.lessonNo);
            if (state != 2 && state != 3 && job == null) {
                job = newLessonJob(lesson);
                synchronized (this) {
                    queue.add(job);
                }
                setLessonState(job, 4, "lesson_download_wait");
            } else if (announce) {
                announce(job, lesson);
            }
        }
    }

    /**
     * Sends again a queued or running lesson's last broadcast, a running one's as its progress, or
     * a done lesson's. Under the lock that orders the lesson broadcasts, so a later one follows it.
     */
    private synchronized void announce(Job job, Lesson lesson) {
        if (job != null) {
            String action = job.lastAction;
            BroadcastTool.sendLocalBroadcast(lessonIntent(job.bookId, job.lessonNo, job.progress,
                    "lesson_download_start".equals(action) ? "lesson_download_update_progress" : action));
        } else if (lesson.lessonDownloadState == 3) {
            BroadcastTool.sendLocalBroadcast(lessonIntent(lesson.courseId, lesson.lessonNo, 100, "lesson_download_ok"));
        }
    }

    private Job newLessonJob(Lesson lesson) throws IOException {
        Job job = new Job();
        job.bookId = lesson.courseId;
        job.lessonNo = lesson.lessonNo;
        job.url = lesson.lessonUrl;
        job.file = FileTool.getLocalFileByUrl(lesson.courseId, lesson.lessonUrl);
        job.progress = lesson.lessonDownloadProgress;
        return job;
    }

    private synchronized Job findJob(int bookId, int lessonNo) {
        if (current != null && current.bookId == bookId && current.lessonNo == lessonNo) {
            return current;
        }
        for (Job job : queue) {
            if (job.bookId == bookId && job.lessonNo == lessonNo) {
                return job;
            }
        }
        return null;
    }

    /** Puts the lesson first in the queue; it starts once the file being fetched is done. */
    public void courseLessonJump(final int courseId, int courseType, final boolean isOffline, final int lessonNo) {
        control.execute(new Runnable() {
            @Override
            public void run() {
                if (isOffline) {
                    return;
                }
                try {
                    Job job = findJob(courseId, lessonNo);
                    if (job != null && job == current) {
                        return;
                    }
                    if (job == null) {
                        Course course = ViewerDAO.getInstance().getCourseInfoById(courseId);
                        job = newLessonJob(course.mLessons.get(lessonNo - 1));
                    }
                    synchronized (DownloadManager.this) {
                        queue.remove(job);
                        queue.addFirst(job);
                    }
                    setLessonState(job, 4, "lesson_download_wait");
                    startNext();
                } catch (SQLException | IOException | RuntimeException e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /** Stops the lesson's download, or takes it out of the queue; its state becomes 2. */
    public void courseLessonPause(final int courseId, final int lessonNo) {
        control.execute(new Runnable() {
            @Override
            public void run() {
                Job job = findJob(courseId, lessonNo);
                if (job != null) {
                    stop(job, 2);
                }
            }
        });
    }

    /** Stops every download of the book or course; its waiting lessons go back to state 0. */
    public void stopDownloadWhileExitViewer(final int bookId) {
        control.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Job> jobs = new ArrayList<>();
                synchronized (DownloadManager.this) {
                    if (current != null && current.bookId == bookId) {
                        jobs.add(current);
                    }
                    for (Job job : queue) {
                        if (job.bookId == bookId) {
                            jobs.add(job);
                        }
                    }
                }
                for (Job job : jobs) {
                    stop(job, 0);
                }
            }
        });
    }

    private void stop(Job job, int stopState) {
        job.stopState = stopState;
        boolean queued;
        synchronized (this) {
            queued = queue.remove(job);
        }
        job.stopped = true;
        // A running job sends its own stop when its thread sees the flag.
        if (queued && job.lessonNo > 0) {
            setLessonState(job, stopState, "lesson_download_stop");
        }
    }

    private void startNext() {
        final Job job;
        synchronized (this) {
            if (current != null || queue.isEmpty()) {
                return;
            }
            job = current = queue.removeFirst();
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runJob(job);
                } finally {
                    synchronized (DownloadManager.this) {
                        current = null;
                    }
                    startNext();
                }
            }
        });
    }

    private void runJob(Job job) {
        if (job.lessonNo > 0) {
            setLessonState(job, 1, "lesson_download_start");
        }
        boolean ok;
        try {
            ok = fetch(job.url, job.file, job);
        } catch (IOException e) {
            LogTool.error(e);
            ok = false;
        }
        if (job.stopped) {
            if (job.lessonNo > 0) {
                setLessonState(job, job.stopState, "lesson_download_stop");
            }
        } else if (job.lessonNo > 0) {
            job.progress = ok ? 100 : Math.max(job.progress, 0);
            setLessonState(job, ok ? 3 : 5, ok ? "lesson_download_ok" : "lesson_download_error");
        } else if (ok) {
            if (job.info.openFlag) {
                job.info.openFlag = false;
                sendOpen(job.info);
            }
        } else {
            // The book cannot be opened without this file: drop its other files and close the
            // loading screen.
            synchronized (this) {
                for (Iterator<Job> it = queue.iterator(); it.hasNext(); ) {
                    if (it.next().info == job.info) {
                        it.remove();
                    }
                }
            }
            sendNotOpen(job.bookId);
        }
    }

    private void setLessonState(Job job, int state, String action) {
        try {
            ViewerDAO.getInstance().updateLessonDownload(job.bookId, job.lessonNo, state, Math.max(job.progress, 0));
        } catch (SQLException e) {
            LogTool.error(e);
        }
        synchronized (this) {
            job.lastAction = action;
            BroadcastTool.sendLocalBroadcast(lessonIntent(job.bookId, job.lessonNo, job.progress, action));
        }
    }

    private static Intent lessonIntent(int courseId, int lessonNo, int progress, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("KEY_PARAM_COURSE_ID", courseId);
        intent.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        intent.putExtra("KEY_PARAM_LESSON_PROGRESS", Math.max(progress, 0));
        return intent;
    }

    private static void sendProgress(Job job, int percent) {
        if (job.lessonNo > 0) {
            if (percent != job.progress) {
                job.progress = percent;
                BroadcastTool.sendLocalBroadcast(lessonIntent(job.bookId, job.lessonNo, job.progress, "lesson_download_update_progress"));
            }
        } else if (job.progressAction != null) {
            int progress = (job.index * 100 + percent) / job.count;
            if (progress != job.progress) {
                job.progress = progress;
                Intent intent = new Intent(job.progressAction);
                intent.putExtra("key_download_id", job.bookId);
                intent.putExtra("key_download_progress", progress);
                BroadcastTool.sendLocalBroadcast(intent);
            }
        }
    }

    private static void sendOpen(DownloadInfo info) {
        Intent intent = new Intent(ViewerLoadingActivity.ACTION_STOP_LOAD_OPEN_BOOK);
        intent.putExtra(ViewerLoadingActivity.KEY_DOWNLOAD_INFO, info);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void sendNotOpen(int bookId) {
        Intent intent = new Intent(ViewerLoadingActivity.ACTION_STOP_LOAD_NOT_OPEN_BOOK);
        intent.putExtra(ViewerLoadingActivity.KEY_BOOK_ID, bookId);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * Fetches the server's path into the file, through a ".tmp" file beside it. With a job, sends
     * its progress and gives up once it is stopped. False when the server refuses or the job stopped.
     */
    static boolean fetch(String path, File file, Job job) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(DownloadTool.getServerUrl(path)).openConnection();
        File tmp = new File(file.getPath() + TMP_SUFFIX);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            long length = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (job != null && job.stopped) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (job != null && length > done) {
                        sendProgress(job, (int) (done * 100 / length));
                    }
                }
            }
            // The file's last progress is sent once the file is in.
            if (!tmp.renameTo(file)) {
                return false;
            }
            if (job != null) {
                sendProgress(job, 100);
            }
            return true;
        } finally {
            connection.disconnect();
            tmp.delete();
        }
    }
}
