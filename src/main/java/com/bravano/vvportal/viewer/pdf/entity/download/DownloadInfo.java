package com.bravano.vvportal.viewer.pdf.entity.download;

import java.io.Serializable;

/**
 * One opening of a book. The loading screen sets openFlag when the book was not ready yet, so the
 * download manager tells it again once a file completes.
 */
public class DownloadInfo implements Serializable {
    public int bookId;
    public int bookType;
    public int memberId;
    public boolean isOffline;
    public volatile boolean openFlag;
}
