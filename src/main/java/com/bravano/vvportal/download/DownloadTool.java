package com.bravano.vvportal.download;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

public class DownloadTool {

    /** The content server's base URL (the server_url setting) followed by the path. */
    public static String getServerUrl(String path) {
        return MyApplication.instance.getString(R.string.server_url) + path;
    }
}
