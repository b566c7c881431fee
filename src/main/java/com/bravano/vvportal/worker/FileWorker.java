/*
 * Unpacks a zip shipped in the app's assets: it copies the asset into the target folder as
 * assetName.zip, extracts every entry there with zip4j, then deletes the copy.
 */
package com.bravano.vvportal.worker;

import com.bravano.vvportal.MyApplication;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileWorker {

    /** Copies the zip asset into the folder and unpacks it there. */
    public static void copyAndUnzipFileFromAssets(String dir, String assetName) throws IOException, ZipException {
        File zip = new File(dir, assetName + ".zip");
        // Both streams close at the end of this block, so the copy is complete on disk before
        // extraction reads it.
        try (InputStream in = MyApplication.instance.getAssets().open(assetName); OutputStream out = new FileOutputStream(zip)) {
            copy(in, out);
        }
        new ZipFile(zip).extractAll(dir);
        zip.delete();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
