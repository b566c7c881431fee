package com.bravano.vvportal.tools.image;

import com.bravano.vvportal.download.DownloadTool;

public class ImageTool {

    /**
     * The cover's URL on the content server; size 1 for phones, 2 for tablets.
     */
    public static String getBookCoverUrl(int type, String companyIdentifier, String identifier, String cover, int size) {
        return DownloadTool.getServerUrl(cover) + "?size=" + size;
    }
}
