/*
 * Stores bitmaps as PNG files in an images folder under the given cache dir, using the key as the
 * file name, and decodes them back on read.
 */
package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravano.vvportal.logs.LogTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps kept as PNG files under the cache dir, one file a key.
 */
public class ImageDiskCache {
    private final File dir;

    public ImageDiskCache(File cacheDir) {
        dir = new File(cacheDir, "images");
    }

    public Bitmap getImageSync(String key) {
        File file = new File(dir, key);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public void putBitmap(String key, Bitmap bitmap) {
        // The folder is created on the first write; reads do not need it, because a missing file
        // simply returns null.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogTool.error(e);
        }
    }
}
