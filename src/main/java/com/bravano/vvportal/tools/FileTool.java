package com.bravano.vvportal.tools;

import android.os.Environment;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.exception.SdCardNotMountException;

import java.io.File;

/**
 * Where book files live: one folder a book under the book dir on external storage, one file for
 * each server URL, named by the URL's MD5 and keeping its extension.
 */
public class FileTool {

    public static File getBookDir() throws SdCardNotMountException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new SdCardNotMountException();
        }
        File dir = new File(MyApplication.instance.getExternalFilesDir(null), "books");
        dir.mkdirs();
        return dir;
    }

    private static File getBookDir(int bookId) throws SdCardNotMountException {
        File dir = new File(getBookDir(), String.valueOf(bookId));
        dir.mkdirs();
        return dir;
    }

    public static File getLocalFileByUrl(int bookId, String url) throws SdCardNotMountException {
        int dot = url.lastIndexOf('.');
        String extension = dot > url.lastIndexOf('/') ? url.substring(dot) : "";
        return new File(getBookDir(bookId), VVPMD5.md5(url) + extension);
    }

    public static File getMergeEpubFile(int bookId, String url) throws SdCardNotMountException {
        return getLocalFileByUrl(bookId, url);
    }

    /** The PDF of one page; url is the folder of the page PDFs. */
    public static File getMergePdfFile(int bookId, int pageNo, String url) throws SdCardNotMountException {
        return getLocalFileByUrl(bookId, url + pageNo + ".pdf");
    }

    /** The path of a page image, with %d for the page number. */
    public static String getJpgFilePathFormatSD(int bookId) throws SdCardNotMountException {
        File dir = new File(getBookDir(bookId), "img");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator + "%d.jpg";
    }

    public static File getSubtitleFile(int bookId, String url) throws SdCardNotMountException {
        return getLocalFileByUrl(bookId, url);
    }
}
