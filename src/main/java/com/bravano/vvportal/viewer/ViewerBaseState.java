package com.bravano.vvportal.viewer;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;

/**
 * What the PDF and EPUB viewers share of an opened book.
 */
public class ViewerBaseState {
    /** Set in app type 4 only: the series the book is bought as. */
    public Series series;
    public Book book;
    public int bookId;
    public boolean isBuy;
    /** In trial: only the free pages or sections are readable. */
    public boolean shidu;
    public long serialNo;
    public int userId;
    public boolean isOffLineRead;
    public boolean isShowMenu;
    public boolean haveCover;
    public float deviceDensity;
}
