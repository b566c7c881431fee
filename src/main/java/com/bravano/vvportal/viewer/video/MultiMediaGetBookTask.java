package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.activity.ViewerBaseActivity;

/**
 * Reads the book again and hands it to the viewer. While the viewer is being recreated the result
 * waits, and goes to the new viewer once it attaches itself.
 */
public class MultiMediaGetBookTask extends AsyncTask<Integer, Void, Book> {
    private ViewerBaseActivity activity;
    private Book result;

    public MultiMediaGetBookTask(ViewerBaseActivity activity) {
        this.activity = activity;
    }

    public void setActivity(ViewerBaseActivity activity) {
        this.activity = activity;
        if (activity != null && result != null) {
            deliver();
        }
    }

    @Override
    protected Book doInBackground(Integer... ids) {
        try {
            return BookStoreAndSetDAO.getInstance().getMyBookForViewer(ids[0]);
        } catch (Exception e) {
            LogTool.error(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Book book) {
        result = book;
        if (activity != null && result != null) {
            deliver();
        }
    }

    private void deliver() {
        Book book = result;
        result = null;
        activity.multiMediaGetNewBook(book);
    }
}
