package com.bravano.vvportal.viewer.pdf.entity.download;

/**
 * What the viewers need to know of a PDF or EPUB book's files. For a PDF, bookFileUrl is the
 * folder of the page images (page N at bookFileUrl + N + ".jpg") and bookBigPdfUrl the folder of
 * the merged page PDFs (bookBigPdfUrl + N + ".pdf"); for an EPUB, bookBigPdfUrl is the EPUB file
 * and bookFreePage the number of free sections.
 */
public class BookInfo {
    public int bookId;
    public int bookPage;
    public int bookFreePage;
    public int bookWidth;
    public int bookHeight;
    public String bookFileUrl;
    public String bookBigPdfUrl;
    public String bookFontUrl;
    /** 2 shows the menu. */
    public int bookMenuVisible;
    /** 1: the book has a cover page. */
    public int bookDisplay;
}
