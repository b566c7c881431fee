/*
 * Shows a loading screen while a PDF book, EPUB or course is readied, then builds the matching
 * viewer state and starts the viewer activity. onCreate picks a layout from the book type,
 * registers a local receiver and asks BookViewerWorker to open the book. The receiver shows
 * progress broadcasts that match this screen's id and type. On a stop-load-open broadcast it
 * checks that the needed local files exist. When they do, OpenBookThread fills a ViewerBookState,
 * ViewerEpubState or ViewerCourseState off the main thread and starts the viewer. viewerStartFlag
 * and loadingCloseFlag are shared by the UI thread and that worker thread under the activity's
 * lock.
 */
package com.bravano.vvportal.viewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPNoWifiActivity;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.ViewerBaseState;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.viewer.epub.entity.EpubPageData;
import com.bravano.vvportal.viewer.epub.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.pdf.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdf.entity.download.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.util.PdfUtil;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.EpubPrefsWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import net.lingala.zip4j.exception.ZipException;

public class ViewerLoadingActivity extends VVPNoWifiActivity {
    /**
     * Bundle key for viewerStartFlag, so a recreated screen still knows a viewer was started from
     * it.
     */
    private static final String KEY_VIEWER_START = "KEY_VIEWER_START";

    /**
     * Intent extra with the id to open; when it is missing the id is -1 and onCreate finishes the
     * screen.
     */
    public static final String KEY_BOOK_ID = "KEY_BOOK_ID";
    /**
     * Type extra: 0 leads to BookActivity, 1 to EpubActivity, 2 to ContentAudioActivity and 3 to
     * ContentVideoActivity; 2 and 3 also use the course loading layout.
     */
    public static final String KEY_BOOK_TYPE = "KEY_BOOK_TYPE";
    /**
     * Serializable DownloadInfo carried by ACTION_STOP_LOAD_OPEN_BOOK and read in LoadReceiver.
     */
    public static final String KEY_DOWNLOAD_INFO = "KEY_DOWNLOAD_INFO";

    /**
     * Broadcast saying loading has stopped and the book may be opened if its files are present.
     */
    public static final String ACTION_STOP_LOAD_OPEN_BOOK = "action_stop_load_open_book";
    /**
     * Broadcast that closes the screen without opening; an id of -1 closes it whatever its book,
     * any other id closes it only when it equals bookId.
     */
    public static final String ACTION_STOP_LOAD_NOT_OPEN_BOOK = "action_stop_load_not_open_book";

    /**
     * Set by startViewerActivity; when true, onDestroy leaves the download running for the viewer
     * that was started.
     */
    private boolean viewerStartFlag;

    private LoadReceiver mReceiver;

    private BookDownloadProgressBar pb_loading;

    private TextView tv_loading;

    private int bookId;
    private int bookType;

    /**
     * Set in onDestroy; OpenBookThread reads it so no viewer is started from a closing screen.
     */
    private boolean loadingCloseFlag;

