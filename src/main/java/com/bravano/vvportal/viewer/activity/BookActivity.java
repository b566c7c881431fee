package com.bravano.vvportal.viewer.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.ViewerBaseState;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

/**
 * The PDF viewer: shows the page lastReadPage from the page images.
 */
public class BookActivity extends ReaderBaseActivity {

    @Override
    protected ViewerBaseState getReaderState() {
        return ViewerBookState.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        ViewerBookState bs = ViewerBookState.getInstance();

        Bitmap page = BitmapFactory.decodeFile(String.format(bs.imgPath, bs.lastReadPage));
        if (page != null) {
            ((ImageView) findViewById(R.id.iv_book_page)).setImageBitmap(page);
        }
        ((TextView) findViewById(R.id.tv_book_page)).setText(bs.lastReadPage + " / " + bs.pageCounts);
        initBuyButton();
    }
}
