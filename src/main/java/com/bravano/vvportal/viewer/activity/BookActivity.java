/*
 * PDF viewer screen that shows the image of page lastReadPage and a page counter, both read from
 * the shared ViewerBookState. If the page image is not on disk yet, a receiver for download
 * progress broadcasts calls showPage again on each broadcast, and the first time the file is found
 * the receiver is dropped. The buy button and the trial state are handled by ReaderBaseActivity
 * through initBuyButton.
 */
package com.bravano.vvportal.viewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

import java.io.File;

/**
 * The PDF viewer: shows the page lastReadPage from the page images, once its image is in; until
 * then each download progress broadcast looks again.
 */
public class BookActivity extends ReaderBaseActivity {
    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        BroadcastTool.registerLocalReceiver(pageReceiver, new IntentFilter("download_pdf_loading_update_progress"));
        showPage();
        showPageCount();
        initBuyButton();
    }

    private void showPage() {
        ViewerBookState bs = ViewerBookState.getInstance();
        // imgPath is used as a format pattern whose one argument is the page number.
        File image = new File(String.format(bs.imgPath, bs.lastReadPage));
        if (image.exists()) {
            // The receiver is dropped as soon as the file exists, whether or not it decodes; the
            // second unregister in onDestroy is harmless, because removing an absent receiver from
            // the map does nothing.
            BroadcastTool.unregisterLocalReceiver(pageReceiver);
            Bitmap page = BitmapFactory.decodeFile(image.getPath());
            if (page != null) {
                ((ImageView) findViewById(R.id.iv_book_page)).setImageBitmap(page);
            }
        }
    }

    private void showPageCount() {
        ViewerBookState bs = ViewerBookState.getInstance();
        ((TextView) findViewById(R.id.tv_book_page)).setText(bs.lastReadPage + " / " + bs.pageCounts);
    }

    /** Out of the trial, the whole book is readable. */
    @Override
    protected void bookRefreshViewReadState() {
        super.bookRefreshViewReadState();
        ViewerBookState bs = ViewerBookState.getInstance();
        // Once out of the trial, the counter's total becomes the PDF's full page count.
        bs.pageCounts = bs.pdfTotalPages;
        showPageCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastTool.unregisterLocalReceiver(pageReceiver);
    }
}
