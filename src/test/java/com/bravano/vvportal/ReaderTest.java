/*
 * Exercises the PDF and EPUB reader screens under Robolectric. Each test starts from
 * AppHost.setUp, seeds rows with AppHost.sql, and opens a viewer through the open helper, which
 * walks the loading screen until it hands over the viewer intent and then launches it. Assertions
 * read the singletons ViewerBookState, ViewerEpubState and EpubParserManager as well as on-screen
 * views, so a test must open its book before it reads that state. The cases cover trial versus
 * bought page ranges, unreadable EPUB files, buying and signing in, and a page that lands after
 * the viewer opened.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.stub.BillingStandIn;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.epub.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static com.bravano.vvportal.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test's SQL edits apply on top of what AppHost.setUp
        // prepares.
        AppHost.setUp();
    }

    private static Activity open(int bookId, int bookType) throws Exception {
        // Chains three AppHost steps: startLoading builds the loading screen for the book id and
        // type (0 for the PDF book 1 and 1 for the EPUB book 2 in these tests), waitForViewer
        // returns the intent that screen starts, and launch opens that intent as the reader
        // activity.
        return AppHost.launch(AppHost.waitForViewer(AppHost.startLoading(bookId, bookType).get()));
    }

    @Test
    public void pdfInTrialShowsItsFreePagesFromPageOneWithABuyAction() throws Exception {
        // Book 1 remembers page 4 as its last page, and member 1 has a bookmark on page 2.
        AppHost.sql("UPDATE book SET last_page_no = 4 WHERE id = 1");
        AppHost.sql("INSERT INTO bookmark (book_id, member_id, page_no) VALUES (1, 1, 2)");
        // The member id must be 1 to match the bookmark row's member_id.
        MyApplication.instance.member = new Member();
        MyApplication.instance.member.id = 1;
        Activity viewer = open(1, 0);
        ViewerBookState bs = ViewerBookState.getInstance();
        // Book 1 has 5 pages and 2 free ones; in trial pageCounts equals the 2 free pages, and the
        // stored page 4 lies past them, so reading starts at page 1.
        assertArrayEquals(new int[]{5, 2, 2, 1}, new int[]{bs.pdfTotalPages, bs.bookFreePages, bs.pageCounts, bs.lastReadPage});
        assertTrue(bs.shidu && bs.isShowMenu && bs.haveCover);
        assertEquals(Collections.singletonList(2), bs.bookmarks);
        // The stored last page is still 4, so opening in trial leaves it unchanged.
        assertEquals(1, BookStoreAndSetDAO.getInstance().getMyBookForViewer(1).lastPageNo);
        assertEquals("1 / 2", text(viewer, R.id.tv_book_page));
        assertTrue(viewer.findViewById(R.id.btn_reader_buy).isShown());
    }

    @Test
    public void boughtPdfOpensAtItsLastPageAmongAllPages() throws Exception {
        // payed = 2 marks the book as bought, and a free-page count of 12 exceeds the book's 5
        // pages.
        AppHost.sql("UPDATE book SET payed = 2, last_page_no = 4 WHERE id = 1");
        AppHost.sql("UPDATE book_info SET book_free_page = 12 WHERE book_id = 1");
        Activity viewer = open(1, 0);
        ViewerBookState bs = ViewerBookState.getInstance();
        // The free-page count is capped at the 5 real pages, all 5 are readable, and the stored
        // page 4 is honoured.
        assertArrayEquals(new int[]{5, 5, 4}, new int[]{bs.bookFreePages, bs.pageCounts, bs.lastReadPage});
        assertEquals("4 / 5", text(viewer, R.id.tv_book_page));
        assertFalse(viewer.findViewById(R.id.btn_reader_buy).isShown());
    }

    @Test
    public void epubInTrialOpensAtTheLastFreeSection() throws Exception {
        // EPUB book 2 remembers section 4, but it is still in trial.
        AppHost.sql("UPDATE book SET last_page_no = 4 WHERE id = 2");
        Activity viewer = open(2, 1);
        ViewerEpubState es = ViewerEpubState.getInstance();
        // Section 4 lies past the free sections, so reading opens at section 2 of 4.
        assertEquals(2, es.readSection);
        assertEquals(4, es.totalSection);
        // Opening the book also leaves a font file on disk at epubFontPath.
        assertTrue(new File(es.epubFontPath).exists());
        assertEquals("2 / 4", text(viewer, R.id.tv_epub_section));
        assertTrue(text(viewer, R.id.tv_epub_text).startsWith("Chapter Two"));
        assertEquals(4, EpubParserManager.getInstance().getMenuList().size());
    }

    @Test
    public void brokenOrMissingEpubDoesNotOpen() throws Exception {
        // Writes plain text under an .epub name, so the file exists but is not a ZIP archive.
        File broken = new File(MyApplication.instance.getCacheDir(), "broken.epub");
        Files.write(broken.toPath(), "not a zip".getBytes());
        ViewerEpubState.getInstance().epubFilePath = broken.getPath();
        assertFalse(EpubParserManager.getInstance().initEpubBook(false, 0));
        ViewerEpubState.getInstance().epubFilePath = broken.getPath() + ".missing";
        assertFalse(EpubParserManager.getInstance().initEpubBook(false, 0));
    }

    @Test
    public void purchaseOpensTheWholeBookAndSignInAsksToBuy() throws Exception {
        Activity viewer = open(1, 0);
        // With setPaidForTest(true), the next purchase finishes as paid.
        BillingStandIn.setPaidForTest(true);
        viewer.findViewById(R.id.btn_reader_buy).performClick();
        // The purchase completes asynchronously, so this polls for up to 5000 ms until the buy
        // button hides.
        assertTrue(AppHost.runUntil(() -> !viewer.findViewById(R.id.btn_reader_buy).isShown(), 5000));
        assertTrue(ViewerBookState.getInstance().isBuy);
        // After buying, the page count grows to all 5 pages while the reader stays on page 1.
        assertEquals("1 / 5", text(viewer, R.id.tv_book_page));

        BillingStandIn.setPaidForTest(false);
        // Resets lastRequestedId to -1 so the later check for id 2 can only pass through a new
        // request.
        BillingStandIn.lastRequestedId = -1;
        Activity epub = open(2, 1);
        epub.findViewById(R.id.btn_reader_buy).setVisibility(View.GONE);
        // The "viewer_login_success" broadcast makes the EPUB viewer request a purchase for book
        // 2.
        BroadcastTool.sendLocalBroadcast(new Intent("viewer_login_success"));
        assertTrue(AppHost.runUntil(() -> BillingStandIn.lastRequestedId == 2, 5000));
        assertTrue(epub.findViewById(R.id.btn_reader_buy).isShown());
    }

    @Test
    public void pageThatArrivesAfterTheViewerOpenedIsShown() throws Exception {
        AppHost.sql("UPDATE book SET payed = 2, last_page_no = 4 WHERE id = 1");
        // The device has the first three pages.
        for (int page = 1; page <= 3; page++) {
            // Copies the sample image and PDF for pages 1 to 3 to the paths FileTool gives for
            // book 1.
            File image = new File(String.format(FileTool.getJpgFilePathFormatSD(1), page));
            File pdf = FileTool.getMergePdfFile(1, page, "books/1/pdf/");
            image.getParentFile().mkdirs();
            pdf.getParentFile().mkdirs();
            Files.copy(new File(AppHost.STUBS, "content/books/1/img/" + page + ".jpg").toPath(), image.toPath());
            Files.copy(new File(AppHost.STUBS, "content/books/1/pdf/" + page + ".pdf").toPath(), pdf.toPath());
        }
        Activity viewer;
        // Holding the downloads until the viewer has opened.
        synchronized (DownloadManager.getInstance()) {
            // The viewer opens while the DownloadManager monitor is held, so page 4 cannot be on
            // the device yet.
            viewer = open(1, 0);
        }
        // Reading opens at the stored page 4 of 5 even though that page was not local when the
        // viewer opened.
        assertEquals("4 / 5", text(viewer, R.id.tv_book_page));
        ImageView page = viewer.findViewById(R.id.iv_book_page);
        // A drawable wider than 100 pixels counts as the real page image arriving within 5000 ms.
        assertTrue(AppHost.runUntil(() -> page.getDrawable() != null && page.getDrawable().getIntrinsicWidth() > 100, 5000));
    }
}
