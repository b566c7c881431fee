/*
 * Keeps one shared instance that starts book openings and empties cache folders. An opening packs
 * the book, the signed-in member and the network state into a DownloadInfo and passes it to the
 * download manager.
 */
package com.bravano.vvportal.worker.uiworker;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.viewer.pdf.entity.download.DownloadInfo;
import com.bravano.vvportal.worker.network.RequestWorker;

import java.io.File;

public class BookViewerWorker {
    private static BookViewerWorker instance;

    public static synchronized BookViewerWorker getInstance() {
        if (instance == null) {
            instance = new BookViewerWorker();
        }
        return instance;
    }

    /**
     * Starts an opening: the download manager tells the loading screen with
     * ACTION_STOP_LOAD_OPEN_BOOK and fetches what the book still lacks. Offline, nothing downloads.
     */
    public void openBook(int bookId, int bookType) {
        DownloadInfo info = new DownloadInfo();
        info.bookId = bookId;
        info.bookType = bookType;
        // With nobody signed in, the member id is 0.
        info.memberId = MyApplication.instance.member != null ? MyApplication.instance.member.id : 0;
        info.isOffline = !RequestWorker.networkIsAvailable();
        DownloadManager.getInstance().openBook(info);
    }

    /** Deletes what the folder holds. */
    public void deleteCacheDirByPath(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are emptied first because File.delete removes a folder only when it
                // is empty; the given folder itself is kept.
                if (file.isDirectory()) {
                    deleteCacheDirByPath(file.getPath());
                }
                file.delete();
            }
        }
    }
}
