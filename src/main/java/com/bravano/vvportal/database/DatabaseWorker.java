/*
 * Runs the collect write on the application's shared thread pool, so the caller does not wait on
 * the database. A failed write is only logged and never reaches the caller.
 */
package com.bravano.vvportal.database;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.logs.LogTool;

import java.sql.SQLException;

public class DatabaseWorker {

    /** Marks the book collected, off the main thread. */
    public static void viewerCollBook(final int bookId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().collectBook(bookId);
                } catch (SQLException e) {
                    LogTool.error(e);
                }
            }
        });
    }
}
