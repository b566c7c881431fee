package com.bravano.vvportal.viewer.pdf.variables;

import android.util.SparseArray;

import com.bravano.vvportal.viewer.ViewerBaseState;

import java.util.ArrayList;

/**
 * The opened PDF book.
 */
public class ViewerBookState extends ViewerBaseState {
    private static ViewerBookState instance;

    /** Bookmarked page numbers of the signed-in member. */
    public ArrayList<Integer> bookmarks;
    public int pdfTotalPages;
    public int bookFreePages;
    /** Readable pages: the free pages in trial, else all. */
    public int pageCounts;
    public int lastReadPage;
    public int pdfWidth;
    public int pdfHeight;
    public String bookFileBaseUrl;
    public String bookBigPdfFileUrl;
    public String bookFontFileUrl;
    /** Link id to the link's URL. */
    public SparseArray<String> linkSettingArray;
    /** Menu titles in page order. */
    public ArrayList<String> bookMenuArray;
    /** First page of a menu entry to its index in bookMenuArray. */
    public SparseArray<Integer> bookMenuPageIndex;
    /** Path of a page image, with %d for the page number. */
    public String imgPath;
    public boolean isShowAudioControl;

    public static synchronized ViewerBookState getInstance() {
        if (instance == null) {
            instance = new ViewerBookState();
        }
        return instance;
    }
}
