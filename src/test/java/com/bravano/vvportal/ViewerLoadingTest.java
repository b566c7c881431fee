/*
 * Tests ViewerLoadingActivity, which fetches what a book needs from the content server and then
 * starts the matching viewer, or finishes without one. Each test starts loading through
 * AppHost.startLoading and checks the intent waitForViewer returns, which is null when no viewer
 * started. It also checks files FileTool places on the device and the progress text. The book type
 * picks the viewer: 0 for BookActivity, 1 for EpubActivity, 2 for ContentAudioActivity and 3 for
 * ContentVideoActivity. Cases cover trial page limits, downloads after the viewer starts, failure
 * paths and the stop broadcast; the last uses a local HttpServer that holds requests.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.content.Intent;

import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.bravano.vvportal.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewerLoadingTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    private static File pageImage(int bookId, int page) throws Exception {
        // Formats the page number into FileTool's per-book JPG path pattern.
        return new File(String.format(FileTool.getJpgFilePathFormatSD(bookId), page));
    }

    @Test
    public void withoutBookIdTheScreenFinishesAtOnce() {
        Intent intent = new Intent(MyApplication.instance, ViewerLoadingActivity.class);
        // The intent has no KEY_BOOK_ID extra, so the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(ViewerLoadingActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void pdfShowsProgressAndOpensOnceItsTrialPagesAreLocal() throws Exception {
        Activity loading = AppHost.startLoading(1, 0).get();
        Intent viewer = AppHost.waitForViewer(loading);
        assertEquals(BookActivity.class.getName(), viewer.getComponent().getClassName());
        // While loading, progress is shown as a whole number followed by "%".
        assertTrue(text(loading, R.id.tv_progress).matches("\\d+%"));
        // In trial (2 free pages of 5) only the free pages are fetched.
        assertTrue(pageImage(1, 2).exists() && FileTool.getMergePdfFile(1, 2, "books/1/pdf/").exists());
        // An extra 300 ms would let any stray download of page 3 show up.
        AppHost.runUntil(() -> false, 300);
        assertFalse(pageImage(1, 3).exists());
    }

    @Test
    public void boughtPdfFetchesAllPagesAfterTheViewerStarted() throws Exception {
        AppHost.sql("UPDATE book SET payed = 2 WHERE id = 1");
        Activity loading = AppHost.startLoading(1, 0).get();
        assertEquals(BookActivity.class.getName(), AppHost.waitForViewer(loading).getComponent().getClassName());
        // Page 5 arrives after the viewer started; the try and catch are there because pageImage
        // declares Exception.
        assertTrue(AppHost.runUntil(() -> {
            try {
                return pageImage(1, 5).exists();
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void epubOpensOnceItsFileIsLocal() throws Exception {
        Activity loading = AppHost.startLoading(2, 1).get();
        assertEquals(EpubActivity.class.getName(), AppHost.waitForViewer(loading).getComponent().getClassName());
        assertTrue(FileTool.getMergeEpubFile(2, "books/2/book.epub").exists());
        // The EPUB file is saved in full before the viewer opens, so progress reads "100%".
        assertEquals("100%", text(loading, R.id.tv_progress));
    }

    @Test
    public void audioCourseOpensOnceItsCoverIsLocalAndVideoAtOnce() throws Exception {
        Activity loading = AppHost.startLoading(3, 2).get();
        assertEquals(ContentAudioActivity.class.getName(), AppHost.waitForViewer(loading).getComponent().getClassName());
        // The audio course waits only for its cover file.
        assertTrue(FileTool.getLocalFileByUrl(3, "courses/3/cover.png").exists());

        // With the server stopped and cleared, the video course still opens, so it needs no
        // download first.
        AppHost.server.stop();
        AppHost.server = null;
        loading = AppHost.startLoading(4, 3).get();
        assertEquals(ContentVideoActivity.class.getName(), AppHost.waitForViewer(loading).getComponent().getClassName());
    }

    @Test
    public void courseWithoutLessonsToastsAndCloses() throws Exception {
        // Course 4 without lessons starts no viewer and shows the open_url_error toast.
        AppHost.sql("DELETE FROM lesson WHERE course_id = 4");
        Activity loading = AppHost.startLoading(4, 3).get();
        assertNull(AppHost.waitForViewer(loading));
        assertEquals(MyApplication.instance.getString(R.string.open_url_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownBookAndFailedDownloadCloseTheScreen() throws Exception {
        // Book 99 has no row, so no viewer starts.
        assertNull(AppHost.waitForViewer(AppHost.startLoading(99, 0).get()));

        // Page 1 is local, page 2's PDF is missing on the server: the screen must not open on
        // page 1 alone, and the failed download closes it.
        AppHost.sql("INSERT INTO book (id, name, type, payed, charge) VALUES (5, 'Broken', 0, 2, 1)");
        // Book 5 has 2 pages, both free; its images come from book 1's folder and its PDFs from
        // books/5/pdf/.
        AppHost.sql("INSERT INTO book_info (book_id, book_page, book_free_page, book_file_url, book_big_pdf_url) VALUES (5, 2, 2, 'books/1/img/', 'books/5/pdf/')");
        // Only page 1's image and PDF are on the device beforehand.
        Files.copy(new File(AppHost.STUBS, "content/books/1/img/1.jpg").toPath(), pageImage(5, 1).toPath());
        Files.copy(new File(AppHost.STUBS, "content/books/1/pdf/1.pdf").toPath(), FileTool.getMergePdfFile(5, 1, "books/5/pdf/").toPath());
        Activity loading = AppHost.startLoading(5, 0).get();
        assertNull(AppHost.waitForViewer(loading));
        // The failed download finishes the loading screen.
        assertTrue(loading.isFinishing());
    }

    @Test
    public void stopBroadcastsAndLeavingEarly() throws Exception {
        // A content server that holds every request until the gate opens.
        AppHost.server.stop();
        // Clearing AppHost.server frees its address for the held server below.
        AppHost.server = null;
        final CountDownLatch gate = new CountDownLatch(1);
        final List<String> requests = new ArrayList<>();
        URI uri = URI.create(MyApplication.instance.getString(R.string.server_url));
        // Binds to the host and port of server_url so the app's requests reach this server.
        HttpServer held = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        held.createContext("/", exchange -> {
            // Records each path before waiting, so requests can be counted while they are held.
            requests.add(exchange.getRequestURI().getPath());
            try {
                // Each request waits up to 10 seconds for the gate.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Answers with the file under AppHost.STUBS/content at the same path.
            byte[] body = Files.readAllBytes(new File(AppHost.STUBS, "content" + exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        held.start();
        try {
            ActivityController<ViewerLoadingActivity> controller = AppHost.startLoading(1, 0);
            Activity loading = controller.get();
            Intent stop = new Intent(ViewerLoadingActivity.ACTION_STOP_LOAD_NOT_OPEN_BOOK);
            stop.putExtra(ViewerLoadingActivity.KEY_BOOK_ID, 2);
            // The stop broadcast names book 2, so the loading screen for book 1 keeps running.
            BroadcastTool.sendLocalBroadcast(stop);
            assertFalse(AppHost.runUntil(loading::isFinishing, 300));

            // Exactly one request reaches the server while it is held.
            assertTrue(AppHost.runUntil(() -> requests.size() == 1, 5000));
            // The screen is destroyed before the gate opens; afterwards no further request follows
            // and page 2 is never saved.
            controller.pause().stop().destroy();
            gate.countDown();
            AppHost.runUntil(() -> false, 500);
            assertEquals(1, requests.size());
            assertFalse(pageImage(1, 2).exists());

            Activity other = AppHost.startLoading(3, 2).get();
            // A stop broadcast without a book id closes the audio loading screen.
            BroadcastTool.sendLocalBroadcast(new Intent(ViewerLoadingActivity.ACTION_STOP_LOAD_NOT_OPEN_BOOK));
            assertTrue(AppHost.runUntil(other::isFinishing, 1000));
        } finally {
            // Stops the held server even when an assertion fails, so the port is freed.
            held.stop(0);
        }
    }
}