    @Override
    protected void onDestroy() {
        // Unregistered first so no further broadcasts reach a screen that is closing.
        BroadcastTool.unregisterLocalReceiver(mReceiver);

        // Set before anything else. OpenBookThread checks this flag before and after building the
        // viewer state, so once this screen is being destroyed, no viewer is started from it.
        // Both flags are read and set under this screen's lock, so that check and the start of the
        // viewer happen either wholly before this or not at all.
        synchronized (this) {
            loadingCloseFlag = true;

            if (!viewerStartFlag) {
                DownloadManager.getInstance().stopDownloadWhileExitViewer(bookId);
            }
        }

        // Undoes the suppression of the no-wifi dialog that onCreate sets for the loading period.
        MyApplication.instance.notShowNoWifiDialog = false;

        super.onDestroy();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Kept across recreation so the new instance does not stop the download of a viewer
        // already started.
        outState.putBoolean(KEY_VIEWER_START, viewerStartFlag);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opened asynchronously while the screen is started and closed again in onStop, so each
        // start pairs with one stop.
        DatabaseConnectionTool.getInstance().openDatabaseConnectionAsync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DatabaseConnectionTool.getInstance().closeDatabaseConnectionAsync();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UITool.setScreenPortAtPhone(this);

        getWindow().setWindowAnimations(R.style.viewer_loading_anim);

        final Intent intent = getIntent();

        // Both extras default to -1; a missing id ends the screen below, after the layout and
        // flags are set.
        bookId = intent.getIntExtra(KEY_BOOK_ID, -1);
        bookType = intent.getIntExtra(KEY_BOOK_TYPE, -1);

        MyApplication.instance.notShowNoWifiDialog = true;

        // The course layout has no progress views, so pb_loading and tv_loading stay null and
        // showBookLoadProgress skips them.
        if (bookType == 2 || bookType == 3) {
            setContentView(R.layout.viewer_activity_loading_course);
        } else {
            setContentView(R.layout.viewer_activity_loading_book);

            pb_loading = findViewById(R.id.progress_loading);
            tv_loading = findViewById(R.id.tv_progress);

            // Progress views start hidden and appear with the first matching progress broadcast.
            setBookView();
        }

        initFlags(savedInstanceState);

        if (bookId == -1) {
            finish();
        } else {
            initReceiver();

            // Begins opening or downloading; the outcome comes back as broadcasts handled by
            // LoadReceiver.
            BookViewerWorker.getInstance().openBook(bookId, bookType);
        }
    }

