/*
 * Removes a book's unfinished downloads from local storage by listing the book's folder under the
 * book directory and deleting each file that ends in the download manager's temporary suffix.
 */
package com.bravano.vvportal.viewer.pdf.util;

import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;

import java.io.File;

public class FileUtil {

    /** Deletes the unfinished downloads (".tmp" files) in the book's folder. */
    public static void delCacheFile(int bookId) {
        try {
            File[] files = new File(FileTool.getBookDir(), String.valueOf(bookId)).listFiles();
            // listFiles gives null for a missing folder, so a book never downloaded is skipped;
            // unmounted storage is only logged.
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(DownloadManager.TMP_SUFFIX)) {
                        file.delete();
                    }
                }
            }
        } catch (SdCardNotMountException e) {
            LogTool.error(e);
        }
    }
}
