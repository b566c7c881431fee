/*
 * Reads and writes the book, channel and series tables through DatabaseConnectionTool, whose query
 * and execute bind every argument as a parameter. One lazily created instance serves all callers.
 * It keeps no state, so each result reflects the database at the time of the call. Reads map
 * cursor columns by name onto entity objects, and try-with-resources closes every cursor,
 * including on early returns.
 */
package com.bravano.vvportal.database.dao;

import android.database.Cursor;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Books of the shelf and the book sets (set type 5: the channels with their series).
 */
public class BookStoreAndSetDAO {
    private static BookStoreAndSetDAO instance;

    /**
     * Synchronized, so two threads calling at once still end up sharing one instance.
     */
    public static synchronized BookStoreAndSetDAO getInstance() {
        if (instance == null) {
            instance = new BookStoreAndSetDAO();
        }
        return instance;
    }

    private static Cursor query(String sql, Object... args) throws SQLException {
        return DatabaseConnectionTool.getInstance().query(sql, args);
    }

    private static void update(String sql, Object... args) throws SQLException {
        DatabaseConnectionTool.getInstance().execute(sql, args);
    }

    /** Null when there is no such book. */
    public Book getMyBookForViewer(int bookId) throws SQLException {
        // Only the first row is read if several share the id.
        try (Cursor c = query("SELECT * FROM book WHERE id = ?", bookId)) {
            if (!c.moveToFirst()) {
                return null;
            }
            Book book = new Book();
            book.id = c.getInt(c.getColumnIndexOrThrow("id"));
            book.name = c.getString(c.getColumnIndexOrThrow("name"));
            book.companyIdentifier = c.getString(c.getColumnIndexOrThrow("company_identifier"));
            book.identifier = c.getString(c.getColumnIndexOrThrow("identifier"));
            book.companyId = c.getInt(c.getColumnIndexOrThrow("company_id"));
            book.cover = c.getString(c.getColumnIndexOrThrow("cover"));
            book.type = c.getInt(c.getColumnIndexOrThrow("type"));
            book.payed = c.getInt(c.getColumnIndexOrThrow("payed"));
            book.charge = c.getInt(c.getColumnIndexOrThrow("charge"));
            book.intro = c.getString(c.getColumnIndexOrThrow("intro"));
            book.lastPageNo = c.getInt(c.getColumnIndexOrThrow("last_page_no"));
            return book;
        }
    }

    /** The channels of a set type, each with its series, in id order. */
    public ArrayList<Object> getBookSetData(int setType) throws SQLException {
        // Only Channel objects are added, despite the Object element type.
        ArrayList<Object> channels = new ArrayList<>();
        // Each channel row supplies only its id, which drives a nested series query. Three
        // channels therefore cost four queries, and a channel without series is still added with
        // an empty list.
        try (Cursor c = query("SELECT id FROM channel WHERE set_type = ? ORDER BY id", setType)) {
            while (c.moveToNext()) {
                Channel channel = new Channel();
                try (Cursor s = query("SELECT * FROM series WHERE channel_id = ? ORDER BY id", c.getInt(0))) {
                    while (s.moveToNext()) {
                        Series series = new Series();
                        series.id = s.getInt(s.getColumnIndexOrThrow("id"));
                        series.name = s.getString(s.getColumnIndexOrThrow("name"));
                        series.companyIdentifier = s.getString(s.getColumnIndexOrThrow("company_identifier"));
                        series.identifier = s.getString(s.getColumnIndexOrThrow("identifier"));
                        series.companyId = s.getInt(s.getColumnIndexOrThrow("company_id"));
                        series.cover = s.getString(s.getColumnIndexOrThrow("cover"));
                        channel.seriesList.add(series);
                    }
                }
                channels.add(channel);
            }
        }
        return channels;
    }

    /** Records the page (PDF) or section (EPUB) last read; returns the book's lastPageNo. */
    public int insertReadRecord(int bookId, int pageNo) throws SQLException {
        // Writes first, then reads the row back. For a known book the stored value comes back, so
        // page 12 returns 12. For an unknown id nothing is updated and 0 is returned.
        update("UPDATE book SET last_page_no = ? WHERE id = ?", pageNo, bookId);
        Book book = getMyBookForViewer(bookId);
        return book == null ? 0 : book.lastPageNo;
    }

    public void collectBook(int bookId) throws SQLException {
        // Repeating the call leaves collected at 1.
        update("UPDATE book SET collected = 1 WHERE id = ?", bookId);
    }

    /** Records a purchase. */
    public void setBookPayed(int bookId) throws SQLException {
        // Repeats leave payed at 2, and getMyBookForViewer hands the value back in Book.payed.
        update("UPDATE book SET payed = 2 WHERE id = ?", bookId);
    }
}
