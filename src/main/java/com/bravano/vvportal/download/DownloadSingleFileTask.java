/*
 * Downloads one book file in the background and tells the listener on the main thread, but only
 * when the download succeeded. The local path comes from FileTool, so the file is named by the
 * URL's MD5 inside the book's own folder.
 */
package com.bravano.vvportal.download;

import android.os.AsyncTask;

import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;

import java.io.IOException;

/**
 * Fetches one file of a book from the content server into its local path.
 */
public class DownloadSingleFileTask extends AsyncTask<Void, Void, Boolean> {

    public interface LoadSingleFileListener {
        void singleFileLoadCompleted(int bookId, String url);
    }

    private final int bookId;
    private final String url;
    private final LoadSingleFileListener listener;

    public DownloadSingleFileTask(int bookId, String url, LoadSingleFileListener listener) {
        this.bookId = bookId;
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // When external storage is not mounted, getLocalFileByUrl throws
            // SdCardNotMountException, which is an IOException, so the catch below counts it as a
            // failure.
            return DownloadManager.fetch(url, FileTool.getLocalFileByUrl(bookId, url), null);
        } catch (IOException e) {
            LogTool.error(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) {
            listener.singleFileLoadCompleted(bookId, url);
        }
    }
}
