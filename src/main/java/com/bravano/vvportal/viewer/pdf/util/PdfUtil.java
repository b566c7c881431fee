/*
 * Checks whether a page image of a book is on local storage by putting the page number into the
 * book's image path format.
 */
package com.bravano.vvportal.viewer.pdf.util;

import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.tools.FileTool;

import java.io.File;

public class PdfUtil {

    public static boolean imageExists(int bookId, int page) throws SdCardNotMountException {
        return new File(String.format(FileTool.getJpgFilePathFormatSD(bookId), page)).exists();
    }
}
