package com.bravano.vvportal.statistic;

import android.util.Log;

/**
 * The statistics server is not rebuilt here: events are written to the log.
 */
public class StatisticWorker {
    private static final String TAG = "statistic";

    public static void openCloseBook(boolean open, int bookId, int companyId, int pageNo, long serialNo, boolean isBuy) {
        Log.i(TAG, (open ? "open" : "close") + " book " + bookId + " company " + companyId + " page " + pageNo
                + " serial " + serialNo + " buy " + isBuy);
    }
}