    /**
     * Styles the progress bar with the viewer loading colours, starts it at 0 and hides both views
     * until showBookLoadProgress makes them visible.
     */
    private void setBookView() {
        if (pb_loading != null) {
            Resources resources = getResources();
            pb_loading.setBgProgressColor(resources.getColor(R.color.progress_bar_bg_viewer_loading));
            pb_loading.setProgressColor(resources.getColor(R.color.text_viewer_loading));
            pb_loading.setDefProgress(0);
            pb_loading.setVisibility(View.INVISIBLE);
        }

        if (tv_loading != null) {
            tv_loading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * loadingCloseFlag is reset on every create, while viewerStartFlag is restored only from saved
     * state and otherwise keeps its default of false.
     */
    private void initFlags(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            viewerStartFlag = savedInstanceState.getBoolean(KEY_VIEWER_START, false);
        }

        loadingCloseFlag = false;
    }

    /**
     * Besides the two stop actions, listens for two download progress actions that carry
     * key_download_id and key_download_progress extras.
     */
    private void initReceiver() {
        mReceiver = new LoadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STOP_LOAD_OPEN_BOOK);
        filter.addAction(ACTION_STOP_LOAD_NOT_OPEN_BOOK);
        filter.addAction("download_update_progress");
        filter.addAction("download_pdf_loading_update_progress");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    /**
     * Dispatches each broadcast by action; a stop-open ends in whetherOpenBook, a stop-not-open
     * may close the screen, and progress actions update the views.
     */
    class LoadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_STOP_LOAD_OPEN_BOOK:
                    // A stop-open broadcast without a DownloadInfo just closes the screen.
                    DownloadInfo downloadInfo = (DownloadInfo) intent.getSerializableExtra(KEY_DOWNLOAD_INFO);
                    if (downloadInfo != null) {
                        whetherOpenBook(downloadInfo);
                    } else {
                        finish();
                    }
                    break;
                case ACTION_STOP_LOAD_NOT_OPEN_BOOK:
                    int id = intent.getIntExtra(KEY_BOOK_ID, -1);
                    if (id == -1) {
                        finish();
                    } else {
                        // A broadcast for another book is ignored.
                        if (bookId == id) {
                            finish();
                        }
                    }
                    break;
                case "download_update_progress":
                    int epubBid = intent.getIntExtra("key_download_id", -1);
                    int epubProgress = intent.getIntExtra("key_download_progress", 0);

                    // EPUB progress (type 1) and PDF progress (type 0) come on separate actions,
                    // and each is shown only when this screen's type matches; for example a PDF
                    // progress broadcast reaching a type 1 screen is dropped.
                    if (bookType == 1) {
                        showBookLoadProgress(epubBid, epubProgress);
                    }
                    break;
                case "download_pdf_loading_update_progress":
                    int pdfBid = intent.getIntExtra("key_download_id", -1);
                    int pdfProgress = intent.getIntExtra("key_download_progress", 0);

                    if (bookType == 0) {
                        showBookLoadProgress(pdfBid, pdfProgress);
                    }
                    break;
            }
        }
    }

    /**
     * For example progress 42 for this bookId shows "42%" and sets the bar to 42; another id, or a
     * missing id of -1, leaves the views as they are.
     */
    private void showBookLoadProgress(int bid, int progress) {
        if (bookId != -1 && bookId == bid) {
            if (tv_loading != null) {
                tv_loading.setText(String.format("%d%%", progress));
                tv_loading.setVisibility(View.VISIBLE);
            }

            if (pb_loading != null) {
                pb_loading.setProgress(progress);
                pb_loading.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 是否该打开处理
     */
    private void whetherOpenBook(DownloadInfo downloadInfo) {
        // Decides per type whether the local files are ready: PDF through checkOpenPdf, EPUB by
        // the merged EPUB file existing, type 2 by its cover file, and type 3 always opens. Other
        // types do nothing, and database or SD card errors are only printed while the screen stays
        // open.
        try {
            if (downloadInfo.bookType == 0) {
                boolean isOpen = checkOpenPdf(downloadInfo);
                startOpen(isOpen, downloadInfo);
            } else if (downloadInfo.bookType == 1) {
                String epubFileUrl = ViewerDAO.getInstance().getEpubFileUrlById(downloadInfo.bookId);
                File mapEpubFile = FileTool.getMergeEpubFile(downloadInfo.bookId, epubFileUrl);
                boolean isOpen = (mapEpubFile != null && mapEpubFile.exists());
                startOpen(isOpen, downloadInfo);
            } else if (downloadInfo.bookType == 2) {
                boolean isOpen;

                String courseCoverUrl = ViewerDAO.getInstance().getCourseCoverUrlById(downloadInfo.bookId);

                // An empty cover URL means there is no cover file to wait for, so the course may
                // open.
                if (TextUtils.isEmpty(courseCoverUrl)) {
                    isOpen = true;
                } else {
                    File courseCoverFile = FileTool.getLocalFileByUrl(downloadInfo.bookId, courseCoverUrl);
                    isOpen = (courseCoverFile != null && courseCoverFile.exists());
                }

                startOpen(isOpen, downloadInfo);
            } else if (downloadInfo.bookType == 3) {
                startOpen(true, downloadInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (SdCardNotMountException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the first page image exists, both the BookInfo and Book records are
     * found, and the merged PDF file exists for each of the first pages checked.
     */
    private boolean checkOpenPdf(DownloadInfo downloadInfo) throws SQLException, SdCardNotMountException {
        // Computed before the record lookups, but the result is dropped when either record is
        // missing.
        boolean isOpen = PdfUtil.imageExists(downloadInfo.bookId, 1);

        BookInfo bookInfo = ViewerDAO.getInstance().getBookInfoById(downloadInfo.bookId);
        Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(downloadInfo.bookId);

        if (bookInfo == null || book == null) {
            return false;
        }

        int pdfPageNumber;
        // For these charge, member and payed combinations only the free pages are checked, at most
        // 3: bookFreePage 2 checks pages 1 and 2, and bookFreePage 10 checks pages 1 to 3.
        // Otherwise the total page count is capped at 3 the same way. A count of 0 skips the loop
        // and leaves isPdfOpen true.
        if ((book.charge == 2 && MyApplication.instance.member != null && MyApplication.instance.member.type == 2 && book.payed == 1) ||
                (book.charge == 3 && book.payed == 1)) {

            pdfPageNumber = bookInfo.bookFreePage > 3 ? 3 : bookInfo.bookFreePage; //如果免费页大于3，则免费页等于3
        } else {
            pdfPageNumber = bookInfo.bookPage > 3 ? 3 : bookInfo.bookPage;     //最多检查总页数前3页
        }

        boolean isPdfOpen = true;
        //检查合并后的PDF文件是否存在
        for (int i = 1; i <= pdfPageNumber; i++) {
            // One merged file per page index, named from bookBigPdfUrl; the first missing page
            // ends the check.
            File mergePdfFile = FileTool.getMergePdfFile(bookInfo.bookId, i, bookInfo.bookBigPdfUrl);
            if (!mergePdfFile.exists()) {
                isPdfOpen = false;
                break;
            }
        }

        isOpen = isOpen && isPdfOpen;

        return isOpen;
    }

    /**
     * When the files are not ready, nothing starts; openFlag is set instead on the DownloadInfo
     * received with the broadcast.
     */
    private void startOpen(boolean isOpen, DownloadInfo downloadInfo) {
        if (isOpen) {
            new OpenBookThread(downloadInfo).start();
        } else {
            downloadInfo.openFlag = true;
        }
    }

    /**
     * Does the database and file work for opening off the main thread and starts the viewer. The
     * finish() at the end runs after a start, after a caught exception and after the course error
     * path. The returns for a closing screen and for zero pages leave before it.
     */
    class OpenBookThread extends Thread {

        private DownloadInfo downloadInfo;

        public OpenBookThread(DownloadInfo downloadInfo) {
            this.downloadInfo = downloadInfo;
        }

        @Override
        public void run() {
            try {
                Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(bookId);

                Series series = null;

                // For appType 4 the series is the first series of the first channel in book set
                // data 5; for other app types it stays null.
                if (MyApplication.instance.appInfo.appType == 4) {
                    series = ((Channel) BookStoreAndSetDAO.getInstance().getBookSetData(5).get(0)).seriesList.get(0);
                }

                // First close check, so a screen already being destroyed skips building the state.
                if (loadingCloseFlag) return;
                Intent intent = null;
                if (downloadInfo.bookType == 0) {
                    ViewerBookState bookState = setBookState(book, series, downloadInfo);

                    // A zero page count, such as a trial reader of a book with bookFreePage 0,
                    // starts no viewer.
                    if (bookState.pageCounts == 0) return;

                    intent = new Intent(ViewerLoadingActivity.this, BookActivity.class);

                } else if (downloadInfo.bookType == 1) {
                    //生成一个viewerState
                    ViewerEpubState epubState = ViewerEpubState.getInstance();

                    //设置viewerState的各个属性
                    setEpubState(epubState, book, series, downloadInfo);

                    //设置章节目录可用
                    epubState.isShowMenu = true;
                    // Overrides the haveCover that setCommonState derived from bookDisplay, so an
                    // EPUB always opens without a cover.
                    epubState.haveCover = false;


                    //初始化EpubParser文件
                    initEpubParserManager(epubState);

                    //启动viewer
                    intent = new Intent(ViewerLoadingActivity.this, EpubActivity.class);

                } else if (downloadInfo.bookType == 2 || downloadInfo.bookType == 3) {
                    Course course = ViewerDAO.getInstance().getCourseInfoById(downloadInfo.bookId);

                    // A course without lessons shows an error toast, which toast posts to the UI
                    // thread, and closes the screen.
                    if (course.mLessons == null || course.mLessons.isEmpty()) {
                        toast(R.string.open_url_error);
                        finish();
                        return;
                    }

                    ViewerCourseState state = new ViewerCourseState();
                    setMultiMediaData(book, course, state);

                    //启动viewer
                    if (downloadInfo.bookType == 2) {
                        intent = new Intent(ViewerLoadingActivity.this, ContentAudioActivity.class);
                    } else {
                        intent = new Intent(ViewerLoadingActivity.this, ContentVideoActivity.class);
                    }
                    // Puts the book, course and state on the viewer intent, after
                    // setMultiMediaData has corrected lastLesson.
                    MultiMediaWorker.setVideoIntent(intent, book, course, state);
                }

                // Second close check under the lock onDestroy takes: either the viewer starts and
                // viewerStartFlag is set before onDestroy reads it, or onDestroy sets
                // loadingCloseFlag first and nothing starts.
                synchronized (ViewerLoadingActivity.this) {
                    if (loadingCloseFlag) return;
                    startViewerActivity(downloadInfo.bookType, intent);
                }
            } catch (Exception e) {
                LogTool.error(e);
            }
            finish();
        }

        /**
         * shidu rules, also used in setCommonState. payed 2 means bought, so shidu is false.
         * Otherwise charge 3 gives true, and charge 2 with a member of type 2 gives true. Every
         * other case is false.
         */
        private void setMultiMediaData(Book book, Course course, ViewerCourseState state) throws SQLException {
            if (book.payed == 2) {
                state.shidu = false;
            } else {
                if (book.charge == 3) {
                    state.shidu = true;
                } else {
                    if (book.charge == 2 && MyApplication.instance.member != null && MyApplication.instance.member.type == 2) {
                        state.shidu = true;
                    } else {
                        state.shidu = false;
                    }
                }
            }

            // Trial readers get courseTrial lessons, others courseLessonCount.
            if (state.shidu) {
                state.validLessonNo = course.courseTrial;
            } else {
                state.validLessonNo = course.courseLessonCount;
            }

            // Keeps lastLesson within 1 to validLessonNo; for example courseTrial 2 with
            // lastLesson 5 resets to lesson 1.
            if (course.lastLesson < 1 || course.lastLesson > state.validLessonNo) {
                course.lastLesson = 1;
            }

            // The current time serves as the serial number, as in setCommonState.
            state.serialNo = System.currentTimeMillis();

            // Uses the thread's own DownloadInfo, the one from the broadcast.
            state.isOffLineRead = downloadInfo.isOffline;
        }
    }

    /**
     * Fills the fields shared by the PDF and EPUB states from the Book, Series and BookInfo. It
     * returns the BookInfo so callers can use its pages and URLs without a second lookup.
     */
    private BookInfo setCommonState(ViewerBaseState bs, Book book, Series series, DownloadInfo downloadInfo) throws SQLException {
        BookInfo bi = ViewerDAO.getInstance().getBookInfoById(downloadInfo.bookId);

        bs.serialNo = System.currentTimeMillis();
        bs.book = book;
        bs.series = series;
        // payed 2 marks a bought book; the shidu rules below match setMultiMediaData.
        bs.isBuy = (book.payed == 2);

        if (bs.isBuy) {
            bs.shidu = false;
        } else {
            if (book.charge == 3) {
                bs.shidu = true;
            } else {
                if (book.charge == 2 && MyApplication.instance.member != null &&
                        MyApplication.instance.member.type == 2) {
                    bs.shidu = true;
                } else {
                    bs.shidu = false;
                }
            }
        }

        bs.bookId = downloadInfo.bookId;
        bs.userId = downloadInfo.memberId;
        bs.isOffLineRead = downloadInfo.isOffline;


        // The menu is shown when bookMenuVisible is 2 and the cover when bookDisplay is 1; the
        // EPUB path overrides haveCover afterwards.
        bs.isShowMenu = (2 == bi.bookMenuVisible);
        bs.haveCover = (1 == bi.bookDisplay);

        bs.deviceDensity = DimensionTool.getDisplayMetrics().density;

        return bi;
    }

    /**
     * Fills the state returned by ViewerBookState.getInstance(), which startViewerActivity reads
     * back the same way for statistics.
     */
    private ViewerBookState setBookState(Book book, Series series, DownloadInfo downloadInfo) throws SQLException, SdCardNotMountException {
        ViewerBookState bs = ViewerBookState.getInstance();
        BookInfo bi = setCommonState(bs, book, series, downloadInfo);

        // Without a logged-in member the bookmark list is empty.
        if (MyApplication.instance.member != null) {
            bs.bookmarks = ViewerDAO.getInstance().getMemberBookmarksByBookId(downloadInfo.bookId, MyApplication.instance.member.id);
        } else {
            bs.bookmarks = new ArrayList<>();
        }

        bs.pdfTotalPages = bi.bookPage;
        // Free pages are capped at the total: bookPage 50 with bookFreePage 80 gives 50.
        bs.bookFreePages = (bi.bookFreePage > bi.bookPage) ? bi.bookPage : bi.bookFreePage;//图书免费页最大值为总页码

        // Trial readers may page only through the free pages. With bookFreePage 10 and bookPage
        // 50, pageCounts is 10 for a trial reader and 50 otherwise.
        if (bs.shidu) {
            bs.pageCounts = bs.bookFreePages;
        } else {
            bs.pageCounts = bs.pdfTotalPages;
        }

        // An out-of-range last page, such as 0, or 30 when pageCounts is 10, restarts at page 1
        // and stores page 1 as the read record.
        if ((book.lastPageNo < 1) || (book.lastPageNo > bs.pageCounts)) {
            bs.lastReadPage = 1;
            BookStoreAndSetDAO.getInstance().insertReadRecord(bookId, 1);
        } else {
            bs.lastReadPage = book.lastPageNo;
        }

        bs.pdfWidth = bi.bookWidth;
        bs.pdfHeight = bi.bookHeight;

        bs.bookFileBaseUrl = bi.bookFileUrl;

        bs.bookBigPdfFileUrl = bi.bookBigPdfUrl;
        bs.bookFontFileUrl = bi.bookFontUrl;


        bs.linkSettingArray = ViewerDAO.getInstance().getLinkSetting(downloadInfo.bookId);

        // getBookMenu returns the menu list under key 0 and the page index under key 1; both are
        // read with raw casts.
        SparseArray<Object> result = ViewerDAO.getInstance().getBookMenu(downloadInfo.bookId);
        bs.bookMenuArray = (ArrayList) result.get(0);
        bs.bookMenuPageIndex = (SparseArray) result.get(1);

        bs.imgPath = FileTool.getJpgFilePathFormatSD(bs.bookId);

        return bs;
    }

    /**
     * Fills the EPUB state: bookmarks, reading position, trial sections, display preferences, file
     * and font paths, page size and borders.
     */
    private ViewerEpubState setEpubState(ViewerEpubState es, Book book, Series series, DownloadInfo downloadInfo) throws SQLException, IOException, ZipException {
        BookInfo bi = setCommonState(es, book, series, downloadInfo);

        if (MyApplication.instance.member != null) {
            es.epubBookmarks = ViewerDAO.getInstance().getMemberEpubBookmarksByBookId(downloadInfo.bookId, MyApplication.instance.member.id);
        } else {
            es.epubBookmarks = new ArrayList<>();
        }

        float readProgressInSection = 0;

        // Progress within the section is read only for a member; without one it starts at 0.
        if (MyApplication.instance.member != null) {
            Object[] epubReadRecordObj = ViewerDAO.getInstance().getEpubReadRecordByBookId(downloadInfo.bookId, MyApplication.instance.member.id);
            readProgressInSection = (Float) epubReadRecordObj[1];
        }

        es.readSection = book.lastPageNo;
        es.readProgressInSection = readProgressInSection;
        // A section below 1 resets both section and progress and records section 1; a section that
        // is too high is handled later by getValidSection.
        if (es.readSection < 1) {
            es.readSection = 1;
            es.readProgressInSection = 0;
            BookStoreAndSetDAO.getInstance().insertReadRecord(bookId, 1);
        }

        // For EPUB, bookFreePage is used as the number of trial sections passed to initEpubBook
        // together with shidu.
        es.shiduSectionNum = bi.bookFreePage;


        es.pageBrightness = EpubPrefsWorker.getEpubLocalBrightness();
        es.fontSize = EpubPrefsWorker.getEpubLocalFontSize();
        es.pageColor = EpubPrefsWorker.getEpubLocalPageColor();

        // A black page gets the lighter text colour #666666, and every other page colour gets
        // #333333.
        if ("#000000".equals(es.pageColor)) {
            es.fontColor = "#666666";
        } else {
            es.fontColor = "#333333";
        }

        es.epubFilePath = FileTool.getMergeEpubFile(bi.bookId, bi.bookBigPdfUrl).getAbsolutePath();

        // 从assets复制并解压epubBook到图书目录
        FileWorker.copyAndUnzipFileFromAssets(FileTool.getBookDir().getAbsolutePath(), "epubBook");

        // 拼出字体存放在私有的目录
        String font_file_dirname = FileTool.getBookDir().getAbsolutePath() + File.separator + "epubBook" + File.separator;
        // The font path joins the unzipped epubBook folder with fontName, which must already be
        // set on the state object.
        es.epubFontPath = font_file_dirname + es.fontName;

        DisplayMetrics displayMetrics = DimensionTool.getDisplayMetrics();

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Both orientations use the full screen width and height from the display metrics.
        if (es.isLand) {//横屏
            es.epubPageWidth = screenWidth;
            es.epubPageHeight = screenHeight;
        } else {//竖屏
            es.epubPageWidth = screenWidth;
            es.epubPageHeight = screenHeight;
        }

        // getDimension returns pixels as a float, and the cast drops the fraction.
        es.pageBorderTopBottom = (int) getResources().getDimension(R.dimen.epub_page_border_top_bottom);
        es.pageBorderLeftRight = (int) getResources().getDimension(R.dimen.epub_page_border_left_right);

        // Called only after the page size and borders above are set.
        es.initOddLeft();


        return es;
    }

    /**
     * On success loads the menu, clamps readSection, turns the section and progress into page
     * data, records the section total and checks the section mapping from that page. On failure it
     * releases the parser. The result reports which path ran.
     */
    private boolean initEpubParserManager(ViewerEpubState es) {
        //初始化epub文件
        EpubParserManager parserManager = EpubParserManager.getInstance();

        boolean openBookSuccess = parserManager.initEpubBook(es.shidu, es.shiduSectionNum);
        if (openBookSuccess) {
            parserManager.getMenuList();
            // The section the viewer opens may differ from the stored lastPageNo once it is
            // replaced by a valid one.
            es.readSection = parserManager.getValidSection(es.readSection);


            EpubPageData readPageData = parserManager.progressToPageData(es.readSection, es.readProgressInSection);

            es.totalSection = parserManager.getEpubSectionTotalCount();

            parserManager.checkSectionMappingByPageData(readPageData, 3);
        } else {
            parserManager.release();
        }
        return openBookSuccess;
    }


    /**
     * Runs only from OpenBookThread, inside the activity lock. It marks the app as in the viewer
     * for this bookId and sets viewerStartFlag before startActivity, so a later onDestroy leaves
     * the download running.
     */
    private void startViewerActivity(int bookType, Intent intent) {
        MyApplication.instance.inViewer = true;
        MyApplication.instance.inViewerBookId = bookId;     //记录当前打开 的book的id

        viewerStartFlag = true;

        // PDF opens are reported to StatisticWorker with values from the state that setBookState
        // just filled.
        if (bookType == 0) {
            ViewerBookState bs = ViewerBookState.getInstance();
            StatisticWorker.openCloseBook(true, bookId, bs.book.companyId, bs.lastReadPage, bs.serialNo, bs.isBuy);
        }
        // The intent stays null only for a type outside 0 to 3, and then no activity starts.
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Posts to the UI thread because OpenBookThread calls it from a worker thread.
     */
    private void toast(final int stringId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ViewerLoadingActivity.this, stringId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
